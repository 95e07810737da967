/*
 * Base screen type for the game's menus and dialogs, providing number and text formatting,
 * short-lived style descriptors, and draw helpers that paint sprites and register touch buttons
 * through MainScene. update() fills the per-frame references to the game, canvas, screen stack and
 * input scene, and most drawing helpers depend on them, so it has to run before they are used.
 * Draw calls can also be recorded with the queue methods and replayed in order by flushCommands;
 * clearCommands is the only thing that empties that list. settingValue and applySetting read and
 * write runtime and save values, selected by the upper 16 bits of the key that packCode builds.
 */
package app.save;

import java.util.Vector;

import app.game2.GameManager;
import ralrarex.android.gesture.GestureAction;
import ralrarex.android.gesture.TargetConfig;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.LocaleStrings;
import ralrarex.android.util.TextUtil;
import ralrarex.app.config.AppConfig;
import base.util.MathUtil;
import app.scene.GameSurface;
import app.scene.MainScene;
import app.scene.SoftKeyBar;
import app.scene.SpriteEffect;

public class BaseScreen extends Scene {
   /**
    * Advanced once per paint and kept below Integer.MAX_VALUE, so it is never negative. The arrow
    * helpers derive their animation from it: frameCounter / 20 % 2 flips between 0 and 1 every 20
    * frames, and frameCounter / 12 % 3 steps through 0, 1, 2 every 12 frames.
    */
   protected int frameCounter;
   protected int tick = 0;
   /**
    * Holds the {buttonId, index} that drawSlot saw pressed on an earlier frame. -1 in both slots
    * means no press is being tracked.
    */
   private int[] pressedButton = new int[]{-1, -1};
   /**
    * Static and shared by every screen. update() reassigns it from GameManager.getInstance(), and
    * helpers that read game.uiSprites or game.mapView need that to have happened first.
    */
   protected static GameManager game;
   protected static GameManager GameState = GameManager.getInstance();
   public Dialog nextScreen;
   /**
    * update() resets it to -1 each frame. enterState sets it just before goBack.
    */
   public int pendingAction;
   protected IApplication app;
   protected Canvas canvas;
   protected AppSession screenStack;
   protected MainScene input;
   public boolean needsRefresh = false;
   protected SoftKeyBar pointerState;
   protected int focusX = 0;
   protected int focusY = 0;
   /**
    * Deferred draw commands kept in insertion order. Each entry is an Object[] whose first element
    * is an int[1] holding the type code that flushCommands dispatches on.
    */
   private Vector<Object[]> commands = new Vector<>();
   public int offsetX;
   public int offsetY;
   /**
    * Allocated lazily by layoutTextFull and then reused, so every caller gets back the same array
    * and the next layout call overwrites it.
    */
   protected int[] rectBuffer;
   /**
    * The vertical offset that drawBackdrop(g, width, height) passes to drawPanel.
    */
   protected static int defaultOffset = 0;
   protected boolean hidden = false;
   protected BaseScreen parent = null;
   /**
    * Set by drawAudioToggle only after a side has been held for 10 frames, and cleared again at
    * the start of every call. Readers see only the result of the latest frame.
    */
   protected boolean repeatLeft;
   protected boolean repeatRight;
   /**
    * Static result array of drawListPaged, shared across calls and screens, holding {panelX,
    * panelY, width, height}.
    */
   private static int[] menuBounds = new int[4];
   /**
    * Row 1 gives the 20, 20, 10, 10 touch margins used by default. Row 0 gives zero margins and is
    * chosen by variant 1 in drawStyled's kind-3 branch.
    */
   private static final int[][] insetTable = new int[][]{{0, 0, 0, 0}, {20, 20, 10, 10}};
   /**
    * Static return value of drawStyled. It is overwritten on every call, so callers must read or
    * copy it before drawing the next styled rect.
    */
   private static int[] clipBounds = new int[4];
   // Shared style buffer: {button kind, id, mode, variant}
   private static int[] styleParams = new int[4];

   protected BaseScreen(int sceneId) {
      super(sceneId);
   }

   /**
    * Returns true when LocaleStrings reports a Japanese locale. Callers use it as a layout switch.
    */
   protected static boolean isPhone() {
      return LocaleStrings.isJapanese();
   }

   protected static int[] zeroStyle() {
      return plainStyle(0);
   }

   protected static String formatNumber(long value) {
      return formatNumber(value, true);
   }

   /**
    * Works on the absolute value's digits from right to left and puts a comma before every third
    * digit counted from the right. For example 1234567 gives "1,234,567", -1234 gives "-1,234",
    * and 999 stays "999". With grouped false the plain digits are returned, and the sign is added
    * back last in both cases.
    */
   public static String formatNumber(long value, boolean grouped) {
      boolean negative = value < 0L;
      String digits = String.valueOf(Math.abs(value));
      String result;
      if(grouped) {
         result = "";
         int count = 0;

         for(int i = digits.length() - 1; i >= 0; --i) {
            if(count > 0 && count % 3 == 0) {
               result = "," + result;
            }

            result = digits.charAt(i) + result;
            ++count;
         }
      } else {
         result = digits;
      }

      if(negative) {
         result = "-" + result;
      }

      return result;
   }

   public static String appendNumber(String suffix, long value) {
      return appendNumber(suffix, value, true);
   }

   /**
    * A suffix equal to a single backslash goes in front of the number; any other suffix follows
    * it. For example ("\\", 1500) gives "\1,500", and (" pts", 1500) gives "1,500 pts".
    */
   public static String appendNumber(String suffix, long value, boolean grouped) {
      return suffix.equals("\\")?"\\" + (grouped?formatNumber(value):String.valueOf(value)):(grouped?formatNumber(value):String.valueOf(value)) + suffix;
   }

   public static String joinText(String text, String arg) {
      return TextUtil.fillPlaceholders(text, arg);
   }

   // Stores a deferred draw command; element 0 holds the command type
   private void queueCommand(int type, Object... args) {
      Object[] command = new Object[args.length + 1];
      command[0] = new int[]{type};
      int i = 1;

      while(i < command.length) {
         command[i] = args[i - 1];
         ++i;
      }

      this.commands.add(command);
   }

