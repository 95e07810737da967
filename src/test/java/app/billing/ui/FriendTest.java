/*
 * Drives the friend feature end to end against a GameServer started for each test, with two
 * registered players, aki and ben. Each Player is a SyncClient that owns its own Friends data, and
 * Command subclasses FriendCommand so each task can be run directly. Instead of showing a screen,
 * a Command records the scene the task would open in next, and a close in closed. The
 * FriendManager and SyncClient instances are static and shared, so whichever player called use()
 * last is the one acting. Each Command calls use() in its constructor, so a task always runs as
 * the player it was built for. The helpers chain in order: register, apply, befriend, and refresh,
 * where refresh runs the alive check that repopulates the lists.
 */
package app.billing.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import app.Singletons;
import app.core.SyncService;
import app.friend.FriendManager;
import app.friend.model.FriendRecord;
import app.game2.GameManager;
import app.save.AppSession;
import app.save.Dialog;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import ralrarex.android.scene.Scene;
import ralrarex.android.scene.SceneManager;
import ralrarex.android.store.SyncClient;
import ralrarex.android.ui.Animation;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.SpriteSheet;
import server.GameServer;

/** Friends: two players on one server stand-in, each with its own session and friend data. */
@RunWith(RobolectricTestRunner.class)
public class FriendTest {
    /**
     * Lets Robolectric build an activity: the empty mainLoop and the null scene manager mean the
     * application runs nothing by itself.
     */
    public static class App extends IApplication {
        @Override
        protected void mainLoop() {
        }

        @Override
        public SceneManager getFormManager() {
            return null;
        }
    }

    /** A player: its server session (the SyncClient in use while it acts) and its friend data. */
    static class Player extends SyncClient {
        final Friends friends = new Friends();

        /**
         * The server address is set at construction, so every task this player runs sends to the
         * same host.
         */
        Player() {
            setServer("server.example");
        }

        /**
         * Assigns the inherited static instance fields, making this player the current SyncClient
         * and its Friends the current FriendManager until another player's use() replaces them.
         */
        void use() {
            instance = this;
            friends.use();
        }

        /**
         * Empty, so a player's session is kept in memory only and is never written or read back
         * from storage.
         */
        public void save() {}

        public void load() {}
    }

    static class Friends extends FriendManager {
        void use() {
            instance = this;
        }
    }

    /** A friend screen on its own: it records what it opens and whether it closed. */
    static class Command extends FriendCommand {
        /**
         * The scene a task transitioned to; tests cast it to FriendCommand and read its state.
         */
        Scene next;
        boolean closed;

        /**
         * The tests use state 0 as the title, 2 the list, 3 the search, 4 the found player, 6
         * approval, 8 refusal, 9 deletion and 14 the bonus offer.
         */
        Command(int state, Player player) {
            super(state);
            // Must come first so the session and FriendManager seen by the task belong to this
            // player before friendData is copied.
            player.use();
            friendData = player.friends;
            canvas = Canvas.getInstance();
            screenStack = AppSession.getInstance();
            game = GameManager.getInstance();
        }

        @Override
        public boolean transitionTo(Scene scene) {
            next = scene;
            return true;
        }

        @Override
        public boolean goBack() {
            closed = true;
            return true;
        }
    }

    /**
     * Key codes handed to Canvas.tapKey by press; idle frames send 0 instead.
     */
    private static final int DOWN = 0x80000, SELECT = 0x100000;
    private GameServer server;
    private Player aki, ben;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test, stopped in tearDown, so registrations from one test are
        // not seen by the next.
        server = GameServer.start();
        App app = Robolectric.buildActivity(App.class).create().get();
        // Gives the test package one signing signature in Robolectric's package manager, so code
        // reading the app's signatures finds one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3})};
        GameManager.item2 = new SpriteSheet();
        GameManager.item2.frames = new Animation[32];
        // Arrays.fill stores the same Animation object in all 32 slots.
        java.util.Arrays.fill(GameManager.item2.frames, new Animation(new int[][][] {new int[0][]}, 0, new Image[0]));
        aki = new Player();
        ben = new Player();
        register(aki, "Aki");
        register(ben, "Ben");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void playersFindEachOtherByIdApplyApproveAndListEachOther() {
        // befriend returns the approval command; the screen it opens carries state 7.
        assertEquals(7, ((FriendCommand) befriend(aki, ben).next).state);
        // names() refreshes before reading, so both sides' lists come from the server.
        assertEquals(List.of("Ben"), names(aki, true));
        assertEquals(List.of("Aki"), names(ben, true));
    }

    @Test
    public void refusedApplicantAndDeletedFriendLeaveBothLists() {
        // Only the application is made, so ben has aki waiting and there is no friendship yet.
        apply(aki, ben);
        Command refuse = new Command(8, ben);
        // aki is ben's only applicant, so index 0 is aki's record.
        refuse.targetFriend = (FriendRecord) pending(ben).get(0);
        new RefuseFriendTask(refuse).run();
        assertTrue(refuse.closed);
        assertEquals(List.of(), names(ben, false));
        // A refusal removes aki from ben's pending list and never adds ben to aki's friends.
        assertEquals(List.of(), names(aki, true));

        // The same pair can apply again after a refusal.
        befriend(aki, ben);
        assertEquals(List.of("Ben"), names(aki, true));
        Command delete = new Command(9, aki);
        delete.targetFriend = (FriendRecord) aki.friends.confirmedFriends.get(0);
        new RejectFriendTask(delete).run();
        assertTrue(delete.closed);
        // Deleting on one side removes the friendship on both sides.
        assertEquals(List.of(), names(aki, true));
        assertEquals(List.of(), names(ben, true));
    }

