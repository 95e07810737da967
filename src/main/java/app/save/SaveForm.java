/*
 * Lets the player pick a save slot or the whole record store and upload it to a server in pieces,
 * or enter an inquiry code and download a save that is then written back into local storage.
 * update() rebuilds the item list and a timestamp, drawPanel renders either the list or a progress
 * screen according to state2, and handleInput moves the selection, asks for confirmation and
 * starts a worker thread that executes run(). The input loop and the worker share chunks,
 * chunkCount, data, loaded and the error fields. The input loop treats a null worker as "transfer
 * finished" and then reads loaded to choose between the success handling and a retry prompt.
 * Uploads come from buildSaveData as one info text chunk followed by fixed-size pieces of a binary
 * stream, and downloads first ask for the total size and then fetch byte ranges.
 */
package app.save;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import app.core.Strings;
import app.core.SyncService;
import app.game2.GameManager;
import app.scene.MainScene;
import app.ui.input.TextInputDialog;
import ralrarex.android.asset.BlobStore;
import ralrarex.android.asset.ChunkedOutputStream;
import ralrarex.android.asset.RecordStore;
import ralrarex.android.asset.ServerRequest;
import ralrarex.android.asset.StatusException;
import ralrarex.android.gesture.TargetConfig;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.util.ArrayRecord;
import ralrarex.android.util.Streams;
import ralrarex.android.util.TextUtil;
import ralrarex.app.config.AppConfig;

public class SaveForm extends BaseScreen implements Runnable {
    private static final int STATE_SEND = 0;
    private static final int STATE_WAIT = 1;
    private static final int STATE_RECEIVE_WAIT = 2;
    /**
     * Indexed by state2, so there is one row for each of the three states. Each row holds two
     * indexes into GameManager.labels, which setSoftKeys passes to showDialog as the soft key
     * captions.
     */
    private static final int softKeyMap[][] = {
        {0, 3}, {0, 0}, {0, 0}
    };
    /**
     * Frame counter that handleInput advances on every frame without a dialog answer. It wraps
     * before reaching Integer.MAX_VALUE and drives the dot animation on the progress screens.
     */
    private int tick2;
    private String errorText;
    /**
     * Reset to -2 at the start of each run(), then filled from a server error response or from
     * ServerRequest. The value -200 selects the "data does not exist" message in handleInput.
     */
    private int errorCode;
    /**
     * Copy of selected taken when a transfer starts, so buildSaveData packs the item that was
     * confirmed even if the selection changes later.
     */
    private int actionIndex;
    /**
     * Remaining work for the worker, consumed from the front. When sending, each element is an
     * Object[] of {bytes, file name, index string}. When receiving, each element is an int[] of
     * {offset, length}. A retry keeps the list, so it resumes at the first unfinished piece.
     */
    private Vector chunks;
    /**
     * Inquiry code typed by the user. An empty value makes run() download the default file name
     * instead of a named one.
     */
    private String saveName;
    /**
     * One String[] per row: [0] item code, [1] label, then optionally [2] size in bytes, [3] name,
     * [4] time and [5] money. Rows with only two fields are empty slots; they are drawn grey and
     * do nothing when triggered.
     */
    private Vector items;
    private int selected;
    /**
     * Non-null while a transfer thread runs; run() sets it back to null as its last statement.
     */
    private Thread worker;
    private int state2;
    private boolean loaded;
    /**
     * Number of pieces at the start of the transfer, used as the denominator of the progress
     * percentage. It stays 0 until the pieces are built, which keeps the percentage at 0.
     */
    private int chunkCount;
    /**
     * Download buffer, allocated to the size the server reports and filled range by range.
     */
    private byte data[];
    /**
     * Stays null unless the Throwable constructor received an exception. When it is non-null,
     * update() adds the row that shows this text.
     */
    private String errorInfo;
    /**
     * Zero-padded local time in the form year.MM.dd_HH.mm.ss. It is attached as the date parameter
     * to every upload request.
     */
    private String stamp;

    public SaveForm() {
        super(3);
        saveName = "";
    }

    /**
     * Builds errorInfo from the last request and the exception. Example: a last URL ending in
     * "dir/load.ext" becomes "load," followed by the request error code and a newline.
     */
    public SaveForm(Throwable throwable) {
        super(3);
        saveName = "";
        if(throwable != null) {
            errorInfo = "";

            if(ServerRequest.getLastUrl() != null) {
                String s = ServerRequest.getLastUrl();
                int i = s.lastIndexOf('/');
                if(i != -1)
                    s = s.substring(i + 1);
                i = s.lastIndexOf('.');
                if(i != -1)
                    s = s.substring(0, i);
                errorInfo += s + "," + ServerRequest.getErrorCode() + "\n";
            }
            // Throwable.toString() normally begins with the fully qualified class name. Cutting at
            // the simple name turns "java.io.IOException: msg" into "IOException: msg".
            String s1 = throwable + "";
            String s2 = throwable.getClass().getName();
            int j = s2.lastIndexOf('.');
            if(j != -1)
                s2 = s2.substring(j + 1);
            int k = s1.indexOf(s2);
            if(k != -1)
                s1 = s1.substring(k);
            // Status exceptions also carry a numeric code, which is appended after a comma.
            if(throwable instanceof StatusException) {
                StatusException statusException = (StatusException)throwable;
                s1 = s1 + "," + statusException.getCode();
            }
            errorInfo += s1;
        }
    }

