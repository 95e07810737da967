package game.map;

import app.game.Building;
import app.game.Decoration;
import app.game.Equipment;
import app.game.Facility2;
import app.game.Hero;
import app.game.LevelCatalog;
import app.game2.GameManager;
import game.unit.Shop;
import game.unit.Soldier;
import game.unit.Staff;
import game.unit.Unit;
import game.unit.Unit2;
import game.unit.UnitGroup;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.Streams;

/**
 * One store group placed on a WorldMap (an element of WorldMap.squads): the footprint tiles laid
 * out from a LevelCatalog level, the queue path in front of it, its staff, the orders waiting to
 * be taken, its ramen and, for a rival store, its hero. Written from its callers.
 */
public class Board {
    private static GameManager game;
    private static int nextId = 0;
    public WorldMap world;
    public int originX;
    public int originY;
    // 0 = mirrored
    public byte flip = 1;
    public byte flagB;
    public int[] slotMap;
    // footprint, [row][col] of the level; the last row and column hold the anchor
    public Tile[][] grid = new Tile[0][0];
    // queue path, element 0 next to the store
    public Vector<Tile> path = new Vector<Tile>();
    public Vector<Tile> neighbors = new Vector<Tile>();
    // tiles with a fixture
    public Vector<Tile> unitTiles = new Vector<Tile>();
    // counter tiles, whose connector has outlets
    public Vector<Tile> tiles = new Vector<Tile>();
    public Vector<Staff> staffList = new Vector<Staff>();
    public Vector<Unit2> orderQueue = new Vector<Unit2>();
    public Vector<Shop> pieces = new Vector<Shop>();
    public Vector<Building> buildings = new Vector<Building>();
    // sub-groups, read by app.game.Shop.getMaxLevel; a store has none
    public Vector<Board> children = new Vector<Board>();
    public UnitGroup unit;
    public Object extra;
    public int durability;
    public int maxDurability;
    public int weight;
    public int countA;
    public int countB;
    public int stepIndex;
    public int stepCount;
    public int turnCounter;
    public Vector history = new Vector();
    public int[] savedCounts = new int[0];
    public long stampA;
    public long stampB;
    public long stampC;
    public String shopLabel = "";
    public int groupIndexA = -1;
    public int groupIndexB = -1;
    public int groupId;
    private Facility2 facility;
    private LevelCatalog.Level recipe;
    private int eventTimer;

    public Board() {
        game = GameManager.getInstance();
    }

    public Board(WorldMap world, Tile origin, Facility2 facility, byte facing, LevelCatalog.Level recipe) {
        this();
        this.world = world;
        this.facility = facility;
        this.flip = facing;
        this.recipe = recipe != null ? recipe : facility.getRecipe();
        this.originX = origin.getX();
        this.originY = origin.getY();
        this.groupId = nextId++;
        layOut(true);
    }

