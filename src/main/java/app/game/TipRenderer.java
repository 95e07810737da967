/*
 * Draws a tooltip bubble made from the three pieces of uiSet layout 5 (left cap, repeated middle,
 * right cap) plus a pointer, holding an item icon, an item name or free text. Entries in
 * game.notices are TipRenderer instances, and their load supplies displayName, iconIndex and cost.
 * setClip and resetClip set static state that each later drawItemTipFull call uses to keep the
 * bubble inside a horizontal band.
 */
package app.game;

import base.util.DataReader;
import base.util.MathUtil;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Animation;
import ralrarex.android.util.LocaleStrings;

public class TipRenderer extends GameObject {
   /**
    * Shared by all calls; a band set by setClip stays in force until resetClip.
    */
   private static int clipLeft = 0;
   private static int clipWidth = 0;
   private static boolean clipEnabled = false;
   public String displayName;
   public int iconIndex;
   public int cost;

   public static void resetClip() {
      clipEnabled = false;
      clipLeft = 0;
      clipWidth = 0;
   }

   public static void setClip(int left, int width) {
      clipEnabled = true;
      clipLeft = left;
      clipWidth = width;
   }

   public static void drawItemTip(Graphics g, int index, int centerX, int baseY) {
      drawItemTipFull(g, index, centerX, baseY, 0, 0, "");
   }

   public static void drawTextTip(Graphics g, String text, int centerX, int baseY) {
      drawItemTipFull(g, -1, centerX, baseY, 0, 0, text);
   }

   // A negative index draws the given text, or an empty box -index wide when there is no text.
   public static void drawItemTipFull(Graphics g, int index, int centerX, int baseY, int padLeft, int padRight, String text) {
      TipRenderer tip;
      // When index is not valid for game.notices, tip stays null.
      if (MathUtil.isValidIndex(game.notices, index)) {
         tip = game.notices[index];
      } else {
         tip = null;
      }

      Image icon;
      if (tip != null && MathUtil.isValidIndex(game.itemSprites.images, tip.iconIndex)) {
         icon = game.itemSprites.images[tip.iconIndex];
      } else {
         icon = null;
      }

      // Content width is the text width, -index, the icon width or the name width; a non-negative
      // index with no tip gives 0.
      int contentWidth = 0;
      if (index < 0) {
         if (text != null && text.length() > 0) {
            contentWidth = g.getFont().stringWidth(text);
         } else {
            contentWidth = -index;
         }
      } else if (tip != null) {
         if (icon != null) {
            contentWidth = icon.getWidth();
         } else {
            contentWidth = g.getFont().stringWidth(tip.displayName);
         }
      }

      int innerWidth = contentWidth + padLeft + padRight;
      Animation frameLayout = game.uiSet.layouts[5];
      int leftWidth = frameLayout.frame(0, 0)[4];
      // Whole bubble width: left cap plus content and padding plus right cap.
      int totalWidth = leftWidth + innerWidth + frameLayout.frame(2, 0)[4];
      int x = centerX - totalWidth / 2;
      int y = baseY - 21;
      // First pushes the left edge right to clipLeft, then pulls it left when the right edge
      // passes clipLeft + clipWidth, so a bubble wider than the band ends up aligned to the right
      // edge. Example: band 0 to 100, totalWidth 40 and centerX 95 give x 75, then overflow 15 and
      // x 60.
      if (clipEnabled) {
         if (x < clipLeft) {
            x = clipLeft;
         }

         if (clipLeft + clipWidth < x + totalWidth) {
            int overflow = x + totalWidth - (clipLeft + clipWidth);
            x -= overflow;
         }
      }

      // The space for the middle piece subtracts the left cap's width twice, not the right cap's
      // width.
      int remaining = totalWidth - game.uiSet.layouts[5].frame(0, 0)[4] * 2;
      Image[] images = game.uiSet.images;
      int[] parts = new int[]{0, 1, 2};
      int offset = 0;

      for (int part = 0; part < parts.length; ++part) {
         int[] frame = game.uiSet.layouts[5].frame(parts[part], 0);
         if (parts[part] != 0 && parts[part] != 2) {
            // the middle piece is repeated until the remaining width is covered
            int width;
            for (; remaining > 0; remaining -= width) {
               // Each pass takes innerWidth, or the remainder when less is left, and is capped at
               // the frame's own width.
               if (remaining - innerWidth < 0) {
                  width = remaining;
               } else {
                  width = innerWidth;
               }

               if (frame[4] < width) {
                  width = frame[4];
               }

               g.drawImage(images[frame[1]], x + offset + frame[6], frame[7] + y, frame[2], frame[3], width, frame[5]);
               offset += width;
            }
         } else {
            int width = frame[4];
            g.drawImage(images[frame[1]], x + offset + frame[6], frame[7] + y, frame[2], frame[3], width, frame[5]);
            offset += width;
         }
      }

      // Placed from centerX and baseY rather than from the clipped x, so the pointer stays under
      // the requested centre.
      game.uiSet.drawSprite(g, centerX - 2, baseY - 5 - 1, 5, 3);
      if (index < 0) {
         if (text != null && text.length() > 0) {
            g.drawString(text, padLeft + x + leftWidth, baseY - 17 - 1);
         }
      } else if (tip != null) {
         if (icon != null) {
            g.drawImage(icon, padLeft + x + leftWidth, baseY - 17);
         } else {
            // Names are drawn blue when cost is 0 and red otherwise.
            g.setColor(tip.cost == 0 ? Graphics.rgb(0, 94, 226) : Graphics.rgb(255, 0, 0));
            g.drawString(tip.displayName, padLeft + x + leftWidth, baseY - 17 - 1);
         }
      }
   }

   @Override
   public void load(DataReader reader) {
      typeId = reader.readInt();
      String localName = reader.readString();
      String englishName = reader.readString();
      iconIndex = reader.readInt();
      cost = reader.readInt();
      // displayName takes the second string when LocaleStrings.getLanguage() returns 1, and the
      // first string otherwise.
      displayName = LocaleStrings.getLanguage() != 1 ? localName : englishName;
   }
}
