/*
 * Runs one staff member on a board. When the task queue is empty, onStep picks the next job and
 * queues it as an int-array task. Each tick, checkCollision runs the task at the head of the queue
 * as a phase machine until the task removes itself. The jobs move Unit2 items through ranks 0 to
 * 5, passing them between the board's order queue, cooks, fixture seats and the items' owners.
 * claimTarget and findSlotEntity tie the staff to at most four fixtures, one per equipment type.
 * isPassable ticks the boost and stress timers each tick before motion. writeExtra saves
 * references as indices, readExtra reads them back, and update must run afterwards to turn them
 * into objects again.
 */
package game.unit;

import app.game.Equipment;
import app.game.GuestTrait;
import app.game.TipRenderer;
import base.util.MathUtil;
import game.map.Board;
import game.map.Skill;
import game.map.Tile;
import game.map.TileMap;
import game.map.WorldMap;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.interp.Interpolator;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.Streams;

public class Staff extends MovingEntity
{
    /**
     * Indexed by role in getName, getFullName and getRoleLabel. The static block gives it exactly
     * two entries, so role has to be 0 or 1 wherever a name is built.
     */
    public static final String[] statusNames;
    /**
     * Indexed by variant in getName, and only for role 1 staff on a communal board. It has two
     * entries, so variant must be 0 or 1 there.
     */
    public static final String[] detailNames;
    /**
     * Same shape as detailNames, read by getFullName under the same role 1 and communal board
     * condition.
     */
    public static final String[] shortNames;
    /**
     * Two-element buffer returned by every getOffsetFor call. Each call overwrites it, so a caller
     * must read both values before the next call; every caller here copies them straight into a
     * coordinate.
     */
    private static int[] offsets;
    /**
     * Selects onStep's job list. Role 0 takes outlet segments, collection and new orders from the
     * board queue. Any other role takes boosts, cleanup, the 102 to 105 chain and serving. At the
     * start of onStep, rank 0 items are handed back unless role is 0, and rank 1 items go to a
     * cook unless role is 1.
     */
    public int role;
    /**
     * Picks the detail or short name for role 1 on a communal board. It also picks one of the two
     * suffixes in getRoleLabel's short form (0 or any other value).
     */
    public int variant;
    /**
     * slotX, slotY and slotDir are parallel four-entry arrays keyed by equipment type. They hold
     * the column, row and equipmentId of the fixture claimed through claimTarget, or -1 when the
     * slot is free. findSlotEntity checks all three before it trusts a claim.
     */
    public int[] slotX;
    public int[] slotY;
    public int[] slotDir;
    /**
     * Pending path steps {0, x, y} built by planRoute. tryMoveAlong and tasks 115 and 116 pop the
     * first step once reachedWithin reports it reached. The list is separate from the task queue
     * in moveHistory.
     */
    public Vector<int[]> moves;
    /**
     * Items held by this staff. The rank of an item shows how far it has come: task 100 sets rank
     * 1, cook seats hold rank 2, task 105 sets rank 3, task 106 sets rank 4 and task 108 sets rank
     * 5 on delivery. abortTasks empties the list and sends every owner away.
     */
    public Vector<Unit2> carried;
    /**
     * layoutIndex and boardIndex keep the indices read by readExtra until update resolves them
     * into layout and board. Both are -1 on a staff that was never loaded.
     */
    private int layoutIndex;
    private int boardIndex;
    /**
     * Not type ids but owner indices into game.unitLists[1], one per carried item. readExtra fills
     * the array and update turns each index back into that owner's order.
     */
    private int[] carriedTypeIds;
    /**
     * typeIds chosen by task 102 from the rank 2 items on the cook seats, capped by the plate
     * fixture's maxLevel. Tasks 103 and 104 abort while it is null. Task 104 clears it at the end
     * of its animation, and onStep clears it whenever a state 0 decision starts.
     */
    private int[] pickedIds;
    /**
     * 0 or 1, set in task 104. It shifts the animation index in task 104's phase 1, in task 105
     * (by 4 per step) and in pickFrame during task 105, so it must stay set until plating ends.
     */
    private int styleIndex;
    /**
     * Holds the area type that writeExtra saved for the map, until update passes it to getArea.
     */
    private int mapIndex;
    /**
     * speedTimer, qualityTimer and rushTimer count down to 0 once per tick in isPassable, and task
     * 111 sets them to 600. While positive, speed adds 20 percent to getCapacity(1), quality adds
     * 20 percent to getCapacity(0), and rush multiplies getDefaultSpeed by 1.2.
     */
    private int speedTimer;
    private int qualityTimer;
    private int rushTimer;
    /**
     * Task 111 adds one stack for effect 2. scaleItemStats spends one stack per item for a 20
     * percent rise. tryDispatchFromQueues(2) looks for kind 2 tiles only when no stacks are left.
     */
    private int bonusStacks;
    /**
     * Counted at 1000 per unit of getCapacity(3), so a capacity of 100 gives 100000. Walking
     * drains it through drainEnergy and task 110 refills it. When it reaches 0, onStep queues a
     * rest before any other job.
     */
    private int energy;
    /**
     * Outlet jobs finished by task 112 and not yet deposited. While it is above 0, onStep sends
     * the staff to a type 2 tile, and task 113 adds the count to that fixture's stock and resets
     * it to 0.
     */
    public int completedCount;
    /**
     * stressValue grows only while stressCooldown is 0. Going past 100 escalates: the level rises
     * by one up to 4 and a 1200-tick cooldown starts. isPassable clears the level once the
     * cooldown runs out. While the level is above 0, getCapacity is raised and drainEnergy takes
     * nothing.
     */
    public int stressValue;
    public int stressCooldown;
    public int stressLevel;
    /**
     * The layout supplies stats, skill bonuses, training and drawing for this staff. The board
     * supplies the tiles, queues and fellow staff. Both must be set, by the constructor with
     * arguments or by update after a load, before any tick runs.
     */
    public Unit layout;
    public Board board;

    /**
     * Used before load(). board, layout and the slot arrays stay unset until load() and
     * update() fill them.
     */
    public Staff() {
        this.slotX = null;
        this.slotY = null;
        this.slotDir = null;
        this.moves = new Vector<int[]>();
        this.carried = new Vector<Unit2>();
        this.layoutIndex = -1;
        this.boardIndex = -1;
        this.carriedTypeIds = null;
        this.mapIndex = -1;
    }

    /**
     * Builds a working staff member straight away. The field defaults repeat the no-argument
     * constructor so that bindTo always starts from the same state.
     */
    public Staff(final Board board, final Unit layout) {
        this.slotX = null;
        this.slotY = null;
        this.slotDir = null;
        this.moves = new Vector<int[]>();
        this.carried = new Vector<Unit2>();
        this.layoutIndex = -1;
        this.boardIndex = -1;
        this.carriedTypeIds = null;
        this.mapIndex = -1;
        this.bindTo(board, layout);
    }

    /**
     * layout is stored before energy is computed because getCapacity(3) reads layout.getStat.
     * Swapping the two lines would read a null layout.
     */
    private void bindTo(final Board board, final Unit layout) {
        this.assignBaseTick();
        this.board = board;
        this.layout = layout;
        this.energy = this.getCapacity(3) * 1000;
        this.slotX = new int[4];
        this.slotY = new int[4];
        this.slotDir = new int[4];
        // All four slots start at -1, so findSlotEntity reports no fixture for each type until
        // claimTarget files one.
        for (int i = 0; i < 4; ++i) {
            this.slotX[i] = -1;
            this.slotY[i] = -1;
            this.slotDir[i] = -1;
        }
    }

    /**
     * Returns the tile claimed for equipment type n, or null in four cases: the coordinates are
     * off the grid, the tile has no fixture, the fixture's equipmentId changed, or the fixture is
     * now assigned to someone else. Most tasks treat null as a lost claim and abort. Task 111
     * instead ends quietly.
     */
    public Tile findSlotEntity(final int n) {
        final int n2 = this.slotX[n];
        final int n3 = this.slotY[n];
        final int n4 = this.slotDir[n];
        Tile tile;
        // The lookup uses board.world.grid, while the wander and tryMoveAlong checks use
        // this.map.grid.
        if (MathUtil.isValidIndex(this.board.world.grid, n2, n3)) {
            tile = this.board.world.grid[n3][n2];
        }
        else {
            tile = null;
        }
        if (tile != null && tile.connector != null && tile.connector.worker != null && tile.connector.worker.equipmentId == n4 && tile.connector.worker.findUnit() == this) {
            return tile;
        }
        return null;
    }

    /**
     * Example: at level 4 the level stays 4, but every call still zeroes the value and restarts
     * the 1200-tick cooldown. As long as the cooldown runs, increaseStress adds nothing.
     */
    public void escalateStress() {
        ++this.stressLevel;
        if (4 < this.stressLevel) {
            this.stressLevel = 4;
        }
        this.stressCooldown = 1200;
        this.stressValue = 0;
    }

    /**
     * Each call adds 1 plus 2 per kind 3 tile on the board. Example: 4 such tiles add 9 per call,
     * so from 0 the value reaches 108 on the twelfth call, passes 100 and escalates. A null tile
     * list adds only the 1.
     */
    public void increaseStress() {
        if (this.stressCooldown <= 0) {
            ++this.stressValue;
            final Vector<Tile> tiles = this.board.findTilesOfKind(3);
            if (tiles != null) {
                this.stressValue += tiles.size() * 2;
            }
            if (100 < this.stressValue) {
                this.escalateStress();
            }
        }
    }

    /**
     * Does nothing unless the staff is active and on tileMap. frameBase is the map's tile index
     * under the screen position plus both cell offsets. It goes to game.addDrawable with the
     * screen position shifted by (n2, n3) and lifted by cellPos[0], so draw later receives that
     * point.
     */
    @Override
    public void applyTile(final TileMap tileMap, final int n, final int n2, final int n3) {
        if (!this.isActive() || this.map == null || this.map != tileMap) {
            return;
        }
        final int[] screenPos = this.getScreenPos();
        final int[] cellPos = this.getCellPos();
        final int[] currentOp = this.getCurrentMove();
        if (currentOp != null) {
            final int n4 = currentOp[0];
        }
        this.getTileUnder();
        this.frameBase = this.map.getTileIndex(screenPos[0], screenPos[1]) + cellPos[0] + cellPos[1];
        game.addDrawable(0, 5, this.frameBase, screenPos[0] + n2, screenPos[1] + n3 - cellPos[0], this);
    }

    /**
     * Draws three kinds of bubble above the sprite at (n3, n4): the task 100 phase 3 tip, the
     * emote for targetId, and the effect tip. The last two bob by counter / 4 % 8 % 4, which for
     * non-negative counters equals counter / 4 % 4. Example: frame 20 gives a 1-pixel drop, and
     * the pattern repeats every 16 ticks.
     */
    @Override
    public void drawOverlay(final Graphics graphics, final int n, final int n2) {
        if (!this.isActive() || this.map == null) {
            return;
        }
        final int[] cellPos = this.getCellPos();
        final int[] screenPos = this.getScreenPos();
        final int n3 = screenPos[0] + n;
        // moveCount is in 1/4096 units and cellPos[0] lifts the sprite by its height.
        final int n4 = screenPos[1] + n2 - this.moveCount / 4096 - cellPos[0];
        final int[] currentOp = this.getCurrentMove();
        final int n5 = (currentOp == null) ? -1 : currentOp[0];
        this.getTileUnder();
        if (!game.isFastForward()) {
        }
        // Only in task 100 phase 3. carried is non-empty there because case 100 aborts when it is
        // empty. task[6] 0 shows the dish and its order number, and k above 0 shows topping k-1
        // when that drop exists.
        if (n5 == 100 && currentOp[1] == 3) {
            final Unit2 item2 = this.carried.lastElement();
            // task[2] runs from 0 to 12 in task 100's phase 3, so n6 reaches 12*341 = 4092 at
            // most. The clamp keeps it within 4096 for oscillate.
            int n6 = currentOp[2] * 341;
            if (4096 < n6) {
                n6 = 4096;
            }
            final int n7 = n4 - 28 + MathUtil.oscillate(0L, -10L, 0L, n6);
            TipRenderer.drawItemTip(graphics, -12, n3, n7);
            if (currentOp[6] == 0) {
                // With a template, the dish icon comes from its category. Without one, the icon
                // frame is orderNo modulo the frame count of game.icons.defs[17], drawn at scale
                // 2. Example: orderNo 7 with 5 frames gives frame 2 and the label 8.
                if (item2.template != null) {
                    game.dishIcons.draw(graphics, n3 - 6, n7 - 16 + 1 - 4, 33, item2.template.category);
                    game.drawNumber(graphics, 18, item2.orderNo + 1, n3 + 14 - 5 - 6, n7 - 17 + 4);
                }
                else {
                    final int orderNo = item2.orderNo;
                    MathUtil.drawScaled(graphics, game.icons, n3 - 11, n7 - 16, 53, orderNo % game.icons.defs[17].length(), 2.0f);
                    game.drawNumber(graphics, 16, orderNo + 1, n3 + 3, n7 - 17);
                }
            }
            else if (MathUtil.isValidIndex(item2.drops, currentOp[6] - 1)) {
                game.toppingImages[item2.drops.elementAt(currentOp[6] - 1)[0]].draw(graphics, (float)(n3 - 11), (float)(n7 - 22 - 4));
            }
        }
        if (this.targetId != -1) {
            game.emotes.draw(graphics, n3, n4 - 28 + this.frame / 4 % 8 % 4, 42, this.targetId);
        }
        if (this.effect != -1) {
            TipRenderer.drawItemTip(graphics, this.effect, n3, n4 - 28 + this.effectTimer / 4 % 8 % 4);
        }
    }