    /**
     * Every state change goes through here, so the soft key captions always match the softKeyMap
     * row for the new state.
     */
    private void setState(int i) {
        state2 = i;
        setSoftKeys();
    }

    /**
     * Draws nothing unless this screen is the current one.
     */
    private void drawPanel(Graphics g) {
        if(!GameState.isCurrentScreen(this)) {
            return;
        }
        // The panel height grows with the rows: 48 as a base, 35 per slot row (code >= 0) and 19
        // per other row. Example: four slots plus the "all data" and inquiry rows give 48 + 140 +
        // 38 = 226.
        int list_len = 48;
        for(int m = 0; m < items.size(); m++) {
            int code = Integer.parseInt(((String[]) items.elementAt(m))[0]);
            if(code >= 0) {
                list_len += 35;
            } else {
                list_len += 19;
            }
        }
        int area[];
        // area is used as [6] inner top, [8] inner bottom, [9] inner left and [7] inner right.
        try {
            // パネルの位置・大きさを指定
            area = layoutTextWide(g, 220, list_len, "询问数据发来的信息", 6, 6, 21, 80, 4);
        } catch(Exception layoutError) {
            // Fallback layout if the decorated panel cannot be laid out. It uses a fixed origin, a
            // width of 220, 6-pixel insets on three sides and 21 pixels at the bottom, and fills
            // only the indexes read below.
            area = new int[12];
            area[0] = 15;
            area[3] = 10;
            area[1] = area[3] + 220;
            area[2] = area[0] + list_len - 15;
            area[9] = area[3] + 6;
            area[7] = area[1] - 6;
            area[6] = area[0] + 6;
            area[8] = area[2] - 21;
        }
        int y = area[6] + 6;
        if(state2 == STATE_SEND) {
            int row = 0;
            while(row < items.size()) {
                String line[] = (String[]) items.elementAt(row);
                // Only rows with more than two fields carry size data. Two-field rows are empty
                // slots and are drawn in grey.
                boolean flag = line.length > 2;
                int code = Integer.parseInt(line[0]);
                String s = line[1];
                int x = area[9] + 10;
                int w_bar = area[7] - area[9] - 20;
                int h_bar = 0;
                if (code >= 0) {
                    h_bar = 16;    // カーソルの高さ
                }
                if (row == selected) {
                    g.setColor(200, 200, 255);
                    g.fillRect(x - 6, y - 2, w_bar + 12, h_bar + 16);
                }
                // The touch target id uses the 0x20000 high half that settingValue and
                // applySetting handle for the selection, with the row number in the low bits.
                MainScene.createButtonWithOptions(g, 3, x - 6, y - 2, w_bar + 12, 16, 0x20000|row, TargetConfig.defaults().withBounds(0, 0, 10, h_bar+10));
                if (flag) {
                    g.setColor(30, 30, 30);
                } else {
                    g.setColor(128, 128, 128);
                }
                if(code >= 0) {
                    g.drawString(s, x, y);
                } else {
                    g.drawString(s, x, y);
                }
                if (flag && Integer.parseInt(line[2]) != -1) {
                    // The size is rounded up to whole kilobytes. Example: 1500 bytes gives (1500 +
                    // 1023) / 1024 = 2, shown as "2k".
                    int size = (Integer.parseInt(line[2]) + 1023) / 1024;
                    g.drawString(size + "k", area[7] - 10, y, 4);
                }
                if(code >= 0) {
                    g.drawString(flag ? line[3] : "", 110.0F, y, 2);
                }
                int cursorY = y - 2;
                if (code >= 0) {
                    cursorY += 8;
                }
                // Slot rows use a second 16-pixel line for an icon and the money value. The icon
                // is chosen by code / 10, which is 0 for codes 0 and 1 and 1 for codes 10 and 11.
                if(code >= 0) {
                    y += 16;
                    try {
                        // Drawing failures for the icon are ignored so the rest of the list still
                        // renders.
                        GameState.iconSet.drawIcon(g, x - 1, y - 8 + 4, 36, code / 10);
                    }
                    catch(Exception e) { }
                    if (flag) {
                        int n = Integer.parseInt(line[4]);

                        g.setColor(Graphics.rgb(30, 30, 30));
                        int h = ((n - n / 60 / 60 * 60 * 60) / 60);
                        String money = formatCurrency(Long.parseLong(line[5]));
                        g.drawString(money, area[7] - 10, y, 4);
                    }
                }
                // The animated cursor is drawn and advanced only for the selected row, and only
                // while this screen is on top.
                if (row == selected && isOnTop()) {
                    try {
                        GameState.iconSet.anims[3].drawFrame(g, x - 8, cursorY + 9, GameState.iconSet.anims[3].getCurrentFrame());
                    } catch (Exception e) {
                    }
                    try {
                        GameState.iconSet.anims[3].update();
                    } catch (Exception e) {
                    }
                }
                // A separator line follows every row except the last, and it adds 3 pixels of
                // spacing.
                if(row < items.size() - 1) {
                    // カーソルの区切りの線の描画
                    g.setColor(Graphics.rgb(206, 187, 153));
                    g.drawLine(area[9] + 2, y + 15, area[7] - 3, y + 15);
                    y += 3;
                }
                row++;
                y += 16;
            }
            int templen = padded(area[8]);
            g.setColor(60, 100, 200);
            g.drawString("请选择要发送的内容", 120.0F, templen, 2);
        }
        else if(state2 == STATE_WAIT) {  // データ送信中画面
            // Vertically centres the 28-pixel block of two text lines between the inner top and
            // bottom.
            int temp1 = area[6] + (area[8] - area[6] - 28) / 2;
            int temp2 = 0;
            Font font = g.getFont();
            g.setColor(30, 30, 30);
            String s3 = Strings.localize("数据发送中");
            String s4 = "";
            int dots = 4;
            // ...を表示
            for(int period = 16; dots < tick2 % period; dots += 4)
                s4 += ".";

            // The percentage counts finished pieces. Example: chunkCount 5 with 2 left gives (5 -
            // 2) * 100 / 5 = 60.
            if(chunkCount != 0)
                temp2 = ((chunkCount - (chunks != null ? chunks.size() : 0)) * 100) / chunkCount; // パーセンテージ 0%-100%
            g.drawString(s3 + s4, 105f - (font.stringWidth(s3) / 2f), temp1);
            g.drawString(temp2 + "%", 105f + (font.stringWidth(s3) / 2f) + 19f, temp1);
            temp1 += 16;
            // 请不要按下电源键
            g.drawString("请不要按下电源键。", 120.0F, temp1, 2);
        } else if(state2 == STATE_RECEIVE_WAIT) {  // データ受信中画面
            // Same layout and progress formula as the sending screen, used while a download is
            // running.
            int textY = area[6] + (area[8] - area[6] - 28) / 2;
            int percent = 0;
            Font font = g.getFont();
            g.setColor(30, 30, 30);
            String label = "数据接收中";
            String dotText = "";
            int dots = 4;
            for(int period = 16; dots < tick2 % period; dots += 4)
                dotText += ".";

            if(chunkCount != 0)
                percent = ((chunkCount - (chunks != null ? chunks.size() : 0)) * 100) / chunkCount;
            g.drawString(label + dotText, 105f - (font.stringWidth(label) / 2f), textY);
            g.drawString(percent + "%", 105f + (font.stringWidth(label) / 2f) + 19f, textY);
            textY += 16;
            // 请不要按下电源键
            g.drawString("请不要按下电源键。", 120.0F, textY, 2);
        }

    }