   /**
    * Resets the translation to the origin so that the dim layer covers the whole scene. The
    * finally block restores the caller's translation even if filling fails.
    */
   protected static void drawBackdrop(Graphics g, int alpha) {
      MainScene mainScene = MainScene.getInstance();
      int translateX = g.getTranslateX();
      int translateY = g.getTranslateY();
      g.setTranslate(0, 0);

      try {
         MathUtil.fillAlpha(g, MathUtil.rgb(0, 0, 0), 0, 0, mainScene.getWidthPercent(), mainScene.getHeightPercent(), alpha);
      } finally {
         g.setTranslate(translateX, translateY);
      }

   }

   protected static void drawBackdrop(Graphics g, int width, int height) {
      drawPanel(g, width, height, defaultOffset);
   }

   public static void drawIcon(Graphics g, int x, int y, int frame) {
      MathUtil.drawSpriteFrame(g, game.cursorSprite, 5, x, y, frame);
   }

   protected static void drawLabel(Graphics g, boolean selected, String text, int x, int y, int anchor) {
      drawLabel(g, selected, text, x, y, anchor, GameManager.labelColor);
   }

   /**
    * A selected label is drawn in orange with a white outline after its placeholders are filled
    * with an empty argument. An unselected label is drawn as given, in the supplied color, with no
    * placeholder pass.
    */
   protected static void drawLabel(Graphics g, boolean selected, String text, int x, int y, int anchor, int color) {
      if(selected) {
         g.setColor(200, 119, 41);
         g.drawOutlinedString(TextUtil.fillPlaceholders(text, ""), x, y, Graphics.rgb(255, 255, 255), anchor);
      } else {
         g.setColor(color);
         g.drawString(text, x, y, anchor);
      }

   }

   protected static int[] solidStyle(int id, byte mode) {
      return solidStyle(id, mode, (byte)0);
   }

   /**
    * Builds a kind-3 descriptor in the shared styleParams array. Each builder overwrites that
    * array, so a result must be used or copied before the next builder is called. solidStyle(7, 1)
    * yields {3, 7, 1, 0}.
    */
   protected static int[] solidStyle(int id, byte mode, byte variant) {
      styleParams[0] = 3;
      styleParams[1] = id;
      styleParams[2] = mode;
      styleParams[3] = variant;
      return styleParams;
   }

   public static String formatCurrency(long value) {
      return formatCurrency(value, true);
   }

   public static String formatCurrency(long value, boolean grouped) {
      return appendNumber("\uff27", value, grouped);
   }

   public static String localize(String text) {
      return LocaleStrings.convertStringDefault(text);
   }

   /**
    * Centers the panel in the scene and leaves the translation set to the panel's top-left corner,
    * which drawListPaged reads back. For a 240-wide scene and width 132, left is (240 - 132) / 2 =
    * 54. The panel has two border rings, an 18-pixel gradient header at y = 2, a body fill from y
    * = 20, and an inner area inset 16 pixels on each side.
    */
   protected static void drawPanel(Graphics g, int width, int height, int offsetY) {
      MainScene mainScene = MainScene.getInstance();
      int left = (mainScene.getWidthPercent() - width) / 2;
      int top = (mainScene.getHeightPercent() - height) / 2 + offsetY;
      g.setTranslate(left, top);
      g.setColor(206, 233, 255);
      g.drawRect(0.0F, 0.0F, width - 1, height - 1);
      g.setColor(93, 152, 214);
      g.drawRect(1.0F, 1.0F, width - 2 - 1, height - 2 - 1);
      MathUtil.drawGradientBox(g, 2, 2, width - 4, 18, MathUtil.rgb(72, 94, 255), MathUtil.rgb(144, 156, 255), 1);
      g.setColor(206, 233, 255);
      g.fillRect(2.0F, 20.0F, width - 4, height - 22);
      g.setColor(246, 247, 243);
      g.fillRect(16.0F, 21.0F, width - 32, height - 25);
   }

   protected static int[] frameStyle(int id, byte mode) {
      return frameStyle(id, mode, (byte)1);
   }

   /**
    * frameStyle defaults the variant to 1. frameStyle(5, 0) therefore gives {33, 5, 0, 1}, which
    * drawStyled turns into flag 16 with margins of 20, 20, 10, 10.
    */
   protected static int[] frameStyle(int id, byte mode, byte variant) {
      styleParams[0] = 33;
      styleParams[1] = id;
      styleParams[2] = mode;
      styleParams[3] = variant;
      return styleParams;
   }

   public static String joinLocalized(String text, String arg) {
      return joinText(LocaleStrings.convertStringDefault(text), arg);
   }

   /**
    * Unlike the other builders, this one stores the mode in slot 3 and the variant in slot 2.
    * plainStyle(id) gives {4, id, 0, 0}, which means flag 256 and the wider margins.
    */
   public static int[] iconStyle(int id, byte mode) {
      styleParams[0] = 4;
      styleParams[1] = id;
      styleParams[2] = 0;
      styleParams[3] = mode;
      return styleParams;
   }

   public static int[] iconStyle(int id, byte mode, byte variant) {
      styleParams[0] = 4;
      styleParams[1] = id;
      styleParams[2] = variant;
      styleParams[3] = mode;
      return styleParams;
   }

   /**
    * Writes only slots 0 to 2, so slot 3 keeps whatever an earlier builder left there. drawStyled
    * reads only slots 1 and 2 for this kind.
    */
   protected static int[] textStyle(int id, byte mode) {
      styleParams[0] = 11;
      styleParams[1] = id;
      styleParams[2] = mode;
      return styleParams;
   }

   protected static int[] barStyle(int id, byte mode) {
      styleParams[0] = 29;
      styleParams[1] = id;
      styleParams[2] = mode;
      return styleParams;
   }

   protected static void drawOverlay(Graphics g) {
      drawBackdrop(g, 128);
   }

   protected static int[] gaugeStyle(int id, byte mode) {
      styleParams[0] = 31;
      styleParams[1] = id;
      styleParams[2] = mode;
      return styleParams;
   }

   public static int padded(int value) {
      return value + 4;
   }

