package base.util;

/**
 * Reads the fields of one record, one field per call, in order.
 *
 * Record text format (the tables under scr.inf, level cells, stage tiles):
 * <ul>
 * <li>One record is one line; its fields are separated by TAB.</li>
 * <li>int, byte, long: decimal ({@link #readInt}, {@link #readByte}, {@link #readLong}).</li>
 * <li>String: the field as it stands, with no TAB or newline ({@link #readString}).</li>
 * <li>int[]: values separated by ',', e.g. {@code 3,0,12} ({@link #readIntArray}).</li>
 * <li>int[][]: rows separated by ';', values by ',', e.g. {@code 1,2;3,4} ({@link #readIntMatrix});
 *     an empty row between two ';' is a row of length 0.</li>
 * <li>String[]: elements separated by ';', e.g. {@code first;second} ({@link #readStringArray}).</li>
 * <li>{@link #readStrings(String)} splits one field on the separator the caller gives, e.g.
 *     {@code 1&2&3&4|5&6&7&8} read with "|" and each part read with {@code new DataReader(part, "&")}.</li>
 * <li>An empty field is 0, "" or an empty array. Fields past the end of the record (lines are
 *     trimmed, so empty trailing fields vanish) read the same way.</li>
 * </ul>
 * Other sources: {@code DataReader(text, sep)} takes the fields of a text split on sep (e.g. "\n":
 * one field per line, "&": an inline record); {@code DataReader(String[])} takes each element as one
 * field. {@link #readNested} reads the next field as a record of its own (TAB-separated).
 */
public class DataReader {
    public static final String FIELD_SEPARATOR = "\t";

    private final String[] fields;
    private int pos;

    public DataReader(String line) {
        this(line, FIELD_SEPARATOR);
    }

    public DataReader(String text, String sep) {
        this(split(text, sep));
    }

    public DataReader(String[] fields) {
        this.fields = fields;
    }

    /** Splits text on sep, keeping empty parts; an empty text gives no parts. */
    private static String[] split(String text, String sep) {
        if (text == null || text.length() == 0) {
            return new String[0];
        }
        java.util.Vector<String> parts = new java.util.Vector<String>();
        int start = 0;
        int end;
        while ((end = text.indexOf(sep, start)) >= 0) {
            parts.add(text.substring(start, end));
            start = end + sep.length();
        }
        parts.add(text.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    /** The next field, or "" past the end. */
    public String readString() {
        return pos < fields.length ? fields[pos++] : "";
    }

    public int readInt() {
        String s = readString().trim();
        return s.length() == 0 ? 0 : Integer.parseInt(s);
    }

    public byte readByte() {
        return (byte) readInt();
    }

    public long readLong() {
        String s = readString().trim();
        return s.length() == 0 ? 0L : Long.parseLong(s);
    }

    public int[] readIntArray() {
        return toInts(readString());
    }

    public int[][] readIntMatrix() {
        String[] rows = split(readString(), ";");
        int[][] result = new int[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            result[i] = toInts(rows[i]);
        }
        return result;
    }

    public String[] readStringArray() {
        return readStrings(";");
    }

    /** The next field split on sep. */
    public String[] readStrings(String sep) {
        return split(readString(), sep);
    }

    /** The next field as a TAB-separated record of its own. */
    public DataReader readNested() {
        return new DataReader(readString());
    }

    private static int[] toInts(String field) {
        String[] parts = split(field.trim(), ",");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String s = parts[i].trim();
            result[i] = s.length() == 0 ? 0 : Integer.parseInt(s);
        }
        return result;
    }
}