    private void setSoftKeys() {
        int i[] = softKeyMap[state2];
        if(i != null) {
            int j = i[0];
            int k = i[1];
            showDialog(GameManager.labels[j], GameManager.labels[k]);
        }
    }

    /**
     * Appends one row for item code i. Codes 0 and 1 are save slots, 10 and 11 are suspend slots,
     * -1 is the whole record store, -2 is the two blob areas, and any other code gets a size of
     * -1.
     */
    protected void addItem(int i, String s) {
        if(i >= 0) {
            // For slot codes, i / 10 == 1 marks a suspend slot and i % 10 is the slot number.
            // These pick the same saveData indexes that setSlotSummary writes, for example name
            // strings[6 + j] for a suspend slot.
            boolean flag = i / 10 == 1;
            int j = i % 10;
            String s1 = GameState.saveData.strings[(flag ? 6 : 2) + j];
            String s2 = GameState.saveData.strings[(flag ? 8 : 4) + j];
            int k = GameState.saveData.ints[(flag ? 8 : 6) + j];
            // A stored time of -1 marks an empty slot, which gets only the two-field row.
            if(k == -1) {
                items.addElement(new String[] {
                    String.valueOf(i), s
                });
            } else {
                // If the record size cannot be read, the size stays 0 and the row is still added
                // with its summary fields.
                RecordStore store = null;
                int size = 0;
                try {
                    store = RecordStore.open(0);
                    size = store.sizeOf(GameManager.slotRecord(i));
                }
                catch(Exception e) { }
                finally {
                    if(store != null)
                        try {
                            store.close();
                        }
                        catch(Exception e) { }
                }

                items.addElement(new String[] {
                    String.valueOf(i), s, String.valueOf(size), s1, String.valueOf(k), s2
                });
            }
        } else
        if(i == -1) {
            // Sums the size of every record in store 0. If opening or reading fails, the sum found
            // so far is kept.
            int total = 0;
            RecordStore store = null;
            try {
                store = RecordStore.open(0);
                int count = store.count();
                for(int index = 0; index < count; index++) {
                    int size = store.sizeOf(index);
                    total += size;
                }

            }
            catch(Exception e) { }
            finally {
                if(store != null)
                    try {
                        store.close();
                    }
                    catch(Exception e) { }
            }
            items.addElement(new String[] {
                String.valueOf(i), s, String.valueOf(total)
            });
        } else
        if(i == -2) {
            int total = 0;
            try {
                total = BlobStore.lookup(0) + BlobStore.lookup(1);
            }
            catch(Exception e) { }
            items.addElement(new String[] {
                String.valueOf(i), s, String.valueOf(total)
            });
        } else {
            // Rows such as the error and inquiry rows get a third field of -1. This makes them
            // selectable, and the -1 suppresses the size text in drawPanel.
            items.addElement(new String[] {
                String.valueOf(i), s, String.valueOf(-1)
            });
        }
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        g.translate(0, 0);
        try {
            drawPanel(g);
        } finally {
            g.translate(0, 0);
        }
    }

