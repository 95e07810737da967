/*
 * Text helpers for the resource and localization code: splitting on delimiters with optional
 * trimming, empty-field dropping and backslash escapes, plus escape decoding, padding, placeholder
 * filling and literal replacement. readLines pulls an archive entry or stream fully, decodes it
 * with the platform default charset and splits it into lines. detectCharset guesses an encoding
 * for raw bytes, first by strict trial decoding and then by byte-pattern heuristics, and
 * decodeText decodes with its guess. All methods are static and the class holds no state.
 */
package ralrarex.android.util;

import java.io.IOException;
import java.io.InputStream;

public class TextUtil {
    /**
     * Only backslash, t and n are recognised after a backslash; any other escaped character is
     * dropped together with its backslash, and a lone trailing backslash vanishes, so a,
     * backslash, q, b becomes "ab". Jumping to cpos + 2 always consumes both characters.
     */
    public static String unescape(String text) {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < text.length();) {
            int cpos = text.indexOf('\\', i);
            if(cpos == -1) {
                sb.append(text.substring(i));
                break;
            }
            sb.append(text.substring(i, cpos));
            if(cpos + 1 < text.length()) {
                char c = text.charAt(cpos + 1);
                if(c == '\\') {
                    sb.append('\\');
                }
                else if(c == 't') {
                    sb.append('\t');
                }
                else if(c == 'n') {
                    sb.append('\n');
                }
            }
            i = cpos + 2;
        }
        return sb.toString();
    }

    public static String pad(String value, int size, char ch) {
        return pad(value, size, ch, false);
    }

    /**
     * Lengths are measured in bytes of the platform default charset, and ch is added once per its
     * own byte width until the gap is covered; e.g. value "42", size 5, '0' gives "00042", or
     * "42000" when a is true. A value already at or over size comes back unchanged, never
     * truncated.
     */
    public static String pad(String value, int size, char ch, boolean a) {
        String s = "";
        int bn = String.valueOf(ch).getBytes().length;
        int pn = size - value.getBytes().length;
        for(int i = 0; i < pn; i += bn) {
            s += ch;
        }
        return a ? value + s: s + value;
    }

    /**
     * Parameters are tab-separated and empty ones are kept, so "<1>" still matches the second
     * field; each passes through LocaleStrings.convertString before replacing its "<i>" marker.
     */
    public static String fillPlaceholders(String textString, String parameters) {
        String[] params = split(parameters, "\t", false, false, false);
        for(int i = 0; i < params.length; i++) {
            textString = replaceAll(textString,
                                    "<" + i + ">",
                                    LocaleStrings.convertString(params[i], false));
        }
        return textString;
    }

    /**
     * Each pass rebuilds the string around the first remaining match of a and searches again from
     * the start, returning once a no longer occurs.
     */
    public static String replaceAll(String text, String a, String b) {
        while(true) {
            int spos = text.indexOf(a);
            if(spos == -1) {
                return text;
            }
            text = text.substring(0, spos) + b + text.substring(spos + a.length());
        }
    }

    /**
     * If no charset is guessed, or the String constructor rejects the guessed name, the bytes are
     * decoded with the platform default charset.
     */
    public static String decodeText(byte[] buff) {
        String charset = detectCharset(buff);
        if(charset != null) {
            try {
                return new String(buff, charset);
            }
            catch(Exception e) {}
        }
        return new String(buff);
    }

    /**
     * Decodes with the platform default charset rather than detectCharset and splits on "\n"
     * keeping blank lines; a "\r" before each break stays unless trim is set.
     */
    public static String[] readLines(InputStream s, boolean trim) throws IOException {
        byte[] buff = Streams.readAll(s);
        String str = new String(buff);
        return split(str, "\n", false, trim, false);
    }

    public static String[] split(String data, String delimiter, boolean trim) {
        return split(data, delimiter, true, trim, false);
    }

    /**
     * a drops empty pieces, b trims each piece, and c enables backslash escapes of the delimiter
     * plus unescape on each piece. Null or empty data yields an empty array; with a false,
     * "a\t\tb" split on tab gives "a", "", "b", and a trailing delimiter adds a final empty
     * string.
     */
    public static String[] split(String data, String delimiter,
                                 boolean a, boolean b, boolean c) {
        if(data == null || data.length() == 0) {
            return new String[] {};
        }
        ObjectList list = new ObjectList();
        int pos = 0;
        String rem = "";
        while(true) {
            int spos = data.indexOf(delimiter, pos);
            String s;
            if(spos == -1) {
                s = rem + data.substring(pos);
            }
            else {
                if(c) {
                    // an odd number of backslashes before the delimiter escapes it
                    int cnt = 1;
                    for(int i = spos - 1; i >= pos; --i) {
                        if(data.charAt(i) != '\\') {
                            break;
                        }
                        if(cnt == 0) {
                            cnt = 1;
                        }
                        else {
                            cnt = 0;
                        }
                    }
                    // cnt flips once per backslash: for x, backslash, comma, y split on comma it
                    // ends at 0, so the backslash is dropped, "x," is carried in rem and scanning
                    // resumes after the comma, giving the single piece "x,y"; two backslashes
                    // leave cnt at 1 and the comma splits normally.
                    if(cnt == 0) {
                        rem += data.substring(pos, spos - 1) + delimiter;
                        pos = spos + delimiter.length();
                        continue;
                    }
                }
                s = rem + data.substring(pos, spos);
                pos = spos + delimiter.length();
            }
            // Unescaping runs after joining, so text carried over in rem is unescaped too.
            if(c) {
                s = unescape(s);
            }
            if(b) {
                s = s.trim();
            }
            if(!a || s.length() > 0) {
                list.add(s);
            }
            rem = "";
            // The last piece, taken when no delimiter remains, ends the loop once it is processed.
            if(spos == -1) {
                break;
            }
        }
        String[] result = new String[list.count()];
        for(int i = 0; i < result.length; i++) {
            result[i] = (String)list.get(i);
        }
        return result;
    }

    public static String[] split(String data, String delimiter) {
        return split(data, delimiter, true, false, false);
    }

    public static String[] readLines(ResourceArchive ra, String n) throws Exception {
        return readLines(ra, n, false);
    }

    /**
     * Returns null, not an empty array, when the archive has no entry named n, which is what
     * Main's text loading tests for; the stream is closed even when reading throws.
     */
    public static String[] readLines(ResourceArchive ra, String n, boolean trim) throws Exception {
        String[] s = null;
        InputStream i = null;
        try {
            i = ra.open(n);
            if(i == null) {
                return s;
            }
            s = readLines(i, trim);
        }
        finally {
            if(i != null) {
                i.close();
            }
        }
        return s;
    }

    /**
     * Empty input reports "UTF-8". Otherwise UTF-8 and then Shift_JIS are tried, and the first
     * decoding that contains no U+FFFD replacement character wins; an unsupported name is skipped
     * by the catch.
     */
    public static String detectCharset(byte[] buff) {
        String[] cs = new String[] {"UTF-8", "Shift_JIS"};
        if(buff.length == 0) {
            return cs[0];
        }
        TRY_DECODE:
        for(int i = 0; i < cs.length; i++) {
            try {
                String s = new String(buff, cs[i]);
                if(s.length() != 0) {
                    for(int j = 0; j < s.length(); j++) {
                        if(s.charAt(j) == 0xfffd) {
                            continue TRY_DECODE;
                        }
                    }
                    return cs[i];
                }
            }
            catch(Exception e) {}
        }
        // Any byte at or below 0x06, or equal to 0x7F or 0xFF, marks the data: a zero byte
        // followed by a byte at or below 0x7F reports "UTF-16", and otherwise b stays true, the
        // heuristics below are skipped and null is returned.
        boolean b = false;
        int blen = buff.length;
        for(int i = 0; i < blen; i++) {
            int c = buff[i] & 0xff;
            if(c <= 0x6 || c == 0x7F || c == 0xFF) {
                if(c == 0x00) {
                    if(i < blen - 1 && (buff[i + 1] & 0xff) <= 0x7F) {
                        return "UTF-16";
                    }
                }
                b = true;
            }
        }
        if(!b) {
            b = true;
            // With no ESC byte and no byte at 0x80 or above, the text is reported as "ASCII".
            for(int i = 0; i < blen; i++) {
                int c = buff[i] & 0xff;
                if(c == 0x1B || 0x80 <= c) {
                    b = false;
                    break;
                }
            }
            if(b) {
                return "ASCII";
            }
            // ESC followed by one of the ISO-2022-JP designation sequences reports "JIS".
            for(int i = 0; i < blen - 2; i++) {
                int c1 = buff[i] & 0xff;
                int c2 = buff[i + 1] & 0xff;
                int c3 = buff[i + 2] & 0xff;
                if(c1 == 0x1B) {
                    if(c2 == 0x24 && c3 == 0x40) {
                        return "JIS";
                    }
                    if(c2 == 0x24 && c3 == 0x42) {
                        return "JIS";
                    }
                    if(c2 == 0x28 && (c3 == 0x42 || c3 == 0x4A)) {
                        return "JIS";
                    }
                    if(c2 == 0x28 && c3 == 0x49) {
                        return "JIS";
                    }
                    if(i < blen - 3) {
                        int c4 = buff[i + 3] & 0xff;
                        if(c2 == 0x24 && c3 == 0x28 && c4 == 0x44) {
                            return "JIS";
                        }
                        if(i < blen - 5 &&
                           c2 == 0x26 && c3 == 0x40 && c4 == 0x1B &&
                           (buff[i + 4] & 0xff) == 0x24 &&
                           (buff[i + 5] & 0xff) == 0x42) {
                            return "JIS";
                        }
                    }
                }
            }
            // Shift_JIS byte pairs
            int sjisValidBytes = 0;
            for(int i = 0; i < blen - 1; i++) {
                int c1 = buff[i] & 0xff;
                int c2 = buff[i + 1] & 0xff;
                // A lead byte in 0x81–0x9F or 0xE0–0xFC followed by a valid trail byte counts as
                // one two-byte character, and i skips the trail so pairs never overlap.
                if((0x81 <= c1 && c1 <= 0x9F) || (0xE0 <= c1 && c1 <= 0xFC)) {
                    if((0x40 <= c2 && c2 <= 0x7E) || (0x80 <= c2 && c2 <= 0xFC)) {
                        sjisValidBytes += 2;
                        i++;
                    }
                }
            }
            // EUC-JP sequences
            int eucValidBytes = 0;
            // Counts EUC-JP two-byte pairs in 0xA1–0xFE, 0x8E plus a byte in 0xA1–0xDF, and
            // three-byte sequences led by 0x8F.
            for(int i = 0; i < blen - 1; i++) {
                int c1 = buff[i] & 0xff;
                int c2 = buff[i + 1] & 0xff;
                if((0xA1 <= c1 && c1 <= 0xFE) && (0xA1 <= c2 && c2 <= 0xFE)) {
                    eucValidBytes += 2;
                    i++;
                }
                else if(c1 == 0x8E && (0xA1 <= c2 && c2 <= 0xDF)) {
                    eucValidBytes += 2;
                    i++;
                }
                else if(i < blen - 2) {
                    int c3 = buff[i + 2] & 0xff;
                    if(c1 == 0x8F && (0xA1 <= c2 && c2 <= 0xFE) && (0xA1 <= c3 && c3 <= 0xFE)) {
                        eucValidBytes += 3;
                        i += 2;
                    }
                }
            }
            // UTF-8 sequences
            int utf8ValidBytes = 0;
            // Only two- and three-byte UTF-8 sequences are counted; four-byte sequences add
            // nothing.
            for(int i = 0; i < blen - 1; i++) {
                int c1 = buff[i] & 0xff;
                int c2 = buff[i + 1] & 0xff;
                if((0xC0 <= c1 && c1 <= 0xDF) && (0x80 <= c2 && c2 <= 0xBF)) {
                    utf8ValidBytes += 2;
                    i++;
                }
                else if(i < blen - 2) {
                    int c3 = buff[i + 2] & 0xff;
                    if((0xE0 <= c1 && c1 <= 0xEF) &&
                       (0x80 <= c2 && c2 <= 0xBF) && (0x80 <= c3 && c3 <= 0xBF)) {
                        utf8ValidBytes += 3;
                        i += 2;
                    }
                }
            }
            // rank candidates by valid byte count, UTF-8 wins ties
            int[] vbp = new int[] {utf8ValidBytes * 10, sjisValidBytes * 10};
            String[] cs2 = new String[] {"UTF-8", "Shift_JIS"};
            // Scores are ten times the valid byte count plus one for UTF-8: 6 valid bytes each
            // gives 61 against 60, while 8 Shift_JIS bytes against 6 UTF-8 bytes gives 80 against
            // 61 and the sort puts Shift_JIS first.
            ++vbp[0];
            // A bubble sort into descending score order swaps the names alongside the scores.
            for(int i = 0; i < vbp.length - 1; i++) {
                for(int j = vbp.length - 1; j > i; j--) {
                    if(vbp[j - 1] < vbp[j]) {
                        int t = vbp[j];
                        vbp[j] = vbp[j - 1];
                        vbp[j - 1] = t;
                        String ch = cs2[j];
                        cs2[j] = cs2[j - 1];
                        cs2[j - 1] = ch;
                    }
                }
            }
            // Candidates are decoded in ranked order and the first without U+FFFD is returned; if
            // both fail, the method returns null.
            DECODE:
            for(int i = 0; i < cs2.length; i++) {
                try {
                    String s = new String(buff, cs2[i]);
                    for(int j = 0; j < s.length(); j++) {
                        if(s.charAt(j) == 0xFFFD) {
                            continue DECODE;
                        }
                    }
                    return cs2[i];
                }
                catch(Exception e) {}
            }
        }
        return null;
    }
}
