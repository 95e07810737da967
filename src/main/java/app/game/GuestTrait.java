/*
 * Holds one guest trait loaded from game data and draws trait sprites through static helpers. The
 * drawTile variants and drawTrait all go through drawTileByType. It picks a frame set from the
 * type via mapType, remaps the frame index with adjustIndex when flipped, and passes each frame
 * part to drawBadge. For some types, drawBadge takes the sprite index from another trait's count.
 * load records the last type-0 trait in the shared static zeroTypeId. reset and the save hooks
 * manage the hidden and active bytes.
 */
package app.game;

import base.util.DataReader;
import base.util.MathUtil;
import game.unit.Player;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.util.Streams;
import ralrarex.android.util.TextUtil;

public class GuestTrait extends GameObject {
  /**
   * Shared by all instances and stays -1 until a record with type 0 is loaded.
   */
  public static int zeroTypeId = -1;
  public int type;
  public int count;
  public int grade;
  public int kind;
  public int level;
  public int bonus;
  public byte hidden = 0;
  public byte active = 1;
  public byte extra = 1;
  public String title;

  /**
   * Types 0 to 8 map to frame-set categories; types 1 and 4 share category 1, and types 2 and 5
   * share category 4. Any other type gives -1.
   */
  public static int mapType(int i) {
    int mapped = -1;
    switch (i) {
      case 0: mapped = 3; break;
      case 1: mapped = 1; break;
      case 2: mapped = 4; break;
      case 3: mapped = 2; break;
      case 4: mapped = 1; break;
      case 5: mapped = 4; break;
      case 6: mapped = 0; break;
      case 7: mapped = 5; break;
      case 8: mapped = 6; break;
    }
    return mapped;
  }

  // Remaps a frame index for the given type; unlisted indices are returned unchanged.
  public static int adjustIndex(int mode, int idx) {
    if (mode == 0 || mode == 1 || mode == 4 || (mode == 2 && mode == 5)) return idx;
    if (mode == 3) {
      // Mode 3 reverses the pair groups 0 to 3 and keeps the parity. For example, idx 1 is in
      // group 0, which becomes 3, giving 7, and idx 6 becomes 0. Group 4 and up is kept, so idx 8
      // stays 8.
      int group = idx / 2;
      if (group == 0) group = 3;
      else if (group == 1) group = 2;
      else if (group == 2) group = 1;
      else if (group == 3) group = 0;
      return group * 2 + idx % 2;
    }
    if (mode == 6) {
      // Mode 6 swaps 0 with 3 and 1 with 2; other indices pass through.
      if (idx == 0) return 3;
      if (idx == 1) return 2;
      if (idx == 2) return 1;
      return idx == 3 ? 0 : idx;
    }
    if (mode == 7) return idx;
    if (mode == 8) {
      // From index 4 up, remainder 1 maps to 7 and remainder 3 maps to 5, so 5 becomes 7 and 7
      // becomes 5. Remainders 0 and 2 keep the index.
      if (idx / 4 > 0) {
        int r = idx % 4;
        if (r == 1) return 7;
        if (r == 3) return 5;
        return idx;
      }
      if (idx == 0) return 3;
      if (idx == 1) return 2;
      if (idx == 2) return 1;
      return idx == 3 ? 0 : idx;
    }
    return idx;
  }

  public static void drawTileByType(Graphics g, int x, int y, int frame, int layer, int type, int[] params, boolean flipped, boolean special) {
    // The index is remapped only for flipped draws.
    int rawIndex = flipped ? adjustIndex(type, frame) : frame;
    int category = mapType(type);
    // Category 6 comes only from type 8, so special promotes type 8 to the frame set at category
    // 7.
    if (special && category == 6) {
      category = 7;
    }
    // Each row of frames is one part's parameter array, in the layout drawBadge reads.
    int[][] frames = Resources.assets.frameSets[category].getFrames(rawIndex);
    // A layer of -1 draws every part of the frame
    if (layer == -1) {
      for (int t = 0; t < frames.length; t++) {
        drawBadge(g, x, y, frames[t], type, params);
      }
      return;
    }
    // Any other layer is drawn only if MathUtil.isValidIndex accepts it for frames, so otherwise
    // nothing is drawn.
    if (MathUtil.isValidIndex(frames, layer)) {
      drawBadge(g, x, y, frames[layer], type, params);
    }
  }

  public static void drawTile(Graphics g, int x, int y, int frame, int type, int[] params) {
    drawTileByType(g, x, y, frame, -1, type, params, false, false);
  }

  public static void drawTileMirrored(Graphics g, int x, int y, int frame, int type, int[] params, boolean flipped) {
    drawTileByType(g, x, y, frame, -1, type, params, flipped, false);
  }

  public static void drawTileWithFlags(Graphics g, int x, int y, int frame, int type, int[] params, boolean flipped, boolean special) {
    drawTileByType(g, x, y, frame, -1, type, params, flipped, special);
  }