    @Override
    public boolean update() throws Exception {
        super.update();
        setState(STATE_SEND);
        this.items = new Vector();
        addItem(10, Strings.localize("中断数据<0>", "1"));
        addItem(0, Strings.localize("存档<0>", "1"));
        addItem(11, Strings.localize("中断存档<0>", "2"));
        addItem(1, Strings.localize("存档<0>", "2"));
        addItem(-1, "发送所有的数据");
        if (errorInfo != null) {
            addItem(-3, "显示错误信息");
        }
        addItem(-4, Strings.localize("输入询问码"));
        String year;
        String month;
        String day;
        String hour;
        String minute;
        String second;
        // Each field below 10 gets a leading zero, so a month of 3 becomes "03" and the stamp
        // keeps a fixed width.
        Calendar ca = Calendar.getInstance();
        ca.setTime(new Date(System.currentTimeMillis()));
        year = ca.get(Calendar.YEAR)+"";
        month = (ca.get(Calendar.MONTH) + 1) +"";
        if(month.length() == 1) {
            month = "0" + month;
        }
        day = ca.get(Calendar.DAY_OF_MONTH)+"";
        if(day.length() == 1) {
            day = "0" + day;
        }
        hour = ca.get(Calendar.HOUR_OF_DAY)+"";
        if(hour.length() == 1) {
            hour = "0" + hour;
        }
        minute = ca.get(Calendar.MINUTE)+"";
        if(minute.length() == 1) {
            minute = "0" + minute;
        }
        second = ca.get(Calendar.SECOND)+"";
        if(second.length() == 1) {
            second = "0" + second;
        }
        stamp = year + "." + month + "." + day  + "_" + hour + "." + minute + "." + second;
        return true;
    }

