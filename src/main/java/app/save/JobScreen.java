/*
 * A menu screen runs one of five jobs, fixed when it is built, and rebuilds each row's text from
 * the game model on every input and paint pass. handleInput moves the selection, change steps the
 * chosen row's value, and run sends SELECT to the job's run method. That method calls the model
 * and then either writes a result into note or shows a Dialog through say. The soup and bowl jobs
 * keep a half-built Soup or Shop between calls until their last row hands it to the player and
 * clears the field. The build job ends by setting BuildPlan.current and going back.
 */
package app.save;

import java.util.Vector;

import app.game.Bonus;
import app.game.Building;
import app.game.Chef;
import app.game.Facility;
import app.game.SeasoningRule;
import app.game.Worker;
import app.game.Worker2;
import app.game2.GameManager;
import base.util.MathUtil;
import game.map.Board;
import game.map.WorldMap;
import game.unit.NoodleRecipe;
import game.unit.Player;
import game.unit.Shop;
import game.unit.Soup;
import game.unit.Staff;
import game.unit.Unit;
import app.scene.MainScene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;

/**
 * The in-game menu's making screens, one mode per job: noodle making, soup making and
 * tasting, the ramen bowl, staff and the build list that hands a BuildPlan to
 * the map. Each row shows a choice of the model; UP/DOWN or a tap chooses a row, LEFT/RIGHT
 * changes its value, SELECT runs it, the right soft key returns to the map.
 */
public class JobScreen extends RowScreen {
    /**
     * These values index TITLES and are multiplied by 8 in listSize, so a job can have at most 8
     * rows, matching the 8 entries of choice.
     */
    public static final int NOODLE = 0, SOUP = 1, BOWL = 2, STAFF = 3, BUILD = 4;
    private static final String[] TITLES = { "制面", "汤", "拉面", "店员", "建造" };
    private static final String[] BUILD_KINDS = { "店铺", "装饰", "厨房设备" };
    /** Touch ids of the rows: ROWS | row. */
    private static final int ROWS = 0x30000;
    /**
     * Pixel height of the title bar and pitch of each row; rows start at ROW_HEIGHT + 4.
     */
    private static final int ROW_HEIGHT = 18;
    /** Characters of the note on one line. */
    private static final int NOTE_LINE = 18;

    /**
     * Fixed for the screen's life; every method branches on it.
     */
    private final int job;
    /** The choice of each row (an index into the row's list). */
    private int[] choice = new int[8];
    /**
     * The texts last built; their count is the modulus for UP/DOWN wrapping.
     */
    private String[] rows = new String[0];
    /**
     * Result text of the last run, drawn under the details and split into NOTE_LINE-character
     * pieces.
     */
    private String note = "";
    /** The last message shown. */
    Dialog shown;
    /**
     * Created only for NOODLE, null for the other jobs; every noodle branch reads it.
     */
    private NoodleRecipe.Stage stage;
    /**
     * Soup under construction: null until soup row 0 runs, and cleared again by row 3.
     */
    Soup soup;
    /**
     * Bowl under construction: built lazily by the first bowl run, and dropped on finish or when
     * the noodle or soup row changes.
     */
    Shop bowl;

    public JobScreen(int job) {
        super(6, ROWS);
        this.job = job;
        if(job == NOODLE) {
            stage = new NoodleRecipe.Stage();
        }
    }

    /**
     * Read fresh on each call, so the screen follows whatever GameManager.currentStage holds now.
     */
    private static Player player() {
        return GameManager.currentStage;
    }

    @Override
    public boolean update() throws Exception {
        super.update();
        showDialog("", GameManager.labels[3]);
        return true;
    }

