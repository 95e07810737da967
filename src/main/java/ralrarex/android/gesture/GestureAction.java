/*
 * Holds one touch event: a type code, the current pointer and pointer-down positions, the target
 * hit, and two int grids. reset clears every scalar and zeroes both grids in place, so allocated
 * grids are kept for reuse. isValid accepts only the type codes that isDispatchable lists, and
 * toString labels a type with the same numeric codes.
 */
package ralrarex.android.gesture;

public class GestureAction {
	public int type;
	public int pointerIndex;
	public int pointerX;
	public int pointerY;
	public int downX;
	public int downY;
	public GestureTarget target;
	public int[][] touchMap;
	public int[][] cellMap;

	public GestureAction() {
		reset();
	}

    /**
     * Returns true for the codes toString labels DOWN, ENTER, MOVE, DRAG, GRID_DRAG and CELL_DRAG,
     * and false for UP, LEAVE, CLICK, LOST, CANCEL, ON and any unlisted code.
     */
    public static boolean isDispatchable(int touchType) {
		switch (touchType) {
			case 0:
			case 2:
			case 4:
			case 7:
			case 8:
			case 9:
				return true;
			default:
				return false;
		}
	}

	public void reset() {
		this.target = null;
		this.type = 0;
		this.pointerX = 0;
		this.pointerY = 0;
		this.downX = 0;
		this.downY = 0;
		this.pointerIndex = 0;
		// The grids stay allocated and only their cells are zeroed; a null grid is skipped, and
		// rows of different lengths are each walked to their own length.
		if (this.touchMap != null) {
			for (int i = 0; i < this.touchMap.length; i++) {
				for (int j = 0; j < this.touchMap[i].length; j++)
					this.touchMap[i][j] = 0;
			}
		}
		if (this.cellMap != null) {
			for (int i = 0; i < this.cellMap.length; i++) {
				for (int j = 0; j < this.cellMap[i].length; j++)
					this.cellMap[i][j] = 0;
			}
		}
	}

	public boolean isValid() {
		return isDispatchable(this.type);
	}

	@Override
	public String toString() {
		String text;
		// Without a target there is no row or column to print, so only the object identity and a
		// null component are shown.
		if (this.target == null) {
			text = super.toString() + ":component=" + null;
		} else
			text = "TouchEvent:"
					+ (this.type == 0 ? "TYPE_DOWN"
							: this.type == 1 ? "TYPE_UP"
									: this.type == 2 ? "TYPE_ENTER"
											: this.type == 3 ? "TYPE_LEAVE"
													: this.type == 4 ? "TYPE_MOVE"
															: this.type == 5 ? "TYPE_CLICK"
																	: this.type == 6 ? "TYPE_LOST"
																			: this.type == 7 ? "TYPE_DRAG"
																					: this.type == 8 ? "TYPE_GRID_DRAG"
																							: this.type == 9 ? "TYPE_CELL_DRAG"
																									: this.type == 10 ? "TYPE_CANCEL"
																											: this.type == 13 ? "TYPE_ON"
																													: "NONE["
																															+ this.type
																															+ "]") + " ("
					+ this.target.row + "," + this.target.column + ")";
		return text;
	}
}
