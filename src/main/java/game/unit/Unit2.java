/*
 * Holds one unit's stats, built either from a Shop or from a copy of a Hero.Record template, with
 * the template taking over most stat getters when present. The Shop path copies its name, perks as
 * equipped tips, per-attribute values, placement kinds as bonusStats and drops, copies of broth
 * and environment, and two throughput values. Bonuses come from the tip indexed by slot in the
 * game's tip table plus the equipped tips, matched by category. readFrom and writeTo store the
 * unit with a presence byte before each optional part.
 */
package game.unit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import base.util.MathUtil;
import app.game2.GameManager;
import game.map.Board;
import ralrarex.android.util.Streams;
import app.game.Equipment;
import app.game.Hero;
import app.game.Tip;

public class Unit2
{
    private static GameManager game;
    public byte state;
    public Board skills;
    public Vector<int[]> drops;
    public Vector<Tip> equipped;
    public int rank;
    Hero.Record template;
    public int typeId;
    public Soldier owner;
    public String name;
    public int slot;
    public int[] baseStats;
    public int[] bonusStats;
    public NoodleRecipe growth;
    public Soup gear;
    public int star;
    public int evolve;
    public int orderNo;
    public boolean scaled;
    /**
     * Result buffer shared by all units and reused by each getStatBonusFor call.
     */
    private static int[] scratch;
    
    public Unit2() {
        this.state = 0;
        this.skills = null;
        this.drops = new Vector<int[]>();
        this.equipped = new Vector<Tip>();
        this.rank = 0;
        this.template = null;
        Unit2.game = GameManager.getInstance();
    }
    
    /**
     * A non-null shop takes precedence over the template; with a template the unit has no growth
     * or gear and empty bonusStats, and star comes from the template's gain.
     */
    public Unit2(final Hero.Record template, final Shop shop, final int typeId, final Soldier owner, final Board skills) {
        this.state = 0;
        this.skills = null;
        this.drops = new Vector<int[]>();
        this.equipped = new Vector<Tip>();
        this.rank = 0;
        this.template = null;
        Unit2.game = GameManager.getInstance();
        this.typeId = typeId;
        this.owner = owner;
        this.skills = skills;
        this.name = "";
        if (shop != null) {
            this.name = shop.name;
            this.slot = -1;
            this.equipped = new Vector<Tip>();
            for (int i = 0; i < shop.perks.size(); ++i) {
                this.equipped.add(shop.perks.elementAt(i));
            }
            this.baseStats = new int[Shop.attributeNames.length];
            for (int j = 0; j < this.baseStats.length; ++j) {
                this.baseStats[j] = shop.attributeFor(j);
            }
            this.bonusStats = new int[shop.placements.size()];
            for (int k = 0; k < this.bonusStats.length; ++k) {
                this.bonusStats[k] = shop.placements.elementAt(k).kind;
                // The toppings that Staff plates one by one and draws from toppingImages.
                this.drops.add(new int[] { this.bonusStats[k] });
            }
            this.growth = shop.broth.copy();
            this.gear = shop.environment.copy();
            this.star = shop.throughputA();
            this.evolve = shop.throughputB();
        }
        else if (template != null) {
            this.slot = -1;
            this.baseStats = new int[Shop.attributeNames.length];
            this.bonusStats = new int[0];
            this.growth = null;
            this.gear = null;
            this.star = 0;
            this.evolve = 0;
            this.template = template.copy();
            this.star = this.template.gain;
        }
    }
    
    public boolean isScaled() {
        return this.scaled;
    }

    /**
     * Adds each staff layout's skill bonus for n on the skills board; staff without a layout, and
     * a missing board, contribute 0.
     */
    public int sumSkillEffect(final int n) {
        int n2;
        if (this.skills != null) {
            n2 = 0;
            for (int i = 0; i < this.skills.staffList.size(); ++i) {
                final Staff staff = this.skills.staffList.elementAt(i);
                if (staff.layout != null) {
                    n2 += staff.layout.getSkillBonus(n);
                }
            }
        }
        else {
            n2 = 0;
        }
        return n2;
    }
    
