/*
 * Loads a named pairing with a bonus and per-member rules, and tests two chefs against those
 * rules.
 */
package app.game;

import base.util.DataReader;

public class Pairing extends GameObject {

	public String name;
	public long bonus;
	/**
	 * 第i行对应第i个成员：[weight条件, grade条件(-1表示任意)]
	 */
	public int[][] pairRules;

	@Override
	public void load(DataReader in) {
		typeId = in.readInt();
		name = in.readString();
		bonus = in.readLong();
		pairRules = in.readIntMatrix();
	}

	/**
	 * 匹配配对成员
	 */
	public boolean matchesPair(Chef ch1, Chef ch2) {
		boolean res = false;
		if (ch1 != null && ch2 != null && ch1.typeId != ch2.typeId) {
			// Both orders are tried, so rules [[2,-1],[5,3]] accept a weight-5 grade-3 chef with
			// any weight-2 chef whichever is passed first; chefs sharing a typeId never match.
			Chef[][] players = new Chef[][] { { ch1, ch2 }, { ch2, ch1 } };
			for (int k = 0; k < players.length; ++k) {
				Chef[] group = players[k];
				int m = 0;
				for (int i = 0; i < group.length; ++i) {
					if (pairRules[i][0] == group[i].weight) {
						if (pairRules[i][1] == -1 //任意等级满足条件
								|| pairRules[i][1] == group[i].grade) {//等级判定
							++m;
						}
					}
				}
				if (m == group.length) {
					res = true;
					break;
				}
			}
		}
		return res;
	}
}