   protected static int[] outlineStyle(int id) {
      return solidStyle(id, (byte)0, (byte)1);
   }

   public static int[] plainStyle(int id) {
      return iconStyle(id, (byte)0);
   }

   protected static int[] progressStyle(int id) {
      return barStyle(id, (byte)1);
   }

   protected static int[] highlightStyle(int id) {
      return gaugeStyle(id, (byte)1);
   }

   /**
    * When the top of the screen stack is a MapScreen, marks the map view dirty so it gets redrawn
    * after resuming.
    */
   @Override
   public void onPause() {
      if(this.screenStack != null && this.screenStack.peek(0) instanceof MapScreen) {
         if(game.mapView != null) {
            game.mapView.dirty = true;
         }
      }

   }

   protected boolean isOnTop() {
      return game.isTopScreen(this);
   }

   public void clearCommands() {
      this.commands.removeAllElements();
   }

   /**
    * Records a type-1 command. flushCommands replays it as MainScene.createPaddedButton with the
    * same six values.
    */
   public void queueRect(int buttonId, int x, int y, int width, int height, int index) {
      this.queueCommand(1, new Object[]{new int[]{buttonId, x, y, width, height, index}});
   }

   public void queueQuad(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
      this.queueCommand(2, new Object[]{new int[]{x1, y1, x2, y2, x3, y3, x4, y4}});
   }

   /**
    * The style is copied here because the builders return the shared styleParams array. Without
    * the copy, a later builder call would change the queued command before it is flushed.
    */
   public void queueRectArray(int x, int y, int width, int height, int[] style) {
      int[] styleCopy = new int[style.length];
      System.arraycopy(style, 0, styleCopy, 0, styleCopy.length);
      this.queueCommand(4, new Object[]{new int[]{x, y, width, height}, styleCopy});
   }

   public void queueText(String text, int x, int y, int anchor, int color) {
      this.queueLabel(text, x, y, anchor, color, -1, (int[])null);
   }

   public void queueTextOffset(String text, int x, int y, int anchor, int color, int fontSize) {
      this.queueLabel(text, x, y, anchor, color, fontSize, (int[])null);
   }

   public void queueTextAligned(String text, int x, int y, int anchor, int color, int outlineColor, int fontSize) {
      this.queueTextStyled(text, x, y, anchor, color, outlineColor, fontSize, (int[])null);
   }

   /**
    * Copies the clip when one is given and stores it with text, position, anchor, fill color,
    * outline color and font size as a type-5 command.
    */
   public void queueTextStyled(String text, int x, int y, int anchor, int color, int outlineColor, int fontSize, int[] clip) {
      int[] clipCopy = null;
      if(clip != null) {
         clipCopy = new int[clip.length];
         System.arraycopy(clip, 0, clipCopy, 0, clipCopy.length);
      }

      this.queueCommand(5, new Object[]{text, new int[]{x, y, anchor, color, outlineColor, fontSize}, clipCopy});
   }

   /**
    * Stores the clip array as given, without copying it. Any change the caller makes to that array
    * before the flush shows up in the replayed text. A fontSize of -1 keeps the current font size.
    */
   public void queueLabel(String text, int x, int y, int anchor, int color, int fontSize, int[] clip) {
      this.queueCommand(0, new Object[]{text, new int[]{x, y, anchor, color, fontSize}, clip});
   }

   /**
    * Copies the spans and stores a type-9 command, which MathUtil.drawTextSpan replays using x, y
    * and width.
    */
   public void queueTextSpan(String text, int x, int y, int width, int[] spans) {
      int[] spansCopy = new int[spans.length];
      System.arraycopy(spans, 0, spansCopy, 0, spansCopy.length);
      this.queueCommand(9, new Object[]{text, new int[]{x, y, width}, spansCopy});
   }

   @Override
   public void paint(Graphics g) {
      // The modulo keeps the counter from wrapping to a negative value, which would break the % 2
      // and % 3 animation phases. The graphics state is reset only when a context is supplied.
      this.frameCounter = (this.frameCounter + 1) % Integer.MAX_VALUE;
      if(g != null) {
         g.reset();
         g.setTranslate(0, 0);
      }

   }

   public void drawCell(Graphics g, int cell, int x, int y, int index) {
      this.drawSlot(g, 4, cell, x, y, index);
   }

   /**
    * Draws the slot and registers its button every frame. A press records the button and index. A
    * frame where that same button is no longer pressed counts as the release, and it starts the
    * sprite effect once at the frame's offset plus the current translation.
    */
   public void drawSlot(Graphics g, int buttonId, int cell, int x, int y, int index) {
      boolean pressed = this.input.isPressed(buttonId, index);
      int[] bounds = game.slotBounds(g, cell, x, y, pressed);
      MainScene.createPaddedButton(g, buttonId, bounds[0], bounds[1], bounds[2], bounds[3], index);
      if(!pressed && this.pressedButton[0] == buttonId && this.pressedButton[1] == index) {
         // Released: spawn the press effect once
         this.pressedButton[0] = -1;
         this.pressedButton[1] = -1;
         int[] frame = game.uiSprites.anims[51].frame(1, 0);
         SpriteEffect effect = this.input.createEffect(0, frame[6] + x + g.getTranslateX(), frame[7] + y + g.getTranslateY(), -1, null);
         // The shift equals the effect frame's width and height scaled by this cell's offset
         // entry. For example, an entry of {1, 0} moves the effect one frame-width horizontally.
         int shiftX = frame[4] * GameManager.cellOffsets[cell][0];
         int shiftY = frame[5] * GameManager.cellOffsets[cell][1];
         effect.data = new Object[]{game.uiSprites.images[frame[1]], new float[]{(float)frame[4], (float)frame[5], (float)shiftX, (float)shiftY, (float)frame[4], (float)frame[5]}};
      } else if(pressed && (this.pressedButton[0] != buttonId || this.pressedButton[1] != index)) {
         this.pressedButton[0] = buttonId;
         this.pressedButton[1] = index;
      }

   }

   protected void drawTextLine(Graphics g, int width, int height, int x, int y, String title) {
      this.drawTextFull(g, width, height, x, y, title, 0, 0, true, false, true);
   }

