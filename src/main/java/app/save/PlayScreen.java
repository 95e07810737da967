package app.save;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import app.game.Building;
import app.game.Building2;
import app.game.Chef;
import app.game.Competition;
import app.game.Course;
import app.game.Dish;
import app.game.Equipment;
import app.game.Facility;
import app.game.Objective;
import app.game.Quest;
import app.game.Resource;
import app.game.ShopStats;
import app.game.Station;
import app.game2.GameManager;
import app.scene.MainScene;
import game.unit.Player;
import game.unit.Shop;
import ralrarex.android.gesture.TargetConfig;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;

/**
 * The play screens of the in-game menu, one mode per entry of ENTRIES: a list
 * whose rows show what the model holds; SELECT (or a tap) runs the row, the right soft key goes
 * back to the menu. A refused action shows the model's message. The contest runs in
 * ContestScreen; the purchase lists of Dialog kinds 27-29 are stockRows and buy; the carry-over
 * (title "继承") is carryOver.
 */
public class PlayScreen extends RowScreen {
    /** The in-game menu entries these modes serve, in mode order. */
    public static final String[] ENTRIES = { "店铺情报", "大赛", "比赛", "委托", "研修", "目标", "进货", "店铺任务" };
    public static final int SHOP = 0, CONTEST = 1, COMPETITIONS = 2, REQUESTS = 3, COURSES = 4, OBJECTIVES = 5, SUPPLY = 6, TASK = 7;
    private static final String[] PURCHASES = { "小麦进货/碱水进货", "汤料食材进货", "配菜进货" };
    private static final int ROWS = 0x20000;
    public final int mode;
    public String[] rows = new String[0];
    /** What each row acts on: a Quest, a Course, a Dish, a Competition.Round, ... (null: no action). */
    private Object[] subjects = new Object[0];
    /** The bowl the contest rows enter: an index into Objective.bowls(). */
    private int bowl;

    public PlayScreen(int mode) {
        super(3, ROWS);
        this.mode = mode;
    }

    /** The screen of an in-game menu entry; null for an entry that is not one of ENTRIES. */
    public static PlayScreen create(String entry) {
        for(int i = 0; i < ENTRIES.length; i++) {
            if(ENTRIES[i].equals(entry)) {
                return new PlayScreen(i);
            }
        }
        return null;
    }

    @Override
    public boolean update() throws Exception {
        super.update();
        refresh();
        showDialog("", GameManager.labels[3]);
        return true;
    }