    /**
     * Links the footprint tiles to this board. With build set, each tile gets a new connector
     * from its level cell and each fixture of the level gets the facility's equipment.
     */
    private void layOut(boolean build) {
        slotMap = recipe.patternOrder;
        grid = new Tile[recipe.getRows()][recipe.getColumns()];
        unitTiles.removeAllElements();
        tiles.removeAllElements();
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[r].length; c++) {
                Tile tile = flip == 0 ? world.getTile(originX + r, originY + c) : world.getTile(originX + c, originY + r);
                grid[r][c] = tile;
                if (tile == null) {
                    continue;
                }
                if (build) {
                    LevelCatalog.Cell cell = recipe.cells[r][c];
                    tile.connector = new Tile.Connector(tile, cell, this, false);
                    tile.connector.state = cell.connection;
                } else if (tile.connector != null) {
                    tile.connector.asset = this;
                }
            }
        }
        for (int i = 0; i < recipe.fixtures.size(); i++) {
            int[] spec = recipe.fixtures.elementAt(i);
            Tile tile = grid[spec[1]][spec[0]];
            if (tile == null || tile.connector == null) {
                continue;
            }
            if (build) {
                int equipmentId = i < facility.cookSlots.length ? facility.cookSlots[i] : -1;
                // mirroring swaps the left and right sprite, as in Level.drawLevel
                int mode = flip == 0 ? (spec[2] == 2 ? 1 : 2) : spec[2];
                tile.connector.worker = new Tile.Fixture(equipmentId, mode, tile);
            }
            if (tile.connector.worker != null) {
                unitTiles.add(tile);
            }
        }
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[r].length; c++) {
                if (grid[r][c] != null && grid[r][c].connector != null && grid[r][c].connector.outlets.size() > 0) {
                    tiles.add(grid[r][c]);
                }
            }
        }
    }

    public Facility2 getFacility() {
        return facility;
    }

    /**
     * Screen box {left, top, width, height} of the footprint placed at (x, y).
     */
    public int[] computeBounds(int x, int y) {
        int cols = flip == 0 ? recipe.getRows() : recipe.getColumns();
        int rows = flip == 0 ? recipe.getColumns() : recipe.getRows();
        int left = world.tileToScreenX(x, y + rows - 1);
        int right = world.tileToScreenX(x + cols - 1, y) + world.halfTileWidth * 2;
        int top = world.tileToScreenY(x, y);
        int bottom = world.tileToScreenY(x + cols - 1, y + rows - 1) + world.halfTileHeight * 2;
        return new int[] {left, top, right - left, bottom - top};
    }

    public Hero getTheme() {
        return unit != null ? unit.getLevel() : game.heroes[0];
    }

    public void addHero(Hero hero) {
        unit = new UnitGroup(this, hero, flagB);
    }

    public void addMember(Unit member) {
        Staff staff = new Staff(this, member);
        staff.setMap(world);
        Tile tile = grid[grid.length - 1][grid[0].length - 1];
        Vector<Tile> free = getFreeTiles();
        if (free.size() > 0) {
            tile = free.elementAt(staffList.size() % free.size());
        }
        int[] center = tile.getCenter();
        staff.setPosition(center[0], center[1], 2);
        staffList.add(staff);
        game.entityLists[0].add(staff);
    }

    public void addItem(Shop item) {
        item.store = this;
        pieces.add(item);
    }

    /**
     * Moves ramen from the player's pool into the store, up to the facility's rank.
     */
    public void fillSeats() {
        Vector<Shop> pool = game.currentStage.items;
        while (pieces.size() < facility.rank && pool.size() > 0) {
            int r = (int) (Math.random() * pool.size());
            addItem(pool.elementAt(r));
            pool.removeElementAt(r);
        }
    }

    public Vector<Staff> getCooks() {
        Vector<Staff> cooks = new Vector<Staff>();
        for (int i = 0; i < staffList.size(); i++) {
            if (staffList.elementAt(i).role == 1) {
                cooks.add(staffList.elementAt(i));
            }
        }
        return cooks;
    }

    /**
     * A rival store: one that holds a hero.
     */
    public boolean isComplete() {
        return unit != null;
    }

    /**
     * Can take guests: a rival store, or a store with ramen and staff.
     */
    public boolean isFlagged() {
        return isComplete() || (pieces.size() > 0 && staffList.size() > 0);
    }

    /**
     * No guest is bound for this store.
     */
    public boolean isClear() {
        for (int i = 0; i < game.entityLists[1].size(); i++) {
            if (((Soldier) game.entityLists[1].elementAt(i)).getBoard() == this) {
                return false;
            }
        }
        return true;
    }

    public boolean isSpecialMode() {
        return isComplete();
    }

    public boolean isFastMode() {
        return eventTimer > 0;
    }

    public boolean isRecordEnabled() {
        return world != null && world.mode == 0;
    }

    public boolean isCommunal() {
        return getCooks().size() > 1;
    }

    public void triggerEvent() {
        eventTimer = 600;
    }

    /**
     * Sum of the staff's skill bonus of the kind, in percent.
     */
    public int getBonus(int kind) {
        int sum = 0;
        for (int i = 0; i < staffList.size(); i++) {
            if (staffList.elementAt(i).layout != null) {
                sum += staffList.elementAt(i).layout.getSkillBonus(kind);
            }
        }
        return sum;
    }

    public Decoration getDrawMode() {
        for (int i = 0; i < game.decorations.length; i++) {
            if (game.decorations[i].selected == 1) {
                return game.decorations[i];
            }
        }
        return game.decorations[0];
    }

    /**
     * 0: attraction (countA), 1: the chance of a special guest out of 1001 (countB).
     */
    public int strengthOf(int kind) {
        return kind == 0 ? countA : countB;
    }

    public int getStrength() {
        return countA;
    }

    // The names app.game reads: Objective and Competition skip rival stores, and Competition sums
    // the two values of settle().
    public boolean isEmpty() {
        return pieces.size() == 0;
    }

    public boolean isClosed() {
        return isComplete();
    }

    public boolean isCleared() {
        return isComplete();
    }

    public int getScore() {
        return strengthOf(0);
    }

    public int getBonus() {
        return strengthOf(1);
    }

    /**
     * Drops the links to the buildings in range; WorldMap then adds them again.
     */
    public void snapshot() {
        neighbors.removeAllElements();
    }

    /**
     * Recomputes the two values from the ramen and the buildings in range.
     */
    public void settle() {
        countA = 0;
        countB = 0;
        for (int i = 0; i < pieces.size(); i++) {
            countA += pieces.elementAt(i).frontCapacity(true);
            countB += pieces.elementAt(i).sideCapacity(true);
        }
        if (pieces.size() > 0) {
            countA /= pieces.size();
            countB /= pieces.size();
        }
        for (int i = 0; i < neighbors.size(); i++) {
            Tile tile = neighbors.elementAt(i);
            if (tile.effect != null) {
                countA += tile.effect.getUnitInfo().valueC;
            }
        }
    }

    public void reset() {
        snapshot();
        settle();
    }

    public void tick() {
        if (eventTimer > 0) {
            eventTimer--;
        }
        groupIndexA = game.currentStage.getAreaType(world);
        groupIndexB = -1;
        for (int i = 0, n = 0; i < world.squads.size(); i++) {
            Board board = world.squads.elementAt(i);
            if (board == this) {
                groupIndexB = n;
            }
            if (!board.isComplete()) {
                n++;
            }
        }
        for (int i = 0; i < unitTiles.size(); i++) {
            unitTiles.elementAt(i).connector.worker.update();
        }
    }

    /**
     * Relinks after loading: the staff that name this board, and the seat occupants.
     */
    public void applyEffects() {
        staffList.removeAllElements();
        for (int i = 0; i < game.entityLists[0].size(); i++) {
            Object entity = game.entityLists[0].elementAt(i);
            if (entity instanceof Staff && ((Staff) entity).board == this) {
                staffList.add((Staff) entity);
            }
        }
        for (int i = 0; i < unitTiles.size(); i++) {
            Vector<Tile.Fixture.Seat> seats = unitTiles.elementAt(i).connector.worker.seats;
            for (int j = 0; j < seats.size(); j++) {
                seats.elementAt(j).relink();
            }
        }
    }

    public void insertTile(Tile tile, int pos) {
        path.insertElementAt(tile, pos);
        recalc();
    }

    /**
     * Rebuilds the rope of the queue path: each path tile is closed on every side that does not
     * lead to the previous or the next path tile (or to the store, for the first one).
     */
    public void recalc() {
        int[][] dirs = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        for (int i = 0; i < path.size(); i++) {
            Tile tile = path.elementAt(i);
            int closed = 0;
            for (int d = 0; d < dirs.length; d++) {
                Tile next = world.getTile(tile.getX() + dirs[d][0], tile.getY() + dirs[d][1]);
                boolean open = next != null && (i > 0 && next == path.elementAt(i - 1)
                        || i + 1 < path.size() && next == path.elementAt(i + 1)
                        || i == 0 && next.connector != null && next.connector.asset == this
                        || i + 1 == path.size() && next.connector == null);
                if (!open) {
                    closed |= Tile.Overlay.SIDE_BITS[d];
                }
            }
            tile.attachment = new Tile.Overlay(tile.getX(), tile.getY(), i, this);
            tile.attachment.sides = closed;
            tile.attachment.edges = closed;
            tile.attachment.facing = closed;
        }
    }

    /**
     * Clears the tiles, sends the staff and the guests away and gives the ramen back to the
     * player's pool.
     */
    public void dispose() {
        for (int i = 0; i < staffList.size(); i++) {
            staffList.elementAt(i).abortTasks();
            game.entityLists[0].removeElement(staffList.elementAt(i));
        }
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[r].length; c++) {
                if (grid[r][c] != null && grid[r][c].connector != null && grid[r][c].connector.asset == this) {
                    if (grid[r][c].connector.worker != null) {
                        grid[r][c].connector.worker.clear();
                    }
                    grid[r][c].connector = null;
                }
            }
        }
        for (int i = 0; i < path.size(); i++) {
            path.elementAt(i).attachment = null;
        }
        for (int i = game.entityLists[1].size() - 1; i >= 0; i--) {
            Soldier guest = (Soldier) game.entityLists[1].elementAt(i);
            if (guest.getBoard() == this) {
                guest.leave();
            }
        }
        for (int i = 0; i < pieces.size(); i++) {
            pieces.elementAt(i).store = null;
            game.currentStage.items.add(pieces.elementAt(i));
        }
        staffList.removeAllElements();
        orderQueue.removeAllElements();
        pieces.removeAllElements();
        path.removeAllElements();
    }

    /**
     * Fixtures of type 3 (other) whose effect kind, Equipment.rank, is kind (1 rest, 3, 9, ...).
     */
    public Vector<Tile> findTilesOfKind(int kind) {
        Vector<Tile> result = new Vector<Tile>();
        for (int i = 0; i < unitTiles.size(); i++) {
            Equipment equipment = unitTiles.elementAt(i).connector.worker.getType();
            if (equipment != null && equipment.type == 3 && equipment.rank == kind) {
                result.add(unitTiles.elementAt(i));
            }
        }
        return result;
    }

    public Vector<Tile> findTilesByType(int category) {
        Vector<Tile> result = new Vector<Tile>();
        for (int i = 0; i < unitTiles.size(); i++) {
            Equipment equipment = unitTiles.elementAt(i).connector.worker.getType();
            if (equipment != null && equipment.type == category) {
                result.add(unitTiles.elementAt(i));
            }
        }
        return result;
    }

    /**
     * Free floor of the store: footprint tiles with no fixture and nothing on them.
     */
    public Vector<Tile> getFreeTiles() {
        Vector<Tile> result = new Vector<Tile>();
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[r].length; c++) {
                Tile tile = grid[r][c];
                if (tile != null && tile.connector != null && tile.connector.worker == null && tile.connector.outlets.size() == 0
                        && tile.connector.kind != -1 && tile.passable != 0) {
                    result.add(tile);
                }
            }
        }
        return result;
    }

    public Vector<Tile> getUsableTiles() {
        Vector<Tile> result = new Vector<Tile>();
        for (int i = 0; i < unitTiles.size(); i++) {
            Tile.Fixture fixture = unitTiles.elementAt(i).connector.worker;
            if (fixture.getEquipmentType() == 3 && fixture.isVacant()) {
                result.add(unitTiles.elementAt(i));
            }
        }
        return result;
    }

    /**
     * The first vacant fixture of the type that holds an order of the rank, or with the rank -1,
     * one with a free seat (a free seat in phase 0 for type 2, any free seat for type 1, a seat
     * with progress for type 0).
     */
    private Tile findFixture(int type, int rank) {
        for (int i = 0; i < unitTiles.size(); i++) {
            Tile.Fixture fixture = unitTiles.elementAt(i).connector.worker;
            if (fixture.getEquipmentType() != type || !fixture.isVacant()) {
                continue;
            }
            for (int j = 0; j < fixture.seats.size(); j++) {
                Tile.Fixture.Seat seat = fixture.seats.elementAt(j);
                boolean match = rank >= 0 ? seat.occupant != null && seat.occupant.rank == rank
                        : type == 0 ? seat.timer > 0 : seat.occupant == null && (type != 2 || seat.phase == 0);
                if (match) {
                    return unitTiles.elementAt(i);
                }
            }
        }
        return null;
    }

    public Tile findPrepTile() {
        return findFixture(0, -1);
    }

    public Tile findCookTile() {
        return findFixture(1, 2);
    }

    public Tile findOrderTile() {
        return findFixture(1, -1);
    }

    public Tile findPlateTile() {
        return findFixture(2, -1);
    }

    public Tile findFinishTile() {
        return findFixture(2, 3);
    }

    public Tile findCollectTile() {
        return findFixture(2, 4);
    }

    /**
     * The first soup pot (type 0) with a seat below its limit: one that the checkout can fill.
     */
    public Tile findCheckoutTile() {
        for (int i = 0; i < unitTiles.size(); i++) {
            Tile.Fixture fixture = unitTiles.elementAt(i).connector.worker;
            for (int j = 0; fixture.getEquipmentType() == 0 && j < fixture.seats.size(); j++) {
                if (fixture.seats.elementAt(j).timer < fixture.seats.elementAt(j).limit) {
                    return unitTiles.elementAt(i);
                }
            }
        }
        return null;
    }

    /**
     * Order: facility, origin, flip, level, the counters, the queue path, the ramen, the hero.
     * The tiles keep their own connectors; they are linked back here.
     */
    public void readState(InputStream in, WorldMap world) throws IOException {
        this.world = world;
        facility = game.facilities2[Streams.readInt(in)];
        originX = Streams.readInt(in);
        originY = Streams.readInt(in);
        flip = Streams.readByte(in);
        flagB = Streams.readByte(in);
        recipe = game.levelCatalog.getLevel(Streams.readInt(in));
        groupId = Streams.readInt(in);
        nextId = Math.max(nextId, groupId + 1);
        countA = Streams.readInt(in);
        countB = Streams.readInt(in);
        durability = Streams.readInt(in);
        maxDurability = Streams.readInt(in);
        weight = Streams.readInt(in);
        stepIndex = Streams.readInt(in);
        stepCount = Streams.readInt(in);
        turnCounter = Streams.readInt(in);
        stampA = Streams.readLong(in);
        stampB = Streams.readLong(in);
        stampC = Streams.readLong(in);
        shopLabel = Streams.readString(in);
        savedCounts = new int[Streams.readInt(in)];
        for (int i = 0; i < savedCounts.length; i++) {
            savedCounts[i] = Streams.readInt(in);
        }
        layOut(false);
        int count = Streams.readInt(in);
        path = new Vector<Tile>();
        for (int i = 0; i < count; i++) {
            path.add(world.getTile(Streams.readInt(in), Streams.readInt(in)));
        }
        count = Streams.readInt(in);
        pieces = new Vector<Shop>();
        for (int i = 0; i < count; i++) {
            Shop item = new Shop(null, null);
            item.load(in, this);
            addItem(item);
        }
        count = Streams.readInt(in);
        buildings = new Vector<Building>();
        for (int i = 0; i < count; i++) {
            buildings.add(game.buildings[Streams.readInt(in)]);
        }
        if (Streams.readByte(in) == 1) {
            unit = new UnitGroup();
            unit.readFrom(in);
        }
        recalc();
    }

    public void writeState(OutputStream out) throws IOException {
        Streams.writeInt(out, facility.typeId);
        Streams.writeInt(out, originX);
        Streams.writeInt(out, originY);
        Streams.writeByte(out, flip);
        Streams.writeByte(out, flagB);
        Streams.writeInt(out, recipe.index);
        Streams.writeInt(out, groupId);
        Streams.writeInt(out, countA);
        Streams.writeInt(out, countB);
        Streams.writeInt(out, durability);
        Streams.writeInt(out, maxDurability);
        Streams.writeInt(out, weight);
        Streams.writeInt(out, stepIndex);
        Streams.writeInt(out, stepCount);
        Streams.writeInt(out, turnCounter);
        Streams.writeLong(out, stampA);
        Streams.writeLong(out, stampB);
        Streams.writeLong(out, stampC);
        Streams.writeString(out, shopLabel);
        Streams.writeInt(out, savedCounts.length);
        for (int i = 0; i < savedCounts.length; i++) {
            Streams.writeInt(out, savedCounts[i]);
        }
        Streams.writeInt(out, path.size());
        for (int i = 0; i < path.size(); i++) {
            Streams.writeInt(out, path.elementAt(i).getX());
            Streams.writeInt(out, path.elementAt(i).getY());
        }
        Streams.writeInt(out, pieces.size());
        for (int i = 0; i < pieces.size(); i++) {
            pieces.elementAt(i).save(out);
        }
        Streams.writeInt(out, buildings.size());
        for (int i = 0; i < buildings.size(); i++) {
            Streams.writeInt(out, buildings.elementAt(i).typeId);
        }
        Streams.writeByte(out, unit != null ? (byte) 1 : (byte) 0);
        if (unit != null) {
            unit.writeTo(out);
        }
    }
}
