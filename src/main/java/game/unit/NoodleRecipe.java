/*
 * Models one noodle recipe: either a preset base noodle picked by index, or a custom noodle built
 * from a flour and an additive facility plus kneading, hydration, fineness and shape choices.
 * Names, descriptions and values are derived from the shared GameManager tables and the static
 * lookup tables here. load and save persist a recipe as a fixed sequence of eight ints and one
 * byte. The nested Stage holds the state of a selection screen. It lists stocked facilities and
 * combines the chosen ingredients with hydration, fineness and shape deltas into attribute scores,
 * which feed random samples. toNoodle then turns the selection into a recipe.
 */
package game.unit;

import app.game.Facility;
import app.game.NoodleLength;
import app.game2.GameManager;
import base.util.MathUtil;
import ralrarex.android.util.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A recipe whose base index resolves to a preset takes its name and values from that preset;
 * otherwise every derived value comes from the flour, water and tuning fields.
 */
public class NoodleRecipe
{
	/**
	 * 风味、筋道、加水率、形状
	 */
	public static final String[] flavors = { "风味", "筋道", "加水率", "形状", };
	/**
	 * 粗细名字、数值、名称前缀
	 */
	public static final Object[][] fineness = {
		{ "极细", new float[] { -0.5f }, "极细", },
		{ "细", new float[] { -0.25f }, "细", },
		{ "普通", new float[] { 0 }, "", },
		{ "粗", new float[] { 0.25f }, "粗", },
		{ "极粗", new float[] { 0.5f }, "极粗", },
	};
	/**
	 * 形状名字、数值、数值、名称后缀
	 */
	public static final Object[][] shapes = {
		{ "直面  ", new int[] { 2 }, new float[] { 0.5f }, "直面", },
		{ "略波浪纹\uFF9E", new int[] { 0 }, new float[] { 0.5f }, "略波浪纹\uFF9E", },
		{ "弯面 ", new int[] { 3 }, new float[] { 0.5f }, "弯面", },
		{ "强波浪纹\uFF9E", new int[] { 1 }, new float[] { 0.5f }, "强波浪纹", },
	};

	public int grade;

	/**
	 * -1 or any other out-of-range value means the recipe is custom rather than a preset.
	 */
	public int baseIndex = -1;
	/**
	 * Indexes into gameManager.facilities, -1 for none; toNoodle fills them with a facility's
	 * typeId.
	 */
	public int flourIndex, waterIndex;

	// 揉面
	/**
	 * 揉面拉揉伸
	 */
	public int stretch;
	/**
	 * 揉面搓揉转
	 */
	public int twist;

	// 调节
	/**
	 * 调节用水规格
	 */
	public int hydration;
	/**
	 * 调节粗细选择
	 */
	public int fineIndex;
	/**
	 * 调节形状选择
	 */
	public int shapeIndex;

	/**
	 * Persisted as the last byte of save; toGroup maps it one to one.
	 */
	public byte kind = 0;

	/**
	 * The record group of a kind; each kind is its own group.
	 */
	public static int toGroup(int kind) {
		return kind;
	}

	public byte stage = 1;

	/**
	 * With a base, returns its slot (aggregated) or step; otherwise sums flour and water sale
	 * prices (aggregated) or material costs, a missing ingredient adding 0, so an empty custom
	 * recipe yields 0.
	 */
	private int sumIngredients(boolean aggregated) {
		if (getBase() != null) {
			NoodleLength b = getBase();
			return aggregated ? b.slot : b.step;
		}
		int v = 0;
		Facility f = getFlour();
		Facility w = getWater();
		if (f != null)
			v += aggregated ? f.salePrice() : f.materialCost();
		if (w != null)
			v += aggregated ? w.salePrice() : w.materialCost();
		return v;
	}

	/**
	 * Offsets from the neutral 35 that place the hydration band edges below and above it.
	 */
	private static final int[] thresholds = { 2, 7, 11, 15 };

	/**
	 * 加水率名字、加水率下限、适合的汤、名称前缀
	 */
	public static final Object[][] hydrations = {
		{ "极低加水", new int[] { 35 - thresholds[3] }, "非常适合淡淡的汤", "超硬", }, // 20
		{ "超低加水", new int[] { 35 - thresholds[2] }, "很适合淡淡的汤", "很硬", }, // 24
		{ "低加水", new int[] { 35 - thresholds[1] }, "适合淡淡的汤", "硬", }, // 28
		{ "微低加水", new int[] { 35 - thresholds[0] }, "比例稳定", "略硬", }, // 33
		{ "普通", new int[] { 35 }, "比例稳定", "", }, // 35
		{ "微多加水", new int[] { thresholds[0] + 35 }, "比例稳定", "略软", }, // 37
		{ "多加水", new int[] { thresholds[1] + 35 }, "适合浓浓的汤", "软", }, // 42
		{ "超多加水", new int[] { thresholds[2] + 35 }, "很适合浓浓的汤", "很软", }, // 46
		{ "极多加水", new int[] { thresholds[3] + 35 }, "非常适合浓浓的汤", "超软", }, // 50
	};

