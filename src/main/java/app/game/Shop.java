/*
 * Defines a shop target loaded from a DataReader. Its saved state of status, level and unlocked is
 * initialized by reset, and readExtra and writeExtra persist it in the same three-byte order.
 * computeScore grades a game.unit.Shop against four rule groups and returns a whole percent.
 * getItem resolves itemIndex through game.shops.
 */
package app.game;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import game.unit.NoodleRecipe;
import game.map.Board;
import ralrarex.android.util.Streams;
import base.util.DataReader;
import base.util.MathUtil;

public class Shop extends GameObject {

	public static final String[] categoryNames = new String[] { "拉面", "汤", "面", "配菜" };
	public static String[] attributeNames = new String[] { "难度", "价格", "味", "魅力", "材料费" };
	public String title;

	public byte grade;
	public int baseCost;
	public int itemIndex;
	public int[][] statRules;
	public int[][] tasteRules;
	public int[][] materialRules;
	public int[] requiredIds;
	public int cost;
	public int quantity;
	public int unitPrice;
	public int[] extras;
	public int limit;
	public byte status;
	public byte level;
	public byte unlocked;
	public byte visible = 1;

	// 这类条件按比例计分，其余条件按是否满足计分
	private static boolean isEasy(int cond) {
		return cond == 0 || cond == 1;
	}

	public int getMaxLevel(Board map) {
		// Recurses through children: a null or empty board yields -1, and any other board yields
		// the largest child result but never less than 0.
		int res = 0;
		if (map == null || map.isEmpty()) {
			res = -1;
		} else {
			for (int i = 0; i < map.children.size(); ++i) {
				int r = getMaxLevel(map.children.elementAt(i));
				if (res < r)
					res = r;
			}
		}
		return res;
	}