    @Override
    public boolean handleInput() throws Exception {
        super.handleInput();
        // A dialog answer is pending. Action 0 means the first choice was picked.
        if(nextScreen != null) {
            switch(state2) {
            case 0:
                if(nextScreen.action == 0) {
                    int code;
                    code = Integer.parseInt(((String[]) items.elementAt(selected))[0]);
                    actionIndex = selected;
                    chunks = null;
                    chunkCount = 0;
                    // Code -4 reached through the dialog path downloads with the current saveName.
                    // Every other code uploads.
                    if (code == -4) {
                        setState(STATE_RECEIVE_WAIT);
                    } else {
                        setState(STATE_WAIT);
                    }
                    worker = new Thread(this);
                    worker.start();
                }
                break;
            case 1:
            case 2:
                // Retry after a failure. A new thread continues with the pieces still left in
                // chunks. Cancelling drops the pieces and returns to the list.
                if (nextScreen.action == 0) {
                    worker = new Thread(this);
                    worker.start();
                } else {
                    if(chunks != null) {
                        chunks.removeAllElements();
                    }
                    chunks = null;
                    setState(0);
                }
                break;
            }
            // Cleared so that each answer is handled only once.
            nextScreen = null;
            // the key that answered the dialog is still pressed in this frame
            return true;
        }
        tick2 = (tick2 + 1) % 2147483647;
        if(state2 == 0) {
            if(canvas.isPressed(0x20000)) {
                // Wraps around. Example with 7 rows: moving up from 0 gives (0 - 1 + 7) % 7 = 6.
                selected = (selected - 1 + items.size()) % items.size();
                return true;
            }
            if(canvas.isPressed(0x80000)) {
                selected = (selected + 1) % items.size();
                return true;
            }

            if(canvas.isTriggered(0x100000)) {
                String temp[] = (String[]) items.elementAt(selected);
                // Two-field rows are empty slots and are ignored.
                if (temp.length > 2) {
                    int code = Integer.parseInt(temp[0]);    // items番号
                    // 输入询问码
                    if (code == -4) {
                        String res = null;
                        // The soft keys are blanked while the text prompt is open. The finally
                        // block restores them even if the prompt throws.
                        showDialog("", "");
                        canvas.clear();
                        try {
                            TextInputDialog dialog = new TextInputDialog(Strings.localize("客服专用\n请输入询问码"), saveName, 12, 0, Strings.localize("询问码\uff9e"));
                            res = dialog.prompt(canvas);
                        } finally {
                            showDialog(GameManager.labels[softKeyMap[state2][0]], GameManager.labels[softKeyMap[state2][1]]);
                        }
                        // A null result means the prompt was cancelled, and the screen stays on
                        // the list.
                        if (res != null) {
                            actionIndex = selected;
                            chunks = null;
                            chunkCount = 0;
                            saveName = res;
                            setState(STATE_RECEIVE_WAIT);
                            worker = new Thread(this);
                            worker.start();
                        }
                        return true;
                    } else if (code == -1) {
                        // The answer comes back through nextScreen and is handled at the top of
                        // this method on a later frame.
                        askChoice("发送所有的数据", "是\t否");
                    } else if (code == -2) {
                        askChoice("整个发送", "是\t否");
                    } else if (code == -3) {
                        canvas.scrollText(errorInfo, 0, 1);
                    } else {
                        // The slot number shown is code % 10 + 1, so codes 1 and 11 both show as
                        // 2.
                        askChoice(Strings.localize("发送询问数据\n个人情报不会发送", String.valueOf(code % 10 + 1)), "是\t否");
                    }
                } else {
                    return true;
                }
            } else {
                if(GameState.isKeyDown(3)) {
                    return goBack();
                } else {
                    return true;
                }
            }
        } else
        if(state2 == STATE_WAIT) {
            // Keeps waiting until run() clears worker.
            if(worker != null) {
                return true;
            }
            if(loaded) {
                // Clears the field that buildSaveData sends as the "err=" line, then saves the
                // state before leaving the screen.
                GameState.saveData.strings[10] = "";
                try {
                    GameState.persist();
                }
                catch(Exception e) { }
                MessageDialog dialog = new MessageDialog(0, "完成");
                dialog.setMessage("发送完成。\n非常感谢您的合作。\n还请联络\n客服人员。");
                dialog.show();
                return goBack();
            }
            askChoice("发生了错误\n要重新尝试吗？", "是\t否");
        } else
        if(state2 == STATE_RECEIVE_WAIT) {
            if(worker != null) {
                return true;
            }
            if(loaded) {
                int exitFlag = 0;
                receive:
                try {
                    // Data shorter than 7 bytes, or without the four-byte header that
                    // buildSaveData writes, is treated as a single raw record. Empty data means
                    // the server had nothing. Otherwise the data is written to record 1, and its
                    // time, money and name are copied into the summary fields used for slot 0.
                    if(7 > data.length || data[0] != 115 || data[1] != 97 || data[2] != 118 || data[3] != 101) {
                        if(data.length == 0) {
                            MessageDialog notFound = new MessageDialog(0, "失败");
                            notFound.setMessage("找不到文件。");
                            notFound.show();
                            setState(0);
                            return true;
                        }
                        RecordStore.write(0, 1, data);
                        ArrayRecord record = new ArrayRecord(GameManager.RECORD_INTS, GameManager.RECORD_LONGS, GameManager.RECORD_STRINGS, GameManager.RECORD_BYTES, GameManager.RECORD_CHILDREN);
                        record.readFromBytes(data);
                        GameState.saveData.ints[6] = record.ints[17];
                        GameState.saveData.strings[4] = String.valueOf(record.longs[0]);
                        GameState.saveData.strings[2] = record.strings[0];
                        GameState.persist();
                        break receive;
                    }
                    // Header layout: four marker bytes, one byte that is skipped, a version byte
                    // and a kind byte that uses the same codes as the item rows. Length-prefixed
                    // blocks follow.
                    ByteArrayInputStream input = new ByteArrayInputStream(data);
                    input.skip(4L);
                    Streams.readByte(input);
                    int version = Streams.readByte(input);
                    int kind = Streams.readByte(input);
                    // A single slot: the block is written first, and summary refresh failures are
                    // ignored afterwards.
                    if(kind >= 0) {
                        byte saveBytes[] = Streams.readBlock(input, true);
                        RecordStore.write(0, GameManager.slotRecord(kind), saveBytes);
                        try{
                            ArrayRecord saveRecord = new ArrayRecord(GameManager.RECORD_INTS, GameManager.RECORD_LONGS, GameManager.RECORD_STRINGS, GameManager.RECORD_BYTES, GameManager.RECORD_CHILDREN);
                            saveRecord.readFromBytes(saveBytes);
                            setSlotSummary(kind, saveRecord);
                            GameState.persist();
                        }catch (Exception e) {
                        }
                    }
                    // A whole-store package is accepted only with version 2, the value
                    // buildSaveData writes.
                    if(kind == -1) {
                        if(version != 2) {
                            MessageDialog incompatible = new MessageDialog(2, "错误");
                            incompatible.setMessage("数据不可互换");
                            incompatible.show();
                            setState(0);
                            return true;
                        }
                        MessageDialog confirm = new MessageDialog(4, "信息");
                        confirm.setMessage("要覆盖系统数据吗？");
                        int answer = confirm.show();
                        // Answer 2 cancels. Answer 4 also allows record 0 to be replaced.
                        if(answer == 2) {
                            setState(0);
                            return true;
                        }
                        boolean flag = false;
                        if(answer == 4)
                            flag = true;
                        RecordStore store = null;
                        try {
                            store = RecordStore.open(0);
                            int count = store.count();
                            byte systemBytes[] = null;
                            // Blocks are read in local record index order, so the package must
                            // hold at least as many blocks as the local store has records. Block 0
                            // is held back while records 1 onward are written.
                            for(int index = 0; index < count; index++)
                                if(index == 0) {
                                    systemBytes = Streams.readBlock(input, true);
                                } else {
                                    byte recordBytes[] = Streams.readBlock(input, true);
                                    store.write(index, recordBytes);
                                    try {
                                        ArrayRecord slotRecord = new ArrayRecord(GameManager.RECORD_INTS, GameManager.RECORD_LONGS, GameManager.RECORD_STRINGS, GameManager.RECORD_BYTES, GameManager.RECORD_CHILDREN);
                                        slotRecord.readFromBytes(recordBytes);
                                        int slotKind = -1;
                                        // Maps the record index back to a slot code so the
                                        // matching summary can be refreshed.
                                        for(int candidate : new int[] {0, 1, 10, 11})
                                            if(GameManager.slotRecord(candidate) == index)
                                                slotKind = candidate;
                                        if(slotKind >= 0)
                                            setSlotSummary(slotKind, slotRecord);
                                    } catch (Exception e) {
                                    }
                                }

                            try {
                                GameState.persist();
                            } catch (Exception e) {
                            }

                            // Record 0 is written last and only when confirmed. This sets the exit
                            // flag, so the program ends after the message.
                            if(flag) {
                                store.write(0, systemBytes);
                                exitFlag = 1;
                            }
                        }
                        finally {
                            if(store != null)
                                store.close();
                        }
                    }
                    // Restores the two blob areas in the order they were packed, then ends the
                    // program.
                    if(kind == -2) {
                        byte blob[] = Streams.readBlock(input, true);
                        BlobStore.store(0, 0, blob);
                        blob = Streams.readBlock(input, true);
                        BlobStore.store(1, 0, blob);
                        exitFlag = 1;
                    }
                    try {
                        input.close();
                    }
                    catch(Exception e) { }
                }
                catch(Exception e) {
                    // 例外時は失敗を表示する
                    MessageDialog receiveFailed = new MessageDialog(0, "失败");
                    receiveFailed.setMessage("接收失败。");
                    receiveFailed.show();
                    setState(0);
                    return true;
                }
                MessageDialog done = new MessageDialog(0, "完成");
                done.setMessage("接收完成。" + (exitFlag != 0 ? "\n结束程序" : ""));
                done.show();
                // After a system or blob restore the app exits; otherwise the screen is left
                // normally.
                return exitFlag == 0 ? goBack() : ScreenManager.exit();
            }
            MessageDialog failed;
            // -200 comes from the server's own error reply and gets the "data does not exist"
            // message. Any other failure offers a retry.
            if(errorCode == -200) {
                failed = new MessageDialog(0, "失败");
                failed.setMessage("该数据不存在。");
                failed.show();
                setState(0);
                return true;
            }
            askChoice("发生了错误\n要重新尝试吗？", "是\t否");
        }
        return true;
    }

