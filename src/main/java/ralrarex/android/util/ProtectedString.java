/*
 * Keeps a string as an XOR-scrambled char array plus a plain cached copy. getString unscrambles
 * into a reused buffer; if the result disagrees with the cache, it bumps
 * ProtectedNumber.tamperCount and adopts the unscrambled text. Every string operation here goes
 * through getString, so each one performs that check. A new noise value is drawn on every
 * setString.
 */
package ralrarex.android.util;

import java.util.Random;

/**
 * コピーされたStringを現在格納されてるStringと比較する
 * クラス。overrideクラス
 */
public final class ProtectedString extends ProtectedNumber
{
    /**
     * Scrambled characters; the array has the plain string's length, which length() reports
     * without unscrambling.
     */
    private char[] chars;

    /**
     * Plain copy that each read is compared against.
     */
    private String cached;

    private char[] buffer;

    public ProtectedString()
    {
        setString("");
    }

    public ProtectedString(String src)
    {
        setString(src);
    }

    public ProtectedString(ProtectedString src)
    {
        setString(src.getString());
    }

    /**
     * XORs the character with the noise.
     */
    private char scrambleChar(char ch)
    {
        // Only the low 16 bits of noise apply, and bits 1 and 5 are always set, so every scrambled
        // char differs from its source.
        return (char)(~(ch | ~noise) | ch & ~noise);
    }

    private void scrambleInto(char[] source, char[] target)
    {
        for (int i = 0; i < source.length; i++) {
            target[i] = scrambleChar(source[i]);
        }
    }

    /**
     * Gives each destination slot a new, independent instance re-scrambled with fresh noise; null
     * entries stay null.
     */
    static public void copy(ProtectedString[] src, int srcOff, ProtectedString[] dest, int destOff,
        int len)
    {
        for (int i = 0; i < len; i++) {
            if (src[srcOff + i] == null) {
                dest[destOff + i] = null;
            } else {
                dest[destOff + i] = new ProtectedString(src[srcOff + i]);
            }
        }
    }

    static public String stringOf(ProtectedString pstr)
    {
        return pstr == null
            ? null
            : pstr.toString();
    }

    static public ProtectedString of(String src)
    {
        return (src == null)
            ? null
            : new ProtectedString(src);
    }

    public int indexOf2(int ch)
    {
        return getString().indexOf(ch);
    }

    /**
     * Each call builds a new String, so callers never hold the reused buffer.
     */
    public String getString()
    {
        if (buffer == null || buffer.length != chars.length) {
            buffer = new char[chars.length];
        }
        scrambleInto(chars, buffer);
        String value = new String(buffer);
        if (!value.equals(cached)) {
            ProtectedNumber.tamperCount++;
            cached = value;
        }
        return value;
    }

    protected ProtectedString setString(String str)
    {
        if (random == null) {
            random = new Random();
        }
        noise = random.nextInt() | (1 << 1) | (1 << 5);
        cached = str;
        chars = cached.toCharArray();
        // Scrambles in place, so chars never holds the plain text after this returns; str must be
        // non-null, which of() checks for its callers.
        scrambleInto(chars, chars);
        return this;
    }

    public boolean contentEquals(ProtectedString s)
    {
        return getString().equals(s.getString());
    }

    public int length()
    {
        return chars.length;
    }

    public boolean equalsString(String str)
    {
        return getString().equals(str);
    }

    public boolean endsWith2(String ss)
    {
        return getString().endsWith(ss);
    }

    // Other names the friend code uses for getString, endsWith2 and equalsString.
    public String get()
    {
        return getString();
    }

    public boolean endsWith(String ss)
    {
        return endsWith2(ss);
    }

    public boolean equalsText(String str)
    {
        return equalsString(str);
    }

    public byte[] getBytes2()
    {
        return getString().getBytes();
    }

    @Override
    public int hashCode()
    {
        // Hashes the plain text, so two instances with equal content hash alike despite different
        // noise.
        return getString().hashCode();
    }

    @Override
    public String toString()
    {
        return getString();
    }
}
