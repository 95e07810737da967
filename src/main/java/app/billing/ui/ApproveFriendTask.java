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
            this.command.manager.approveFriend(ProtectedString.stringOf(this.command.record.friendId));
            // The follow-up is assigned to next directly and also handed to setNext. It carries
            // the same record so the next step can show it.
            this.command.next = new FriendCommand(7);
            this.command.next.record = this.command.record;
            this.command.setNext(this.command.next);
        } catch (Exception e) {
            this.command.setNext(this.command.buildError(ServerRequest.takeErrorMessage(), ProtectedString.stringOf(this.command.record.nickname)));
        } finally {
            this.command.thread = null;
        }
    }
}