    public int calcHp(final Equipment equipment) {
        int n;
        // Template units use the equipment's power as is; others add a percentage of hydration -
        // 20 + (fineIndex + 1) * 5, so hydration 30, fineIndex 2 and power 200 give 25% and 250.
        if (this.template != null) {
            n = equipment.powerUse;
        }
        else {
            final int n2 = this.growth.hydration - 20 + (this.growth.fineIndex + 1) * 5;
            final int powerUse = equipment.powerUse;
            n = n2 * equipment.powerUse / 100 + powerUse;
        }
        return n;
    }
    
    /**
     * Reads in writeTo's order, setting the given owner first. A presence byte of 0 means the
     * growth, gear or template follows; any other value leaves it null.
     */
    public void readFrom(final InputStream inputStream, final Soldier owner) throws IOException {
        this.owner = owner;
        this.typeId = Streams.readInt(inputStream);
        this.slot = Streams.readInt(inputStream);
        this.baseStats = MathUtil.readIntArray(inputStream);
        this.star = Streams.readInt(inputStream);
        this.evolve = Streams.readInt(inputStream);
        this.rank = Streams.readInt(inputStream);
        this.bonusStats = MathUtil.readIntArray(inputStream);
        this.growth = null;
        if (Streams.readByte(inputStream) == 0) {
            (this.growth = new NoodleRecipe()).load(inputStream);
        }
        this.gear = null;
        if (Streams.readByte(inputStream) == 0) {
            (this.gear = new Soup()).read(inputStream, this);
        }
        this.state = Streams.readByte(inputStream);
        this.template = null;
        if (Streams.readByte(inputStream) == 0) {
            (this.template = new Hero.Record()).readStream(inputStream);
        }
        this.drops = new Vector<int[]>();
        for (int dropCount = Streams.readInt(inputStream), i = 0; i < dropCount; ++i) {
            this.drops.add(new int[] { Streams.readInt(inputStream) });
        }
        this.name = Streams.readString(inputStream);
        this.equipped = new Vector<Tip>();
        for (int tipCount = Streams.readInt(inputStream), j = 0; j < tipCount; ++j) {
            this.equipped.add(Unit2.game.tips[Streams.readInt(inputStream)]);
        }
    }
    
    public void writeTo(final OutputStream outputStream) throws IOException {
        Streams.writeInt(outputStream, this.typeId);
        Streams.writeInt(outputStream, this.slot);
        MathUtil.writeIntArray(outputStream, this.baseStats);
        Streams.writeInt(outputStream, this.star);
        Streams.writeInt(outputStream, this.evolve);
        Streams.writeInt(outputStream, this.rank);
        MathUtil.writeIntArray(outputStream, this.bonusStats);
        // 0 marks a present part and 1 an absent one, before growth, gear and template alike.
        Streams.writeByte(outputStream, (byte)((this.growth != null) ? 0 : 1));
        if (this.growth != null) {
            this.growth.save(outputStream);
        }
        Streams.writeByte(outputStream, (byte)((this.gear != null) ? 0 : 1));
        if (this.gear != null) {
            this.gear.write(outputStream);
        }
        Streams.writeByte(outputStream, this.state);
        Streams.writeByte(outputStream, (byte)((this.template != null) ? 0 : 1));
        if (this.template != null) {
            this.template.writeStream(outputStream);
        }
        Streams.writeInt(outputStream, this.drops.size());
        for (int i = 0; i < this.drops.size(); ++i) {
            // Only element 0 of each drop is stored, and readFrom rebuilds one-element arrays.
            Streams.writeInt(outputStream, this.drops.elementAt(i)[0]);
        }
        Streams.writeString(outputStream, this.name);
        Streams.writeInt(outputStream, this.equipped.size());
        for (int j = 0; j < this.equipped.size(); ++j) {
            // Tips are stored by typeId and read back as indexes into the game's tip table, so
            // each typeId must equal its tip's position there.
            Streams.writeInt(outputStream, this.equipped.elementAt(j).typeId);
        }
    }
    
