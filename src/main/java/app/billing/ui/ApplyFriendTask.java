/*
 * Sends a friend application for the command's target on a worker thread. On success it opens a
 * mode-5 form carrying the same record and leaves the current one. On failure it shows the
 * server's error with the target's nickname. worker is cleared in every case.
 */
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
            this.command.friendData.applyFriend(ProtectedString.stringOf(this.command.targetFriend.friendId));
            FriendCommand friendCommand = new FriendCommand(5);
            friendCommand.targetFriend = this.command.targetFriend;
            this.command.transitionTo(friendCommand);
            this.command.goBack();
        } catch (Exception e) {
            this.command.transitionTo(this.command.buildDialog(ServerRequest.takeErrorMessage(), ProtectedString.stringOf(this.command.targetFriend.nickname)));
        } finally {
            this.command.worker = null;
        }
    }
}
