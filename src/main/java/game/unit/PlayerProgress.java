/*
 * Keeps a player's stamina, overflow bonus points, energy with its recovery countdown, and a daily
 * launch reward, all timed against seconds fetched from a server. updateLogin syncs lastLogin with
 * the server and credits the gap through the subclass's addPlayTime; tickPlayTime then advances it
 * locally each second and resyncs every four hours. Days roll over at 4:00 via getDayStart, and
 * stamina changes append {time, kind, before, after, bonus} rows to a history capped at 50.
 * readState/writeState and readExtra/writeExtra are two save formats, each read back in the order
 * it is written.
 */
package game.unit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

import base.util.ByteFlag;
import base.util.Counter;
import base.util.LongCounter;
import base.util.MathUtil;
import app.game2.GameManager;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.Streams;
import app.save.AppSession;
import app.save.MapScreen;
import app.shop.ShopManager;
import app.billing.Product;

public abstract class PlayerProgress
{
    protected static GameManager game;
    public static final String[] menuLabels = { "游戏中", "启动奖励", "徽章商店", "通信关联", "", "继承" };
    public LongCounter lastSession;
    public Counter dayCounter;
    public byte stage;
    private LongCounter serverTime;
    private LongCounter lastLogin;
    private LongCounter sinceSync;
    public Counter pendingRewards;
    public ByteFlag rewardClaimed;
    private Counter stamina;
    public Counter bonusPoints;
    public Vector<long[]> history;
    public boolean suspended;
    private long lastTick;
    /**
     * Indexed values: 0 is the level, 2 the current energy, 3 the recovery countdown and 4 an
     * extra added to the energy cap; 1 starts at 0.
     */
    private LongCounter[] timers;

    public PlayerProgress(final int initialStamina) {
        this.lastSession = new LongCounter();
        this.dayCounter = new Counter(1);
        this.stage = 1;
        this.serverTime = new LongCounter();
        this.lastLogin = new LongCounter();
        this.sinceSync = new LongCounter();
        this.pendingRewards = new Counter();
        this.rewardClaimed = new ByteFlag((byte)1);
        this.stamina = new Counter();
        this.bonusPoints = new Counter();
        this.history = new Vector<long[]>();
        this.suspended = false;
        this.lastTick = 0L;
        PlayerProgress.game = GameManager.getInstance();
        this.lastLogin = new LongCounter();
        this.stamina = new Counter(initialStamina);
        this.timers = new LongCounter[5];
        for (int i = 0; i < this.timers.length; ++i) {
            this.timers[i] = new LongCounter();
        }
        // The level must be set before getEnergyCap reads it; with level 1 and no extra the cap is
        // 10 + 1/3 = 10, so energy starts full.
        this.timers[0].set(1L);
        this.timers[1].set(0L);
        this.timers[2].set(this.getEnergyCap());
        this.timers[3].set(0L);
        this.timers[4].set(0L);
    }

    public static long fetchServerTime() {
        // The response body is parsed as a whole number of seconds; a non-numeric body makes
        // parseLong throw, which updateLogin treats as no server time.
        return Long.parseLong(new String(MathUtil.fetchBytes("get_time.php")));
    }

    public long getLoginTime() {
        return this.lastLogin.get();
    }

    public boolean canClaimReward() {
        // A reward is claimable while points are pending and the claimed flag is 0.
        return 0 < this.pendingRewards.get() && this.rewardClaimed.get() == 0;
    }

    public int getMaxStamina() {
        return this.stamina.get() + ShopManager.getInstance().getStaminaBonus();
    }

    public int getStaminaCap() {
        return 999;
    }

    public int rollStamina() {
        return MathUtil.percentOf((long)this.getMaxStamina(), (long)this.getStaminaCap());
    }

    public int getCurrentStamina() {
        return this.stamina.get();
    }