    public boolean hasTemplate() {
        return this.template != null;
    }
    
    /**
     * Returns the first tip of category n, checking the slot tip before the equipped tips in list
     * order, or null when none matches.
     */
    public Tip findUnitBySlot(final int n) {
        Tip tip;
        if (MathUtil.isValidIndex(Unit2.game.tips, this.slot)) {
            tip = Unit2.game.tips[this.slot];
            if (tip.category == n) {
                return tip;
            }
        }
        int i = 0;
        while (i < this.equipped.size()) {
            tip = this.equipped.elementAt(i);
            if (tip.category == n) {
                return tip;
            }
            ++i;
        }
        tip = null;
        return tip;
    }
    
    public int getAttackPower() {
        // Template category, else the gear's dominant index, else 0.
        return (this.template != null) ? this.template.category : ((this.gear != null) ? this.gear.dominantIndex() : 0);
    }
    
    public int getPowerScore() {
        int n;
        if (this.template != null) {
            n = this.template.slot;
        }
        else {
            // Starts from baseStats[2] and adds fineIndex * 5 percent plus hydration / 10 percent
            // of it, then removes a category-5 slot tip's amount as a percentage and scales by
            // 100: base 100, fineIndex 2, hydration 45 and tip amount 10 give 100 + 10 + 4 = 114,
            // less 11, so 10300.
            final int base = this.baseStats[2];
            int n2 = base + this.growth.fineIndex * 5 * base / 100 + this.growth.hydration / 10 * base / 100;
            if (MathUtil.isValidIndex(Unit2.game.tips, this.slot)) {
                final Tip tip = Unit2.game.tips[this.slot];
                if (tip.category == 5) {
                    n2 -= tip.amount * n2 / 100;
                }
            }
            n = n2 * 100;
        }
        return n;
    }
    
    public int[] getStatBonusFor(final int n) {
        // The returned array is the shared scratch buffer, so the next call overwrites it; callers
        // that keep the pair must copy it.
        Unit2.scratch[0] = 0;
        Unit2.scratch[1] = 0;
        // Element 0 sums the amounts and element 1 the ranks of the slot tip and the equipped tips
        // of category n.
        if (MathUtil.isValidIndex(Unit2.game.tips, this.slot) && Unit2.game.tips[this.slot].category == n) {
            Unit2.scratch[0] = Unit2.game.tips[this.slot].amount;
            Unit2.scratch[1] = Unit2.game.tips[this.slot].rank;
        }
        for (int i = 0; i < this.equipped.size(); ++i) {
            final Tip tip = this.equipped.elementAt(i);
            if (tip.category == n) {
                Unit2.scratch[0] += tip.amount;
                Unit2.scratch[1] += tip.rank;
            }
        }
        return Unit2.scratch;
    }
    
    public int getMinStat() {
        // Without a template, the mean of baseStats[0] and baseStats[2], by integer division.
        return (this.template != null) ? this.template.minValue : ((0 + this.baseStats[0] + this.baseStats[2]) / 2);
    }
    
    public int getDefense() {
        // Likewise the mean of baseStats[1] and baseStats[3].
        return (this.template != null) ? this.template.maxValue : ((0 + this.baseStats[1] + this.baseStats[3]) / 2);
    }
    
    public int getAverage() {
        // Half of the two values' mean: 40 and 60 give 100 / 2 / 2 = 25.
        return (this.getMinStat() + this.getDefense()) / 2 / 2;
    }
    
    static {
        Unit2.scratch = new int[2];
    }
}
