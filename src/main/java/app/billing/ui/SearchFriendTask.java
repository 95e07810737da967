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
            // searchFriend returns null for an empty server reply, so the follow-up command may
            // carry a null record. Failures use the server's own error message.
            FriendRecord searchFriend = this.command.manager.searchFriend(this.command.searchId);
            FriendCommand friendCommand = new FriendCommand(4);
            friendCommand.record = searchFriend;
            this.command.setNext(friendCommand);
        } catch (Exception e) {
            this.command.setNext(this.command.buildError(ServerRequest.takeErrorMessage(), null));
        } finally {
            this.command.thread = null;
        }
    }
}