    /**
     * Each queue helper passes addMove a task array. [0] is the code that checkCollision switches
     * on, [1] is the phase, and the rest are scratch fields for that case. The length must cover
     * every index its case touches, and task 101 uses [2] to [4].
     */
    private void queueServe() {
        this.addMove(new int[] { 101, 0, 0, 0, 0 });
    }

    /**
     * n becomes task[5], the direction from findRouteNext. Phase 1 of task 112 turns it into a
     * standing offset through getOffsetFor.
     */
    private void queueTask112(final int n) {
        this.addMove(new int[] { 112, 0, 0, 0, 0, n });
    }

    /**
     * As with 112 and 100, n is the direction in task[5]. Phases 0 and 1 save the position and
     * then step to the offset point.
     */
    private void queueTask108(final int n) {
        this.addMove(new int[] { 108, 0, 0, 0, 0, n });
    }

    /**
     * Task 103 uses [3] as the cursor into pickedIds, [4] as the tryMoveAlong sub-state and [6] as
     * the marking count, so all seven entries are needed.
     */
    private void queueCarry() {
        this.addMove(new int[] { 103, 0, 0, 0, 0, 0, 0 });
    }

    /**
     * Task 104 needs only [3], the tryMoveAlong sub-state, besides the code, phase and frame
     * counter in [2].
     */
    private void queueSit() {
        this.addMove(new int[] { 104, 0, 0, 0 });
    }

    /**
     * Task 105 uses [4] for movement and [5] for the number of items plated per round.
     */
    private void queueDeliver() {
        this.addMove(new int[] { 105, 0, 0, 0, 0, 0 });
    }

    /**
     * Task 106 moves with [3] and counts its animation in [2].
     */
    private void queueCleanup() {
        this.addMove(new int[] { 106, 0, 0, 0 });
    }

    /**
     * Task 107 moves with [3] and stores the carry limit in [4] on arrival.
     */
    private void queueCollect() {
        this.addMove(new int[] { 107, 0, 0, 0, 0 });
    }

    /**
     * Task 109 uses [3] as the seat index, [4] as ticks spent, [5] as the movement sub-state, [6]
     * as ticks needed and [7] as the stop flag. [7] starts at 1 and arrival overwrites it.
     */
    private void queueCheckout() {
        this.addMove(new int[] { 109, 0, 0, 0, 0, 0, 0, 1 });
    }

    private void queueTask102() {
        this.addMove(new int[] { 102, 0, 0, 0 });
    }

    /**
     * Task 110 reuses [5] as the tryMoveAlong sub-state in several phases. Every finished move
     * resets it to 0, which lets the next phase start a new walk.
     */
    private void queueRest() {
        this.addMove(new int[] { 110, 0, 0, 0, 0, 0 });
    }

    /**
     * Task 111 moves with [5] and needs no other scratch field.
     */
    private void queueWait() {
        this.addMove(new int[] { 111, 0, 0, 0, 0, 0 });
    }

    /**
     * Task 113 reads only the code and always finishes in the pass it starts.
     */
    private void queueDeposit() {
        this.addMove(new int[] { 113 });
    }

    /**
     * Task 114 moves with [3] and counts animation frames in [2].
     */
    private void queueRefill() {
        this.addMove(new int[] { 114, 0, 0, 0 });
    }

    /**
     * Called by onStep right after queueLook toward the route point. n is the facing direction
     * that task 100's phase 1 turns into the final offset.
     */
    public void queueTask100(final int n) {
        this.addMove(new int[] { 100, 0, 0, 0, 0, n, 0 });
    }

    /**
     * Task 116 keeps only a phase in [1]; its route lives in moves.
     */
    private void queueIdle() {
        this.addMove(new int[] { 116, 0 });
    }

    /**
     * n and n2 become task[2] and task[3], the point that phase 0 plans a route to.
     */
    private void queueMove(final int n, final int n2) {
        this.addMove(new int[] { 115, 0, n, n2 });
    }

    /**
     * Replaces any pending steps with a new route. A move that stops partway leaves no stale steps
     * behind.
     */
    private void planMoveTo(final int n, final int n2) {
        this.planRoute(n, n2, true);
    }

    /**
     * Appends one {0, x, y} step per point from TileMap.findPath. The search starts at the
     * truncated current position and facing, with getRange (the speed field) as range. With clear
     * false, the new steps go after the steps already queued.
     */
    private void planRoute(final int n, final int n2, final boolean clear) {
        if (clear) {
            this.moves.removeAllElements();
        }
        final Vector path = TileMap.findPath(this.map, this.getRange(), (int)this.posX, (int)this.posY, n, n2, this.facing, 0, 0, 0);
        final int n3 = (int)this.posX;
        final int n4 = (int)this.posY;
        for (int i = 0; i < path.size(); ++i) {
            final int[] step = (int[])path.elementAt(i);
            final int dx = step[0] - n3;
            final int dy = step[1] - n4;
            Math.abs(Math.abs(dx / 2) - Math.abs(dy));
            this.moves.add(new int[] { 0, step[0], step[1] });
        }
    }

    @Override
    protected int getRange() {
        return this.speed;
    }

    /**
     * Maps getCapacity(2) onto three bands with Interpolator.interpolateFloat. 0 to 200 runs from
     * 2.23 to 3.345, 200 to 400 from 3.345 to 4.46, and above 400 from 4.46 to 8.92, with capacity
     * capped at 999 and reduced by 400 to fit the 599 span. Example: capacity 300 is 100 into the
     * second band.
     */
    @Override
    public float getDefaultSpeed() {
        int capacity = this.getCapacity(2);
        float speed;
        if (capacity <= 200) {
            speed = Interpolator.interpolateFloat(2.23f, 3.345f, 200.0f, capacity, 0.0f);
        }
        else if (capacity <= 400) {
            capacity -= 200;
            speed = Interpolator.interpolateFloat(3.345f, 4.46f, 200.0f, capacity, 0.0f);
        }
        else if (400 < capacity) {
            if (999 <= capacity) {
                capacity = 999;
            }
            capacity -= 400;
            speed = Interpolator.interpolateFloat(4.46f, 8.92f, 599.0f, capacity, 0.0f);
        }
        else {
            speed = 2.23f;
        }
        // The rush boost multiplies the band value, so the top of the second band, 4.46, becomes
        // about 5.35.
        if (this.rushTimer > 0) {
            speed *= 1.2f;
        }
        // Fast mode sets a floor at the top of the second band. Slower staff move at 4.46, and
        // faster or rushed staff keep their own speed.
        return (this.board.isFastMode() && speed <= 4.46f) ? 4.46f : speed;
    }

    /**
     * Only the first two entries of the point are used, for example the x and y from
     * Tile.getCenter.
     */
    @Override
    public void queueWaypoint(final int[] array) {
        this.queueLook(array[0], array[1]);
    }

    @Override
    public void queueLook(final int n, final int n2) {
        super.queueLook(n, n2);
    }

    /**
     * Runs once per tick. It counts down the three boost timers and the stress cooldown, then acts
     * on processMove's result: 1 means passable and 2 means blocked. Any other result advances the
     * walking frame only while moving and only when no task animation is set in currentIndex, then
     * leaves the answer to applyMotion.
     */
    @Override
    public boolean isPassable(final int n) {
        final boolean b = true;
        --this.speedTimer;
        if (this.speedTimer < 0) {
            this.speedTimer = 0;
        }
        --this.qualityTimer;
        if (this.qualityTimer < 0) {
            this.qualityTimer = 0;
        }
        --this.rushTimer;
        if (this.rushTimer < 0) {
            this.rushTimer = 0;
        }
        // The stress level lasts while the cooldown counts down and is cleared on the tick the
        // counter would drop below 0. Example: after escalateStress the level lasts 1200 ticks and
        // resets on the 1201st.
        --this.stressCooldown;
        if (this.stressCooldown < 0) {
            this.stressCooldown = 0;
            this.stressLevel = 0;
        }
        switch (this.processMove(n)) {
            case 1: {
                return b;
            }
            case 2: {
                return false;
            }
            default: {
                if (this.currentIndex == -1) {
                    final int pickFrame = this.pickFrame();
                    boolean b2 = false;
                    // Any non-zero velocity component counts as moving and unpauses the walk
                    // cycle.
                    if (0.0f < Math.abs(this.velocityX) * 1000.0f + Math.abs(this.velocityY) * 1000.0f) {
                        b2 = true;
                    }
                    this.paused = !b2;
                    if (b2) {
                        this.mode = (this.mode + 1) % game.animations.defs[pickFrame].length();
                    }
                    else {
                        // (mode + 1) % 1 is always 0, so a standing staff stays on the first
                        // walking frame.
                        this.mode = (this.mode + 1) % 1;
                    }
                }
                return this.applyMotion();
            }
        }
    }

