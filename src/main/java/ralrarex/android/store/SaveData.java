/*
 * Holds one save record as a list of keyed entries and writes it to a stream. Read requests are
 * registered with addKey and filled by putData. Values are read back through getBytes or getLong,
 * which prefer a loaded get entry over a set entry with the same key. writeTo writes three header
 * ints and the entry count. It then writes, per entry, the key, a length and the bytes returned by
 * SyncClient.encodeValue for "t_gamedata".
 */
package ralrarex.android.store;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.util.ProtectedBytes;
import ralrarex.android.util.ProtectedInt;
import ralrarex.android.util.ProtectedString;
import ralrarex.android.util.Streams;

public class SaveData {
    protected ProtectedInt userId = new ProtectedInt();
    protected ProtectedInt friendId = new ProtectedInt();
    protected ProtectedInt number = new ProtectedInt();
    /**
     * Holds Entry objects in insertion order; a get entry (isSet false) and a set entry may share
     * a key, and every lookup scans the whole vector.
     */
    protected Vector entries;
    protected boolean valid;

    public SaveData() {
        // Defaults to friendId -1 and number 0; userId starts at -1 in every constructor path.
        this(-1, 0);
    }

    public SaveData(int friendId, int number) {
        this.userId = new ProtectedInt(-1);
        this.friendId = new ProtectedInt(friendId);
        this.number = new ProtectedInt(number);
        this.entries = new Vector();
        this.valid = true;
    }

    public SaveData copy() {
        SaveData copy = new SaveData(friendId.getInt(), number.getInt());
        // The constructor leaves userId at -1, so it is replaced here with a ProtectedInt built
        // from this one.
        copy.userId = new ProtectedInt(userId);
        copy.entries = new Vector();
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = (Entry) entries.elementAt(i);
            copy.entries.addElement(entry.copy());
        }
        return copy;
    }

    /**
     * Keeps only entries whose isSet equals set, so copyFiltered(false) yields the get entries and
     * copyFiltered(true) the set entries; userId stays at the constructor's -1.
     */
    public SaveData copyFiltered(boolean set) {
        SaveData copy = new SaveData(friendId.getInt(), number.getInt());
        copy.friendId = new ProtectedInt(friendId);
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = (Entry) entries.elementAt(i);
            if (entry.isSet != set) continue;
            // set entries whose key contains a '.' are left out
            if (set && entry.key.indexOf2('.') != -1) continue;
            copy.entries.addElement(entry.copy());
        }
        return copy;
    }

    public void writeTo(OutputStream out) throws IOException {
        SyncClient sc = SyncClient.getInstance();
        Streams.writeInt(out, userId.getInt());
        Streams.writeInt(out, friendId.getInt());
        Streams.writeInt(out, number.getInt());
        // The count covers every entry, get and set alike, so a reader can expect exactly that
        // many key records after it.
        Streams.writeInt(out, entries.size());
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = (Entry) entries.elementAt(i);
            String key = ProtectedString.stringOf(entry.key);
            byte[] bytes = sc.encodeValue(
                    "t_gamedata", key, ProtectedBytes.toBytes(entry.value));
            Streams.writeString(out, key);
            // A null encoding is written as length -1 with no bytes after it, which keeps it apart
            // from an empty value of length 0.
            Streams.writeInt(out, (bytes == null) ? -1 : bytes.length);
            if (bytes != null) {
                Streams.writeBytes(out, bytes);
            }
        }
    }

    public void addKey(String key) {
        // A key that already has a get entry is ignored, so repeated calls register it once; a set
        // entry with the same key does not count.
        for (int i = 0; i < entries.size(); i ++) {
            Entry entry = (Entry) entries.elementAt(i);
            if (!entry.isSet && key.equals(ProtectedString.stringOf(entry.key))) {
                return;
            }
        }
        entries.addElement(new Entry(key, null, false));
    }

    protected void putData(String key, byte[] value) {
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = (Entry) entries.elementAt(i);
            // Only the first matching get entry is filled; a key never passed to addKey is dropped
            // without error.
            if (!entry.isSet && key.equals(ProtectedString.stringOf(entry.key))) {
                entry.value = ProtectedBytes.of(value);
                entry.loaded = true;
                break;
            }
        }
    }

    public int getNumber() {
        return number.getInt();
    }

    public long getLong(String key) {
        byte[] value = getBytes(key);
        // The bytes are parsed as decimal text in the default charset; a missing key yields
        // Long.MIN_VALUE, and non-numeric text throws NumberFormatException.
        return value == null ? Long.MIN_VALUE : Long.parseLong(new String(value));
    }

    public boolean isValid() {
        return valid;
    }

    public byte[] getBytes(String key) {
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = (Entry) entries.elementAt(i);
            // A get entry counts only after putData has marked it loaded; until then the search
            // falls through to set entries.
            if (!entry.isSet && key.equals(ProtectedString.stringOf(entry.key)) && entry.loaded) {
                return ProtectedBytes.toBytes(entry.value);
            }
        }

        for (int i = 0; i < entries.size(); i++) {
            Entry entry = (Entry) entries.elementAt(i);
            if (entry.isSet && key.equals(ProtectedString.stringOf(entry.key))) {
                return ProtectedBytes.toBytes(entry.value);
            }
        }
        return null;
    }

    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public String toString() {
        String ret = "userId [" + userId.getInt() + "] friendId ["
                + friendId.getInt() + "] number [" + number.getInt() + "]";
        // Any exception while building the entry lines is swallowed, so at least the header text
        // is returned.
        try {
            if (entries != null) {
                for (int i = 0; i < entries.size(); i++) {
                    Entry e = (Entry) entries.elementAt(i);
                    ret += "\n" + (e.isSet ? "set" : "get") + ":"
                            + e.key + ":";
                    if (e.value == null) ret += "null";
                    else  {
                        ret += new String(e.value.readBytes());
                    }
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    public class Entry {
        /**
         * Set only by putData; copy carries it over because the constructor leaves it false.
         */
        protected boolean loaded;
        protected ProtectedString key;
        protected ProtectedBytes value;
        protected boolean isSet;

        public Entry(String k, byte[] v, boolean theSet) {
            this.key = ProtectedString.of(k);
            this.value = ProtectedBytes.of(v);
            this.isSet = theSet;
        }

        public Entry copy() {
            Entry e = new Entry(ProtectedString.stringOf(key), ProtectedBytes.toBytes(value), isSet);
            e.loaded = this.loaded;
            return e;
        }

        @Override
        public Object clone() {
            return copy();
        }
    }
}
