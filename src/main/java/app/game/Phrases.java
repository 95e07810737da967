package app.game;

import base.util.DataReader;
import game.unit.Shop;

/**
 * Name prefixes for one shop attribute (BootForm file 16, GameManager.phrases). lines[level] holds
 * the choices for that attribute level, which Shop.randomizeName picks from.
 */
public class Phrases extends GameObject {
    public String[][] lines;

    @Override
    public void load(DataReader reader) {
        this.typeId = reader.readInt();
        // One string array per level of Shop.levelTable.
        this.lines = new String[Shop.levelTable.length][];
        for (int i = 0; i < this.lines.length; ++i)
            this.lines[i] = reader.readStringArray();
    }
}
