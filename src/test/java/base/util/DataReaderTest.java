/*
 * Checks DataReader, which reads typed fields one at a time. It splits a string on tabs by default
 * or on a separator that is passed in, and it can also take an array whose elements are the
 * fields. In arrays the ints are comma-separated, and a matrix's rows are split by semicolons.
 * Empty or missing fields read as 0, "" or empty arrays, and readNested turns the next field into
 * a reader of its own.
 */
package base.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataReaderTest {
    @Test
    public void readsEachFieldKindInOrder() {
        // Seven tab-separated fields, consumed in order by the seven reads below.
        DataReader r = new DataReader("7\t-3\tname\t12345678901\t1,2,3\t1,2;3\ta;b");
        assertEquals(7, r.readInt());
        assertEquals(-3, r.readByte());
        assertEquals("name", r.readString());
        // 12345678901 exceeds the int range, so readLong must parse the whole value.
        assertEquals(12345678901L, r.readLong());
        assertArrayEquals(new int[] {1, 2, 3}, r.readIntArray());
        // "1,2;3" splits on ';' into rows and on ',' into values: {1,2} and {3}.
        int[][] m = r.readIntMatrix();
        assertArrayEquals(new int[] {1, 2}, m[0]);
        assertArrayEquals(new int[] {3}, m[1]);
        assertArrayEquals(new String[] {"a", "b"}, r.readStringArray());
    }

    @Test
    public void emptyAndMissingFieldsReadAsZeroEmptyOrNone() {
        // Three fields: "5", then two empty ones. Reads past the end also give defaults rather
        // than failing.
        DataReader r = new DataReader("5\t\t");
        assertEquals(5, r.readInt());
        assertEquals(0, r.readInt());
        assertEquals(0, r.readIntArray().length);
        assertEquals("", r.readString());
        assertEquals(0L, r.readLong());
        assertEquals(0, r.readIntMatrix().length);
        assertEquals(0, r.readStringArray().length);
        assertEquals(0, r.readStrings("|").length);
    }

    @Test
    public void nestedRecordsSplitOnTheirOwnSeparators() {
        // Competition rounds: weight&bonus&penalty&extra|...
        DataReader competition = new DataReader("1\t10&2&3&4|20&5");
        competition.readInt();
        // readStrings splits one field on '|' without parsing it, leaving "10&2&3&4" and "20&5".
        String[] rounds = competition.readStrings("|");
        assertEquals(2, rounds.length);
        DataReader second = new DataReader(rounds[1], "&");
        assertEquals(20, second.readInt());
        assertEquals(5, second.readInt());
        // The second round has only two values, so a third read gives 0.
        assertEquals(0, second.readInt());
        // Hero skills: name&gain&slot&category&minLevel&maxLevel
        DataReader skill = new DataReader("Knife&3&1&2&0&4", "&");
        assertEquals("Knife", skill.readString());
        assertEquals(3, skill.readInt());
    }

    @Test
    public void linesAreFieldsAndReadNestedReadsALineAsARecord() {
        // Each array element is one field, so the tab inside "5\t6" is kept as text.
        DataReader level = new DataReader(new String[] {"4,2,1", "3", "5\t6"});
        assertArrayEquals(new int[] {4, 2, 1}, level.readNested().readIntArray());
        assertEquals(3, level.readInt());
        assertEquals("5\t6", level.readString());
        // With "\n" as separator each line is a field; readNested then reads that line split on
        // tabs.
        DataReader stage = new DataReader("2\n1\t9\t0\t1\t1,2,3,4", "\n");
        assertEquals(2, stage.readInt());
        DataReader squad = stage.readNested();
        assertEquals(1, squad.readInt());
        assertEquals(9, squad.readInt());
        squad.readInt();
        assertEquals(1, squad.readByte());
        assertArrayEquals(new int[] {1, 2, 3, 4}, squad.readIntMatrix()[0]);
    }
}
