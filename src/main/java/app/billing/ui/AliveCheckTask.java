/*
 * Checks on a worker thread which confirmed friends are alive. It saves, re-registers when the
 * stored sync stamp has moved, reloads the friend lists, then asks the sync service for each
 * friend's "is_alive" key. The answers set each friend's flag, success records baseTime, and
 * worker is cleared either way.
 */
package app.billing.ui;

import app.friend.model.FriendRecord;
import ralrarex.android.util.ClockTime;
import ralrarex.android.store.SaveData;
import ralrarex.android.store.SyncClient;
import ralrarex.android.util.ProtectedInt;

class AliveCheckTask implements Runnable {
    final FriendCommand command;

    AliveCheckTask(FriendCommand friendCommand) {
        this.command = friendCommand;
    }

    @Override
    public void run() {
        try {
            try {
                SyncClient syncClient = SyncClient.getInstance();
                syncClient.save();
                // Re-registration happens only when lastSyncStamp differs from ints[1]. Copying
                // ints[1] afterwards means later runs skip this step until ints[1] changes again.
                if (this.command.friendData.lastSyncStamp.getInt() != this.command.friendData.store.ints[1].getInt()) {
                    this.command.friendData.registerFriend(null, (long) this.command.friendData.store.ints[1].getInt());
                    this.command.friendData.lastSyncStamp = new ProtectedInt(this.command.friendData.store.ints[1]);
                }
                this.command.friendData.refreshFriends();
                SaveData[] saveDataArr = new SaveData[this.command.friendData.confirmedFriends.size()];
                for (int i = 0; i < saveDataArr.length; i++) {
                    FriendRecord friendRecord = (FriendRecord) this.command.friendData.confirmedFriends.elementAt(i);
                    // Every flag starts at 1 and is lowered only for friends reported alive below.
                    // A non-numeric friendId makes parseInt throw, which sends the whole run to
                    // the failure path.
                    friendRecord.flag = (byte) 1;
                    saveDataArr[i] = new SaveData(Integer.parseInt(friendRecord.friendId.getString()), 0);
                    saveDataArr[i].addKey("is_alive");
                }
                SaveData[] results = syncClient.sync(saveDataArr);
                for (int i2 = 0; i2 < results.length; i2++) {
                    // Results are matched to friends by position, so result i2 is read as the
                    // answer for confirmed friend i2.
                    if (results[i2].isValid() && results[i2].getLong("is_alive") != 0) {
                        ((FriendRecord) this.command.friendData.confirmedFriends.elementAt(i2)).flag = (byte) 0;
                    }
                }
                // Elapsed milliseconds become whole seconds, e.g. 125400 ms gives 125.
                this.command.baseTime = ClockTime.getElapsed() / 1000L;
            } catch (Exception e) {
                // Only the failure path finishes the command here. Success just records
                // baseTime.
                this.command.transitionTo(this.command.buildDefaultDialog());
                this.command.goBack();
            }
        } finally {
            this.command.worker = null;
        }
    }
}
