package app.save;

import java.util.Vector;

import app.billing.ui.BillingForm;
import app.game.Dish;
import app.game.Facility2;
import app.game.Hero;
import app.game.Objective;
import app.game.Quest;
import app.game2.GameManager;
import game.map.Tile;
import game.unit.Player;
import ralrarex.android.gesture.TargetConfig;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.MessagePanel;
import ralrarex.android.util.TextUtil;
import ralrarex.app.config.AppConfig;
import base.util.MathUtil;
import app.scene.MainScene;

/**
 * The in-game message, menu and event screen (scene id 4; BaseScreen's MainScreen). One class for
 * every kind: text and choice dialogs (choices tab-separated, the chosen index lands in action and
 * pendingAction when it closes), the in-game HUD and menu (kind 11), the shortage prompts (14, 15),
 * the options (KIND_OPTIONS) and the event dialogs that the Quest/Quest2 scripts and Player make.
 * Text takes MessagePanel's markup: {@code <br>} breaks a line, {@code <co=r,g,b>} colours.
 */
public class Dialog extends RowScreen {
    public static final int KIND_TEXT = 0;
    public static final int KIND_RESULT = 1;
    public static final int KIND_COMMAND = 7;
    public static final int KIND_HERO = 9;
    public static final int KIND_MENU = 11;
    public static final int KIND_OPTIONS = 12;
    public static final int KIND_SHORTAGE = 14;
    public static final int KIND_BONUS = 15;
    public static final int KIND_AREA = 78;
    /** Touch ids of list rows: ROWS | row (MainScene hands them to applySetting). */
    private static final int ROWS = 0x20000;
    /** The in-game menu, one entry per job, then options, save and the title. */
    static final String[] MENU = { "继续营业", "制面", "汤", "拉面", "店员", "建造", "店铺情报", "大赛", "比赛", "委托", "研修", "目标",
            "进货", "店铺任务", "设定", "保存", "标题" };
    private static final String[] OPTIONS = { "游戏速度", "画面平滑", "BGM音量", "SE音量", "画面方向" };
    private static final int[] OPTION_KEYS = { 0x10000, 0x60000, 0x80000, 0x90000, 0xB0000 };

    /** The kind (for 14: the lacking resource, 2 badges or 3 stamina, as Player sets it). */
    public int kind;
    /** The result of a choice dialog: the chosen index (0 = yes), the last one when backed out; -1 while open. */
    public int action = -1;
    /** Kind 14: the choice dialog it opens (withOptions). */
    public Dialog options;
    private String message = "";
    private String[] choices = new String[0];
    private String[] pages;
    private int page;
    private boolean menuOpen;
    private int[] command;
    /** A network error: yes opens the official site. */
    private boolean toSite;
    private Object[] args;
    /** Kind 11: the dialog opened from the menu whose answer it waits for. */
    private Dialog asked;
    private int askedFor = -1;

    public Dialog(int kind) {
        super(4, ROWS);
        this.kind = kind;
        if(kind == KIND_AREA) {
            message = "第二区域开放了!";
        } else if(kind == KIND_BONUS) {
            message = Player.getShortageText(2) + "<br>使用" + Player.getPointName(0) + "吗?";
            choices = TextUtil.split("是\t否", "\t");
        }
    }

    // ---- factories: text, choices, errors

    public static Dialog create(String text) {
        return create(0, text, "");
    }

    public static Dialog message(String text) {
        return create(text);
    }

    /** A dialog with tab-separated choices; "是\t否" is a yes/no. */
    public static Dialog create(String text, String choiceList) {
        return create(0, text, choiceList);
    }

    public static Dialog create(int kind, String text, String choiceList) {
        Dialog d = new Dialog(kind);
        d.message = text == null ? "" : text;
        d.choices = choiceList == null || choiceList.length() == 0 ? new String[0] : TextUtil.split(choiceList, "\t");
        return d;
    }

    public static Dialog withOptions(String text, String choiceList) {
        return create(text, choiceList);
    }

