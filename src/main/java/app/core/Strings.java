package app.core;

import app.save.BaseScreen;
import ralrarex.android.util.TextUtil;

/** Localized text for the screens that are not BaseScreens (BaseScreen.localize does the work). */
public class Strings {
    public static String localize(String text) {
        return BaseScreen.localize(text);
    }

    /** The localized text with arg in its placeholder &lt;0&gt;. */
    public static String localize(String text, String arg) {
        return BaseScreen.joinLocalized(text, arg);
    }

    /** The localized text with args in its placeholders &lt;0&gt;, &lt;1&gt;, ... */
    public static String format(String text, Object... args) {
        StringBuilder params = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            params.append(i == 0 ? "" : "\t").append(args[i]);
        }
        return TextUtil.fillPlaceholders(localize(text), params.toString());
    }
}
