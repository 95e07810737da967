/*
 * A rectangular touch target with a grid row and column, sort keys and an optional TargetConfig.
 * Its behaviour comes from the bit flags in the config's type: hasFlag tests them, and getPriority
 * maps them to the rank SurfaceManager.refreshItems sorts by.
 */
package ralrarex.android.gesture;

import ralrarex.android.util.BitUtil;

public class GestureTarget {
	public GestureHandler layer;
	public TargetConfig event;
	public int row;
	public int left;
	public int top;
	public int width;
	public int height;
	public int column;
	public int sortX;
	public int sortY;
	public int sortZ;
	protected boolean active;

	public GestureTarget() {
		reset();
	}

    public static long createKey(int row, int column) {
		return BitUtil.joinInts(row, column);
	}

	/**
	 * After a reset, row is -1 and both sort keys are Integer.MAX_VALUE, while column and the
	 * rectangle are 0.
	 */
	public void reset() {
		sortY = Integer.MAX_VALUE;
		sortX = Integer.MAX_VALUE;
		layer = null;
		row = -1;
		left = 0;
		top = 0;
		width = 0;
		height = 0;
		column = 0;
		event = null;
		sortX = Integer.MAX_VALUE;
		sortY = Integer.MAX_VALUE;
		sortZ = 0;
		active = false;
	}

	public void setSortKey(int x, int y) {
		sortX = x;
		sortY = y;
	}

	public void setPosition(int x, int y) {
		setSortKey(x, y);
	}

	public void setSortKeyWithZ(int x, int y, int z) {
		sortX = x;
		sortY = y;
		sortZ = z;
	}

	public boolean hasFlag(int flag) {
		// A target without a config counts as having no flags, so every hasFlag test on it is
		// false.
		int current = (this.event != null ? this.event.type : 0);
		return (current & flag) != 0;
	}

	public long getKey() {
		return createKey(this.row, this.column);
	}

    /**
     * The checks run in order, so the highest of the 8, 4 and 2 bits wins. Type 6 (bits 2 and 4)
     * gives 2, type 2 alone gives 0, and no config or none of these bits gives the default of 1.
     */
    public int getPriority() {
		int priority = 1;

		if (this.event != null) {
			if ((this.event.type & 2) != 0)
				priority = 0;
			if ((this.event.type & 4) != 0)
				priority = 2;
			if ((this.event.type & 8) != 0)
				priority = 3;
		}
		return priority;
	}
}