   protected void drawTextLine(Graphics g, int width, int height, int x, int y, String title, int page, int pageCount) {
      this.drawTextFull(g, width, height, x, y, title, page, pageCount, true, false, true);
   }

   protected void drawTextLine(Graphics g, int width, int height, int x, int y, String title, int page, int pageCount, boolean framed) {
      this.drawTextFull(g, width, height, x, y, title, page, pageCount, framed, false, true);
   }

   /**
    * With more than one page, the title gets a 1-based counter, so page 1 of 5 reads "Title 2/5".
    * Page arrows with keys 16 and 18 are added only when this screen is on top and the caption is
    * interactive.
    */
   protected void drawTextFull(Graphics g, int width, int height, int x, int y, String title, int page, int pageCount, boolean framed, boolean compact, boolean interactive) {
      if(1 < pageCount) {
         title = title + " " + (page + 1) + "/" + pageCount;
      }

      int[] titleBounds = game.drawCaption(g, width, height, x + this.offsetX, y + this.offsetY, title, framed, compact, interactive);
      if(game.isTopScreen(this) && interactive) {
         if(1 < pageCount) {
            // The arrows bob by one pixel every 20 frames, and the right one mirrors the left from
            // the right edge.
            MainScene.createItemButton(g, 1, 18 + this.frameCounter / 20 % 2, titleBounds[1] + 13 - 3, game.uiSprites.anims[11], 0, 16);
            MainScene.createItemButton(g, 1, width - 19 - this.frameCounter / 20 % 2, titleBounds[1] + 13 - 3, game.uiSprites.anims[11], 1, 18);
         }
      }

   }

   protected void drawTextLocked(Graphics g, int width, int height, int x, int y, String text, int style, boolean framed) {
      game.drawLockedCaption(g, width, height, x + this.offsetX, y + this.offsetY, text, style, framed);
   }

   /**
    * A pressed badge is drawn fully. A blinking badge fades along a sine wave with a 30-tick
    * period, with alpha clamped to 1..140. For example, phase 7 gives 80 * sin(84°) + 80 ≈ 159,
    * which is clamped to 140. A tap starts the frame's effect regardless of blink.
    */
   public void drawSlotBadge(Graphics g, int x, int y, int frame, int index, boolean blink, int time) {
      if(this.input.isPressed(30, index)) {
         game.slotSprites.draw(g, x, y, 7, frame);
      } else if(blink) {
         int phase = time % 30;
         int alpha = (int)(80.0F * MathUtil.sinDeg(phase * 12)) + 80;
         if(140 < alpha) {
            alpha = 140;
         }

         if(alpha < 1) {
            alpha = 1;
         }

         MathUtil.setAlpha(g, alpha);
         game.slotSprites.draw(g, x, y, 7, frame);
         MathUtil.resetAlpha(g);
      }

      if(this.input.isTapped(index)) {
         int[] frameData = game.slotSprites.anims[7].frame(frame, 0);
         SpriteEffect effect = this.input.createEffect(0, frameData[6] + x + g.getTranslateX(), frameData[7] + y + g.getTranslateY(), -1, null);
         effect.data = new Object[]{game.slotSprites.images[frameData[1]], new float[]{(float)frameData[4], (float)frameData[5], (float)frameData[2], (float)frameData[3], (float)frameData[4], (float)frameData[5]}};
      }

   }

   /**
    * The arrows move outward by 0, 1 or 2 pixels on a 12-frame step. Touchable arrows are buttons
    * with keys 16 and 18 in group 23, and otherwise they are plain sprites.
    */
   public void drawArrows(Graphics g, int x, int y, int width, boolean touchable) {
      if(touchable) {
         MainScene.createItemButton(g, 23, x - this.frameCounter / 12 % 3, y, game.uiSprites.anims[11], 0, 16);
         MainScene.createItemButton(g, 23, x + width + this.frameCounter / 12 % 3 - 2, y, game.uiSprites.anims[11], 1, 18);
      } else {
         game.uiSprites.draw(g, x - this.frameCounter / 12 % 3, y, 11, 0);
         game.uiSprites.draw(g, x + width + this.frameCounter / 12 % 3, y, 11, 1);
      }

   }

   /**
    * Draws nothing right away. It queues the text with the current graphics color, which is
    * captured now, for flushCommands to replay later.
    */
   public void drawButton(Graphics g, String text, int x, int y, int anchor) {
      this.queueLabel(text, x, y, anchor, g.getColor(), -1, (int[])null);
   }

   /**
    * The text is centered on frame 0's size, and the button area uses that frame's offset and
    * size. A tap starts the effect built from frame 1 of the same animation.
    */
   public void drawButtonSelected(Graphics g, String text, int x, int y, int spriteId, int index) {
      int[] frame = game.uiSprites.anims[spriteId].frame(0, 0);
      boolean pressed = this.input.isPressed(30, index);
      game.uiSprites.draw(g, x, y, spriteId, pressed?1:0);
      if(text.length() > 0) {
         g.setColor(255, 255, 255);
         g.drawOutlinedString(text, frame[4] / 2 + x, frame[5] / 2 + y, Graphics.rgb(66, 144, 215), 34);
      }

      MainScene.createPaddedButton(g, 30, x + frame[6], y + frame[7], frame[4], frame[5], index);
      if(this.input.isTapped(index)) {
         int[] effectFrame = game.uiSprites.anims[spriteId].frame(1, 0);
         SpriteEffect effect = this.input.createEffect(0, x + effectFrame[6] + g.getTranslateX(), y + effectFrame[7] + g.getTranslateY(), -1, null);
         effect.data = new Object[]{game.uiSprites.images[effectFrame[1]], new float[]{(float)effectFrame[4], (float)effectFrame[5], (float)effectFrame[2], (float)effectFrame[3], (float)effectFrame[4], (float)effectFrame[5]}};
      }

   }

