package game.unit;

import app.game.Shop2;
import game.map.Board;
import game.map.Tile;
import game.map.TileMap;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.Streams;

/**
 * A guest on a WorldMap, held in the entity list 1. It walks to a store (Board), waits in the
 * queue along the store's path, sits at a free counter outlet and orders one of the store's
 * ramen (move 102, which the staff's order task waits for), eats once the order is handed over
 * (rank 5), pays, rates, leaves the bowl on the outlet and walks out. Written from its callers.
 */
public class Soldier extends MovingEntity {
    private static final int ARRIVE = 0, QUEUE = 1, SEAT = 2, EAT = 3, LEAVE = 4, VISIT = 5;
    private static int nextTicket = 0;
    private static int nextOrderNo = 0;
    public Shop2 type;
    public Unit2 order;
    public int mode3 = 1;
    public int attackType;
    public int attackStep;
    public int groupIndexA = -1;
    public int groupIndexB = -1;
    public int groupId = -1;
    public short tierProgress = -1;
    public int waitTimer;
    private Board board;
    private Tile.Outlet outlet;
    private Tile visitTile;
    private int stage = LEAVE;
    private int ticket;
    private int eatTimer;
    private Review review = new Review();

    /**
     * The rating a guest gives: score is the satisfaction gained while being served.
     */
    public static class Review {
        public int score;
        private boolean written;

        /**
         * True once, when a serve of the given amount leaves the score at 100 or more: the
         * guest writes a review.
         */
        public boolean check(int amount) {
            if (written || amount <= 0 || score < 100) {
                return false;
            }
            written = true;
            return true;
        }
    }

    public Soldier() {
    }

    public Soldier(Shop2 type) {
        this.type = type;
        assignBaseTick();
    }

    /**
     * Percent chance that the guest takes the bowl: for each attribute the guest asks for, the
     * bowl's value against the amount asked (capped at 100), averaged. 100 when nothing is asked.
     */
    public static int estimateChance(Shop bowl, Shop2 guest, boolean ignoreMods) {
        int sum = 0;
        int count = 0;
        for (int i = 0; i < Shop.attributeNames.length; i++) {
            int asked = guest.getScore(i);
            if (asked > 0) {
                sum += Math.min(100, bowl.statValueWith(i, ignoreMods) * 100 / asked);
                count++;
            }
        }
        return count == 0 ? 100 : sum / count;
    }

    public Board getBoard() {
        return board;
    }

    public Review getReview() {
        return review;
    }

    public void addSatisfaction(int amount) {
        review.score += amount;
    }

    public void placeAt(int[] xy, int facing) {
        setPosition(xy[0], xy[1], facing);
    }

    public void setPosition(int x, int y) {
        setPosition(x, y, facing);
    }

    public void setTargetGroup(Board board) {
        setTargetGroupWithStance(board, 0);
    }

    /**
     * Heads for the end of the store's queue after the given number of ticks.
     */
    public void setTargetGroupWithStance(Board board, int stance) {
        this.board = board;
        groupIndexA = board.groupIndexA;
        groupIndexB = board.groupIndexB;
        groupId = board.groupId;
        cooldown = stance;
        stage = ARRIVE;
        clearMoves();
        ticket = Integer.MAX_VALUE;
        int[] end = queuePoint(queueLength());
        queueLook(end[0], end[1]);
    }

    /**
     * Walks to a tile (a building on the side area), stays a while, then walks out.
     */
    public void setTarget(Tile tile) {
        visitTile = tile;
        stage = VISIT;
        clearMoves();
        int[] center = tile.getCenter();
        queueLook(center[0], center[1]);
    }

    public void activate() {
        flag = 1;
        wander();
    }

    /**
     * Walks to an entrance of the map and leaves it there.
     */
    public void wander() {
        stage = LEAVE;
        clearMoves();
        if (map != null && map.tileClusters.size() > 0) {
            Vector<Tile> area = map.tileClusters.elementAt((int) (Math.random() * map.tileClusters.size()));
            if (area.size() > 0) {
                int[] center = area.elementAt((int) (Math.random() * area.size())).getCenter();
                queueLook(center[0], center[1]);
            }
        }
    }

    /**
     * Gives up: the order is withdrawn, the outlet freed, and the guest walks out.
     */
    public void leave() {
        if (board != null && order != null) {
            board.orderQueue.removeElement(order);
        }
        if (outlet != null) {
            outlet.target = -1;
            outlet = null;
        }
        board = null;
        tierProgress = -1;
        setFrame(0, 20);
        wander();
    }

    private int queueLength() {
        int count = 0;
        for (int i = 0; i < game.entityLists[1].size(); i++) {
            Soldier other = (Soldier) game.entityLists[1].elementAt(i);
            if (other != this && other.board == board && other.stage == QUEUE && other.ticket < ticket) {
                count++;
            }
        }
        return count;
    }