    @Override
    public boolean handleInput() throws Exception {
        super.handleInput();
        // Rebuilt before the key tests so the wrap modulus matches the current row count.
        rows = rows();
        if(mode == 0) {
            // first frame on top: the key that opened this screen or closed the one above is not ours
            return true;
        }
        // Only one action runs per frame; arrow keys act while held, while SOFT2 and SELECT act
        // only on a press.
        if(canvas.isKeyRepeated(Canvas.KEY_UP)) {
            // Adding rows.length keeps the result non-negative: with 4 rows, UP from row 0 gives
            // (0 - 1 + 4) % 4 = 3.
            selected = (selected - 1 + rows.length) % rows.length;
        } else if(canvas.isKeyRepeated(Canvas.KEY_DOWN)) {
            selected = (selected + 1) % rows.length;
        } else if(canvas.isKeyRepeated(Canvas.KEY_LEFT)) {
            change(selected, -1);
        } else if(canvas.isKeyRepeated(Canvas.KEY_RIGHT)) {
            change(selected, 1);
        } else if(canvas.isKeyPressed(Canvas.KEY_SOFT2)) {
            goBack();
        } else if(canvas.isKeyPressed(Canvas.KEY_SELECT)) {
            run(selected);
        }
        return true;
    }

    /** Moves choice[row] by step within 0..size-1 (wrapping); the noodle rows edit the Stage. */
    protected void change(int row, int step) {
        // Noodle rows edit stage.selected directly; choice is not used for NOODLE.
        if(job == NOODLE) {
            int[] s = stage.selected;
            if(row == 0 || row == 1) {
                s[row] = wrap(s[row] + step, stage.getList(row).size());
            } else if(row == 2) {
                // Row 2 is clamped to 20..50 instead of wrapped: 50 + 1 stays 50 and 20 - 1 stays
                // 20.
                s[2] = Math.max(20, Math.min(50, s[2] + step));
            } else if(row == 3) {
                s[3] = wrap(s[3] + step, NoodleRecipe.fineness.length);
            } else if(row == 4) {
                s[4] = wrap(s[4] + step, NoodleRecipe.shapes.length);
            }
            // Rows 5 and 6 have no value, so nothing changes for them.
            return;
        }
        int size = listSize(row);
        // A size of 0 means the row is only run, or its list is empty; choice then stays as it
        // was.
        if(size > 0) {
            choice[row] = wrap(choice[row] + step, size);
        }
        if(job == BOWL && row < 2 && bowl != null) {
            // a new noodle or soup starts a new bowl; its toppings go back to stock
            while(bowl.removeQuietly(0)) {
            }
            // With the bowl gone, the next bowl run builds a new Shop from the new noodle and soup
            // choices.
            bowl = null;
        }
        // The item count depends on the kind, so the item index restarts at 0 and cannot point
        // past the new kind's list.
        if(job == BUILD && row == 0) {
            choice[1] = 0;
        }
    }

    private static int wrap(int value, int size) {
        // The double modulo wraps negatives: wrap(-1, 5) = (-1 % 5 + 5) % 5 = 4 and wrap(5, 5) =
        // 0; a size of 0 or less gives 0.
        return size <= 0 ? 0 : (value % size + size) % size;
    }

    /** The number of choices of a row, 0 for a row that is only run. */
    private int listSize(int row) {
        Player p = player();
        // Each key names one row of one job, for example BOWL row 1 = 2 * 8 + 1 = 17; a row not
        // listed returns 0.
        switch(job * 8 + row) {
        case SOUP * 8: return GameManager.noodleRecipes.length;
        case SOUP * 8 + 1: return GameManager.chefs.length;
        // Soup row 2 (tasting) and bowl row 0 (noodle) both pick from the player's queue.
        case SOUP * 8 + 2: case BOWL * 8: return p.queue.size();
        case BOWL * 8 + 1: return p.orders.size();
        case BOWL * 8 + 2: return GameManager.buildings.length;
        case STAFF * 8: return GameManager.workers2.length;
        case STAFF * 8 + 1: return p.members.size();
        case STAFF * 8 + 2: return GameManager.cropPlots.length;
        case STAFF * 8 + 3: return Worker.skillLabelsExtended.length;
        case BUILD * 8: return BUILD_KINDS.length;
        case BUILD * 8 + 1: return BuildPlan.count(choice[0]);
        // Upgrade levels 0..7 are offered.
        case BUILD * 8 + 2: return 8;
        }
        return 0;
    }

