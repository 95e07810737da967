import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build step: packs the plain data under a source directory into the app's assets.
 * Usage: java build/PackData.java src/main/data target/assets
 * Every directory becomes a ResourceArchive file of the same name (sub-directories first, packed
 * as entries of their parent), every plain file is copied. The layout is the one
 * ralrarex.android.util.ResourceArchive.load reads, big-endian: int 0, int dataSize, int count,
 * count x (int nameLength, name bytes), count x int offset, count x int size, count x byte flags
 * (0, not compressed), then the data block, where each entry is an int length and its bytes.
 */
public class PackData {
    public static void main(String[] args) throws IOException {
        File out = new File(args[1]);
        out.mkdirs();
        for (File f : list(new File(args[0]))) {
            Files.write(new File(out, f.getName()).toPath(), bytesOf(f));
        }
    }

    private static File[] list(File dir) {
        File[] files = dir.listFiles(f -> !f.getName().startsWith("."));
        Arrays.sort(files, (a, b) -> key(a.getName()).compareTo(key(b.getName())));
        return files;
    }

    // Numeric names sort by value ("2" before "10"), the others after them by name.
    private static String key(String name) {
        return name.matches("\\d+") ? String.format("0%09d", Integer.parseInt(name)) : "1" + name;
    }

    private static byte[] bytesOf(File f) throws IOException {
        return f.isDirectory() ? pack(f) : Files.readAllBytes(f.toPath());
    }

    private static byte[] pack(File dir) throws IOException {
        File[] files = list(dir);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(data);
        int[] offsets = new int[files.length];
        int[] sizes = new int[files.length];
        for (int i = 0; i < files.length; i++) {
            byte[] b = bytesOf(files[i]);
            offsets[i] = d.size();
            sizes[i] = b.length;
            d.writeInt(b.length);
            d.write(b);
        }
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(res);
        o.writeInt(0);
        o.writeInt(d.size());
        o.writeInt(files.length);
        for (File f : files) {
            byte[] name = f.getName().getBytes("UTF-8");
            o.writeInt(name.length);
            o.write(name);
        }
        for (int off : offsets) o.writeInt(off);
        for (int size : sizes) o.writeInt(size);
        o.write(new byte[files.length]);
        o.write(data.toByteArray());
        return res.toByteArray();
    }
}
