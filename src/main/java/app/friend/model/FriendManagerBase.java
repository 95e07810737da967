/*
 * Holds the player's friend state and calls the friend endpoints through SyncService. Being logged
 * in means having a non-empty session token in store.strings[0]. fetchFriendList splits the server
 * reply into confirmed and pending records, and refreshFriends merges that reply into the
 * persisted slots, crediting count growth to store.ints[3] and ints[4]. serialize packs slots and
 * new records into byteArrays[0] and [1] before packing the store, and deserialize reads them back
 * in the same order.
 */
package app.friend.model;

import android.content.Intent;
import app.core.Strings;
import app.core.SyncService;
import app.billing.ui.FriendCommand;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Vector;
import ralrarex.android.store.SyncClient;
import ralrarex.android.util.ArrayRecord;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.ProtectedInt;
import ralrarex.android.util.ProtectedString;
import ralrarex.android.util.Streams;
import ralrarex.android.util.TextUtil;
import ralrarex.android.util.TypedRecord;

public abstract class FriendManagerBase {
    /**
     * Seed values for the first store: ZERO_COUNTS gives seven int entries, EMPTY_STRINGS one
     * string entry (the session token at index 0), and EMPTY_BYTE_ARRAYS two entries for saved
     * slots and new records.
     */
    public static final TypedRecord[] EMPTY_SPRITES = new TypedRecord[0];
    public static final int[] ZERO_COUNTS = new int[7];
    public static final long[] EMPTY_LONGS = new long[0];
    public static final String[] EMPTY_STRINGS = {""};
    public static final byte[][] EMPTY_BYTE_ARRAYS = new byte[2][0];
    /**
     * Sent as the "max" parameter by applyFriend and approveFriend.
     */
    public int maxRequests = 10;
    public String title = Strings.localize("フレンド申請 こだわりラーメン館");
    public String message = Strings.localize("こだわりラーメン館for Androidで\nフレンド申請したよ!\n承認してね。");
    public String subject = Strings.localize("フレンド申請 こだわりラーメン館");
    public String inviteText = Strings.localize("こだわりラーメン館for Androidをインストールして\nフレンドで\nID：「<0>」\nを探してね。\n\nDLはこっちだよ\n") + "http://friends.example/friend/?gm=115&dl=store";
    /**
     * Points per bonus ticket and the ticket cap used by getAvailableSlots; a zero in either
     * disables tickets.
     */
    public int pointsPerSlot = 40;
    public int maxSlots = 20;
    public int defaultMode = 7;
    /**
     * Rebuilt by each fetchFriendList: state-3 records go to confirmedFriends and state-1 records
     * to pendingRequests.
     */
    public Vector confirmedFriends = new Vector();
    public Vector pendingRequests = new Vector();
    /**
     * Friends that became confirmed since they were first seen. refreshFriends appends to it and
     * saveState persists it.
     */
    public Vector newRecords = new Vector();
    public boolean locked = false;
    public boolean ready = false;
    /**
     * Starts at -1 and is compared with store.ints[1] by AliveCheckTask, which re-registers and
     * copies ints[1] here when the two differ.
     */
    public ProtectedInt lastSyncStamp = new ProtectedInt(-1);
    protected static FriendManagerBase instance;
    /**
     * Persisted record: strings[0] is the session token, ints[1] the stamp sent as "m" on
     * registration, ints[3] the accumulated friend points, ints[4] a running total of the same
     * increments, and ints[6] the count checked by createBonus.
     */
    public TypedRecord store = new TypedRecord(EMPTY_SPRITES, ZERO_COUNTS, EMPTY_LONGS, EMPTY_STRINGS, EMPTY_BYTE_ARRAYS);
    /**
     * One entry per friend seen as confirmed, keyed by friend id. It is not cleared in this class,
     * so counts are compared against the last known value.
     */
    private Vector slots = new Vector();
    private FriendRecord selected;
    /**
     * Set by refreshFriends when the reply holds a friend that has no slot yet.
     */
    private boolean dirty;
    private long lastRefreshTime = -1;

    /**
     * Hands the subject and body to an activity that handles this ACTION_SEND type. If none does,
     * startActivity throws ActivityNotFoundException to the caller.
     */
    public static void shareByMail(String subject, String message) {
        Intent intentSendMail = new Intent();
        intentSendMail.setAction("android.intent.action.SEND");
        intentSendMail.setType("text/Gmail");
        intentSendMail.putExtra("android.intent.extra.SUBJECT", subject);
        intentSendMail.putExtra("android.intent.extra.TEXT", message);
        IApplication.getCurrentApp().startActivity(intentSendMail);
    }