    /** Rebuilds the rows from the model. */
    public void refresh() {
        Player p = GameManager.currentStage;
        Vector<String> text = new Vector<String>();
        Vector<Object> on = new Vector<Object>();
        if(mode == SHOP) {
            add(text, on, "升段 " + p.getStageName(), "advance");
            add(text, on, "店铺升级 Lv" + p.upgradeLevel, "upgrade");
            for(int i = 0; p.hasMultipleDishes() && i < GameManager.dishes.length; i++) {
                Dish dish = GameManager.dishes[i];
                if(dish.fresh == 0) {
                    add(text, on, "移店 " + dish.name + (dish == p.getCurrentDish() ? " *" : ""), dish);
                }
            }
            ShopStats info = p.getShopStats();
            if(info != null) {
                add(text, on, info.label + " " + formatCurrency(info.customers), null);
                for(int i = 0; i < info.grades.length; i++) {
                    add(text, on, requirement(info.grades[i]), null);
                }
            }
        } else if(mode == CONTEST || mode == REQUESTS) {
            Vector<Shop> bowls = Objective.bowls();
            bowl = bowls.isEmpty() ? 0 : bowl % bowls.size();
            if(mode == CONTEST) {
                add(text, on, "参赛拉面 " + (bowls.isEmpty() ? "-" : bowls.elementAt(bowl).name + " " + (bowl + 1) + "/" + bowls.size()), "bowl");
            }
            for(int i = 0; i < GameManager.quests.length; i++) {
                Quest q = GameManager.quests[i];
                if(q.isAvailable()) {
                    add(text, on, q.title + " " + q.subtitle, q);
                }
            }
        } else if(mode == COMPETITIONS) {
            for(int i = 0; i < GameManager.competitions.length; i++) {
                Competition c = GameManager.competitions[i];
                Competition.Round r = c.findCurrentRound();
                add(text, on, r == null ? c.label : r.getTitle() + " " + Competition.regionNames[r.roundNumber % 5] + " " + r.computeScore()
                        + "/" + r.weight, r);
            }
        } else if(mode == COURSES) {
            for(int i = 0; i < GameManager.courses.length; i++) {
                Course c = GameManager.courses[i];
                add(text, on, c.title + " Lv" + c.progress + (c.isMaxed() ? "" : " " + formatCurrency(c.computeValue())), c);
            }
        } else if(mode == OBJECTIVES) {
            for(int i = 0; i < GameManager.objectives.length; i++) {
                add(text, on, GameManager.objectives[i].describe() + " " + GameManager.objectives[i].getRewardText(), null);
            }
            for(int i = 0; i < GameManager.stations.length; i++) {
                Station.Slot[] slots = GameManager.stations[i].slots;
                for(int j = 0; slots != null && j < slots.length; j++) {
                    add(text, on, slots[j].describe() + " " + slots[j].getLabel() + (slots[j].isAvailable() ? " ○" : " ×") + " " + slots[j].getNeeded(), slots[j]);
                }
            }
        } else if(mode == SUPPLY) {
            for(int i = 0; i < PURCHASES.length; i++) {
                add(text, on, PURCHASES[i], Integer.valueOf(27 + i));
            }
            for(int i = 0; i < GameManager.customers.length; i++) {
                app.game.Customer c = GameManager.customers[i];
                // only the suppliers a script found (Quest2 action 10: active 0), as active 0 marks an available worker
                if(c.active == 0) {
                    add(text, on, c.name + " " + c.getRoleName() + " " + c.label + (c.isOpen() ? " " + c.remaining() + "%" : ""), c);
                }
            }
        } else if(mode == TASK) {
            for(int i = 0; i < GameManager.stores.length; i++) {
                add(text, on, GameManager.stores[i].title + (p.getShop() == GameManager.stores[i] ? " *" : ""), Integer.valueOf(i));
            }
        }
        rows = text.toArray(new String[text.size()]);
        subjects = on.toArray();
        if(selected >= rows.length) {
            selected = 0;
        }
    }

    private static void add(Vector<String> text, Vector<Object> on, String row, Object subject) {
        text.add(row);
        on.add(subject);
    }

    /** A ShopStats grade row {type, minimum} under its ShopStats label. */
    private static String requirement(int[] grade) {
        String[] label = grade[0] >= 0 && grade[0] < ShopStats.LABELS.length ? ShopStats.LABELS[grade[0]] : new String[] { "", "" };
        return label[0] + " " + grade[1] + label[1];
    }