    /**
     * Screen point of queue place k: three places per path tile, from the store outwards.
     */
    private int[] queuePoint(int k) {
        if (board.path.size() == 0) {
            return new int[] {(int) posX, (int) posY};
        }
        int[] center = board.path.elementAt(Math.min(k / 3, board.path.size() - 1)).getCenter();
        return new int[] {center[0] + (k % 3 - 1) * 6, center[1] + (k % 3 - 1) * 3};
    }

    private Tile.Outlet findFreeOutlet() {
        for (int i = 0; i < board.tiles.size(); i++) {
            Vector<Tile.Outlet> outlets = board.tiles.elementAt(i).connector.outlets;
            for (int j = 0; j < outlets.size(); j++) {
                if (outlets.elementAt(j).isFree()) {
                    return outlets.elementAt(j);
                }
            }
        }
        return null;
    }

    private int waitLimit() {
        return 600 + (type.stats != null ? type.stats[2] / 10 : 0);
    }

    /**
     * Picks the store's bowl the guest likes most; the guest orders it with that chance.
     */
    private boolean placeOrder() {
        Shop best = null;
        int chance = -1;
        for (int i = 0; i < board.pieces.size(); i++) {
            int c = estimateChance(board.pieces.elementAt(i), type, false);
            if (chance < c) {
                chance = c;
                best = board.pieces.elementAt(i);
            }
        }
        if (best == null || Math.random() * 100 >= chance) {
            return false;
        }
        order = new Unit2(null, best, board.pieces.indexOf(best), this, board);
        order.orderNo = nextOrderNo;
        nextOrderNo = (nextOrderNo + 1) % 100;
        board.orderQueue.add(order);
        phase = 0;
        addMove(new int[] {102, 2, 0});
        return true;
    }

    /**
     * Pays the bowl's price, earns the owner a quarter of it as experience (as Hero.Record.tick
     * counts a dish's sale), counts the guest (来客数, ShopStats row 4) and the guest type's
     * progress and leaves the empty bowl on the outlet for the staff to collect.
     */
    private void finishMeal() {
        game.currentStage.addGold(0, order.star);
        game.currentStage.addExp(order.star / 4);
        game.currentStage.sideCounts[3]++;
        type.addProgress(1, order);
        if (outlet.path != null) {
            outlet.path[1] = order.typeId < 0 ? 0 : order.typeId;
        }
        outlet.target = -1;
        outlet = null;
        setFrame(review.score > 0 ? 1 : 0, 20);
        board = null;
        order = null;
        wander();
    }

    @Override
    public void onStep(int ticks) {
        if (map == null || cooldown > 0 || moveHistory.size() > 0) {
            return;
        }
        switch (stage) {
            case ARRIVE:
            case QUEUE:
                if (board == null || !map.squads.contains(board)) {
                    leave();
                    return;
                }
                if (stage == ARRIVE) {
                    stage = QUEUE;
                    ticket = nextTicket++;
                }
                int place = queueLength();
                tierProgress = (short) place;
                if (place >= board.path.size() * 3 && board.path.size() > 0 || ++waitTimer > waitLimit()) {
                    leave();
                    return;
                }
                Tile.Outlet free = place == 0 ? findFreeOutlet() : null;
                if (free != null) {
                    free.target = baseTick;
                    outlet = free;
                    stage = SEAT;
                    tierProgress = -1;
                    queueLook(free.x, free.y);
                    return;
                }
                int[] point = queuePoint(place);
                if (Math.abs(point[0] - (int) posX) + Math.abs(point[1] - (int) posY) > 2) {
                    queueLook(point[0], point[1]);
                }
                return;
            case SEAT:
                facing = outlet.direction;
                if (order == null && !placeOrder()) {
                    leave();
                }
                return;
            case EAT:
                if (--eatTimer <= 0) {
                    finishMeal();
                }
                return;
            case VISIT:
                if (++attackStep > 60 * (attackType + 1)) {
                    visitTile = null;
                    wander();
                }
                return;
            default:
                game.entityLists[1].removeElement(this);
        }
    }

    @Override
    public boolean isPassable(int ticks) {
        switch (processMove(ticks)) {
            case 1:
                return true;
            case 2:
                return false;
            default:
                if (currentIndex == -1 && (velocityX != 0.0f || velocityY != 0.0f)) {
                    mode = (mode + 1) % 16;
                }
                return applyMotion();
        }
    }

