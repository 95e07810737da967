/*
 * Picks a language index (0 for Japanese, 1 otherwise) and rewrites display strings through two
 * override tables. getLanguage resolves the index once and caches it, taking AppConfig.counter
 * when that is not -1 and the default Locale otherwise. convertString maps backslashes to the yen
 * sign, then looks strings up in the length-bucketed table built by setOverridesByLength, falling
 * back to the flat pair table from setOverrides. Both tables are static, and setting one replaces
 * the previous one.
 */
package ralrarex.android.util;

import java.util.Locale;
import java.util.Vector;
import ralrarex.app.config.AppConfig;

public class LocaleStrings
{
    /**
     * Pairs of [original, replacement], searched linearly by translate.
     */
    static protected String[][] overrides = null;

    /**
     * Override pairs grouped by the length of the original text: index n holds only the pairs
     * whose original has n characters.
     */
    static protected String[][][] overridesByLength = null;

    /**
     * Cached language index; -1 means not resolved yet, and once resolved it never changes.
     */
    static protected int langIx = -1;

    /**
     * Indexed by the language index, so the order must match languageOf.
     */
    static protected final String[] lprojs = new String[] {
        "Japanese.lproj" ,
        "English.lproj" ,
    };

    public static int getLanguage()
    {
        if (langIx == -1) {
            if (AppConfig.counter == -1) {
                Locale locale = Locale.getDefault();
                langIx = languageOf(locale);
            } else {
                langIx = AppConfig.counter;
            }
        }

        return langIx;
    }

    /**
     * Only locales equal to Locale.JAPAN or Locale.JAPANESE give 0; every other locale gives 1.
     */
    static public int languageOf(Locale locale)
    {
        int lang = 1;
        if (Locale.JAPAN.equals(locale)
            || Locale.JAPANESE.equals(locale)) {
            lang = 0;
        }
        return lang;
    }

    /**
     * Returns the input unchanged when no table is set or no key matches; str must not be null.
     */
    public static String translate(String str)
    {
        if (overrides == null) {
            return str;
        }
        for (int i = 0; i < overrides.length; i++) {
            if (str.equals(overrides[i][0])) {
                return overrides[i][1];
            }
        }
        return str;
    }

    static public String convertString(String s, boolean checkElementChanged)
    {
        // Backslashes become the yen sign before lookup, matching the keys as the setters store
        // them.
        s = TextUtil.replaceAll(s, "\\", "\u00A5");

        // A string containing a backspace is never translated; the backspaces are only removed.
        if (s.indexOf('\b') != -1) {
            s = TextUtil.replaceAll(s, "\b", "");
        } else if (overridesByLength != null) {
            if (s.contains("\t")) {
                if (checkElementChanged) {
                    // 各要素ごとに文字列交換
                    String[] elems = TextUtil.split(s, "\t");
                    s = "";
                    for (int j = 0; j < elems.length; j++) {
                        if (j != 0) {
                            s += "\t";
                        }
                        s += translateByLength(elems[j]);
                    }
                } else {
                    // 各要素一括文字列交換
                    s = TextUtil.replaceAll(s, "\t", "\\t");
                    // The tab was turned into a two-character backslash-t marker just above, so
                    // the whole string can match a key written that way; the marker is turned back
                    // into tabs afterwards.
                    s = translateByLength(s);
                    s = TextUtil.replaceAll(s, "\\t", "\t");
                }
            } else {
                // 行ごとまたは元の文字列の変換
                String s2 = translateByLength(s);
                // A reference comparison is enough, because translateByLength and translate return
                // the very same object when nothing matches.
                if (s2 != s) {
                    s = s2;
                } else {
                    String br = "<br>";
                    // On a miss, newlines are tried as <br> tags; the original text is kept unless
                    // that form matches, so an unmatched <br> form is never returned.
                    String withBr = TextUtil.replaceAll(s, "\n", br);
                    s2 = translateByLength(withBr);

                    if (s2 != withBr) {
                        s = s2;
                    }
                }
            }
        }

        return s;
    }

    static public String convertStringDefault(String s)
    {
        return LocaleStrings.convertString(s, true);
    }

    static public void setOverrides(String[][] overrides_)
    {
        overrides = overrides_;

        if (overrides == null) {
            return;
        }
        for (int i = 0; i < overrides.length; i++) {
            overrides[i][0] = TextUtil.replaceAll(overrides[i][0], "\\", "\u00A5");
            overrides[i][1] = TextUtil.replaceAll(overrides[i][1], "\\", "\u00A5");
        }
    }

    /**
     * The bucket array has one slot per length from 0 up to the longest key; for example, keys of
     * lengths 2 and 5 give six slots with only slots 2 and 5 filled.
     */
    static public void setOverridesByLength(String[][] overrides_)
    {
        overridesByLength = null;

        if (overrides_ == null) {
            return;
        }

        int max = 0;
        for (int i = 0; i < overrides_.length; i++) {
            if (max < overrides_[i][0].length()) {
                max = overrides_[i][0].length();
            }
        }
        @SuppressWarnings("unchecked")
        Vector<String[]>[] overridesVs = new Vector[max + 1];
        for (int i = 0; i < overrides_.length; i++) {
            int len = overrides_[i][0].length();
            if (overridesVs[len] == null) {
                overridesVs[len] = new Vector<String[]>();
            }
            // The bucket holds a reference to the same pair array, so the yen replacement below
            // still shows up in it; one character becomes one character, so the length bucket
            // stays correct.
            overridesVs[len].add(overrides_[i]);

            // With Japanese selected, pairs are stored without the backslash-to-yen replacement.
            if (isJapanese()) {
                continue;
            }

            overrides_[i][0] = TextUtil.replaceAll(overrides_[i][0], "\\", "\u00A5");
            overrides_[i][1] = TextUtil.replaceAll(overrides_[i][1], "\\", "\u00A5");
        }

        overridesByLength = new String[overridesVs.length][][];
        for (int i = 0; i < overridesByLength.length; i++) {
            if (overridesVs[i] != null) {
                overridesByLength[i] = new String[overridesVs[i].size()][];
                for (int j = 0; j < overridesByLength[i].length; j++) {
                    overridesByLength[i][j] = overridesVs[i].elementAt(j);
                }
            }
        }
    }

    static public boolean isJapanese()
    {
        if (LocaleStrings.getLanguage() == 0) {
            return true;
        } else {
            return false;
        }
    }

    private static String translateByLength(String str)
    {
        int len = str.length();
        // Lengths beyond the table and empty buckets return str directly, without consulting the
        // flat table; only a filled bucket with no match falls back to translate. Requires
        // overridesByLength to be non-null, which convertString checks.
        if (overridesByLength.length <= len || overridesByLength[len] == null) {
            return str;
        }

        for (int i = 0; i < overridesByLength[len].length; i++) {
            if (str.equals(overridesByLength[len][i][0])) {
                return overridesByLength[len][i][1];
            }
        }

        return LocaleStrings.translate(str);
    }

    static public boolean isEnglish()
    {
        return (LocaleStrings.getLanguage() == 1);
    }

    public static String getLprojName()
    {
        return lprojs[ LocaleStrings.getLanguage() ];
    }

}
