/*
 * Holds store entry and code arrays, and turns the codes array into bytes: a short count followed
 * by one byte per code. The arrays start empty, so serializing a new store gives just a zero
 * count.
 */
package app.store.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ralrarex.android.util.Streams;

public class BaseStore {
    /**
     * Shared by all subclasses; DataStore.getInstance fills and casts it.
     */
    protected static BaseStore instance;

    private StoreEntry[] entries = new StoreEntry[0];
    private int[] codes = new int[0];
    protected StoreEntry[] slots = new StoreEntry[0];

    protected BaseStore() {}

    public byte[] serialize() throws IOException {
        ByteArrayOutputStream stream = null;
        byte[] result;

        try {
            stream = new ByteArrayOutputStream();
            // 件数(short)に続けて各コードを1バイトずつ書き出す
            Streams.writeShort(stream, (short)(this.codes).length);

            for (int i = 0; i < this.codes.length; ++i) {
                int code = this.codes[i];
                // The cast keeps only the low 8 bits, so codes must fit in a byte; for example,
                // 300 is written as 44.
                Streams.writeByte(stream, (byte)code);
            }

            byte[] bytes = stream.toByteArray();
            result = bytes;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }

        return result;
    }

}
