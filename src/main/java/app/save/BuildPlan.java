package app.save;

import java.util.Vector;

import app.game.Building2;
import app.game2.GameManager;
import game.map.Board;
import game.map.Tile;
import game.map.WorldMap;
import game.unit.Player;

/**
 * What the build list (JobScreen.BUILD) chose to build on the map, a store, a decoration or
 * kitchen equipment, or the removal. While current is set, MapScreen is in build mode: it marks
 * its cursor tile by fitsAtCursor() and SELECT shows the message of placeAtCursor() when there is
 * one.
 */
public class BuildPlan {
    public static final int REMOVE = -1, STORE = 0, DECORATION = 1, EQUIPMENT = 2;
    /** The plan of MapScreen's build mode; null outside it. */
    public static BuildPlan current;
    public final int kind, index;

    public BuildPlan(int kind, int index) {
        this.kind = kind;
        this.index = index;
    }

    /** How many things of a kind the data offers. */
    public static int count(int kind) {
        return kind == STORE ? GameManager.facilities2.length : kind == DECORATION ? GameManager.buildings2.length : GameManager.equipment.length;
    }

    public String getName() {
        return kind == STORE ? GameManager.facilities2[index].name : kind == DECORATION ? GameManager.buildings2[index].getName()
                : kind == EQUIPMENT ? GameManager.equipment[index].getName() : "拆除";
    }

    public int cost() {
        return kind == STORE ? GameManager.facilities2[index].price : kind == DECORATION ? GameManager.buildings2[index].cost
                : kind == EQUIPMENT ? GameManager.equipment[index].baseCost : 0;
    }

    /** The tile under the map cursor, as {column, row}. */
    public static int[] cursorTile(WorldMap map) {
        int[] cursor = GameManager.currentStage.getFocusInfo();
        return map.screenToTile(cursor[0], cursor[1]).clone();
    }

    public static boolean fitsAtCursor() {
        WorldMap map = GameManager.currentStage.getCurrentArea();
        int[] tile = cursorTile(map);
        return current.canPlace(map, tile[0], tile[1]);
    }

    /** Places the current plan at the map cursor and ends build mode; the message to show, or null. */
    public static Dialog placeAtCursor() {
        WorldMap map = GameManager.currentStage.getCurrentArea();
        int[] tile = cursorTile(map);
        BuildPlan plan = current;
        current = null;
        return plan.place(GameManager.currentStage, map, tile[0], tile[1]);
    }

    /** Whether the plan fits at tile x,y: the model's own checks. */
    public boolean canPlace(WorldMap map, int x, int y) {
        Tile tile = map.getTile(x, y);
        if(kind == STORE) {
            return map.canPlaceAt(GameManager.facilities2[index], x, y, false);
        } else if(kind == DECORATION) {
            return map.canFitGroup(GameManager.buildings2[index], x, y);
        }
        Board store = map.getGroupOf(tile);
        if(kind == EQUIPMENT) {
            return store != null && store.getFreeTiles().contains(tile);
        }
        // a stage map (mode 0) keeps its last store: its view is centred on the first one
        return store != null && (map.mode != 0 || map.squads.size() > 1) || tile != null && tile.effect != null;
    }

    /**
     * Builds (or removes) at tile x,y and pays the cost; the value popup shows the area's gain and
     * the cost. Returns the message to show when it can't, else null.
     */
    public Dialog place(Player p, WorldMap map, int x, int y) {
        if(!canPlace(map, x, y)) {
            return Dialog.create("这里不能" + (kind == REMOVE ? "拆除" : "建造"));
        }
        if(p.getGold() < cost()) {
            return Player.createMoneyShortageDialog();
        }
        Tile tile = map.getTile(x, y);
        int before = map.getScore(false);
        if(kind == STORE) {
            map.addUnit(tile, index, (byte)1, (byte)0);
        } else if(kind == DECORATION) {
            tile.setBuilding(map, index, (byte)0, 1);
        } else if(kind == EQUIPMENT) {
            tile.connector.worker = new Tile.Fixture(index, 1, tile);
            map.getGroupOf(tile).unitTiles.add(tile);
        } else if(map.getGroupOf(tile) != null) {
            map.removeUnit(tile);
        } else {
            tile.reset();
        }
        // the area's lists (buildings under construction, stores, passable tiles) follow the change
        map.refresh();
        p.addGold(2, -cost());
        Vector<Object[]> popups = new Vector<Object[]>();
        popups.add(new Object[] { tile, new int[] { map.getScore(false) - before, -cost() } });
        p.setEffects(map, popups);
        return null;
    }

    /** Raises a decoration's value t (0..7) for its upgrade cost; the message when it can't. */
    public static Dialog upgrade(Player p, Building2 decoration, int t) {
        int price = decoration.upgradeCost(t);
        if(price <= 0) {
            return Dialog.create(decoration.getName() + " " + decoration.getRatingName());
        }
        if(p.getGold() < price) {
            return Player.createMoneyShortageDialog();
        }
        p.addGold(2, -price);
        decoration.upgrade(t);
        return Dialog.create(decoration.getName() + " " + decoration.getRatingName());
    }
}
