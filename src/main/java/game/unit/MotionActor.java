/*
 * Moves an actor toward points and smooths its position into a rounded grid cell, while keeping a
 * queue of int[] moves whose front entry is the current one. moveTowards sets velocity toward a
 * destination, or jumps there on a negative speed, and updateSamples averages the last two
 * recorded positions into gridX and gridY. Between enterScriptMode and exitScriptMode, addMove
 * splices moves in behind the current one instead of appending them. readState and writeState
 * share one field order, and subclasses supply the default speed and the passability, step and
 * collision hooks.
 */
package game.unit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import base.util.MathUtil;
import app.game2.GameManager;
import game.map.TileMap;
import ralrarex.android.util.Streams;

public abstract class MotionActor {
    protected static GameManager game = null;
    public float posX;
    public float posY;
    public float maxSpeed;
    public float velocityX;
    public float velocityY;
    public int facing;
    /**
     * Index where addMove inserts next; -1 means append.
     */
    private int pendingInsert;
    public int mode;
    public int phase;
    public int step;
    public int gridX;
    public int gridY;
    public int moveCount;
    public int counter;
    public int targetY;
    public int targetX;
    public String lastError = null;
    public byte flag = 1;
    protected int currentIndex = -1;
    /**
     * Queue of int[] moves; the first is the current move, and its element 0 is what
     * getCurrentDirection returns.
     */
    public Vector moveHistory = new Vector();
    /**
     * Next slot of the samples ring buffer; historyCount counts filled slots, capped at
     * samples.length.
     */
    protected int historyHead = 0;
    protected int historyCount = 0;
    protected float[][] samples = (float[][])null;

    protected MotionActor() {
        this.initDefaults();
        this.initSamples();
    }

    protected void initDefaults() {
        game = GameManager.getInstance();
        this.currentIndex = -1;
        this.targetX = -1;
        this.pendingInsert = -1;
        this.flag = 1;
    }

    protected void initSamples() {
        this.samples = new float[2][2];
        this.historyHead = 0;
        this.historyCount = 0;
        this.updateSamples();
    }

    protected int[] enterScriptMode() {
        // Index 1 puts scripted moves right behind the current front move, in call order: [A, B]
        // plus X then Y becomes [A, X, Y, B].
        this.pendingInsert = 1;
        return this.getCurrentMove();
    }

    protected void exitScriptMode() {
        this.pendingInsert = -1;
    }

    protected void reportScriptError() {
        String moveText;
        if(this.moveHistory.size() > 0) {
            int[] move = (int[])this.moveHistory.firstElement();
            moveText = "";

            for(int i = 0; i < move.length; ++i) {
                if(i != 0) {
                    moveText = moveText + ",";
                }

                moveText = moveText + move[i];
            }
        } else {
            moveText = "";
        }

        this.lastError = "state=" + this.step + " : script err : " + this.toString() + " : " + moveText;
        MathUtil.log(this.lastError);
    }

    public int[] getCurrentMove() {
        return this.moveHistory.size() == 0?null:(int[])this.moveHistory.firstElement();
    }

    public void clearMoves() {
        this.moveHistory.removeAllElements();
        // With the queue empty, a script insertion point restarts at 0, the new front.
        if(this.pendingInsert != -1) {
            this.pendingInsert = 0;
        }

    }

    public int getCurrentDirection() {
        return this.moveHistory.size() == 0?-1:((int[])this.moveHistory.firstElement())[0];
    }

    public void updateSamples() {
        // The newest sample goes in at historyHead before it advances, so the loop walks back from
        // historyHead - 1, adding samples.length before the modulo to wrap around.
        this.samples[this.historyHead][0] = this.posX;
        this.samples[this.historyHead][1] = this.posY;
        float avgY = 0.0F;
        float avgX = 0.0F;
        ++this.historyCount;
        if(this.historyCount > this.samples.length) {
            this.historyCount = this.samples.length;
        }

        this.historyHead = (this.historyHead + 1) % this.samples.length;

        for(int i = 0; i < this.historyCount; ++i) {
            avgX += this.samples[(this.historyHead + this.samples.length - i - 1) % this.samples.length][0];
            avgY += this.samples[(this.historyHead + this.samples.length - i - 1) % this.samples.length][1];
        }

        if(this.historyCount > 0) {
            avgX /= (float)this.historyCount;
            avgY /= (float)this.historyCount;
        }

        // large jumps are not smoothed
        float dx = avgX - this.posX;
        if(dx < -6.0F || 6.0F < dx) {
            avgX = this.posX;
        }

        float dy = avgY - this.posY;
        // The Y tolerance is half the X one: beyond 3 the current posY is used.
        if(dy < -6.0F / 2.0F || 6.0F / 2.0F < dy) {
            avgY = this.posY;
        }

        // Rounds half away from zero before the int cast truncates: samples at x 10 and 11 average
        // 10.5, fraction 0.5, so avgX becomes 11.5 and gridX 11; -2.5 becomes -3.5, giving -3.
        dx = avgX - (float)((int)avgX);
        if(0.5F <= dx) {
            ++avgX;
        }

        if(dx <= -0.5F) {
            --avgX;
        }

        dy = avgY - (float)((int)avgY);
        if(0.5F <= dy) {
            ++avgY;
        }

        if(dy <= -0.5F) {
            --avgY;
        }

        this.gridX = (int)avgX;
        this.gridY = (int)avgY;
    }

