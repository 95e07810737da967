/*
 * Runs the friend feature as one screen whose integer state, 0 to 15, picks both the input
 * handling in updateState and the drawing in drawScene. The states cover nickname entry and terms,
 * the paged friend list, ID search, requests, approval, refusal and removal, and the animated
 * bonus panels. update refreshes friendData, loads the shared sprite sheet and prepares per-state
 * text. handleInput delegates to updateState and then resets the soft-key labels from focusTable.
 * Network work runs on the worker thread through task objects given this screen, and while worker
 * is set the state input is skipped and a connecting screen is drawn. Touch areas and buttons
 * report through settingValue and applySetting, whose masked keys map to cursor, subChoice and
 * buttonIndex.
 */
package app.billing.ui;

import app.core.Strings;
import app.friend.FriendManager;
import app.friend.model.FriendManagerBase;
import app.friend.model.FriendRecord;
import app.ui.input.TextInputDialog;
import base.util.MathUtil;
import app.game2.GameManager;
import ralrarex.android.asset.ResponseCache;
import ralrarex.android.asset.ServerRequest;
import ralrarex.android.gesture.GestureAction;
import ralrarex.android.gesture.GestureTarget;
import ralrarex.android.gesture.TargetConfig;
import ralrarex.android.interp.Interpolator;
import ralrarex.android.scene.Scene;
import ralrarex.android.store.SyncClient;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.ui.MessagePanel;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.ProtectedInt;
import ralrarex.android.util.ProtectedString;
import ralrarex.android.util.TextUtil;
import app.save.AppSession;
import app.save.BaseScreen;
import app.save.Dialog;
import app.save.MapScreen;
import app.scene.MainScene;

/**
 * Each instance is one step of the flow; follow-up steps are new FriendCommand objects created
 * with new FriendCommand(n) and opened through transitionTo, usually with targetFriend copied over
 * from the current form.
 */
public class FriendCommand extends BaseScreen {
    /**
     * Sprite sheet shared by every instance, filled from friend.dat by loadResources; drawScene
     * indexes its frames directly, so it has to be loaded before a state that uses it is painted.
     */
    protected static SpriteSheet imageBank;
    /**
     * Friend record that the request, approval, refusal, removal and bonus states act on;
     * drawScene reads its nickname in states 4 to 9 and 15, so those forms need it set before they
     * are shown.
     */
    public FriendRecord targetFriend;
    /**
     * Selects the branch in updateState, drawScene and update, and the row of focusTable;
     * focusTable has sixteen rows, so valid values are 0 to 15.
     */
    public int state;
    public static final int colorWhite = Graphics.rgb(255, 255, 255);
    public static final int colorBlack = Graphics.rgb(0, 0, 0);
    public static final int colorRed = Graphics.rgb(255, 0, 0);
    public static final int colorGreen = Graphics.rgb(0, 255, 0);
    public static final int colorBlue = Graphics.rgb(0, 0, 255);
    public static final int colorSkyBlue = Graphics.rgb(0, 128, 255);
    private static int[] scratchValues = new int[4];
    /**
     * Which bottom button is focused while cursor is 5 on the list (0 help, 1 share ID); in state
     * 3 a non-zero value makes the confirm key share the player's ID instead of acting on cursor.
     */
    private int subChoice;
    /**
     * Focused item: 0 to 2 on the title screen, 0 to 5 on the list where 0 to 4 are rows of the
     * page and 5 is the button row, and 0 or 1 in the other states.
     */
    private int cursor;
    /**
     * Current list page; its rows show slots pageIndex * 5 through pageIndex * 5 + 4.
     */
    private int pageIndex;
    /**
     * Frame counter advanced on every updateState pass and passed to drawButton; state 11 also
     * uses it to cycle sprite frames.
     */
    private int animTick;
    /**
     * Focused entry of the list's action popup, read and written through key 1507328 in
     * settingValue and applySetting; updateList preselects 1 when opening the popup.
     */
    private int buttonIndex;
    /**
     * List mode: 0 browses rows and buttons, 1 shows the action popup for pendingFriend, during
     * which drawFriendList registers no touch areas for the list beneath.
     */
    private int subState = 0;
    /**
     * While true, handleInput re-applies this state's focusTable labels after every pass;
     * updateTitle and updateList clear it because they set their own labels through setFocus.
     */
    private boolean needsRedraw = true;
    /**
     * Confirmed friend picked on the list whose popup is open; the popup's remove entry opens the
     * state 8 form for it.
     */
    private FriendRecord pendingFriend = null;
    /**
     * Friend ID taken from inputText with commas removed when a search starts in state 3.
     */
    String searchText;
    /**
     * Laid-out message for state 10, built by createForm, and for state 11, built in update.
     */
    private MessagePanel messagePanel;
    /**
     * Refusal form opened from the approval state; once it is set, the next state 6 pass decides
     * whether to move on to the next pending request or leave.
     */
    FriendCommand nextForm;
    /**
     * Only the value 1 makes refreshName prefill the saved nickname; createStart sets 2, which
     * starts the title screen with an empty name.
     */
    int startMode;
    /**
     * Reference time formatTime measures from; elapsedText subtracts each friend's limit value
     * from it.
     */
    long baseTime;
    /**
     * Text being edited or shown: the nickname in states 0 and 1, the friend ID in state 3, and in
     * state 10 the detail line drawn under the message.
     */
    String inputText;
    /**
     * Count drawn by state 13 as the ticket number and sent by sendRequest; in a state 10 form it
     * holds the third argument of createForm, where 205 adds an extra banner.
     */
    private int friendCount;
    /**
     * Frame counter for the timed states 7 and 12 to 15; it starts at 0 for each new form and
     * holds back input until the panel animation has played.
     */
    private int tick4;
    /**
     * Friend data reloaded from FriendManagerBase.getCurrent() at the start of every update call;
     * most states read lists and stored values from it.
     */
    FriendManagerBase friendData;
    /**
     * Background task thread; while it is non-null updateState returns right after the shared
     * per-frame work, drawScene shows ConnectForm and both soft keys show labels[0].
     */
    Thread worker;
    // Soft-key label indices (left, right) for each state
    private static final int[][] focusTable = {
            {0, 3}, {0, 3}, {38, 3}, {0, 3}, {0, 3}, {0, 3}, {0, 3}, {0, 0},
            {0, 3}, {0, 3}, {0, 3}, {0, 3}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};

    /**
     * Leaves state at 0; createForm uses this and then sets state 10 itself.
     */
    public FriendCommand() {
        super(901);
    }

    /**
     * Starts a form at the given state with the first item focused; per-state setup such as
     * loading inputText happens later, in update.
     */
    public FriendCommand(int state) {
        super(901);
        this.state = state;
        cursor = 0;
    }

    /**
     * Builds a state 10 report form: title is wrapped into a 140 by 44 panel, name becomes the
     * line drawn beneath it, and friendCount keeps the third value, which buildPrompt fills with
     * the last server error code.
     */
    public static FriendCommand createForm(String title, String name, int friendCount) {
        FriendCommand form = new FriendCommand();
        form.state = 10;
        form.messagePanel = new MessagePanel();
        form.messagePanel.setSize(140.0F, 44.0F);
        form.messagePanel.setColor(colorBlack);
        form.messagePanel.setFlags(34);
        form.messagePanel.setSpacing(4);
        form.messagePanel.setText(title);
        form.messagePanel.layout();
        form.inputText = name;
        form.friendCount = friendCount;
        return form;
    }

    /**
     * Turns the gap between two times into a relative label ending in "前". A gap of 600 gives 10
     * and "30分前"; 7200 gives 120 and "2時間前"; 86400 gives 1440, one day, "1日前".
     */
    public static String elapsedText(long endMillis, long startMillis) {
        // The difference is divided by 60 with integer division, so gaps of 0 to 299 all give
        // values 0 to 4 and land in the first band; a zero or negative gap also reads "5分前".
        long minutes = (endMillis - startMillis) / 60;
        String base;
        if (minutes < 5) {
            base = "5分";
        } else if (minutes < 30) {
            base = "30分";
        } else if (minutes < 60) {
            base = "1時間";
        } else if (minutes < 24 * 60) {
            // Hours are truncated: 119 gives 1 and 120 gives 2, up to 23 just before the one-day
            // band.
            base = minutes / 60 + "時間";
        } else {
            long days = minutes / (24 * 60);
            // Ten days still reads "10日"; eleven and more read "10日以上".
            base = days > 10 ? "10日以上" : days + "日";
        }
        return base + "前";
    }

    /**
     * Builds the error or notice shown after a friend request; text may carry "<friend_max>", a
     * placeholder filled from detail, and an "&" that splits a title from a detail line.
     */
    public static Scene buildPrompt(String text, String detail, FriendManagerBase data) {
        // A null or empty text falls back to the built-in message; either way every "<friend_max>"
        // becomes data.maxRequests, which is evaluated in both cases, so data must not be null.
        String message = TextUtil.replaceAll(text == null || text.length() == 0
                ? Strings.localize("\u901a\u4fe1\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002|\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u6642\u9593\u3092|\u304a\u3044\u3066\u6311\u6226\u3057\u3066\u4e0b\u3055\u3044\u3002&\uff8c\uff9a\uff9d\uff84\uff9e\u306f<friend_max>\u4eba\u307e\u3067\u767b\u9332\u3067\u304d\u307e\u3059")
                : text, "<friend_max>", String.valueOf(data.maxRequests));
        // "|" marks line breaks, "&" separates the title from the detail text
        String[] parts = TextUtil.split(TextUtil.replaceAll(
                detail != null ? TextUtil.fillPlaceholders(message, detail) : message, "|", ""), "&");
        // A single part becomes a plain message dialog; otherwise part 0 is the title and part 1
        // the detail of a state 10 form, any further part is dropped, and the current
        // ServerRequest error code goes along as the form's friendCount.
        return parts.length == 1 ? Dialog.message(parts[0]) : createForm(parts[0], parts[1], ServerRequest.getErrorCode());
    }

    /**
     * Draws a framed box: the outline in borderColor at w-1 by h-1, then the inside filled one
     * pixel in; for w 216 and h 144 the fill covers 214 by 142 starting at x+1, y+1.
     */
    public static void drawBox(Graphics g, int x, int y, int w, int h, int borderColor, int fillColor) {
        fillRect(g, x, y, w - 1, h - 1, borderColor);
        fillArea(g, x + 1, y + 1, w - 2, h - 2, fillColor);
    }

    /**
     * Two nested outlines and a fill: outer at x with w-1, middle at x+1 with w-3, inside filled
     * at x+2 with w-4 by h-4; for the 153 by 19 title strip the fill is 149 by 15.
     */
    public static void drawDoubleBox(Graphics g, int x, int y, int w, int h, int outerColor, int midColor, int innerColor) {
        fillRect(g, x, y, w - 1, h - 1, outerColor);
        fillRect(g, x + 1, y + 1, w - 3, h - 3, midColor);
        fillArea(g, x + 2, y + 2, w - 4, h - 4, innerColor);
    }

    /**
     * Fills the rectangle in 4-pixel bands, stepping each channel by (end - start) / (h / 4 + 1)
     * per band. For h 140 the divisor is 36, so red going from 1 to 107 rises about 2.94 per band
     * over 35 bands and stops near 101, short of the end value. yOffset starts the colors yOffset
     * / 4 steps in and makes the first band yOffset % 4 high; w or h of zero or less draws
     * nothing.
     */
    public static void drawGradient(Graphics g, int x, int y, int startColor, int yOffset, int w, int h, int r1, int g1, int b1, int r2, int g2, int b2) {
        if (w > 0 && h > 0) {
            int endY = y + h;
            double rStep = (double) (r2 - r1) / (h / 4 + 1);
            double gStep = (double) (g2 - g1) / (h / 4 + 1);
            double bStep = (double) (b2 - b1) / (h / 4 + 1);
            double r = (double) r1 + yOffset / 4 * rStep;
            double gVal = (double) g1 + yOffset / 4 * gStep;
            double bVal = (double) b1 + yOffset / 4 * bStep;

            for (int cy = y; cy < endY; ) {
                int segH;
                // Each channel is clamped to 0..255 before Graphics.rgb, since yOffset or rounding
                // can carry a channel past its bounds.
                if (r > 255.0) r = 255.0;
                if (r < 0.0) r = 0.0;
                if (gVal > 255.0) gVal = 255.0;
                if (gVal < 0.0) gVal = 0.0;
                if (bVal > 255.0) bVal = 255.0;
                if (bVal < 0.0) bVal = 0.0;

                g.setColor(Graphics.rgb((int) r, (int) gVal, (int) bVal));

                // The first band is shortened to finish a partial band when yOffset is not a
                // multiple of 4, and the last band is cut so drawing ends exactly at y + h.
                if (cy == y && yOffset % 4 != 0) {
                    segH = yOffset % 4;
                } else if (cy + 4 > endY) {
                    segH = endY - cy;
                } else {
                    segH = 4;
                }

                g.fillRect(x, cy, w, segH);

                cy += segH;
                // All three channels advance together after every band, the shortened first one
                // included.
                gVal += gStep;
                bVal += bStep;
                r += rStep;
            }
        }
    }

