/*
 * Pooled configuration objects for gesture targets. Each static factory takes an entry from the
 * shared pool through acquire, which resets it and marks it in use, and SurfaceManager.drawAll
 * marks every entry free again at the start of each pass. The setters return this so that calls
 * can be chained after a factory.
 */
package ralrarex.android.gesture;

import ralrarex.android.util.ObjectList;

public class TargetConfig {
	/**
	 * Shared by every caller. The code shown only appends to it, so its size is the largest number
	 * of configs held at once.
	 */
	public static ObjectList<TargetConfig> pool = new ObjectList<>();
	public int type;
	public int pointX;
	public int pointY;
	public int[] coords;
	public int[] values;
	public int[] rect;
	public int flags;
	public int[] array;
	protected boolean inUse;

	public TargetConfig() {
		reset();
	}

    public static TargetConfig obtainType(int type) {
		TargetConfig target = acquire();
		target.type = type;
		return target;
	}

    public static TargetConfig obtainPoint(int offsetX, int offsetY) {
		return obtainPointWithType(offsetX, offsetY, 0);
	}

	public static TargetConfig obtainPointWithType(int x, int y, int type) {
		TargetConfig target = acquire();
		target.pointX = x;
		target.pointY = y;
		target.type = type;
		return target;
	}

	public static TargetConfig obtainRect(int width, int height, int left, int top, int right, int bottom) {
		return obtainRectWithType(width, height, left, top, right, bottom,
				0);
	}

	public static TargetConfig obtainRectWithType(int width, int height, int left, int top, int right, int bottom, int type) {
		TargetConfig target = acquire();
		// The array order is width, height, left, top, right, bottom.
		target.coords = new int[] { width, height, left, top, right, bottom };
		target.type = type;
		return target;
	}

	public static TargetConfig obtainValues(int[] values) {
		TargetConfig target = acquire();
		// Stores the caller's array itself, so later changes to that array are visible through
		// this config.
		target.values = values;
		return target;
	}

    /**
     * Scans for the first entry not in use and resets it, so no fields from its earlier use
     * remain; if none is free, a new entry is appended. With a pool of [in use, free, in use],
     * index 1 is returned. inUse is set after reset because reset clears it.
     */
    public static TargetConfig acquire() {
		TargetConfig target = null;

		int i = 0;
		while (true) {
			if (i < pool.count()) {
				if (!pool.get(i).inUse) {
					target = pool.get(i);
					target.reset();
					break;
				}
				i++;
				continue;
			}
			break;
		}

		if (target == null)
			pool.append(target = new TargetConfig());
		target.inUse = true;
		return target;
	}

    public TargetConfig setRect(int width, int height, int left, int top) {
		this.rect = new int[] { width, height, left, top };
		return this;
	}

	/**
	 * Because reset also clears inUse, resetting a config that is still held lets the next acquire
	 * hand it out again.
	 */
	public void reset() {
		this.type = 0;
		this.pointX = 0;
		this.pointY = 0;
		this.coords = null;
		this.values = null;
		this.rect = null;
		this.flags = 0;
		this.array = null;
		inUse = false;
	}

	public TargetConfig setType(int i) {
		this.type = i;
		return this;
	}

	public TargetConfig setValues(int[] values) {
		this.values = values;
		return this;
	}

	// Other names the screens use for acquire, obtainType, setRect and setType.
	public static TargetConfig create() {
		return acquire();
	}

	public static TargetConfig defaults() {
		return acquire();
	}

	public static TargetConfig create(int type) {
		return obtainType(type);
	}

	public static TargetConfig of(int type) {
		return obtainType(type);
	}

	public TargetConfig withMargin(int width, int height, int left, int top) {
		return setRect(width, height, left, top);
	}

	public TargetConfig withBounds(int width, int height, int left, int top) {
		return setRect(width, height, left, top);
	}

	public TargetConfig withFlags(int type) {
		return setType(type);
	}

	public TargetConfig setSingleValue(int value) {
		this.array = new int[] { value };
		return this;
	}

	public TargetConfig setArrayValues(int[] values) {
		this.array = values;
		return this;
	}
}