    /** The text of each row, recomputed from the model every frame. */
    protected String[] rows() {
        Player p = player();
        if(job == NOODLE) {
            // Seven rows: five value rows edited in change, then the two run rows 5 and 6.
            return new String[] { "小麦粉: " + stage.getSlotName(0) + level(stage.getList(0), stage.selected[0]),
                    "碱水: " + stage.getSlotName(1) + level(stage.getList(1), stage.selected[1]), "加水率: " + stage.getSlotName(2),
                    "粗细: " + NoodleRecipe.fineness[stage.selected[3]][0], "形状: " + stage.getSlotName(3), "揉面", "完成" };
        }
        if(job == SOUP) {
            // Uses the same chef index that runSoup row 1 consumes.
            Chef chef = GameManager.chefs[choice[1]];
            return new String[] { "汤底: " + GameManager.noodleRecipes[choice[0]].name,
                    "食材: " + chef.name + " x" + chef.getProgress() + " Lv" + chef.level + " " + chef.getProgressPercent() + "%",
                    "品尝: " + (p.queue.isEmpty() ? "--" : p.queue.elementAt(choice[2]).getName()), "完成" };
        }
        if(job == BOWL) {
            Building top = GameManager.buildings[choice[2]];
            return new String[] { "面: " + (p.queue.isEmpty() ? "--" : p.queue.elementAt(choice[0]).getName()),
                    "汤: " + (p.orders.isEmpty() ? "--" : p.orders.elementAt(choice[1]).getName()),
                    "配菜: " + top.name + " x" + top.getProgress(), "取下配菜", "命名", "完成" };
        }
        if(job == STAFF) {
            Worker2 w = GameManager.workers2[choice[0]];
            Unit u = p.members.isEmpty() ? null : p.members.elementAt(choice[1]);
            // Math.max keeps a negative typeA on role 0.
            return new String[] { "雇用: " + w.name + " (" + Worker2.ROLES[Math.max(0, w.typeA)] + ")",
                    "店员: " + (u == null ? "--" : u.name + " Lv" + u.getLevel()), "职务: " + GameManager.cropPlots[choice[2]].name,
                    "训练: " + Worker.skillLabelsExtended[choice[3]] };
        }
        // The second row's text depends on the kind; the third row is empty unless the kind is 1,
        // but it stays in the list so "拆除" is always row 3.
        BuildPlan plan = new BuildPlan(choice[0], choice[1]);
        return new String[] { "种类: " + BUILD_KINDS[choice[0]], plan.getName() + " " + formatCurrency(plan.cost()),
                choice[0] == 1 ? "升级" + choice[2] + ": " + formatCurrency(GameManager.buildings2[choice[1]].upgradeCost(choice[2])) : "",
                "拆除" };
    }

    /** The values the rows lead to, shown under them, one short line each. */
    protected String[] details() {
        if(job == NOODLE) {
            String[] lines = { "", "", samples() };
            for(int i = 0; i < Facility.LEVEL_NAMES.length; i++) {
                lines[i / 2] += Facility.LEVEL_NAMES[i] + stage.score(i) + " ";
            }
            return lines;
        }
        if(job == SOUP && soup != null) {
            String[] lines = { soup.getName() + " " + soup.getLabel(), "", "", balance(soup.balance) };
            for(int i = 0; i < Soup.names.length; i++) {
                lines[1 + i / 4] += Soup.names[i] + soup.levelOf(i, false) + " ";
            }
            return lines;
        }
        if(job == BOWL && bowl != null) {
            String[] lines = { bowl.name, "★" + bowl.ratingTier(true) + " (" + bowl.averageAttribute(true) + ")", "", "" };
            for(int i = 0; i < Shop.attributeNames.length; i++) {
                lines[2 + i / 2] += Shop.attributeNames[i] + bowl.statValue(5 + i) + " ";
            }
            return lines;
        }
        if(job == STAFF && !player().members.isEmpty()) {
            Unit u = player().members.elementAt(choice[1]);
            String line = "";
            for(int i = 0; i < Worker.skillLabelsExtended.length; i++) {
                // All skill values of the chosen member go on one line.
                line += Worker.skillLabelsExtended[i] + u.getStat(i) + " ";
            }
            return new String[] { line };
        }
        return new String[0];
    }