   /**
    * Registers the button only on the part of the rect that MathUtil.visibleRect reports as
    * visible, and skips it when that result is null. The selection tint and cursor are drawn over
    * the full rect.
    */
   protected void drawFrameBox(Graphics g, boolean selected, int x, int y, int width, int height, boolean showCursor, int[] style) {
      int[] visible = MathUtil.visibleRect(g, x, y, width, height);
      if(visible != null) {
         this.drawStyled(g, visible[0], visible[1], visible[2], visible[3], style);
      }

      if(selected) {
         g.setColor(GameManager.selectionColor);
         g.fillRect(x, y, width, height);
         if(showCursor) {
            game.uiSprites.draw(g, x + width + 3, height / 2 + y, 2);
         }
      }

   }

   protected void drawFrameBox(Graphics g, boolean selected, int x, int y, int width, int height, int[] style) {
      this.drawFrameBox(g, selected, x, y, width, height, true, style);
   }

   public void drawStyledFromArray(int[] rect, int[] style) {
      this.queueRectArray(rect[0], rect[1], rect[2], rect[3], style);
   }

   @Override
   public boolean update() throws Exception {
      this.app = IApplication.getCurrentApp();
      game = GameManager.getInstance();
      this.canvas = Canvas.getInstance();
      this.screenStack = AppSession.getInstance();
      this.input = GameSurface.mainScene;
      this.pointerState = GameSurface.controlPanel;
      this.pendingAction = -1;
      this.canvas.reset();
      return false;
   }

   protected boolean openNamed(String name) {
      return this.transitionTo(Dialog.create(name));
   }

   public boolean acceptsEvent(GestureAction action) {
      return true;
   }

   // style[0] selects the button kind; see the *Style builders
   public int[] drawStyled(Graphics g, int x, int y, int width, int height, int[] style) {
      clipBounds[0] = x;
      clipBounds[1] = y;
      clipBounds[2] = width;
      clipBounds[3] = height;
      if(style == null) {
         return clipBounds;
      } else {
         if(style[0] == 4) {
            int flags;
            // Kind 4: a mode of 0 in slot 2 adds flag 256, and a zero in slot 3 selects margins of
            // 20, 20, 10, 10 instead of zero margins.
            if(style[2] == 0) {
               flags = 256;
            } else {
               flags = 0;
            }

            if(style[3] == 0) {
               MainScene.createButtonWithOptions(g, 4, x, y, width, height, style[1], TargetConfig.of(flags).withMargin(20, 20, 10, 10));
            } else {
               MainScene.createButtonWithOptions(g, 4, x, y, width, height, style[1], TargetConfig.of(flags).withMargin(0, 0, 0, 0));
            }
         } else if(style[0] == 3) {
            int insetIndex = 1;
            if(style[3] == 1) {
               insetIndex = 0;
            }

            int[] insets = insetTable[insetIndex];
            if(style[2] == 0) {
               MainScene.createButtonWithOptions(g, 3, x, y, width, height, style[1], TargetConfig.of(256).withMargin(insets[0], insets[1], insets[2], insets[3]));
            } else {
               MainScene.createButtonWithOptions(g, 3, x, y, width, height, style[1], TargetConfig.create().withMargin(insets[0], insets[1], insets[2], insets[3]));
            }
         } else {
            int flags;
            // Kind 33: when both slots are nonzero, the config has margins and no flags. Otherwise
            // a mode of 0 adds 16 and a variant of 0 adds 256. For example, mode 0 with variant 0
            // gives 272.
            if(style[0] == 33) {
               if(style[2] != 0 && style[3] != 0) {
                  MainScene.createButtonWithOptions(g, 33, x, y, width, height, style[1], TargetConfig.create().withMargin(20, 20, 10, 10));
               } else {
                  int frameFlags = 0;
                  if(style[2] == 0) {
                     frameFlags = 16;
                  }

                  if(style[3] == 0) {
                     frameFlags |= 256;
                  }

                  MainScene.createButtonWithOptions(g, 33, x, y, width, height, style[1], TargetConfig.of(frameFlags).withMargin(20, 20, 10, 10));
               }
            } else if(style[0] == 11) {
               flags = 0;
               if(style[2] == 0) {
                  flags = 16;
               }

               TargetConfig config = null;
               if(flags != 0) {
                  config = TargetConfig.of(flags);
               }

               MainScene.createButtonWithOptions(g, 11, x, y, width, height, style[1], config);
            } else if(style[0] == 29) {
               flags = 0;
               if(style[2] == 0) {
                  flags = 256;
               }

               TargetConfig config = null;
               if(flags != 0) {
                  config = TargetConfig.of(flags);
               }

               MainScene.createButtonWithOptions(g, 29, x, y, width, height, style[1], config);
            } else if(style[0] == 31) {
               // Gauges are skipped while this screen or its parent is hidden. Their flags are 1
               // when active and 17 (1 | 16) otherwise.
               if(this.hidden || this.parent != null && this.parent.hidden) {
                  return clipBounds;
               }

               boolean active = true;
               if(style[2] == 0) {
                  active = false;
               }

               int mode = 1;
               if(!active) {
                  mode = 17;
               }

               MainScene.createButtonWithOptions(g, 31, x, y, width, height, style[1], TargetConfig.create().withFlags(mode));
            } else if(style[0] == 32) {
               flags = 0;
               if(style[2] == 0) {
                  flags = 16;
               }

               TargetConfig config = null;
               if(flags != 0) {
                  config = TargetConfig.of(flags);
               }

               MainScene.createButtonWithOptions(g, 32, x, y, width, height, style[1], config);
            }
         }

         return clipBounds;
      }
   }

   protected int[] layoutText(Graphics g, int width, int height, String title, int marginX, int marginTop, int marginBottom, int flags) {
      return this.layoutTextFull(g, width, height, title, marginX, marginTop, marginBottom, -1, flags, 0, -1);
   }

   protected int[] layoutTextWide(Graphics g, int width, int height, String title, int marginX, int marginTop, int marginBottom, int extraHeight, int flags) {
      return this.layoutTextFull(g, width, height, title, marginX, marginTop, marginBottom, extraHeight, flags, 0, -1);
   }

   protected int[] layoutTextPaged(Graphics g, int width, int height, String title, int marginX, int marginTop, int marginBottom, int flags, int page, int pageCount) {
      return this.layoutTextFull(g, width, height, title, marginX, marginTop, marginBottom, -1, flags, page, pageCount);
   }

