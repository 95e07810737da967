package base.util;

/** A long value held by reference (save-state counters). */
public class LongCounter {
    private long value;

    public LongCounter() {
    }

    public LongCounter(long value) {
        this.value = value;
    }

    public long get() {
        return value;
    }

    public void set(long value) {
        this.value = value;
    }

    public void add(long amount) {
        value += amount;
    }
}
