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
            this.command.manager.refreshFriends();
            // Only the first pending request is taken. The command finishes only when nothing is
            // pending; otherwise it stays open holding that record.
            if (this.command.manager.pendingRequests.size() > 0) {
                this.command.record = (FriendRecord) this.command.manager.pendingRequests.firstElement();
            } else {
                this.command.finish();
            }
        } catch (Exception e) {
            this.command.setNext(this.command.buildError(ServerRequest.takeErrorMessage(), null));
        } finally {
            this.command.thread = null;
        }
    }
}
