/*
 * Static geometry helpers for collision tests: integer power and square root, point-in-rectangle
 * and rectangle overlap on int coordinates, and a point-in-triangle test on the XZ plane. The
 * methods keep no state and do not call one another.
 */
package ralrarex.android.collision;

import ralrarex.android.math.Vector3;

public class CollisionUtil {
    private static int[] scratchInts = new int[2];
    private static float[] scratchFloats = new float[2];
    private static float[] scratchFloats3 = new float[3];
    private static float[] scratchPair = new float[2];
    private static Vector3 origin = new Vector3(0, 0, 0);
    private static Vector3 tmpPoint = new Vector3();
    private static Vector3[] tmpPoints = new Vector3[] { new Vector3(), new Vector3() };
    /**
     * 二つのベクトルの内積を求める
     * @param ax
     * @param ay
     * @param bx
     * @param by
     */
    static public final float dotProduct(float ax, float ay, float bx, float by) {
    	return ax * bx + ay * by;
    }
    /**
     * 乗算結果を求める
     * @param i1
     * @param pow
     * @return
     */
    static public final int power(int i1, int pow) {
	    // A pow of zero or below yields 1; otherwise the loop multiplies pow-1 more times, so
	    // power(3, 2) starts at 3 and ends at 9. Results past the int range wrap around.
	    int t = pow > 0 ? i1 : 1;
	    for(int i = 1; i < pow; ++i)
	    	t *= i1;
	    return t;
    }
    /**
     * 整数の平方根を求める（線形探索の後にニュートン法で補正）
     */
    static public final long integerSqrt(long ii) {
		long l3 = 0;
	    if (ii != 0)
	    {
			// Steps up to the first l3 with l3*l3 >= ii. Then ten Newton steps and a final
			// check settle on the floor: for 10, 4 goes to 3 and stays at 3.
			do {
				l3++;
			}
			while (l3 * l3 < ii);
			for (int i = 0; i < 10; i++)
				l3 = (l3 + ii / l3) / 2;
			if (l3 * l3 > ii)
				l3--;
	    }
	    return l3;
    }

    static public final boolean pointInRect(int i1, int i2, int i3, int i4, int i5, int i6)
    {
    	// Point (i1, i2) is tested against a rectangle at (i3, i4) of width i5 and height i6;
    	// every comparison is strict, so a point on an edge is outside.
    	return i3 < i1 && i1 < i3 + i5 && i4 < i2 && i2 < i4 + i6;
    }

    static public final boolean rectsIntersect(int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8)
    {
    	// Rectangles are given as x, y, width, height; comparisons are inclusive, so rectangles
    	// that only touch at an edge count as intersecting.
    	return i1 <= i5 + i7 && i2 <= i6 + i8 && i1 + i3 >= i5 && i2 + i4 >= i6;
    }

	/**
	 * Y is dropped from each vertex taken relative to p, and the three 2D cross products give p's
	 * side of each edge; p is inside or on an edge when all share a sign, for either winding.
	 */
	static public final boolean isPointInTriangle(Vector3 p, Vector3 a, Vector3 b, Vector3 c) {
	    Vector3 v0 = new Vector3(a.getX() - p.getX(), 0, a.getZ() - p.getZ());
	    Vector3 v1 = new Vector3(b.getX() - p.getX(), 0, b.getZ() - p.getZ());
	    Vector3 v2 = new Vector3(c.getX() - p.getX(), 0, c.getZ() - p.getZ());
	    
	    float cro_v0v1 = (v0.getX() * v1.getZ() - v1.getX() * v0.getZ());
	    float cro_v1v2 = (v1.getX() * v2.getZ() - v1.getZ() * v2.getX());
	    float cro_v2v0 = (v2.getX() * v0.getZ() - v0.getX() * v2.getZ());
	    return (cro_v0v1 >= 0 && cro_v1v2 >= 0 && cro_v2v0 >= 0) || (cro_v0v1 <= 0 && cro_v1v2 <= 0 && cro_v2v0 <= 0);
	}	
}
