/*
 * Callback that Logger.logMessage hands each formatted message to when one is set as its listener.
 */
package ralrarex.android.util;

public interface LogSink
{
    void write(String msg);

}
