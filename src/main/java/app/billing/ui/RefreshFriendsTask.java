package app.billing.ui;

import ralrarex.android.store.SyncClient;
import ralrarex.android.util.ProtectedString;

/**
 * Registers the command's token as the name with score -1, which sends an empty "m". It then
 * stores the token as the session token and saves. Any failure replaces the next step with an
 * error, and thread is always cleared.
 */
class RefreshFriendsTask implements Runnable {
    final FriendCommand command;

    RefreshFriendsTask(FriendCommand friendCommand) {
        this.command = friendCommand;
    }

    @Override
    public void run() {
        try {
            this.command.manager.registerFriend(this.command.token, -1L);
            this.command.manager.store.strings[0] = ProtectedString.of(this.command.token);
            SyncClient.getInstance().save();
            this.command.finish();
        } catch (Exception e) {
            this.command.setNext(this.command.buildErrorFromException());
        } finally {
            this.command.thread = null;
        }
    }
}