    /**
     * Picks a direction 0 to 3 only when the offset is at least half of range long (squared length
     * against range squared over 4); shorter offsets, a null map and equal axis sizes keep the
     * given direction.
     */
    public int chooseDirection(int direction, float dx, float dy, float range, TileMap tileMap) {
        if(tileMap != null) {
            if(dx * dx + dy * dy >= range * range / 4.0F) {
                // project the offset onto the tile axes
                float axisX = dx + tileMap.halfTileWidth * dy / tileMap.halfTileHeight;
                float axisY = dy - tileMap.halfTileHeight * dx / tileMap.halfTileWidth;
                float absX;
                if(axisX >= 0.0F) {
                    absX = axisX;
                } else {
                    absX = -axisX;
                }

                float absY;
                if(axisY >= 0.0F) {
                    absY = axisY;
                } else {
                    absY = -axisY;
                }

                // The larger axis wins. With half tile 32 by 16, offset (32, 0) gives axisX 32 and
                // axisY -16, so direction 1; offset (0, -16) gives axisX -32 and axisY -16, so
                // direction 3.
                if(absX > absY) {
                    if(axisX < 0.0F) {
                        direction = 3;
                    } else {
                        direction = 1;
                    }
                } else if(absX < absY) {
                    if(axisY < 0.0F) {
                        direction = 0;
                    } else {
                        direction = 2;
                    }
                }
            }

            return direction;
        } else {
            return direction;
        }
    }

    /**
     * Resetting the buffer first makes the grid cell the rounded new position, not an average with
     * the old one.
     */
    public void setPosition(float x, float y, int facing) {
        this.posX = x;
        this.posY = y;
        this.facing = facing;
        this.historyHead = 0;
        this.historyCount = 0;
        this.updateSamples();
    }

    public void setTarget(int targetX, int targetY, boolean force) {
        this.targetX = targetX;
        this.counter = 0;
        this.targetY = targetY;
    }

    /**
     * Must read in writeState's order, including targetY before targetX. The sample buffer is not
     * stored, so it is rebuilt and setPosition recomputes the grid cell from the loaded position.
     */
    void readState(InputStream stream) throws IOException {
        this.posX = Streams.readFloat(stream);
        this.posY = Streams.readFloat(stream);
        this.maxSpeed = Streams.readFloat(stream);
        this.velocityX = Streams.readFloat(stream);
        this.velocityY = Streams.readFloat(stream);
        this.facing = Streams.readByte(stream);
        this.mode = Streams.readInt(stream);
        this.flag = Streams.readByte(stream);
        this.currentIndex = Streams.readInt(stream);
        this.phase = Streams.readInt(stream);
        this.step = Streams.readInt(stream);
        int count = Streams.readInt(stream);
        this.moveHistory = new Vector();

        for(int i = 0; i < count; ++i) {
            this.moveHistory.addElement(MathUtil.readIntArray(stream));
        }

        this.counter = Streams.readInt(stream);
        this.targetY = Streams.readInt(stream);
        this.targetX = Streams.readInt(stream);
        this.initSamples();
        this.setPosition(this.posX, this.posY, this.facing);
    }

    void writeState(OutputStream stream) throws IOException {
        Streams.writeFloat(stream, this.posX);
        Streams.writeFloat(stream, this.posY);
        Streams.writeFloat(stream, this.maxSpeed);
        Streams.writeFloat(stream, this.velocityX);
        Streams.writeFloat(stream, this.velocityY);
        Streams.writeByte(stream, (byte)this.facing);
        Streams.writeInt(stream, this.mode);
        Streams.writeByte(stream, this.flag);
        Streams.writeInt(stream, this.currentIndex);
        Streams.writeInt(stream, this.phase);
        Streams.writeInt(stream, this.step);
        Streams.writeInt(stream, this.moveHistory.size());

        for(int i = 0; i < this.moveHistory.size(); ++i) {
            MathUtil.writeIntArray(stream, (int[])this.moveHistory.elementAt(i));
        }

        Streams.writeInt(stream, this.counter);
        Streams.writeInt(stream, this.targetY);
        Streams.writeInt(stream, this.targetX);
    }

    public void addMove(int[] move) {
        // In script mode the move lands at pendingInsert, which then advances so the next one
        // follows it.
        if(this.pendingInsert == -1) {
            this.moveHistory.addElement(move);
        } else {
            this.moveHistory.insertElementAt(move, this.pendingInsert);
            ++this.pendingInsert;
        }

    }

    /**
     * Returns true when within 0.5 of the destination (squared distance under 0.25) or after a
     * negative-speed jump; otherwise it only sets velocityX and velocityY and returns false,
     * leaving posX and posY unchanged.
     */
    public boolean moveTowards(float destX, float destY, float speed) {
        boolean arrived = true;
        // A speed from 0 up to 0.1 counts as unset and takes the subclass default.
        if(0.0F <= speed && speed < 0.1F) {
            speed = this.getDefaultSpeed();
        }

        float dx = destX - this.posX;
        float dy = destY - this.posY;
        if(speed < 0.0F) {
            this.posX = destX;
            this.posY = destY;
            this.historyCount = 0;
            this.updateSamples();
        } else {
            float distanceSq = dx * dx + dy * dy;
            if(!(distanceSq < 0.25F)) {
                float distance = ralrarex.android.math.MathUtil.squareRoot(distanceSq);
                // Caps the step at the remaining distance: offset (3, 4) at speed 10 has distance
                // 5, so velocity becomes (3, 4).
                if(distance < speed && ralrarex.android.math.MathUtil.toFixed(distanceSq) >= 0) {
                    speed = distance;
                }

                this.velocityX = dx * speed / distance;
                this.velocityY = dy * speed / distance;
                arrived = false;
            }
        }

        return arrived;
    }

    public void setTargetSimple(int targetX, int targetY) {
        this.setTarget(targetX, targetY, false);
    }

    public abstract float getDefaultSpeed();

    public abstract boolean isPassable(int value);

    public abstract void onStep(int value);

    protected abstract boolean checkCollision(int value);
}