    private static String level(Vector<Facility> list, int index) {
        // An out-of-range index gives an empty text instead of throwing.
        Facility f = MathUtil.isValidIndex(list, index) ? list.elementAt(index) : null;
        return f == null ? "" : " x" + f.getProgress() + " Lv" + f.unlockedLevel + " " + f.progressPercent() + "%";
    }

    /** The rolled dough samples: ○ good, × bad, ★ bonus, ? still covered. */
    private String samples() {
        String text = "";
        // Stops at the first sample whose column 1 is 0; column 0 picks the symbol, 0 for ○, 1 for
        // × and 2 for ★.
        for(int i = 0; i < stage.samples.length && stage.samples[i][1] != 0; i++) {
            text += stage.samples[i][2] == 0 ? "?" : "○×★".charAt(stage.samples[i][0]);
        }
        return text;
    }

    private static String balance(int[] balance) {
        String text = "";
        for(int i = 0; i < balance.length; i++) {
            // For example {3, 1, 2} gives "3/1/2".
            text += (i > 0 ? "/" : "") + balance[i];
        }
        return text;
    }

    /** Runs a row: the job's model calls; a lack the model checks for shows its message. */
    protected void run(int row) {
        Player p = player();
        if(job == NOODLE) {
            runNoodle(p, row);
        } else if(job == SOUP) {
            runSoup(p, row);
        } else if(job == BOWL) {
            runBowl(p, row);
        } else if(job == STAFF) {
            runStaff(p, row);
        } else if(row == 1 && p.getGold() < new BuildPlan(choice[0], choice[1]).cost()) {
            say(Player.createMoneyShortageDialog());
        } else if(row == 1) {
            // the map places the plan at its cursor
            BuildPlan.current = new BuildPlan(choice[0], choice[1]);
            goBack();
        } else if(row == 2 && choice[0] == 1) {
            // The upgrade's returned Dialog goes through say, which shows nothing for null.
            say(BuildPlan.upgrade(p, GameManager.buildings2[choice[1]], choice[2]));
        } else if(row == 3) {
            // A removal plan; the map applies it at its cursor like a placement.
            BuildPlan.current = new BuildPlan(BuildPlan.REMOVE, 0);
            goBack();
        }
    }

    private void runNoodle(Player p, int row) {
        // flour is null when the index is out of range, which the shortage check below reports.
        Facility flour = MathUtil.isValidIndex(stage.flours, stage.selected[0]) ? stage.flours.elementAt(stage.selected[0]) : null;
        Facility additive = stage.additives.elementAt(stage.selected[1]);
        // SELECT on the value rows 0..4 does nothing; the stock checks apply only to rows 5 and 6.
        if(row < 5) {
            return;
        }
        // Flour is checked before the additive, so only one shortage message shows at a time.
        if(!stage.hasFlour() || flour == null || flour.getProgress() <= 0) {
            say(Dialog.create((flour == null ? "小麦粉" : flour.title) + Player.getShortageText(-1)));
        } else if(additive != null && additive.getProgress() <= 0) {
            say(Dialog.create(additive.title + Player.getShortageText(-1)));
        } else if(row == 5) {
            // Kneading only rerolls the stage and consumes no stock.
            stage.randomize();
        } else {
            // Finishing consumes one flour and one additive, and gives each experience equal to
            // the noodle's kneading value.
            NoodleRecipe noodle = stage.toNoodle();
            flour.advance(-1);
            flour.advanceExperience(noodle.getKneading());
            if(additive != null) {
                additive.advance(-1);
                additive.advanceExperience(noodle.getKneading());
            }
            noodle.recordKneading();
            p.addRecipe(noodle);
            p.addRecipeHistory(noodle);
            note = noodle.getName() + " " + noodle.getDescription() + " " + NoodleRecipe.soupFit(noodle.hydration);
        }
    }

