package app.save;

import app.billing.ui.BillingForm;
import app.friend.FriendManager;
import app.game2.GameManager;
import game.unit.Player;
import game.unit.PlayerProgress;
import net.pelratra.android.noodle_ja.R;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.app.config.AppConfig;

/**
 * The title screen (scene id 1, GameManager.networkManager), shown after BootForm. Its menu holds
 * the non-empty PlayerProgress.menuLabels; UP/DOWN or a tap on a row chooses, SELECT or a tap
 * opens. The left soft key "网站" opens the official site (held 5 s, SoftKeyBar opens SaveForm
 * instead); the right soft key asks to quit, as BACK does.
 */
public class TitleScreen extends BaseScreen {
    private static final String SITE_LABEL = "\u7f51\u7ad9";
    /** Indices into PlayerProgress.menuLabels of the rows shown. */
    private int[] entries;
    private String[] items;
    private int selected;

    public TitleScreen() {
        super(1);
        int n = 0;
        for(int i = 0; i < PlayerProgress.menuLabels.length; i++) {
            if(PlayerProgress.menuLabels[i].length() > 0) {
                n++;
            }
        }
        entries = new int[n];
        items = new String[n];
        for(int i = 0, j = 0; i < PlayerProgress.menuLabels.length; i++) {
            if(PlayerProgress.menuLabels[i].length() > 0) {
                entries[j] = i;
                items[j++] = localize(PlayerProgress.menuLabels[i]);
            }
        }
    }

    @Override
    public boolean update() throws Exception {
        super.update();
        showDialog(SITE_LABEL, GameManager.labels[3]);
        return true;
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        g.setColor(70, 28, 142);
        g.fillRect(0, 0, input.getWidthPercent(), input.getHeightPercent());
        drawList(g, app.getString(R.string.app_name), items, selected, 0x20000);
    }

    @Override
    public boolean handleInput() throws Exception {
        super.handleInput();
        if(canvas.isKeyRepeated(Canvas.KEY_UP)) {
            selected = (selected - 1 + items.length) % items.length;
        } else if(canvas.isKeyRepeated(Canvas.KEY_DOWN)) {
            selected = (selected + 1) % items.length;
        } else if(canvas.isKeyPressed(Canvas.KEY_SOFT1)) {
            Canvas.openUrl(AppConfig.homeUrl);
        } else if(canvas.isKeyPressed(Canvas.KEY_SOFT2)) {
            screenStack.requestExit();
        } else if(canvas.isKeyPressed(Canvas.KEY_SELECT)) {
            open(entries[selected]);
        }
        return true;
    }

    /**
     * Runs the job of menuLabels[entry]: the game (the saved one, else a new one), the launch
     * bonus, the badge shop, friends, and the carry-over into a new game.
     */
    protected void open(int entry) throws Exception {
        switch(entry) {
        case 0:
            screenStack.next(MapScreen.startGame());
            // the game logs in with the server's time: a new day makes its launch bonus pending
            GameManager.currentStage.updateLogin();
            break;
        case 1:
            transitionTo(claimLaunchBonus());
            break;
        case 2:
            screenStack.pushScene(new BillingForm(0));
            break;
        case 3:
            screenStack.pushScene(FriendManager.getInstance().createCommand(null));
            break;
        case 5:
            MapScreen map = PlayScreen.carryOver();
            if(map != null) {
                screenStack.next(map);
                GameManager.currentStage.updateLogin();
            } else {
                transitionTo(Dialog.create("该数据不存在。"));
            }
            break;
        }
    }

    /**
     * The launch bonus of the game that "游戏中" opens: once it has logged in on a new day, its
     * pending reward goes to its bonus points, once, and the game is saved with it claimed.
     */
    protected Dialog claimLaunchBonus() throws Exception {
        MapScreen.startGame();
        GameManager.mapView = null;
        PlayerProgress progress = GameManager.currentStage;
        progress.updateLogin();
        if(!progress.canClaimReward()) {
            return Dialog.create("没有可领取的启动奖励");
        }
        int points = progress.pendingRewards.get();
        progress.bonusPoints.add(points);
        progress.pendingRewards.set(0);
        progress.rewardClaimed.set((byte)1);
        MapScreen.save(MapScreen.slot);
        return Dialog.create("启动奖励<br>" + Player.getPointName(0) + " +" + points);
    }

    @Override
    public int settingValue(int key, int value) {
        if((key & 0xffff0000) == 0x20000) {
            return selected;
        }
        return super.settingValue(key, value);
    }

    @Override
    public void applySetting(int key, int value) {
        if((key & 0xffff0000) == 0x20000) {
            selected = value;
        } else {
            super.applySetting(key, value);
        }
    }

    @Override
    public String toString() {
        return "TitleScreen:" + selected;
    }
}
