/*
 * Serves named resources either as loose files under a base path or as entries packed in one
 * archive blob. The path constructor tries the directory name plus ".dat" and then that name
 * inside the directory, and loads the first one that opens. The byte constructor loads from memory
 * and leaves basePath null. open, sizeOf, exists and readBytes first check for a loose file when
 * basePath is set, then fall back to an archive entry found by indexOf. close drops all state.
 */
package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.asset.AssetResolver;
import ralrarex.android.asset.ResponseCache;

/** 
 * 指定されたアーカイブからリソースファイルを取得する機能を提供 
 */
public class ResourceArchive {
    /** リソースファイル名一覧 */
    private String [] names;
    /** 開始位置情報 */
    private int [] offsets;
    /** サイズ */
    private int [] sizes;
    /** フラグ */
    private byte [] flags;
    /** ファイルのコンテンツ部 */
    private byte [] data;
    private String basePath;

    /**
     * コンストラクタ
     * @param archivePath アーカイブのパス
     */
    public ResourceArchive(String archivePath) throws IOException {
        this.basePath = archivePath;
        // The trailing slash lets basePath + path form a child path and lets the .dat name be made
        // by dropping the last character. For example, "res" becomes "res/", which gives "res.dat"
        // and then "res/res.dat".
        if (!this.basePath.endsWith("/")) this.basePath += "/";

        InputStream is = null;
        boolean isReading = true;

        String bconname = this.basePath.substring(0, this.basePath.length() - 1)+".dat";
        String [] paths = new String[] { bconname, this.basePath+bconname } ;
        int i = 0;

        // Stops at the first path that opens. If neither opens, no exception is raised and names
        // stays null, so every archive lookup returns -1.
        while (isReading && i < paths.length) {
            is = openResource(paths[i++]);

            if (is != null) {
                try {
                    load(is);
                    isReading = false;
                }
                finally { 
                    if (is != null) is.close();
                }
            }
        }

    }

    /**
     * コンストラクタ
     * @param kizan 展開前リソースファイル
     * @throws IOException
     */
    public ResourceArchive(byte [] kizan) throws IOException {
        ByteArrayInputStream bis = null;
        try {
            bis = new ByteArrayInputStream(kizan);
            load(bis);
        } finally {
            if (bis != null) try { bis.close(); } catch (Exception ignore) { }
        }
    }

    /**
     * index の取得
     * @param path　リソースファイル名
     * @return　指定されたリソースファイル名のindex 
     */
    private int indexOf(String path) {
        // Each candidate that AssetResolver makes from the trimmed, converted name is compared
        // with every entry name, ignoring case. The first candidate with a match wins, so the
        // candidate order sets the priority.
        if (path != null && names != null) {
            String trimmed = path.trim();
            String [] candidates = AssetResolver.candidatePaths(ralrarex.app.config.AppConfig.toPngOgg(trimmed));
            for (int ci = 0; ci < candidates.length; ci++) {
                String candidate = candidates[ci];
                for (int i = 0; i < names.length; i++) {
                    if (candidate.equalsIgnoreCase(names[i])) return i;
                }
            }
        }
        return -1;
    }

    /** 
     * リソースのオープン 
     * @param path　リソース名(str)
     * @throws Exception
     */
    public InputStream open(String path) throws Exception {
        InputStream ret = null;

        if (basePath != null) {
            // A loose file under basePath shadows any archive entry with the same name.
            InputStream direct = openResource(basePath + path);
            if (direct != null) return direct;
        }

        int idx = indexOf(path);
        if (idx == -1) return null;

        DataInputStream dis = null;
        try {
            // Each entry starts at its offset with a big-endian 4-byte length, and that many
            // following bytes are copied out. sizes[idx] is not used for the copy.
            int size = ((data[offsets[idx] + 0] & 0xff) << 24) | ((data[offsets[idx] + 1] & 0xff) << 16) | 
                            ((data[offsets[idx] + 2] & 0xff) <<  8) | ((data[offsets[idx] + 3] & 0xff) <<  0) ;
            byte [] d = new byte[size];
            System.arraycopy(data, offsets[idx] + 4, d, 0, size);

            // An entry with flag bit 0 set and a positive recorded size is refused, because
            // nothing here decompresses. With a recorded size of 0, its bytes are returned as
            // stored.
            if ((flags [idx] & 0x01) != 0) {
                if (sizes[idx] > 0) {
                    throw new Exception("JarInflater.getInputStream() 圧縮には対応していません");
                }
            }
            ret = new ByteArrayInputStream(d);
        }
        finally {
            if (dis != null) {
                try { dis.close(); } catch (Exception ignore) { }
                dis = null;
            }
        }

        return ret ;
    }

