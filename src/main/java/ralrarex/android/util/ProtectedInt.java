/*
 * Int view of ProtectedNumber: it stores the value widened to long and narrows it back on read.
 */
package ralrarex.android.util;

/**
 * コピーされたintを現在格納されているintと比較
 * するクラスoverrideクラス
 */
public final class ProtectedInt extends ProtectedNumber
{
    public ProtectedInt()
    {
        super();
    }

    public ProtectedInt(int src)
    {
        super(src);
    }

    public ProtectedInt(ProtectedInt src)
    {
        // Reads the source through its check, which may bump the tamper count, then stores the
        // value under fresh noise.
        setValue(src.getValue());
    }

    /**
     * 変換されたProtectedInt.getValue()読み取り用（intのget命令）
     */
    public int getInt()
    {
        return (int)getValue();
    }

    public int get()
    {
        return getInt();
    }

}
