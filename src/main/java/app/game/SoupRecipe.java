/*
 * Describes a soup resource loaded from a DataReader, drawn with frame 1 of animation 215, and
 * turned into a Soup record by createRecord.
 */
package app.game;

import base.util.DataReader;
import ralrarex.android.ui.Graphics;
import game.unit.Soup;

public class SoupRecipe extends Resource {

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

	@Override
	public void load(DataReader r) {
		this.typeId = r.readInt();
		this.name = r.readString();
		this.weight = r.readInt();
		this.tier = r.readByte();
		this.score3 = r.readInt();
		this.width = r.readInt();
		this.slot = r.readInt();
		this.step = r.readInt();
		this.base = r.readInt();
		this.values = r.readIntArray();
	}

	@Override
	public void draw(Graphics g, float x, float y) {
		Resources.sheet.drawFrame(g, x, y, 215, 1);
		Resources.sheet.drawImage(g, x, y + 15, 64);

		Resources.drawFrameIcon(g, 18, this.width, (int) x + 21, (int) y + 15, 0, 4);
	}

	@Override
	public void reset() {
		super.reset();

		// Tier 0 soups go back to locked on every reset.
		if (this.tier == 0)
			this.unlocked = 0;
	}

	public Soup createRecord() {
		Soup record = new Soup(0);

		record.cardIndex = this.typeId;
		// Each loaded value becomes the level at its own index, and the balance at slot is set to
		// 100, so slot must be a valid balance index.
		for (int i = 0; i < this.values.length; ++i)
			record.addLevel(i, this.values[i]);
		record.balance[this.slot] = 100;

		return record;
	}

	public int indexOfMax() {
		int max = Integer.MIN_VALUE;

		int index = 0;
		// Only the first half of values is searched (length 6 checks indexes 0 to 2); ties keep
		// the earlier index, and an empty range returns 0.
		for (int i = 0; i < this.values.length / 2; ++i) {
			if (max < this.values[i]) {
				max = this.values[i];
				index = i;
			}
		}

		return index;
	}

	public String name;
	public int weight;
	public byte tier;
	public int score3;
	public int width;
	public int slot;
	public int step;
	public int base;
	public int[] values;
}