   /**
    * Builds the outer and inner rects in rectBuffer and returns that shared buffer. For width 200,
    * height 100, marginX 10 and top and bottom margins of 5, the outer rect is 18..102 by 0..200
    * (size 201 x 85), and the inner rect is 23..97 by 10..190 (size 181 x 75).
    */
   protected int[] layoutTextFull(Graphics g, int width, int height, String title, int marginX, int marginTop, int marginBottom, int extraHeight, int flags, int page, int pageCount) {
      if(this.rectBuffer == null) {
         this.rectBuffer = new int[12];
      }

      MainScene.getInstance();
      if(pageCount > 1) {
         title = title + " " + (page + 1) + "/" + pageCount;
         if(!isPhone()) {
            int adjustedHeight = extraHeight + 10;
         }
      }

      if(pageCount > 1) {
         // Paged layouts always get bits 1 and 2 in their flags, whatever the caller passed.
         flags |= 3;
      }

      int[] titleBounds = game.drawTitle(g, width + 2, height, 0, 0, title, true, true);
      if(1 < pageCount) {
         MainScene.createItemButton(g, 1, 18 + this.frameCounter / 20 % 2, titleBounds[1] + 13, game.uiSprites.anims[11], 0, 16);
         MainScene.createItemButton(g, 1, width - 19 - this.frameCounter / 20 % 2, titleBounds[1] + 13, game.uiSprites.anims[11], 1, 18);
      }

      // Layout: 0-3 outer top/right/bottom/left, 4-5 outer size, 6-9 inner top/right/bottom/left, 10-11 inner size
      this.rectBuffer[0] = 18;
      this.rectBuffer[3] = 0;
      this.rectBuffer[1] = this.rectBuffer[3] + width;
      this.rectBuffer[2] = this.rectBuffer[0] + height - 16;
      this.rectBuffer[4] = this.rectBuffer[1] - this.rectBuffer[3] + 1;
      this.rectBuffer[5] = this.rectBuffer[2] - this.rectBuffer[0] + 1;
      this.rectBuffer[9] = this.rectBuffer[3] + marginX;
      this.rectBuffer[7] = this.rectBuffer[1] - marginX;
      this.rectBuffer[6] = this.rectBuffer[0] + marginTop;
      this.rectBuffer[8] = this.rectBuffer[2] - marginBottom;
      this.rectBuffer[10] = this.rectBuffer[7] - this.rectBuffer[9] + 1;
      this.rectBuffer[11] = this.rectBuffer[8] - this.rectBuffer[6] + 1;
      // The inner content frame is drawn only when BitUtil reports bit 4 set in the flags.
      if(BitUtil.isBitSet(flags, 4)) {
         game.drawContentFrame(g, this.rectBuffer[9], this.rectBuffer[6], this.rectBuffer[7], this.rectBuffer[8]);
      }

      return this.rectBuffer;
   }

   public int[] drawList(Graphics g, String title, String[] items, int selected, int baseId) {
      return this.drawListStyled(g, title, items, selected, baseId, (byte[])null, (int[])null);
   }

   public int[] drawListStyled(Graphics g, String title, String[] items, int selected, int baseId, byte[] marks, int[] adjustable) {
      return this.drawListPaged(g, title, items, selected, baseId, marks, adjustable, 0);
   }

   /**
    * Draws a modal list in screen coordinates and restores the caller's translation in finally.
    * The panel is 132 wide and 40 + 30 * items.length tall; three items give 130. Row i's box sits
    * at y = 34 + 32 * i. The returned menuBounds array is static and shared.
    */
   public int[] drawListPaged(Graphics g, String title, String[] items, int selected, int baseId, byte[] marks, int[] adjustable, int styleType) {
      int translateX = g.getTranslateX();
      int translateY = g.getTranslateY();

      try {
         g.setTranslate(0, 0);
         int width = 132;
         drawOverlay(g);
         int height = 40 + items.length * 30;
         drawBackdrop(g, width, height);
         int panelX = g.getTranslateX();
         int panelY = g.getTranslateY();
         menuBounds[0] = panelX;
         menuBounds[1] = panelY;
         menuBounds[2] = width;
         menuBounds[3] = height;
         g.setColor(255, 255, 255);
         g.drawString(title, 66.0F, 5.0F, 2);
         int i = 0;

         while(i < items.length) {
            game.cursorSprite.draw(g, 66.0F, (float)(24 + i * 32 + 3 + 2), 15);
            boolean isAdjustable = false;
            if(MathUtil.isValidIndex(adjustable, i) && adjustable[i] != 0) {
               isAdjustable = true;
            }

            if(styleType == 0) {
               // Row ids come from baseId | i. They are distinct only if the bits of baseId that
               // the row indices use are zero, for example baseId 0x100 with three rows gives
               // 0x100..0x102. Adjustable rows get no selection cursor.
               this.drawFrameBox(g, selected == i, 17, 32 + i * 32 + 2, 18 + 79, 16, isAdjustable?false:true, solidStyle(baseId | i, (byte)1));
            } else {
               this.drawFrameBox(g, selected == i, 17, 32 + i * 32 + 2, 18 + 79, 16, isAdjustable?false:true, frameStyle(baseId | i, (byte)0));
            }

            drawLabel(g, selected == i, items[i], 66, 34 + i * 32 + 2, 2, GameManager.listLabelColor);
            // A row with a mark shows the mark sprite (frame 1 when the mark is 0, frame 0
            // otherwise) instead of the arrows an adjustable row would get.
            if(MathUtil.isValidIndex(marks, i)) {
               game.cursorSprite.draw(g, 15.0F, (float)(32 + i * 32 + 2), 22, marks[i] == 0?1:0);
            } else if(isAdjustable) {
               this.drawBanner(g, 17, 32 + i * 32 + 2 + 8, 18 + 79);
            }

            ++i;
         }

         return menuBounds;
      } finally {
         g.setTranslate(translateX, translateY);
      }
   }

   public int[] drawRect(Graphics g, int[] rect, int[] style) {
      return this.drawStyled(g, rect[0], rect[1], rect[2], rect[3], style);
   }