    public static Dialog createError(String text) {
        return create("错误<br>" + text);
    }

    /** A network error: yes opens the official site. */
    public static Dialog createNetworkError(String text) {
        Dialog d = create(text + "<br>打开网站吗?", "是\t否");
        d.toSite = true;
        return d;
    }

    // ---- factories: the scripts of Quest2 and Quest, and Player's events

    /** Script message: entry id of the text records, the label filling its placeholder; a tab starts a page. */
    public static Dialog create(int id, int delay, int mode, String label) {
        return create(id, label);
    }

    public static Dialog create(int id, String label) {
        String text = MathUtil.isValidIndex(GameManager.textRecords, id) ? GameManager.textRecords[id].text : "";
        Dialog d = create(TextUtil.fillPlaceholders(text, label));
        d.pages = TextUtil.split(d.message, "\t");
        d.message = d.pages[0];
        return d;
    }

    public static Dialog create(Quest quest, String label) {
        Dialog d = create(quest);
        if(label != null && label.length() > 0) {
            d.message = TextUtil.fillPlaceholders(d.message, label);
        }
        return d;
    }

    /** A request offered: its title and detail. */
    public static Dialog create(Quest quest) {
        return create("<co=25,25,255>" + quest.title + "</co><br>" + quest.detail);
    }

    /** A script step with nothing to show: it closes at once. */
    public static Dialog createEmpty() {
        Dialog d = create("");
        d.pages = new String[0];
        return d;
    }

    /** A store unlocked by a script. */
    public static Dialog createFrom(app.game.Shop store) {
        return create("<co=25,25,255>" + store.title + "</co>");
    }

    /** A new district opened by a script. */
    public static Dialog create(Dish dish) {
        return create("<co=25,25,255>" + dish.name + "</co>");
    }

    /** A reward command (PathCommands): granted when the dialog opens. */
    public static Dialog createFrom(int[] cmd) {
        Dialog d = create(rewardText(cmd));
        d.kind = KIND_COMMAND;
        d.command = cmd;
        return d;
    }

    public static Dialog wrap(int[] cmd) {
        return createFrom(cmd);
    }

    /** The purchase screens 27 (flour, kansui), 28 (soup ingredients), 29 (toppings): a row buys one (PlayScreen.buy). */
    public static Dialog create(int type, int[] params) {
        String[] rows = PlayScreen.stockRows(type);
        String list = "";
        for(int i = 0; i < rows.length; i++) {
            list += rows[i] + "\t";
        }
        Dialog d = create(type == 28 ? "汤料食材进货" : type == 29 ? "配菜进货" : "小麦进货/碱水进货", list + GameManager.labels[3]);
        d.kind = type;
        d.command = params;
        return d;
    }

    public static Dialog fromCommand(int type, int[] params) {
        return create(type, params);
    }

    /** The ending. */
    public static Dialog createEnd() {
        return create(Player.getDanName(GameManager.currentStage.getStageIndex()) + "<br>" + GameManager.currentStage.title);
    }

    /** A celebrity offers to open a stall on the side area: yes places it. */
    public static Dialog create(Hero hero, Facility2 facility, boolean right, Tile tile) {
        Dialog d = create("<co=25,25,255>" + hero.title + "</co><br>" + facility.name, "是\t否");
        d.kind = KIND_HERO;
        d.args = new Object[] { hero, facility, Boolean.valueOf(right), tile };
        return d;
    }

    public static Dialog fromHero(Hero hero, Facility2 facility, boolean right, Tile tile) {
        return create(hero, facility, right, tile);
    }

    /** The night shop event's result. */
    public static Dialog fromShop(app.game.Shop shop) {
        return create("<co=25,25,255>" + shop.title + "</co><br>" + formatCurrency(GameManager.currentStage.getGold()));
    }