    private void runSoup(Player p, int row) {
        // Starting a base replaces any soup in progress.
        if(row == 0) {
            soup = GameManager.noodleRecipes[choice[0]].createRecord();
        } else if(soup == null) {
            say(Dialog.create("汤底" + Player.getShortageText(-1)));
        } else if(row == 1) {
            Chef chef = GameManager.chefs[choice[1]];
            if(chef.getProgress() <= 0) {
                say(Dialog.create(chef.name + Player.getShortageText(-1)));
                return;
            }
            // Stock is taken first; gained sums only positive cells, so cells {2, -1, 3} add all
            // three levels but give 5 experience.
            chef.advance(-1);
            soup.applyEffect(chef);
            int[] cells = chef.getAllCellValues();
            int gained = 0;
            for(int i = 0; i < cells.length; i++) {
                soup.addLevel(i, cells[i]);
                gained += Math.max(0, cells[i]);
            }
            chef.updateExperience(gained);
        } else if(row == 2 && !p.queue.isEmpty()) {
            NoodleRecipe noodle = p.queue.elementAt(choice[2]);
            Vector<int[]> scores = tasting(soup, noodle);
            // Each tasting adds a record, so tasting again adds another.
            note = "相性" + Bonus.calculateRatingOf(noodle, soup) + ": ";
            for(int i = 0; i < scores.size(); i++) {
                note += Shop.attributeNames[scores.elementAt(i)[0]] + scores.elementAt(i)[1] + " ";
            }
            p.addRecord(noodle, soup);
        } else if(row == 3) {
            // After hand-off, soup is null, so the next soup needs row 0 again.
            soup.syncStock();
            p.addOrder(soup);
            p.addOrderHistory(soup);
            note = soup.getName() + " " + soup.getLabel();
            soup = null;
        }
    }

    /** The evaluation of a soup with a noodle: the noodle's seasoning rule, by the soup's base. */
    static Vector<int[]> tasting(Soup soup, NoodleRecipe noodle) {
        SeasoningRule[] rules = GameManager.seasonings;
        // Falls back to rule 0 when the noodle's group lies outside the rule array.
        int group = NoodleRecipe.toGroup(noodle.kind);
        return rules[MathUtil.isValidIndex(rules, group) ? group : 0].computeScores(soup.dominantIndex(), soup, noodle);
    }

    private void runBowl(Player p, int row) {
        // Any bowl row first builds the bowl, if needed, from the chosen noodle and a copy of the
        // chosen soup, then adds the tasting scores as attributes.
        if(bowl == null) {
            if(p.queue.isEmpty() || p.orders.isEmpty()) {
                say(Dialog.create((p.queue.isEmpty() ? "面" : "汤") + Player.getShortageText(-1)));
                return;
            }
            bowl = new Shop(p.queue.elementAt(choice[0]), p.orders.elementAt(choice[1]).copy());
            Vector<int[]> scores = tasting(bowl.environment, bowl.broth);
            for(int i = 0; i < scores.size(); i++) {
                bowl.addAttribute(scores.elementAt(i)[0], scores.elementAt(i)[1]);
            }
        }
        if(row == 2) {
            Building top = GameManager.buildings[choice[2]];
            if(top.getProgress() <= 0) {
                say(Dialog.create(top.name + Player.getShortageText(-1)));
            } else if(bowl.freeSlots() <= 0) {
                say(Dialog.create("配菜已满"));
            } else {
                top.advance(-1);
                // Each topping is placed 8 further than the last: with two already placed, the
                // third gets 2 * 8 = 16.
                bowl.addPlacement(new Shop.Placement(choice[2], bowl.placements.size() * 8, 0, 0, (byte)1, (byte)1));
            }
        } else if(row == 3) {
            // Removes the newest topping.
            bowl.removeQuietly(bowl.placements.size() - 1);
        } else if(row == 4) {
            bowl.randomizeName();
        } else if(row == 5) {
            // Finishing stores the bowl in the player's items and counts it, then clears it so the
            // next run starts a new one.
            bowl.clampLevels();
            p.items.add(bowl);
            p.addToppingHistory(bowl);
            // 拉面制作次数 (ShopStats row 3)
            p.sideCounts[2]++;
            note = bowl.name;
            bowl = null;
        }
    }

