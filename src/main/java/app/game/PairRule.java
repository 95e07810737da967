/*
 * Matches pairs of buildings from a shop's placements against the pairs table of one rule.
 * matchesPair is the shared test, and it accepts two buildings of different types in either order.
 * collectPairs adds each distinct matched pair to a results vector shared across rules and counts
 * repeat hits. buildMatch lists the placements that match and scales the rule's weights by that
 * count. state and savedMode are saved per game, and reset sets them back from mode.
 */
package app.game;

import base.util.DataReader;
import game.unit.Shop;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.Streams;

public class PairRule extends GameObject {
  public String label;
  public byte mode;
  public int[][] pairs;
  public int[] weights;
  public byte state = 0;
  public byte savedMode = 1;

  // True when the two buildings match this rule's pair in either order
  private boolean matchesPair(Building in1, Building in2) {
    if (in1.typeId != in2.typeId) {
      Building[][] flips = { { in1, in2 }, { in2, in1 } };
      for (int f = 0; f < flips.length; f++) {
        Building[] pair = flips[f];
        int hits = 0;
        for (int i = 0; i < pair.length; i++) {
          if (pairs[i][0] == pair[i].spriteVariant || pairs[i][1] == pair[i].typeId) {
            hits++;
          }
        }
        if (hits == pair.length) return true;
      }
    }
    return false;
  }

  @Override
  public void load(DataReader reader) {
    typeId = reader.readInt();
    label = reader.readString();
    mode = reader.readByte();
    pairs = reader.readIntMatrix();
    weights = reader.readIntArray();
  }

  @Override
  public void readExtra(InputStream src) throws IOException {
    state = Streams.readByte(src);
    savedMode = Streams.readByte(src);
  }

  @Override
  public void writeExtra(OutputStream dst) throws IOException {
    Streams.writeByte(dst, state);
    Streams.writeByte(dst, savedMode);
  }

  public void collectPairs(Vector<Shop.Placement> placements,
                           Vector<Object[]> results) {
    for (int j = 0; j < placements.size(); j++) {
      Building a = placements.elementAt(j).prototype();
      for (int k = 0; k < placements.size(); k++) {
        if (j == k) continue;
        Building b = placements.elementAt(k).prototype();
        if (!matchesPair(a, b)) continue;
        boolean isNew = true;
        for (int m = 0; m < results.size(); m++) {
          Object[] result = results.elementAt(m);
          PairRule rule = (PairRule) result[0];
          Building resultA = (Building) result[1];
          Building resultB = (Building) result[2];
          int[] hitCount = (int[]) result[3];
          // Only entries of a rule with the same typeId are compared, so other rules' entries are
          // kept apart.
          if (rule.typeId == typeId) {
            boolean match1 = a.typeId == resultA.typeId && b.typeId == resultB.typeId;
            boolean match2 = a.typeId == resultB.typeId && b.typeId == resultA.typeId;
            if (match1 || match2) {
              isNew = false;
              hitCount[0]++;
            }
          }
        }
        if (isNew) {
          results.add(new Object[] { this, a, b, new int[] { 1 } });
        }
      }
    }
  }

  public Object[] buildMatch(Vector<Shop.Placement> placements) {
    Vector<int[]> matches = new Vector<int[]>();
    for (int j = 0; j < placements.size(); j++) {
      Shop.Placement p = placements.elementAt(j);
      Building building = p.prototype();
      boolean uniqueEffect = true;
      // A placement is skipped when one of its effects already carries this rule's typeId in
      // element 0.
      for (int k = 0; k < p.effects.size(); k++) {
        if (p.effects.elementAt(k)[0] == typeId) {
          uniqueEffect = false;
          break;
        }
      }
      if (uniqueEffect) {
        for (int j2 = 0; j2 < placements.size(); j2++) {
          if (j == j2) continue;
          Building other = placements.elementAt(j2).prototype();
          if (matchesPair(building, other)) {
            // Index j is added once per matching partner, so it can appear more than once.
            matches.add(new int[] { j });
          }
        }
      }
    }
    // Returns null when nothing matches. Otherwise the weights scale by the match count; for
    // example, weights {10, 20} with 3 matches become {30, 60}.
    if (matches.size() <= 0) return null;
    int[] weightsAdj = new int[weights.length];
    for (int w = 0; w < weightsAdj.length; w++)
      weightsAdj[w] = weights[w] * matches.size();
    return new Object[] { this, weightsAdj, matches };
  }

  @Override
  public void reset() {
    state = 0;
    // savedMode takes the loaded mode, so a reset undoes any saved change.
    savedMode = mode;
  }
}