   /**
    * Records a type-7 command. It is replayed through Dialog.drawFill.
    */
   public void queueFill(int x1, int y1, int x2, int y2, int x3, int y3) {
      this.queueCommand(7, new Object[]{new int[]{x1, y1, x2, y2, x3, y3}});
   }

   public void queueGradient(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
      this.queueCommand(3, new Object[]{new int[]{x1, y1, x2, y2, x3, y3, x4, y4}});
   }

   public void queueTextSimple(String text, int x, int y, int anchor, int color, int outlineColor) {
      this.queueTextAligned(text, x, y, anchor, color, outlineColor, -1);
   }

   /**
    * Like drawArrows, but both arrows are group-40 buttons and the key codes are chosen by the
    * caller.
    */
   public void drawSwitch(Graphics g, int x, int y, int width, int leftKey, int rightKey) {
      MainScene.createItemButton(g, 40, x - this.frameCounter / 12 % 3, y, game.uiSprites.anims[11], 0, leftKey);
      MainScene.createItemButton(g, 40, x + width + this.frameCounter / 12 % 3 - 2, y, game.uiSprites.anims[11], 1, rightKey);
   }

   @Override
   public boolean handleInput() throws Exception {
      // Counts input passes separately from painted frames, and the modulo keeps it non-negative.
      this.tick = (this.tick + 1) % Integer.MAX_VALUE;
      return false;
   }

   /**
    * Keeps the created dialog in nextScreen. openNamed does not store its dialog.
    */
   protected boolean openWithArg(String name, String arg) {
      this.nextScreen = Dialog.create(name, arg);
      return this.transitionTo(this.nextScreen);
   }

   @Override
   public int settingValue(int key, int value) {
      int result = 0;
      // Only the upper 16 bits of the key choose the entry, so packCode(393216, x) matches the
      // first case for any x. Unmatched keys return 0, and the value argument is never read.
      switch(key & -65536) {
      case 393216:
         result = game.runtimeData.values[6];
         break;
      case 458752:
         result = game.runtimeData.values[7];
         break;
      case 524288:
         result = game.saveData.values[3];
         break;
      case 589824:
         result = game.saveData.values[4];
         break;
      case 720896:
         result = game.saveData.values[13];
      }

      return result;
   }

   public Font lookupFont(String name) {
      return Font.get(name);
   }

   public void drawBanner(Graphics g, int x, int y, int width) {
      this.drawArrows(g, x, y, width, true);
   }

   @Override
   public boolean isFinished() {
      // Each call with a MapScreen on top and a map view present queues a new Dialog(11). The
      // method returns true either way.
      if(this.screenStack != null && this.screenStack.peek(0) instanceof MapScreen) {
         if(game.mapView != null) {
            Dialog screen = new Dialog(11);
            this.transitionTo(screen);
         }
      }

      return true;
   }

   @Override
   public void applySetting(int key, int value) {
      // Keys are matched on their upper 16 bits, as in settingValue, whose readable cases it
      // writes back.
      SoundPlayer player = SoundPlayer.getInstance();
      boolean on = true;
      switch(key & -65536) {
      case 65536:
         // The value is used as a power of two: 0 gives speed 1, 2 gives speed 4.
         this.canvas.setSpeed(1 << value);
         break;
      case 393216:
         game.runtimeData.values[6] = value;
         // A stored value of 0 turns linear filtering on, and any other value turns it off. The
         // map view and screen stack are refreshed so the new filtering applies at once.
         if(value == 0) {
            on = true;
         } else {
            on = false;
         }

         this.canvas.setLinearFilterEnable(on);
         game.mapView.refresh();
         this.screenStack.refresh();
         break;
      case 458752:
         game.runtimeData.values[7] = value;
         break;
      case 524288:
         // Changes are applied only when the value differs. Volume is value * 51, so 5 gives 255,
         // and 0 mutes channel 0.
         if(game.saveData.values[3] != value) {
            game.saveData.values[3] = value;
            player.setVolume(0, game.saveData.values[3] * 51);
            if(game.saveData.values[3] == 0) {
               on = true;
            } else {
               on = false;
            }

            player.setMute(0, on);
            player.apply();
         }
         break;
      case 589824:
         if(game.saveData.values[4] != value) {
            game.saveData.values[4] = value;
            player.setVolume(1, game.saveData.values[4] * 51);
            player.setMute(1, game.saveData.values[4] == 0);
            player.apply();
            // Channel 1 follows the same rule, then game.soundIds[20] is played once the new
            // volume is applied.
            player.play(game.soundIds[20]);
         }
         break;
      case 655360:
         this.screenStack.refresh();
         break;
      case 720896:
         // Skipped entirely in debug mode. Otherwise both save slots 13 and 19 get the value. -1
         // passes -1 to setOrientation, and any other value re-applies the current orientation
         // before the views refresh.
         if(!AppConfig.debugMode) {
            game.saveData.values[13] = value;
            game.saveData.values[19] = value;
            if(value == -1) {
               this.app.setOrientation(-1);
            } else {
               this.app.setOrientation(this.app.getOrientation());
            }

            game.mapView.refresh();
            this.screenStack.refresh();
            if(this.canvas.getSurfaceManager() != null) {
               this.canvas.getSurfaceManager().invalidate(true);
            }
         }
      }

   }

   public void drawSoundToggle(Graphics g, int x, int y, int width) {
      MainScene.createItemButton(g, 40, x - this.frameCounter / 12 % 3, y, game.uiSprites.anims[11], 0, 16);
      MainScene.createItemButton(g, 40, x + width + this.frameCounter / 12 % 3 - 2, y, game.uiSprites.anims[11], 1, 18);
   }

   @Override
   public boolean isPaused() {
      return false;
   }

