/*
 * Keeps a byte array both as given and XOR-scrambled with random noise that is drawn on each set.
 * Each read unscrambles the scrambled copy and compares it with the plain array. A mismatch bumps
 * the shared ProtectedNumber.tamperCount and overwrites the plain array with the unscrambled
 * bytes. set must run before getBytes, which both constructors ensure.
 */
package ralrarex.android.util;

import java.util.Random;

/**
 * コピーされた配列を現在格納されてるバイト配列と比較
 * するクラスoverrideクラス
 */
public final class ProtectedBytes extends ProtectedNumber
{
    /**
     * The caller's own array, not a copy, so a resync in getBytes writes into it.
     */
    private byte[] plain;

    private byte[] scrambled;

    /**
     * Length of the array from the last set call.
     */
    public int length;

    /**
     * Reused output buffer: getBytes returns this same array each time, so callers share it across
     * reads.
     */
    private byte[] decoded;

    public ProtectedBytes()
    {
        set(new byte[0]);
    }

    public ProtectedBytes(byte[] value)
    {
        set(value);
    }

    /**
     * XORs the byte with the noise.
     */
    private byte scrambleByte(byte i)
    {
        // Only the low 8 bits of noise apply, and bits 1 and 5 are always set there, so every
        // scrambled byte differs from its source.
        return (byte)((~(i | (~noise)) | (i & (~noise))));
    }

    private void scrambleInto(byte[] source, byte[] target)
    {
        for (int i = 0; i < source.length; i++) {
            target[i] = scrambleByte(source[i]);
        }
    }

    static public byte[] toBytes(ProtectedBytes pbytes)
    {
        return pbytes == null
            ? null
            : pbytes.getBytes();
    }

    static public ProtectedBytes of(byte[] sbytes)
    {
        return sbytes == null
            ? null
            : new ProtectedBytes(sbytes);
    }

    public ProtectedBytes set(byte[] bytes)
    {
        if (random == null) {
            random = new Random();
        }
        // A new noise value is drawn on every set, so the same bytes are scrambled differently
        // each time.
        noise = random.nextInt() | (1 << 1) | (1 << 5);

        plain = bytes;
        scrambled = new byte[plain.length];
        scrambleInto(plain, scrambled);

        length = scrambled.length;
        return this;
    }

    public byte[] getBytes()
    {
        if (decoded == null || decoded.length != scrambled.length) {
            decoded = new byte[scrambled.length];
        }
        scrambleInto(scrambled, decoded);
        for (int i = 0; i < decoded.length; i++) {
            if (decoded[i] != plain[i]) {
                ProtectedNumber.tamperCount++;
                System.arraycopy(decoded, 0, plain, 0, decoded.length);
                break;
            }
        }
        return decoded;
    }

    public byte[] readBytes()
    {
        return getBytes();
    }
}
