/*
 * Reads resource bytes by name, either from two static in-memory lists (type 2) or through
 * AssetResolver (type 3), after passing each name through AppConfig.toPngOgg. create builds a
 * short-lived instance for one type, load chains create, read and close, and configure sets static
 * source settings that every instance shares.
 */
package ralrarex.android.asset;

import java.io.IOException;

import ralrarex.android.util.ObjectList;
import ralrarex.app.config.AppConfig;

/**
 * リソースをメモリ上のリストまたはAssetResolverから読み込むためのクラスです。<br>
 * 
 * 
 */
public class ResponseCache {
  /**
   * ファクトリーメソッド
   * 
   * @param type
   *          リソースタイプ（2: メモリ上のリスト, 3: AssetResolver）
   * @param compressed
   *          圧縮したデータかどうか
   * @return 生成したインスタンス。未対応のタイプの場合はnull
   */
  
  /* @formatter:off */
  public static ResponseCache create(int type,boolean compressed) {
    ResponseCache dev = null;
    // Only types 2 and 3 give an instance, both with a null key; any other type returns null, so
    // create(1, false) gives null.
    if (type == 2) {
      dev = new ResponseCache(null, type, compressed);
    } else if (type == 3) {
      dev = new ResponseCache(null, type, compressed);
    } else return null;// Error;
    return dev;
  }
  
  /**
   * リソースの取得元を設定する
   * 
   * @param sourceType
   * @param sourceVersion
   * @param url
   */
  public static void configure(int sourceType,int sourceVersion,String url) {
    ResponseCache.sourceType = sourceType;
    ResponseCache.sourceVersion = sourceVersion;
    baseUrl = url;
    // A trailing slash is added at most once, so "a/b" becomes "a/b/" while "a/b/" stays as it is.
    if (!baseUrl.endsWith("/")) baseUrl += "/";
  }
  
  public static byte[] load(int sourceType,boolean compressed,String packName) throws IOException {
    packName = AppConfig.toPngOgg(packName);
    byte[] content = null;
    ResponseCache dev = null;
    try {
      // The finally block closes the instance even when read throws, so its key is cleared on
      // every path once create has succeeded.
      dev = create(sourceType, compressed);
      content = dev.read(packName);
      return content;
    } finally {
      if (dev != null) dev.close();
    }
  }
  
  /**
   * リソースの解放
   */
  public void close() {
    key = null;
    return;
  }
  
  /**
   * リソースを読み込む
   * 
   * @return リソースデータ
   * @throws IOException
   *           リソースの読み込みに失敗した場合
   * @see ResponseCache#close
   */
  public byte[] read(String filename) throws IOException {
    byte[] content = null;
    filename = AppConfig.toPngOgg(filename);
    if (type == 2) {
      // keyList and dataList are parallel lists, so the bytes for the key at index i sit at index
      // i of dataList; no match leaves content null.
      int index = findKeyIndex(filename);
      if (index != -1) {
        content = (byte[])dataList.get(index);
      }
    } else if (type == 3) {
      // Any type other than 2 or 3 falls through and returns null.
      content = AssetResolver.readBytes(filename);
    }
    return content;
  }
  
  private int findKeyIndex(String packName) {
    packName = AppConfig.toPngOgg(packName);
    if (type == 2) {
      // A linear scan that returns the first exact match by compareTo, so duplicate keys resolve
      // to the earliest entry.
      for (int i = 0; i < keyList.count(); i++) {
        if (packName.compareTo((String)keyList.get(i)) == 0) {
          return i;
        }
      }
    }
    return -1;
  }
  
  /**
   * リソースパッケージ名
   */
  private String key = null;
  
  /**
   * ファクトリーメソッド内からの生成を用意するためprotected
   * 
   * @param packName
   *          パッケージ名
   * @param type
   *          リソースタイプ
   * @param compressed
   *          圧縮したデータかどうか
   */
  protected ResponseCache(String packName,int type,boolean compressed) {
    this.type = type;
    key = packName;
    this.compressed = compressed;
  }
  
  /**
   * リソースタイプ
   */
  private int type;
  
  /**
   * パッケージに圧縮リソースを格納しているかどうか
   */
  private boolean compressed;
  
  /**
   * リソースタイプ
   */
  protected static int sourceType;
  
  /**
   * リソースバージョン
   */
  protected static int sourceVersion;
  
  /**
   * 対象リソースの読み込みベースURL
   */
  private static String baseUrl = null;
  
  /**
   * キャッシュ用 リソースのキー
   */
  private static ObjectList keyList = new ObjectList();
  
  /**
   * キャッシュ用 データリスト
   */
  private static ObjectList dataList = new ObjectList();
  /* @formatter:on */
}
