package app.billing.ui;

import ralrarex.android.asset.ServerRequest;
import ralrarex.android.util.ProtectedString;

class RefuseFriendTask implements Runnable {
    final FriendCommand command;

    RefuseFriendTask(FriendCommand friendCommand) {
        this.command = friendCommand;
    }

    @Override
    public void run() {
        try {
            // Refreshes right after refusing so the lists no longer contain the refused entry
            // before the command finishes.
            this.command.manager.refuseFriend(ProtectedString.stringOf(this.command.record.friendId));
            this.command.manager.refreshFriends();
            this.command.finish();
        } catch (Exception e) {
            this.command.setNext(this.command.buildError(ServerRequest.takeErrorMessage(), ProtectedString.stringOf(this.command.record.nickname)));
        } finally {
            this.command.thread = null;
        }
    }
}