    @Test
    public void emptyOrBlankNicknameIsRefusedWithoutARequest() throws Exception {
        Player newcomer = new Player();
        for (String nickname : new String[] {"", "   "}) {
            Command title = new Command(0, newcomer);
            title.inputText = nickname;
            // down to "規約に同意して進む", then select it
            press(title, 0, DOWN);
            press(title, 0, DOWN);
            press(title, 0, SELECT);
            // The refusal comes as a Dialog; worker stays null, so no request was made, and the
            // screen stays open.
            assertTrue(title.next instanceof Dialog);
            assertNull(title.worker);
            assertFalse(title.closed);
        }
        assertEquals("", newcomer.getUserName());
    }

    @Test
    public void newFriendBonusIsGivenOncePerNewFriend() throws Exception {
        befriend(aki, ben);
        refresh(aki);
        // A second alive check still leaves one new record, so ben is not counted twice.
        refresh(aki);
        assertEquals(1, aki.friends.newRecords.size());
        assertEquals(14, aki.friends.createBonus().state);
        // "受け取る" once the panel is in; the last form it opens thanks for Ben
        Command offer = new Command(14, aki);
        // press sends key 0 for 24 frames and SELECT on the 25th.
        press(offer, 24, SELECT);
        FriendCommand thanks = (FriendCommand) offer.next;
        assertEquals(15, thanks.state);
        thanks.update();
        press(thanks, 0, SELECT);
        press(thanks, 0, SELECT);
        assertEquals(0, aki.friends.newRecords.size());
        assertEquals(1, aki.friends.store.ints[6].getInt());
        refresh(aki);
        // The bonus is not offered again after it has been claimed.
        assertNull(aki.friends.createBonus());
    }

    @Test
    public void aRestartedRunIsTheSameUserWithItsNicknameAndWaitingBonus() throws Exception {
        // Drops every singleton, so this test's Friends and SyncService are new instances,
        // unrelated to aki or ben.
        Singletons.reset();
        Friends first = new Friends();
        first.use();
        SyncService run = SyncService.getInstance();
        run.setServer("server.example");
        GameManager.initSaveData();
        // registration as SyncFriendsTask does it: the first request logs in and gets the ID
        first.registerFriend("Cho", -1);
        first.setSessionToken("Cho");
        // Queues a new-friend record built from a pipe-separated string carrying aki's ID, so a
        // bonus is waiting when the save is made.
        first.newRecords.addElement(new FriendRecord(aki.getUserName() + "|Aki|3|0|0"));
        run.save();
        String id = run.getUserName();
        // the next start: new instances read the system record back
        Singletons.reset();
        Friends next = new Friends();
        next.use();
        SyncService again = SyncService.getInstance();
        // True here means the save data was read back from the store, not created.
        assertTrue(GameManager.isLoaded());
        assertEquals(id, again.getUserName());
        assertEquals("Cho", next.store.strings[0].getString());
        assertEquals(14, next.createBonus().state);
        again.setServer("server.example");
        // Logging in again after the restart keeps the saved ID rather than issuing a new one.
        again.login(true);
        assertEquals(id, again.getUserName());
    }

    /** Lets idle frames pass on the screen, then gives it one key. */
    private static void press(FriendCommand screen, int idle, int key) throws Exception {
        for (int i = 0; i <= idle; i++) {
            Canvas.getInstance().tapKey(i == idle ? key : 0);
            Canvas.getInstance().processEvents();
            screen.handleInput();
        }
    }

    /** Registration as the title screen's worker runs it: the nickname is sent, the list opens next. */
    private static void register(Player player, String nickname) {
        Command title = new Command(0, player);
        title.inputText = nickname;
        // Runs the task synchronously, so its results can be asserted straight after.
        new SyncFriendsTask(title).run();
        assertTrue(title.closed);
        assertEquals(2, ((FriendCommand) title.next).state);
        assertTrue(player.friends.isLoggedIn());
    }

    /** from searches to's 9-digit ID and applies to the player found. */
    private static void apply(Player from, Player to) {
        Command search = new Command(3, from);
        // The target is searched by its user name, which serves as the ID.
        search.searchText = to.getUserName();
        new SearchFriendTask(search).run();
        FriendCommand found = (FriendCommand) search.next;
        assertEquals(4, found.state);
        assertEquals(to.getUserName(), found.targetFriend.friendId.getString());
        Command applying = new Command(4, from);
        applying.targetFriend = found.targetFriend;
        new ApplyFriendTask(applying).run();
        assertEquals(5, ((FriendCommand) applying.next).state);
        // The expected name is fixed as "Aki", so this helper holds only with aki as from.
        assertEquals(List.of("Aki"), names(to, false));
    }

    /** to approves from's application; the approval screen is what it opens next. */
    private static Command befriend(Player from, Player to) {
        apply(from, to);
        Command approve = new Command(6, to);
        approve.targetFriend = (FriendRecord) pending(to).get(0);
        new ApproveFriendTask(approve).run();
        return approve;
    }

    /** The friend list screen's sync: the alive check over the player's friends. */
    private static void refresh(Player player) {
        Command list = new Command(2, player);
        new AliveCheckTask(list).run();
        // A closed list screen means the alive check failed.
        assertFalse("sync failed", list.closed);
    }

    private static Vector pending(Player player) {
        refresh(player);
        return player.friends.pendingRequests;
    }

    /** The nicknames in the player's list: its friends, or else those who applied to it. */
    private static List<String> names(Player player, boolean confirmed) {
        refresh(player);
        List<String> names = new ArrayList<>();
        for (Object record : confirmed ? player.friends.confirmedFriends : player.friends.pendingRequests) {
            // Strips any backspace characters from the stored nickname before comparing.
            names.add(((FriendRecord) record).nickname.getString().replace("\b", ""));
        }
        return names;
    }
}