	/**
	 * Also sets the static gameManager that every getter reads, so lookups work once any recipe or
	 * Stage has been built.
	 */
	public NoodleRecipe() {
		gameManager = GameManager.getInstance();
		baseIndex = -1;
		flourIndex = -1;
		waterIndex = -1;
		stretch = 0;
		twist = 0;
		hydration = 35;
		fineIndex = 2; // 普通
		shapeIndex = 0; // 直面
	}

	/**
	 * 返回是否没有基础面。
	 */
	public boolean isEmpty() {
		return getBase() == null;
	}

	/**
	 * 返回基础面。可以为null！
	 */
	public NoodleLength getBase() {
		// A baseIndex outside baseNoodles, such as the default -1, gives null rather than an
		// exception.
		return MathUtil.isValidIndex(gameManager.baseNoodles, baseIndex) ? gameManager.baseNoodles[baseIndex] : null;
	}

	public int getKneading() {
		return stretch + twist;
	}

	/**
	 * 计算当前的厚度，从0到4，也代表了fineness的从细到粗。
	 */
	public int getThickness() {
		// fineIndex 0 to 4 passes through unchanged; any other value, e.g. 7 or -1, falls back to
		// 1.
		int th = 1;
		if (fineIndex == 0)
			th = 0;
		else if (fineIndex == 1)
			th = 1;
		else if (fineIndex == 2)
			th = 2;
		else if (fineIndex == 3)
			th = 3;
		else if (fineIndex == 4)
			th = 4;
		return th;
	}

	/**
	 * Starts from constructor defaults and overwrites the eight recipe fields, so kind, grade and
	 * stage keep their defaults in the copy.
	 */
	public NoodleRecipe copy() {
		NoodleRecipe r = new NoodleRecipe();
		r.baseIndex = baseIndex;
		r.flourIndex = flourIndex;
		r.waterIndex = waterIndex;
		r.stretch = stretch;
		r.twist = twist;
		r.hydration = hydration;
		r.fineIndex = fineIndex;
		r.shapeIndex = shapeIndex;
		return r;
	}

	/**
	 * Only custom recipes count; slotCounts[0] of the current stage keeps the running maximum,
	 * e.g. {3,5} with stretch 4 and twist 2 becomes {4,5}.
	 */
	public void recordKneading() {
		if (getBase() != null)
			return;
		int[] bs = gameManager.currentStage.slotCounts[0];
		if (bs[0] < stretch)
			bs[0] = stretch;
		if (bs[1] < twist)
			bs[1] = twist;
	}

	/**
	 * Custom names concatenate fineness prefix, hydration prefix, shape suffix and 面; the defaults
	 * give the empty prefixes from 普通 plus 直面, i.e. 直面面. An out-of-range fineIndex or shapeIndex
	 * throws.
	 */
	public String getName() {
		if (getBase() != null)
			return getBase().name;
		String name = "";
		name += fineness[fineIndex][2];
		name += hydrations[hydrationIndex(hydration)][3];
		name += shapes[shapeIndex][3];
		name += "面";
		return name;
	}

	/**
	 * Preset noodles have no description; a custom one lists flour then "和" plus the water title.
	 */
	public String getDescription() {
		if (getBase() != null)
			return "";
		String desc = "";
		Facility f = getFlour();
		Facility w = getWater();
		if (f != null)
			desc += f.title;
		if (w != null)
			desc += "和" + w.title;
		desc += "做出来的面";
		return desc;
	}

	public int getPlusValue() {
		return sumIngredients(true);
	}

	public int getMinusValue() {
		return sumIngredients(false);
	}

	public Facility getFlour() {
		return MathUtil.isValidIndex(gameManager.facilities, flourIndex) ? gameManager.facilities[flourIndex] : null;
	}

	public Facility getWater() {
		return MathUtil.isValidIndex(gameManager.facilities, waterIndex) ? gameManager.facilities[waterIndex] : null;
	}

	/**
	 * Uses column 0 of both tables, whose shape labels keep their padding and extra symbols,
	 * unlike getShortName which uses shape column 3.
	 */
	public String getTextureName() {
		return NoodleRecipe.noodleName(fineIndex, shapeIndex);
	}

