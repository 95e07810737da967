package ralrarex.android.asset;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import ralrarex.android.ui.IApplication;

/**
 * Numbered byte areas addressed by offset, each a file "blob&lt;id&gt;" in the app's private files.
 * A missing area has size 0.
 */
public class BlobStore {
  private static File file(int id) {
    return new File(IApplication.getCurrentApp().getFilesDir(), "blob" + id);
  }

  /** The size of area id. */
  public static int lookup(int id) {
    return (int) file(id).length();
  }
  
  public static void store(int id, int offset, byte[] value) {
    try {
      RandomAccessFile f = new RandomAccessFile(file(id), "rw");
      try {
        f.seek(offset);
        f.write(value);
      } finally {
        f.close();
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
  
  /** length bytes of area id from offset; bytes past its end read as 0. */
  public static byte[] fetch(int id, int offset, int length) {
    byte[] data = new byte[length];
    if (!file(id).exists()) {
      return data;
    }
    try {
      RandomAccessFile f = new RandomAccessFile(file(id), "r");
      try {
        f.seek(offset);
        int n = 0;
        while (n < length) {
          int r = f.read(data, n, length - n);
          if (r < 0) {
            break;
          }
          n += r;
        }
      } finally {
        f.close();
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return data;
  }
}
