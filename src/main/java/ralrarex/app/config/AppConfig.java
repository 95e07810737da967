/*
 * Static holder for the app's server URLs, mode and status flags, and asset name mapping. initUrls
 * builds the server URLs from one jar URL, whose host comes from the game.server system property.
 * The jar's directory is the base for the PHP endpoints, and its host root is the base for
 * homeUrl, which a fixed page chosen by locale then replaces. getPlatform reads a platform
 * property and caches it. toPngOgg maps .gif and .mld names to .png and .ogg.
 */
package ralrarex.app.config;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.LocaleStrings;
import ralrarex.android.util.TextUtil;

/**
 * 앱 전체 공유 설정값. URL, 모드 플래그, 시스템 상태를 모아두는 곳.
 */
public class AppConfig {

    // URL
    public static String baseUrl;
    public static String url903;
    public static String saveUrl;
    public static String registUrl;
    public static String registScoreUrl;
    public static String getScoreUrl;
    public static String rankingUrl;
    public static String homeUrl;
    public static String supportUrl;

    // 상태 값
    public static int mode;
    public static boolean enabled = true;
    public static int counter = 0;
    public static String carrier = "NULLGWDOCOMO";
    public static int lastError = 0;
    public static boolean debugMode = false;
    public static boolean networkReady = false;
    public static int retryCount = 0;

    public static final String[] languageNames = { "", "", "" };

    public static boolean soundOn = true;
    public static boolean vibrateOn = false;
    public static boolean fullScreen = false;
    public static boolean verbose = false;
    public static boolean touchEnabled = false;
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    public static boolean rankingEnabled = false;

    private static boolean[] flagTable = null;

    // 플랫폼
    private static String cachedPlatform;

    public static String getPlatform() {
        // The lookup runs whenever the cache is null, so a property that returns null is fetched
        // again on every call.
        if (cachedPlatform == null) {
            cachedPlatform = IApplication.getCurrentApp()
                    .getProperty("microedition.platform");
        }
        return cachedPlatform;
    }

    private static final String URL_HOME =
            "http://publisher.example/android/?pid=115&from=on50";
    private static final String URL_HOME_EN =
            "http://publisher.example/android/en/?pid=115&from=on50";

    /** 서버 URL 들을 설정한다. 인자는 사용하지 않는다. */
    public static void initUrls(String baseUrl) {
        String appName = "noodle_android_ja";
        int sep = appName.indexOf('_');
        if (sep != -1) {
            appName = appName.substring(0, sep);
        }

        // the system property game.server (host:port) points the URLs at another server
        AppConfig.baseUrl = "http://" + System.getProperty("game.server", "publisher.example") + "/j7hjT4ua/gm115/noodle_android_ja.jar";
        String url = AppConfig.baseUrl;

        // origin keeps everything up to and including the last slash, which is the jar's
        // directory. The search for a slash starts at index 7 to skip the two slashes after the
        // scheme, so host is the scheme and host name followed by a slash.
        String origin = url.substring(0, url.lastIndexOf('/') + 1);
        String host = origin.substring(0, origin.indexOf("/", 7)) + "/";
        // Every PHP endpoint below shares this query string, while url903 and homeUrl do not.
        String qs = "?uid=1&sid=PL91&pid=115";

        registUrl = origin + "regist.php" + qs;
        rankingUrl = origin + "ranking.php" + qs;
        registScoreUrl = origin + "regist_score.php" + qs;
        getScoreUrl = origin + "get_score.php" + qs;
        url903 = origin + "903/";
        homeUrl = host + "?uid=1&sid=PL91&from=gm115";
        saveUrl = origin + "save.php" + qs;

        AppConfig.baseUrl = url;
        // homeUrl ends as the Japanese or the English fixed page, depending on the locale.
        homeUrl = LocaleStrings.isJapanese() ? URL_HOME : URL_HOME_EN;
    }

    public static String toPngOgg(String path) {
        // For example, a.gif becomes a.png and b.mld becomes b.ogg, while other names pass through
        // unchanged.
        String result = TextUtil.replaceAll(path, ".gif", ".png");
        result = TextUtil.replaceAll(result, ".mld", ".ogg");
        return result;
    }
}