    /**
     * Draws a horizontal band with 5-pixel caps, a 1-pixel line inside each cap and the inner
     * color between. For h 66 at y: cap y..y+4, line y+5, inner y+6..y+59, line y+60, cap
     * y+61..y+65. The height tests drop parts while the band is small, as during the state 12 and
     * 14 grow-in: at h 13 the inner part is one row, at h 6 only the two caps are drawn,
     * overlapping, and at h 5 or less nothing.
     */
    public static void drawEdges(Graphics g, int x, int y, int w, int h, int outer, int lineColor, int innerColor) {
        if (h > 5) {
            fillArea(g, x, y, w, 5, outer);
        }
        if (h > 6) {
            fillArea(g, x, y + 5, w, 1, lineColor);
        }
        if (h > 12) {
            fillArea(g, x, y + 6, w, h - 12, innerColor);
        }
        if (h > 6) {
            fillArea(g, x, y + h - 6, w, 1, lineColor);
        }
        if (h > 5) {
            fillArea(g, x, y + h - 5, w, 5, outer);
        }
    }

    /**
     * Draws state 0: a nickname box (cursor 0), a terms button (cursor 1) and an agree button
     * (cursor 2), in the order updateTitle uses. The touch IDs 131072 to 131074 all mask to
     * 131072, the cursor key in settingValue and applySetting. Nothing is drawn unless
     * game.isVisible(this) holds.
     */
    private void drawTitleScreen(Graphics g) {
        if (game.isVisible(this)) {
            MathUtil.drawBackground(g);
            drawBox(g, 12, 60, 216, 144, Graphics.rgb(149, 149, 171), Graphics.rgb(204, 206, 241));
            drawGradient(g, 14, 62, 0, 0, 212, 140, 1, 125, 255, 107, 220, 255);
            g.setColor(Graphics.rgb(207, 245, 255));
            g.drawString(Strings.localize("\u3042\u306a\u305f\u306e\uff86\uff6f\uff78\uff88\uff70\uff91\u3092\u5165\u529b\u3057\u3066\u306d"), 120.0F, 70.0F, 2);
            g.setColor(Graphics.rgb(164, 168, 178));
            g.drawString(Strings.localize("※あとで変更できます※"), 120.0F, 88.0F, 2);
            drawBox(g, 36, 107, 171, 24, Graphics.rgb(184, 184, 184), Graphics.rgb(255, 255, 255));
            g.setColorRgb(166, 167, 179);
            String placeholder = Strings.localize("ここをタッチ");
            // A null or empty nickname shows the tap hint in its place.
            g.drawString(inputText != null && inputText.length() > 0 ? inputText : placeholder, 120.0F, 113.0F, 2);
            MainScene.addTouchArea(g, 3, 36, 107, 171, 24, 131072, TargetConfig.acquire().setRect(5, 5, 10, 10));
            // The arrow marker sits beside the box only while the box has focus.
            if (cursor == 0) {
                game.item2.frames[2].draw(g, 207.0F, 119.0F, game.item2.image);
            }
            g.setColor(Graphics.rgb(207, 245, 255));
            int[] btnBounds = drawButton(g, "利用規約を読む(必読)", 120, 145, 2, cursor == 1, 20, cursor == 1);
            MainScene.addTouchArea(g, 3, btnBounds[0], btnBounds[1], btnBounds[2], btnBounds[3],
                    131073, TargetConfig.acquire().setRect(40, 40, 10, 20));
            g.setColor(Graphics.rgb(30, 30, 30));
            int[] okBounds = drawButton(g, "規約に同意して進む", 120, 171, 2, cursor == 2, 20, cursor == 2);
            MainScene.addTouchArea(g, 3, okBounds[0], okBounds[1], okBounds[2], okBounds[3],
                    131074, TargetConfig.acquire().setRect(40, 40, 10, 20).setType(256));
            imageBank.frames[2].drawFrame(g, 154.0F, 185.0F, imageBank.image, 0);
        }
    }

