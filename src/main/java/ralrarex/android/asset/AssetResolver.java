package ralrarex.android.asset;

import android.content.res.AssetManager;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import ralrarex.app.config.AppConfig;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.ArchiveException;
import ralrarex.android.util.Crc32;
import ralrarex.android.util.LocaleStrings;
import ralrarex.android.util.Streams;
import ralrarex.android.util.TextUtil;
import ralrarex.android.util.XorCipher;

/**
 * AssetManager 로 에셋 파일을 읽는 유틸.
 *
 * 1) {@link #setChecksums(long[], boolean)} 로 CRC32 검사/복호화 설정.
 * 2) 밀도와 지역 기준으로 drawable 후보 경로 생성 → {@link #candidatePaths(String)}.
 * 3) 가장 우선인 경로를 {@link #readBytes(String)} / {@link #openStream(String)} 로 열기.
 */
public class AssetResolver {

    /** 밀도별 drawable 디렉토리 이름 목록. */
    protected static final String[] drawableDirs;

    /** 현재 기기의 밀도 버켓 (0=ldpi ~ 3=xhdpi). */
    protected static int densityBucket;

    /** 소문자 언어/국가 코드. */
    protected static String language;
    protected static String country;

    /** 파일 CRC 체크섬 테이블 [name_crc, content_crc] 쌍. */
    private static long[] checksumTable;
    private static boolean verifyChecksums;

    static {
        drawableDirs = new String[] {
            "drawable-ldpi",
            "drawable-mdpi",
            "drawable-hdpi",
            "drawable-xhdpi"
        };
    }

    /**
     * Converts the path again and returns null on any failure, so callers cannot tell a missing
     * file from an I/O error.
     */
    private static InputStream openAsset(AssetManager mgr, String path) {
        InputStream in = null;
        try {
            in = mgr.open(AppConfig.toPngOgg(path));
        } catch (Exception e) {
            in = null;
        }
        return in;
    }

    /** {@link #readBytes(String)} 로 읽은 내용을 InputStream 으로 반환. */
    public static InputStream openStream(String path) throws IOException {
        // readBytes returns null for a missing asset, which is reported here as an IOException.
        byte[] data = readBytes(path);
        if (data == null) throw new IOException("Asset not found: " + path);
        return new ByteArrayInputStream(data);
    }

    private static void initDensityAndLocale() {
        IApplication app = IApplication.getCurrentApp();
        DisplayMetrics dm = new DisplayMetrics();
        app.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Density is rounded to dpi, e.g. 1.5 gives 240 and bucket 2. Every non-negative dpi
        // matches one branch.
        int dpi = (int)(160.0f * dm.density + 0.5f);
        if (dpi >= 0 && dpi < 140)        densityBucket = 0;
        else if (140 <= dpi && dpi < 180) densityBucket = 1;
        else if (180 <= dpi && dpi < 250) densityBucket = 2;
        else if (250 <= dpi)              densityBucket = 3;

        // A non-null country marks initialization as done. An empty country code still counts, so
        // this runs once.
        Locale loc = Locale.getDefault();
        language = loc.getLanguage().toLowerCase();
        country  = loc.getCountry().toLowerCase();
    }

    /**
     * 체크섬 설정. table 은 [path_crc, content_crc] 쌍 배열로, null 이 아니면
     * 파일 로드 시 CRC 불일치에 ArchiveException 발생.
     * verify 가 true 면 읽은 데이터에 XorCipher.removeKey 를 적용한다.
     */
    public static void setChecksums(long[] table, boolean verify) {
        checksumTable = table;
        verifyChecksums = verify;
    }

