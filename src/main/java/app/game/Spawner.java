/*
 * Makes random spawn picks from data: load reads per-group weights and three entry tables, and
 * pick rolls first for a group, then for an entry in it, then builds the result from that entry's
 * type.
 */
package app.game;

import base.util.DataReader;
import base.util.MathUtil;

public class Spawner extends GameObject {
	public int[] weights;
	public int[][][] tables;

	@Override
	public void load(DataReader reader) {
		typeId = reader.readInt();
		weights = reader.readIntArray();
		tables = new int[3][][];
		tables[0] = reader.readIntMatrix();
		tables[1] = reader.readIntMatrix();
		tables[2] = reader.readIntMatrix();
	}

	public int[] pick() {
		int index = 0;
		// Groups are tried in turn, up to 100 rolls each, and if none passes, index ends on the
		// last group.
		int rollLimit = weights.length * 100;
		for (int i = 0; i < rollLimit; i++) {
			index = i % weights.length;
			if (MathUtil.randomInt(101) < weights[index])
				break;
		}
		int[][] group = tables[index];
		int entryIndex = 0;
		// One pass only: when no entry passes its roll the last entry is used, and an empty group
		// makes group[0] throw.
		for (int i = 0; i < group.length; i++) {
			entryIndex = i % group.length;
			int[] entry = group[entryIndex];
			if (MathUtil.randomInt(101) < entry[0])
				break;
		}
		int[] result = null;
		int[] entry = group[entryIndex];
		// Type 0 or 1 yields {group, type, MathUtil.randomRange of entry[2] and entry[3]}, type 2
		// keeps entry[2] and randomises between entry[3] and entry[4], type 3 copies two values,
		// any other type returns null.
		if (entry[1] == 0 || entry[1] == 1)
			result = new int[] { index, entry[1],
					MathUtil.randomRange(entry[2], entry[3]) };
		else if (entry[1] == 2)
			result = new int[] {
					index,
					entry[1],
					entry[2],
					MathUtil.randomRange(entry[3], entry[4]) };
		else if (entry[1] == 3)
			result = new int[] { index, entry[1], entry[2], entry[3] };
		return result;
	}
}
