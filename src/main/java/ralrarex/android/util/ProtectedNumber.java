/*
 * Keeps a number both plainly and XOR-scrambled with per-instance random noise. getValue
 * unscrambles the stored copy; if it disagrees with the plain value, it increments a count shared
 * by every instance and subclass and then resyncs the plain value.
 */
package ralrarex.android.util;

import java.util.Random;

/**
 * コピーされたものを現在格納されているものを比較
 * するクラスoverrideクラス
 */
public abstract class ProtectedNumber
{
    protected long noise;

    protected long value;

    protected long stored;

    static protected Random random;

    /**
     * Shared by all the protected types in this package, including ProtectedBytes and
     * ProtectedString.
     */
    static protected long tamperCount = 0;

    /**
     * Leaves noise, value and stored at zero, which is consistent: getValue returns 0 without
     * counting a mismatch.
     */
    public ProtectedNumber()
    {
        // nop
    }

    public ProtectedNumber(long initialValue)
    {
        setValue(initialValue);
    }

    /**
     * XORs the value with the noise.
     */
    private long scramble(long i)
    {
        return (~(~noise | i) | (~noise & i));
    }

    public static long getTamperCount()
    {
        return tamperCount;
    }

    protected ProtectedNumber setValue(long newValue)
    {
        if (random == null) {
            random = new Random();
        }
        // Forcing bits 1 and 5 on means stored never equals value.
        noise = random.nextInt() | (1 << 1) | (1 << 5);

        value = newValue;
        stored = scramble(value);

        return this;
    }

    protected long getValue()
    {
        long restored = scramble(stored);
        if (restored != value) {
            tamperCount++;
            value = restored;
        }
        return restored;
    }

    @Override
    public String toString()
    {
        return String.valueOf(getValue());
    }
}