    /**
     * Fetches the server time and credits the time passed since the last login.
     */
    public boolean updateLogin() {
        boolean synced;
        // Clears the sync state first, so a failed fetch leaves serverTime 0 and returns false
        // without touching lastLogin.
        this.serverTime.set(0L);
        this.sinceSync.set(0L);
        this.lastTick = 0L;
        this.suspended = false;
        try {
            this.serverTime.set(fetchServerTime());
        }
        catch (final Exception ex) {
            this.serverTime.set(0L);
        }
        if (this.serverTime.get() == 0L) {
            synced = false;
        }
        else {
            if (this.lastLogin.get() == 0L) {
                // First login: the session and the day count start now.
                this.lastLogin.set(this.serverTime.get());
                this.lastSession.set(this.lastLogin.get());
                this.dayCounter.set(1);
            }
            else {
                long n = this.serverTime.get() - this.lastLogin.get();
                // A server clock earlier than the stored login credits nothing rather than
                // negative time.
                if (n < 0L) {
                    n = 0L;
                }
                this.lastLogin.set(this.serverTime.get());
                this.addPlayTime(n, false);
                // The 4:00 after the session's start has passed: a new day, whose launch bonus
                // (as many points as days played) waits for the title's claim.
                if (this.getSecondsSince(this.lastSession.get()) <= 0L) {
                    this.lastSession.set(this.lastLogin.get());
                    this.dayCounter.add(1);
                    this.pendingRewards.set(this.dayCounter.get());
                    this.rewardClaimed.set((byte)0);
                }
            }
            synced = true;
        }
        return synced;
    }

    public int getDayOfMonth() {
        // Calendar field 5 is DAY_OF_MONTH; lastLogin is in seconds, hence the factor 1000.
        return PlayerProgress.game.toCalendar(this.lastLogin.get() * 1000L).get(5);
    }

    public void tickPlayTime() {
        // While suspended, lastTick is cleared so the paused span is not counted when ticking
        // resumes.
        if (this.suspended) {
            this.lastTick = 0L;
            return;
        }
        if (this.lastTick == 0L) {
            this.lastTick = System.currentTimeMillis();
        }
        // Whole seconds since the last counted tick; lastTick only moves once at least one second
        // has passed, so shorter calls in between add up.
        final int n = (int)(System.currentTimeMillis() - this.lastTick) / 1000;
        if (0 < n) {
            this.lastTick = System.currentTimeMillis();
            PlayerProgress.game.runtimeData.counters[17] += n;
            final AppSession session = AppSession.getInstance();
            // Play time counts double while a reward is waiting and a map screen with a level is
            // showing.
            final boolean doubled = this.canClaimReward() && session.currentScreen() instanceof MapScreen && ((MapScreen)session.currentScreen()).hasLevel();
            this.addPlayTime(n * (doubled ? 2 : 1), true);
            if (this.lastLogin.get() != 0L) {
                // Between server syncs lastLogin is advanced locally; while it is still 0 it is
                // left alone.
                this.lastLogin.add(n);
                this.sinceSync.add(n);
                // resync with the server after four hours
                if (14400L <= this.sinceSync.get()) {
                    this.updateLogin();
                }
            }
        }
    }

    public int getRecoveryInterval() {
        // 120 seconds when connected, 300 otherwise, never under 60.
        int n = (PlayerProgress.game.isConnected() ? 2 : 5) * 60;
        if (n < 60) {
            n = 60;
        }
        return n;
    }

    public int getLevel() {
        return (int)this.timers[0].get();
    }

    public int getEnergy() {
        return (int)this.timers[2].get();
    }

    public int getEnergyCap() {
        // Level 7 with extra 2 gives 10 + 7/3 + 2 = 14, by integer division.
        return (int)(10L + this.timers[0].get() / 3L + this.timers[4].get());
    }

    public abstract void addPlayTime(final long p0, final boolean p1);

    public void logEvent(final Product product, final int n) {
        // Records a kind-2 row with the stamina before and the max plus n after, without changing
        // stamina itself; its time is the login time, else the product's purchase time, else the
        // device clock, all in seconds.
        final int maxStamina = this.getMaxStamina();
        long n2 = System.currentTimeMillis() / 1000L;
        if (this.getLoginTime() != 0L) {
            n2 = this.getLoginTime();
        }
        else if (product != null && product.getExpiry() != null) {
            n2 = product.getExpiry().getPurchaseTime() / 1000L;
        }
        this.history.add(new long[] { n2, 2L, maxStamina, this.getMaxStamina() + n, this.bonusPoints.get() });
        // Oldest rows are dropped so at most 50 remain.
        while (50 < this.history.size()) {
            this.history.removeElementAt(0);
        }
    }

