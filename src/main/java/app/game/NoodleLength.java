/*
 * Describes a noodle resource whose length band comes from a NoodleRecipe hydration entry and its
 * grade. baseValue computes a number, levelName finds the first LENGTHS threshold that number
 * reaches, and percentFor measures progress toward the next longer band. createRecord copies the
 * loaded fields into a new NoodleRecipe.
 */
package app.game;

import base.util.DataReader;
import base.util.MathUtil;
import ralrarex.android.ui.Graphics;
import game.unit.NoodleRecipe;

public class NoodleLength extends Resource {

	/**
	 * Thresholds descend (55, 42, 30, 12, 0), and the lookups take the first one at or below the
	 * value, so this order matters.
	 */
	private static final Object[][] LENGTHS = {
			{ "\u6700\u957f", new int[] { 55 } },
			{ "\u957f", new int[] { 42 } },
			{ "\u666e\u901a", new int[] { 30 } },
			{ "\u77ed", new int[] { 12 } },
			{ "\u6700\u5feb", new int[] { 0 } }
	};

	public static String levelName(int recipe, int grade) {
		// Stays the first name only if no threshold matches, which needs a negative value.
		String levelName = LENGTHS[0][0].toString();

		int value = baseValue(recipe, grade);
		for (int i = 0; i < LENGTHS.length; ++i) {
			if (((int[]) LENGTHS[i][1])[0] <= value) {
				levelName = LENGTHS[i][0].toString();
				break;
			}
		}

		return levelName;
	}

	public static int baseValue(int recipe, int grade) {
		// Hydration minus 20, plus 5 for each step of grade + 1; hydration 40 at grade 1 gives 40
		// - 20 + 10 = 30.
		return ((int[]) ((Object[]) NoodleRecipe.hydrations[recipe])[1])[0] - 20
				+ (grade + 1) * 5;
	}

	// Progress from the matching entry towards the next longer one, in percent.
	public static int percentFor(int recipe, int grade) {
		int percent = 0;

		int index = 0;
		int value = baseValue(recipe, grade);
		for (int i = 0; i < LENGTHS.length; ++i) {
			if (((int[]) LENGTHS[i][1])[0] <= value) {
				index = i;
				break;
			}
		}

		// The last band gives 0 and the top band 100. Otherwise, value 36 in the band at 30 with
		// the next threshold 42 gives percentOf(6, 12).
		if (index != LENGTHS.length - 1) {
			if (index == 0 || !MathUtil.isValidIndex(LENGTHS, index - 1))
				percent = 100;
			else {
				int a = ((int[]) LENGTHS[index + 0][1])[0];
				int b = ((int[]) LENGTHS[index - 1][1])[0];
				percent = MathUtil.percentOf(value - a, b - a);
			}
		}

		return percent;
	}

	@Override
	public int getBonusBase() {
		return this.weight;
	}

	@Override
	public int getLimit() {
		return 0;
	}

	@Override
	public int getMax() {
		return 99;
	}

	@Override
	public String getName() {
		return this.name;
	}

	public String getName2() {
		return (String) ((Object[]) NoodleRecipe.hydrations[this.recipe])[0];
	}

	@Override
	public void load(DataReader r) {
		this.typeId = r.readInt();
		this.name = r.readString();
		this.weight = r.readInt();
		this.tier = r.readByte();
		this.score2 = r.readInt();
		this.width = r.readInt();
		this.slot = r.readInt();
		this.step = r.readInt();
		this.base = r.readInt();
		this.bonus3 = r.readInt();
		this.recipe = r.readInt();
		this.grade = r.readInt();
		this.rank = r.readInt();
	}

	@Override
	public void draw(Graphics g, float x, float y) {
		Resources.sheet.drawFrame(g, x, y, 215, 0);
		Resources.sheet.drawImage(g, x, y + 15, 64);

		Resources.drawFrameIcon(g, 18, this.width, (int) x + 21, (int) y + 15, 0, 4);
	}

	public NoodleRecipe createRecord() {
		NoodleRecipe record = new NoodleRecipe();
		Object[] entry = (Object[]) NoodleRecipe.hydrations[this.recipe];

		// Flour and water indexes stay -1; only the fields below come from this resource.
		record.baseIndex = this.typeId;
		record.flourIndex = -1;
		record.waterIndex = -1;
		record.stretch = this.base;
		record.twist = this.bonus3;
		record.hydration = ((int[]) entry[1])[0];
		record.fineIndex = this.grade;
		record.shapeIndex = this.rank;

		return record;
	}

	@Override
	public void reset() {
		super.reset();

		// Tier 0 noodles go back to locked on every reset.
		if (this.tier == 0)
			this.unlocked = 0;
	}

	public int getValue() {
		return ((int[]) ((Object[]) NoodleRecipe.hydrations[this.recipe])[1])[0];
	}

	public String getLevelName() {
		return levelName(this.recipe, this.grade);
	}

	public String getLevelCaption() {
		return NoodleRecipe.noodleName(this.grade, this.rank);
	}

	public String name;
	public int weight;
	public byte tier;
	public int score2;
	public int width;
	public int slot;
	public int step;
	public int base;
	public int bonus3;
	public int recipe;
	public int grade;
	public int rank;
}
