/*
 * Float helpers for fixed-point conversion, sine of an angle in degrees, and square root.
 */
package ralrarex.android.math;

public class MathUtil {
	public static int toFixed(float f) {
		// Values scale by 4096, so 1.5 becomes 6144 and the cast truncates toward zero; NaN passes
		// this range test and is caught by the next one.
		if (f * (float)4096 > (float)2147483647
				|| f * (float)4096 < -(float)2147483647)
			throw new IllegalArgumentException();
		if (Float.isNaN(f) || f == Float.POSITIVE_INFINITY || f == Float.NEGATIVE_INFINITY)
			throw new IllegalArgumentException();
		return (int)(f * (float)4096);
	}
	public static float sinDegrees(float d) {
		return (float)Math.sin(Math.toRadians(d));
	}
	public static float squareRoot(float f) {
		return (float)Math.sqrt(f);
	}
}
