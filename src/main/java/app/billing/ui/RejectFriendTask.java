package app.billing.ui;

import ralrarex.android.asset.ServerRequest;
import ralrarex.android.util.ProtectedString;

class RejectFriendTask implements Runnable {
    final FriendCommand command;

    RejectFriendTask(FriendCommand friendCommand) {
        this.command = friendCommand;
    }

    @Override
    public void run() {
        try {
            // Uses the same refuse call and refresh as the refuse task, then finishes. Errors name
            // the friend's nickname.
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