   /**
    * Repeat flags are recomputed on every call. Holding either arrow raises the static
    * MainScene.menuState by one per frame. From the tenth frame the held side repeats on every
    * frame, and left wins when both are held. Releasing resets the counter, and a hidden screen
    * leaves it unchanged.
    */
   public void drawAudioToggle(Graphics g, int x, int y, int width) {
      this.repeatLeft = false;
      this.repeatRight = false;
      if(!this.hidden) {
         boolean leftHeld = this.input.isHeld(41, 16);
         boolean rightHeld = this.input.isHeld(41, 18);
         if(leftHeld || rightHeld) {
            // Auto-repeat after the key has been held for 10 frames
            ++MainScene.menuState;
            if(10 <= MainScene.menuState) {
               if(leftHeld) {
                  this.repeatLeft = true;
               } else if(rightHeld) {
                  this.repeatRight = true;
               }
            }
         } else {
            MainScene.menuState = 0;
         }

         MainScene.createItemButtonWithOptions(g, 41, x - this.frameCounter / 12 % 3, y, game.uiSprites.anims[11], 0, 16, TargetConfig.create().withFlags(1));
         MainScene.createItemButtonWithOptions(g, 41, x + width + this.frameCounter / 12 % 3 - 2, y, game.uiSprites.anims[11], 1, 18, TargetConfig.create().withFlags(1));
      }

   }

   /**
    * Both coordinates index GameManager.labels and must be in its range, because the two labels
    * are passed straight to showDialog.
    */
   public void setFocus(int focusX, int focusY) {
      this.focusX = focusX;
      this.focusY = focusY;
      this.showDialog(GameManager.labels[focusX], GameManager.labels[focusY]);
   }

   /**
    * Replays every queued command in insertion order without removing any of them. Unless
    * clearCommands is called, the same commands are drawn again on the next flush and the list
    * keeps growing.
    */
   public void flushCommands(Graphics g) {
      for(int i = 0; i < this.commands.size(); ++i) {
         Object[] command = this.commands.elementAt(i);
         int type = ((int[])command[0])[0];
         if(type == 0) {
            String text = (String)command[1];
            int[] params = (int[])command[2];
            int[] clip = (int[])command[3];
            int x = params[0];
            int y = params[1];
            int anchor = params[2];
            int color = params[3];
            int fontSize = params[4];
            Font font = g.getFont();
            int previousSize = font.getSize();
            if(clip != null) {
               g.setClip(clip[0], clip[1], clip[2], clip[3]);
            }

            // A size of -1 means keep the current font. Any other size is applied only for this
            // string and then set back to the earlier size, and the clip is cleared after each
            // clipped string.
            if(fontSize != -1) {
               MathUtil.setFontSize(g, font, fontSize);
            }

            g.setColor(color);
            g.drawString(text, x, y, anchor);
            if(fontSize != -1) {
               MathUtil.setFontSize(g, font, previousSize);
            }

            if(clip != null) {
               g.clearClip();
            }
         } else if(type == 5) {
            String text = (String)command[1];
            int[] params = (int[])command[2];
            int[] clip = (int[])command[3];
            int x = params[0];
            int y = params[1];
            int anchor = params[2];
            int color = params[3];
            int outlineColor = params[4];
            int fontSize = params[5];
            Font font = g.getFont();
            int previousSize = font.getSize();
            if(clip != null) {
               g.setClip(clip[0], clip[1], clip[2], clip[3]);
            }

            if(fontSize != -1) {
               MathUtil.setFontSize(g, font, fontSize);
            }

            g.setColor(color);
            g.drawOutlinedString(text, x, y, outlineColor, anchor);
            if(fontSize != -1) {
               MathUtil.setFontSize(g, font, previousSize);
            }

            if(clip != null) {
               g.clearClip();
            }
         } else if(type == 1) {
            int[] params = (int[])command[1];
            MainScene.createPaddedButton(g, params[0], params[1], params[2], params[3], params[4], params[5]);
         } else if(type == 2) {
            int[] params = (int[])command[1];
            int x1 = params[0];
            int y1 = params[1];
            int x2 = params[2];
            int y2 = params[3];
            int x3 = params[4];
            int y3 = params[5];
            int x4 = params[6];
            int y4 = params[7];
            // Quad and gradient commands are silently skipped when this screen is not a Dialog.
            if(this instanceof Dialog) {
               ((Dialog)this).drawQuad(g, x1, y1, x2, y2, x3, y3, x4, y4);
            }
         } else if(type == 3) {
            int[] params = (int[])command[1];
            int x1 = params[0];
            int y1 = params[1];
            int x2 = params[2];
            int y2 = params[3];
            int x3 = params[4];
            int y3 = params[5];
            int x4 = params[6];
            int y4 = params[7];
            if(this instanceof Dialog) {
               ((Dialog)this).drawGradient(g, x1, y1, x2, y2, x3, y3, x4, y4);
            }
         } else if(type == 7) {
            // Fill commands cast to Dialog without the instanceof check used for types 2 and
            // 3, so they must only be queued on a Dialog.
            int[] params = (int[])command[1];
            int x1 = params[0];
            int y1 = params[1];
            int x2 = params[2];
            int y2 = params[3];
            int x3 = params[4];
            int y3 = params[5];
            ((Dialog)this).drawFill(g, x1, y1, x2, y2, x3, y3);
         } else if(type == 4) {
            // Replays a type-4 command through drawStyled, using the style copy taken when it was
            // queued.
            this.drawRect(g, (int[])command[1], (int[])command[2]);
         } else if(type == 6) {
            String title = (String)command[1];
            String[] items = (String[])command[2];
            int[] params = (int[])command[3];
            this.drawList(g, title, items, params[0], params[1]);
         } else if(type == 8) {
            int[] params = (int[])command[1];
            this.drawSwitch(g, params[0], params[1], params[2], params[3], params[4]);
         } else if(type == 9) {
            String text = (String)command[1];
            int[] params = (int[])command[2];
            int[] spans = (int[])command[3];
            MathUtil.drawTextSpan(g, text, params[0], params[1], params[2], spans);
         }
      }

   }

   // Combines a high key with the low 16 bits of a value
   public int packCode(int high, int low) {
      // & binds tighter than |, so the low value is masked to 16 bits before it is combined with
      // high. For example, high 393216 with low -1 gives 393216 | 65535 = 458751.
      return '\uffff' & (short)low | high;
   }

   /**
    * Records the action for whatever reads pendingAction next, then asks to go back.
    */
   protected boolean enterState(int action) {
      this.pendingAction = action;
      return this.goBack();
   }
}
