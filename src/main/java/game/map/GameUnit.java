/*
 * Represents a unit placed on a map tile, whose definition is looked up in the shared GameManager
 * through unitIndex. buildFootprint claims a rectangle of grid tiles ending at the anchor tile and
 * points each tile's effect back at the unit; release undoes this. age drives a repeating growth
 * cycle through advance, and damage feeds the wear level. totalCost is rebuilt from the
 * definition, the linked tiles and the attached categories. readState and writeState persist five
 * fields in a fixed order.
 */
package game.map;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Vector;

import app.game.Building2;
import app.game.Category;
import app.game2.GameManager;
import base.util.MathUtil;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.util.Streams;

public class GameUnit {
    /**
     * Shared by every instance; the no-argument constructor replaces it each time, while the
     * others fill it only when it is null.
     */
    public static GameManager game;
    public int ownerId;
	public int damage;
	public int age;
    /**
     * Base valueA plus contributions from linked tiles and attached categories; recalcCost
     * rebuilds it.
     */
    private int totalCost;
	
	/**
	 * Tiles whose units add their valueC to the cost and are passed to every category in
	 * notifyNeighbors.
	 */
	public Vector<Tile> linked;
    public Vector<Category> attached;
    public Tile tile;
	/**
	 * Grid tiles covered by the unit, indexed by row and then column; each tile's effect points
	 * back here until release.
	 */
	public Tile[][] footprint;
	public byte facing;
	public byte mode;
	
	public int layer;
	public int frame;
	/**
	 * Index into game.buildings2; set to -1 by release.
	 */
	public int unitIndex;
	
	public GameUnit() {
        tile = null;
        footprint = null;
        facing = 1;
        mode = 1;
        ownerId = -1;
        layer = -1;
        frame = -1;
        linked = new Vector<Tile>();
        attached = new Vector<Category>();
        game = GameManager.getInstance();
	}
	
    public GameUnit(final Tile tile, final int unitIndex, final byte mode) {
        this.tile = null;
	    this.footprint = null;
		this.facing = 1;
		this.mode = 1;
		this.ownerId = -1;
		this.layer = -1;
		this.frame = -1;
		this.linked = new Vector<Tile>();
		this.attached = new Vector<Category>();
        if (game == null) {
            game = GameManager.getInstance();
        }
        this.init(null, tile, unitIndex, mode, (byte)1);
	}
	
    public GameUnit(final WorldMap map, final Tile tile, final int unitIndex, final byte mode) {
        this.tile = null;
        this.footprint = null;
        this.facing = 1;
        this.mode = 1;
        this.ownerId = -1;
        this.layer = -1;
        this.frame = -1;
        this.linked = new Vector<Tile>();
        this.attached = new Vector<Category>();
        if (game == null) {
            game = GameManager.getInstance();
        }
        this.init(map, tile, unitIndex, mode, (byte)0);
	}
	
    // The footprint is only built when b is 0.
    private void init(WorldMap map, final Tile tile, final int unitIndex, final byte mode, final byte b) {
		final Building2 up = game.buildings2[unitIndex];
		this.tile = tile;
		this.unitIndex = unitIndex;
		// Facing is 1 only for tile state 1; every other state gives 0.
		this.facing = ((1 == this.tile.state) ? (byte)1 : 0);
		this.mode = mode;
		this.damage = 0;
		if (b == 0) {
            // Even tile states build the footprint unrotated; odd states swap the two dimensions.
            this.buildFootprint(map, up.power, up.capacity, (this.tile.state % 2 != 0) ? 0 != 0 : true);
		}
	}
	
	public void clearIndices() {
		this.ownerId = -1;
		this.layer = -1;
		this.frame = -1;
	}
	
    public void placeOn(final WorldMap map) {
		final Building2 up = this.getUnitInfo();
        this.buildFootprint(map, up.power, up.capacity, this.tile.state % 2 == 0);
	}
	
    /**
     * The anchor tile is the bottom-right corner. With n 2, n2 3 and the tile at x 10, y 5
     * unrotated, the footprint covers rows 4..5 and columns 8..10; rotated, it is 3 by 2, covering
     * rows 3..5 and columns 9..10. An anchor closer than that to the top or left edge makes the
     * grid lookup throw.
     */
    public void buildFootprint(WorldMap map, int n, int n2, final boolean b) {
		final int[] dimensions = new int[2];
		// Rotated placement swaps the two dimensions.
		if (!b) {
			final int n3 = n;
			n = n2;
			n2 = n3;
		}
		dimensions[0] = n;
		dimensions[1] = n2;
		this.footprint = (Tile[][]) Array.newInstance(Tile.class, dimensions);
		final short x = this.tile.getX();
		final short y = this.tile.getY();
		for (int i = 0; i < this.footprint.length; ++i) {
			for (int j = 0; j < this.footprint[i].length; ++j) {
				this.footprint[i][j] = map.grid[y - (n - 1) + i][x - (n2 - 1) + j];
				// Claims the tile for this unit; release clears the link.
				this.footprint[i][j].effect = this;
			}
		}
	}
	
	/**
	 * Restores only the five fields writeState saves, in the same order; tile, footprint,
	 * ownership and cost are not stored.
	 */
	public void readState(final InputStream inputStream) throws IOException {
		this.unitIndex = Streams.readInt(inputStream);
		this.facing = Streams.readByte(inputStream);
		this.mode = Streams.readByte(inputStream);
		this.damage = Streams.readInt(inputStream);
		this.age = Streams.readInt(inputStream);
	}
	
