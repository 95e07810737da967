/*
 * Formats messages with an optional exception as "ShortName:message" and passes them to an
 * optional static LogSink. exceptionName drops the package and a trailing "Exception" or "Error"
 * from the exception's class name.
 */
package ralrarex.android.util;

public class Logger
{
    protected static LogSink listener = null;

    static public String describe(String msg, Throwable ex)
    {
        return describeAt(msg, ex, 4);
    }

    static public void print(String msg)
    {
        // nop
    }

    /**
     * With an exception, the result is its short name, plus ":" and msg when msg is non-null;
     * without one it is msg. A null result becomes "".
     */
    static private String describeAt(String msg, Throwable ex, int offset)
    {
        String s = null;
        if (ex != null) {
            s = exceptionName(ex);
            if (msg != null) {
                s += ":" + msg;
            }
        } else {
            s = msg;
        }

        if (s == null) {
            s = "";
        }

        return s;
    }

    /**
     * For example, java.io.IOException gives "IO" and java.lang.OutOfMemoryError gives
     * "OutOfMemory", so describe("x", e) with an IOException returns "IO:x".
     */
    protected static String exceptionName(Throwable ex)
    {
        String name = null;
        try {
            if (ex == null) {
                name = "";
            } else {
                Class<?> clazz = ex.getClass();
                String classname = clazz.getName();
                name = classname;
                int ix = classname.lastIndexOf('.');
                if (ix != -1) {
                    name = classname.substring(ix + 1);
                }
                if (name.endsWith("Exception")) {
                    name = name.substring(0, name.length() - "Exception".length());
                }
                if (name.endsWith("Error")) {
                    name = name.substring(0, name.length() - "Error".length());
                }
            }
        } catch (Exception exx) {
            name = ex.getClass().getName();
        }

        return name;
    }

    static public String describeMessage(String msg)
    {
        return describe(msg, null);
    }

    /**
     * Returns the formatted text even when no listener is set.
     */
    static public String logMessage(String msg, Throwable ex)
    {
        msg = describeAt(msg, ex, 6);

        if (listener != null) {
            listener.write(msg);
        }

        return msg;
    }

    static public String logMessageOnly(String msg)
    {
        return logMessage(msg, null);
    }
}