    public static boolean isValidTextLength(String str, int maxLength) {
        // Rejects null, empty or blank text and text longer than maxLength, where -1 means no
        // limit: "abc" with 2 fails, with -1 passes.
        if (str == null || str.length() == 0 || str.trim().length() == 0 || !(maxLength == -1 || str.length() <= maxLength)) {
            return false;
        }
        try {
            // The UTF-8 URL encoding must also be non-blank, and any encoding error counts as
            // invalid.
            String encodedStr = URLEncoder.encode(str, "UTF-8");
            if (encodedStr != null && encodedStr.length() != 0) {
                return encodedStr.trim().length() != 0;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isValidName(String name) {
        return isValidTextLength(name, -1);
    }

    public static FriendManagerBase getCurrent() {
        return instance;
    }

    protected FriendManagerBase() {
    }

    /**
     * Slots and new records are each written as a count followed by their entries, and deserialize
     * must read them back in this order.
     */
    private void saveState() throws IOException {
        ByteArrayOutputStream buffer = null;
        try {
            buffer = new ByteArrayOutputStream();
            Streams.writeInt(buffer, this.slots.size());
            for (int i = 0; i < this.slots.size(); i++) {
                ((FriendSlot) this.slots.elementAt(i)).writeTo(buffer);
            }
            this.store.byteArrays[0] = buffer.toByteArray();
            buffer.close();
            buffer = new ByteArrayOutputStream();
            Streams.writeInt(buffer, this.newRecords.size());
            for (int i2 = 0; i2 < this.newRecords.size(); i2++) {
                ((FriendRecord) this.newRecords.elementAt(i2)).writeTo(buffer);
            }
            this.store.byteArrays[1] = buffer.toByteArray();
            buffer.close();
        } finally {
            if (buffer != null) {
                buffer.close();
            }
        }
    }

    /**
     * Chooses the first form: mode 0 whenever there is no session token (keeping the record), mode
     * 2 when logged in with no record, and mode 4 to show a given record.
     */
    public FriendCommand createCommand(FriendRecord record) {
        FriendCommand command;
        if (!isLoggedIn()) {
            command = new FriendCommand(0);
            command.targetFriend = record;
        } else if (record == null) {
            command = new FriendCommand(2);
        } else {
            command = new FriendCommand(4);
            command.targetFriend = record;
        }
        return command;
    }

    /**
     * The bonus form due now, or null: the time bonus (12) while tickets are available, then the
     * new-friend bonus (14) while new friends wait. The game's map screen opens it: the panels
     * dim the map and the bonus goes to the game in progress. Declining sets locked or ready,
     * which stops the offer until the next start. The new-friend bonus is given for 10 friends at
     * most (ints[6] counts them).
     */
    public FriendCommand createBonus() {
        // getAvailableSlots is 0 when pointsPerSlot or maxSlots is 0, so with FriendManager's
        // settings form 12 is not returned.
        if (!this.locked && getAvailableSlots() > 0) {
            return new FriendCommand(12);
        }
        return !this.ready && this.newRecords.size() > 0 && this.store.ints[6].getInt() < 10 ? new FriendCommand(14) : null;
    }

    public FriendRecord searchFriend(String id) throws Exception {
        if (!isLoggedIn()) {
            throw new Exception();
        }
        // The id is trimmed before sending. An empty reply yields null, which SearchFriendTask
        // passes on as the target of its mode-4 form.
        byte[] xml = SyncService.fetch("friend/friend_search.php" + SyncService.buildParam("friendid", id.trim()));
        if (xml.length != 0) {
            return new FriendRecord(xml);
        }
        return null;
    }

    public void registerFriend(String nickname, long score) throws IOException {
        // A score of -1 is the sentinel for an empty "m"; any other score is sent in decimal, e.g.
        // 42 as "42".
        SyncService.fetch("friend/regist_friend.php" + SyncService.buildParam("name", nickname) + SyncService.buildParam("m", score == -1L ? "" : String.valueOf(score)));
    }

    public Vector fetchFriendList() throws IOException {
        // Both lists are emptied before the request, so an empty reply leaves both empty and
        // returns the empty confirmed list.
        this.confirmedFriends.removeAllElements();
        this.pendingRequests.removeAllElements();
        try {
            byte[] xml = SyncService.fetch("friend/friend_get.php");
            if (xml.length == 0) {
                return this.confirmedFriends;
            }
            // Entries are comma-separated, and each is parsed by FriendRecord's pipe-separated
            // constructor. States other than 1 and 3 are dropped.
            String[] friends = TextUtil.split(new String(xml), ",");
            for (int i = 0; i < friends.length; i++) {
                FriendRecord record = new FriendRecord(friends[i]);
                if (record.state.getInt() == 1) {
                    this.pendingRequests.addElement(record);
                } else if (record.state.getInt() == 3) {
                    this.confirmedFriends.addElement(record);
                }
            }
            return this.confirmedFriends;
        } catch (Exception t) {
            // Any failure, including a malformed entry, leaves both lists empty before rethrowing.
            this.confirmedFriends.removeAllElements();
            this.pendingRequests.removeAllElements();
            throw t;
        }
    }

    /**
     * Like the other request methods, this throws a plain Exception before any network call when
     * isLoggedIn is false.
     */
    public void applyFriend(String id) throws Exception {
        if (!isLoggedIn()) {
            throw new Exception();
        }
        SyncService.fetch("friend/friend_apply.php" + SyncService.buildParam("friendid", id) + SyncService.buildParam("max", String.valueOf(this.maxRequests)));
    }

    public void approveFriend(String id) throws Exception {
        if (!isLoggedIn()) {
            throw new Exception();
        }
        SyncService.fetch("friend/friend_approve.php" + SyncService.buildParam("friendid=", id) + SyncService.buildParam("max", String.valueOf(this.maxRequests)));
    }

    public void refuseFriend(String id) throws Exception {
        if (!isLoggedIn()) {
            throw new Exception();
        }
        SyncService.fetch("friend/friend_refuse.php" + SyncService.buildParam("friendid=", id));
    }

    public byte[] serialize() throws IOException {
        // saveState must run first so that byteArrays[0] and [1] hold the current slots and new
        // records.
        saveState();
        return this.store.toBytes();
    }

    /** Reads back what serialize() wrote (ArrayRecord reads the same layout), then the slots and new records of saveState. */
    public void deserialize(byte[] data) throws IOException {
        ArrayRecord saved = new ArrayRecord();
        saved.readFromBytes(data);
        // Replaces the whole store, so values such as the session token come from the saved data.
        this.store = new TypedRecord(EMPTY_SPRITES, saved.ints, saved.longs, saved.strings, saved.byteArrays);
        ByteArrayInputStream in = new ByteArrayInputStream(this.store.byteArrays[0]);
        for (int n = Streams.readInt(in); n > 0; n--) {
            // Java evaluates arguments left to right, so the reads consume name, count and state
            // in the order FriendSlot.writeTo wrote them. Entries are appended to any slots
            // already present.
            this.slots.addElement(new FriendSlot(Streams.readString(in), Streams.readInt(in), Streams.readInt(in)));
        }
        in = new ByteArrayInputStream(this.store.byteArrays[1]);
        for (int n = Streams.readInt(in); n > 0; n--) {
            FriendRecord record = new FriendRecord();
            // Fields are read in FriendRecord.writeTo order. flag is not saved, so restored
            // records keep the default of 1.
            record.friendId = new ProtectedString(Streams.readString(in));
            record.state = new ProtectedInt(Streams.readInt(in));
            record.count = new ProtectedInt(Streams.readInt(in));
            record.limit = new ProtectedInt(Streams.readInt(in));
            record.nickname = new ProtectedString(Streams.readString(in));
            this.newRecords.addElement(record);
        }
    }

    public String getPlayerName() {
        SyncClient sc = SyncClient.getInstance();
        // Returns an empty string when no SyncClient instance exists.
        return sc == null ? "" : sc.getUserName();
    }

    public void setSessionToken(String token) {
        this.store.strings[0] = ProtectedString.of(token);
    }

    public boolean isLoggedIn() {
        return this.store.strings[0] != null && this.store.strings[0].length() > 0;
    }

    public int getAvailableSlots() {
        if (this.maxSlots == 0 || this.pointsPerSlot == 0) {
            return 0;
        }
        // Worked example with the base defaults of 40 and 20: 130 points give 3 tickets, while
        // 1000 points give 25, which is capped to 20.
        int count = this.store.ints[3].getInt() / this.pointsPerSlot;
        if (count > this.maxSlots) {
            return this.maxSlots;
        }
        return count;
    }

    public void refreshFriends() throws IOException {
        // Does nothing without a session token; otherwise it reloads both lists and merges them
        // into slots.
        if (isLoggedIn()) {
            // remember each confirmed friend's flag so it survives the reload
            Vector savedFlags = new Vector();
            for (int i = 0; i < this.confirmedFriends.size(); i++) {
                FriendRecord friend = (FriendRecord) this.confirmedFriends.elementAt(i);
                savedFlags.add(new Object[]{friend.friendId.getString(), new byte[]{friend.flag}});
            }
            try {
                this.dirty = false;
                fetchFriendList();
                // Confirmed records come first, then pending ones, and each is matched to a slot
                // by friend id.
                Vector looted = new Vector();
                for (int i2 = 0; i2 < this.confirmedFriends.size(); i2++) {
                    looted.addElement(this.confirmedFriends.elementAt(i2));
                }
                for (int i3 = 0; i3 < this.pendingRequests.size(); i3++) {
                    looted.addElement(this.pendingRequests.elementAt(i3));
                }
                int addedCount = 0;
                for (int i4 = 0; i4 < looted.size(); i4++) {
                    FriendRecord current = (FriendRecord) looted.elementAt(i4);
                    boolean found = false;
                    int j = 0;
                    while (true) {
                        if (j >= this.slots.size()) {
                            break;
                        }
                        FriendSlot slot = (FriendSlot) this.slots.elementAt(j);
                        if (current.friendId.contentEquals(slot.name)) {
                            // Only confirmed friends credit points. Positive growth since the
                            // slot's stored count is added, e.g. stored 5 and now 8 adds 3. A drop
                            // adds nothing but still lowers the stored count.
                            if (current.state.getInt() == 3) {
                                int diff = current.count.getInt() - slot.count.getInt();
                                if (diff > 0) {
                                    addedCount += diff;
                                }
                                slot.count = new ProtectedInt(current.count);
                            }
                            // Pending matches only update the slot state and leave the count
                            // untouched.
                            slot.state = new ProtectedInt(current.state);
                            found = true;
                            break;
                        } else {
                            j++;
                        }
                    }
                    if (!found) {
                        // An unseen confirmed friend gets a slot and credits its whole count, e.g.
                        // 4. An unseen pending request adds no slot but still marks dirty.
                        if (current.state.getInt() == 3) {
                            this.slots.addElement(new FriendSlot(ProtectedString.stringOf(current.friendId), current.count.getInt(), current.state.getInt()));
                            addedCount += current.count.getInt();
                            this.newRecords.addElement(current);
                        }
                        this.dirty = true;
                    }
                }
                // Both totals grow by the same sum; with the examples above, 3 + 4 adds 7 to each.
                this.store.ints[3] = new ProtectedInt(this.store.ints[3].getInt() + addedCount);
                this.store.ints[4] = new ProtectedInt(addedCount + this.store.ints[4].getInt());
                // slots whose friendship is gone are marked with -1
                for (int i5 = 0; i5 < this.slots.size(); i5++) {
                    FriendSlot slot2 = (FriendSlot) this.slots.elementAt(i5);
                    if (slot2.state.getInt() == 3) {
                        boolean found2 = false;
                        int j2 = 0;
                        while (true) {
                            if (j2 >= this.confirmedFriends.size()) {
                                break;
                            }
                            FriendRecord current2 = (FriendRecord) this.confirmedFriends.elementAt(j2);
                            if (slot2.name.contentEquals(current2.friendId)) {
                                found2 = true;
                                break;
                            }
                            j2++;
                        }
                        if (!found2) {
                            slot2.state = new ProtectedInt(-1);
                        }
                    }
                }
                // The save happens inside the try, so a failed save also resets dirty and
                // rethrows, skipping the flag restore.
                SyncClient.getInstance().save();
            } catch (Exception e) {
                this.dirty = false;
                throw e;
            }
            // Flags are copied back by id onto the freshly parsed records. Friends new to the list
            // keep the record default of 1.
            for (int i6 = 0; i6 < savedFlags.size(); i6++) {
                Object[] object = (Object[]) savedFlags.elementAt(i6);
                String id = (String) object[0];
                byte flag = ((byte[]) object[1])[0];
                int j3 = 0;
                while (true) {
                    if (j3 >= this.confirmedFriends.size()) {
                        break;
                    }
                    FriendRecord current3 = (FriendRecord) this.confirmedFriends.elementAt(j3);
                    if (current3.friendId.equalsString(id)) {
                        current3.flag = flag;
                        break;
                    }
                    j3++;
                }
            }
        }
    }

    public FriendRecord getSelected() {
        return this.selected;
    }
}
