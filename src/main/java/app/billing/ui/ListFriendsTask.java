/*
 * Reloads the friend lists on a worker thread, then takes the first pending request as the
 * command's target, or goes back when nothing is pending. A failure shows the server error without
 * a name, and worker is cleared either way.
 */
package app.billing.ui;

import app.friend.model.FriendRecord;
import ralrarex.android.asset.ServerRequest;

class ListFriendsTask implements Runnable {
    final FriendCommand command;

    ListFriendsTask(FriendCommand friendCommand) {
        this.command = friendCommand;
    }

    @Override
    public void run() {
        try {
            this.command.friendData.refreshFriends();
            if (this.command.friendData.pendingRequests.size() > 0) {
                this.command.targetFriend = (FriendRecord) this.command.friendData.pendingRequests.firstElement();
            } else {
                this.command.goBack();
            }
        } catch (Exception e) {
            this.command.transitionTo(this.command.buildDialog(ServerRequest.takeErrorMessage(), null));
        } finally {
            this.command.worker = null;
        }
    }
}