    private static String rewardText(int[] cmd) {
        String name = "";
        if(cmd[0] == 0) {
            name = formatCurrency(cmd[1]);
        } else if(cmd[0] == 1 || cmd[0] == 2) {
            name = TextUtil.fillPlaceholders(Objective.descriptionTemplates[cmd[0]], String.valueOf(cmd[1]));
        } else if(cmd[0] == 3 && MathUtil.isValidIndex(GameManager.items, cmd[1])) {
            name = GameManager.items[cmd[1]].name;
        } else if(cmd[0] == 4 && MathUtil.isValidIndex(GameManager.stores, cmd[1])) {
            name = GameManager.stores[cmd[1]].title;
        } else if(cmd[0] == 5 && MathUtil.isValidIndex(GameManager.decorations, cmd[1])) {
            name = GameManager.decorations[cmd[1]].title;
        } else if(cmd[0] == 6 && MathUtil.isValidIndex(GameManager.kitchenTools, cmd[1])) {
            name = GameManager.kitchenTools[cmd[1]].name;
        }
        return "<co=25,25,255>" + name + "</co> GET!!";
    }

    // ---- static drawing helpers other classes call

    /** A framed panel of w x h at x,y. */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int style) {
        GameManager.drawPanel(g, x, y, w, h);
    }

    /** Splits an amount of the given kind into up to max parts: {part, kind} each. */
    public static Vector<int[]> splitCoins(int kind, int amount, int max) {
        Vector<int[]> parts = new Vector<int[]>();
        int n = Math.max(1, Math.min(max, amount));
        for(int i = 0; i < n; i++) {
            parts.add(new int[] { amount / n + (i < amount % n ? 1 : 0), kind });
        }
        return parts;
    }

    /** The highlight of a command button: tier value, blinking and translucent flags. */
    public static int getColor(int value, byte blink, byte translucent) {
        int rgb = value > 0 ? 0xffe680 : 0xffffff;
        int alpha = translucent != 0 ? 0x60 : 0xff;
        if(blink != 0 && System.currentTimeMillis() / 400 % 2 == 0) {
            alpha /= 2;
        }
        return alpha << 24 | rgb;
    }

    // ---- painters: BattleScene's host calls and the queued shapes of BaseScreen.flushCommands

    public void drawText(String text, int x, int y, int anchor, int color) {
        queueText(text, x, y, anchor, color);
    }

    public void fillRect(int x, int y, int w, int h, int color) {
        queueFill(x, y, w, h, color, 0);
    }

    /** The quadrilateral with corners 1-4 in the current colour. */
    public void drawQuad(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        for(int i = 0; i <= 16; i++) {
            int ax = x1 + (x4 - x1) * i / 16, ay = y1 + (y4 - y1) * i / 16;
            int bx = x2 + (x3 - x2) * i / 16, by = y2 + (y3 - y2) * i / 16;
            g.drawLine(ax, ay, bx, by);
        }
    }

    /** A box at x,y of w x h going from colour c1 to c2 (mode as MathUtil.drawGradientBox); alpha 0 is opaque. */
    public void drawGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int mode, int alpha) {
        MathUtil.drawGradientBox(g, x, y, w, h, c1, c2, mode);
    }

    /** A box at x,y of w x h in the ARGB colour; alpha other than 0 overrides the colour's own. */
    public void drawFill(Graphics g, int x, int y, int w, int h, int color, int alpha) {
        if(alpha != 0) {
            MathUtil.fillAlpha(g, color, x, y, w, h, alpha);
        } else {
            g.setColor(color);
            g.fillRect(x, y, w, h);
        }
    }

    // ---- life cycle

    /** True while the HUD shows the map and waits for input (the keypad bar then shows the clock). */
    public boolean isReady() {
        return kind == KIND_MENU && !menuOpen;
    }

    @Override
    public boolean update() throws Exception {
        super.update();
        if(kind == KIND_MENU && game.mapView != null) {
            // finishDay replaces every scene with a new menu: the map goes back below it.
            if(screenStack.indexOf(game.mapView) == -1) {
                screenStack.insertScene(this, game.mapView, true);
            }
            menuOpen = game.mapView.dayOver;
        } else if(kind == KIND_COMMAND) {
            grant(command);
        } else if(options != null) {
            // Player.createShortageDialog sets kind to the lacking resource (2 or 3)
            message = options.message;
            choices = options.choices;
        }
        setLabels();
        return true;
    }

    private void setLabels() {
        if(kind == KIND_MENU && !menuOpen) {
            showDialog(GameManager.labels[38], "");
        } else if(kind == KIND_MENU || kind == KIND_OPTIONS) {
            showDialog("", GameManager.labels[3]);
        } else {
            showDialog("", "");
        }
    }

    @Override
    public boolean handleInput() throws Exception {
        super.handleInput();
        if(mode == 0 && (kind != KIND_MENU || menuOpen)) {
            // first frame on top: the key that opened this dialog or closed the one above is not ours
            return true;
        }
        if(pages != null && pages.length == 0) {
            return close(0);
        }
        if(kind == KIND_MENU) {
            return handleMenu();
        }
        int rows = kind == KIND_OPTIONS ? OPTIONS.length : choices.length;
        if(rows > 0 && canvas.isKeyRepeated(Canvas.KEY_UP)) {
            selected = (selected - 1 + rows) % rows;
        } else if(rows > 0 && canvas.isKeyRepeated(Canvas.KEY_DOWN)) {
            selected = (selected + 1) % rows;
        } else if(kind == KIND_OPTIONS && (canvas.isKeyRepeated(Canvas.KEY_LEFT) || canvas.isKeyRepeated(Canvas.KEY_RIGHT))) {
            changeOption(canvas.isKeyRepeated(Canvas.KEY_LEFT) ? -1 : 1);
        } else if(kind == KIND_OPTIONS) {
            // a tapped row also taps SELECT: only back closes the options
            if(canvas.isKeyPressed(Canvas.KEY_SOFT2)) {
                GameManager.saveSystemData();
                return close(0);
            }
        } else if(canvas.isKeyPressed(Canvas.KEY_SELECT) || canvas.isKeyPressed(Canvas.KEY_SOFT1)) {
            if(pages != null && page + 1 < pages.length) {
                message = pages[++page];
            } else {
                return close(rows > 0 ? selected : 0);
            }
        } else if(canvas.isKeyPressed(Canvas.KEY_SOFT2)) {
            return close(rows > 0 ? rows - 1 : 0);
        }
        return true;
    }

    /** Closes with the chosen index and runs what the choice does. */
    private boolean close(int choice) {
        action = choice;
        pendingAction = choice;
        goBack();
        if(toSite && choice == 0) {
            Canvas.openUrl(AppConfig.homeUrl);
        } else if(kind == KIND_HERO && choice == 0) {
            Tile tile = (Tile)args[3];
            game.currentStage.getArea(1).addGroup((Hero)args[0], tile, (Facility2)args[1], (byte)(((Boolean)args[2]).booleanValue() ? 1 : 0));
        } else if(options != null && choice == 0) {
            screenStack.push(new BillingForm(0));
        } else if(kind >= 27 && kind <= 29 && choice < choices.length - 1) {
            transitionTo(PlayScreen.buy(kind, choice));
        } else if(kind == KIND_BONUS && choice == 0) {
            Player p = game.currentStage;
            p.changeStamina(2, (int)p.bonusPoints.get());
            p.bonusPoints.set(0);
        }
        return true;
    }

    /** A reward command: money, points, badges, an item in stock, a store opened, a decoration owned, kitchen equipment in stock. */
    private void grant(int[] cmd) {
        Player p = game.currentStage;
        if(cmd[0] == 0) {
            p.addGold(4, cmd[1]);
        } else if(cmd[0] == 1) {
            p.bonusPoints.add(cmd[1]);
        } else if(cmd[0] == 2) {
            p.changeStamina(0, cmd[1]);
        } else if(cmd[0] == 3 && MathUtil.isValidIndex(GameManager.items, cmd[1])) {
            GameManager.items[cmd[1]].advance(cmd[2]);
        } else if(cmd[0] == 4 && MathUtil.isValidIndex(GameManager.stores, cmd[1])) {
            GameManager.stores[cmd[1]].unlocked = 0;
        } else if(cmd[0] == 5 && MathUtil.isValidIndex(GameManager.decorations, cmd[1])) {
            GameManager.decorations[cmd[1]].enabled = 0;
        } else if(cmd[0] == 6 && MathUtil.isValidIndex(GameManager.kitchenTools, cmd[1])) {
            GameManager.kitchenTools[cmd[1]].addScore(cmd.length > 2 ? Math.max(1, cmd[2]) : 1);
        }
    }

    // ---- kind 11: the HUD over the map and the in-game menu

    private boolean handleMenu() throws Exception {
        MapScreen map = game.mapView;
        if(asked != null) {
            if(asked.action >= 0) {
                answer(askedFor, asked.action);
                asked = null;
            }
            return true;
        }
        if(menuOpen && BuildPlan.current != null) {
            // a build item was chosen (JobScreen.BUILD): back to the map, whose SELECT builds it
            menuOpen = false;
            setLabels();
        }
        if(!menuOpen) {
            if(map != null) {
                map.step();
            }
            if(canvas.isKeyPressed(Canvas.KEY_SOFT1)) {
                // the menu ends build mode
                BuildPlan.current = null;
                menuOpen = true;
                selected = 0;
                setLabels();
            }
            return true;
        }
        if(canvas.isKeyRepeated(Canvas.KEY_UP)) {
            selected = (selected - 1 + MENU.length) % MENU.length;
        } else if(canvas.isKeyRepeated(Canvas.KEY_DOWN)) {
            selected = (selected + 1) % MENU.length;
        } else if(canvas.isKeyPressed(Canvas.KEY_SOFT2)) {
            closeMenu();
        } else if(canvas.isKeyPressed(Canvas.KEY_SELECT)) {
            open(selected);
        }
        return true;
    }

    private void closeMenu() {
        menuOpen = false;
        if(game.mapView != null && game.mapView.dayOver) {
            game.mapView.startDay();
        }
        setLabels();
    }

    /** Runs menu entry i: the making screens (JobScreen), the play screens (PlayScreen), options, save, title. */
    protected void open(int i) throws Exception {
        String entry = MENU[i];
        if(i == 0) {
            closeMenu();
        } else if(i <= 5) {
            transitionTo(new JobScreen(i - 1));
        } else if(PlayScreen.create(entry) != null) {
            transitionTo(PlayScreen.create(entry));
        } else if(entry.equals("设定")) {
            transitionTo(new Dialog(KIND_OPTIONS));
        } else if(entry.equals("保存")) {
            ask(i, create("保存到哪里?", "存档1\t存档2\t取消"));
        } else if(entry.equals("标题")) {
            ask(i, create("回到标题吗?", "是\t否"));
        }
    }

    private void ask(int entry, Dialog d) {
        asked = d;
        askedFor = entry;
        transitionTo(d);
    }

    private void answer(int entry, int choice) throws Exception {
        String name = MENU[entry];
        if(name.equals("保存") && choice < 2) {
            MapScreen.save(choice);
            transitionTo(create("保存完成"));
        } else if(name.equals("标题") && choice == 0) {
            game.currentStage.deactivateAreas();
            GameManager.mapView = null;
            screenStack.next(GameManager.networkManager);
        }
    }

    // ---- options

    private int optionValue(int row) {
        int key = OPTION_KEYS[row];
        if(key == 0x10000) {
            return Integer.numberOfTrailingZeros(canvas.getSpeed());
        }
        return settingValue(key, 0);
    }

    private void changeOption(int delta) {
        int key = OPTION_KEYS[selected];
        int v = optionValue(selected) + delta;
        int max = key == 0x10000 ? 2 : key == 0x60000 ? 1 : key == 0xB0000 ? 0 : 5;
        int min = key == 0xB0000 ? -1 : 0;
        applySetting(key, v < min ? min : v > max ? max : v);
    }

    private String optionText(int row) {
        int v = optionValue(row);
        switch(OPTION_KEYS[row]) {
        case 0x10000:
            return "x" + (1 << v);
        case 0x60000:
            return v == 0 ? "开" : "关";
        case 0xB0000:
            return v == -1 ? "自动" : "固定";
        default:
            return String.valueOf(v);
        }
    }

    // ---- drawing

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        MainScene screen = MainScene.getInstance();
        int w = screen.getWidthPercent(), h = screen.getHeightPercent();
        // Only the top scene repaints each frame: over the map the dialog draws the map itself, so
        // that the dimming does not pile up frame after frame.
        boolean overMap = game.mapView != null && (kind == KIND_MENU || screenStack.indexOf(game.mapView) != -1);
        if(screenStack != null && screenStack.peek(1) instanceof JobScreen) {
            // a making screen's message shows over that screen
            screenStack.peek(1).paint(g);
        } else if(overMap) {
            game.mapView.frameCounter = frameCounter;
            game.mapView.paintMap(g, kind == KIND_MENU && !menuOpen);
        }
        if(kind == KIND_MENU) {
            if(menuOpen) {
                drawBackdrop(g, 128);
                drawRows(g, "菜单", MENU, null, w, h);
            }
        } else if(kind == KIND_OPTIONS) {
            if(overMap) {
                drawBackdrop(g, 128);
            }
            String[] values = new String[OPTIONS.length];
            for(int i = 0; i < values.length; i++) {
                values[i] = optionText(i);
            }
            drawRows(g, "设定", OPTIONS, values, w, h);
        } else if(choices.length > 4) {
            if(overMap) {
                drawBackdrop(g, 96);
            }
            drawRows(g, message, choices, null, w, h);
        } else if(message.length() > 0 || choices.length > 0) {
            if(overMap) {
                drawBackdrop(g, 96);
            }
            int boxH = 90 + choices.length * 20;
            int top = h - boxH - 8;
            drawPanel(g, 8, top, w - 16, boxH, 0);
            MessagePanel.drawWrapped(g, message, 16, top + 8, w - 32, 80, GameManager.textColor | 0xff000000, 2, 0);
            if(choices.length == 0) {
                MainScene.createMenuButton(3);
            }
            for(int i = 0; i < choices.length; i++) {
                drawRow(g, choices[i], null, 24, top + 90 + i * 20, w - 48, i);
            }
        }
        flushCommands(g);
        clearCommands();
    }

    /** A titled list in a centred panel, scrolled so the selected row shows; values go right. */
    private void drawRows(Graphics g, String title, String[] items, String[] values, int w, int h) {
        int visible = Math.min(items.length, (h - 60) / 20);
        int first = Math.max(0, Math.min(selected - visible / 2, items.length - visible));
        int boxH = 30 + visible * 20, top = (h - boxH) / 2;
        drawPanel(g, 16, top, w - 32, boxH, 0);
        g.setColor(GameManager.textColor);
        g.drawString(title, w / 2, top + 6, 2);
        for(int i = first; i < first + visible; i++) {
            drawRow(g, items[i], values == null ? null : values[i], 28, top + 26 + (i - first) * 20, w - 56, i);
        }
        if(values != null) {
            drawSoundToggle(g, w - 96, top + 28 + (selected - first) * 20, 56);
        }
    }

    private void drawRow(Graphics g, String label, String value, int x, int y, int w, int row) {
        MainScene.createButtonWithOptions(g, 3, x, y, w, 18, ROWS | row, TargetConfig.create());
        g.setColor(row == selected ? GameManager.selectionColor : 0xfff5d5);
        g.fillRect(x, y, w, 18);
        g.setColor(GameManager.textColor);
        g.drawString(label, x + 6, y + 3);
        if(value != null) {
            g.drawString(value, x + w - 30, y + 3, 2);
        }
    }

    @Override
    public String toString() {
        return "Dialog:" + kind + (menuOpen ? ":menu:" + selected : ":" + message);
    }
}