    @Override
    public int settingValue(int i, int j) {
        // Only the high 16 bits select the setting. The 0x20000 group reports the current row, and
        // other groups are passed on with their low bits cleared.
        int k = i & 0xffff0000;
        switch(k) {
        case 0x20000:
            return selected;
        }
        return super.settingValue(k, j);
    }

    @Override
    public boolean isFinished() {
        super.isFinished();
        return true;
    }

    @Override
    public void applySetting(int i, int j) {
        int k = i & 0xffff0000;
        switch(k) {
        // Sets the selection from j as given.
        case 0x20000:
            selected = j;
            break;

        default:
            super.applySetting(k, j);
            break;
        }
    }

    /** The system record's summary of save kind (0 or 1, or 10 + slot for a suspend save): time, money and name. */
    private static void setSlotSummary(int kind, ArrayRecord record) {
        // Index formula shared with addItem. Example: kind 11 writes ints[9], money into
        // strings[9] and name into strings[7]. Kind 0 writes ints[6], strings[4] and strings[2].
        GameState.saveData.ints[6 + kind / 10 * 2 + kind % 10] = GameManager.readSaveTime(record);
        GameState.saveData.strings[4 + kind / 10 * 4 + kind % 10] = String.valueOf(record.longs[0]);
        GameState.saveData.strings[2 + kind / 10 * 4 + kind % 10] = record.strings[0];
    }

    /**
     * When no icon set is loaded, a blocking MessageDialog replaces openWithArg. A tab in the
     * options makes it a two-choice dialog. Answer 4 maps to action 0 and anything else to action
     * 1, stored in nextScreen for handleInput. One-choice dialogs produce no answer.
     */
    protected void askChoice(String s, String s1) {
        if(GameState.iconSet != null) {
            openWithArg(s, s1);
            return;
        }
        int i = s1.indexOf('\t') == -1 ? 0 : 3;
        MessageDialog popupdialog = new MessageDialog(i, "信息");
        popupdialog.setMessage(s);
        int j = popupdialog.show();
        if(i == 3) {
            nextScreen = new Dialog(1);
            if(j == 4) {
                nextScreen.action = 0;
            } else {
                nextScreen.action = 1;
            }
        }
    }

