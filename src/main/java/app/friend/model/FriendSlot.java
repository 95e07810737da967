/*
 * Per-friend bookkeeping kept by FriendManagerBase: the friend id as name, the last credited
 * count, and a state that refreshFriends sets to -1 once the friendship is gone.
 */
package app.friend.model;

import java.io.IOException;
import java.io.OutputStream;
import ralrarex.android.util.ProtectedInt;
import ralrarex.android.util.ProtectedString;
import ralrarex.android.util.Streams;

public class FriendSlot {
    public ProtectedString name;
    public ProtectedInt count = new ProtectedInt();
    public ProtectedInt state = new ProtectedInt();

    public FriendSlot() {
    }

    public FriendSlot(String name, int count, int state) {
        this.name = ProtectedString.of(name);
        this.count = new ProtectedInt(count);
        this.state = new ProtectedInt(state);
    }

    /**
     * Writes name, count and state in the order deserialize reads them back.
     */
    public void writeTo(OutputStream out) throws IOException {
        Streams.writeString(out, ProtectedString.stringOf(this.name));
        Streams.writeInt(out, this.count.getInt());
        Streams.writeInt(out, this.state.getInt());
    }
}
