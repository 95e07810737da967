package app.billing.ui;

import ralrarex.android.asset.ServerRequest;
import ralrarex.android.util.ProtectedString;

class ApproveFriendTask implements Runnable {
    final FriendCommand command;

    ApproveFriendTask(FriendCommand friendCommand) {
        this.command = friendCommand;
    }

    @Override
    public void run() {
        try {
            this.command.friendData.approveFriend(ProtectedString.stringOf(this.command.targetFriend.friendId));
            // The follow-up is assigned to nextForm directly and also handed to transitionTo. It
            // carries the same record so the next step can show it.
            this.command.nextForm = new FriendCommand(7);
            this.command.nextForm.targetFriend = this.command.targetFriend;
            this.command.transitionTo(this.command.nextForm);
        } catch (Exception e) {
            this.command.transitionTo(this.command.buildDialog(ServerRequest.takeErrorMessage(), ProtectedString.stringOf(this.command.targetFriend.nickname)));
        } finally {
            this.command.worker = null;
        }
    }
}