	public void writeState(final OutputStream outputStream) throws IOException {
		Streams.writeInt(outputStream, this.unitIndex);
		Streams.writeByte(outputStream, this.facing);
		Streams.writeByte(outputStream, this.mode);
		Streams.writeInt(outputStream, this.damage);
		Streams.writeInt(outputStream, this.age);
	}
	
    /**
     * layer and frame, and ownerId for placeholder entries, must have been assigned beforehand;
     * their -1 defaults would index the arrays out of range.
     */
    public void draw(final Graphics graphics, final int n, final int n2) {
		final Building2 up = this.getUnitInfo();
		final SpriteSheet screen = up.getScreen();
		// Layers with flag 2 are drawn 60 px further right.
		final int n3 = screen.frames[this.layer].hasFlag(2) ? 60 : 0;
		final int[][] frame = screen.frames[this.layer].getFrame(this.frame);
		for (int i = 0; i < frame.length; ++i) {
			final int[] array = frame[i];
			Image facility;
			if (array[1] == -300) {
				// Placeholder entry: draw the owner's effect image instead.
				facility = game.effectTable.images[game.buildingDefs[this.ownerId].ratingMin];
			}
			else {
				// Other negative image indices mark entries that are skipped.
				if (array[1] < 0) {
					continue;
				}
				facility = screen.facilities[array[1]];
			}
			if (facility != null) {
				// Flip code built from entries 8 and 9, so 1 and 1 give 3; it is reset to 0 after
				// drawing so later images are not flipped.
				final int n4 = array[8] * 1 + array[9] * 2;
				if (0 != n4) {
					graphics.setFlip(n4);
				}
				graphics.drawImage(facility, n + array[6] + n3, n2 + array[7], array[2], array[3], array[4], array[5]);
				if (0 != n4) {
					graphics.setFlip(0);
				}
			}
		}
	}
	
	public int getProgress() {
        // The second argument is the cycle length, so valueE 3 gives 100.
        return MathUtil.percentOf(age, (this.getUnitInfo().valueE + 1) * 25);
	}
	
    /**
     * Counts one tick and returns true once progress reaches 100, restarting age at 0 for the next
     * cycle.
     */
    public boolean advance() {
        boolean value = false;
        ++this.age;
        if (100 <= this.getProgress()) {
            value = true;
            this.age = 0;
        }
        return value;
	}
	
	/**
	 * After this call, recalcCost yields just valueA until tiles or categories are added again.
	 */
	public void reset() {
		this.totalCost = this.getUnitInfo().valueA;
		this.linked.removeAllElements();
		this.attached.removeAllElements();
	}
	
	public int getTotalCost() {
		return this.totalCost;
	}
	
	public void recalcCost() {
		// A tile with visible 0 costs nothing, whatever is linked to it.
		if (this.tile.visible == 0) {
			this.totalCost = 0;
		}
		else {
			final int totalCost = this.totalCost;
			this.totalCost = this.getUnitInfo().valueA;
			for (int i = 0; i < this.linked.size(); ++i) {
				// Each linked tile must still carry a unit in effect, or this dereference fails.
				this.totalCost += this.linked.elementAt(i).effect.getUnitInfo().valueC;
			}
			for (int j = 0; j < this.attached.size(); ++j) {
				this.totalCost += this.attached.elementAt(j).level;
			}
		}
	}
	
	public void notifyNeighbors() {
		for (int i = 0; i < this.linked.size(); ++i) {
			final Tile tile = this.linked.elementAt(i);
			for (int j = 0; j < game.categories.length; ++j) {
				// Every category runs once for each linked tile.
				game.categories[j].connect(this, tile.effect);
			}
		}
	}
	
	public boolean isHidden() {
		return (byte)0 == this.mode;
	}
	
	/**
	 * Upkeep serves as the ceiling that damage is measured against in getWearLevel.
	 */
	public int getCapacity() {
		return this.getUnitInfo().upkeep;
	}
	
	public Building2 getUnitInfo() {
		return game.buildings2[this.unitIndex];
	}
	
	/**
	 * Column count of the footprint, so the footprint must already be built.
	 */
	public int getWidth() {
		return this.footprint[0].length;
	}
	
	public int getHeight() {
		return this.footprint.length;
	}
	
	public int getWearLevel() {
        final int n = MathUtil.percentOf(this.damage, this.getCapacity());
		// Five bands of 20 percent: a value of 45 gives level 2, and 80 or more gives 4.
		return (80 <= n) ? 4 : ((60 <= n) ? 3 : ((40 <= n) ? 2 : ((20 <= n) ? 1 : 0)));
	}

    public void release() {
	    Tile tile;
		// Each covered tile loses its unit link, its first map id and its variant; the footprint
		// keeps its shape but holds only null entries.
		if (this.footprint != null) {
			for (int i = 0; i < this.footprint.length; ++i) {
				for (int j = 0; j < this.footprint[i].length; ++j) {
					if (this.footprint[i][j] != null) {
						tile = this.footprint[i][j];
						tile.effect = null;
						tile.mapIds[0] = 0;
						tile.variant = 0;
					}
					this.footprint[i][j] = null;
				}
			}
		}
		// The anchor tile is cleared even when no footprint was built.
		this.tile.effect = null;
		this.unitIndex = -1;
	}
}