    /**
     * Runs the move queue. Move 102 is the seated guest waiting for its order and its bowl; it
     * ends when the bowl is handed over, or the guest gives up after its wait limit.
     */
    @Override
    protected boolean checkCollision(int ticks) {
        while (moveHistory.size() > 0) {
            try {
                int[] move = getCurrentMove();
                switch (processQueue(ticks)) {
                    case 1:
                        continue;
                    case 2:
                        return true;
                    case 3:
                        return false;
                    default:
                        if (move[0] == 102) {
                            if (order != null && order.rank == 5) {
                                moveHistory.removeElementAt(0);
                                stage = EAT;
                                // the hand-over sets waitTimer to the staff's bonus, which shortens the meal
                                eatTimer = Math.max(30, Math.max(60, 300 - (type.stats != null ? type.stats[1] / 100 : 0)) - waitTimer);
                            } else if (order == null || ++waitTimer > waitLimit() && (board == null || board.orderQueue.contains(order))) {
                                // gives up only while no staff has taken the order: the waiter's task 100 waits for this move
                                moveHistory.removeElementAt(0);
                                leave();
                            }
                        }
                        return true;
                }
            } finally {
                exitScriptMode();
            }
        }
        return true;
    }

    @Override
    public void update() {
    }

    @Override
    public void applyTile(TileMap tileMap, int x, int y, int z) {
        if (!isActive() || map == null || map != tileMap) {
            return;
        }
        int[] screenPos = getScreenPos();
        game.addDrawable(0, 5, map.getTileIndex(screenPos[0], screenPos[1]), screenPos[0] + y, screenPos[1] + z, this);
    }

    @Override
    protected int getRange() {
        return speed;
    }

    @Override
    public void draw(Graphics g, int x, int y) {
        type.drawAt(g, x, y, mode / 4, 0, facing, null);
    }

    @Override
    public void drawOverlay(Graphics g, int x, int y) {
        if (!isActive() || map == null) {
            return;
        }
        int[] screenPos = getScreenPos();
        if (targetId != -1) {
            game.emotes.draw(g, screenPos[0] + x, screenPos[1] + y - 28 + frame / 4 % 8 % 4, 42, targetId);
        }
    }

    /**
     * Order: guest type, stage, counters, the store (by its index on the map), the outlet
     * claimed (tile and index), the order.
     */
    @Override
    public void readExtra(InputStream in) throws IOException {
        readState(in);
        type = game.shops[Streams.readInt(in)];
        map = game.currentStage.getArea(Streams.readInt(in));
        stage = Streams.readInt(in);
        ticket = Streams.readInt(in);
        if (ticket != Integer.MAX_VALUE && ticket >= nextTicket) {
            nextTicket = ticket + 1;
        }
        mode3 = Streams.readInt(in);
        waitTimer = Streams.readInt(in);
        eatTimer = Streams.readInt(in);
        attackType = Streams.readInt(in);
        attackStep = Streams.readInt(in);
        review.score = Streams.readInt(in);
        int index = Streams.readInt(in);
        board = map != null && index >= 0 && index < map.squads.size() ? map.squads.elementAt(index) : null;
        int x = Streams.readInt(in);
        int y = Streams.readInt(in);
        int outletIndex = Streams.readInt(in);
        Tile tile = map != null ? map.getTile(x, y) : null;
        if (tile != null && tile.connector != null && outletIndex >= 0) {
            outlet = tile.connector.outlets.elementAt(outletIndex);
        }
        if (Streams.readByte(in) == 1) {
            order = new Unit2();
            order.readFrom(in, this);
        }
        if (board != null) {
            groupIndexA = board.groupIndexA;
            groupIndexB = board.groupIndexB;
            groupId = board.groupId;
        }
    }

    @Override
    public void writeExtra(OutputStream out) throws IOException {
        writeState(out);
        Streams.writeInt(out, java.util.Arrays.asList(game.shops).indexOf(type));
        Streams.writeInt(out, game.currentStage.getAreaType(map));
        Streams.writeInt(out, stage);
        Streams.writeInt(out, ticket);
        Streams.writeInt(out, mode3);
        Streams.writeInt(out, waitTimer);
        Streams.writeInt(out, eatTimer);
        Streams.writeInt(out, attackType);
        Streams.writeInt(out, attackStep);
        Streams.writeInt(out, review.score);
        Streams.writeInt(out, board != null ? map.squads.indexOf(board) : -1);
        Streams.writeInt(out, outlet != null ? outlet.tile.getX() : -1);
        Streams.writeInt(out, outlet != null ? outlet.tile.getY() : -1);
        Streams.writeInt(out, outlet != null ? outlet.tile.connector.outlets.indexOf(outlet) : -1);
        Streams.writeByte(out, order != null ? (byte) 1 : (byte) 0);
        if (order != null) {
            order.writeTo(out);
        }
    }
}
