/*
 * Refuses the target's friend request, reloads the lists so they reflect the refusal, and goes
 * back. A failure shows the server error with the target's nickname, and worker is cleared in
 * every case.
 */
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
