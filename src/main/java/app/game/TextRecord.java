/*
 * Loads index values and text lines and joins the lines into text; the first load fetches the
 * GameManager instance.
 */
package app.game;

import app.game2.GameManager;
import base.util.DataReader;

public class TextRecord extends GameObject {
  public int[] indices;
  public String text = "";

  @Override
  public void load(DataReader reader) {
    if (loader == null) {
      loader = GameManager.getInstance();
    }
    typeId = reader.readInt();
    indices = reader.readIntArray();
    String[] lines = reader.readStringArray();
    for (int s = 0; s < lines.length; s++) {
      // Tabs go only between lines, so {a, b} gives "a\tb". Text is appended, so loading again
      // keeps the earlier text.
      text = text + lines[s] + (s != lines.length - 1 ? "\t" : "");
    }
  }

  private static GameManager loader = null;
}