	public String getShortName() {
		String name = fineness[fineIndex][0] + "" + shapes[shapeIndex][3];
		return name;
	}

	public String getHydrationName() {
		return hydrationName(hydration);
	}

	public static String noodleName(int fi, int si) {
		return (String) fineness[fi][0] + (String) shapes[si][0];
	}

	/**
	 * 返回加水率和粗细对应的基础面名字。
	 */
	public String getBaseDesc() {
		return NoodleLength.levelName(hydrationIndex(hydration), fineIndex);
	}

	public static String hydrationName(int hydration) {
		int hi = hydrationIndex(hydration);
		return (String) hydrations[hi][0];
	}

	public static String soupFit(int hydration) {
		return (String) hydrations[hydrationIndex(hydration)][2];
	}

	/**
	 * Bounds ascend (20, 24, 28, 33, 35, 37, 42, 46, 50), so the last band whose bound is not
	 * above hydration wins: 40 gives index 5, anything under 20 gives 0, anything over 50 gives 8.
	 */
	public static int hydrationIndex(int hydration) {
		int hi = 0;
		for (int i = 0; i < hydrations.length; i++)
			if (((int[]) hydrations[i][1])[0] <= hydration)
				hi = i;
		return hi;
	}

	/**
	 * Must read in exactly the order save writes, or saved recipes load into the wrong fields.
	 */
	public void load(InputStream in) throws IOException {
		baseIndex = Streams.readInt(in);
		flourIndex = Streams.readInt(in);
		waterIndex = Streams.readInt(in);
		stretch = Streams.readInt(in);
		twist = Streams.readInt(in);
		hydration = Streams.readInt(in);
		fineIndex = Streams.readInt(in);
		shapeIndex = Streams.readInt(in);
		kind = Streams.readByte(in);
	}

	public void save(OutputStream out) throws IOException {
		Streams.writeInt(out, baseIndex);
		Streams.writeInt(out, flourIndex);
		Streams.writeInt(out, waterIndex);
		Streams.writeInt(out, stretch);
		Streams.writeInt(out, twist);
		Streams.writeInt(out, hydration);
		Streams.writeInt(out, fineIndex);
		Streams.writeInt(out, shapeIndex);
		Streams.writeByte(out, kind);
	}

	/**
	 * Shared by all recipes and assigned by both the recipe and the Stage constructors.
	 */
	private static GameManager gameManager;

	/**
	 * Working state of the ingredient screen; selected holds flour list index, additive list
	 * index, hydration percent, fineness index and shape index.
	 */
	public static class Stage {

		public static Object[][] flourTypes = {
			{ "小麦粉", new int[] { MathUtil.rgb(0x95, 0xFA, 0xFE), MathUtil.rgb(0xFA, 0xFF, 0xFF) } },
			{ "碱水", new int[] { MathUtil.rgb(0xFF, 0xDA, 0x55), MathUtil.rgb(0xFB, 0xFE, 0xF2) } },
			{ "加水率", new int[] { MathUtil.rgb(0xbb, 0xf3, 0x68), MathUtil.rgb(0xff, 0xff, 0xf5) } },
			{ "形状", new int[] { MathUtil.rgb(0xff, 0x63, 0x3e), MathUtil.rgb(0xff, 0xfc, 0xde) } },
		};

		/** 面粉列表和添加物列表 */
		public Vector<Facility>	flours, additives;
		/** 每个样本: { 类型, 数值, 标记 } */
		public int[][]			samples			= new int[20][3];
		/** 面粉类型，添加物类型，加水率，粗细度，形状 */
		public int[]			selected;											// int[5];
		/** 额外加成 */
		public int[]			extras;
		/**
		 * These buffers are reused, so arrays returned by thicknessDelta and computeDelta are
		 * overwritten by the next call.
		 */
		private int[]			thicknessBuf	= null;
		private int[]			offsetA			= null;
		private int[]			offsetB			= null;
		private int[]			resultBuf		= null;
		private int[]			slotBuf			= new int[4];

