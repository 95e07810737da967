package app.billing.ui;

import ralrarex.android.store.SyncClient;
import ralrarex.android.util.ProtectedString;

/**
 * Registers the command's token as the name with score -1, which sends an empty "m". It then
 * stores the token as the session token and saves. Any failure replaces the next step with an
 * error, and worker is always cleared.
 */
class RefreshFriendsTask implements Runnable {
    final FriendCommand command;

    RefreshFriendsTask(FriendCommand friendCommand) {
        this.command = friendCommand;
    }

    @Override
    public void run() {
        try {
            this.command.friendData.registerFriend(this.command.inputText, -1L);
            this.command.friendData.store.strings[0] = ProtectedString.of(this.command.inputText);
            SyncClient.getInstance().save();
            this.command.goBack();
        } catch (Exception e) {
            this.command.transitionTo(this.command.buildDefaultDialog());
        } finally {
            this.command.worker = null;
        }
    }
}
