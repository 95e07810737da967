/*
 * Long view of ProtectedNumber that exposes the checked value through getLong.
 */
package ralrarex.android.util;

/**
 * コピーされたlongを現在格納されているlongと比較
 * するクラスoverrideクラス
 */
public final class ProtectedLong extends ProtectedNumber
{
    public ProtectedLong()
    {
        super();
    }

    public ProtectedLong(long src)
    {
        super(src);
    }

    /**
     * ProtectedNumberクラスのgetValue()読み取り用 (longのget命令)
     */
    public long getLong()
    {
        return getValue();
    }
}