		public Stage() {
			gameManager = GameManager.getInstance();

			flours = new Vector<Facility>();
			additives = new Vector<Facility>();
			// Slot 0 of additives is null and stands for using no additive; selected[1] = 0 points
			// at it.
			additives.add(null);
			for (int i = 0; i < gameManager.facilities.length; ++i) {
				Facility f = gameManager.facilities[i];
				// Every facility's count is reset, listed or not. A facility is listed when
				// active is 0 (it has had stock) or it still has stock.
				f.count = 0;
				// The else pairs with the inner if: status 0 goes to flours, 1 to additives, any
				// other status is dropped.
				if (f.active == 0 || f.getProgress() > 0)
					if (f.status == 0)
						flours.add(f);
					else if (f.status == 1)
						additives.add(f);
			}

			selected = new int[5];
			selected[0] = -1; // 面粉
			selected[1] = 0; // 添加物
			selected[2] = 35; // 加水率
			selected[3] = 2; // 粗细度
			selected[4] = 0; // 形状

			extras = new int[4];

			// 默认选中第一个有库存的面粉和添加物
			Vector[] lists = new Vector[] { flours, additives, };
			// Picks the first stocked entry of each list; the null additive is skipped. With no
			// stocked flour selected[0] stays -1, and with no stocked additive selected[1] stays
			// 0.
			for (int i = 0; i < lists.length; i++) {
				Vector<Facility> list = lists[i];
				for (int j = 0; j < list.size(); ++j) {
					Facility f = list.elementAt(j);
					if (f == null || f.getProgress() <= 0)
						continue;
					if (i == 0)
						selected[0] = j;
					if (i == 1)
						selected[1] = j;
					break;
				}
			}
		}

		public Vector<Facility> getList(int ty) {
			return ty == 0 ? flours : additives;
		}

		public boolean hasFlour() {
			boolean rect = false;
			Vector<Facility> v = flours;
			for (int j = 0; j < v.size(); ++j) {
				Facility f = (Facility) v.elementAt(j);
				if (f.getProgress() > 0) {
					rect = true;
					break;
				}
			}
			return rect;
		}

		/** 根据粗细和形状计算各属性的加减值 */
		public int[] computeDelta(int plusLo, int minusLo) {
			Vector<Facility> v = flours;
			Facility f = MathUtil.isValidIndex(v, selected[0]) ? v.elementAt(selected[0]) : null;
			if (resultBuf == null) {
				offsetA = new int[Facility.LEVEL_NAMES.length];
				offsetB = new int[Facility.LEVEL_NAMES.length];
				resultBuf = new int[Facility.LEVEL_NAMES.length];
			}
			if (f == null) {
				for (int i = 0; i < offsetA.length; i++) {
					offsetA[i] = 0;
					offsetB[i] = 0;
					resultBuf[i] = 0;
				}
				return resultBuf;
			}

			final int m = plusLo - 2;
			offsetA[0] = -m * 2;
			offsetA[1] = m * 2;
			offsetA[2] = m * 5;
			offsetA[3] = -m * 5;

			final int n = minusLo + 0;
			offsetB[0] = n * 2;
			offsetB[1] = -n * 2;
			offsetB[2] = -n * 5;
			offsetB[3] = n * 5;

			for (int i = 0; i < resultBuf.length; i++)
				resultBuf[i] = offsetA[i] + offsetB[i];
			return resultBuf;
		}

		/**
		 * Returns the hydration band name for selected[2], or "--" when it is negative.
		 */
		public String getShapeName() {
			return selected[2] < 0 ? "--" : NoodleRecipe.hydrationName(selected[2]);
		}

		/**
		 * Slot 0 falls back to 未设定, slot 1 shows 不使用 for the null entry and stays empty for an
		 * invalid index, slot 2 joins percent and band name, slot 3 the noodle name; other slots
		 * give "".
		 */
		public String getSlotName(int slot) {
			String name = "";
			if (slot == 0)
				name = MathUtil.isValidIndex(flours, selected[0]) ? flours.elementAt(selected[0]).title : "未设定";
			else if (slot == 1) {
				if (MathUtil.isValidIndex(additives, selected[1])) {
					Facility f = additives.elementAt(selected[1]);
					name = f == null ? "不使用" : f.title;
				}
			} else if (slot == 2)
				name = selected[2] + "% " + getShapeName();
			else if (slot == 3)
				name = getNoodleName();
			return name;
		}

		public String getNoodleName() {
			return selected[3] < 0 || selected[4] < 0 ? "--" :
					NoodleRecipe.noodleName(selected[3], selected[4]);
		}

		/**
		 * Slot 3 counts as set only when both fineness and shape are chosen.
		 */
		public boolean isSlotSet(int i) {
			if (i == 0)
				return selected[0] != -1;
			else if (i == 1)
				return selected[1] != -1;
			else if (i == 2)
				return selected[2] != -1;
			else if (i == 3)
				return selected[3] != -1 && selected[4] != -1;
			return false;
		}

