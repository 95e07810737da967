/*
 * Represents one friend as sent by the server or restored from save data, holding an id, nickname,
 * state, count, limit and a flag byte that is not persisted. The text constructor parses a
 * pipe-separated entry. writeTo emits the fields in the order FriendManagerBase.deserialize reads
 * them.
 */
package app.friend.model;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import ralrarex.android.util.ProtectedInt;
import ralrarex.android.util.ProtectedString;
import ralrarex.android.util.Streams;
import ralrarex.android.util.TextUtil;

public class FriendRecord {
    public ProtectedInt state = new ProtectedInt();
    public ProtectedInt count = new ProtectedInt();
    public ProtectedInt limit = new ProtectedInt();
    public ProtectedString friendId = null;
    public ProtectedString nickname = ProtectedString.of("");
    /**
     * Defaults to 1; AliveCheckTask lowers it to 0 for friends reported alive.
     */
    public byte flag = 1;

    public FriendRecord() {
        this.state = new ProtectedInt(1);
        this.count = new ProtectedInt(0);
        this.limit = new ProtectedInt(0);
    }

    public FriendRecord(String xml) {
        this();
        // Fields are id|nickname|state|count|limit, and missing trailing fields keep their
        // defaults: "12|Ann|3" gives state 3, count 0 and limit 0. A non-numeric number field
        // makes Integer.valueOf throw.
        String[] elements = TextUtil.split(xml, "|");
        if (0 < elements.length) {
            this.friendId = new ProtectedString(elements[0]);
        }
        if (1 < elements.length) {
            // The nickname arrives URL-encoded and is decoded with the platform default charset.
            this.nickname = new ProtectedString(URLDecoder.decode(elements[1]));
        }
        if (2 < elements.length) {
            this.state = new ProtectedInt(Integer.valueOf(elements[2]).intValue());
        }
        if (3 < elements.length) {
            this.count = new ProtectedInt(Integer.valueOf(elements[3]).intValue());
        }
        if (4 < elements.length) {
            this.limit = new ProtectedInt(Integer.valueOf(elements[4]).intValue());
        }
        // nicknames always end with a "\b" marker
        if (!this.nickname.endsWith2("\b")) {
            this.nickname = new ProtectedString(this.nickname.toString() + "\b");
        }
    }

    public FriendRecord(byte[] xml) {
        // The bytes are turned into text with the platform default charset.
        this(new String(xml));
    }

    public void writeTo(OutputStream out) throws IOException {
        Streams.writeString(out, ProtectedString.stringOf(this.friendId));
        Streams.writeInt(out, this.state.getInt());
        Streams.writeInt(out, this.count.getInt());
        Streams.writeInt(out, this.limit.getInt());
        Streams.writeString(out, ProtectedString.stringOf(this.nickname));
    }
}