    /**
     * Decides only when the map is set and no task is queued. State 0 first hands off misplaced
     * items, then tries in turn: rest at zero energy, boost tiles, the role's jobs, depositing
     * outlet work, and wandering. After that come checkout, refill, rest or idle, but only once
     * every staff on the board is in state 0 and no unit of game.unitLists[1] is on this map and
     * board.
     */
    @Override
    public void onStep(final int n) {
        if (this.map == null || this.moveHistory.size() > 0) {
            return;
        }
        if (this.state == 0) {
            this.pickedIds = null;
            this.clearAssignments();
            // Walks backwards so that removeElementAt(i) does not skip the next item. Rank 0 items
            // go back to the front of the board's order queue, with their owner's phase reset to
            // 0. Rank 1 items go to a random cook. Any rank 2 to 4 item aborts everything, which
            // sends every carried owner away.
            for (int i = this.carried.size() - 1; i >= 0; --i) {
                final Unit2 item = this.carried.elementAt(i);
                if (item.rank == 0) {
                    if (this.role != 0) {
                        item.owner.phase = 0;
                        this.board.orderQueue.insertElementAt(item, 0);
                        this.carried.removeElementAt(i);
                    }
                }
                else if (item.rank == 1) {
                    if (this.role != 1) {
                        final Vector<Staff> cooks = this.board.getCooks();
                        // Relies on getCooks returning at least one staff, since its size bounds
                        // the random index.
                        cooks.elementAt(MathUtil.randomInt(cooks.size())).carried.add(item);
                        this.carried.removeElementAt(i);
                    }
                }
                else if (item.rank == 2 || item.rank == 3 || item.rank == 4) {
                    this.abortTasks();
                    return;
                }
            }
            // Tip 52 is shown only while game.isTipShown(52) is false. The staff then queues task
            // 110 and takes no other job until it has rested.
            if (this.energy <= 0) {
                if (!game.isTipShown(52)) {
                    game.showTip(52);
                }
                this.queueRest();
                return;
            }
            // Both calls claim a tile and queue task 111. tryDispatchFromQueues(0) is tried only
            // when getUsableTiles offered nothing.
            if (this.assignRandomTask() || this.tryDispatchFromQueues(0)) {
                return;
            }
            if (this.role == 0) {
                // An unclaimed outlet segment comes first. findRouteToTarget tags it with
                // baseTick, so task 112 can find it again through findClaimedSegment and other
                // staff pass it over.
                final int[] findRouteToTarget = this.findRouteToTarget();
                if (findRouteToTarget != null) {
                    this.queueLook(findRouteToTarget[0], findRouteToTarget[1]);
                    this.queueTask112(findRouteToTarget[2]);
                    return;
                }
                // When a collect tile exists, the staff either takes a speed boost from a kind 5
                // tile first, or claims the collect tile and queues task 107. It returns in both
                // cases, so new orders are taken only while no collect tile is found.
                final Tile collectTile = this.board.findCollectTile();
                if (collectTile != null) {
                    boolean b = false;
                    if (this.role == 1 && this.carried.size() <= 0) {
                        b = true;
                    }
                    if (this.role == 0 || b) {
                        if (!this.tryDispatchFromQueues(5)) {
                            this.claimTarget(collectTile);
                            this.queueCollect();
                        }
                        return;
                    }
                }
                if (this.tryDispatchFromQueues(5)) {
                    return;
                }
                // The oldest order moves into carried before routing. If the owner's tile yields
                // no route, abortTasks sends that owner away along with anything else carried.
                if (this.board.orderQueue.size() > 0) {
                    final Unit2 item = this.board.orderQueue.firstElement();
                    this.carried.add(item);
                    this.board.orderQueue.removeElementAt(0);
                    final int[] findRouteForItem = this.findRouteForItem(item);
                    if (findRouteForItem == null) {
                        this.abortTasks();
                        return;
                    }
                    this.queueLook(findRouteForItem[0], findRouteForItem[1]);
                    this.queueTask100(findRouteForItem[2]);
                    return;
                }
            }
            else {
                // The non-zero role tries, in order: quality or bonus boosts, cleanup of the
                // finish station, the full cook chain, and serving carried rank 1 items.
                if (this.tryDispatchFromQueues(8) || this.tryDispatchFromQueues(2)) {
                    return;
                }
                final Tile finishTile = this.board.findFinishTile();
                if (finishTile != null) {
                    this.claimTarget(finishTile);
                    this.queueCleanup();
                    return;
                }
                // The chain needs all three stations at once. Tasks 102 to 105 read slots 0, 1 and
                // 2 as prep, cook and plate, so these tiles' equipment types have to be 0, 1 and 2
                // for claimTarget to file them there. The four tasks run in queue order: pick,
                // mark plates, take from the cook, plate.
                final Tile prepTile = this.board.findPrepTile();
                if (prepTile != null) {
                    final Tile cookTile = this.board.findCookTile();
                    final Tile plateTile = this.board.findPlateTile();
                    if (cookTile != null && plateTile != null) {
                        this.claimTarget(prepTile);
                        this.claimTarget(cookTile);
                        this.claimTarget(plateTile);
                        this.queueTask102();
                        this.queueCarry();
                        this.queueSit();
                        this.queueDeliver();
                        return;
                    }
                }
                // Serving needs a carried rank 1 item and an order tile from the board. Task 101
                // then seats carried items at that tile's fixture.
                for (int i = 0; i < this.carried.size(); ++i) {
                    if (this.carried.elementAt(i).rank == 1) {
                        final Tile orderTile = this.board.findOrderTile();
                        if (orderTile != null) {
                            this.claimTarget(orderTile);
                            this.queueServe();
                            return;
                        }
                    }
                }
            }
            // Finished outlet work is taken to a random type 2 tile. queueWaypoint walks to its
            // center and task 113 adds completedCount to its stock.
            if (this.completedCount > 0) {
                final Vector<Tile> depositTiles = this.board.findTilesByType(2);
                if (depositTiles.size() > 0) {
                    this.queueWaypoint(depositTiles.elementAt(MathUtil.randomInt(depositTiles.size())).getCenter());
                    this.queueDeposit();
                    return;
                }
            }
            else if (this.role == 0 && (!game.isAfterHours() || (game.isAfterHours() && this.hasEnergyFull()))) {
                final Tile tile = (Tile)this.getTileUnder();
                // Wander only when no counter is next to the current tile.
                boolean noCounterNear = true;
                for (int j = 0; j < MathUtil.neighborOffsets.length; ++j) {
                    final int col = tile.getCol() + MathUtil.neighborOffsets[j][0];
                    final int row = tile.getRow() + MathUtil.neighborOffsets[j][1];
                    if (MathUtil.isValidIndex(this.map.grid, col, row)) {
                        final Tile neighbor = this.map.grid[row][col];
                        if (neighbor.connector != null && neighbor.connector.kind == 8) {
                            noCounterNear = false;
                            break;
                        }
                    }
                }
                if (noCounterNear) {
                    // The candidates are all board tiles minus those under other staff. The move
                    // target is the cell in front of the chosen tile, taken from findRouteNext.
                    final Vector<Tile> freeTiles = new Vector<Tile>(this.board.tiles);
                    for (int i = 0; i < this.board.staffList.size(); ++i) {
                        final Staff other = this.board.staffList.elementAt(i);
                        if (other != this) {
                            freeTiles.removeElement(other.getTileUnder());
                        }
                    }
                    if (freeTiles.size() > 0) {
                        final int[] findRouteNext = this.findRouteNext((Skill)freeTiles.elementAt(MathUtil.randomInt(freeTiles.size())));
                        this.queueMove(findRouteNext[0], findRouteNext[1]);
                        return;
                    }
                }
            }
            if (game.currentStage.getAreaType(this.map) == 1) {
            }
            // Any staff on the board not in state 0 defers the remaining choices to a later step.
            for (int i = 0; i < this.board.staffList.size(); ++i) {
                if (this.board.staffList.elementAt(i).state != 0) {
                    return;
                }
            }
            if (this.carried.size() <= 0) {
                // This part runs only with empty hands. A unit of game.unitLists[1] still on this
                // map and board also defers checkout, refill and after-hours idling.
                for (int i = 0; i < game.unitLists[1].size(); ++i) {
                    final Soldier worker = (Soldier)game.unitLists[1].elementAt(i);
                    if (worker.map == this.map && worker.getBoard() == this.board) {
                        return;
                    }
                }
                // Checkout needs a vacant checkout fixture and one of three conditions: it is
                // after hours, achievement 80 is done, or the fixture's seat timers sum to 0.
                final Tile checkoutTile = this.board.findCheckoutTile();
                if (checkoutTile != null && checkoutTile.connector.worker.isVacant()) {
                    int total = 0;
                    for (int i = 0; i < checkoutTile.connector.worker.seats.size(); ++i) {
                        total += checkoutTile.connector.worker.seats.elementAt(i).timer;
                    }
                    if (game.isAfterHours() || game.achievements[80].isDone() || total == 0) {
                        this.claimTarget(checkoutTile);
                        this.queueCheckout();
                        return;
                    }
                }
                // After hours, the first type 6 tile with positive stock is claimed, and task 114
                // works its stock down.
                if (game.isAfterHours()) {
                    final Vector<Tile> stockTiles = this.board.findTilesByType(6);
                    if (stockTiles.size() > 0) {
                        for (int i = 0; i < stockTiles.size(); ++i) {
                            final Tile stockTile = stockTiles.elementAt(i);
                            if (stockTile.connector.worker.stock > 0) {
                                this.claimTarget(stockTile);
                                this.queueRefill();
                                return;
                            }
                        }
                    }
                }
                // With nothing else to do after hours, the staff rests until full energy and
                // otherwise idles in task 116. Task 116 aborts itself once opening hours return.
                if (game.isAfterHours()) {
                    if (!this.hasEnergyFull()) {
                        this.queueRest();
                        return;
                    }
                    this.queueIdle();
                }
            }
        }
        else if (this.state == 1) {
            // State 1 delivers the first carried rank 4 item. With none left it calls
            // setDirection(0). An item whose owner yields no route is just dropped from carried,
            // and leave is not called for that owner.
            Unit2 item = null;
            for (int k = 0; k < this.carried.size(); ++k) {
                final Unit2 candidate = this.carried.elementAt(k);
                if (candidate.rank == 4) {
                    item = candidate;
                    break;
                }
            }
            if (item == null) {
                this.setDirection(0);
                return;
            }
            final int[] findRouteForItem = this.findRouteForItem(item);
            if (findRouteForItem == null) {
                this.carried.removeElement(item);
                return;
            }
            this.queueLook(findRouteForItem[0], findRouteForItem[1]);
            this.queueTask108(findRouteForItem[2]);
        }
    }

    /**
     * Claims a random tile from getUsableTiles and queues task 111. Returns false, changing
     * nothing, when there are none.
     */
    private boolean assignRandomTask() {
        final Vector<Tile> tiles = this.board.getUsableTiles();
        boolean assigned;
        if (tiles.size() > 0) {
            this.claimTarget(tiles.elementAt(MathUtil.randomInt(tiles.size())));
            this.queueWait();
            assigned = true;
        }
        else {
            assigned = false;
        }
        return assigned;
    }

