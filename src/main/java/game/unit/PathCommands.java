/*
 * Static factories that each return a new int array holding a command code followed by that
 * command's arguments, each method using a distinct code from 0 to 13.
 */
package game.unit;

public class PathCommands {

	public static int[] wait(int frames) {
		return new int[]{
			0, frames
		};
	}

	public static int[] moveLine(int vx, int vy) {
		return new int[]{
			3, vx, vy
		};
	}

	public static int[] moveTo(int x) {
		return new int[]{
			1, x
		};
	}

	public static int[] turn(int mode, int index) {
		return new int[]{
			4, mode, index
		};
	}

	public static int[] stop(int index) {
		return new int[]{
			2, index
		};
	}

	public static int[] jump(int height, int distance) {
		return new int[]{
			6, height, distance
		};
	}

	public static int[] setFacing(int lvIndex) {
		return new int[]{
			5, lvIndex
		};
	}

	public static int[] setSpeed(int speed, int duration) {
		return new int[]{
			8, speed, duration
		};
	}

	public static int[] pulse(int duration) {
		return new int[]{
			7, duration
		};
	}

	public static int[] lookAt(int dx, int dy) {
		return new int[]{
			9, dx, dy
		};
	}

	/**
	 * Codes 12 and 13, from exit and reset, have no case in MovingEntity.processQueue, which
	 * returns 0 for them.
	 */
	public static int[] exit(int tx) {
		return new int[]{
			12, tx
		};
	}

	public static int[] setBlock(int ty, int state) {
		return new int[]{
			10, ty, state
		};
	}

	public static int[] reset(int dx) {
		return new int[]{
			13, dx
		};
	}

	public static int[] waitAtTile(int tx, int ty) {
		return new int[]{
			11, tx, ty
		};
	}
}
