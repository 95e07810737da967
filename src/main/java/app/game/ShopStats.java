/*
 * Holds one shop statistics record, read in a fixed order: typeId, label, customers, a grade
 * matrix and rank. LABELS pairs each statistic's caption with a unit suffix.
 */
package app.game;

import base.util.DataReader;

public class ShopStats extends GameObject {

	public static final String[][] LABELS = {
			{ "\u7ecf\u8425\u8005\u7b49\u7ea7", "" },
			{ "\uff97\u62c9\u9762\u9986\u6574\u4f53\u4eba\u6c14", "" },
			{ "\u719f\u5ba2\u4eba\u6570", "\u4eba" },
			{ "\u62c9\u9762\u5236\u4f5c\u6b21\u6570", "\u6b21" },
			{ "\u6765\u5ba2\u6570", "\u4eba" },
			{ "\u5168\u5ba2\u5408\u8ba1\u7b49\u7ea7", "" },
			{ "\u5927\u8d5b\u901a\u8fc7\u6b21\u6570", "\u6b21" } };

	@Override
	public void load(DataReader r) {
		this.typeId = r.readInt();
		this.label = r.readString();
		this.customers = r.readInt();
		this.grades = r.readIntMatrix();
		this.rank = r.readInt();
	}

	public String label;
	public int customers;
	public int[][] grades;
	public int rank;
}
