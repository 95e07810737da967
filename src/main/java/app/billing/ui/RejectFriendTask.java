/*
 * Sends a refusal for the target's id, refreshes the friend lists afterwards and returns to the
 * previous form. On any exception it shows the server error with the target's nickname, and the
 * finally block clears worker.
 */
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
            this.command.friendData.refuseFriend(ProtectedString.stringOf(this.command.targetFriend.friendId));
            this.command.friendData.refreshFriends();
            this.command.goBack();
        } catch (Exception e) {
            this.command.transitionTo(this.command.buildDialog(ServerRequest.takeErrorMessage(), ProtectedString.stringOf(this.command.targetFriend.nickname)));
        } finally {
            this.command.worker = null;
        }
    }
}
