/*
 * Keeps one process-wide count of elapsed milliseconds. Two sources advance it: a daemon Timer
 * that calls tick at the chosen period, and an inexact repeating RTC_WAKEUP alarm whose broadcast
 * reaches ClockReceiver. startTimer resets the count and replaces the timer, and stop cancels both
 * sources. tick adds the wall-clock gap since the last tick only when that gap looks plausible.
 */
package ralrarex.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Timer;
import java.util.TimerTask;

import ralrarex.android.ui.IApplication;

public class ClockTime {
    private static final int BASE_INTERVAL_MS = 10000;
    private static final int WAKEUP_GRACE_MS  = 20000;

    private static ClockTime instance;

    private boolean running;
    private boolean updating;
    private long elapsed = -1L;
    private long lastTick;
    private long interval;
    private int remaining;
    private TickTask task;
    private Timer timer;

    /** インスタンスの取得 */
    protected static ClockTime getInstance() { 
        return instance == null ? instance = new ClockTime() : instance ;
    }

    public static void start(long elapsed) {
        startWithPeriod(elapsed, 10);
    }

    public static void startWithPeriod(long elapsed, int tick) {
        getInstance().startTimer(elapsed, tick);
    }

    public static long getElapsed() {
        return getInstance().elapsed;
    }

    public static void stop() {
        getInstance().cancelAlarm();
    }

    protected ClockTime(){}

    /** 一定時間経過を通知 */
    private synchronized void tick() {
        if (!updating) {
            updating = true;
            long now = System.currentTimeMillis();
            long delta = now - lastTick;
            // The limit is the larger of interval and 45000 ms. A gap at or above the limit is
            // dropped, and so is a negative gap. Either way lastTick still moves to now. For
            // example, with interval 10 a 50000 ms gap is skipped and elapsed keeps its value.
            long limit = (BASE_INTERVAL_MS * 4.5) < interval ? interval : (long)(BASE_INTERVAL_MS * 4.5) ;
            if (0 <= delta && delta < limit) {
                elapsed += delta;
                // remaining is set to WAKEUP_GRACE_MS by startTimer and set to zero by
                // ClockReceiver; here it only counts down.
                if (remaining > 0) remaining -= delta;
            }
            lastTick = now;
            updating = false;
        }
    }

    /** 一定間隔毎に繰り返すアラームを設定 */
    public void scheduleAlarm() {
        IApplication app = IApplication.getCurrentApp();
        AlarmManager mgr = (AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
        Intent intent = new Intent(app, ClockReceiver.class);
        // cancelAlarm builds the same intent with request code 0, so AlarmManager can match that
        // PendingIntent to this one and cancel the alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(app, 0, intent, 0);

        mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), BASE_INTERVAL_MS, pendingIntent);
    }

    private void cancelAlarm() {
        if (running) {
            try {
                IApplication app = IApplication.getCurrentApp();
                AlarmManager mgr = (AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
                Intent intent = new Intent(app, ClockReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(app, 0, intent, 0);

                mgr.cancel(pendingIntent);
                timer.cancel();
                running = false;
            } catch (Exception ignore) {
            }

        }
    }

    protected synchronized void startTimer(long elapsed, int tick) {
        while (updating) try { Thread.sleep(0L); } catch (Exception e) { }
        updating = true;
        try {
            this.elapsed = elapsed;
            this.interval = tick;
            if (running) {
                // a cancelled Timer cannot be rescheduled, so build a new one below
                timer.cancel();
                running = false;
            }

            // This is always true here because the block above clears running. A fresh daemon
            // timer and task are made and the alarm is registered again.
            if (!running) {
                remaining = WAKEUP_GRACE_MS;
                lastTick = System.currentTimeMillis();
                running = true;
                timer = new Timer(true);
                task = new TickTask();

                scheduleAlarm();
            }
            // The first tick comes after interval ms and then one every interval ms; start uses 10
            // ms.
            timer.schedule(task, interval, interval);
            running = true;
        }
        finally {
            updating = false;
       }
    }


    protected class TickTask extends TimerTask {
        @Override
        public void run() {
            tick();
        }
    }

    public static class ClockReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            ClockTime ct = getInstance();
            // An alarm broadcast clears remaining and then applies the same gap check as a timer
            // tick.
            ct.remaining = 0;
            ct.tick();
        }
    }
}
