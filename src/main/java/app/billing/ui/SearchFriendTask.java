/*
 * Looks up searchText on a worker thread and hands the result to a new mode-4 form; the result is
 * null when the server returns nothing. Errors show a dialog built from
 * ServerRequest.takeErrorMessage without a name, and worker is cleared afterwards.
 */
package app.billing.ui;

import app.friend.model.FriendRecord;
import ralrarex.android.asset.ServerRequest;

class SearchFriendTask implements Runnable {
    final FriendCommand command;

    SearchFriendTask(FriendCommand friendCommand) {
        this.command = friendCommand;
    }

    @Override
    public void run() {
        try {
            FriendRecord searchFriend = this.command.friendData.searchFriend(this.command.searchText);
            FriendCommand friendCommand = new FriendCommand(4);
            friendCommand.targetFriend = searchFriend;
            this.command.transitionTo(friendCommand);
        } catch (Exception e) {
            this.command.transitionTo(this.command.buildDialog(ServerRequest.takeErrorMessage(), null));
        } finally {
            this.command.worker = null;
        }
    }
}
