/*
 * Holds five parallel arrays (child records, ints, longs, strings and byte arrays) and converts
 * them to and from a sectioned binary form. writeTo emits a section count and then one section per
 * field, each tagged with its type code and element count. readFrom reverses this by handing each
 * section to readSection. Child records nest by writing their own complete toBytes image as a
 * length-prefixed block. The setters and the copy constructor give each array fresh storage, and
 * children are copied recursively, so a copy shares no child records with its source.
 */
package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ArrayRecord
{
    /**
     * Nested records, each serialized as its own length-prefixed toBytes image under the CHILDREN
     * section.
     */
    public ArrayRecord[] children;

    public int[] ints;

    public long[] longs;

    /**
     * Encoded with String.getBytes on write and decoded with TextUtil.decodeText on read.
     */
    public String[] strings;

    public byte[][] byteArrays;

    // デフォルトのコンストラクタ（引数なし）
    public ArrayRecord()
    {
        // nop
    }

    /**
     * コンストラクタ
     */
    public ArrayRecord(ArrayRecord record)
    {
        // A null source leaves every field null, giving an empty record; setChildren relies on
        // this to turn a null child into an empty one.
        if (record == null) {

        } else {
            setInts(record.ints);
            setLongs(record.longs);
            setStrings(record.strings);
            setByteArrays(record.byteArrays);
            setChildren(record.children);
        }
    }

    /**
     * コンストラクタ
     */
    public ArrayRecord(ArrayRecord[] children_, int[] ints_, long[] longs_,
        String[] strings_, byte[][] byteArrays_)
    {
        setInts(ints_);
        setLongs(longs_);
        setStrings(strings_);
        setByteArrays(byteArrays_);
        setChildren(children_);
    }

    /**
     * Number of sections writeTo emits; they are numbered 0 to getFieldCount()-1 and must line up
     * with the type constants below.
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
     * Element count written in a section header; a null array or an unknown type counts as zero,
     * so an absent field serializes as an empty section.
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
     * Reads the section count, then for each section its type code and element count, and lets
     * readSection consume the payload; each section carries its own type, so the order of sections
     * does not matter.
     */
    public final void readFrom(InputStream in) throws IOException
    {
        int len = Streams.readInt(in);
        for (int i = 0; i < len; i++) {
            int type = Streams.readInt(in);
            int size = Streams.readInt(in);

            readSection(in, type, size, null);
        }
    }

    protected void readSection(InputStream in, int type, int c, byte[] buf)
        throws IOException
    {
        // Each branch first reads all c elements into a list, so the stream is consumed even when
        // the existing array is too short, and then stores them. A null field gets a new array of
        // length c, but an existing array is reused as is: extra values read are dropped and
        // surplus old slots keep their contents. For example, ints of length 3 read with c=2 ends
        // with the two new values followed by the old third value.
        ArrayRecord element;
        if (type == CHILDREN) {
            ArrayRecord[] current = children;
            List<ArrayRecord> values = new ArrayList<ArrayRecord>();
            for (int i = 0; i < c; i++) {
                // Each new child starts as a copy of the existing child at the same index, if
                // there is one, and the decoded bytes are then read over it.
                element = new ArrayRecord(current == null || i >= current.length ? null : current[i]);
                // Nested child data is a 4-byte length followed by that many bytes, as
                // writeSection writes it.
                byte[] elemData = (byte[]) Streams.readBlock(in,true);

                element.readFromBytes(elemData);
                values.add(element);
            }
            if (children == null) {
                children = new ArrayRecord[c];
            }
            for (int i = 0; i < values.size(); i++) {
                if (!(i < 0) && i < children.length) {
                    children[i] = values.get(i);
                }
            }
        } else if (type == INTS) {
            List<Integer> values = new ArrayList<Integer>();
            for (int i = 0; i < c; i++) {
                values.add(Streams.readInt(in));
            }
            if (ints == null) {
                ints = new int[c];
            }
            for (int i = 0; i < values.size(); i++) {
                if (!(i < 0) && i < ints.length) {
                    ints[i] = values.get(i);
                }
            }
        } else if (type == LONGS) {
            List<Long> values = new ArrayList<Long>();
            for (int i = 0; i < c; i++) {
                values.add(Streams.readLong(in));
            }
            if (longs == null) {
                longs = new long[c];
            }
            for (int i = 0; i < values.size(); i++) {
                if (!(i < 0) && i < longs.length) {
                    longs[i] = values.get(i);
                }
            }
        } else if (type == STRINGS) {
            List<byte[]> values = new ArrayList<byte[]>();
            for (int i = 0; i < c; i++) {
                values.add((byte[]) Streams.readBlock(in,true));
            }
            if (strings == null) {
                strings = new String[c];
            }
            for (int i = 0; i < values.size(); i++) {
                if (!(i < 0) && i < strings.length) {
                    strings[i] = TextUtil.decodeText(values.get(i));
                }
            }
        } else if (type == BYTEARRAYS) {
            List<byte[]> values = new ArrayList<byte[]>();
            for (int i = 0; i < c; i++) {
                values.add((byte[]) Streams.readBlock(in,true));
            }
            if (byteArrays == null) {
                byteArrays = new byte[c][];
            }
            for (int i = 0; i < values.size(); i++) {
                if (!(i < 0) && i < byteArrays.length) {
                    byteArrays[i] = values.get(i);
                }
            }
        }
    }

    /**
     * Layout is a 4-byte section count, then for each section a 4-byte type, a 4-byte element
     * count and the elements. An empty record therefore takes 4 + 5×8 = 44 bytes, and setting ints
     * to {1, 2} adds 8 payload bytes for 52.
     */
    public final void writeTo(OutputStream out) throws IOException
    {
        int len = getFieldCount();
        Streams.writeInt(out, len);
        for (int t = 0; t < len; t++) {
            int size = sizeOf(t);

            Streams.writeInt(out, t);
            Streams.writeInt(out, size);
            // The header count from sizeOf must equal the number of elements writeSection emits,
            // or readSection will misparse everything after this section.
            writeSection(out, t);
        }
    }

    protected void writeSection(OutputStream out, int t) throws IOException
    {
        if (t == CHILDREN) {
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    // The child's complete image, with its own 44-byte minimum of headers, is
                    // embedded behind a length prefix so readSection can hand it to readFromBytes.
                    byte[] elemData = children[i].toBytes();
                    Streams.writeBytesWithLength(out, elemData,true);
                }
            }
        } else if (t == INTS) {
            if (ints != null) {
                for (int i = 0; i < ints.length; i++) {
                    Streams.writeInt(out, ints[i]);
                }
            }
        } else if (t == LONGS) {
            if (longs != null) {
                for (int i = 0; i < longs.length; i++) {
                    Streams.writeLong(out, longs[i]);
                }
            }
        } else if (t == STRINGS) {
            if (strings != null) {
                for (int i = 0; i < strings.length; i++) {
                    // Uses the platform default charset, while reading goes through
                    // TextUtil.decodeText.
                    byte[] sBytes = strings[i].getBytes();
                    Streams.writeBytesWithLength(out, sBytes,true);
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
     * Parses a complete image produced by toBytes into this record. Any IOException, such as the
     * EOFException readFully throws on truncated data, is rethrown unchecked via sneakyThrow, so
     * callers need not declare it.
     */
    public final void readFromBytes(byte[] data)
    {
        try {
            ByteArrayInputStream bais = null;
            try {
                bais = new ByteArrayInputStream(data);
                readFrom(bais);
            } finally {
                if (bais != null) {
                    bais.close();
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Replaces the field with a copy, so later changes to the caller's array are not seen here;
     * null clears the field.
     */
    public final void setInts(int[] array)
    {
        ints = null;
        if (array != null) {
            ints = new int[array.length];
            System.arraycopy(array, 0, ints, 0, ints.length);
        }
    }

    public final void setLongs(long[] array)
    {
        longs = null;

        if (array != null) {
            longs = new long[array.length];
            System.arraycopy(array, 0, longs, 0, longs.length);
        }
    }

    public final void setStrings(String[] array)
    {
        strings = null;
        if (array != null) {
            strings = new String[array.length];
            System.arraycopy(array, 0, strings, 0, strings.length);
        }
    }

    /**
     * Copies each child through the copy constructor, recursively; a null entry becomes an empty
     * record rather than null.
     */
    public final void setChildren(ArrayRecord[] array)
    {
        children = null;
        if (array != null) {
            children = new ArrayRecord[array.length];
            for (int i = 0; i < children.length; i++) {
                children[i] = new ArrayRecord(array[i]);
            }
        }
    }

    /**
     * Each inner array is copied as well, so every inner array must be non-null.
     */
    public final void setByteArrays(byte[][] array)
    {
        byteArrays = null;
        if (array != null) {
            byteArrays = new byte[array.length][];
            for (int i = 0; i < byteArrays.length; i++) {
                byteArrays[i] = new byte[array[i].length];
                System.arraycopy(array[i], 0, byteArrays[i], 0,
                    byteArrays[i].length);
            }
        }
    }

    /**
     * Serializes through writeTo into memory; the result is what readFromBytes and a parent's
     * CHILDREN section expect.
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

    /**
     * Keeps the array length, so the BYTEARRAYS section still holds the same number of elements,
     * each now written as just a zero length prefix.
     */
    public void clearByteArrays()
    {
        if (byteArrays != null) {
            for (int i = 0; i < byteArrays.length; i++) {
                byteArrays[i] = new byte[0];
            }
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at runtime, so the original checked exception propagates
        // unchanged; the RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