    /** Runs row i; returns the dialog it opens (a message, a script step, the contest), or null. */
    public BaseScreen select(int i) throws Exception {
        Player p = GameManager.currentStage;
        Object on = subjects[i];
        BaseScreen next = null;
        if("advance".equals(on)) {
            if(p.canAdvanceStage()) {
                p.advanceStage();
                next = Dialog.create("升段!! " + p.getStageName());
            } else {
                next = Dialog.create("升段条件不足");
            }
        } else if("upgrade".equals(on)) {
            // upgradeStage keeps the level at 3 at most.
            next = Dialog.create(p.upgradeLevel >= 3 ? "已是最高等级" : "店铺升级!!");
            p.upgradeStage();
        } else if(on instanceof Dish) {
            p.setAreaIndex(java.util.Arrays.asList(GameManager.dishes).indexOf(on));
            MapScreen.showStore(p);
            next = Dialog.create("移店 " + ((Dish)on).name);
        } else if("bowl".equals(on)) {
            bowl++;
        } else if(on instanceof Quest && mode == CONTEST) {
            Vector<Shop> bowls = Objective.bowls();
            next = bowls.isEmpty() ? Dialog.create("没有拉面") : new ContestScreen((Quest)on, bowls.elementAt(bowl));
        } else if(on instanceof Quest) {
            next = Dialog.create((Quest)on);
        } else if(on instanceof Competition.Round) {
            Competition.Round r = (Competition.Round)on;
            if(r.computeScore() < r.weight) {
                next = Dialog.create(r.getTitle() + " 未达到目标");
            } else {
                // a round at its target is cleared (phase 0, which findCurrentRound passes over) and gives its bonus
                r.phase = 0;
                p.addGold(4, r.bonus);
                next = Dialog.create(r.getTitle() + " " + Competition.regionNames[r.roundNumber % 5] + " 优胜!! " + formatCurrency(r.bonus));
            }
        } else if(on instanceof Course) {
            next = takeCourse((Course)on);
        } else if(on instanceof Integer && mode == SUPPLY) {
            next = Dialog.fromCommand(((Integer)on).intValue(), new int[] { 0 });
        } else if(on instanceof app.game.Customer) {
            app.game.Customer c = (app.game.Customer)on;
            if(c.isFull()) {
                // a deal that has run its days yields the supplier's value, and the next one begins
                p.addGold(4, c.totalValue());
                next = Dialog.create(c.name + " " + c.label + " " + formatCurrency(c.totalValue()));
                c.begin();
            } else if(!c.isOpen()) {
                c.begin();
                next = Dialog.create(c.note);
            } else {
                next = Dialog.create(c.name + " " + c.label + " " + c.remaining() + "%");
            }
        } else if(on instanceof Integer && mode == TASK) {
            if(p.canWork()) {
                next = Dialog.create("任务已定: " + p.getShop().title);
            } else {
                p.startTask(((Integer)on).intValue());
                next = Dialog.create("今晚的任务: " + p.getShop().title);
            }
        }
        refresh();
        return next;
    }

    /** A course taken: its progress goes up one step for the money its current lesson asks. */
    public static Dialog takeCourse(Course c) {
        Player p = GameManager.currentStage;
        if(c.isMaxed()) {
            return Dialog.create("已达到最高");
        }
        int cost = c.computeValue();
        if(p.getGold() < cost) {
            return Player.createMoneyShortageDialog();
        }
        p.addGold(2, -cost);
        c.progress++;
        return Dialog.create(c.title + " Lv" + c.progress);
    }

    // ---- Dialog kinds 27, 28, 29: buying stock

    /** The stock a purchase kind buys into: 27 flour and kansui, 28 soup ingredients, 29 toppings. */
    public static Resource[] stock(int kind) {
        return kind == 28 ? GameManager.chefs : kind == 29 ? GameManager.buildings : GameManager.facilities;
    }

    /** The price of one: the record's material cost. */
    public static int price(Resource r) {
        return r instanceof Facility ? ((Facility)r).materialCost() : r instanceof Chef ? ((Chef)r).getMaterialCost() : ((Building)r).computeExpenseNow();
    }

    /** The rows of a purchase kind: name, stock and price of each record. */
    public static String[] stockRows(int kind) {
        Resource[] stock = stock(kind);
        String[] rows = new String[stock.length];
        for(int i = 0; i < rows.length; i++) {
            rows[i] = stock[i].getName() + " " + stock[i].getProgress() + "个 " + formatCurrency(price(stock[i]));
        }
        return rows;
    }

    /** Buys one of row's record with the player's money; returns the message to show. */
    public static Dialog buy(int kind, int row) {
        Resource r = stock(kind)[row];
        Player p = GameManager.currentStage;
        int price = price(r);
        if(!r.canAdd(1)) {
            return Dialog.create(r.getName() + " 库存已满");
        }
        if(p.getGold() < price) {
            return Player.createMoneyShortageDialog();
        }
        p.addGold(2, -price);
        r.addScore(1);
        return Dialog.create(r.getName() + " " + r.getProgress() + "个");
    }

    // ---- carry-over of the stock and levels (the records' advance forms)

    /** The inventory records whose advance forms a carry-over keeps, in this order. */
    private static Resource[][] carried() {
        return new Resource[][] { GameManager.chefs, GameManager.facilities, GameManager.buildings, GameManager.buildings2, GameManager.facilities2,
                GameManager.equipment, GameManager.workers2, GameManager.noodleLengths, GameManager.noodleRecipes };
    }

