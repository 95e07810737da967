/*
 * Holds a grid of image indexes read by load. The static helpers always draw from
 * game.mapTiles[0]'s grid, picking a cell by column and row and drawing that tile image through
 * the first frame of tileSet layout 0. The NoodleLength and NoodleRecipe overloads only choose
 * which two fields act as column and row. game is fetched from GameManager when it is still null.
 */
package app.game;

import app.game2.GameManager;
import base.util.DataReader;
import base.util.MathUtil;
import game.unit.NoodleRecipe;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;

public class MapTile extends GameObject {
   public int[][] tiles;

   public static void drawTile(Graphics g, int x, int y, int column, int row) {
      if (game == null) {
         game = GameManager.getInstance();
      }

      // The grid is indexed [row][column], and a cell that fails the isValidIndex check draws
      // nothing.
      int[][] map = game.mapTiles[0].tiles;
      if (MathUtil.isValidIndex(map, column, row)) {
         Image image = game.tileSet.images[map[row][column]];
         int[] frame = game.tileSet.layouts[0].frame(0, 0);
         g.drawImage(image, frame[6] + x, frame[7] + y, frame[2], frame[3], frame[4], frame[5]);
      }
   }

   public static void drawTileAt(Graphics g, int x, int y, NoodleLength length) {
      drawTile(g, x, y, length.grade, length.rank);
   }

   public static void drawTileFor(Graphics g, int x, int y, NoodleRecipe recipe) {
      drawTile(g, x, y, recipe.fineIndex, recipe.shapeIndex);
   }

   @Override
   public void load(DataReader reader) {
      if (game == null) {
         game = GameManager.getInstance();
      }

      this.typeId = reader.readInt();
      this.tiles = reader.readIntMatrix();
   }
}