    /**
     * Scans every outlet of every board tile. A segment qualifies when path[5] is -1 (unclaimed)
     * and path[1] is not -1; task 112 sets path[1] to -1 when it finishes one. The first
     * qualifying segment whose tile gives a route is claimed by writing baseTick into path[5].
     * Tiles without a route leave their segments unclaimed.
     */
    private int[] findRouteToTarget() {
        for (int i = 0; i < this.board.tiles.size(); ++i) {
            final Tile tile = this.board.tiles.elementAt(i);
            for (int j = 0; j < tile.connector.outlets.size(); ++j) {
                final Tile.Outlet segment = tile.connector.outlets.elementAt(j);
                if (segment.path != null && segment.path[5] == -1 && segment.path[1] != -1) {
                    final int[] route = this.findRouteNext((Skill)tile);
                    if (route != null) {
                        segment.path[5] = this.baseTick;
                        return route;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds the segment this staff tagged in findRouteToTarget. Task 112 aborts when it returns
     * null.
     */
    private Tile.Outlet findClaimedSegment() {
        for (int i = 0; i < this.board.tiles.size(); ++i) {
            final Tile tile = this.board.tiles.elementAt(i);
            for (int j = 0; j < tile.connector.outlets.size(); ++j) {
                final Tile.Outlet segment = tile.connector.outlets.elementAt(j);
                if (segment.path != null && segment.path[5] == this.baseTick) {
                    return segment;
                }
            }
        }
        return null;
    }

    // Runs the queued tasks; task[0] is the task code and task[1] its phase.
    @Override
    protected boolean checkCollision(final int n) {
        // value starts at 0 on each call and keeps its value across all passes of the loop. Case
        // 104 may set it to 1, case 109 copies it into task[7] after hours, and case 116 starts
        // its staff loop from it.
        int value = 0;
        // The loop lets a task that ends with continue hand over to the next queued task in the
        // same tick. Every return ends the tick.
        while (this.moveHistory.size() > 0) {
            try {
                final int[] task = this.getCurrentMove();
                final int code = task[0];
                // A code 0 task drains 25 before bonuses on every pass, on top of what
                // processQueue does with it.
                if (code == 0) {
                    this.drainEnergy(25);
                }
                // processQueue returns 1 to retry the loop, 2 to end the tick as passable, 3 to end it
                // as not passable. Any other value runs the current task's code below.
                switch (this.processQueue(n)) {
                    case 1:
                        continue;
                    case 2:
                        return true;
                    case 3:
                        return false;
                    default:
                        switch (code) {
                            // Takes an order for the last carried item. Phase 0 saves the arrival
                            // point in task[3] and task[4]. Phase 1 steps to that point plus
                            // getOffsetFor(task[5]). Phase 2 waits for the owner's task 102 to
                            // leave phases 0 and 1, then faces the owner and plays the animation.
                            // Phase 3 shows the dish and toppings. Phase 4 walks back to the saved
                            // point.
                            case 100: {
                                if (this.carried.size() <= 0) {
                                    this.abortTasks();
                                    return true;
                                }
                                final Unit2 item = this.carried.lastElement();
                                final Soldier owner = item.owner;
                                if (task[1] == 0) {
                                    task[3] = (int)this.posX;
                                    task[4] = (int)this.posY;
                                    task[1] = 1;
                                    return true;
                                }
                                if (task[1] == 1) {
                                    final int[] offset = this.getOffsetFor(task[5]);
                                    final float x = task[3] + offset[0];
                                    final int y = task[4];
                                    if (this.reachedWithin(x, offset[1] + y, 0.0f)) {
                                        task[1] = 2;
                                    }
                                    return true;
                                }
                                if (task[1] == 2) {
                                    final int[] ownerOp = owner.getCurrentMove();
                                    if (ownerOp != null && ownerOp[0] == 102) {
                                        // The second ownerOp[0] == 102 test repeats the outer one.
                                        // Only the owner's phase decides whether this staff keeps
                                        // waiting.
                                        if (ownerOp[0] == 102 && ownerOp[1] < 2) {
                                            return true;
                                        }
                                        this.facing = this.pathTo(owner.posX, owner.posY);
                                        this.currentIndex = this.facing + 9;
                                        final int length = game.animations.defs[this.currentIndex].length();
                                        task[2] = (task[2] + 1) % length;
                                        this.mode = task[2];
                                        // The owner's phase becomes 1 from the midpoint of the
                                        // animation on. Example: with 8 frames, it is set when
                                        // task[2] reaches 4.
                                        if (length / 2 <= task[2]) {
                                            owner.phase = 1;
                                        }
                                        if (task[2] == 0) {
                                            this.mode = 0;
                                            task[6] = 0;
                                            task[1] = 3;
                                        }
                                        return true;
                                    }
                                    return true;
                                }
                                // task[2] counts ticks up to 13. Each wrap moves task[6] on by
                                // one: 0 is the dish, and k is topping k-1. drawOverlay reads
                                // the same two fields to draw the matching tip.
                                if (task[1] == 3) {
                                    task[2]++;
                                    if (12 < task[2]) {
                                        task[2] = 0;
                                        task[6]++;
                                        // Example: an item with two drops shows the dish, topping
                                        // 0 and topping 1 for 13 ticks each. After 39 ticks
                                        // task[6] is 3, index 2 does not exist, and the order
                                        // completes.
                                        if (!MathUtil.isValidIndex(item.drops, task[6] - 1)) {
                                            if (!game.achievements[80].isDone()) {
                                                game.currentStage.addCount(17);
                                                game.showTip(80);
                                            }
                                            // Satisfaction grows by getCapacity(1). A review is
                                            // shown only outside special mode with recording on,
                                            // when the owner's review check passes for that
                                            // capacity. Achievement 81 is updated then if it is
                                            // not done.
                                            item.owner.addSatisfaction(this.getCapacity(1));
                                            if (!this.board.isSpecialMode() && this.board.isRecordEnabled() && item.owner.getReview().check(this.getCapacity(1))) {
                                                game.showReview(this, item.owner.getReview());
                                                if (!game.achievements[81].isDone()) {
                                                    game.achievements[81].update(2, this.layout.getTemplate().typeId, item.owner.getReview().score);
                                                }
                                            }
                                            // With rank 1 the item passes to a random cook. The
                                            // cook shows one of two overlays unless resting or
                                            // already showing an effect. Like onStep, this relies
                                            // on getCooks being non-empty.
                                            item.rank = 1;
                                            final Vector<Staff> cooks = this.board.getCooks();
                                            final Staff cook = cooks.elementAt(MathUtil.randomInt(cooks.size()));
                                            cook.carried.add(item);
                                            if (!cook.isResting() && cook.effect == -1) {
                                                final int[] icons = { 84, 85 };
                                                cook.showOverlay(icons[MathUtil.randomInt(icons.length)], 10);
                                            }
                                            this.carried.removeElement(item);
                                            this.layout.trainOnce(0, this);
                                            task[1] = 4;
                                            task[2] = 0;
                                        }
                                    }
                                    return true;
                                }
                                // Phase 4 ends the task only back at the saved point. continue
                                // lets the next task start in the same tick.
                                if (task[1] == 4 && this.reachedWithin(task[3], task[4], 0.0f)) {
                                    this.moveHistory.removeElementAt(0);
                                    continue;
                                }
                                return true;
                            }
                            // Serves at the slot 1 fixture. Phase 0 walks there with task[3] as
                            // sub-state, then sets task[4] to the items per round: getStepCount,
                            // plus skill bonus 5 in special mode. Phase 1 moves that many carried
                            // items onto free seats through assignSoldier at each wrap of the
                            // animation.
                            case 101: {
                                final Tile tile = this.findSlotEntity(1);
                                if (tile == null) {
                                    this.abortTasks();
                                    return true;
                                }
                                if (task[1] == 0) {
                                    if (this.tryMoveAlong(tile, task, 3)) {
                                        task[1] = 1;
                                        task[2] = 0;
                                        this.mode = 0;
                                        task[4] = this.getStepCount();
                                        if (this.board.isSpecialMode()) {
                                            task[4] += this.layout.getSkillBonus(5);
                                        }
                                    }
                                    return true;
                                }
                                if (task[1] == 1) {
                                    this.currentIndex = (this.facing == 0) ? 13 : 14;
                                    final int length = game.animations.defs[this.currentIndex].length();
                                    task[2] = (task[2] + 1) % length;
                                    this.mode = task[2];
                                    if (task[2] == 0) {
                                        final Tile.Fixture fixture = tile.connector.worker;
                                        final int capacity = fixture.countFreeSeats();
                                        int moved = 0;
                                        for (int i = 0; i < task[4] && this.carried.size() > 0 && i < capacity; ++i) {
                                            final Unit2 item = this.carried.elementAt(0);
                                            fixture.assignSoldier(item, this);
                                            this.carried.removeElement(item);
                                            moved++;
                                        }
                                        this.layout.train(1, moved, this);
                                        // Example: 5 free seats, task[4] of 2 and 4 carried items.
                                        // 2 items move; 5 - 2 = 3 > 0 with 2 still carried, so the
                                        // animation runs again, and free seats are recounted at
                                        // the next wrap.
                                        if (capacity - task[4] > 0 && this.carried.size() > 0) {
                                            return true;
                                        }
                                        this.clearAssignments();
                                        this.moveHistory.removeElementAt(0);
                                        continue;
                                    }
                                }
                                return true;
                            }
                            // All three stations must stay claimed, or the task aborts. At the end
                            // of its animation it records the typeIds of rank 2 items on the cook
                            // seats, keeping at most the plate fixture's maxLevel, and takes one
                            // timer unit from the prep seats per recorded id.
                            case 102: {
                                final Tile prepTile = this.findSlotEntity(0);
                                final Tile cookTile = this.findSlotEntity(1);
                                final Tile plateTile = this.findSlotEntity(2);
                                if (prepTile != null && cookTile != null && plateTile != null) {
                                    if (task[1] == 0) {
                                        if (this.tryMoveAlong(prepTile, task, 3)) {
                                            task[1] = 1;
                                            task[2] = 0;
                                            this.mode = 0;
                                        }
                                        return true;
                                    }
                                    if (task[1] == 1) {
                                        this.currentIndex = (this.facing == 0) ? 15 : 16;
                                        final int length = game.animations.defs[this.currentIndex].length();
                                        task[2] = (task[2] + 1) % length;
                                        this.mode = task[2];
                                        if (task[2] == 0) {
                                            final Vector picked = new Vector<>();
                                            for (int i = 0; i < cookTile.connector.worker.seats.size(); ++i) {
                                                final Tile.Fixture.Seat slot = cookTile.connector.worker.seats.elementAt(i);
                                                if (slot.occupant != null && slot.occupant.rank == 2) {
                                                    picked.add(new int[] { slot.occupant.typeId });
                                                }
                                            }
                                            // Ids are kept in seat order and trimmed from the end.
                                            // Example: 4 cooked seats with maxLevel 3 keep the
                                            // first 3.
                                            final int limit = plateTile.connector.worker.getType().maxLevel;
                                            while (limit < picked.size()) {
                                                picked.removeElementAt(picked.size() - 1);
                                            }
                                            this.pickedIds = new int[picked.size()];
                                            for (int i = 0; i < picked.size(); ++i) {
                                                this.pickedIds[i] = ((int[])picked.elementAt(i))[0];
                                            }
                                            // Each id takes 1 from the first prep seat whose timer
                                            // is still positive. Once no seat has time left, the
                                            // remaining ids take nothing.
                                            for (int i = 0; i < picked.size(); ++i) {
                                                Tile.Fixture.Seat slot = null;
                                                for (int j = 0; j < prepTile.connector.worker.seats.size(); ++j) {
                                                    final Tile.Fixture.Seat candidate = prepTile.connector.worker.seats.elementAt(j);
                                                    if (candidate.timer > 0) {
                                                        slot = candidate;
                                                        break;
                                                    }
                                                }
                                                if (slot != null) {
                                                    slot.timer--;
                                                    if (slot.timer < 0) {
                                                        slot.timer = 0;
                                                    }
                                                }
                                            }
                                            this.moveHistory.removeElementAt(0);
                                            continue;
                                        }
                                    }
                                    return true;
                                }
                                this.abortTasks();
                                return true;
                            }
                            // Walks to the plate station with task[4] as sub-state. On arrival,
                            // task[6] is the marking count: getStepCount, plus skill bonus 6 in
                            // special mode, capped at pickedIds.length. A count of 0 aborts.
                            case 103: {
                                final Tile prepTile = this.findSlotEntity(0);
                                final Tile cookTile = this.findSlotEntity(1);
                                final Tile plateTile = this.findSlotEntity(2);
                                if (prepTile != null && cookTile != null && plateTile != null && this.pickedIds != null) {
                                    if (task[1] == 0) {
                                        if (this.tryMoveAlong(plateTile, task, 4)) {
                                            task[1] = 1;
                                            task[2] = 0;
                                            task[6] = this.getStepCount();
                                            if (this.board.isSpecialMode()) {
                                                task[6] += this.layout.getSkillBonus(6);
                                            }
                                            if (this.pickedIds.length < task[6]) {
                                                task[6] = this.pickedIds.length;
                                            }
                                            if (task[6] <= 0) {
                                                this.abortTasks();
                                                return true;
                                            }
                                            this.mode = 0;
                                        }
                                        return true;
                                    }
                                    if (task[1] == 1) {
                                        this.currentIndex = this.facing + 67;
                                        int length = game.animations.defs[this.currentIndex].length();
                                        task[2] = (task[2] + 1) % length;
                                        this.mode = task[2];
                                        if (task[2] == 0) {
                                            --length;
                                            this.mode = length;
                                            // Marks free (phase 0) plate seats with phase 1 and
                                            // the next picked id, using task[3] as a running
                                            // cursor. The break compares that cursor, not a
                                            // per-wrap count, with task[6]. Example: 5 ids and
                                            // task[6] 2 mark 2 seats on the first wrap and 1 on
                                            // each later wrap, finishing after 4 wraps if enough
                                            // seats are free.
                                            for (int i = 0; i < plateTile.connector.worker.seats.size(); ++i) {
                                                final Tile.Fixture.Seat slot = plateTile.connector.worker.seats.elementAt(i);
                                                if (slot.phase == 0) {
                                                    slot.phase = 1;
                                                    slot.mark = this.pickedIds[task[3]];
                                                    task[3]++;
                                                    if (task[6] <= task[3] || !MathUtil.isValidIndex(this.pickedIds, task[3])) {
                                                        break;
                                                    }
                                                }
                                            }
                                            // The task ends only once every picked id is placed.
                                            // Phase 2 is set just before the task is removed.
                                            if (!MathUtil.isValidIndex(this.pickedIds, task[3])) {
                                                this.mode = 0;
                                                task[2] = 0;
                                                task[3] = 0;
                                                task[1] = 2;
                                                this.moveHistory.removeElementAt(0);
                                                continue;
                                            }
                                        }
                                    }
                                    return true;
                                }
                                this.abortTasks();
                                return true;
                            }
                            // Arrives at the cook station and lifts up to pickedIds.length cooked
                            // items into carried, emptying their seats, highest timer first. It
                            // then plays the pick-up animation, and at the wrap releases pickedIds
                            // and holds the last frame.
                            case 104: {
                                final Tile prepTile = this.findSlotEntity(0);
                                final Tile cookTile = this.findSlotEntity(1);
                                final Tile plateTile = this.findSlotEntity(2);
                                if (prepTile != null && cookTile != null && plateTile != null && this.pickedIds != null) {
                                    if (task[1] == 0) {
                                        if (this.tryMoveAlong(cookTile, task, 3)) {
                                            final Vector ready = new Vector<>();
                                            for (int i = 0; i < cookTile.connector.worker.seats.size(); ++i) {
                                                final Tile.Fixture.Seat slot = cookTile.connector.worker.seats.elementAt(i);
                                                if (slot.occupant != null && slot.occupant.rank == 2) {
                                                    ready.add(slot);
                                                }
                                            }
                                            // Sort the cooked slots by progress, highest first.
                                            for (int i = 0; i < ready.size() - 1; ++i) {
                                                for (int j = ready.size() - 1; j > i; --j) {
                                                    final Tile.Fixture.Seat first = (Tile.Fixture.Seat)ready.elementAt(i);
                                                    final Tile.Fixture.Seat second = (Tile.Fixture.Seat)ready.elementAt(j);
                                                    if (first.timer < second.timer) {
                                                        ready.setElementAt(second, i);
                                                        ready.setElementAt(first, j);
                                                    }
                                                }
                                            }
                                            for (int i = 0; i < ready.size(); ++i) {
                                                final Tile.Fixture.Seat slot = (Tile.Fixture.Seat)ready.elementAt(i);
                                            }
                                            // Trimming from the end keeps the highest timers.
                                            // Example: 3 picked ids and 5 cooked seats keep the 3
                                            // best and leave 2 on the station.
                                            while (this.pickedIds.length < ready.size()) {
                                                ready.removeElementAt(ready.size() - 1);
                                            }
                                            for (int i = 0; i < ready.size(); ++i) {
                                                final Tile.Fixture.Seat slot = (Tile.Fixture.Seat)ready.elementAt(i);
                                                final Unit2 item = slot.occupant;
                                                slot.occupant = null;
                                                this.carried.add(item);
                                            }
                                            this.layout.train(2, ready.size(), this);
                                            // styleIndex comes from value, which becomes 1 only
                                            // when the layout's costume name contains "_w_". It
                                            // stays set for task 105 and pickFrame.
                                            if (MathUtil.isValidIndex(game.costumes.entries, this.layout.definitionId)) {
                                                final String name = game.costumes.entries[this.layout.definitionId].getName();
                                                if (name != null && name.contains("_w_")) {
                                                    value = 1;
                                                }
                                            }
                                            this.styleIndex = value;
                                            task[1] = 1;
                                        }
                                        return true;
                                    }
                                    if (task[1] == 1) {
                                        this.currentIndex = this.styleIndex + 29;
                                        int length = game.animations.defs[this.currentIndex].length();
                                        task[2] = (task[2] + 1) % length;
                                        this.mode = task[2];
                                        if (task[2] == 0) {
                                            this.clearPending();
                                            this.pickedIds = null;
                                            --length;
                                            this.mode = length;
                                            this.moveHistory.removeElementAt(0);
                                            continue;
                                        }
                                    }
                                    return true;
                                }
                                this.abortTasks();
                                return true;
                            }
                            // Plates cooked items at the plate station, with task[5] items per
                            // round. On a frame whose first part has marker -99, up to task[5]
                            // empty seats return to phase 0. At each wrap, up to task[5] carried
                            // rank 2 items fill empty seats and become rank 3.
                            case 105: {
                                final Tile prepTile = this.findSlotEntity(0);
                                final Tile cookTile = this.findSlotEntity(1);
                                final Tile plateTile = this.findSlotEntity(2);
                                if (prepTile != null && cookTile != null && plateTile != null) {
                                    if (task[1] == 0) {
                                        if (this.tryMoveAlong(plateTile, task, 4)) {
                                            task[1] = 1;
                                            task[2] = 0;
                                            this.mode = 0;
                                            task[5] = this.getStepCount();
                                            if (this.board.isSpecialMode()) {
                                                task[5] += this.layout.getSkillBonus(6);
                                            }
                                        }
                                        return true;
                                    }
                                    if (task[1] == 1) {
                                        this.currentIndex = this.facing + 39 + this.styleIndex * 4;
                                        final int length = game.animations.defs[this.currentIndex].length();
                                        if (game.animations.defs[this.currentIndex].getPart(task[2], 0)[1] == -99) {
                                            int cleared = 0;
                                            for (int i = 0; i < plateTile.connector.worker.seats.size(); ++i) {
                                                final Tile.Fixture.Seat slot = plateTile.connector.worker.seats.elementAt(i);
                                                if (slot.occupant == null) {
                                                    slot.phase = 0;
                                                    cleared++;
                                                    if (task[5] <= cleared) {
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        task[2] = (task[2] + 1) % length;
                                        this.mode = task[2];
                                        if (task[2] == 0) {
                                            final Vector cooked = new Vector<>();
                                            for (int i = 0; i < this.carried.size(); ++i) {
                                                final Unit2 item = this.carried.elementAt(i);
                                                if (item.rank == 2) {
                                                    cooked.add(item);
                                                }
                                            }
                                            for (int i = 0; i < task[5]; ++i) {
                                                if (cooked.size() > 0) {
                                                    final Unit2 item = (Unit2)cooked.elementAt(0);
                                                    boolean placed = false;
                                                    for (int j = 0; j < plateTile.connector.worker.seats.size(); ++j) {
                                                        final Tile.Fixture.Seat slot = plateTile.connector.worker.seats.elementAt(j);
                                                        if (slot.occupant != null) {
                                                            continue;
                                                        }
                                                        slot.phase = 0;
                                                        slot.mark = -1;
                                                        slot.occupant = item;
                                                        slot.occupant.rank = 3;
                                                        placed = true;
                                                        break;
                                                    }
                                                    // With no empty seat left, the owner leaves. The
                                                    // item still counts for training and is still
                                                    // dropped from carried.
                                                    if (!placed) {
                                                        item.owner.leave();
                                                    }
                                                    this.layout.train(3, 1, this);
                                                    this.carried.removeElement(item);
                                                    cooked.removeElementAt(0);
                                                }
                                            }
                                            // Finishes once no cooked item remains. Otherwise the
                                            // animation repeats for another round.
                                            if (cooked.size() <= 0) {
                                                this.clearAssignments();
                                                this.moveHistory.removeElementAt(0);
                                                continue;
                                            }
                                        }
                                    }
                                    return true;
                                }
                                this.abortTasks();
                                return true;
                            }
                            // Finishes everything seated at the slot 2 fixture. At the end of the
                            // animation each seated item gets rank 4 and goes through
                            // scaleItemStats, whose scaled flag stops a second scaling.
                            case 106: {
                                final Tile tile = this.findSlotEntity(2);
                                if (tile == null) {
                                    this.abortTasks();
                                    return true;
                                }
                                if (task[1] == 0) {
                                    if (this.tryMoveAlong(tile, task, 3)) {
                                        task[1] = 1;
                                        task[2] = 0;
                                        this.mode = 0;
                                    }
                                    return true;
                                }
                                if (task[1] == 1) {
                                    this.currentIndex = this.facing + 47;
                                    int length = game.animations.defs[this.currentIndex].length();
                                    task[2] = (task[2] + 1) % length;
                                    this.mode = task[2];
                                    if (task[2] == 0) {
                                        --length;
                                        this.mode = length;
                                        int finished = 0;
                                        for (int i = 0; i < tile.connector.worker.seats.size(); ++i) {
                                            final Tile.Fixture.Seat slot = tile.connector.worker.seats.elementAt(i);
                                            if (slot.occupant != null) {
                                                slot.occupant.rank = 4;
                                                this.scaleItemStats(slot.occupant);
                                                finished++;
                                            }
                                        }
                                        this.layout.train(4, finished, this);
                                        this.moveHistory.removeElementAt(0);
                                        continue;
                                    }
                                }
                                return true;
                            }
                            // Collects finished items from the slot 2 fixture. task[4] holds the
                            // carry limit read on arrival. On a frame whose first part has marker
                            // -99, the first rank 4 seat is set to phase 2.
                            case 107: {
                                final Tile tile = this.findSlotEntity(2);
                                if (tile == null) {
                                    this.abortTasks();
                                    return true;
                                }
                                if (task[1] == 0) {
                                    if (this.tryMoveAlong(tile, task, 3)) {
                                        task[1] = 1;
                                        task[2] = 0;
                                        this.mode = 0;
                                        task[4] = this.getCarryLimit();
                                    }
                                    return true;
                                }
                                if (task[1] == 1) {
                                    this.currentIndex = this.facing + 59;
                                    final int length = game.animations.defs[this.currentIndex].length();
                                    if (game.animations.defs[this.currentIndex].getPart(task[2], 0)[1] == -99) {
                                        for (int i = 0; i < tile.connector.worker.seats.size(); ++i) {
                                            final Tile.Fixture.Seat slot = tile.connector.worker.seats.elementAt(i);
                                            if (slot.occupant != null && slot.occupant.rank == 4) {
                                                slot.phase = 2;
                                                break;
                                            }
                                        }
                                    }
                                    task[2] = (task[2] + 1) % length;
                                    this.mode = task[2];
                                    if (task[2] == 0) {
                                        // Takes up to task[4] items one at a time. It stops once
                                        // the carried rank 4 count reaches getCarryLimit or none
                                        // remain on the station, then calls setDirection(1) and
                                        // ends the tick. Example: limit 3 with 5 waiting takes 3
                                        // and leaves 2.
                                        for (int i = 0; i < task[4]; ++i) {
                                            for (int j = 0; j < tile.connector.worker.seats.size(); ++j) {
                                                final Tile.Fixture.Seat slot = tile.connector.worker.seats.elementAt(j);
                                                if (slot.occupant != null && slot.occupant.rank == 4) {
                                                    this.carried.add(slot.occupant);
                                                    slot.phase = 0;
                                                    slot.occupant = null;
                                                    break;
                                                }
                                            }
                                            int carriedDone = 0;
                                            for (int j = 0; j < this.carried.size(); ++j) {
                                                carriedDone = (this.carried.elementAt(j).rank == 4) ? (carriedDone + 1) : carriedDone;
                                            }
                                            int remaining = 0;
                                            for (int j = 0; j < tile.connector.worker.seats.size(); ++j) {
                                                final Tile.Fixture.Seat slot = tile.connector.worker.seats.elementAt(j);
                                                remaining = (slot.occupant != null && slot.occupant.rank == 4) ? (remaining + 1) : remaining;
                                            }
                                            if (carriedDone >= this.getCarryLimit() || remaining <= 0) {
                                                this.clearAssignments();
                                                this.setDirection(1);
                                                this.moveHistory.removeElementAt(0);
                                                return true;
                                            }
                                        }
                                    }
                                }
                                return true;
                            }
                            // Hands a rank 4 item to its owner. Phases 0 and 1 match task 100's,
                            // plus an overlay on arrival. In phase 2, marker -99 sets the item's
                            // state to 1, and marker -100 gives it rank 5, sets the owner's
                            // waitTimer from skill bonus 15 and drops it. Phase 3 plays out the
                            // animation.
                            case 108: {
                                // Phase 3 is exempt because the item was already removed at marker
                                // -100.
                                if (this.carried.size() <= 0 && task[1] != 3) {
                                    this.abortTasks();
                                    return true;
                                }
                                if (task[1] == 0) {
                                    task[3] = (int)this.posX;
                                    task[4] = (int)this.posY;
                                    task[1] = 1;
                                    return true;
                                }
                                if (task[1] == 1) {
                                    final int[] offset = this.getOffsetFor(task[5]);
                                    final float x = task[3] + offset[0];
                                    final int y = task[4];
                                    if (this.reachedWithin(x, offset[1] + y, 0.0f)) {
                                        final int[] icons = { 86, 87 };
                                        this.showOverlay(icons[MathUtil.randomInt(icons.length)], 10);
                                        task[1] = 2;
                                    }
                                    return true;
                                }
                                if (task[1] != 2 && task[1] != 3) {
                                    return true;
                                }
                                this.currentIndex = this.facing + 63;
                                final int length = game.animations.defs[this.currentIndex].length();
                                if (task[1] == 2) {
                                    final int marker = game.animations.defs[this.currentIndex].getPart(task[2], 0)[1];
                                    if (marker == -99) {
                                        for (int i = 0; i < this.carried.size(); ++i) {
                                            final Unit2 item = this.carried.elementAt(i);
                                            if (item.rank == 4) {
                                                item.state = 1;
                                                break;
                                            }
                                        }
                                    }
                                    if (marker == -100) {
                                        for (int i = 0; i < this.carried.size(); ++i) {
                                            final Unit2 item = this.carried.elementAt(i);
                                            if (item.rank != 4) {
                                                continue;
                                            }
                                            item.rank = 5;
                                            item.owner.waitTimer = 0;
                                            if (item.owner != null) {
                                                item.owner.waitTimer = this.layout.getSkillBonus(15);
                                            }
                                            this.carried.removeElement(item);
                                            break;
                                        }
                                        // continue restarts the loop without advancing the frame
                                        // in this pass. Phase 3 then finishes the animation and
                                        // calls trainOnce(5).
                                        task[1] = 3;
                                        continue;
                                    }
                                }
                                task[2] = (task[2] + 1) % length;
                                this.mode = task[2];
                                if (task[2] == 0) {
                                    this.layout.trainOnce(5, this);
                                    this.moveHistory.removeElementAt(0);
                                    continue;
                                }
                                return true;
                            }
                            // Checkout at the slot 0 fixture. The walk uses task[5] as sub-state.
                            // Phase 1 works through the seats in order, with task[3] as the seat
                            // index and task[4] as ticks spent on the current seat. The task ends
                            // once task[3] is no longer a valid seat index.
                            case 109: {
                                final Tile tile = this.findSlotEntity(0);
                                if (tile == null) {
                                    this.abortTasks();
                                    return true;
                                }
                                final Equipment equipment = tile.connector.worker.getType();
                                if (task[1] == 0) {
                                    if (this.tryMoveAlong(tile, task, 5)) {
                                        task[1] = 1;
                                        task[2] = 0;
                                        this.mode = 0;
                                        // Outside after-hours this is always 1. After hours it
                                        // takes value. A 0 here makes phase 1 stop after one tick,
                                        // but only while it is not after hours.
                                        task[7] = !game.isAfterHours() ? 1 : value;
                                        final Tile.Fixture.Seat slot = tile.connector.worker.seats.elementAt(task[3]);
                                        final int work = equipment.repairCost;
                                        // Example: repairCost (work amount) 200, slot at 25 of 100 gives
                                        // 75*200/100 = 150. With bonus 4 at 10 and capacity 0 at
                                        // 100, task[6] = 150 - (15 + 20) = 115 ticks. A negative
                                        // result is raised to 1.
                                        final int remaining = (100 - MathUtil.percentOf(slot.timer, slot.limit)) * work / 100;
                                        task[6] = remaining - (this.layout.getSkillBonus(4) * remaining / 100 + this.getCapacity(0) / 5);
                                        if (task[6] < 0) {
                                            task[6] = 1;
                                        }
                                    }
                                    return true;
                                }
                                if (task[1] == 1) {
                                    if (MathUtil.isValidIndex(tile.connector.worker.seats, task[3])) {
                                        this.currentIndex = (this.facing == 0) ? 71 : 72;
                                        this.mode = (this.mode + 1) % game.animations.defs[this.currentIndex].length();
                                        final Tile.Fixture.Seat slot = tile.connector.worker.seats.elementAt(task[3]);
                                        task[4]++;
                                        // A seat whose timer has reached its limit counts as done.
                                        // The next seat's tick count is recomputed from what that
                                        // seat still lacks, with the same skill bonus 4 and
                                        // capacity reduction and the same floor of 1.
                                        if (slot.limit <= slot.timer) {
                                            this.layout.trainOnce(6, this);
                                            slot.timer = slot.limit;
                                            task[4] = 0;
                                            task[3]++;
                                            if (MathUtil.isValidIndex(tile.connector.worker.seats, task[3])) {
                                                final Tile.Fixture.Seat next = tile.connector.worker.seats.elementAt(task[3]);
                                                final int work = equipment.repairCost;
                                                final int done = MathUtil.percentOf(next.timer, next.limit) * work / 100;
                                                final int left = equipment.repairCost - done;
                                                task[6] = left - (this.layout.getSkillBonus(4) * left / 100 + this.getCapacity(0) / 5);
                                                if (task[6] < 0) {
                                                    task[6] = 1;
                                                }
                                            }
                                            return true;
                                        }
                                        // Otherwise the seat timer is set to its limit times
                                        // percentOf(task[4], task[6]) / 100, so it follows the
                                        // ticks spent against the ticks needed.
                                        slot.timer = slot.limit * MathUtil.percentOf(task[4], task[6]) / 100;
                                        if (task[7] == 0 && !game.isAfterHours()) {
                                            task[3] = -1;
                                        }
                                        return true;
                                    }
                                    this.mode = 0;
                                    this.clearAssignments();
                                    this.moveHistory.removeElementAt(0);
                                    continue;
                                }
                                return true;
                            }
                            // Rest. Phase 0 settles on the current tile. Phase 1 claims a random
                            // kind 1 tile if any and moves to phase 2; otherwise it rests in
                            // place. Phase 2 settles again, phase 3 walks to the slot 3 fixture,
                            // phase 4 rests there, and phase 5 settles and ends. Phases 3 and 4
                            // restart at 0 when findSlotEntity(3) finds nothing.
                            case 110: {
                                final Tile tile = this.findSlotEntity(3);
                                if (task[1] == 0 && this.tryMoveAlong((Tile)this.getTileUnder(), task, 5)) {
                                    task[1] = 1;
                                }
                                if (task[1] == 1) {
                                    final Vector<Tile> restTiles = this.board.findTilesOfKind(1);
                                    if (restTiles.size() > 0) {
                                        this.claimTarget(restTiles.elementAt(MathUtil.randomInt(restTiles.size())));
                                        task[1] = 2;
                                        return true;
                                    }
                                    this.currentIndex = 73;
                                    this.mode = (this.mode + 1) % game.animations.defs[78].length();
                                    // Example: getCapacity(3) of 100 gives maxEnergy 100000, so
                                    // resting in place from 0 takes 2000 passes.
                                    this.energy += 50;
                                    if (this.maxEnergy() <= this.energy) {
                                        task[1] = 5;
                                        continue;
                                    }
                                    return true;
                                }
                                if (task[1] == 2) {
                                    if (this.tryMoveAlong((Tile)this.getTileUnder(), task, 5)) {
                                        task[1] = 3;
                                    }
                                    return true;
                                }
                                if (task[1] == 3) {
                                    if (tile == null) {
                                        task[1] = 0;
                                        continue;
                                    }
                                    if (this.tryMoveAlong(tile, task, 5)) {
                                        task[1] = 4;
                                    }
                                    return true;
                                }
                                if (task[1] == 4) {
                                    if (tile == null) {
                                        task[1] = 0;
                                        continue;
                                    }
                                    final Equipment equipment = tile.connector.worker.getType();
                                    this.currentIndex = (tile.connector.worker.mode == 2) ? equipment.priority : equipment.depth;
                                    this.mode = (this.mode + 1) % game.animations.defs[78].length();
                                    // The fixture's upkeep scales the gain. Example: upkeep 3 adds
                                    // 150 per pass, three times the in-place rate.
                                    this.energy += equipment.upkeep * 50;
                                    if (this.maxEnergy() <= this.energy) {
                                        task[1] = 5;
                                        continue;
                                    }
                                    return true;
                                }
                                if (task[1] == 5 && this.tryMoveAlong((Tile)this.getTileUnder(), task, 5)) {
                                    this.clearAssignments();
                                    this.moveHistory.removeElementAt(0);
                                    continue;
                                }
                                return true;
                            }
                            // Uses the slot 3 fixture once and applies its effect by
                            // equipment.rank. 0 sets rush, 2 adds a bonus stack, 5 sets speed, 8
                            // sets quality and 9 sets all three timers, each timer at 600 ticks.
                            // Other ranks change nothing. A missing fixture ends the task without
                            // aborting.
                            case 111: {
                                final Tile tile = this.findSlotEntity(3);
                                if (tile == null) {
                                    this.clearAssignments();
                                    this.moveHistory.removeElementAt(0);
                                    continue;
                                }
                                if (task[1] == 0) {
                                    if (this.tryMoveAlong(tile, task, 5)) {
                                        task[1] = 1;
                                        this.mode = 0;
                                    }
                                    return true;
                                }
                                if (task[1] == 1) {
                                    final Equipment equipment = tile.connector.worker.getType();
                                    final int direction = tile.connector.worker.mode;
                                    if (equipment.installedCount == 0) {
                                        tile.connector.worker.counter = 0;
                                    }
                                    // A random overlay from equipment.frames appears at the start
                                    // of each animation round, while mode is still 0.
                                    if (this.mode == 0 && equipment.frames.length > 0) {
                                        this.showOverlay(equipment.frames[MathUtil.randomInt(equipment.frames.length)], 20);
                                    }
                                    // The fixture runs unpaused during the animation only when
                                    // equipment.width is not 0, and the wrap pauses it again.
                                    tile.connector.worker.paused = (byte) (equipment.width == 0 ? 1 : 0);
                                    this.currentIndex = (direction == 2) ? equipment.priority : equipment.depth;
                                    this.mode = (this.mode + 1) % game.animations.defs[this.currentIndex].length();
                                    if (this.mode == 0) {
                                        tile.connector.worker.paused = 1;
                                        final int effect = equipment.rank;
                                        if (effect == 0) {
                                            this.rushTimer = 600;
                                        }
                                        else if (effect != 1) {
                                            if (effect == 2) {
                                                this.bonusStacks++;
                                            }
                                            else if (effect != 3 && effect != 4) {
                                                if (effect == 5) {
                                                    this.speedTimer = 600;
                                                }
                                                else if (effect != 6 && effect != 7) {
                                                    if (effect == 8) {
                                                        this.qualityTimer = 600;
                                                    }
                                                    else if (effect == 9) {
                                                        this.speedTimer = 600;
                                                        this.qualityTimer = 600;
                                                        this.rushTimer = 600;
                                                    }
                                                }
                                            }
                                        }
                                        this.clearAssignments();
                                        this.moveHistory.removeElementAt(0);
                                        continue;
                                    }
                                }
                                return true;
                            }
                            // Works the outlet segment this staff claimed. Phases 0 and 1 step to
                            // the offset point and turn toward the segment's point on its tile. At
                            // the wrap, phase 2 clears path[1] and path[5] and counts one
                            // completed job for a later deposit.
                            case 112: {
                                final Tile.Outlet segment = this.findClaimedSegment();
                                if (segment == null) {
                                    this.abortTasks();
                                    return true;
                                }
                                if (task[1] == 0) {
                                    task[3] = (int)this.posX;
                                    task[4] = (int)this.posY;
                                    task[1] = 1;
                                    return true;
                                }
                                if (task[1] == 1) {
                                    final int[] offset = this.getOffsetFor(task[5]);
                                    final float x = task[3] + offset[0];
                                    final int y = task[4];
                                    if (this.reachedWithin(x, offset[1] + y, 0.0f)) {
                                        final int targetX = segment.tile.getScreenX() + segment.path[2] + 5;
                                        final int screenY = segment.tile.getScreenY();
                                        this.facing = this.pathTo((float)targetX, (float)(segment.path[3] + screenY + 10));
                                        task[1] = 2;
                                    }
                                    return true;
                                }
                                if (task[1] == 2) {
                                    this.currentIndex = this.facing + 9;
                                    final int length = game.animations.defs[this.currentIndex].length();
                                    task[2] = (task[2] + 1) % length;
                                    this.mode = task[2];
                                    if (this.mode == 0) {
                                        this.layout.train(8, 1, this);
                                        segment.path[1] = -1;
                                        segment.path[5] = -1;
                                        this.completedCount++;
                                        this.moveHistory.removeElementAt(0);
                                        continue;
                                    }
                                }
                                return true;
                            }
                            // Adds completedCount to the stock of the fixture under the staff when
                            // its Equipment type is 2, then resets the count. The task ends in
                            // this pass in every case.
                            case 113: {
                                final Tile tile = (Tile)this.getTileUnder();
                                if (tile != null && tile.connector != null && tile.connector.worker != null && tile.connector.worker.getType() != null) {
                                    if (tile.connector.worker.getType().type != 2) {
                                        this.moveHistory.removeElementAt(0);
                                        continue;
                                    }
                                    tile.connector.worker.stock += this.completedCount;
                                    this.completedCount = 0;
                                    this.moveHistory.removeElementAt(0);
                                    continue;
                                }
                                this.moveHistory.removeElementAt(0);
                                continue;
                            }
                            // Takes stock from the slot 2 fixture, one unit per animation round,
                            // and ends at 0. At the start of each round an overlay appears when
                            // randomInt(101) is below 30.
                            case 114: {
                                final Tile tile = this.findSlotEntity(2);
                                if (tile == null) {
                                    this.abortTasks();
                                    return true;
                                }
                                if (task[1] == 0) {
                                    if (this.tryMoveAlong(tile, task, 3)) {
                                        task[1] = 1;
                                        task[2] = 0;
                                        this.mode = 0;
                                    }
                                    return true;
                                }
                                if (task[1] == 1) {
                                    if (task[2] == 0 && MathUtil.randomInt(101) < 30) {
                                        final int[] icons = { 63, 64 };
                                        this.showOverlay(icons[MathUtil.randomInt(icons.length)], 10);
                                    }
                                    this.currentIndex = (tile.connector.worker.mode == 2) ? 79 : 80;
                                    final int length = game.animations.defs[this.currentIndex].length();
                                    task[2] = (task[2] + 1) % length;
                                    this.mode = task[2];
                                    if (this.mode == 0) {
                                        this.layout.train(7, 1, this);
                                        tile.connector.worker.stock--;
                                        if (tile.connector.worker.stock <= 0) {
                                            tile.connector.worker.stock = 0;
                                            this.clearAssignments();
                                            this.moveHistory.removeElementAt(0);
                                            continue;
                                        }
                                    }
                                }
                                return true;
                            }
                            // Phase 0 plans the route to (task[2], task[3]). Afterwards one path
                            // step is checked per pass, and the task ends once moves is empty.
                            case 115: {
                                if (task[1] == 0) {
                                    this.planMoveTo(task[2], task[3]);
                                    task[1] = 1;
                                    return true;
                                }
                                if (this.moves.size() > 0) {
                                    final int[] step = this.moves.firstElement();
                                    if (step[0] == 0 && this.reachedWithin(step[1], step[2], 0.0f)) {
                                        this.moves.removeElementAt(0);
                                        return true;
                                    }
                                    return true;
                                }
                                this.moveHistory.removeElementAt(0);
                                continue;
                            }
                            // After-hours idle. Role 0 goes straight to phase 2. Other roles first
                            // walk to a random board tile whose alternate trait has type 1 and
                            // which no other staff stands on. The task aborts as soon as opening
                            // hours return.
                            case 116: {
                                if (!game.isAfterHours()) {
                                    this.abortTasks();
                                    continue;
                                }
                                if (task[1] == 0) {
                                    this.mode = 0;
                                    if (this.role == 0) {
                                        task[1] = 2;
                                        return true;
                                    }
                                    final Vector spots = new Vector<>();
                                    for (int i = 0; i < this.board.grid.length; ++i) {
                                        for (int j = 0; j < this.board.grid[i].length; ++j) {
                                            final Tile tile = this.board.grid[i][j];
                                            final GuestTrait trait = tile.connector.resolveAltAs();
                                            if (trait != null && trait.type == 1) {
                                                spots.add(tile);
                                            }
                                        }
                                    }
                                    for (; value < this.board.staffList.size(); ++value) {
                                        final Staff other = this.board.staffList.elementAt(value);
                                        if (other != this) {
                                            spots.removeElement(other.getTileUnder());
                                        }
                                    }
                                    if (spots.size() > 0) {
                                        final int[] position = ((Tile)spots.elementAt(MathUtil.randomInt(spots.size()))).getCenter();
                                        this.planMoveTo(position[0], position[1]);
                                        task[1] = 1;
                                        return true;
                                    }
                                    task[1] = 2;
                                    return true;
                                }
                                if (task[1] == 1) {
                                    if (this.moves.size() > 0) {
                                        final int[] step = this.moves.firstElement();
                                        if (step[0] == 0 && this.reachedWithin(step[1], step[2], 0.0f)) {
                                            this.moves.removeElementAt(0);
                                            // break leaves both switches and ends this tick as
                                            // passable, the same as return true.
                                            break;
                                        }
                                        return true;
                                    }
                                    task[1] = 2;
                                    return true;
                                }
                                if (task[1] == 2) {
                                    this.currentIndex = 73;
                                    this.mode = (this.mode + 1) % game.animations.defs[78].length();
                                }
                                return true;
                            }
                            default:
                                return true;
                        }
                        break;
                }
            }
            catch (Exception e) {
                // The error is reported and the state logged, then rethrown so the tick's caller
                // still sees it.
                this.reportScriptError();
                MathUtil.log("err state=" + this.state);
                throw e;
            }
            finally {
                // exitScriptMode runs after every pass, including passes that leave through continue,
                // return or the rethrow below. Per-pass cleanup belongs there and not in the
                // cases.
                this.exitScriptMode();
            }
            return true;
        }
        // An empty task queue counts as passable.
        return true;
    }

    /**
     * Walks to a fixture using array[n] as a two-value sub-state. 0 plans the route and switches
     * to 1. 1 follows the steps; once moves is empty it makes the final approach and sets facing,
     * then resets array[n] to 0 and returns true. Each task passes an index it uses for nothing
     * else.
     */
    private boolean tryMoveAlong(final Tile tile, final int[] array, final int n) {
        if (array[n] == 0) {
            // For type 2 fixtures, except while getCurrentDirection() is 114, the staff may stand
            // on the neighbour opposite the fixture's mode direction instead. This happens when
            // that neighbour belongs to this board and is closer than the fixture tile. The route
            // then ends at the neighbour's center plus getOffsetFor(mode).
            if (tile.connector != null && tile.connector.worker != null && tile.connector.worker.getEquipmentType() == 2 && this.getCurrentDirection() != 114) {
                final int e = tile.connector.worker.mode;
                Tile a = null;
                if (this.map instanceof WorldMap) {
                    final WorldMap map = (WorldMap)this.map;
                    // Example: mode 1 looks at neighbour offset 3, and mode 2 at offset 0.
                    final int n2 = (e + 2) % 4;
                    final int n3 = tile.getCol() + MathUtil.neighborOffsets[n2][0];
                    final int n4 = MathUtil.neighborOffsets[n2][1] + tile.getRow();
                    if (MathUtil.isValidIndex(map.grid, n3, n4)) {
                        a = map.grid[n4][n3];
                        if (a == null || a.connector == null || a.connector.asset == null || a.connector.asset != this.board) {
                            a = null;
                        }
                    }
                }
                final Skill h = this.getTileUnder();
                if (a != null && h instanceof Tile) {
                    if ((int)MathUtil.distance(a.getCol(), a.getRow(), h.getCol(), h.getRow()) < (int)MathUtil.distance(tile.getCol(), tile.getRow(), h.getCol(), h.getRow())) {
                        final int[] q = a.getCenter();
                        final int[] i = this.getOffsetFor(e);
                        // Already standing on that exact point, so no route is planned and the
                        // next call finishes the walk.
                        if (this.posX == q[0] + i[0] && this.posY == q[1] + i[1]) {
                            array[n] = 1;
                            return false;
                        }
                        this.planMoveTo(q[0], q[1]);
                        this.moves.add(new int[] { 0, q[0] + i[0], q[1] + i[1] });
                        array[n] = 1;
                        return false;
                    }
                }
            }
            final int[] q2 = tile.getCenter();
            // Plans only when not already at the center. With no steps queued, the next call skips
            // straight to the final approach.
            if (q2[0] != this.posX || q2[1] != this.posY) {
                this.planMoveTo(q2[0], q2[1]);
            }
            array[n] = 1;
        }
        else if (array[n] == 1) {
            if (this.moves.size() > 0) {
                final int[] array2 = this.moves.firstElement();
                if (array2[0] == 0) {
                    if (!game.isAfterHours()) {
                        // Walking costs 25 per step pass before bonuses, except after hours.
                        this.drainEnergy(25);
                    }
                    if (this.reachedWithin(array2[1], array2[2], 0.0f)) {
                        this.moves.removeElementAt(0);
                    }
                }
            }
            else {
                // Type 3 fixtures add an exact standing point. The part with marker -200 in frame
                // 0 of the fixture animation gives offsets [6] and [7] from the tile's screen
                // position, plus 60 in x when the animation has flag 2. The call returns false
                // until that point is reached.
                if (tile.connector != null && tile.connector.worker != null && tile.connector.worker.getEquipmentType() == 3) {
                    tile.connector.worker.getType();
                    final int c = tile.connector.worker.spriteId;
                    final int[][] parts = game.fixtureAnims.defs[c].getParts(0);
                    int[] marker = null;
                    for (int j = 0; j < parts.length; ++j) {
                        if (parts[j][1] == -200) {
                            marker = parts[j];
                            break;
                        }
                    }
                    if (marker != null) {
                        final int n5 = (game.fixtureAnims.defs[c].hasFlag(2) ? 60 : 0) + (tile.getScreenX() + marker[6]);
                        final int n6 = tile.getScreenY();
                        if (!this.reachedWithin(n5, marker[7] + n6, 0.0f)) {
                            return false;
                        }
                    }
                }
                // On the fixture tile, mode 2 faces 0 and mode 1 faces 3, and other modes leave
                // facing unchanged. Off the tile, the staff faces the fixture's mode value.
                if (tile.connector != null && tile.connector.worker != null) {
                    final int e2 = tile.connector.worker.mode;
                    if (this.getTileUnder() == tile) {
                        if (e2 == 2) {
                            this.facing = 0;
                        }
                        if (e2 == 1) {
                            this.facing = 3;
                        }
                    }
                    else {
                        this.facing = e2;
                    }
                }
                array[n] = 0;
                this.mode = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns {screenX, screenY, direction} of the cell in front of a type 8 tile of this board,
     * or null for any other tile. The direction is the connector style, remapped by
     * GuestTrait.adjustIndex when the board's flip is 0, and callers keep it as the facing for
     * getOffsetFor.
     */
    public int[] findRouteNext(final Skill skill) {
        int[] result;
        if (!(skill instanceof Tile)) {
            result = null;
        }
        else {
            final Tile tile = (Tile)skill;
            final GuestTrait trait = tile.connector != null ? tile.connector.resolveAs() : null;
            if (tile.connector != null && tile.connector.asset == this.board && trait != null && trait.type == 8) {
                int direction = tile.connector.style;
                if (tile.connector.asset.flip == 0) {
                    direction = GuestTrait.adjustIndex(8, direction);
                }
                int col = tile.getCol();
                int row = tile.getRow();
                // Directions 0 to 3 step one cell along an axis and 4 to 7 step diagonally. Other
                // values keep the tile's own cell. Example: direction 5 at column 4, row 6 gives
                // column 3, row 7.
                if (direction == 0) {
                    row++;
                }
                else if (direction == 1) {
                    col--;
                }
                else if (direction == 2) {
                    row--;
                }
                else if (direction == 3) {
                    col++;
                }
                else if (direction == 4) {
                    col++;
                    row++;
                }
                else if (direction == 5) {
                    col--;
                    row++;
                }
                else if (direction == 6) {
                    col--;
                    row--;
                }
                else if (direction == 7) {
                    col++;
                    row--;
                }
                result = new int[3];
                final int[] position = this.map.getScreenPos(col, row);
                result[0] = position[0];
                result[1] = position[1];
                result[2] = direction;
            }
            else {
                result = null;
            }
        }
        return result;
    }

    /**
     * Routes to the cell in front of the owner's tile. Returns null when that tile is not a type 8
     * tile of this board.
     */
    public int[] findRouteForItem(final Unit2 item2) {
        return this.findRouteNext(item2.owner.getTileUnder());
    }

    /**
     * Files the tile under its fixture's equipment type, so a second claim of the same type
     * replaces the first, and assigns the fixture to this staff. findSlotEntity later requires
     * both to still hold.
     */
    public void claimTarget(final Tile tile) {
        final int c = tile.connector.worker.getEquipmentType();
        this.slotX[c] = tile.getCol();
        this.slotY[c] = tile.getRow();
        this.slotDir[c] = tile.connector.worker.equipmentId;
        tile.connector.worker.assignUnit(this);
    }

    /**
     * Maps a direction to a pixel offset, x = step * 10 and y = step * 5. 0 gives (10, -5), 1 (10,
     * 5), 2 (-10, 5), 3 (-10, -5), 4 (0, -10), 5 (20, 0), 6 (0, 10), 7 (-20, 0), and anything else
     * (0, 0).
     */
    public int[] getOffsetFor(final int n) {
        int n2 = 2;
        int n3 = -1;
        if (n == 0) {
            n2 = 1;
        }
        else if (n == 1) {
            n2 = 1;
            n3 = 1;
        }
        else if (n == 2) {
            n2 = -1;
            n3 = 1;
        }
        else if (n == 3) {
            n2 = -1;
        }
        else if (n == 4) {
            n3 = -2;
            n2 = 0;
        }
        else if (n == 5) {
            n3 = 0;
        }
        else if (n == 6) {
            n3 = 2;
            n2 = 0;
        }
        else if (n == 7) {
            n3 = 0;
            n2 = -2;
        }
        else {
            n3 = 0;
            n2 = 0;
        }
        Staff.offsets[0] = n2 * 10;
        Staff.offsets[1] = n3 * 5;
        return Staff.offsets;
    }

    /**
     * Codes that need animation 78 drawn as an overlay in draw.
     */
    private boolean isEffectCode(final int n) {
        return n == 73 || n == 74 || n == 75 || n == 76 || n == 77;
    }

    /**
     * For n 5, 8 or 0, a kind 9 tile is tried first whenever any of the three boosts is off.
     * Otherwise kind n is used only when its own boost is off: 5 for speed, 8 for quality and 0
     * for rush, the same codes that set those timers in task 111. Kind 2 is used when no bonus
     * stacks remain. A hit claims a random tile of that kind and queues task 111.
     */
    private boolean tryDispatchFromQueues(final int n) {
        boolean dispatched = false;
        if (n == 5 || n == 8 || n == 0) {
            if (!this.isSpeedBoosted() || !this.isQualityBoosted() || !this.isRushBoosted()) {
                final Vector<Tile> g = this.board.findTilesOfKind(9);
                if (g.size() > 0) {
                    this.claimTarget(g.elementAt(MathUtil.randomInt(g.size())));
                    this.queueWait();
                    return true;
                }
            }
        }
        boolean b2 = n == 5 && !this.isSpeedBoosted();
        if (n == 8) {
            b2 = !this.isQualityBoosted();
        }
        if (n == 0) {
            b2 = !this.isRushBoosted();
        }
        if ((n == 2 && this.bonusStacks <= 0) || b2) {
            final Vector<Tile> g2 = this.board.findTilesOfKind(n);
            if (g2 != null && g2.size() > 0) {
                this.claimTarget(g2.elementAt(MathUtil.randomInt(g2.size())));
                this.queueWait();
                dispatched = true;
            }
        }
        return dispatched;
    }

    /**
     * Runs once per item, guarded by its scaled flag. The factor is the layout's progress percent
     * capped at 100, times 1.2 when a bonus stack is spent. Stats are scaled by the factor and
     * then raised by skill bonus 16 percent. Example: progress 80 with a stack gives 96, so 50
     * becomes 48, and a 10 percent bonus makes 52.
     */
    private void scaleItemStats(final Unit2 item2) {
        int n = 100;
        if (item2.isScaled()) {
            return;
        }
        item2.scaled = true;
        final int a = this.layout.getProgressPercent(item2);
        if (100 > a) {
            n = a;
        }
        if (this.bonusStacks > 0) {
            --this.bonusStacks;
            n = n * 120 / 100;
        }
        for (int i = 0; i < item2.baseStats.length; ++i) {
            item2.baseStats[i] = item2.baseStats[i] * n / 100;
        }
        final int b = this.layout.getSkillBonus(16);
        for (int j = 0; j < item2.baseStats.length; ++j) {
            final int[] array = item2.baseStats;
            final int n2 = j;
            array[n2] += item2.baseStats[n2] * b / 100;
        }
        // A factor below 70 calls setFrame(0, 20) when no targetId is set.
        if (this.targetId == -1 && (n < 70 || 120 < n)) {
            this.setFrame((n < 70) ? 0 : 1, 20);
        }
    }

    /**
     * Reuses tileBuf. currentIndex, when set, overrides the walking frame set from pickFrame.
     */
    protected int[] getAnimationState() {
        this.tileBuf[0] = this.pickFrame();
        this.tileBuf[1] = this.mode;
        if (this.currentIndex != -1) {
            this.tileBuf[0] = this.currentIndex;
        }
        return this.tileBuf;
    }

    /**
     * Releases every claim. Fixtures still held whose Equipment type is 2 get every seat phase
     * reset to 0, which undoes the marks left by tasks 103 and 107. All four slots are then
     * emptied, and any board unit tile still assigned to this staff is unassigned.
     */
    public void clearAssignments() {
        for (int i = 0; i < this.slotDir.length; ++i) {
            final Tile entity = this.findSlotEntity(i);
            if (entity != null && entity.connector != null && entity.connector.worker != null) {
                final Equipment equipment = entity.connector.worker.getType();
                if (equipment != null && equipment.type == 2) {
                    for (int j = 0; j < entity.connector.worker.seats.size(); ++j) {
                        entity.connector.worker.seats.elementAt(j).phase = 0;
                    }
                }
            }
            this.slotX[i] = -1;
            this.slotY[i] = -1;
            this.slotDir[i] = -1;
        }
        for (int k = 0; k < this.board.unitTiles.size(); ++k) {
            final Tile station = this.board.unitTiles.elementAt(k);
            if (station.connector.worker.findUnit() == this) {
                station.connector.worker.assignUnit((Staff)null);
            }
        }
    }

    public void drainEnergy(final int n) {
        if (this.board.isSpecialMode()) {
            return;
        }
        if (this.stressLevel > 0) {
            return;
        }
        if (game.currentStage.findCookWorker(4) != null) {
            return;
        }
        // The drain is reduced by the board's and layout's percentage bonuses but never goes below
        // 5. Example: 25 with 20+10 percent gives 25 - 7 = 18. Nothing is drained in special mode,
        // while stressed, or while a staff helper of kind 4 (Worker2 typeA 0) is hired.
        final int n2 = n - (this.board.getBonus(4) + this.layout.getSkillBonus(7)) * n / 100;
        int n3;
        if (n2 >= 5) {
            n3 = n2;
        }
        else {
            n3 = 5;
        }
        this.energy -= n3;
        // The result is clamped to 0 to maxEnergy. The clamp also trims energy left over from a
        // higher maxEnergy, for example after stress ends.
        final int maxEnergy = this.maxEnergy();
        if (this.energy < 0) {
            this.energy = 0;
        }
        if (maxEnergy < this.energy) {
            this.energy = maxEnergy;
        }
    }

    /**
     * Chooses the base animation when no task animation is set. In state 1 with a rank 4 item it
     * is facing + 51. During phases 0 and 1 of task 103 it is facing + 17, and of task 105 facing
     * + 31 + styleIndex * 4. Otherwise it is facing + 1. isPassable uses its length to cycle
     * frames while moving.
     */
    private int pickFrame() {
        boolean b = false;
        final int[] currentOp = this.getCurrentMove();
        if (this.state == 1) {
            for (int i = 0; i < this.carried.size(); ++i) {
                if (this.carried.elementAt(i).rank == 4) {
                    b = true;
                    break;
                }
            }
            if (b) {
                return this.facing + 51;
            }
        }
        else if (currentOp != null) {
            if (currentOp[0] == 103) {
                if (currentOp[1] == 0 || currentOp[1] == 1) {
                    return this.facing + 17;
                }
            }
            else if (currentOp[0] == 105 && (currentOp[1] == 0 || currentOp[1] == 1)) {
                return this.facing + 31 + this.styleIndex * 4;
            }
        }
        return this.facing + 1;
    }

    /**
     * Steps with getCapacity(1): up to 50 gives 1, and values above 50, 120, 240, 360 and 480 give
     * 2 to 6. Example: 130 gives 3 and 481 gives 6.
     */
    public int getCarryLimit() {
        final int capacity = this.getCapacity(1);
        int n = 1;
        if (50 < capacity) {
            n = 2;
        }
        if (120 < capacity) {
            n = 3;
        }
        if (240 < capacity) {
            n = 4;
        }
        if (360 < capacity) {
            n = 5;
        }
        if (480 < capacity) {
            n = 6;
        }
        return n;
    }

    /**
     * Steps with getCapacity(0) at 120, 240, 360 and 480, each inclusive, to 2, 4, 6 and 8.
     * Example: 250 gives 4, while 119 still gives 1.
     */
    public int getStepCount() {
        final int capacity = this.getCapacity(0);
        int n = 1;
        if (120 <= capacity) {
            n = 2;
        }
        if (240 <= capacity) {
            n = 4;
        }
        if (360 <= capacity) {
            n = 6;
        }
        if (480 <= capacity) {
            n = 8;
        }
        return n;
    }

    /**
     * Reads layout stat n. Stat 0 gains 20 percent under the quality boost and stat 1 under the
     * speed boost. Then each stress level adds 50 percent, and the result is clamped to 0 to 999.
     * Example: stat 100 with the quality boost and stress level 1 gives 120 + 60 = 180.
     */
    public int getCapacity(final int n) {
        int n2 = this.layout.getStat(n);
        if (n == 0 && this.isQualityBoosted()) {
            n2 = n2 * 120 / 100;
        }
        if (n == 1 && this.isSpeedBoosted()) {
            n2 = n2 * 120 / 100;
        }
        if (this.stressLevel > 0) {
            n2 += this.stressLevel * 50 * n2 / 100;
        }
        int n3;
        if ((n3 = n2) < 0) {
            n3 = 0;
        }
        int n4 = n3;
        if (999 < n3) {
            n4 = 999;
        }
        return n4;
    }

    /**
     * Drops all work: the task queue, pending steps, slot claims and pickedIds. Every carried
     * item's owner is sent away, and outlet segments tagged with baseTick are released. Items are
     * removed from the end so the indices stay valid.
     */
    public void abortTasks() {
        this.clearMoves();
        this.setDirection(0);
        this.pickedIds = null;
        this.clearAssignments();
        this.moves.removeAllElements();
        for (int i = this.carried.size() - 1; i >= 0; --i) {
            this.carried.elementAt(i).owner.leave();
            this.carried.removeElementAt(i);
        }
        for (int i = 0; i < this.board.tiles.size(); ++i) {
            final Tile tile = this.board.tiles.elementAt(i);
            for (int j = 0; j < tile.connector.outlets.size(); ++j) {
                final Tile.Outlet segment = tile.connector.outlets.elementAt(j);
                if (segment.path != null && segment.path[5] == this.baseTick) {
                    segment.path[5] = -1;
                }
            }
        }
    }

    /**
     * Compares getCurrentDirection() with 110, the rest task code. Task 100 uses this to skip the
     * overlay on a resting cook.
     */
    public boolean isResting() {
        return this.getCurrentDirection() == 110;
    }

    /**
     * Role 0 gives statusNames[0]. Other roles give statusNames[role], except in short form, which
     * joins a fixed prefix with one of two suffixes chosen by whether variant is 0.
     */
    public String getRoleLabel(final boolean shortForm) {
        return (this.role == 0) ? Staff.statusNames[this.role]
                : (shortForm ? new StringBuilder().append("\u6599/").append((this.variant == 0) ? "\u9762" : "\u76db").toString() : Staff.statusNames[this.role]);
    }

    /**
     * Stressed staff first get the badge frame stressLevel - 1. Codes 73 to 77 draw their own
     * animation and then animation 78 on top, each frame wrapped by that animation's length. Other
     * codes draw once with the raw frame.
     */
    @Override
    public void draw(final Graphics graphics, final int n, final int n2) {
        final int[] currentOp = this.getCurrentMove();
        if (currentOp != null) {
            final int n3 = currentOp[0];
        }
        this.getTileUnder();
        final int[] animationState = this.getAnimationState();
        if (this.stressLevel > 0) {
            game.icons.draw(graphics, n, n2, 37, game.icons.defs[37].getBase(), this.stressLevel - 1);
        }
        if (this.isEffectCode(animationState[0])) {
            this.layout.show(graphics, n, n2, animationState[0], animationState[1] % game.animations.defs[animationState[0]].length(), this.carried, this.getCarryLimit(), this.board.getDrawMode());
            this.layout.show(graphics, n, n2, 78, animationState[1] % game.animations.defs[78].length(), this.carried, this.getCarryLimit(), this.board.getDrawMode());
        }
        else {
            this.layout.show(graphics, n, n2, animationState[0], animationState[1], this.carried, this.getCarryLimit(), this.board.getDrawMode());
        }
    }

    /**
     * Reads the fields in exactly the order writeExtra writes them, so a change must be made in
     * both. References arrive as indices, and carried stays empty until update rebuilds it.
     */
    @Override
    public void readExtra(final InputStream inputStream) throws IOException {
        super.readState(inputStream);
        this.layoutIndex = Streams.readInt(inputStream);
        this.boardIndex = Streams.readInt(inputStream);
        // The slot arrays are replaced whole, so their length comes from the save.
        this.slotX = MathUtil.readIntArray(inputStream);
        this.slotY = MathUtil.readIntArray(inputStream);
        this.slotDir = MathUtil.readIntArray(inputStream);
        final int carriedCount = Streams.readInt(inputStream);
        this.carried = new Vector<Unit2>();
        this.carriedTypeIds = new int[carriedCount];
        for (int i = 0; i < carriedCount; ++i) {
            this.carriedTypeIds[i] = Streams.readInt(inputStream);
        }
        this.role = Streams.readInt(inputStream);
        this.variant = Streams.readInt(inputStream);
        final int moveCount = Streams.readInt(inputStream);
        this.moves = new Vector<int[]>();
        for (int j = 0; j < moveCount; ++j) {
            this.moves.add(MathUtil.readIntArray(inputStream));
        }
        this.pickedIds = MathUtil.readIntArray(inputStream);
        this.styleIndex = Streams.readInt(inputStream);
        this.mapIndex = Streams.readInt(inputStream);
        this.energy = Streams.readInt(inputStream);
        this.speedTimer = Streams.readInt(inputStream);
        this.qualityTimer = Streams.readInt(inputStream);
        this.rushTimer = Streams.readInt(inputStream);
        this.bonusStacks = Streams.readInt(inputStream);
        this.stressValue = Streams.readInt(inputStream);
        this.stressCooldown = Streams.readInt(inputStream);
        this.stressLevel = Streams.readInt(inputStream);
        this.completedCount = Streams.readInt(inputStream);
    }

    /**
     * References are written as indices: layout within the stage's members, board within the map's
     * squads, each carried item by its owner's index in game.unitLists[1], and the map by its area
     * type.
     */
    @Override
    public void writeExtra(final OutputStream outputStream) throws IOException {
        super.writeState(outputStream);
        Streams.writeInt(outputStream, game.currentStage.members.indexOf(this.layout));
        Streams.writeInt(outputStream, this.map.squads.indexOf(this.board));
        MathUtil.writeIntArray(outputStream, this.slotX);
        MathUtil.writeIntArray(outputStream, this.slotY);
        MathUtil.writeIntArray(outputStream, this.slotDir);
        Streams.writeInt(outputStream, this.carried.size());
        for (int i = 0; i < this.carried.size(); ++i) {
            final Soldier owner = this.carried.elementAt(i).owner;
            Streams.writeInt(outputStream, game.unitLists[1].indexOf(owner));
        }
        Streams.writeInt(outputStream, this.role);
        Streams.writeInt(outputStream, this.variant);
        Streams.writeInt(outputStream, this.moves.size());
        for (int k = 0; k < this.moves.size(); ++k) {
            MathUtil.writeIntArray(outputStream, this.moves.elementAt(k));
        }
        MathUtil.writeIntArray(outputStream, this.pickedIds);
        Streams.writeInt(outputStream, this.styleIndex);
        Streams.writeInt(outputStream, game.currentStage.getAreaType(this.map));
        Streams.writeInt(outputStream, this.energy);
        Streams.writeInt(outputStream, this.speedTimer);
        Streams.writeInt(outputStream, this.qualityTimer);
        Streams.writeInt(outputStream, this.rushTimer);
        Streams.writeInt(outputStream, this.bonusStacks);
        Streams.writeInt(outputStream, this.stressValue);
        Streams.writeInt(outputStream, this.stressCooldown);
        Streams.writeInt(outputStream, this.stressLevel);
        Streams.writeInt(outputStream, this.completedCount);
    }

    // Restores the object references from the indices read by load().
    @Override
    public void update() {
        // The saved area type is passed to getArea as the area index. map has to be set before
        // board, which is looked up in map.squads.
        this.map = game.currentStage.getArea(this.mapIndex);
        this.layout = game.currentStage.members.elementAt(this.layoutIndex);
        this.board = this.map.squads.elementAt(this.boardIndex);
        // Needs game.unitLists[1] fully loaded. Each saved owner index yields that owner's order,
        // appended to the carried list that readExtra left empty.
        for (int i = 0; i < this.carriedTypeIds.length; ++i) {
            final Soldier worker = (Soldier)game.unitLists[1].elementAt(this.carriedTypeIds[i]);
            this.carried.add(worker.order);
        }
    }

    private void clearPending() {
    }

    public boolean isSpeedBoosted() {
        return 0 < this.speedTimer;
    }

    public boolean isQualityBoosted() {
        return 0 < this.qualityTimer;
    }

    public boolean isRushBoosted() {
        return 0 < this.rushTimer;
    }

    public void resetEnergy() {
        this.energy = this.maxEnergy();
    }

    public int maxEnergy() {
        return this.getCapacity(3) * 1000;
    }

    /**
     * Whole units of energy. Example: 2500 gives 2.
     */
    public int energyLevel() {
        return this.energy / 1000;
    }

    public int energyPercent() {
        return MathUtil.percentOf(this.energy, this.maxEnergy());
    }

    public boolean hasEnergyFull() {
        return 100 <= this.energyPercent();
    }

    /**
     * A role 1 staff on a communal board gets the detail name for its variant added after a slash.
     * Every other case gives the role name alone.
     */
    public String getName() {
        String s;
        final String string = s = Staff.statusNames[this.role];
        if (this.role == 1 && this.board.isCommunal()) {
            s = string + "/" + Staff.detailNames[this.variant];
        }
        return s;
    }

    /**
     * Same rule as getName, but with the short name for the variant.
     */
    public String getFullName() {
        String s;
        final String string = s = Staff.statusNames[this.role];
        if (this.role == 1 && this.board.isCommunal()) {
            s = string + "/" + Staff.shortNames[this.variant];
        }
        return s;
    }

    static {
        // Each table has two entries, one for each role or variant value that the name methods
        // index.
        statusNames = new String[] { "\u63a5\u5ba2", "\u6599\u7406" };
        detailNames = new String[] { "\u9762\u30fb\u6c64\uff9f", "\u76db\u7897" };
        shortNames = new String[] { "\u9762", "\u76db\u7897" };
        Staff.offsets = new int[2];
    }
}
