/*
 * Holds the same five fields as ArrayRecord but keeps ints, longs and strings in Protected
 * wrappers. It writes them in the same sectioned layout as ArrayRecord.writeTo, so its toBytes
 * output has the header structure ArrayRecord.readFrom expects. There are two setter families:
 * setInts, setLongs and setStrings wrap plain arrays in new wrappers, while the Wrappers setters
 * take existing wrapper arrays, which the copy constructor uses.
 */
package ralrarex.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TypedRecord
{
    public TypedRecord[] children;

    /**
     * Elements are read through getInt while writing, so each write passes through the tamper
     * check.
     */
    public ProtectedInt[] ints;

    public ProtectedLong[] longs;

    /**
     * Entries may be null; writeSection writes a null entry as a zero-length block.
     */
    public ProtectedString[] strings;

    public byte[][] byteArrays;

    public TypedRecord()
    {
        // nop
    }

    /**
     * コンストラクタ・コピー
     */
    public TypedRecord(TypedRecord src)
    {
        // A null source yields an empty record, so setChildren turns a null child into an empty
        // one.
        if (src == null) {

        } else {
            // The copy shares the ProtectedInt and ProtectedLong objects with src, since only
            // those arrays are copied, but it gets fresh ProtectedString instances and deep-copied
            // byte arrays and children.
            setIntWrappers(src.ints);
            setLongWrappers(src.longs);
            setStringWrappers(src.strings);
            setByteArrays(src.byteArrays);
            setChildren(src.children);
        }
    }

    /**
     * コンストラクタ
     */
    public TypedRecord(TypedRecord[] children_, int[] ints_, long[] longs_,
        String[] strings_, byte[][] byteArrays_)
    {
        setInts(ints_);
        setLongs(longs_);
        setStrings(strings_);
        setByteArrays(byteArrays_);
        setChildren(children_);
    }

    /**
     * Must match the number of type constants, since writeTo emits sections 0 to
     * getFieldCount()-1.
     */
    public int getFieldCount()
    {
        return 5;
    }

    static final int CHILDREN = 0;

    static final int INTS = 1;

    static final int LONGS = 2;

    static final int STRINGS = 3;

    static final int BYTEARRAYS = 4;

    /**
     * A null field or an unknown type counts as zero, giving an empty section with just its 8-byte
     * header.
     */
    public int sizeOf(int type)
    {
        if (type == CHILDREN && children != null) {
            return children.length;
        }
        if (type == INTS && ints != null) {
            return ints.length;
        }
        if (type == LONGS && longs != null) {
            return longs.length;
        }
        if (type == STRINGS && strings != null) {
            return strings.length;
        }
        if (type == BYTEARRAYS && byteArrays != null) {
            return byteArrays.length;
        }
        return 0;
    }

    /**
     * An empty record takes 4 + 5×8 = 44 bytes; setting ints to a single value adds 4 payload
     * bytes, giving 48.
     */
    public final void writeTo(OutputStream out) throws IOException
    {
        int len = getFieldCount();
        Streams.writeInt(out, len);

        for (int t = 0; t < len; t++) {
            int size = sizeOf(t);

            Streams.writeInt(out, t);
            Streams.writeInt(out, size);
            // The count written from sizeOf must equal what writeSection emits for that type,
            // otherwise a reader loses its place in the stream.
            writeSection(out, t);
        }
    }

    protected void writeSection(OutputStream out, int t) throws IOException
    {
        if (t == CHILDREN) {
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    // Each child is embedded as its own full image behind a 4-byte length.
                    byte[] elemData = children[i].toBytes();
                    Streams.writeBytesWithLength(out, elemData,true);
                }
            }
        } else if (t == INTS) {
            if (ints != null) {
                for (int i = 0; i < ints.length; i++) {
                    Streams.writeInt(out, ints[i].getInt());
                }
            }
        } else if (t == LONGS) {
            if (longs != null) {
                for (int i = 0; i < longs.length; i++) {
                    Streams.writeLong(out, longs[i].getLong());
                }
            }
        } else if (t == STRINGS) {
            if (strings != null) {
                for (int i = 0; i < strings.length; i++) {
                    // Each string is read through getString and its tamper check; a null entry
                    // becomes an empty block, which keeps the element count in step with sizeOf.
                    byte[] value = strings[i] != null ? strings[i].getBytes2() : new byte[0];
                    Streams.writeBytesWithLength(out, value,true);
                }
            }
        } else if (t == BYTEARRAYS) {
            if (byteArrays != null) {
                for (int i = 0; i < byteArrays.length; i++) {
                    Streams.writeBytesWithLength(out, byteArrays[i],true);
                }
            }
        }
    }

    /**
     * Wraps each int in a new ProtectedInt, each with its own noise.
     */
    public final void setInts(int[] array)
    {
        ints = null;
        if (array != null) {
            ints = new ProtectedInt[array.length];
            for (int i = 0; i < array.length; i++) {
                ints[i] = new ProtectedInt(array[i]);
            }
        }
    }

    public final void setLongs(long[] array)
    {
        longs = null;
        if (array != null) {
            longs = new ProtectedLong[array.length];
            for (int i = 0; i < longs.length; i++) {
                longs[i] = new ProtectedLong(array[i]);
            }
        }
    }

    public final void setStrings(String[] array)
    {
        strings = null;
        if (array != null) {
            strings = new ProtectedString[array.length];
            for (int i = 0; i < strings.length; i++) {
                // of keeps null entries null instead of wrapping them.
                strings[i] = ProtectedString.of(array[i]);
            }
        }
    }

    /**
     * Copies only the array, so this record and the caller's array share the same wrapper objects.
     */
    public final void setIntWrappers(ProtectedInt[] array)
    {
        ints = null;
        if (array != null) {
            ints = new ProtectedInt[array.length];
            System.arraycopy(array, 0, ints, 0, ints.length);
        }
    }

    public final void setLongWrappers(ProtectedLong[] array)
    {
        longs = null;
        if (array != null) {
            longs = new ProtectedLong[array.length];
            System.arraycopy(array, 0, longs, 0, longs.length);
        }
    }

    public final void setChildren(TypedRecord[] array)
    {
        children = null;
        if (array != null) {
            children = new TypedRecord[array.length];
            for (int i = 0; i < children.length; i++) {
                children[i] = new TypedRecord(array[i]);
            }
        }
    }

    /**
     * Unlike the int and long variants, each string gets a new instance via ProtectedString.copy.
     */
    public final void setStringWrappers(ProtectedString[] array)
    {
        strings = null;
        if (array != null) {
            strings = new ProtectedString[array.length];
            ProtectedString.copy(array, 0, strings, 0, strings.length);
        }
    }

    /**
     * Inner arrays are copied too, so every inner array must be non-null.
     */
    public final void setByteArrays(byte[][] array)
    {
        byteArrays = null;
        if (array != null) {
            byteArrays = new byte[array.length][];
            for (int i = 0; i < byteArrays.length; i++) {
                byteArrays[i] = new byte[array[i].length];
                System.arraycopy(array[i], 0, byteArrays[i], 0, byteArrays[i].length);
            }
        }
    }

    /**
     * The output is the image a parent's CHILDREN section embeds.
     */
    public final byte[] toBytes() throws IOException
    {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            writeTo(baos);

            return baos.toByteArray();
        } finally {
            if (baos != null) {
                baos.close();
            }
        }
    }

}
