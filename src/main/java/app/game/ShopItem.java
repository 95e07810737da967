/*
 * Holds one item's loaded data and applies its percentage bonus to values passed in. kind decides
 * which getter changes the value, and in which direction, while bonus gives the percentage. Each
 * getter names one raising kind and one lowering kind; for any other kind the value comes back
 * unchanged.
 */
package app.game;

import base.util.DataReader;

public class ShopItem extends GameObject {
    public int kind;
    public int speed;
    public int price;
    public int category;
    public int bonus;
    public int[] ranges;
    public int[] extraIds;
    public String name;

    /**
     * Raises or lowers by bonus percent: with bonus 10, 2.0f becomes 2.2f for the raising kind.
     */
    private float applyFloatBonus(float value, int raiseKind, int lowerKind) {
        if(this.kind == raiseKind) {
            value += (((float)this.bonus)) * value / 100f;
        }
        else if(this.kind == lowerKind) {
            value -= (((float)this.bonus)) * value / 100f;
        }

        return value;
    }

    /**
     * Integer division truncates the change: bonus 15 on 50 adds 750/100 = 7, giving 57.
     */
    private int applyIntBonus(int value, int raiseKind, int lowerKind) {
        if(this.kind == raiseKind) {
            value += this.bonus * value / 100;
        }
        else if(this.kind == lowerKind) {
            value -= this.bonus * value / 100;
        }

        return value;
    }

    public float getAdjustedFloat(float value) {
        return this.applyFloatBonus(value, 4, 5);
    }

    public int getAdjusted(int value) {
        return this.applyIntBonus(value, 8, 9);
    }

    /**
     * Type 0 uses kinds 2 and 3, type 1 uses kinds 6 and 7, and any other type leaves the value as
     * it is.
     */
    public int getSkillBonus(int type, int value) {
        if(type == 0) {
            value = this.applyIntBonus(value, 2, 3);
        }
        else if(type == 1) {
            value = this.applyIntBonus(value, 6, 7);
        }

        return value;
    }

    @Override
    public void load(DataReader reader) {
        this.typeId = reader.readInt();
        this.name = reader.readString();
        this.price = reader.readInt();
        this.ranges = reader.readIntArray();
        this.speed = reader.readInt();
        this.category = reader.readInt();
        this.kind = reader.readInt();
        this.bonus = reader.readInt();
        this.extraIds = reader.readIntArray();
    }

    public int getTierBonus(int value) {
        return this.applyIntBonus(value, 10, 11);
    }

    public int getRankBonus(int value) {
        return this.applyIntBonus(value, 12, 13);
    }

    public int getMoodBonus(int value) {
        return this.applyIntBonus(value, 14, 15);
    }

    /**
     * Index 0 to 3 matches kind 19 to 22 in turn; any other index never matches.
     */
    public boolean matchesKind(int index) {
        return index == 0 && this.kind == 19 || index == 1 && this.kind == 20 || index == 2 && this.kind == 21 || index == 3 && this.kind == 22;
    }
}