    /**
     * Strokes an outline with drawRect in the given color; fillArea is the filled counterpart that
     * the box helpers use for interiors.
     */
    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }

    /**
     * Draws state 2: a window titled with the stored name in store.strings[0], one page of five
     * 30-pixel rows, the help and share-ID buttons, a banner with the remaining bonus count, and
     * the action popup while subState is 1. Rows start below layout entry 6 and from entry 9 on
     * the left, times are right-aligned to entry 7, and the buttons sit relative to entry 8 and
     * split entry 10.
     */
    private void drawFriendList(Graphics g) {
        if (game.isVisible(this)) {
            boolean hasLabels = subState == 0;
            // Page count is maxRequests / 5 rounded up: 12 slots give (12 + 4) / 5 = 3 pages; the
            // paged header is used only with more than one page and while the popup is closed.
            int totalPages = (friendData.maxRequests + 5 - 1) / 5;
            String headerTitle = friendData.store.strings[0].getString();

            int[] layout;
            if (totalPages > 1 && hasLabels) {
                layout = layoutTextPaged(g, 224, 206, headerTitle, 11, 2, 21, 4, pageIndex, totalPages);
            } else {
                layout = layoutText(g, 224, 206, headerTitle, 11, 2, 21, 4);
            }

            int listY = layout[6] + 5 - 2;
            int listX = layout[9] + 6;

            g.setColor(colorBlack);
            g.drawText("フレンド名", listX, listY);
            g.setColor(colorBlue);
            g.drawString("前回の起動", layout[7] - 5, listY, 4);

            int labelX = layout[9] + 10;
            int nameX = layout[7] - 10;
            int slotY = layout[6] + 20 - 3;

            // slotY advances for all five rows even past maxRequests, so a short last page leaves
            // its lower rows blank.
            for (int i = 0; i < 5; i++) {
                int friendIdx = pageIndex * 5 + i;
                if (friendIdx < friendData.maxRequests) {
                    FriendRecord confirmedFriend = null;
                    boolean isApplicant = false;

                    // With pending requests the first slot shows the applicant
                    boolean hasPending = friendData.pendingRequests.size() > 0;
                    // The applicant row appears only while confirmed friends are fewer than
                    // maxRequests, and it shifts every friend down one slot: with maxRequests 5,
                    // two friends and one request, slot 0 is the applicant, slots 1 and 2 the
                    // friends, slots 3 and 4 search rows. The two maxRequests branches map slots
                    // alike, and updateList must use the same mapping so a selection opens what is
                    // drawn.
                    boolean hasSpace = friendData.confirmedFriends.size() < friendData.maxRequests;
                    if (hasPending && hasSpace) {
                        if (friendData.maxRequests <= 5) {
                            if (friendIdx == 0) {
                                isApplicant = true;
                            } else if (friendIdx - 1 < friendData.confirmedFriends.size()) {
                                confirmedFriend = (FriendRecord) friendData.confirmedFriends.elementAt(friendIdx - 1);
                            }
                        } else {
                            if (friendIdx == 0) {
                                isApplicant = true;
                            } else if (friendIdx - 1 < friendData.confirmedFriends.size()) {
                                confirmedFriend = (FriendRecord) friendData.confirmedFriends.elementAt(friendIdx - 1);
                            }
                        }
                    } else {
                        if (friendIdx < friendData.confirmedFriends.size()) {
                            confirmedFriend = (FriendRecord) friendData.confirmedFriends.elementAt(friendIdx);
                        }
                    }

                    int nameY = slotY + 2;
                    int subRowY = slotY + 18;
                    int nicknameY = slotY + 10;

                    // Three row kinds: a confirmed friend with name and time, the first pending
                    // applicant with a count of further requests, or an empty slot inviting a
                    // search.
                    if (confirmedFriend != null) {
                        drawBox(g, layout[9] + 3, slotY, 196, 30, Graphics.rgb(31, 80, 75), Graphics.rgb(255, 255, 255));
                        g.setColor(colorBlack);
                        g.drawStyledString(lookupFont("10,,+1"), Strings.format("<0>さん", ProtectedString.stringOf(confirmedFriend.nickname)), labelX + 35, nicknameY, 1);
                        g.setColor(colorRed);
                        g.drawString(formatTime(confirmedFriend.limit.getInt()), nameX, nicknameY, 4);
                    } else if (isApplicant) {
                        drawBox(g, layout[9] + 3, slotY, 196, 30, Graphics.rgb(31, 80, 75), Graphics.rgb(255, 255, 255));
                        FriendRecord applicant = (FriendRecord) friendData.pendingRequests.firstElement();
                        game.item2.drawCell(g, labelX + 10 - 9, nameY + 2, 9);
                        g.setColor(colorBlack);
                        g.drawStyledString(lookupFont("10,,+1"), Strings.format("<0>さん", ProtectedString.stringOf(applicant.nickname)), labelX + 10 + 18 + 2 - 9, nameY, 1);
                        g.drawString(formatTime(applicant.limit.getInt()), nameX, nameY, 4);
                        g.drawStyledString(lookupFont("10,,+1"), Strings.localize("から申請があります。"), labelX, subRowY, 1);
                        // The extra count appears only with two or more requests: three pending
                        // read "他2件".
                        if (friendData.pendingRequests.size() - 1 > 0) {
                            g.drawStyledString(lookupFont("10,,+1"), Strings.format("他<0>件", friendData.pendingRequests.size() - 1), nameX, subRowY, 4);
                        }
                    } else {
                        drawBox(g, layout[9] + 3, slotY, 196, 30, Graphics.rgb(31, 80, 75), Graphics.rgb(89, 167, 153));
                        g.setColor(colorWhite);
                        g.drawStyledString(lookupFont("10,,+1"), Strings.localize("フレンドを探す"), 120, nicknameY, 2);
                    }

                    // The focus marker shows only while this screen is on top, the row holds the
                    // cursor and the popup is closed.
                    if (isOnTop() && i == cursor && hasLabels) {
                        game.item2.frames[2].draw(g, layout[9] + 3 + 196, slotY + 14, game.item2.image);
                    }

                    if (hasLabels) {
                        // Row touch IDs are 0x20000 | i for row i, so they mask to 131072, the
                        // cursor key.
                        MainScene.addTouchArea(g, 3, layout[9] + 3, slotY, 196, 30,
                                0x20000 | i, TargetConfig.acquire().setRect(5, 5, 0, 0));
                    }
                }
                slotY += 30;
            }

            // The two buttons sit at one third and two thirds of the window width, each moved 16
            // pixels outward.
            int leftBtnX = layout[9] + layout[10] * 1 / 3 - 16;
            int rightBtnX = layout[9] + layout[10] * 2 / 3 + 16;
            g.setColor(colorBlack);
            int subBtnY = padded(layout[8]);

            int[] helpBtn = drawButton(g, Strings.localize("\uff8c\uff9a\uff9d\uff84\uff9e\u8aac\u660e"), leftBtnX, subBtnY, 2,
                    cursor == 5 && subChoice == 0, 10, cursor == 5 && subChoice == 0);
            if (hasLabels) {
                MainScene.addTouchArea(g, 3, helpBtn[0], helpBtn[1], helpBtn[2], helpBtn[3],
                        131077, TargetConfig.acquire().setRect(20, 20, 10, 10));
            }

            int[] idBtn = drawButton(g, Strings.localize("IDを教える"), rightBtnX, subBtnY, 2,
                    cursor == 5 && subChoice == 1, 10, cursor == 5 && subChoice == 1);
            if (hasLabels) {
                MainScene.addTouchArea(g, 3, idBtn[0], idBtn[1], idBtn[2], idBtn[3],
                        131078, TargetConfig.acquire().setRect(20, 20, 10, 10));
            }

            int bannerY = layout[8] + 18;
            drawIcon(g, 5, bannerY, 214);
            g.setColor(GameManager.highlightColor);
            // Remaining count is 10 minus store.ints[6], floored at 0 so the banner never shows a
            // negative number.
            int remaining = 10 - FriendManager.getInstance().store.ints[6].getInt();
            if (remaining < 0) remaining = 0;
            String bannerText = TextUtil.fillPlaceholders("\uff8c\uff9a\uff9d\uff84\uff9e\u6210\u7acb\uff8e\uff9e\uff70\uff85\uff7d\u3000\u6b8b\u308a<0>\u56de", "" + remaining);
            bannerY += 4;
            g.drawString(bannerText, 112.0F, bannerY, 2);

            // Popup drawn over the list for the confirmed friend in pendingFriend, with the origin
            // reset first so it is placed in screen coordinates.
            if (subState == 1 && game.isVisible(this)) {
                g.setOrigin(0, 0);
                String[] choices = {"\uff8c\uff9a\uff9d\uff84\uff9e\u5bfe\u6226", "削除する"};
                // While runtimeData value 18 is positive and the bottom screen's scene id is 2,
                // the first choice becomes a minutes:seconds countdown: 125 shows "2:05".
                if (game.runtimeData.values[18] > 0 && screenStack.get(0).getSceneId() == 2) {
                    int waitTime = game.runtimeData.values[18];
                    choices[0] = waitTime / 60 + ":" + TextUtil.pad("" + waitTime % 60, 2, '0');
                }
                // The popup list reports its focus through key 1507328, the buttonIndex key of
                // settingValue and applySetting.
                int[] listBounds = drawList(g, "\u52dd\u5229\u3059\u308b\u3068\uff8e\uff9e\uff70\uff85\uff7d!!", choices, buttonIndex, 1507328);
                int popupX = listBounds[0];
                int popupBottom = listBounds[1] + listBounds[3];
                int popupW = listBounds[2];
                drawIcon(g, (popupW - 214) / 2 + popupX, popupBottom + 4, 214);
                g.setColor(GameManager.highlightColor);
                g.drawString("", popupW / 2 + popupX, popupBottom + 4 + 4, 2);
            }
        }
    }

    /**
     * Solid fill in one color; drawBox, drawDoubleBox and drawEdges build their interiors with it.
     */
    public static void fillArea(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * Loads the shared sprite sheet once; any failure resets imageBank to null, so a later update
     * call tries again instead of keeping a partly loaded sheet.
     */
    protected static void loadResources() {
        if (imageBank == null) {
            try {
                imageBank = new SpriteSheet().init(0);
                imageBank.loadData(ResponseCache.load(3, false, "friend.dat"));
            } catch (Exception e) {
                imageBank = null;
            }
        }
    }

    /**
     * Title-screen form whose startMode 2 makes refreshName leave the nickname empty.
     */
    public static FriendCommand createStart() {
        FriendCommand form = new FriendCommand(0);
        form.startMode = 2;
        return form;
    }

    /**
     * Runs one input pass: base input, the session tick and marker animation always run first,
     * then at most one state branch. A branch returns the result of goBack or transitionTo when it
     * leaves, or true to stay. Branches that start a worker return at once, so nothing else in
     * that pass is handled.
     */
    private boolean updateState() throws Exception {
        boolean continueLoop = true;
        super.handleInput();
        AppSession.tick();
        // The modulo sends the counter back to 0 at Integer.MAX_VALUE instead of letting it
        // overflow to a negative value.
        animTick = (animTick + 1) % Integer.MAX_VALUE;
        game.item2.frames[2].update();
        game.item2.frames[3].update();
        // While a task thread is set, only the shared work above runs, so no menu can be used
        // until the worker field is cleared.
        if (worker != null) {
            return continueLoop;
        } else if (state == 0) {
            updateTitle();
            return continueLoop;
        } else if (state == 1) {
            if (canvas.isKeyRepeated(131072)) {
                cursor = (cursor - 1 + 2) % 2;
            }
            if (canvas.isKeyRepeated(524288)) {
                cursor = (cursor + 1) % 2;
            }
            if (canvas.isKeyPressed(1048576)) {
                if (cursor == 0) {
                    // Labels are cleared before the text prompt, and the finally block restores
                    // this state's labels and repaints even if the prompt throws.
                    showDialog("", "");
                    canvas.clearKeys();

                    try {
                        TextInputDialog dialog = new TextInputDialog(Strings.localize("ﾆｯｸﾈｰﾑ"), inputText, 12);
                        dialog.setName(Strings.localize("ﾆｯｸﾈｰﾑ ").trim());
                        String input = dialog.prompt(canvas);
                        // A null or empty result keeps the current nickname.
                        if (input != null && input.length() > 0) {
                            inputText = input;
                        }
                    } finally {
                        setFocus(focusTable[state][0], focusTable[state][1]);
                        screenStack.invalidate();
                    }
                } else if (cursor == 1) {
                    // Checks run in order: empty, blank only, characters rejected by isValidName,
                    // then unchanged from the stored name, which closes the screen without a
                    // request; only a new valid name starts RefreshFriendsTask.
                    if (inputText.length() == 0) {
                        return transitionTo(Dialog.message(Strings.localize("ﾆｯｸﾈｰﾑを入力してください")));
                    } else if (inputText.trim().length() == 0) {
                        return transitionTo(Dialog.message(Strings.localize("空白以外で入力してください")));
                    } else if (!FriendManagerBase.isValidName(inputText)) {
                        return transitionTo(Dialog.message(Strings.localize("利用できない文字があります")));
                    } else if (inputText.equals(ProtectedString.stringOf(friendData.store.strings[0]))) {
                        return goBack();
                    }

                    worker = new Thread(new RefreshFriendsTask(this));
                    worker.start();
                    return continueLoop;
                }
            }

            if (game.isSoftKey(3)) {
                continueLoop = goBack();
            }

            return continueLoop;
        } else if (state == 2) {
            updateList();
            return continueLoop;
        } else if (state == 3) {
            if (canvas.isKeyPressed(131072)) {
                cursor = (cursor - 1 + 2) % 2;
            }

            if (canvas.isKeyPressed(524288)) {
                cursor = (cursor + 1) % 2;
            }

            if (canvas.isKeyPressed(1048576)) {
                if (subChoice != 0) {
                    subChoice = 0;

                    try {
                        // Sharing resets subChoice first; any failure while building or sending
                        // the mail shows buildDefaultDialog's prompt.
                        String playerName = friendData.getPlayerName();
                        FriendManagerBase.shareByMail(friendData.subject, TextUtil.fillPlaceholders(friendData.inviteText, playerName));
                    } catch (Exception e) {
                        return transitionTo(buildDefaultDialog());
                    }
                } else if (cursor == 0) {
                    showDialog("", "");
                    canvas.clearKeys();

                    try {
                        // Same prompt pattern as the nickname box, with the previous ID as the
                        // starting text and the labels restored in finally.
                        TextInputDialog dialog = new TextInputDialog(Strings.localize("フレンドのID"), inputText, 9, 0, Strings.localize("フレンドのID ").trim());
                        String input = dialog.prompt(canvas);
                        if (input != null && input.length() > 0) {
                            inputText = input;
                        }
                    } finally {
                        setFocus(focusTable[state][0], focusTable[state][1]);
                        screenStack.invalidate();
                    }
                } else if (cursor == 1) {
                    // Commas are stripped so an ID entered in the grouped form drawn on this
                    // screen, such as 1,234,567, searches as 1234567; an empty result asks for an
                    // ID instead of starting SearchFriendTask.
                    searchText = inputText;
                    searchText = TextUtil.replaceAll(searchText, ",", "");
                    if (searchText.length() == 0) {
                        return transitionTo(Dialog.message(Strings.localize("フレンドIDを入力してください")));
                    }

                    worker = new Thread(new SearchFriendTask(this));
                    worker.start();
                    return continueLoop;
                }
            }

            if (game.isSoftKey(3)) {
                continueLoop = goBack();
            }

            return continueLoop;
        } else if (state == 4) {
            if (canvas.isKeyPressed(65536)) {
                cursor = (cursor - 1 + 2) % 2;
            }

            if (canvas.isKeyPressed(262144)) {
                cursor = (cursor + 1) % 2;
            }

            if (canvas.isKeyPressed(1048576)) {
                if (cursor == 0) {
                    worker = new Thread(new ApplyFriendTask(this));
                    worker.start();
                } else {
                    continueLoop = goBack();
                }
            } else if (game.isSoftKey(3)) {
                continueLoop = goBack();
            }

            return continueLoop;
        } else if (state == 5) {
            if (canvas.isKeyPressed(65536)) {
                cursor = (cursor - 1 + 2) % 2;
            }

            if (canvas.isKeyPressed(262144)) {
                cursor = (cursor + 1) % 2;
            }

            if (canvas.isKeyPressed(1048576)) {
                if (cursor != 0) {
                    return goBack();
                }

                FriendManagerBase.shareByMail(friendData.title, friendData.message);
            }

            if (game.isSoftKey(3)) {
                continueLoop = goBack();
            }

            return continueLoop;
        } else if (state == 6) {
            if (nextForm != null) {
                if (nextForm.state == 8) {
                    if (friendData.pendingRequests.size() <= 0) {
                        return goBack();
                    }

                    targetFriend = (FriendRecord) friendData.pendingRequests.firstElement();
                } else {
                    worker = new Thread(new ListFriendsTask(this));
                    worker.start();
                    if (friendData.pendingRequests.size() == 0) {
                        return goBack();
                    }
                }

                nextForm = null;
            } else {
                if (canvas.isKeyPressed(65536)) {
                    cursor = (cursor - 1 + 2) % 2;
                }

                if (canvas.isKeyPressed(262144)) {
                    cursor = (cursor + 1) % 2;
                }

                if (canvas.isKeyPressed(1048576)) {
                    if (cursor == 0) {
                        // cursor 0 approves through ApproveFriendTask; cursor 1 opens a state 8
                        // form for the same friend and keeps it in nextForm.
                        worker = new Thread(new ApproveFriendTask(this));
                        worker.start();
                    } else {
                        nextForm = new FriendCommand(8);
                        nextForm.targetFriend = targetFriend;
                        continueLoop = transitionTo(nextForm);
                    }
                } else if (game.isSoftKey(3)) {
                    continueLoop = goBack();
                }

                return continueLoop;
            }
        } else if (state == 7) {
            tick4 = (tick4 + 1) % Integer.MAX_VALUE;
            if (tick4 < 24) {
                return continueLoop;
            }

            game.item2.frames[31].update();
            boolean confirmed = canvas.isKeyPressed(1048576);
            if (game.isSoftKey(3) || confirmed) {
                continueLoop = goBack();
            }

            return continueLoop;
        } else if (state == 8) {
            if (canvas.isKeyPressed(65536)) {
                cursor = (cursor - 1 + 2) % 2;
            }

            if (canvas.isKeyPressed(262144)) {
                cursor = (cursor + 1) % 2;
            }

            if (canvas.isKeyPressed(1048576)) {
                if (cursor == 0) {
                    if (targetFriend.state.getInt() != 3) {
                        worker = new Thread(new RefuseFriendTask(this));
                        worker.start();
                        return continueLoop;
                    }

                    FriendCommand confirm = new FriendCommand(9);
                    confirm.targetFriend = targetFriend;
                    transitionTo(confirm);
                }

                continueLoop = goBack();
            } else if (game.isSoftKey(3)) {
                continueLoop = goBack();
            }

            return continueLoop;
        } else if (state == 9) {
            if (canvas.isKeyPressed(65536)) {
                cursor = (cursor - 1 + 2) % 2;
            }

            if (canvas.isKeyPressed(262144)) {
                cursor = (cursor + 1) % 2;
            }

            if (canvas.isKeyPressed(1048576)) {
                if (cursor == 0) {
                    worker = new Thread(new RejectFriendTask(this));
                    worker.start();
                } else {
                    continueLoop = goBack();
                }
            } else if (game.isSoftKey(3)) {
                continueLoop = goBack();
            }

            return continueLoop;
        } else if (state == 10) {
            game.item2.frames[31].update();
            if (canvas.isKeyPressed(1048576)) {
                continueLoop = goBack();
            } else if (game.isSoftKey(3)) {
                continueLoop = goBack();
            }

            return continueLoop;
        } else if (state == 11) {
            if (game.isAnyKey(3, 1048576)) {
                continueLoop = goBack();
            }

            return continueLoop;
        } else if (state == 12) {
            tick4 = (tick4 + 1) % Integer.MAX_VALUE;
            screenStack.invalidate();
            if (tick4 < 24) {
                return continueLoop;
            }

            // Soft key 3 counts as declining because accept stays false; only the confirm key with
            // cursor 0 accepts.
            boolean accept = false;
            boolean pressed = false;
            if (canvas.isKeyRepeated(65536)) {
                cursor = (cursor - 1 + 2) % 2;
            } else if (canvas.isKeyRepeated(262144)) {
                cursor = (cursor + 1 + 2) % 2;
            } else if (canvas.isKeyPressed(1048576)) {
                accept = cursor == 0;
                pressed = true;
            }

            if (game.isSoftKey(3) || pressed) {
                if (accept) {
                    FriendCommand next = new FriendCommand(13);
                    // The slot count is captured for the state 13 form before store.ints[3], the
                    // stored time that state 12 shows as hours and minutes, is reset to 0; a
                    // failed sync is ignored so the reward screen still opens.
                    next.friendCount = friendData.getAvailableSlots();
                    friendData.store.ints[3] = new ProtectedInt(0);

                    try {
                        SyncClient.getInstance().load();
                    } catch (Exception e) {
                    }

                    transitionTo(next);
                } else {
                    // Declining sets locked on the friend data; both outcomes close this offer.
                    friendData.locked = true;
                }

                continueLoop = goBack();
            }

            return continueLoop;
        } else if (state == 13) {
            tick4 = (tick4 + 1) % Integer.MAX_VALUE;
            screenStack.invalidate();
            if (tick4 < 50) {
                if (canvas.isKeyPressed(1048576)) {
                    tick4 = 50;
                }
            } else {
                game.item2.frames[31].update();
                boolean confirmed = canvas.isKeyPressed(1048576);
                if (game.isSoftKey(3) || confirmed) {
                    FriendManager.getInstance().sendRequest(friendCount);
                    SyncClient.getInstance().load();
                    continueLoop = goBack();
                }
            }

            return continueLoop;
        } else if (state == 14) {
            tick4 = (tick4 + 1) % Integer.MAX_VALUE;
            screenStack.invalidate();
            if (tick4 >= 24) {
                boolean accept = false;
                boolean pressed = false;
                if (canvas.isKeyRepeated(65536)) {
                    cursor = (cursor - 1 + 2) % 2;
                } else if (canvas.isKeyRepeated(262144)) {
                    cursor = (cursor + 1 + 2) % 2;
                } else if (canvas.isKeyPressed(1048576)) {
                    accept = cursor == 0;
                    pressed = true;
                }

                if (game.isSoftKey(3) || pressed) {
                    if (accept) {
                        // On accept, transitionTo is called for two message dialogs and then one
                        // state 15 form per new record, in list order; three new records make five
                        // screens in all.
                        transitionTo(Dialog.create(0, Strings.localize("おめでとうございます!<br>新しい<co=60,100,200>フレンド</co>が登録されボーナスが入りました!"), ""));
                        transitionTo(Dialog.create(0, Strings.localize("ちなみに<co=255,0,0>アプリは削除しないで</co>下さいね。削除するとフレンドが全部消えて戻せなくなってしまいます。"), ""));

                        for (int i = 0; i < friendData.newRecords.size(); i++) {
                            FriendCommand closeForm = new FriendCommand(15);
                            closeForm.targetFriend = (FriendRecord) friendData.newRecords.elementAt(i);
                            transitionTo(closeForm);
                        }
                    } else {
                        // Declining sets ready on the friend data instead.
                        friendData.ready = true;
                    }

                    continueLoop = goBack();
                }

                return continueLoop;
            }
        } else if (state == 15) {
            tick4 = (tick4 + 1) % Integer.MAX_VALUE;
            screenStack.invalidate();
            if (tick4 < 50) {
                if (canvas.isKeyPressed(1048576)) {
                    tick4 = 50;
                }

                return continueLoop;
            } else {
                game.item2.frames[31].update();
                boolean confirmed = canvas.isKeyPressed(1048576);
                if (game.isSoftKey(3) || confirmed) {
                    FriendManager.getInstance().sendRequest(friendData.defaultMode);
                    friendData.newRecords.removeElement(targetFriend);
                    // counts the bonuses given, which the list's "残り<0>回" banner reads
                    friendData.store.ints[6] = new ProtectedInt(friendData.store.ints[6].getInt() + 1);

                    try {
                        SyncClient.getInstance().load();
                    } catch (Exception e) {
                    }

                    continueLoop = goBack();
                }

                return continueLoop;
            }
        }

        return continueLoop;
    }

    /**
     * Starts the title screen's nickname: the saved name when startMode is 1, with a null saved
     * name turned into an empty string, otherwise empty.
     */
    private void refreshName() {
        inputText = "";
        if (startMode == 1) {
            inputText = ProtectedString.stringOf(FriendManager.getInstance().store.strings[0]);
            if (inputText == null) {
                inputText = "";
            }
        }
    }

    /**
     * Handles state 0 and sets its labels itself with setFocus(0, 0), clearing needsRedraw so
     * handleInput leaves them. Three items wrap with % 3: up from 0 gives (0 - 1 + 3) % 3 = 2.
     */
    private boolean updateTitle() {
        boolean continueLoop = true;
        needsRedraw = false;
        setFocus(0, 0);
        if (canvas.isKeyRepeated(131072)) {
            cursor = (cursor - 1 + 3) % 3;
        }

        if (canvas.isKeyRepeated(524288)) {
            cursor = (cursor + 1) % 3;
        }

        if (canvas.isKeyPressed(1048576)) {
            if (cursor == 0) {
                showDialog("", "");
                canvas.clearKeys();

                try {
                    TextInputDialog dialog = new TextInputDialog(Strings.localize("ﾆｯｸﾈｰﾑ"), inputText, 12);
                    dialog.setName(Strings.localize("ﾆｯｸﾈｰﾑ ").trim());
                    String input = dialog.prompt(canvas);
                    if (input != null && input.length() > 0) {
                        inputText = input;
                    }
                } finally {
                    setFocus(0, 0);
                    screenStack.invalidate();
                }
            } else if (cursor == 2) {
                if (inputText.length() == 0) {
                    return transitionTo(Dialog.message(Strings.localize("ﾆｯｸﾈｰﾑを入力してください")));
                }

                if (inputText.trim().length() == 0) {
                    return transitionTo(Dialog.message(Strings.localize("空白以外で入力してください")));
                }

                if (!FriendManagerBase.isValidName(inputText)) {
                    return transitionTo(Dialog.message(Strings.localize("利用できない文字があります")));
                }

                worker = new Thread(new SyncFriendsTask(this));
                worker.start();
                return continueLoop;
            } else if (cursor == 1) {
                MathUtil.openTerms(this);
            }
        }

        // Soft key 46 leaves plainly; soft key 3 first sets pendingAction to 1, the field a screen
        // that opened this one can read back, as updateList does from nextScreen.
        if (game.isSoftKey(46)) {
            continueLoop = goBack();
        } else if (game.isSoftKey(3)) {
            pendingAction = 1;
            continueLoop = goBack();
        }

        return continueLoop;
    }

    /**
     * List entry step: starts AliveCheckTask and, when flag 1 of store.ints[0] as BitUtil tests it
     * is clear, sets that flag and opens the state 11 explanation, so the explanation appears only
     * while the stored flag is unset.
     */
    private void startSync() {
        worker = new Thread(new AliveCheckTask(this));
        worker.start();
        if (!BitUtil.isBitSet(friendData.store.ints[0].getInt(), 1)) {
            friendData.store.ints[0] = new ProtectedInt(BitUtil.orBits(friendData.store.ints[0].getInt(), 1));
            transitionTo(new FriendCommand(11));
        }
    }

    /**
     * Handles state 2 with a repaint every pass. In subState 0 the cursor moves over five rows
     * plus the button row, pages wrap with keys 65536 and 262144, and the confirm key acts on what
     * drawFriendList shows at that slot. In subState 1 it drives the popup opened for a confirmed
     * friend.
     */
    private boolean updateList() {
        boolean continueLoop = true;
        screenStack.invalidate();
        needsRedraw = false;
        if (subState == 0) {
            setFocus(38, 3);
            if (canvas.isKeyPressed(131072)) {
                // Moving up onto a row past the last slot jumps to the last used row: with
                // maxRequests 7 on page 1, up from 5 gives 4, slot 9, so cursor becomes (7 - 1) %
                // 5 = 1.
                cursor = (cursor - 1 + 6) % 6;
                if (cursor < 5) {
                    if (pageIndex * 5 + cursor >= friendData.maxRequests) {
                        cursor = (friendData.maxRequests - 1) % 5;
                    }
                }
            }

            if (canvas.isKeyPressed(524288)) {
                // Moving down past the last used row goes straight to the button row: on the same
                // page, down from 1 gives slot 7, so cursor becomes 5.
                cursor = (cursor + 1 + 6) % 6;
                if (cursor < 5) {
                    if (pageIndex * 5 + cursor >= friendData.maxRequests) {
                        cursor = 5;
                    }
                }
            }

            // Page keys act only while a row has focus; on the button row the same keys switch
            // subChoice.
            if (cursor < 5) {
                int totalPages = (friendData.maxRequests + 5 - 1) / 5;
                if (canvas.isKeyPressed(65536)) {
                    pageIndex = (pageIndex - 1 + totalPages) % totalPages;
                }

                if (canvas.isKeyPressed(262144)) {
                    pageIndex = (pageIndex + 1) % totalPages;
                }

                // After a page change the row is clamped again: cursor 4 moving from page 0 to
                // page 1 with 7 slots would be slot 9, so it becomes 1.
                if (cursor < 5) {
                    int slotIdx = pageIndex * 5 + cursor;
                    if (slotIdx >= friendData.maxRequests) {
                        cursor = (friendData.maxRequests - 1) % 5;
                    }
                }
            } else {
                if (canvas.isKeyPressed(65536)) {
                    subChoice = (subChoice - 1 + 2) % 2;
                }

                if (canvas.isKeyPressed(262144)) {
                    subChoice = (subChoice + 1) % 2;
                }
            }

            if (canvas.isKeyPressed(1048576)) {
                if (cursor < 5) {
                    boolean isApplicant = false;
                    int friendSlot = pageIndex * 5 + cursor;
                    FriendRecord targetRecord = null;
                    // Slot mapping identical to drawFriendList; the two have to change together.
                    boolean hasPending = friendData.pendingRequests.size() > 0;
                    boolean hasSpace = friendData.confirmedFriends.size() < friendData.maxRequests;
                    if (hasPending && hasSpace) {
                        if (friendData.maxRequests <= 5) {
                            if (friendSlot == 0) {
                                isApplicant = true;
                            } else if (friendSlot - 1 < friendData.confirmedFriends.size()) {
                                targetRecord = (FriendRecord) friendData.confirmedFriends.elementAt(friendSlot - 1);
                            }
                        } else if (friendSlot == 0) {
                            isApplicant = true;
                        } else if (friendSlot - 1 < friendData.confirmedFriends.size()) {
                            targetRecord = (FriendRecord) friendData.confirmedFriends.elementAt(friendSlot - 1);
                        }
                    } else if (friendSlot < friendData.confirmedFriends.size()) {
                        targetRecord = (FriendRecord) friendData.confirmedFriends.elementAt(friendSlot);
                    }

                    if (targetRecord != null) {
                        // With direct selection a confirmed friend opens the state 8 form at once;
                        // otherwise the popup opens with entry 1 focused.
                        if (game.isDirectSelect()) {
                            FriendCommand detailForm = new FriendCommand(8);
                            detailForm.targetFriend = targetRecord;
                            return transitionTo(detailForm);
                        }

                        pendingFriend = targetRecord;
                        buttonIndex = 1;
                        subState = 1;
                    } else {
                        // The applicant row opens the approval state for the first pending
                        // request; an empty row within maxRequests opens the search state.
                        if (isApplicant) {
                            FriendCommand approveForm = new FriendCommand(6);
                            approveForm.targetFriend = (FriendRecord) friendData.pendingRequests.firstElement();
                            return transitionTo(approveForm);
                        }

                        if (friendSlot < friendData.maxRequests) {
                            return transitionTo(new FriendCommand(3));
                        }
                    }
                } else if (subChoice == 0) {
                    return transitionTo(new FriendCommand(11));
                } else if (subChoice == 1) {
                    try {
                        FriendManagerBase.shareByMail(friendData.subject, TextUtil.fillPlaceholders(friendData.inviteText, friendData.getPlayerName()));
                    } catch (Exception e) {
                        return transitionTo(buildDefaultDialog());
                    }
                }
            } else if (game.isSoftKey(3)) {
                return goBack();
            } else if (game.isSoftKey(38)) {
                return transitionTo(new FriendCommand(1));
            }
        } else if (subState == 1) {
            // A non-null nextScreen means a form opened from here has handed back control: a
            // pendingAction of 0 closes the list too, any other value just closes the popup;
            // clearing nextScreen makes the result count once.
            if (nextScreen != null) {
                int result = nextScreen.pendingAction;
                nextScreen = null;
                if (result == 0) {
                    return goBack();
                }
                subState = 0;
                return true;
            }
            setFocus(0, 3);
            // Either vertical key toggles between the two popup entries.
            if (canvas.isKeyRepeated(131072) || canvas.isKeyRepeated(524288)) {
                buttonIndex = (buttonIndex + 1) % 2;
            }
            // Confirming entry 1, the remove entry, closes the popup and opens a state 8 form for
            // pendingFriend; entry 0 has no action in this method. Soft key 3 closes the popup.
            if (canvas.isKeyRepeated(1048576)) {
                if (buttonIndex != 0) {
                    subState = 0;
                    FriendCommand removeForm = new FriendCommand(8);
                    removeForm.targetFriend = pendingFriend;
                    return transitionTo(removeForm);
                }
            } else if (game.isSoftKey(3)) {
                subState = 0;
            }
        }

        return continueLoop;
    }

    /**
     * Any exception from drawScene is dropped and the origin is always reset afterwards, since the
     * popup and states 12 and 14 move it.
     */
    @Override
    public void paint(Graphics g) {
        super.paint(g);

        try {
            drawScene(g);
        } catch (Exception e) {
        } finally {
            g.setOrigin(0, 0);
        }

    }

    /**
     * Draws a signed number with sprite frames indexed by digit, each cell cellW wide plus
     * spacing. Flag 2 centers and 4 right-aligns on x; 32 centers and 64 bottom-aligns on y. For
     * -305 with 8-pixel cells and spacing 0: three digits plus the sign make 32 pixels, flag 2
     * moves x left by 16, then the sign and frames 3, 0 and 5 follow.
     */
    public void drawNumber(Graphics g, int spriteId, long value, int x, int y, int spacing, int alignFlags) {
        SpriteSheet sprites = imageBank;
        int[] cellInfo = sprites.frames[spriteId].frameInfo(0, 0);
        int cellW = cellInfo[4];
        int cellH = cellInfo[5];
        boolean isNegative = value < 0;
        if (value < 0) {
            value *= -1;
        }

        long digitValue = 1;
        long digitCount = 1;
        // Finds the highest power of ten not above value: 305 gives digitValue 100 and digitCount
        // 3, while 0 keeps 1 and 1 and draws a single 0 frame.
        for (long rest = value; rest / 10 > 0; rest /= 10) {
            digitValue *= 10;
            ++digitCount;
        }

        long totalWidth = (isNegative ? digitCount + 1 : digitCount) * (long) (cellW + spacing) - (long) spacing;
        if ((alignFlags & 2) != 0) {
            x = (int) ((long) x - totalWidth / (long) 2);
        } else if ((alignFlags & 4) != 0) {
            x = (int) ((long) x - totalWidth);
        }

        if ((alignFlags & 32) != 0) {
            y -= cellH / 2;
        } else if ((alignFlags & 64) != 0) {
            y -= cellH;
        }

        if (isNegative) {
            // The minus sign uses frame 45 when the sheet has more than 45 frames; otherwise it is
            // text, a white copy one pixel down and right under a black one.
            if (45 < sprites.frames[spriteId].frameCount()) {
                sprites.frames[spriteId].drawFrame(g, x, y, sprites.image, 45);
            } else {
                g.setColor(Graphics.rgb(255, 255, 255));
                g.drawText("-", x + 1, y + 1);
                g.setColor(Graphics.rgb(0, 0, 0));
                g.drawText("-", x, y);
            }

            x += cellW + spacing;
        }

        // Each pass draws value / digitValue, keeps the remainder and drops one power of ten: 305
        // draws 3, then 05 draws 0, then 5.
        for (int digit = 0; digit < digitCount; x += cellW + spacing) {
            sprites.frames[spriteId].drawFrame(g, x, y, sprites.image, (int) (value / digitValue));
            value %= digitValue;
            digitValue /= (long) 10;
            ++digit;
        }

    }

    /**
     * Refreshes data before use: friendData, the shared sprite sheet, and depending on state the
     * nickname, the list sync, a cleared search ID or the state 11 text. It ends by setting soft
     * labels from focusTable, or labels[0] on both while a task runs.
     */
    @Override
    public boolean update() throws Exception {
        super.update();
        friendData = FriendManagerBase.getCurrent();
        showDialog(GameManager.labels[0], GameManager.labels[0]);
        loadResources();
        int topLabel = focusTable[state][0];
        int bottomLabel = focusTable[state][1];
        if (state == 0) {
            refreshName();
        } else if (state == 1) {
            inputText = ProtectedString.stringOf(FriendManager.getInstance().store.strings[0]);
        } else if (state == 2) {
            startSync();
        } else if (state == 3) {
            inputText = "";
        } else if (state == 11) {
            String[] lines = new String[]{"全国のユーザーをフレンド", TextUtil.fillPlaceholders("として最大<0>人まで登録", "" + FriendManager.getInstance().maxRequests), "できます。フレンドと協力して", "キャンペーンをこなしたり", "対戦することでボーナスが", "あります。IDを聞いて", "友達に申請しましょう。"};
            String fullText = "";

            for (int i = 0; i < lines.length; ++i) {
                fullText = fullText + lines[i];
                // Lines are joined with "<br>" between them but not after the last, so three lines
                // a, b, c become a<br>b<br>c.
                if (i != lines.length - 1) {
                    fullText = fullText + "<br>";
                }
            }

            messagePanel = new MessagePanel();
            // The explanation is laid out once here into a 204 by 128 panel that drawScene places
            // inside the state 11 window.
            messagePanel.setSize(204.0F, 128.0F);
            messagePanel.setColor(colorBlack);
            messagePanel.setFlags(34);
            messagePanel.setSpacing(4);
            messagePanel.setText(TextUtil.fillPlaceholders(fullText, String.valueOf(friendData.maxRequests)));
            messagePanel.layout();
        }

        if (worker != null) {
            showDialog(GameManager.labels[0], GameManager.labels[0]);
            return true;
        } else {
            showDialog(GameManager.labels[topLabel], GameManager.labels[bottomLabel]);
            return true;
        }
    }

    /**
     * Accepts every gesture action.
     */
    @Override
    public boolean acceptsEvent(GestureAction action) {
        GestureTarget target = action.target;
        return true;
    }

    /**
     * Delegates to the shared game button drawing with this screen and animTick; callers use the
     * first four entries of the result as the button's rectangle for addTouchArea.
     */
    public int[] drawButton(Graphics g, String label, int x, int y, int align, boolean focused, int padding, boolean hasCursor) {
        int[] result = game.drawButton(g, label, x, y, align, focused, padding, hasCursor, this, animTick);
        return result;
    }

    /**
     * Draws the current state. hasProgress is true only when game.runtimeData exists and its value 6
     * is non-zero, and it dims the map behind the reward panels of states 12 to 15.
     */
    public void drawScene(Graphics g) {
        boolean hasProgress = false;
        if (game.runtimeData != null) {
            if (game.runtimeData.values[6] != 0) {
                hasProgress = true;
            } else {
                hasProgress = false;
            }
        }

        SpriteSheet images = imageBank;
        // While a task runs only the connecting screen is drawn, whatever the state.
        if (worker != null) {
            ConnectForm.show(g);
        } else if (state == 0) {
            drawTitleScreen(g);
        } else if (state == 1) {
            // Rename window: same box and gradient as the title screen but 128 high, with the
            // nickname box at cursor 0 and the OK button at cursor 1.
            drawBox(g, 12, 60, 216, 128, Graphics.rgb(149, 149, 171), Graphics.rgb(204, 206, 241));
            drawGradient(g, 14, 62, 0, 0, 212, 124, 1, 125, 255, 107, 220, 255);
            g.setColor(Graphics.rgb(207, 245, 255));
            g.drawString(Strings.localize("\u65b0\u3057\u3044\uff86\uff6f\uff78\uff88\uff70\uff91\u3092\u5165\u529b\u3057\u3066\u306d"), 120.0F, 88.0F, 2);
            drawBox(g, 36, 107, 171, 24, Graphics.rgb(184, 184, 184), Graphics.rgb(255, 255, 255));
            g.setColorRgb(166, 167, 179);
            String placeholder = Strings.localize("ここをタッチ");
            g.drawString(inputText != null && inputText.length() > 0 ? inputText : placeholder, 120.0F, 113.0F, 2);
            MainScene.addTouchArea(g, 3, 36, 107, 171, 24, 131072, TargetConfig.acquire().setRect(5, 5, 10, 10));
            if (cursor == 0) {
                game.item2.frames[2].draw(g, 207.0F, 119.0F, game.item2.image);
            }

            g.setColor(Graphics.rgb(207, 245, 255));
            g.drawString(Strings.localize("※あとで変更できます※"), 120.0F, 137.0F, 2);
            g.setColor(Graphics.rgb(70, 70, 70));
            int[] okBtn = drawButton(g, Strings.localize("OK"), 120, 163, 2, true, 20, cursor == 1);
            MainScene.addTouchArea(g, 3, okBtn[0], okBtn[1], okBtn[2], okBtn[3], 131073, TargetConfig.acquire().setRect(40, 40, 10, 20));
            images.frames[2].drawFrame(g, 154.0F, 169.0F, images.image, 0);
        } else if (state == 2) {
            drawFriendList(g);
        } else if (state == 3) {
            MathUtil.drawBackground(g);
            drawBox(g, 12, 60, 216, 128, Graphics.rgb(149, 149, 171), Graphics.rgb(204, 206, 241));
            drawGradient(g, 14, 62, 0, 0, 212, 124, 1, 125, 255, 107, 220, 255);
            g.setColor(Graphics.rgb(207, 245, 255));
            g.drawString(Strings.localize("\u3042\u306a\u305f\u306eID\u306f\u3053\u3061\u3089(\uff80\uff6f\uff81\u3057\u3066\u306d)"), 120.0F, 70.0F, 2);
            drawBox(g, 36, 85, 171, 24, Graphics.rgb(106, 106, 106), Graphics.rgb(152, 152, 152));
            g.setColor(colorWhite);
            String playerName = friendData.getPlayerName();

            // Group the ID digits by three with commas
            String idText;
            try {
                idText = "";

                // Walks from the last character and puts a comma before every third one from the
                // right, except at index 0: 1234567 becomes 567, then 4,567, then 1,234,567. A
                // null name makes length() throw, and the catch shows an empty string.
                for (int ci = playerName.length() - 1; ci >= 0; --ci) {
                    idText = playerName.substring(ci, ci + 1) + idText;
                    int digitPos = playerName.length() - 1 - ci;
                    if (ci != 0 && digitPos % 3 == 2) {
                        idText = "," + idText;
                    }
                }
            } catch (Exception e) {
                idText = "";
            }

            g.drawString(idText, 120.0F, 92.0F, 2);
            // Touch ID 65536001 masks to 65536000, the subChoice key, which routes a tap on the
            // player's own ID to the sharing path in updateState.
            MainScene.addTouchArea(g, 3, 36, 85, 171, 24, 65536001, TargetConfig.acquire().setRect(40, 40, 10, 10));
            g.setColor(Graphics.rgb(207, 245, 255));
            g.drawString(Strings.localize("検索はこちら"), 120.0F, 116.0F, 2);
            drawBox(g, 36, 131, 171, 24, Graphics.rgb(184, 184, 184), Graphics.rgb(255, 255, 255));
            g.setColorRgb(166, 167, 179);
            String searchHint = Strings.localize("ここに入力");
            g.drawString(inputText != null && inputText.length() > 0 ? inputText : searchHint, 120.0F, 137.0F, 2);
            MainScene.addTouchArea(g, 3, 36, 131, 171, 24, 131072, TargetConfig.acquire().setRect(5, 5, 20, 5));
            // The marker shows only while this screen is the top of the stack and the ID box has
            // focus.
            if (screenStack.top() == this && cursor == 0) {
                game.item2.frames[2].draw(g, 207.0F, 143.0F, game.item2.image);
            }

            g.setColor(Graphics.rgb(70, 70, 70));
            int[] searchBtn = drawButton(g, Strings.localize("検索"), 120, 163, 2, true, 10, cursor == 1);
            MainScene.addTouchArea(g, 3, searchBtn[0], searchBtn[1], searchBtn[2], searchBtn[3], 131073, TargetConfig.acquire().setRect(40, 40, 10, 20));
        } else if (state == 4) {
            // Apply confirmation window; the buttons use the same thirds of the layout width as
            // the list buttons.
            int[] logoLayout = layoutText(g, 212, 118, Strings.localize("確認"), 5, 6, 7, 4);
            int centerY = logoLayout[6] + 13;
            int leftIconX = logoLayout[9] + 13;
            images.frames[3].drawFrame(g, leftIconX, centerY, images.image, 0);
            int rightIconX = logoLayout[7] - 34;
            images.frames[3].drawFrame(g, rightIconX, centerY, images.image, 0);
            g.setColor(colorBlack);
            int nameY = logoLayout[6] + 11;
            g.drawString(TextUtil.fillPlaceholders(Strings.localize("<0>さん"), ProtectedString.stringOf(targetFriend.nickname)), 120.0F, nameY, 2);
            g.setColor(Graphics.rgb(181, 181, 186));
            int hintY = logoLayout[6] + 46;
            g.drawString(Strings.localize("承認まで時間がかかります"), 120.0F, hintY, 2);
            int okBtnX = logoLayout[9] + logoLayout[10] * 1 / 3 - 16;
            int cancelBtnX = logoLayout[9] + logoLayout[10] * 2 / 3 + 16;
            g.setColor(colorBlack);
            int btnY = logoLayout[8] - 19;
            int[] applyBtn = drawButton(g, Strings.localize("申請する"), okBtnX, btnY, 2, cursor == 0, 10, cursor == 0);
            MainScene.addTouchArea(g, 3, applyBtn[0], applyBtn[1], applyBtn[2], applyBtn[3], 131072, TargetConfig.acquire().setRect(20, 20, 10, 10));
            int[] cancelBtn = drawButton(g, Strings.localize("やめる"), cancelBtnX, btnY, 2, cursor == 1, 10, cursor == 1);
            MainScene.addTouchArea(g, 3, cancelBtn[0], cancelBtn[1], cancelBtn[2], cancelBtn[3], 131073, TargetConfig.acquire().setRect(20, 20, 10, 10));
        } else if (state == 5) {
            // Report window 232 wide; its buttons sit at one third minus 8 and two thirds plus 24
            // of the width, unlike the other confirmation windows.
            int[] reportLayout = layoutText(g, 232, 118, Strings.localize("報告"), 4, 6, 7, 4);
            g.setColor(colorBlack);
            int subjectY = reportLayout[6] + 11;
            String subjectText = Strings.format("<0>さん", ProtectedString.stringOf(targetFriend.nickname));
            g.drawStyledString(lookupFont(",,+16"), subjectText, 120.0F, subjectY, 2);
            int applyY = reportLayout[6] + 27;
            g.drawStyledString(lookupFont(",,-16"), Strings.localize("に申請しました。"), 120.0F, applyY, 2);
            g.setColor(Graphics.rgb(181, 181, 186));
            int waitY = reportLayout[6] + 46;
            g.drawString(Strings.localize("許可されるまでお待ちください"), 120.0F, waitY, 2);
            int pushBtnX = reportLayout[9] + reportLayout[10] * 1 / 3 - 8;
            int cancelBtnX = reportLayout[9] + reportLayout[10] * 2 / 3 + 24;
            g.setColor(colorBlack);
            int btnY = reportLayout[8] - 19;
            int[] pushBtn = drawButton(g, Strings.localize("友達に知らせよう"), pushBtnX, btnY, 2, cursor == 0, 10, cursor == 0);
            MainScene.addTouchArea(g, 3, pushBtn[0], pushBtn[1], pushBtn[2], pushBtn[3], 131072, TargetConfig.acquire().setRect(20, 20, 10, 10));
            int[] closeBtn = drawButton(g, Strings.localize("閉じる"), cancelBtnX, btnY, 2, cursor == 1, 10, cursor == 1);
            MainScene.addTouchArea(g, 3, closeBtn[0], closeBtn[1], closeBtn[2], closeBtn[3], 131073, TargetConfig.acquire().setRect(20, 20, 10, 10));
        } else if (state == 6) {
            int[] confirmLayout = layoutText(g, 212, 118, Strings.localize("確認"), 5, 6, 7, 4);
            int iconY = confirmLayout[6] + 13;
            int iconX = confirmLayout[9] + 13;
            images.frames[3].drawFrame(g, iconX, iconY, images.image, 0);
            int iconXR = confirmLayout[7] - 34;
            images.frames[3].drawFrame(g, iconXR, iconY, images.image, 0);
            g.setColor(colorBlack);
            int friendNameY = confirmLayout[6] + 11;
            g.drawString(TextUtil.fillPlaceholders(Strings.localize("<0>さん"), ProtectedString.stringOf(targetFriend.nickname)), 120.0F, friendNameY, 2);
            g.setColor(Graphics.rgb(181, 181, 186));
            int confirmHintY = confirmLayout[6] + 46;
            g.drawString(Strings.localize("反映まで時間がかかります"), 120.0F, confirmHintY, 2);
            int okConfirmX = confirmLayout[9] + confirmLayout[10] * 1 / 3 - 16;
            int cancelConfirmX = confirmLayout[9] + confirmLayout[10] * 2 / 3 + 16;
            g.setColor(colorBlack);
            int confirmBtnY = confirmLayout[8] - 19;
            int[] confirmBtn = drawButton(g, Strings.localize("承認する"), okConfirmX, confirmBtnY, 2, cursor == 0, 10, cursor == 0);
            MainScene.addTouchArea(g, 3, confirmBtn[0], confirmBtn[1], confirmBtn[2], confirmBtn[3], 131072, TargetConfig.acquire().setRect(20, 20, 10, 10));
            int[] rejectBtn = drawButton(g, Strings.localize("拒否する"), cancelConfirmX, confirmBtnY, 2, cursor == 1, 10, cursor == 1);
            MainScene.addTouchArea(g, 3, rejectBtn[0], rejectBtn[1], rejectBtn[2], rejectBtn[3], 131073, TargetConfig.acquire().setRect(20, 20, 10, 10));
        } else if (state == 7) {
            // Approval animation by tick4: the sprite in frames[7] holds frame 0 until tick 30 and
            // then cycles; ticks 30 to 45 show badge frames (tick4 - 30) / 4, 0 to 3, with sound
            // 21 at tick 30; the close marker appears from tick 24.
            int[] boostLayout = layoutText(g, 212, 132, Strings.localize("フレンドの承認"), 5, 6, 21, 4);
            images.frames[5].drawFrame(g, boostLayout[9] + 4, boostLayout[6] + 6, images.image, 0);
            int boostIconX = boostLayout[9] + 46;
            int boostIconY = boostLayout[6] + 70;
            int frameBase = tick4 >= 30 ? tick4 : 0;
            int frameCount = images.frames[7].frameCount();
            images.frames[7].drawFrame(g, boostIconX, boostIconY, images.image, frameBase % frameCount);
            int badgeX = boostLayout[9] + 46;
            int badgeY = boostLayout[6] + 15;
            if (tick4 >= 30 && tick4 < 46) {
                int badgeFrame = (tick4 - 30) / 4;
                images.frames[4].drawFrame(g, badgeX, badgeY + 8, images.image, badgeFrame);
                if (tick4 == 30) {
                    game.playSound(21);
                }
            }

            images.frames[3].drawFrame(g, boostLayout[9] + 94, boostLayout[6] + 13, images.image, 0);
            g.setColor(Graphics.rgb(0, 128, 255));
            g.drawString(Strings.localize("フレンド増加"), boostLayout[9] + 124, boostLayout[6] + 19, 1);
            int progressY = boostLayout[6] + 41;
            // The message is uncovered by a clip whose height equals tick4 until it reaches 240 -
            // progressY; with progressY 120 the text is fully shown after 120 ticks.
            int clipHeight = tick4;
            int barWidth = 240 - progressY;
            if (tick4 > barWidth) {
                clipHeight = barWidth;
            }

            g.setClip(0.0F, progressY, 240.0F, clipHeight);
            String acceptedText = Strings.localize("<co=0070FF><0>さん</co><br>を承認しました。");
            acceptedText = TextUtil.fillPlaceholders(acceptedText, ProtectedString.stringOf(targetFriend.nickname));
            MessagePanel.drawWrapped(g, acceptedText, boostLayout[9] + 102, progressY, 100.0F, 30.0F, colorBlack, 4, isPhone() ? 1 : 2);
            g.clearClip();
            if (tick4 >= 24) {
                game.item2.frames[31].draw(g, boostLayout[1] - 8, boostLayout[2] - 8, game.item2.image);
            }

            g.setColor(colorBlack);
            int noteY = padded(boostLayout[8]);
            g.drawString(Strings.localize("\uff79\uff9e\uff70\uff91\u3092\u9032\u3081\u308b\u3068\uff8e\uff9e\uff70\uff85\uff7d\u304c\u3042\u308b\u304b\u3082"), 106.0F, noteY, 2);
            MainScene.createMenuButton(2);
        } else if (state == 8) {
            int[] rejectLayout = layoutText(g, 212, 118, Strings.localize("確認"), 5, 6, 7, 4);
            int rejectIconY = rejectLayout[6] + 13;
            int rejectIconX = rejectLayout[9] + 13;
            images.frames[3].drawFrame(g, rejectIconX, rejectIconY, images.image, 0);
            int rejectIconXR = rejectLayout[7] - 34;
            images.frames[3].drawFrame(g, rejectIconXR, rejectIconY, images.image, 0);
            g.setColor(colorBlack);
            int rejectNameY = rejectLayout[6] + 11;
            g.drawString(TextUtil.fillPlaceholders(Strings.localize("<0>さん"), ProtectedString.stringOf(targetFriend.nickname)), 120.0F, rejectNameY, 2);
            g.setColor(Graphics.rgb(181, 181, 186));
            int rejectHintY = rejectLayout[6] + 46;
            g.drawString(Strings.localize("※相手には通知されません※"), 106.0F, rejectHintY, 2);
            int acceptXPos = rejectLayout[9] + rejectLayout[10] * 1 / 3 - 16;
            int refuseXPos = rejectLayout[9] + rejectLayout[10] * 2 / 3 + 16;
            g.setColor(colorBlack);
            int rejectBtnY = rejectLayout[8] - 19;
            String refuseLabel = Strings.localize("拒否する");
            // A friend whose state is 3 gets the remove label on the first button, others the
            // refuse label; updateState branches on the same test.
            int[] acceptBtn = drawButton(g, targetFriend.state.getInt() == 3 ? Strings.localize("削除する") : refuseLabel, acceptXPos, rejectBtnY, 2, cursor == 0, 10, cursor == 0);
            MainScene.addTouchArea(g, 3, acceptBtn[0], acceptBtn[1], acceptBtn[2], acceptBtn[3], 131072, TargetConfig.acquire().setRect(20, 20, 10, 10));
            int[] refuseBtn = drawButton(g, Strings.localize("もどる"), refuseXPos, rejectBtnY, 2, cursor == 1, 10, cursor == 1);
            MainScene.addTouchArea(g, 3, refuseBtn[0], refuseBtn[1], refuseBtn[2], refuseBtn[3], 131073, TargetConfig.acquire().setRect(20, 20, 10, 10));
        } else if (state == 9) {
            int[] removeLayout = layoutText(g, 212, 118, Strings.localize("確認"), 5, 6, 7, 4);
            int removeIconY = removeLayout[6] + 13;
            int removeIconX = removeLayout[9] + 13;
            images.frames[3].drawFrame(g, removeIconX, removeIconY, images.image, 0);
            int removeIconXR = removeLayout[7] - 34;
            images.frames[3].drawFrame(g, removeIconXR, removeIconY, images.image, 0);
            g.setColor(colorBlack);
            int removeNameY = removeLayout[6] + 11;
            // The name and question are wrapped in a 180 by 28 area starting at x 30 rather than
            // drawn as one centered line.
            MessagePanel.drawWrapped(g, TextUtil.fillPlaceholders(localize("<0>さん\nを削除しますか?"), ProtectedString.stringOf(targetFriend.nickname)), 30.0F, removeNameY, 180.0F, 28.0F, Graphics.rgb(55, 55, 55), 4, 34);
            g.setColor(Graphics.rgb(181, 181, 186));
            int removeHintY = removeLayout[6] + 46;
            g.drawString(Strings.localize("※相手には通知されません※"), 106.0F, removeHintY, 2);
            int removeXPos = removeLayout[9] + removeLayout[10] * 1 / 3 - 16;
            int refuseXPos = removeLayout[9] + removeLayout[10] * 2 / 3 + 16;
            g.setColor(colorBlack);
            int removeBtnY = removeLayout[8] - 19;
            int[] removeBtn = drawButton(g, Strings.localize("削除する"), removeXPos, removeBtnY, 2, cursor == 0, 10, cursor == 0);
            MainScene.addTouchArea(g, 3, removeBtn[0], removeBtn[1], removeBtn[2], removeBtn[3], 131072, TargetConfig.acquire().setRect(20, 20, 10, 10));
            int[] refuseBtn2 = drawButton(g, Strings.localize("もどる"), refuseXPos, removeBtnY, 2, cursor == 1, 10, cursor == 1);
            MainScene.addTouchArea(g, 3, refuseBtn2[0], refuseBtn2[1], refuseBtn2[2], refuseBtn2[3], 131073, TargetConfig.acquire().setRect(20, 20, 10, 10));
        } else if (state == 10) {
            int[] errorLayout = layoutText(g, 212, 118, Strings.localize("報告"), 5, 6, 7, 4);
            int errorIconY = errorLayout[6] + 13;
            int errorIconX = errorLayout[9] + 13;
            images.frames[3].drawFrame(g, errorIconX, errorIconY, images.image, 0);
            int errorIconXR = errorLayout[7] - 34;
            images.frames[3].drawFrame(g, errorIconXR, errorIconY, images.image, 0);
            g.setColor(colorBlack);
            int msgY = errorLayout[6] + 8;
            int msgClipX = errorLayout[9] + 34;
            messagePanel.draw(g, msgClipX, msgY);
            g.setColor(Graphics.rgb(181, 181, 186));
            int idLabelY = errorLayout[6] + 61;
            g.drawStyledString(lookupFont("10,,+1"), inputText, 106.0F, idLabelY, 2);
            game.item2.frames[31].draw(g, errorLayout[1] - 11, errorLayout[2] - 11, game.item2.image);
            // friendCount 205, the code createForm received, adds an extra banner line under the
            // message.
            if (friendCount == 205) {
                drawBanner(g, 0, 122, 212);
                g.setColor(GameManager.highlightColor);
                g.drawString("相手のフレンドがいっぱいかも", 106.0F, 126.0F, 2);
            }

            MainScene.createMenuButton(2);
        } else if (state == 11) {
            // Explanation window; the panel built in update is drawn at the layout's left and top.
            int[] aboutLayout = layoutText(g, 224, 173, Strings.localize("フレンドについて"), 10, 5, 25, 4);
            messagePanel.draw(g, aboutLayout[9], aboutLayout[6]);
            // animTick picks the frame, cycling modulo each sprite's own frame count.
            images.frames[11].drawFrame(g, aboutLayout[9] + 17, aboutLayout[8] - 5, images.image, animTick % images.frames[11].frameCount());
            images.frames[8].drawFrame(g, aboutLayout[7] - 17, aboutLayout[8] - 5, images.image, animTick % images.frames[8].frameCount());
            int aboutBtnY = padded(aboutLayout[8]);
            drawButton(g, Strings.localize("閉じる"), 112, aboutBtnY, 2, true, 10, true);
            MainScene.addKeyArea(2, TargetConfig.obtainType(2));
        } else if (state == 12) {
            // Bonus offer. The origin's x is reset to 0 keeping y, and the panel is centered
            // vertically on (240 - originY) / 2.
            if (hasProgress) {
                g.setBlendMode(1, 48, 207);
                g.setColor(Graphics.rgb(0, 0, 0));
                int originX = g.getOriginX();
                int originY = g.getOriginY();
                g.setOrigin(0, 0);
                g.fillRect(MapScreen.viewX, MapScreen.viewY, MapScreen.viewW, MapScreen.viewH);
                g.setOrigin(originX, originY);
                g.setBlendMode(0, 255, 0);
            }

            g.getOriginX();
            g.setOrigin(0, g.getOriginY());
            int bonusCenterX = MapScreen.viewW / 2;
            int centerY = (240 - g.getOriginY()) / 2;
            int boxWidth = MapScreen.viewW;
            // The band grows with tick4: width adds (viewW - 60) / 4 per tick and height 13, each
            // clamped; for viewW 240 both are full at tick 6 (270 clamped to 240, 78 to 66).
            boxWidth = tick4 * ((boxWidth - 60) / 4);
            if (boxWidth > MapScreen.viewW) {
                boxWidth = MapScreen.viewW;
            }

            int boxHeight = tick4 * 13;
            if (boxHeight > 66) {
                boxHeight = 66;
            }

            int bonusBoxX = 0;
            int bonusBoxY = centerY - boxHeight / 2;
            g.setBlendMode(1, 192, 63);
            drawEdges(g, 0, bonusBoxY, boxWidth, boxHeight, Graphics.rgb(241, 178, 50), Graphics.rgb(234, 215, 12), Graphics.rgb(246, 222, 12));
            g.setBlendMode(0, 255, 0);
            // From tick 8 the title strip slides in from x -153 toward the centered x, and from
            // tick 16 the 204 by 54 main box slides in from -204; bonusBoxX and bonusBoxY are
            // reused so the buttons follow the main box.
            if (tick4 >= 8) {
                bonusBoxX = Interpolator.interpolateInt(-153, (MapScreen.viewW - 153) / 2, 8, tick4 - 8, 80);
                bonusBoxY = centerY - 39;
                drawDoubleBox(g, bonusBoxX, bonusBoxY, 153, 19, Graphics.rgb(255, 210, 25), Graphics.rgb(255, 224, 72), Graphics.rgb(255, 250, 226));
                g.setColor(colorBlack);
                String bonusInfo = Strings.format("\uff8c\uff9a\uff9d\uff84\uff9e\uff8e\uff9e\uff70\uff85\uff7d(<0>\u5206\u6bce)", String.valueOf(friendData.pointsPerSlot));
                g.drawStyledString(lookupFont("10,,+1"), bonusInfo, bonusBoxX + 76, bonusBoxY + 3, 2);
            }

            if (tick4 >= 16) {
                bonusBoxX = Interpolator.interpolateInt(-204, (MapScreen.viewW - 204) / 2, 8, tick4 - 16, 80);
                bonusBoxY = centerY - 16;
                drawBox(g, bonusBoxX, bonusBoxY, 204, 54, Graphics.rgb(7, 56, 158), Graphics.rgb(206, 217, 152));
                drawGradient(g, bonusBoxX + 2, bonusBoxY + 2, 0, 0, 200, 50, 114, 142, 176, 80, 86, 155);
                g.setClip((float) (bonusBoxX + 2), (float) (bonusBoxY + 2), (float) 200, (float) 50);
                // Before tick 24 one pair of sprites animates from tick4; from then on another
                // pair restarts from tick4 - 24.
                if (tick4 < 24) {
                    int frameCount = images.frames[9].frameCount();
                    images.frames[11].drawFrame(g, bonusBoxX + 16, bonusBoxY + 57, images.image, tick4 % frameCount);
                    images.frames[8].drawFrame(g, bonusBoxX + 190, bonusBoxY + 57, images.image, tick4 % frameCount);
                } else {
                    int frameCount = images.frames[13].frameCount();
                    images.frames[15].drawFrame(g, bonusBoxX + 16, bonusBoxY + 57, images.image, (tick4 - 24) % frameCount);
                    images.frames[12].drawFrame(g, bonusBoxX + 190, bonusBoxY + 57, images.image, (tick4 - 24) % frameCount);
                }

                g.clearClip();
                g.setColor(colorWhite);
                // store.ints[3] is split into hours and minutes sent as one tab-joined argument
                // for the two placeholders: 135 gives 2 and 15.
                String gainText = Strings.format("\uff8c\uff9a\uff9d\uff84\uff9e\u304b\u3089 <co=254,233,1><0></co>\u6642\u9593<co=254,233,1><1></co>\u5206 \u53d6\u5f97",
                        friendData.store.ints[3].getInt() / 60 + "\t" + friendData.store.ints[3].getInt() % 60);
                MessagePanel.drawStyled(lookupFont("10,,+1"), g, gainText, bonusBoxX + 102, bonusBoxY + 5, colorWhite, 2);
                images.drawCell(g, bonusBoxX + 59, bonusBoxY + 9 + 9, 16);
                int slots = friendData.getAvailableSlots();
                game.drawNumber(g, images, 17, "", slots, "", bonusBoxX + 80 + 7, bonusBoxY + 12 + 9, 0, 2);
                images.frames[18].drawFrame(g, bonusBoxX + 98, bonusBoxY + 11 + 9, images.image, 0);
                g.setColor(colorWhite);
                // "(最大)" is added once available slots reach maxSlots.
                if (friendData.getAvailableSlots() >= friendData.maxSlots) {
                    g.drawStyledString(lookupFont("10,,+1"), Strings.localize("(最大)"), bonusBoxX + 133, bonusBoxY + 12 + 9, 1);
                }
            }

            // Buttons appear from tick 24, the tick at which updateState starts taking input.
            if (tick4 >= 24) {
                g.setColor(colorWhite);
                int[] leftBtn = drawButton(g, Strings.localize("受け取る"), bonusBoxX + 67, bonusBoxY + 37, 2, cursor == 0, 10, cursor == 0);
                MainScene.addTouchArea(g, 3, leftBtn[0], leftBtn[1], leftBtn[2], leftBtn[3], 131072, TargetConfig.acquire().setRect(20, 10, 15, 15));
                int[] rightBtn = drawButton(g, Strings.localize("また次回"), bonusBoxX + 139, bonusBoxY + 37, 2, cursor == 1, 10, cursor == 1);
                MainScene.addTouchArea(g, 3, rightBtn[0], rightBtn[1], rightBtn[2], rightBtn[3], 131073, TargetConfig.acquire().setRect(10, 20, 15, 15));
            }
        } else if (state == 13) {
            // Reward report; friendCount here is the slot count captured when the offer was
            // accepted, and the timing matches state 7 with the close marker from tick 50.
            if (hasProgress) {
                g.setBlendMode(1, 48, 207);
                g.setColor(Graphics.rgb(0, 0, 0));
                int originX = g.getOriginX();
                int originY = g.getOriginY();
                g.setOrigin(0, 0);
                g.fillRect(MapScreen.viewX, MapScreen.viewY, MapScreen.viewW, MapScreen.viewH);
                g.setOrigin(originX, originY);
                g.setBlendMode(0, 255, 0);
            }

            int[] infoLayout = layoutText(g, 214, 118, Strings.localize("報告"), 6, 4, 7, 4);
            images.frames[5].drawFrame(g, infoLayout[9] + 4, infoLayout[6] + 6, images.image, 0);
            int infoIconX = infoLayout[9] + 46;
            int infoIconY = infoLayout[6] + 70;
            int frameBase = tick4 >= 30 ? tick4 : 0;
            int frameCount = images.frames[7].frameCount();
            images.frames[7].drawFrame(g, infoIconX, infoIconY, images.image, frameBase % frameCount);
            int infoBadgeX = infoLayout[9] + 14;
            int infoBadgeY = infoLayout[6] + 15;
            images.drawCell(g, infoBadgeX, infoBadgeY, 16);
            // The ticket count is drawn centered on its position (flag 2).
            drawNumber(g, 17, (long) friendCount, infoBadgeX + 21 + 7, infoBadgeY + 3, 0, 2);
            images.frames[18].drawFrame(g, infoBadgeX + 39, infoBadgeY + 3, images.image, 0);
            if (tick4 >= 30 && tick4 < 46) {
                int badgeFrame = (tick4 - 30) / 4;
                images.frames[4].drawFrame(g, infoBadgeX + 8, infoBadgeY + 8, images.image, badgeFrame);
                if (tick4 == 30) {
                    game.playSound(21);
                }
            }

            images.frames[3].drawFrame(g, infoLayout[9] + 94, infoLayout[6] + 13, images.image, 0);
            g.setColor(colorSkyBlue);
            g.drawStyledString(lookupFont("10,,+1"), Strings.localize("\uff8c\uff9a\uff9d\uff84\uff9e\uff8e\uff9e\uff70\uff85\uff7dGET"), infoLayout[9] + 120, infoLayout[6] + 19, 1);
            int infoBarY = infoLayout[6] + 41;
            int clipHeight = tick4;
            int barWidth = 240 - infoBarY;
            if (tick4 > barWidth) {
                clipHeight = barWidth;
            }

            g.setClip(0.0F, infoBarY, 240.0F, clipHeight);
            String infoAccText = Strings.localize("<co=0070FF>チケット<0>枚</co><br>入手できました。");
            infoAccText = TextUtil.fillPlaceholders(infoAccText, String.valueOf(friendCount));
            MessagePanel.drawWrapped(g, infoAccText, infoLayout[9] + 88, infoBarY, 120.0F, 30.0F, colorBlack, 4, 2);
            g.clearClip();
            // The close marker waits for tick 50, when updateState starts to accept the close.
            if (tick4 >= 50) {
                game.item2.frames[31].draw(g, infoLayout[1] - 17, infoLayout[2] - 14, game.item2.image);
            }

            MainScene.createMenuButton(2);
        } else if (state == 14) {
            // New-friend bonus, with the same grow-in and slide timeline as state 12 but counting
            // the new records instead of stored time.
            if (hasProgress) {
                g.setBlendMode(1, 48, 207);
                g.setColor(Graphics.rgb(0, 0, 0));
                int originX = g.getOriginX();
                int originY = g.getOriginY();
                g.setOrigin(0, 0);
                g.fillRect(MapScreen.viewX, MapScreen.viewY, MapScreen.viewW, MapScreen.viewH);
                g.setOrigin(originX, originY);
                g.setBlendMode(0, 255, 0);
            }

            g.getOriginX();
            g.setOrigin(0, g.getOriginY());
            int bonusCenterX = MapScreen.viewW / 2;
            int centerY = (240 - g.getOriginY()) / 2;
            int boxWidth = MapScreen.viewW;
            boxWidth = tick4 * ((boxWidth - 60) / 4);
            if (boxWidth > MapScreen.viewW) {
                boxWidth = MapScreen.viewW;
            }

            int boxHeight = tick4 * 13;
            if (boxHeight > 66) {
                boxHeight = 66;
            }

            int bonusBoxX = 0;
            int bonusBoxY = centerY - boxHeight / 2;
            g.setBlendMode(1, 192, 63);
            drawEdges(g, 0, bonusBoxY, boxWidth, boxHeight, Graphics.rgb(241, 178, 50), Graphics.rgb(234, 215, 12), Graphics.rgb(246, 222, 12));
            g.setBlendMode(0, 255, 0);
            if (tick4 >= 8) {
                bonusBoxX = Interpolator.interpolateInt(-153, (MapScreen.viewW - 153) / 2, 8, tick4 - 8, 80);
                bonusBoxY = centerY - 39;
                drawDoubleBox(g, bonusBoxX, bonusBoxY, 153, 19, Graphics.rgb(255, 210, 25), Graphics.rgb(255, 224, 72), Graphics.rgb(255, 250, 226));
                g.setColor(colorBlack);
                g.drawString(Strings.localize("\uff8c\uff9a\uff9d\uff84\uff9e\uff8e\uff9e\uff70\uff85\uff7d"), bonusBoxX + 76, bonusBoxY + 3, 2);
            }

            if (tick4 >= 16) {
                bonusBoxX = Interpolator.interpolateInt(-204, (MapScreen.viewW - 204) / 2, 8, tick4 - 16, 80);
                bonusBoxY = centerY - 16;
                drawBox(g, bonusBoxX, bonusBoxY, 204, 54, Graphics.rgb(7, 56, 158), Graphics.rgb(206, 217, 152));
                drawGradient(g, bonusBoxX + 2, bonusBoxY + 2, 0, 0, 200, 50, 114, 142, 176, 80, 86, 155);
                g.setClip((float) (bonusBoxX + 2), (float) (bonusBoxY + 2), (float) 200, (float) 50);
                if (tick4 < 24) {
                    int frameCount = images.frames[9].frameCount();
                    images.frames[11].drawFrame(g, bonusBoxX + 16, bonusBoxY + 57, images.image, tick4 % frameCount);
                    images.frames[8].drawFrame(g, bonusBoxX + 190, bonusBoxY + 57, images.image, tick4 % frameCount);
                } else {
                    int frameCount = images.frames[13].frameCount();
                    images.frames[15].drawFrame(g, bonusBoxX + 16, bonusBoxY + 57, images.image, (tick4 - 24) % frameCount);
                    images.frames[12].drawFrame(g, bonusBoxX + 190, bonusBoxY + 57, images.image, (tick4 - 24) % frameCount);
                }

                g.clearClip();
                g.setColor(colorWhite);
                String bonusFriendText = Strings.format("フレンドが<co=254,233,1><0>人</co>増えました!", String.valueOf(friendData.newRecords.size()));
                MessagePanel.drawRich(g, bonusFriendText, bonusBoxX + 102, bonusBoxY + 5, colorWhite, 2);
                images.drawCell(g, bonusBoxX + 59, bonusBoxY + 9 + 9, 16);
                // The total shown is defaultMode times the number of new friends, matching the
                // state 15 forms that each send defaultMode: 3 friends at 2 give 6.
                drawNumber(g, 17, (long) (friendData.defaultMode * friendData.newRecords.size()), bonusBoxX + 80 + 7, bonusBoxY + 12 + 9, 0, 2);
                images.frames[18].drawFrame(g, bonusBoxX + 98, bonusBoxY + 11 + 9, images.image, 0);
            }

            if (tick4 >= 24) {
                g.setColor(colorWhite);
                int[] acceptBtn2 = drawButton(g, Strings.localize("受け取る"), bonusBoxX + 67, bonusBoxY + 37, 2, cursor == 0, 10, cursor == 0);
                MainScene.addTouchArea(g, 3, acceptBtn2[0], acceptBtn2[1], acceptBtn2[2], acceptBtn2[3], 131072, TargetConfig.acquire().setRect(20, 10, 15, 15));
                int[] skipBtn2 = drawButton(g, Strings.localize("また次回"), bonusBoxX + 139, bonusBoxY + 37, 2, cursor == 1, 10, cursor == 1);
                MainScene.addTouchArea(g, 3, skipBtn2[0], skipBtn2[1], skipBtn2[2], skipBtn2[3], 131073, TargetConfig.acquire().setRect(10, 20, 15, 15));
                // The extra banner under the buttons appears together with them from tick 24.
                drawBanner(g, bonusBoxX - 5, bonusBoxY + 59, 214);
                g.setColor(GameManager.highlightColor);
                g.drawText("\u6700\u592710\u4eba\u5206\uff8c\uff9a\uff9d\uff84\uff9e\uff8e\uff9e\uff70\uff85\uff7d\u304c\u3082\u3089\u3048\u307e\u3059", bonusBoxX - 5 + 12, bonusBoxY + 59 + 4);
            }
        } else if (state == 15) {
            if (hasProgress) {
                g.setBlendMode(1, 48, 207);
                g.setColor(Graphics.rgb(0, 0, 0));
                int originX = g.getOriginX();
                int originY = g.getOriginY();
                g.setOrigin(0, 0);
                g.fillRect(MapScreen.viewX, MapScreen.viewY, MapScreen.viewW, MapScreen.viewH);
                g.setOrigin(originX, originY);
                g.setBlendMode(0, 255, 0);
            }

            // Per-friend reward report, with the same layout and timing as state 13, defaultMode
            // as the count and targetFriend's name in the message.
            int[] bonusLayout = layoutText(g, 214, 118, Strings.localize("報告"), 6, 4, 7, 4);
            images.frames[5].drawFrame(g, bonusLayout[9] + 4, bonusLayout[6] + 6, images.image, 0);
            int iconX = bonusLayout[9] + 46;
            int iconY = bonusLayout[6] + 70;
            int frameBase = tick4 >= 30 ? tick4 : 0;
            int frameCount = images.frames[7].frameCount();
            images.frames[7].drawFrame(g, iconX, iconY, images.image, frameBase % frameCount);
            int badgeX = bonusLayout[9] + 14;
            int badgeY = bonusLayout[6] + 15;
            images.drawCell(g, badgeX, badgeY, 16);
            drawNumber(g, 17, (long) friendData.defaultMode, badgeX + 21 + 7, badgeY + 3, 0, 2);
            images.frames[18].drawFrame(g, badgeX + 39, badgeY + 3, images.image, 0);
            if (tick4 >= 30 && tick4 < 46) {
                int badgeFrame = (tick4 - 30) / 4;
                images.frames[4].drawFrame(g, badgeX + 8, badgeY + 8, images.image, badgeFrame);
                if (tick4 == 30) {
                    game.playSound(21);
                }
            }

            images.frames[3].drawFrame(g, bonusLayout[9] + 94, bonusLayout[6] + 13, images.image, 0);
            g.setColor(colorSkyBlue);
            g.drawStyledString(lookupFont("10,,+1"), Strings.localize("\uff8c\uff9a\uff9d\uff84\uff9e\uff8e\uff9e\uff70\uff85\uff7dGET"), bonusLayout[9] + 120, bonusLayout[6] + 19, 1);
            int barY = bonusLayout[6] + 41;
            int clipHeight = tick4;
            int barLimit = 240 - barY;
            if (tick4 > barLimit) {
                clipHeight = barLimit;
            }

            g.setClip(0.0F, barY, 240.0F, clipHeight);
            String becameFriendText = Strings.localize("<co=0,128,255><0></co>\u3055\u3093\u304c<br>\uff8c\uff9a\uff9d\uff84\uff9e\u306b\u306a\u308a\u307e\u3057\u305f!");
            becameFriendText = TextUtil.fillPlaceholders(becameFriendText, ProtectedString.stringOf(targetFriend.nickname));
            MessagePanel.drawWrapped(g, becameFriendText, bonusLayout[9] + 88, barY, 120.0F, 30.0F, colorBlack, 4, isPhone() ? 1 : 2);
            g.clearClip();
            if (tick4 >= 50) {
                game.item2.frames[31].draw(g, bonusLayout[1] - 17, bonusLayout[2] - 14, game.item2.image);
            }

            MainScene.createMenuButton(2);
        }

    }

    /**
     * Runs updateState and then, in finally so it also happens after an early return or an
     * exception, shows blank labels while a task runs or this state's focusTable labels while
     * needsRedraw is set.
     */
    @Override
    public boolean handleInput() throws Exception {
        try {
            return updateState();
        } finally {
            if (worker != null) {
                showDialog(GameManager.labels[0], GameManager.labels[0]);
            } else if (needsRedraw) {
                showDialog(GameManager.labels[focusTable[state][0]], GameManager.labels[focusTable[state][1]]);
            }

        }
    }

    /**
     * Maps a setting key to this screen's selection fields. Keys are masked with -65536 to keep
     * the top 16 bits, so touch ID 131073 reads as 131072 (cursor), 65536001 as 65536000
     * (subChoice) and 1507328 stays buttonIndex; other keys go to the base class.
     */
    @Override
    public int settingValue(int key, int param) {
        key &= -65536;
        int value;
        switch (key) {
            case 65536000:
                value = subChoice;
                break;
            case 131072:
                value = cursor;
                break;
            case 1507328:
                value = buttonIndex;
                break;
            default:
                value = super.settingValue(key, param);
        }

        return value;
    }

    /**
     * Relative label for a friend's time value: elapsedText with baseTime as the end and the given
     * value as the start.
     */
    public String formatTime(long hours) {
        return elapsedText(baseTime, hours);
    }

    @Override
    public boolean isFinished() {
        return super.isFinished();
    }

    /**
     * Builds the prompt against the current friendData, which update refreshes, so update must
     * have run first.
     */
    public Scene buildDialog(String title, String message) {
        FriendManagerBase data = friendData;
        return buildPrompt(title, message, data);
    }

    /**
     * Write side of settingValue, with the same masked keys mapped to the same fields.
     */
    @Override
    public void applySetting(int key, int value) {
        key &= -65536;
        switch (key) {
            case 65536000:
                subChoice = value;
                break;
            case 131072:
                // For example, value 6 on the list gives subChoice 1 with cursor 5, focusing the
                // share-ID button.
                cursor = value;
                // On the list screen values from 5 on select the bottom buttons
                if (state == 2 && value >= 5) {
                    subChoice = value - 5;
                    cursor = 5;
                }
                break;
            case 1507328:
                buttonIndex = value;
                break;
            default:
                super.applySetting(key, value);
        }

    }

    /**
     * Calls the base method, ignores its result and always reports true.
     */
    @Override
    public boolean isPaused() {
        super.isPaused();
        return true;
    }

    /**
     * With null text and detail, buildPrompt uses its built-in message with <friend_max> filled in
     * and no placeholder substitution from detail.
     */
    public Scene buildDefaultDialog() {
        return buildDialog(null, null);
    }

    /**
     * Sets the two soft-key labels from GameManager.labels; updateState and updateList call it
     * with focusTable rows or fixed indices.
     */
    @Override
    public void setFocus(int endLabel, int startLabel) {
        showDialog(GameManager.labels[endLabel], GameManager.labels[startLabel]);
    }

    /**
     * Debug name with the state number appended, such as FriendForm:2 for the list.
     */
    @Override
    public String toString() {
        return "FriendForm:" + state;
    }

}
