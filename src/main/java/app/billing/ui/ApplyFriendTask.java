package app.billing.ui;

import ralrarex.android.asset.ServerRequest;
import ralrarex.android.util.ProtectedString;

class ApplyFriendTask implements Runnable {
    final FriendCommand command;

    ApplyFriendTask(FriendCommand friendCommand) {
        this.command = friendCommand;
    }

    @Override
    public void run() {
        try {
            // Needs a non-null record, because both the request and the error message read it. On
            // success the follow-up is set before the command finishes.
            this.command.manager.applyFriend(ProtectedString.stringOf(this.command.record.friendId));
            FriendCommand friendCommand = new FriendCommand(5);
            friendCommand.record = this.command.record;
            this.command.setNext(friendCommand);
            this.command.finish();
        } catch (Exception e) {
            this.command.setNext(this.command.buildError(ServerRequest.takeErrorMessage(), ProtectedString.stringOf(this.command.record.nickname)));
        } finally {
            this.command.thread = null;
        }
    }
}