    @Override
    public boolean isPaused() {
        super.isPaused();
        return true;
    }

    protected void buildSaveData() throws IOException {
        ChunkedOutputStream out;
        String s2;
        int i;
        String s;
        // The item code is taken from the row confirmed at start, not from the current selection.
        i = Integer.parseInt(((String[]) items.elementAt(actionIndex))[0]);
        s = String.valueOf(100);
        String s6;
        String s5 = s;
        try {
            if(s5.length() > 0)
                s5 = s5 + ",";
            byte recordBytes[] = RecordStore.read(0, 1);
            ArrayRecord record = new ArrayRecord(GameManager.RECORD_INTS, GameManager.RECORD_LONGS, GameManager.RECORD_STRINGS, GameManager.RECORD_BYTES, GameManager.RECORD_CHILDREN);
            record.readFromBytes(recordBytes);
            record.clearByteArrays();
            // The version text is "100," plus ints[10] of record 1, or "100,e" if record 1 cannot
            // be read or parsed.
            s6 = s5 + record.ints[10];
        }
        catch(Throwable throwable) {
            s6 = s5 + "e";
        }

        int seconds = GameState.saveData.ints[6];
        long money = Long.parseLong(GameState.saveData.strings[4]);
        String stationname = GameState.saveData.strings[2];
        int week = GameState.saveData.ints[24];
        // Splits the slot 0 time in seconds into h:mm:ss. Example: 3725 gives hours 1, minutes
        // (3725 - 3600) / 60 = 2 and seconds 5, so "1:02:05".
        int hours = seconds / 60 /60;
        int minutes = (seconds - (hours *60*60))/60;
        String info = "dev=" + GameState.productCode + "\n"
                + "first" + GameState.saveData.ints[17] + "\n"
                + "ver" + s6 + "\n"
                + "err=" + GameState.saveData.strings[10] + "\n"
                + "info= [ " +
                stationname +" " + week +"周 " +
                " ] " +
                hours +
                ":" + TextUtil.pad(minutes + "", 2, '0') +
                ":" + TextUtil.pad(seconds % 60 + "", 2, '0') +
                 "\n";
        // The state line holds true when ints[23] is 0, followed by whether a network session
        // exists.
        info += "state=" + ((GameState.saveData.ints[23] == 0) ? true : false) +
                "," + GameState.hasNetworkSession() +
                "\n";
        if(i == -1)
            s2 = info + "system";
        else
        if(i == -2)
            s2 = info + "all";
        else
        if(i / 10 == 1)
            s2 = info + "auto" + (i % 10 + 1);
        else
            s2 = info + "save" + (i % 10 + 1);
        SyncService syncservice = SyncService.getInstance();
        s2 += "\n" + "userId=" + syncservice.getUserName();
        s2 += "\n" + "friendId=" + syncservice.getToken();
        // Binary header that handleInput's receive branch checks: four marker bytes, a fixed byte
        // and version 2. The kind byte and the blocks follow.
        out = new ChunkedOutputStream();
        Streams.writeByte(out, (byte)115);
        Streams.writeByte(out, (byte)97);
        Streams.writeByte(out, (byte)118);
        Streams.writeByte(out, (byte)101);
        Streams.writeByte(out, (byte)48);
        Streams.writeByte(out, (byte)2);
        // If a single slot cannot be read, the error is noted in the info text and the package
        // falls back to a full store dump.
        if(i >= 0) {
            try {
                byte saveBytes[] = RecordStore.read(0, GameManager.slotRecord(i));
                Streams.writeByte(out, (byte)i);
                Streams.writeBytesWithLength(out, saveBytes, true);
            }
            catch(Exception exception) {
                s2 += "\nfailed-read[" + exception.toString() + "]";
                i = -1;
            }
        }
        // Writes kind -1 and then every record, length-prefixed, in index order. The whole-store
        // restore reads them back in that order.
        if(i == -1) {
            Streams.writeByte(out, (byte)i);
            RecordStore store = null;
            try {
                store = RecordStore.open(0);
                int count = store.count();
                for(int index = 0; index < count; index++) {
                    byte recordBytes[] = store.read(index);
                    Streams.writeBytesWithLength(out, recordBytes, true);
                }

            }
            finally {
                if(store != null)
                    store.close();
            }
        }
        if(i == -2) {
            Streams.writeByte(out, (byte)i);
            int blobSize = BlobStore.lookup(0);
            byte blob[] = BlobStore.fetch(0, 0, blobSize);
            Streams.writeBytesWithLength(out, blob, true);
            blobSize = BlobStore.lookup(1);
            blob = BlobStore.fetch(1, 0, blobSize);
            Streams.writeBytesWithLength(out, blob, true);
        }
        // The info text always travels first as piece "info" 0. The binary stream follows in
        // 51200-byte pieces. Example: 120000 bytes gives save 0, 1 and 2 (51200, 51200, 17600), so
        // chunkCount is 4.
        chunks = new Vector();
        chunks.add(new Object[] {
            s2.getBytes(), "info", "0"
        });
        int chunkIndex = 0;
        int j = 51200;
        for(int offset = 0; offset < out.getSize(); offset += j) {
            int length = out.getSize() - offset;
            if(length > j)
                length = j;
            byte chunkBytes[] = out.read(offset, length);
            chunks.add(new Object[] {
                chunkBytes, "save", String.valueOf(chunkIndex)
            });
            chunkIndex++;
        }

        chunkCount = chunks.size();
    }

