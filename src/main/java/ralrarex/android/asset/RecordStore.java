package ralrarex.android.asset;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.Streams;

/**
 * Numbered stores of numbered records. Store 0 is the writable save area: record n is the file
 * "n" in the directory "store0" of the app's private files. Store p &gt; 0 is the read-only
 * resource pack p: the asset "p.dat", a ResourceArchive whose entries are named "0", "1", ...
 * (read through ResponseCache and AssetResolver). The code base also reaches this class as
 * AssetReader, AssetOpener, AssetLoader and ResourcePack.
 */
public class RecordStore {
    private static final HashMap<Integer, ResourceArchive> packs = new HashMap<>();

    private final int store;
    private int allocated;

    private RecordStore(int store) {
        this.store = store;
    }

    public static RecordStore open(int store) {
        return new RecordStore(store);
    }

    /** Record rec of the store, or null when it does not exist. */
    public static byte[] read(int store, int rec) throws IOException {
        return open(store).read(rec);
    }

    public static void write(int store, int rec, byte[] data) throws IOException {
        open(store).write(rec, data);
    }

    /** Makes sure the save area exists. */
    public static void prepare() {
        dir().mkdirs();
    }

    /** Bytes a store keeps for itself; records have no header. */
    public static int headerSize() {
        return 0;
    }

    private static File dir() {
        return new File(IApplication.getCurrentApp().getFilesDir(), "store0");
    }

    private static synchronized ResourceArchive pack(int store) throws IOException {
        ResourceArchive archive = packs.get(store);
        if (archive == null) {
            byte[] data = ResponseCache.load(3, false, store + ".dat");
            if (data == null) {
                throw new IOException("no resource pack " + store);
            }
            archive = new ResourceArchive(data);
            packs.put(store, archive);
        }
        return archive;
    }

    public byte[] read(int rec) throws IOException {
        if (store != 0) {
            try {
                return pack(store).readBytes(String.valueOf(rec));
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        File f = new File(dir(), String.valueOf(rec));
        if (!f.exists()) {
            return null;
        }
        java.io.FileInputStream in = new java.io.FileInputStream(f);
        try {
            return Streams.readAll(in);
        } finally {
            in.close();
        }
    }

    public byte[] readBytes(int rec) throws IOException {
        return read(rec);
    }

    public byte[] readEntry(int rec) throws IOException {
        return read(rec);
    }

    /** Replaces record rec of the save area. */
    public void write(int rec, byte[] data) throws IOException {
        if (store != 0) {
            throw new IOException("resource pack " + store + " is read-only");
        }
        prepare();
        File f = new File(dir(), String.valueOf(rec));
        File tmp = new File(dir(), rec + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(f)) {
            throw new IOException("cannot write record " + rec);
        }
    }

    /**
     * Lays out the save area: the n-th call on this handle makes record n-1, zero-filled to the
     * given size, unless that record exists.
     */
    public void allocate(int size) throws IOException {
        int rec = allocated++;
        if (store != 0 || !new File(dir(), String.valueOf(rec)).exists()) {
            write(rec, new byte[size]);
        }
    }

    /** The number of records: one more than the highest record number. */
    public int count() throws IOException {
        int n = 0;
        while (store == 0 ? new File(dir(), String.valueOf(n)).exists() : read(n) != null) {
            n++;
        }
        return n;
    }

    /** The size of record rec, 0 when it does not exist. */
    public int sizeOf(int rec) throws IOException {
        byte[] data = read(rec);
        return data == null ? 0 : data.length;
    }

    /** The bytes used by the store's records. */
    public int size() throws IOException {
        int total = 0;
        for (int i = 0; i < count(); i++) {
            total += sizeOf(i);
        }
        return total;
    }

    public void close() {
    }
}
