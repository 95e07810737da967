package base.util;

/** A byte value held by reference (save-state flags). */
public class ByteFlag {
    private byte value;

    public ByteFlag(byte value) {
        this.value = value;
    }

    public byte get() {
        return value;
    }

    public void set(byte value) {
        this.value = value;
    }
}
