/*
 * Reads and writes primitives, strings and byte blocks on raw streams. Multi-byte values are
 * written most significant byte first. Blocks can carry a 4-byte length prefix, which readBlock
 * consumes when sizeB is true. Every fixed-size read goes through readFully, which throws rather
 * than returning short data.
 */
package ralrarex.android.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Streams
{
    static public void writeByte(OutputStream out, byte v) throws IOException
    {
        out.write(v);
    }

    static public void writeFloat(OutputStream out, float v) throws IOException
    {
        int n = Float.floatToIntBits(v);
        writeInt(out, n);
    }

    /**
     * Big-endian: 0x01020304 is written as 01 02 03 04. Each call passes only the low 8 bits,
     * which is all OutputStream.write uses.
     */
    static public void writeInt(OutputStream out, int v) throws IOException
    {
        out.write((byte)((v >> 24) & 0xFF));
        out.write((byte)((v >> 16) & 0xFF));
        out.write((byte)((v >> 8) & 0xFF));
        out.write((byte)((v >> 0) & 0xFF));
    }

    static public void writeLong(OutputStream out, long v) throws IOException
    {
        out.write((byte)((v >> 56) & 0xFF));
        out.write((byte)((v >> 48) & 0xFF));
        out.write((byte)((v >> 40) & 0xFF));
        out.write((byte)((v >> 32) & 0xFF));
        out.write((byte)((v >> 24) & 0xFF));
        out.write((byte)((v >> 16) & 0xFF));
        out.write((byte)((v >> 8) & 0xFF));
        out.write((byte)((v >> 0) & 0xFF));
    }

    /**
     * Uses the platform default charset; readString decodes with TextUtil.decodeText instead.
     */
    static public void writeString(OutputStream out, String v) throws IOException
    {
        byte[] data = v.getBytes();
        writeBytesWithLength(out, data,true);
    }

    static public void writeShort(OutputStream out, short v) throws IOException
    {
        out.write((byte)((v >> 8) & 0xFF));
        out.write((byte)((v >> 0) & 0xFF));
    }

    static public void writeBoolean(OutputStream out, boolean v) throws IOException
    {
        out.write(v ? (byte)1 : (byte)0);
    }

    static public void writeBytes(OutputStream out, byte[] data) throws IOException
    {
        writeBytesWithLength(out, data,false);
    }

    /**
     * With withLen, the output is the length as a 4-byte int followed by the bytes, so an empty
     * array yields only the four zero bytes of the prefix.
     */
    static public void writeBytesWithLength(OutputStream out, byte[] data, boolean withLen)
        throws IOException
    {
        if (withLen) {
            writeInt(out, data.length);
        }
        if (data.length > 0) {
            out.write(data);
        }
    }

    /**
     * Reads until the stream reports end of data; a read of zero bytes writes nothing and the loop
     * continues.
     */
    static public byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (;;) {
            int n = in.read(buf, 0, buf.length);
            if (n < 0) {
                break;
            }
            if (n > 0) {
                baos.write(buf, 0, n);
            }
        }
        return baos.toByteArray();
    }

    /**
     * Collects exactly size bytes in chunks of at most 8192; for example, size 10000 takes a read
     * of up to 8192 and then 1808. A size of 0 returns an empty array without reading, and a
     * negative size is rejected with IOException.
     */
    static public byte[] readFully(InputStream in, int size) throws IOException
    {
        if (size < 0) {
            throw new IOException("request[" + size + "]");
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[Math.min(size, 8192)];
        int r = 0;
        while (r < size) {
            int read = in.read(buf, 0, Math.min(buf.length, size - r));
            if (read < 0) {
                break;
            }
            r += read;
            if (read > 0) {
                baos.write(buf, 0, read);
            }
        }
        // Running out early throws EOFException reporting how many bytes arrived.
        if (r < size) {
            throw new EOFException("request[" + size + "]" +
                " read[" + r + "]");
        }
        return baos.toByteArray();
    }

    /**
     * With sizeB, a 4-byte length is read first and exactly that many bytes are returned;
     * otherwise the rest of the stream is returned. A negative length prefix makes readFully
     * throw.
     */
    static public byte[] readBlock(InputStream in, boolean sizeB) throws IOException
    {
        if (sizeB) {
            int len = readInt(in);
            return readFully(in, len);
        } else {
            return readAll(in);
        }
    }

    /**
     * Throws EOFException at end of stream instead of returning -1.
     */
    static public byte readByte(InputStream in) throws IOException
    {
        return readFully(in, 1)[0];
    }

    static public short readShort(InputStream in) throws IOException
    {

        byte[] temp = readFully(in, 2);
        return ByteCodec.readShort(temp);
    }

    static public int readInt(InputStream in) throws IOException
    {
        byte[] temp = readFully(in, 4);
        return ByteCodec.readInt(temp);
    }

    static public long readLong(InputStream in) throws IOException
    {
        byte[] temp = readFully(in, 8);
        return ByteCodec.readLong(temp);
    }

    static public float readFloat(InputStream in) throws IOException
    {
        return Float.intBitsToFloat(readInt(in));
    }

    static public String readString(InputStream in) throws IOException
    {
        byte[] data = readBlock(in, true);
        return TextUtil.decodeText(data);
    }

}