	/**
	 * 计算各项条件的达成百分比
	 */
	public int computeScore(game.unit.Shop unit) {
		int v ;
		// r is the total rule count, and each group's weight works out to its own rule count, so
		// sumScores equals r and every rule carries equal weight.
		float r = (float) statRules.length + tasteRules.length + materialRules.length + requiredIds.length;
		float stat = r * (statRules.length / r);
		float taste = r * (tasteRules.length / r);
		float material = r * (materialRules.length / r);
		float require = r * (requiredIds.length / r);
		float sumScores = stat + taste + material + require;

		if (statRules.length > 0) {
			float total = 0.0f;
			for (int i = 0; i < statRules.length; ++i) {
				int[] dat = statRules[i];
				// Source 0 picks one of five unit measures by dat[1], leaving v at 0 for any other
				// id; other sources read statValueWith. dat[2] is the target and dat[3] the
				// condition.
				if (dat[0] == 0) {
					v = 0;
					if (dat[1] == 2)
						v = unit.frontCapacity(true);
					if (dat[1] == 3)
						v = unit.sideCapacity(true);
					if (dat[1] == 0)
						v = unit.serviceValue();
					if (dat[1] == 1)
						v = unit.throughputA();
					if (dat[1] == 4)
						v = unit.throughputB();
					// Conditions 0 and 1 give partial credit v/target capped at 1, e.g. 30 of 40
					// scores 0.75; any other condition scores 1 or 0 through MathUtil.check.
					if (isEasy(dat[3])) {
						float delta = (float) v / dat[2];
						if (1.0f < delta)
							delta = 1.0f;
						total += delta;
					} else {
						if (MathUtil.check(dat[2], dat[3], v)) {
							total += 1.0f;
						}
					}
				} else {
					v = unit.statValueWith(dat[1], true);
					if (isEasy(dat[3])) {
						float delta = (float) v / dat[2];
						if (1.0f < delta)
							delta = 1.0f;
						total += delta;
					} else {
						if (MathUtil.check(dat[2], dat[3], v)) {
							total += 1.0f;
						}
					}
				}
			}
			stat = total / statRules.length * stat;
		}

		if (tasteRules.length > 0) {
			float total = 0.0f;
			for (int i = 0; i < tasteRules.length; ++i) {
				int pid = tasteRules[i][0];
				int delta = tasteRules[i][1];
				int cond = tasteRules[i][2];
				// Taste rows are [property id, target, condition], with the level taken from the
				// unit's environment.
				v = unit.environment.levelOf(pid, true);
				if (isEasy(cond)) {
					float r2 = (float) v / delta;
					if (1.0f < r2)
						r2 = 1.0f;
					total += r2;
				} else {
					if (MathUtil.check(delta, cond, v)) {
						total += 1.0f;
					}
				}
			}

			taste = total / tasteRules.length * taste;
		}

		if (materialRules.length > 0) {
			float total = 0.0f;
			for (int i = 0; i < materialRules.length; ++i) {
				int[] dat = materialRules[i];
				// Kinds 0 to 3 compare stretch, twist, hydration index or fineIndex with dat[1]
				// under condition dat[2]. Kind 4 needs an exact shapeIndex match. Any other kind
				// scores 0 but still counts.
				if (dat[0] == 0 || dat[0] == 1) {
					v = 0;
					if (dat[0] == 0)
						v = unit.broth.stretch;
					if (dat[0] == 1)
						v = unit.broth.twist;
					int cond = dat[1];
					int cond2 = dat[2];
					if (isEasy(cond2)) {
						float r2 = (float) v / cond;
						if (1.0f < r2)
							r2 = 1.0f;
						total += r2;
					} else {
						if (MathUtil.check(cond, cond2, v)) {
							total += 1.0f;
						}
					}
				} else if (dat[0] == 2) {
					v = NoodleRecipe.hydrationIndex( unit.broth.hydration );
					int cond = dat[1];
					int cond2 = dat[2];
					if (isEasy(cond2)) {
						float r2 = (float) v / cond;
						if (1.0f < r2)
							r2 = 1.0f;
						total += r2;
					} else {
						if (MathUtil.check(cond, cond2, v)) {
							total += 1.0f;
						}
					}
				} else if (dat[0] == 3) {
					v = unit.broth.fineIndex;
					int cond = dat[1];
					int cond2 = dat[2];
					if (isEasy(cond2)) {
						float r2 = (float) v / cond;
						if (1.0f < r2)
							r2 = 1.0f;
						total += r2;
					} else {
						if (MathUtil.check(cond, cond2, v)) {
							total += 1.0f;
						}
					}
				} else if (dat[0] == 4) {
					if (dat[1] == unit.broth.shapeIndex) {
						total += 1.0f;
					}
				}
			}

			material = total / materialRules.length * material;
		}

		if (requiredIds.length > 0) {
			float total = 0.0f;
			for (int i = 0; i < requiredIds.length; ++i) {
				for (int j = 0; j < unit.placements.size(); ++j) {
					// Each required id earns at most one point, however many placements share its
					// kind.
					if (unit.placements.elementAt(j).kind == requiredIds[i]) {
						total += 1.0f;
						break;
					}
				}
			}
			require = total / requiredIds.length * require;
		}

		float statShare = statRules.length / r * r;
		float tasteShare = tasteRules.length / r * r;
		float materialShare = materialRules.length / r * r;
		float requireShare = requiredIds.length / r * r;
		
		// Example: 2 stat rules, 1 taste rule and 1 required id give r = 4. Stat totals 1.5, taste
		// meets and the requirement is missing, so (1.5+1+0)/4*100 = 62.5, truncated to 62. With
		// no rules at all the float math is NaN and the cast gives 0.
		return (int) ((stat + taste + material + require) / sumScores * 100) ;
	}

	public Shop2 getItem() {
		return game.shops[itemIndex];
	}

	@Override
	public void load(DataReader in) {
		this.typeId = in.readInt();
		this.title = in.readString();
		this.grade = in.readByte();
		this.baseCost = in.readInt();
		this.itemIndex = in.readInt();
		this.statRules = in.readIntMatrix();
		this.tasteRules = in.readIntMatrix();
		this.materialRules = in.readIntMatrix();
		this.requiredIds = in.readIntArray();
		this.cost = in.readInt();
		this.quantity = in.readInt();
		this.unitPrice = in.readInt();
		this.extras = in.readIntArray();
		this.limit = in.readInt();
	}

	@Override
	public void readExtra(InputStream in) throws IOException {
		status = Streams.readByte(in);
		level = Streams.readByte(in);
		unlocked = Streams.readByte(in);
	}

	@Override
	public void writeExtra(OutputStream out) throws IOException {
		Streams.writeByte(out, status);
		Streams.writeByte(out, level);
		Streams.writeByte(out, unlocked);
	}

	@Override
	public void reset() {
		status = 0;
		level = grade;
		unlocked = 1;
	}

	public int getRevenue() {
		// The multiply runs in long, so quantity times unitPrice does not wrap before the division
		// by 100; e.g. 3 and 250 give 750.
		return (int) (100l * quantity * unitPrice / 100);
	}

}
