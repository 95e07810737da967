package ralrarex.android.asset;

public class BlobStore {
  public static int lookup(int id) {
    return 0;
  }
  
  public static void store(int id, int offset, byte[] value) {
    
  }
  
  public static byte[] fetch(int id, int offset, int length) {
    return null;
  }
}