		/**
		 * Adds the flour and additive level values, the hydration delta, the fineness/shape delta
		 * and extras, then floors at 0; attribute 2 is also capped at 100 because randomize treats
		 * it as a percentage.
		 */
		public int score(int attribute) {
			Facility flour = null, add = null;
			if (MathUtil.isValidIndex(flours, selected[0]))
				flour = flours.elementAt(selected[0]);
			if (MathUtil.isValidIndex(additives, selected[1]))
				add = additives.elementAt(selected[1]);
			int res = 0;
			if (flour != null)
				res += flour.getLevelValue(attribute);
			if (add != null)
				res += add.getLevelValue(attribute);
			res += thicknessDelta(selected[2])[attribute];
			res += computeDelta(selected[3], selected[4])[attribute];
			res += extras[attribute];
			if (res < 0)
				res = 0;
			if (attribute == 2 && 100 < res)
				res = 100;
			return res;
		}

		/**
		 * score(2) is the chance out of 100 that a sample stays positive and score(3) its base
		 * magnitude. Each sample gets type 0 if positive, else 1, and flag 1. A non-positive
		 * scaled value falls back to b before the sign draw.
		 */
		public void randomize() {
			int a = score(2), b = score(3);
			samples = new int[20][3];
			for (int i = 0; i < samples.length; i++) {
				int value = MathUtil.randomScale(b, 50, 100);
				if (value <= 0)
					value = b;
				// The sample is negated when the draw reaches a, so a = 100 keeps every sample
				// positive.
				if (MathUtil.randomInt(100) >= a)
					value = -value;
				samples[i][0] = value > 0 ? 0 : 1;
				samples[i][1] = value;
				samples[i][2] = 1;
			}
			Facility add = null;
			if (MathUtil.isValidIndex(additives, selected[1]))
				add = additives.elementAt(selected[1]);
			if (add != null) {
				int amount = MathUtil.randomRange(add.levelCosts[0], add.levelCosts[1]);
				Vector<int[]> bs = new Vector<int[]>();
				for (int i = 0; i < samples.length; i++) {
					if (samples[i][1] > 0)
						bs.add(samples[i]);
				}
				// The additive may mark at most all but four positive samples as type 2: with 10
				// positives and amount 8, only 6 are marked; with under four positives the count
				// goes negative and none are marked.
				if (bs.size() - 4 <= amount)
					amount = bs.size() - 4;
				for (int i = 0; i < amount && bs.size() > 0; i++) {
					int index = MathUtil.randomInt(bs.size());
					bs.elementAt(index)[0] = 2;
					bs.removeElementAt(index);
				}
			}
			// Clears the flag on four distinct random samples, removing each pick so none repeats.
			Vector<int[]> bs = new Vector<int[]>();
			for (int i = 0; i < samples.length; i++)
				bs.add(samples[i]);
			for (int i = 0; i < 4 && i < bs.size(); i++) {
				int index = MathUtil.randomInt(bs.size());
				bs.elementAt(index)[2] = 0;
				bs.removeElementAt(index);
			}
		}

		/**
		 * selected[0] must be a valid flour index or elementAt throws; the facility typeId is
		 * stored where getFlour and getWater later index gameManager.facilities.
		 */
		public NoodleRecipe toNoodle() {
			NoodleRecipe n = new NoodleRecipe();
			Facility flour = flours.elementAt(selected[0]), additive = additives.elementAt(selected[1]);
			if (flour != null)
				n.flourIndex = flour.typeId;
			if (additive != null)
				n.waterIndex = additive.typeId;
			n.stretch = score(0);
			n.twist = score(1);
			n.hydration = selected[2];
			n.fineIndex = selected[3];
			n.shapeIndex = selected[4];
			return n;
		}

		/**
		 * Takes a hydration percent; distance from 35 sets the values, e.g. 42 gives {7,-7,-7,7}
		 * and 28 gives {-7,7,-7,7}. With no flour it returns zeros.
		 */
		public int[] thicknessDelta(int i) {
			Vector<Facility> v = flours;
			Facility f = MathUtil.isValidIndex(v, selected[0]) ? v.elementAt(selected[0]) : null;
			if (thicknessBuf == null)
				thicknessBuf = new int[Facility.LEVEL_NAMES.length];
			if (f == null) {
				for (i = 0; i < thicknessBuf.length; i++)
					thicknessBuf[i] = 0;
				return thicknessBuf;
			}
			int abs = Math.abs(i - 35);
			if (35 < i) {
				thicknessBuf[0] = abs;
				thicknessBuf[1] = -abs;
			} else {
				thicknessBuf[0] = -abs;
				thicknessBuf[1] = abs;
			}
			thicknessBuf[2] = -abs;
			thicknessBuf[3] = abs;
			return thicknessBuf;
		}
	}

}
