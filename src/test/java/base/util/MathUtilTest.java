/*
 * Checks MathUtil helpers: random values within their bounds, whole-number percentages, index
 * checks on arrays, vectors and grids, and int arrays and matrices written to and read back from
 * byte streams with a length prefix.
 */
package base.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class MathUtilTest {
    @Test
    public void randomValuesStayInTheirRanges() {
        // 500 draws exercise the bounds of each range many times.
        for (int i = 0; i < 500; i++) {
            int n = MathUtil.randomInt(3);
            assertTrue(n >= 0 && n < 3);
            int r = MathUtil.randomRange(-2, 4);
            assertTrue(r >= -2 && r <= 4);
            // randomScale(200, 90, 110) scales by 90 to 110 percent: 180 to 220.
            int s = MathUtil.randomScale(200, 90, 110);
            assertTrue(s >= 180 && s <= 220);
        }
        int[] order = MathUtil.shuffledIndices(6);
        // Once sorted, the shuffle must equal 0..5, so every index appears exactly once.
        Arrays.sort(order);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, order);
    }

    @Test
    public void percentOfIsPartTimesHundredOverWhole() {
        // 30 * 100 / 40 = 75; 5 * 100 / 2 = 250; a zero whole gives 0 instead of throwing.
        assertEquals(75, MathUtil.percentOf(30, 40));
        assertEquals(250, MathUtil.percentOf(5L, 2L));
        assertEquals(0, MathUtil.percentOf(5, 0));
    }

    @Test
    public void indexChecksAcceptOnlyExistingIndices() {
        assertTrue(MathUtil.isValidIndex(new int[2], 1));
        assertFalse(MathUtil.isValidIndex(new int[2], 2));
        assertFalse(MathUtil.isValidIndex(new String[2], -1));
        assertFalse(MathUtil.isValidIndex((Object[])null, 0));
        assertTrue(MathUtil.isValidIndex(new Vector<Object>(Arrays.asList("a")), 0));
        String[][] grid = new String[2][3]; // grid[row][col]
        // grid has 2 rows of 3, so (2, 1) is valid only if the first index is the column and the
        // second the row; (1, 2) asks for row 2, which is out of range.
        assertTrue(MathUtil.isValidIndex(grid, 2, 1));
        assertFalse(MathUtil.isValidIndex(grid, 1, 2));
        // The upper bound is inclusive: 3 lies in 1..3.
        assertTrue(MathUtil.inRange(1, 3, 3));
        assertFalse(MathUtil.inRange(1, 3, 4));
    }

    @Test
    public void intArraysRoundTripWithALengthPrefix() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MathUtil.writeIntArray(out, new int[] {5, -1});
        MathUtil.writeIntMatrix(out, new int[][] {{1}, {}});
        byte[] bytes = out.toByteArray();
        // The length comes first as four bytes with the low byte last, so the count 2 sits in
        // bytes[3].
        assertEquals(2, bytes[3]);
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        assertArrayEquals(new int[] {5, -1}, MathUtil.readIntArray(in));
        int[][] m = MathUtil.readIntMatrix(in);
        assertArrayEquals(new int[] {1}, m[0]);
        assertEquals(0, m[1].length);
        // -1 shows that the reads consumed every written byte.
        assertEquals(-1, in.read());
    }
}
