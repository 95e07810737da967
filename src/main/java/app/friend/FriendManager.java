/*
 * Singleton subclass that sets the friend request texts and limits for the device language,
 * picking Japanese or English strings through LocaleStrings. It zeroes pointsPerSlot and maxSlots,
 * so getAvailableSlots returns 0 while these stay zero and the time-bonus form is not created.
 */
package app.friend;

import app.core.Strings;
import app.friend.model.FriendManagerBase;
import app.game2.GameManager;
import java.io.IOException;
import java.util.Vector;
import ralrarex.android.util.LocaleStrings;

public class FriendManager extends FriendManagerBase {
    protected FriendManager() {
        this.maxRequests = 10;
        if (LocaleStrings.isJapanese()) {
            this.title = this.subject = Strings.localize("フレンド申請 こだわりラーメン館");
            this.message = Strings.localize("こだわりラーメン館for Androidで\nフレンド申請したよ!\n承認してね。");
            // Both invite texts carry a <0> placeholder for the player's ID, followed by a fixed
            // download link.
            this.inviteText = Strings.localize("こだわりラーメン館for Androidをインストールして\nフレンドで\nID：「<0>」\nを探してね。\n\nDLはこっちだよ\n") + "http://friends.example/friend/?gm=115&dl=store";
        } else {
            this.title = this.subject = Strings.localize("Friend Request (Dream House Days)");
            this.message = Strings.localize("I'd like to be friends in Dream House Days for Android. Please approve my request!");
            this.inviteText = Strings.localize("Try Dream House Days for Android and search for the ID \"<0>\" to find me.<br><br>You can download the app here:<br>") + "http://friends.example/friend/?gm=115&dl=store";
        }
        this.pointsPerSlot = 0;
        this.maxSlots = 0;
        this.defaultMode = 7;
    }

    public static FriendManager getInstance() {
        // Lazily creates the shared instance on the first call; getCurrent in the base class
        // returns the same object afterwards.
        if (instance == null) {
            instance = new FriendManager();
        }
        return (FriendManager) instance;
    }

    public void sendRequest(int key) {
        // Forwards the key to GameManager.sendEvent with a fixed second argument of 3.
        GameManager.getInstance().sendEvent(key, 3);
    }

    @Override // app.friend.model.FriendManagerBase
    public Vector fetchFriendList() throws IOException {
        return super.fetchFriendList();
    }
}
