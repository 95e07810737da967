package app.save;

import app.game.Quest;
import app.game2.GameManager;
import app.scene.MainScene;
import game.unit.BattleScene;
import game.unit.Player;
import game.unit.Shop;
import ralrarex.android.gesture.TargetConfig;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;

/**
 * The ramen contest: a Dialog that hosts a BattleScene of a request against the player's
 * bowl, and is its text painter. Each frame updates and renders the scene; LEFT/RIGHT (or a tap)
 * choose one of its three commands, SELECT runs it when the command is available. At the
 * end the player's place is shown, the money the scene earned is booked and a first place counts
 * as a contest passed (the request's progress) and wins the request's reward (createAction).
 */
public class ContestScreen extends Dialog {
    private static final int COMMANDS = 0x20000;
    public final BattleScene battle;
    private final Quest quest;
    public boolean running = true;
    public int selected;

    public ContestScreen(Quest quest, Shop bowl) {
        super(KIND_TEXT);
        this.quest = quest;
        battle = new BattleScene(this, quest, bowl);
    }

    @Override
    public boolean update() throws Exception {
        super.update();
        if(battle.seats == null) {
            battle.init();
        }
        return true;
    }

    @Override
    public boolean handleInput() throws Exception {
        if(!running) {
            if(canvas.isKeyPressed(Canvas.KEY_SELECT) || canvas.isKeyPressed(Canvas.KEY_SOFT2)) {
                goBack();
            }
            return true;
        }
        int n = battle.commandSlots.size();
        if(canvas.isKeyRepeated(Canvas.KEY_LEFT)) {
            selected = (selected - 1 + n) % n;
        } else if(canvas.isKeyRepeated(Canvas.KEY_RIGHT)) {
            selected = (selected + 1) % n;
        } else if(canvas.isKeyPressed(Canvas.KEY_SELECT)) {
            command(selected);
        }
        step();
        return true;
    }

    /** Runs command slot i if it is available; false when it is refused. */
    public boolean command(int i) {
        BattleScene.Command c = (BattleScene.Command)battle.commandSlots.elementAt(i)[0];
        if(!c.isAvailable()) {
            return false;
        }
        c.execute(i);
        return true;
    }

    /** One frame of the contest; at its end the result is booked. */
    public void step() {
        if(running && !battle.update()) {
            running = false;
            Player p = GameManager.currentStage;
            p.addGold(4, battle.earned);
            if(place() == 1) {
                quest.progress++;
                transitionTo(quest.createAction());
            }
            battle.dispose();
            showDialog("", GameManager.labels[3]);
        }
    }

    /** The player's place, 1 for the winner. */
    public int place() {
        return battle.findPlayerSeat().position + 1;
    }

    @Override
    public void applySetting(int key, int value) {
        if((key & 0xffff0000) == COMMANDS) {
            selected = value;
        } else {
            super.applySetting(key, value);
        }
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if(running) {
            battle.render(g, 0, 0);
            for(int i = 0; i < battle.commandSlots.size(); i++) {
                MainScene.createButtonWithOptions(g, 3, 59 + i * 60, 208, 58, 32, COMMANDS | i, TargetConfig.create());
            }
        } else {
            int w = MainScene.getInstance().getWidthPercent();
            drawPanel(g, 16, 80, w - 32, 60, 0);
            g.setColor(GameManager.textColor);
            g.drawString("第" + place() + "名  " + formatCurrency(battle.earned), w / 2, 100, 2);
        }
        flushCommands(g);
        clearCommands();
        if(running) {
            // over the scene's queued fills, which cover an available command
            g.setColor(GameManager.selectionColor);
            g.drawRect(59 + selected * 60, 208, 57, 31);
        }
    }

    @Override
    public String toString() {
        return "ContestScreen:" + (running ? battle.phase : -1) + ":" + selected;
    }
}