    public long getSecondsSince(final long n) {
        // Zero or negative once lastLogin has reached the 4:00 following n: a session begun at
        // 23:00 has its day start at 4:00 next morning, so a login at 5:00 returns -3600.
        return this.getDayStart(n).getTimeInMillis() / 1000L - this.lastLogin.get();
    }

    public void readState(final InputStream inputStream) throws IOException {
        // Java evaluates arguments left to right, so stamina is read before bonus points, matching
        // writeState; this call also appends a kind-5 history row.
        this.setStaminaAndBonus(Streams.readInt(inputStream), Streams.readInt(inputStream));
        this.pendingRewards = new Counter(Streams.readInt(inputStream));
        this.lastSession = new LongCounter(Streams.readLong(inputStream));
        this.dayCounter = new Counter(Streams.readInt(inputStream));
        this.lastLogin = new LongCounter(Streams.readLong(inputStream));
        // Play seconds live in the game's shared counters at index 17.
        PlayerProgress.game.runtimeData.counters[17] = Streams.readInt(inputStream);
    }

    public void writeState(final OutputStream outputStream) throws IOException {
        Streams.writeInt(outputStream, this.getCurrentStamina());
        Streams.writeInt(outputStream, this.bonusPoints.get());
        Streams.writeInt(outputStream, this.pendingRewards.get());
        Streams.writeLong(outputStream, this.lastSession.get());
        Streams.writeInt(outputStream, this.dayCounter.get());
        Streams.writeLong(outputStream, this.lastLogin.get());
        Streams.writeInt(outputStream, PlayerProgress.game.runtimeData.counters[17]);
    }

    /**
     * Returns the next 4 o'clock after the given time in seconds.
     */
    public Calendar getDayStart(final long n) {
        // Calendar fields: 1 year, 2 month, 5 day of month, 11 hour of day.
        final Calendar calendar = PlayerProgress.game.toCalendar(1000L * n);
        final int year = calendar.get(1);
        final int month = calendar.get(2);
        int day = calendar.get(5);
        final int hour = calendar.get(11);
        calendar.get(7);
        // Before 4:00 the same day's 4:00 is next; from 4:00 on it is the next day's, so 03:30
        // maps to 04:00 that day and 04:00 to 04:00 the next day.
        if (0 <= hour && hour < 4) {
            calendar.set(year, month, day, 4, 0, 0);
        }
        else {
            ++day;
            calendar.set(year, month, day, 4, 0, 0);
        }
        return calendar;
    }

    public void readExtra(final InputStream inputStream) throws IOException {
        this.lastLogin = new LongCounter(Streams.readLong(inputStream));
        this.sinceSync = new LongCounter(Streams.readLong(inputStream));
        // The timers array is replaced by what the stream holds, with the stream's length.
        this.timers = MathUtil.readLongCounters(inputStream);
        this.lastSession = new LongCounter(Streams.readLong(inputStream));
        this.dayCounter = new Counter(Streams.readInt(inputStream));
        this.stamina = new Counter(Streams.readInt(inputStream));
        this.bonusPoints = new Counter(Streams.readInt(inputStream));
        this.pendingRewards = new Counter(Streams.readInt(inputStream));
        this.rewardClaimed = new ByteFlag(Streams.readByte(inputStream));
        this.history = new Vector<long[]>();
        for (int count = Streams.readInt(inputStream), i = 0; i < count; ++i) {
            this.history.add(MathUtil.readLongArray(inputStream));
        }
    }