    /**
     * 밀도·지역 고려한 후보 경로 목록 생성.
     *
     * 우선순위: 현재 밀도 이상(지역 폴더 먼저) > 낮은 밀도 > 밀도 폴더 없는 루트.
     */
    public static String[] candidatePaths(String rawPath) {
        if (country == null) initDensityAndLocale();

        String fixed = AppConfig.toPngOgg(rawPath);
        String[] p = TextUtil.split(fixed, "/");
        // Everything before the last '/' becomes the prefix, with a trailing slash. A bare file
        // name gives an empty prefix.
        String fileName = p[p.length - 1];

        String prefix = "";
        for (int i = 0; i < p.length - 1; i++) {
            prefix = prefix + p[i] + "/";
        }

        // The two loops visit every density bucket once, with two entries each, plus two root
        // entries, so all 10 slots are filled. With bucket 2 the order is hdpi, xhdpi, mdpi, ldpi,
        // then root.
        String[] result = new String[drawableDirs.length * 2 + 2];
        int slot = 0;

        // 지역별 하위 폴더 이름
        String regionSlot = LocaleStrings.getLprojName();

        // 1) 현재 밀도 이상 버켓 - 지역 슬롯 우선
        for (int i = densityBucket; i < drawableDirs.length; i++) {
            result[slot++] = prefix + drawableDirs[i] + "/" + regionSlot + "/" + fileName;
            result[slot++] = prefix + drawableDirs[i] + "/" + fileName;
        }
        // 2) 그 아래로 밀도 폴백
        for (int i = densityBucket - 1; i >= 0; i--) {
            result[slot++] = prefix + drawableDirs[i] + "/" + regionSlot + "/" + fileName;
            result[slot++] = prefix + drawableDirs[i] + "/" + fileName;
        }
        // 3) 밀도 구분 없는 루트
        result[slot++] = prefix + regionSlot + "/" + fileName;
        result[slot++] = prefix + fileName;

        return result;
    }

    /**
     * 밀도와 지역을 고려해 경로를 찾아 byte 배열로 읽어온다.
     * 체크섬이 설정돼 있으면 자동 검증. 파일이 없으면 null.
     */
    public static byte[] readBytes(String assetPath) throws IOException {
        if (country == null) initDensityAndLocale();

        byte[] data = null;
        InputStream in = null;
        try {
            in = openFirst(assetPath);
            if (in != null) {
                data = Streams.readAll(in);

                if (checksumTable != null) {
                    // The name CRC is taken over the path as requested, before extension
                    // conversion and candidate expansion. It uses the platform default charset.
                    long nameCrc = Crc32.checksum(assetPath.getBytes());
                    boolean verified = false;
                    // 이름이 처음 일치하는 항목의 내용 CRC 만 비교한다
                    for (int i = 0; i < checksumTable.length; i += 2) {
                        // Entries are read in pairs, so the table length must be even.
                        if (checksumTable[i] == nameCrc) {
                            verified = Crc32.checksum(data) == checksumTable[i + 1];
                            break;
                        }
                    }
                    // A path absent from the table also fails, so once a table is set every loaded
                    // asset must be listed.
                    if (!verified) throw new ArchiveException();
                }
                // Decoding runs after the CRC check, so the table's CRCs describe the stored
                // bytes. The data is changed in place.
                if (verifyChecksums) XorCipher.removeKey(data);
            }
        } finally {
            if (in != null) { try { in.close(); } catch (Exception e) {} }
        }
        return data;
    }

    /** 해당 경로 파일이 존재하는지 밀도/지역 후보를 모두 살펴 확인. */
    public static boolean exists(String assetPath) {
        if (country == null) initDensityAndLocale();
        InputStream in = null;
        boolean exists = false;
        try {
            in = openFirst(assetPath);
            // Any exception while opening is treated as absent.
            exists = in != null;
        } catch (Exception e) {
            exists = false;
        } finally {
            if (in != null) { try { in.close(); } catch (Exception e) {} }
        }
        return exists;
    }

    private static InputStream openFirst(String assetPath) {
        IApplication app = IApplication.getCurrentApp();
        AssetManager mgr = app.getAssets();
        InputStream in = null;
        // The path is converted here and again in candidatePaths and openAsset; the repeats change
        // nothing.
        String fixed = AppConfig.toPngOgg(assetPath);
        String[] candidates = candidatePaths(fixed);
        for (int i = 0; i < candidates.length; i++) {
            in = openAsset(mgr, candidates[i]);
            if (in != null) return in;
        }
        return null;
    }
}