    private void runStaff(Player p, int row) {
        // Rows 2 and 3 need this member and do nothing when there are none; row 1 has no run
        // action.
        Unit u = p.members.isEmpty() ? null : p.members.elementAt(choice[1]);
        if(row == 0) {
            Worker2 w = GameManager.workers2[choice[0]];
            int check = p.checkWorker(w);
            // A check of 0 hires, 1 reports a full staff, and any other value reports a worker of
            // the same role.
            if(check == 0) {
                p.addWorker(w);
                note = w.name;
            } else {
                say(Dialog.create(check == 1 ? "雇用人数已满" : "已经雇用了同类的" + Worker2.ROLES[Math.max(0, w.typeA)]));
            }
        } else if(u != null && row == 2) {
            u.selectRecord(GameManager.cropPlots[choice[2]]);
        } else if(u != null && row == 3) {
            Staff staff = staffOf(p, u);
            if(staff == null) {
                say(Dialog.create(u.name + "不在店里"));
                return;
            }
            // Levels gained are shown as " +n" only when positive.
            int levels = u.trainOnce(choice[3], staff);
            u.addBonus(choice[3], 1);
            note = u.name + " Lv" + u.getLevel() + (levels > 0 ? " +" + levels : "");
        }
    }

    /** The map staff member who works as this unit, or null. */
    static Staff staffOf(Player p, Unit u) {
        // Searches areas 0 and 1, squad by squad, for a staff whose layout is this same unit
        // object; the first match wins.
        for(int a = 0; a < 2; a++) {
            WorldMap area = p.getArea(a);
            for(int i = 0; area != null && i < area.squads.size(); i++) {
                Board board = area.squads.elementAt(i);
                for(int j = 0; j < board.staffList.size(); j++) {
                    if(board.staffList.elementAt(j).layout == u) {
                        return board.staffList.elementAt(j);
                    }
                }
            }
        }
        return null;
    }

    private void say(Dialog d) {
        // Records even a null dialog, but only a non-null one is shown.
        shown = d;
        if(d != null) {
            transitionTo(d);
        }
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        int w = input.getWidthPercent(), h = input.getHeightPercent();
        // Rebuilt again so the frame shows changes made by run after handleInput built them.
        rows = rows();
        g.setColor(246, 247, 243);
        g.fillRect(0, 0, w, h);
        g.setColor(72, 94, 255);
        g.fillRect(0, 0, w, ROW_HEIGHT);
        g.setColor(255, 255, 255);
        // Title bar: the job's name and the player's gold.
        g.drawString(TITLES[job] + "  " + formatCurrency(player().getGold()), w / 2, 4, 2);
        for(int i = 0; i < rows.length; i++) {
            // With ROW_HEIGHT 18, row 0 starts at 22 and row 2 at 58.
            int y = ROW_HEIGHT + 4 + i * ROW_HEIGHT;
            if(i == selected) {
                g.setColor(GameManager.selectionColor);
                g.fillRect(2, y, w - 4, ROW_HEIGHT - 2);
            }
            g.setColor(i == selected ? GameManager.labelColor : GameManager.listLabelColor);
            g.drawString(rows[i], 6, y + 3);
            // The touch id is ROWS | i, so a tap on a row reports that row's index.
            MainScene.createButtonWithOptions(g, 3, 0, y, w, ROW_HEIGHT - 2, ROWS | i, null);
        }
        // Details start below the last row: with 4 rows, 18 + 8 + 72 = 98, then go down 14 per
        // line, with the note after them.
        int top = ROW_HEIGHT + 8 + rows.length * ROW_HEIGHT, y = top;
        g.setColor(GameManager.textColor);
        String[] lines = details();
        for(int i = 0; i < lines.length; i++, y += 14) {
            g.drawString(lines[i], 6, y);
        }
        // A 40-character note draws as pieces of 18, 18 and 4.
        for(int i = 0; i < note.length(); i += NOTE_LINE, y += 14) {
            g.drawString(note.substring(i, Math.min(note.length(), i + NOTE_LINE)), 6, y);
        }
        if(job == BOWL && bowl != null) {
            // The bowl's radar goes 122 from the right edge, beside the details.
            Shop.drawRadar(g, bowl, w - 122, top - 10, false);
        } else if(job == STAFF && !player().members.isEmpty()) {
            // the member's card: layout 6 of the sprites, frame 0 (as BattleScene shows it)
            player().members.elementAt(choice[1]).show(g, 20, y + 12, 6, 0);
        }
    }

    @Override
    public String toString() {
        // Names the job and the selected row.
        return "JobScreen:" + TITLES[job] + ":" + selected;
    }
}