    public void writeExtra(final OutputStream outputStream) throws IOException {
        Streams.writeLong(outputStream, this.lastLogin.get());
        Streams.writeLong(outputStream, this.sinceSync.get());
        MathUtil.writeLongCounters(outputStream, this.timers);
        Streams.writeLong(outputStream, this.lastSession.get());
        Streams.writeInt(outputStream, this.dayCounter.get());
        Streams.writeInt(outputStream, this.stamina.get());
        Streams.writeInt(outputStream, this.bonusPoints.get());
        Streams.writeInt(outputStream, this.pendingRewards.get());
        Streams.writeByte(outputStream, this.rewardClaimed.get());
        Streams.writeInt(outputStream, this.history.size());
        for (int i = 0; i < this.history.size(); ++i) {
            MathUtil.writeLongArray(outputStream, this.history.elementAt(i));
        }
    }

    public void showPanel(final Graphics graphics, final int n, final int n2) {
        PlayerProgress.game.iconRenderer.draw(graphics, n, n2, 22, 1);
    }

    /**
     * n is a history kind and n2 a stamina change. Losses pass through the shop's applyBonus
     * before being applied; stamina above 999 spills into bonusPoints, so 990 plus 20 leaves 999
     * and adds 11 bonus points, and stamina never ends below 0.
     */
    public void changeStamina(final int n, int n2) {
        final int maxStamina = this.getMaxStamina();
        final ShopManager shop = ShopManager.getInstance();
        if (n2 < 0) {
            n2 = -shop.applyBonus(-n2);
        }
        this.stamina.add(n2);
        if (this.getStaminaCap() < this.stamina.get()) {
            final int n3 = this.stamina.get() - this.getStaminaCap();
            if (0 < n3) {
                this.bonusPoints.add(n3);
            }
            this.stamina.set(this.getStaminaCap());
        }
        if (this.stamina.get() < 0) {
            this.stamina.set(0);
        }
        // Kind 4 changes are not written to the history.
        if (n != 4) {
            this.history.add(new long[] { this.getLoginTime(), n, maxStamina, this.getMaxStamina(), this.bonusPoints.get() });
            while (50 < this.history.size()) {
                this.history.removeElementAt(0);
            }
        }
        // The map view redraws only when the max stamina actually changed.
        if (maxStamina != this.getMaxStamina() && PlayerProgress.game != null && PlayerProgress.game.mapView != null) {
            PlayerProgress.game.mapView.refresh();
        }
    }

    public void setStaminaAndBonus(final int staminaValue, final int bonusValue) {
        this.stamina.set(staminaValue);
        this.bonusPoints.set(bonusValue);
        final int c = ShopManager.getInstance().getStaminaBonus();
        // The row stores the shop bonus as before and that bonus plus the new stamina as after.
        this.history.add(new long[] { ClockTime.getElapsed() / 1000L, 5L, c, c + staminaValue, this.bonusPoints.get() });
        while (50 < this.history.size()) {
            this.history.removeElementAt(0);
        }
    }

    public void consumeEnergy(final int n) {
        // Spends n energy, a negative n refilling it, then keeps energy within 0 and the cap.
        final long before = this.timers[2].get();
        this.timers[2].add(-n);
        if (this.timers[2].get() < 0L) {
            this.timers[2].set(0L);
        }
        if (this.getEnergyCap() < this.timers[2].get()) {
            this.timers[2].set(this.getEnergyCap());
        }
        // The recovery countdown is clamped to the current interval, starts at the full interval
        // when energy is spent with no countdown running, and is cleared once energy is full: with
        // cap 10, spending 3 from 10 leaves 7 and a connected countdown of 120.
        if (this.getRecoveryInterval() < this.timers[3].get()) {
            this.timers[3].set(this.getRecoveryInterval());
        }
        if (0 < n && this.timers[3].get() <= 0L) {
            this.timers[3].set(this.getRecoveryInterval());
        }
        if (this.timers[3].get() < 0L) {
            this.timers[3].set(0L);
        }
        if (this.getEnergyCap() <= this.timers[2].get()) {
            this.timers[3].set(0L);
        }
        // Refreshes the map view only when energy actually changed.
        if (before != this.timers[2].get() && PlayerProgress.game != null && PlayerProgress.game.mapView != null) {
            PlayerProgress.game.mapView.refresh();
        }
    }
}