    /** アーカイブ展開部のクローズ */
    public void close() {
        data  = null;
        flags = null;
        sizes = null;
        offsets = null;
        names = null;
        basePath = null;
    }

    /**
     * アーカイブ情報をロードする
     * @param is InputStream
     * @throws IOException
     */
    protected void load(InputStream is) throws IOException {
        // Layout: a leading int that is read and discarded, the data size, the file count, each
        // file's length-prefixed name, all offsets, all sizes, one flag byte per file, and last
        // the data block that the offsets point into.
        Streams.readInt(is);

        int dataSize = Streams.readInt(is);

        // ファイル数
        int fileCnt = Streams.readInt(is);
        // ファイル名一覧
        names = new String [fileCnt];
        // 開始位置
        offsets = new int[fileCnt];

        sizes   = new int [fileCnt];
        // フラグ
        this.flags   = new byte[fileCnt];

        for (int i = 0; i < fileCnt; i++) {
            byte [] nameBuffer = Streams.readFully(is, Streams.readInt(is));
            // Names are decoded with the platform default charset.
            names[i] = new String(nameBuffer);
        }

        for (int i = 0; i < fileCnt; i++) offsets[i] = Streams.readInt(is);
        for (int i = 0; i < fileCnt; i++) sizes[i] = Streams.readInt(is);
        this.flags = Streams.readFully(is,this.flags.length);
        // ファイルのコンテンツ
        data = Streams.readFully(is,dataSize);
    }

    /**
     * サイズの確認
     * @param path　リソース名
     */
    public long sizeOf(String path) throws IOException {
        if (basePath != null) {
            // The loose-file size comes from ResponseCache with the same arguments that readBytes
            // uses. Otherwise the archive's recorded size is returned, or -1 when the name is
            // unknown.
            byte [] direct = ResponseCache.load(3, false, basePath + path);
            if (direct != null) return direct.length;
        }

        int index = indexOf(path);
        if(index == -1) return -1;

        return (long)sizes [index] ;
    }

    public String getBasePath() {
        return basePath;
    }

    /**
     * リソースの存在確認
     * @param path　リソース名
     * @return 存在の有無
     */
    public boolean exists(String path) {
        // With a base path loose files are checked first, then archive entries.
        if (basePath != null && resourceExists(basePath + path)) return true;
        return indexOf(path) != -1;
    }

    /** 
     * バイナリ読み込み 
     * @param path　リソース名
     */
    public byte [] readBytes(String path) throws Exception {
        byte [] ret = null;

        if (basePath != null) {
            byte [] direct = ResponseCache.load(3, false, basePath + path);
            if (direct != null) return direct;
        }

        // A -1 from sizeOf means that neither a cached loose file nor an archive entry matched.
        if ((int)sizeOf(path) == -1) return ret;

        InputStream is = open(path);
        if (is == null) return ret ;

        ByteArrayOutputStream ms = new ByteArrayOutputStream();

        byte [] b = new byte [1024];
        try {
            // Copies the stream in 1024-byte chunks until read returns -1.
            while (true) {
                int readBytes = is.read(b);
                if (readBytes < 0) break;
                ms.write(b, 0, readBytes);
            }
            ret = ms.toByteArray();
        }
        finally {
            if (ms != null) {
                try { ms.close(); } catch (Exception ignore) { }
                ms = null;
            }
            if (is != null) {
                try { is.close(); } catch (Exception ignore) { }
                is = null;
            }
        }

        return ret ;
    }

    protected InputStream openResource(String path) {
        String p = ralrarex.app.config.AppConfig.toPngOgg(path);
        InputStream ret = null;
        try {
            // Names that begin with / are loaded from the classpath and all others go through
            // AssetResolver. Any exception gives null.
            if (p.startsWith("/")) {
                ret = getClass().getResourceAsStream(p);
            } else {
                ret = AssetResolver.openStream(p);
            }
        }
        catch (Exception ignore) { }
        return ret ;
    }

    protected boolean resourceExists(String path) {
        boolean ret = false;
        String p = ralrarex.app.config.AppConfig.toPngOgg(path);
        // A classpath name is tested by opening its stream and closing it again.
        if (p.startsWith("/")) {
            InputStream is = null;
            try {
                is = getClass().getResourceAsStream(p);
                ret = (is != null);
            }
            finally { if (is != null) {
                try { is.close(); } catch (Exception ignore) { }
                is = null;
            } }
        } else {
            try { ret = AssetResolver.exists(p); } catch (Exception ignore) { }
        }
        return ret ;
    }

}