    public static void writeAdvance(OutputStream out) throws IOException {
        Resource[][] tables = carried();
        for(int i = 0; i < tables.length; i++) {
            for(int j = 0; j < tables[i].length; j++) {
                Resource r = tables[i][j];
                if(r instanceof Building) {
                    ((Building)r).writeProgress(out, r.getProgress());
                } else if(r instanceof Building2) {
                    ((Building2)r).writeLevel(out, 0);
                } else if(r instanceof Equipment) {
                    ((Equipment)r).writeWithOffset(out, 0);
                } else {
                    r.writeAdvance(out);
                }
            }
        }
    }

    public static void readAdvance(InputStream in) throws IOException {
        Resource[][] tables = carried();
        for(int i = 0; i < tables.length; i++) {
            for(int j = 0; j < tables[i].length; j++) {
                tables[i][j].readAdvance(in);
            }
        }
    }

    /**
     * The title's "继承": a new game that starts with the stock and levels of the saved game (the
     * slot MapScreen.startGame would continue). Null when there is no saved game.
     */
    public static MapScreen carryOver() throws Exception {
        int slot = MapScreen.lastGame();
        if(slot == -1) {
            return null;
        }
        MapScreen.continueGame(slot);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAdvance(out);
        MapScreen map = MapScreen.newGame();
        readAdvance(new ByteArrayInputStream(out.toByteArray()));
        return map;
    }

    // ---- input and drawing

    @Override
    public boolean handleInput() throws Exception {
        super.handleInput();
        if(rows.length > 0 && canvas.isKeyRepeated(Canvas.KEY_UP)) {
            selected = (selected - 1 + rows.length) % rows.length;
        } else if(rows.length > 0 && canvas.isKeyRepeated(Canvas.KEY_DOWN)) {
            selected = (selected + 1) % rows.length;
        } else if(canvas.isKeyPressed(Canvas.KEY_SOFT2)) {
            goBack();
        } else if(rows.length > 0 && canvas.isKeyPressed(Canvas.KEY_SELECT)) {
            BaseScreen next = select(selected);
            if(next != null) {
                transitionTo(next);
            }
        }
        return true;
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        MainScene screen = MainScene.getInstance();
        int w = screen.getWidthPercent(), h = screen.getHeightPercent();
        drawOverlay(g);
        int visible = Math.max(1, Math.min(rows.length, (h - 100) / 20));
        int first = Math.max(0, Math.min(selected - visible / 2, rows.length - visible));
        Dialog.drawPanel(g, 8, 8, w - 16, h - 16, 0);
        g.setColor(GameManager.textColor);
        g.drawString(ENTRIES[mode], w / 2, 14, 2);
        for(int i = first; i < first + visible && i < rows.length; i++) {
            int y = 34 + (i - first) * 20;
            MainScene.createButtonWithOptions(g, 3, 16, y, w - 32, 18, ROWS | i, TargetConfig.create());
            g.setColor(i == selected ? GameManager.selectionColor : 0xfff5d5);
            g.fillRect(16, y, w - 32, 18);
            g.setColor(GameManager.textColor);
            g.drawString(rows[i], 20, y + 3);
        }
        if(selected < subjects.length) {
            drawDetail(g, subjects[selected], w / 2, h - 56);
        }
    }

    /** The model's own drawing of the selected row. */
    private void drawDetail(Graphics g, Object on, int x, int y) {
        if(on instanceof Quest) {
            ((Quest)on).draw(g, x, y, 2);
        } else if(on instanceof Competition.Round) {
            ((Competition.Round)on).draw(g, x - 60, y);
        } else if(on instanceof Course) {
            g.drawString(((Course)on).getDescription(), x, y - 20, 2);
            ((Course)on).drawStars(g, x - 30, y);
            ((Course)on).drawRemainder(g, x, y + 14);
        } else if(on instanceof Station.Slot) {
            ((Station.Slot)on).draw(g, x - 60, y);
        } else if(on instanceof app.game.Customer) {
            ((app.game.Customer)on).drawAt(g, x, y, tick);
        } else if(on instanceof Dish) {
            ((Dish)on).drawIcon(g, x, y, true);
        }
    }

    @Override
    public String toString() {
        return "PlayScreen:" + mode + ":" + selected;
    }
}