    @Override
    public void run() {
        // Set when the server itself sent an error reply, so the catch block keeps that code and
        // text.
        boolean flag = false;
        try {
            Thread.sleep(100L);
        }
        catch(InterruptedException interruptedexception) { }
        // Resets the error fields for this attempt, so stale values from an earlier run are not
        // shown.
        errorCode = -2;
        errorText = null;
        try {
            if(state2 == STATE_WAIT) {
                String s = AppConfig.saveUrl + "&ver=100";
                // Pieces are built only on the first attempt. A retry sends only what is left.
                if(chunks == null)
                    buildSaveData();
                while(chunks.size() > 0) {
                    Object chunk[] = (Object[])chunks.elementAt(0);
                    // A piece is removed only after its request returns, so a failed piece is sent
                    // again on retry. Clearing chunk[0] drops the byte reference first.
                    ServerRequest.requestSingle(s + "&file=" + chunk[1] + "&index=" + chunk[2] + "&date=" + "(" + stamp + ")", (byte[])chunk[0], true);
                    chunk[0] = null;
                    chunks.removeElementAt(0);
                }
            }
            else
            if(state2 == STATE_RECEIVE_WAIT) {
                String s = AppConfig.saveUrl + "&ver=100";
                String s3;
                if(saveName.length() == 0)
                    s3 = s + "&load=save.bin";
                else
                    s3 = s + "&load=" + saveName + ".bin";
                if(chunks == null) {
                    // The size query returns either a decimal length or an error reply. An error
                    // reply starts with a fixed two-byte marker, and its second and third lines
                    // carry the code and the text.
                    byte response[] = ServerRequest.requestSingle(s3 + "&size=1", null, false);
                    if(1 < response.length && response[0] == 78 && response[1] == 71) {
                        String s2[] = TextUtil.split(new String(response), "\n");
                        if(1 < s2.length)
                            errorCode = Integer.parseInt(s2[1]);
                        if(2 < s2.length)
                            errorText = s2[2];
                        flag = true;
                        throw new IOException();
                    }

                    int j = Integer.parseInt(new String(response));
                    if(j < 0)
                        throw new IOException();
                    chunks = new Vector();
                    // Splits the length into 51200-byte ranges. Example: 120000 gives (0, 51200),
                    // (51200, 51200) and (102400, 17600). A length of 0 gives no ranges and an
                    // empty buffer, which handleInput reports as file not found.
                    for(int offset = 0; offset < j; offset += 51200) {
                        int l = 51200;
                        if(offset + 51200 > j)
                            l = j - offset;
                        chunks.add(new int[] {
                            offset, l
                        });
                    }

                    chunkCount = chunks.size();
                    data = new byte[j];
                }
                while(chunks.size() > 0) {
                    int range[] = (int[])chunks.elementAt(0);
                    byte response[] = ServerRequest.requestSingle(s3 + "&pos=" + range[0] + "&len=" + range[1], null, false);
                    if(1 < response.length && response[0] == 78 && response[1] == 71) {
                        String s4[] = TextUtil.split(new String(response), "\n");
                        if(1 < s4.length)
                            errorCode = Integer.parseInt(s4[1]);
                        if(2 < s4.length)
                            errorText = s4[2];
                        flag = true;
                        throw new IOException();
                    }
                    // Each reply must have exactly the requested length and fit inside the buffer.
                    // Otherwise the attempt fails and that range stays queued.
                    if(response.length != range[1] || range[0] + response.length > data.length)
                        throw new IOException();
                    System.arraycopy(response, 0, data, range[0], response.length);
                    chunks.removeElementAt(0);
                }
                // After a complete download, a named file is deleted on the server. The default
                // file is kept.
                if(saveName.length() > 0) {
                    String s5 = AppConfig.saveUrl + "&ver=100&delete=" +
                    saveName + ".bin";
                    ServerRequest.requestSingle(s5, null, true);
                }
            }
            loaded = true;
        }
        catch(Throwable throwable) {
            loaded = false;
            // For failures that are not server error replies, the error code and last URL are
            // taken from ServerRequest.
            if(!flag) {
                errorCode = ServerRequest.getErrorCode();
                errorText = ServerRequest.getLastUrl();
            }
        }
        // Cleared last, after loaded and the error fields have been set. handleInput takes this as
        // the signal that the transfer has ended.
        worker = null;
    }

    @Override
    public String toString() {
        return "SpForm:" + state2;
    }
}