  /**
   * Reads params as follows: [1] is the sprite index and a negative value skips the draw; [2] to
   * [5] are passed through to g.draw; [6] and [7] offset x and y; [8] and [9] are flip flags.
   * counts holds indices into Resources.traits.
   */
  public static void drawBadge(Graphics g, int x, int y, int[] params, int type, int[] counts) {
    if (params[1] >= 0) {
      GuestTrait[] traits = Resources.traits;
      Image[] sprites = Resources.assets.sprites;
      int index = params[1];
      if (counts != null) {
        // For types 4 to 8, the sprite index is replaced by the count of the trait in a fixed
        // counts slot. Type 5 uses slot 0, type 4 slot 1, type 6 slot 2 and type 7 slot 4.
        if (type == 5) {
          index = traits[counts[0]].count;
        } else if (type == 4) {
          index = traits[counts[1]].count;
        } else if (type == 6) {
          index = traits[counts[2]].count;
        } else if (type == 8) {
          // Type 8 replaces only parts whose index is 0 (slot 3) or 1 (slot 4); other parts keep
          // params[1].
          if (index == 0) {
            index = traits[counts[3]].count;
          } else if (index == 1) {
            index = traits[counts[4]].count;
          }
        } else if (type == 7) {
          index = traits[counts[4]].count;
        }
      }
      int fx = params[8];
      int fy = params[9];
      // The flip is fx + 2*fy, so fx=1 and fy=1 gives 3. It is put back to 0 afterwards so
      // later draws are not flipped.
      int combined = fx * 1 + fy * 2;
      if (combined != 0) {
        g.setFlip(combined);
      }
      g.draw(sprites[index], x + params[6], y + params[7], params[2], params[3], params[4], params[5]);
      if (combined != 0) {
        g.setFlip(0);
      }
    }
  }

  /**
   * Kinds outside 0 to 5 give an empty string.
   */
  public String getKindName() {
    String name = "";
    switch (kind) {
      case 0: name = "\u719f\u5ba2UP"; break;
      case 1: name = "\u5403\u996dUP"; break;
      case 2: name = "\u6ee1\u8179UP"; break;
      case 3: name = "\u4eba\u6c14UP"; break;
      case 4: name = "\u9b45\u529bUP"; break;
      case 5: name = "\u6253\u5206UP"; break;
    }
    return name;
  }

  @Override
  public void load(DataReader reader) {
    // Fields are read in a fixed order that must match the data: typeId, title, type, count,
    // grade, kind, level, bonus.
    typeId = reader.readInt();
    title = reader.readString();
    type = reader.readInt();
    count = reader.readInt();
    grade = reader.readInt();
    kind = reader.readInt();
    level = reader.readInt();
    bonus = reader.readInt();
    // Each type-0 record overwrites zeroTypeId, so the last one loaded wins.
    if (type == 0) {
      zeroTypeId = typeId;
    }
  }

  @Override
  public void readExtra(InputStream src) throws IOException {
    // The byte order, hidden then active, must match writeExtra.
    hidden = Streams.readByte(src);
    active = Streams.readByte(src);
  }

  @Override
  public void writeExtra(OutputStream dst) throws IOException {
    Streams.writeByte(dst, hidden);
    Streams.writeByte(dst, active);
  }

  public void drawTrait(Graphics g, int x, int y, boolean flipped, int[] params) {
    // Draws frame 0 of this trait's type with all parts.
    drawTileMirrored(g, x, y, 0, type, params, flipped);
  }

  @Override
  public void reset() {
    // Types 4 to 8 start unhidden and the others hidden; a grade of 0 then forces hidden and
    // inactive.
    hidden = isSpecialType() ? (byte) 0 : (byte) 1;
    active = 1;
    if (grade == 0) {
      hidden = 1;
      active = 0;
    }
  }

  public String getDescription() {
    String body = "";
    switch (kind) {
      case 0: body = "\u5bb9\u6613\u6210\u4e3a\u56de\u5934\u5ba2<br>\u83b7\u5f97\u793c\u7269\u7684\u6982\u7387\u63d0\u5347"; break;
      case 1: body = "\u8d64\u9762\u901f\u5ea6UP<br>\u5e97\u94fa\u7684\u7ffb\u684c\u7387\u63d0\u5347"; break;
      // Kind 2 builds its text from the first point name that Player returns.
      case 2: body = "\u987e\u5ba2\u5403\u9971\u7684\u6982\u7387\u63d0\u5347<br>" + Player.getPointName(0) + "\u83b7\u5f97\u7684\u6982\u7387\u63d0\u5347"; break;
      case 3: body = "\u5e97\u94fa\u7684\u4eba\u6c14<0>%UP<br>\u5ba2\u6d41\u91cf\u63d0\u5347"; break;
      case 4: body = "\u5e97\u94fa\u7684\u9b45\u529b<0>%UP<br>\u5ba2\u4eba\u5149\u73af\u53d1\u52a8\u7684\u6982\u7387\u63d0\u5347"; break;
      case 5: body = "\u987e\u5ba2\u996d\u540e\u6253\u5206<br>+<0>\u70b9!!"; break;
    }
    // The <0> placeholder in the body is filled with level; kinds outside 0 to 5 pass an empty
    // body.
    return TextUtil.fillPlaceholders(body, "" + level);
  }

  public boolean isSpecialType() {
    return type == 4 || type == 5 || type == 6 || type == 7 || type == 8;
  }

  public int getCategory() {
    return mapType(type);
  }
}
