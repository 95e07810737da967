/*
 * On a worker thread, registers the entered name with the stamp in store.ints[1], stores the name
 * as the session token and saves. In start mode 0 it then opens a mode-2 form unless some session
 * entry has state 0, and finally goes back. Any failure shows the default dialog instead.
 */
package app.billing.ui;

import app.save.AppSession;
import ralrarex.android.store.SyncClient;

class SyncFriendsTask implements Runnable {
    final FriendCommand command;

    SyncFriendsTask(FriendCommand friendCommand) {
        this.command = friendCommand;
    }

    @Override
    public void run() {
        int i = 1;
        try {
            this.command.friendData.registerFriend(this.command.inputText, (long) this.command.friendData.store.ints[1].getInt());
            this.command.friendData.setSessionToken(this.command.inputText);
            SyncClient.getInstance().save();
            // Example: session states [2, 0] stop the scan at index 1 and open nothing, while an
            // empty session sets i to 0 and opens mode 2.
            if (this.command.startMode == 0) {
                AppSession session = AppSession.getInstance();
                int i2 = 0;
                // i becomes 0 when no entry has state 0
                while (true) {
                    if (i2 < session.size()) {
                        if (session.get(i2).getState() != 0) {
                            i2++;
                            continue;
                        }
                    } else {
                        i = 0;
                    }
                    if (i == 0) {
                        this.command.transitionTo(new FriendCommand(2));
                    }
                    break;
                }
            }
            this.command.goBack();
        } catch (Exception e) {
            this.command.transitionTo(this.command.buildDefaultDialog());
        } finally {
            this.command.worker = null;
        }
    }
}
