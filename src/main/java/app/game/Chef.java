/*
 * Models a resource that is loaded from a DataReader, gains levels through experience, is saved
 * and restored through streams, and is drawn from shared sprite sheets. Every stat goes through
 * lookupRoll, which passes the current level, the cap (rank + 1) * 10 and a min/max pair to
 * MathUtil.interpolate; shared stat bonuses are added afterwards. readExtra/writeExtra and
 * readAdvance/writeAdvance are matched pairs, so their field order must stay in step. reset
 * returns the object to level 1 with no experience and fresh flags, and updateExperience raises
 * the level up to the cap.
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

public class Chef extends Resource {
	/**
	 * Scratch buffer that drawRect reuses for the icon's origin and size; it is static, so every
	 * instance shares it.
	 */
	private static int[] drawOffsets = new int[4];

	public int rank;
	public int cookX;
	public int cookY;
	public int serveX;
	public int serveY;
	public int grade;
	public int bonus2;
	public int reserve;

	public int level;
	public long experience;

	/**
	 * All level-based stats come through here with the same level and cap and differ only in their
	 * bounds, so raising level or rank shifts every stat together.
	 */
	private int lookupRoll(int min, int max) {
		return MathUtil.interpolate(level, getLevelThreshold(), min, max);

	}

	/**
	 * Display labels; the first two name the sale price and the material cost, matching
	 * getStatValue indexes 0 and 1.
	 */
	public static final String[] ATTRIBUTE_NAMES = {
			"出售价格", "材料费", "酱油", "味增",
			"猪骨", "盐", "鱼", "味道",
			"气味", "浓度"
	};

	public int profileIndex;
	/**
	 * Each row is a min/max pair that getCellValue rolls against the current level; the row count
	 * sets the length of getRowValues and getAllCellValues.
	 */
	public int[][] cells;

	/**
	 * Multiplies cell index by the float weight that the chosen profile stores at field, then
	 * truncates toward zero: a weight of 0.5 and a cell value of 7 give 3.
	 */
	public int weightedValue(int index, int field) {
		return (int) ((assets.profiles[profileIndex].values[field]) *
				getCellValue(index));
	}

	public String name;
	public String description;
	public String category;
	public int iconIndex;
	public int tier;
	public int rate;
	public int weight;
	public int sellPrice;
	public int column;
	public int row;

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Fields are read in a fixed order that must match the data layout exactly, since one
	 * misplaced field shifts every later value; typeId comes first and the description comes last,
	 * after the cell matrix.
	 */
	@Override
	public void load(DataReader reader) {
		typeId = reader.readInt();
		name = reader.readString();
		category = reader.readString();
		rank = reader.readInt();
		rate = reader.readInt();
		tier = reader.readInt();
		cookX = reader.readInt();
		cookY = reader.readInt();
		serveX = reader.readInt();
		serveY = reader.readInt();
		sellPrice = reader.readInt();
		column = reader.readInt();
		row = reader.readInt();
		iconIndex = reader.readInt();
		profileIndex = reader.readInt();
		reserve = reader.readInt();
		bonus2 = reader.readInt();
		weight = reader.readInt();
		grade = reader.readInt();
		cells = reader.readIntMatrix();

		description = reader.readString();
	}

	public byte[] flags;

	@Override
	public void readExtra(InputStream stream) throws IOException {
		super.readExtra(stream);

		byte[] bytes = MathUtil.readBytes(stream);
		// Flags always take the length of assets.flagNames, so extra stored bytes are dropped and
		// missing ones stay zero.
		flags = new byte[assets.flagNames.length];
		for (int i = 0; i < bytes.length; i++) {
			if (i >= flags.length) {
				break;
			}
			flags[i] = bytes[i];
		}

		// Level and experience follow the flag block, in the order writeExtra writes them.
		level = Streams.readInt(stream);
		experience = Streams.readLong(stream);
	}

	@Override
	public void writeExtra(OutputStream stream) throws IOException {
		super.writeExtra(stream);

		// The whole flags array is written, so it must already have been set up by reset or
		// readExtra.
		MathUtil.writeBytes(stream, flags);

		Streams.writeInt(stream, level);
		Streams.writeLong(stream, experience);
	}

	@Override
	public void draw(Graphics g, float dx, float dy) {
		this.drawHighlighted(g, dx, dy, false);
	}

	public void drawHighlighted(Graphics g, float dx, float dy, boolean select) {
		int next = (int) dx;
		int validNext = (int) dy;
		byte offsetY = 19;
		byte offsetX = 15;
		assets.spriteSheet.drawFrame(g, dx, dy, 30);
		// Frame 30 is the background. Part 0 of frame 31 is a grid of tiles, and column and row
		// pick one cell by multiplying by the tile size held at indexes 4 and 5.
		int[] lineData = assets.spriteSheet.frames[31].getPart(0, 0);
		int frameOffsetX = lineData[6];
		int frameOffsetY = lineData[7];
		int srcX = lineData[2];
		int srcY = lineData[3];
		int frameWidth = lineData[4];
		int frameHeight = lineData[5];
		g.drawRegion(assets.spriteSheet.images[lineData[1]],
				dx + frameOffsetX, dy + frameOffsetY,
				srcX + (column * frameWidth), srcY + (row * frameHeight),
				frameWidth, frameHeight);
		int digitAnchor = 14;
		int digitAlign = 4;
		int digitWidth = 7;
		int numberBaseline = 17;
		// When selected, progress is drawn anchored at dx + 29 with sprite frame 46 just left of
		// its digits: for progress 123, three digits of width 7, that frame sits at dx + 29 - 21 -
		// 6 = dx + 2.
		if (select) {
			// 数字右对齐，按位数向左偏移
			assets.digitSprites.drawFrame(g, next + offsetX + digitAnchor - MathUtil.digitCount(getProgress()) * digitWidth - 6,
					offsetY + dy - offsetY, 46);
			assets.drawNumber(g, 47, getProgress(), next + offsetX + digitAnchor,
					validNext + numberBaseline - offsetY, 0, digitAlign);
		}

	}

	/**
	 * Draws the same background and grid tile as drawHighlighted, then a level badge under the
	 * tile.
	 */
	@Override
	public void drawAt(Graphics g, int ox, int oy) {
		assets.spriteSheet.drawFrame(g, ox, oy, 30);
		int[] lineData = assets.spriteSheet.frames[31].getPart(0, 0);
		g.drawRegion(assets.spriteSheet.images[lineData[1]],
				ox + lineData[6], oy + lineData[7],
				lineData[2] + (column * lineData[4]), lineData[3] + (row * lineData[5]),
				lineData[4], lineData[5]);

		int logicalWidth = lineData[4];
		int logicalHeight = lineData[5];
		// Once level reaches the cap, a fixed digit sprite (frame 87) replaces the number and the
		// badge moves 2 pixels left. Otherwise the level is printed at ox plus the tile width,
		// using alignment 4.
		if (isReady()) {
			assets.spriteSheet.drawFrame(g, ox + -1 + -2, oy + logicalHeight + -8, 189);
			assets.digitSprites.drawFrame(g, ox + 11 + -2,
					oy + logicalHeight + -6, 87);
		} else {
			assets.spriteSheet.drawFrame(g, ox + -1, oy + logicalHeight + -8, 189);
			assets.drawNumber(g, 18, level, (ox + logicalWidth), oy + logicalHeight + -7,
					0, 4);
		}
	}

	@Override
	public void drawRect(Graphics g, int ox, int oy, int sizeX, int sizeY) {
		// Centres the icon in a sizeX by sizeY box: a 40-wide box and a 30-wide icon give x = ox +
		// 5. An out-of-range iconIndex draws nothing.
		if (MathUtil.isValidIndex(assets.icons.images, iconIndex)) {
			Image sprite = assets.icons.images[iconIndex];
			drawOffsets[0] = 0;
			drawOffsets[1] = 0;
			drawOffsets[2] = sprite.getWidth();
			drawOffsets[3] = sprite.getHeight();
			g.drawImage(sprite, ox
					- drawOffsets[0] + ((sizeX - drawOffsets[2]) / 2),
					oy
							- drawOffsets[1] + ((sizeY - drawOffsets[3]) / 2));
		}

	}

	public void drawCentered(Graphics g, int ox, int oy, int limit) {
		drawGauge(g, ox, oy, limit, 0);
	}

	public void drawBase(Graphics g, int ox, int oy) {
		if (MathUtil.isValidIndex(assets.icons.images, iconIndex)) {
			Image sprite = assets.icons.images[iconIndex];
			// Only the region described by part 0 of the icons' frame 0 is cut from this object's
			// icon image.
			int[] part = assets.icons.frames[0].getPart(0, 0);
			g.drawRegion(sprite, ox + part[6],
					oy + part[7],
					part[2], part[3],
					part[4], part[5]);
		}

	}

	/**
	 * Draws the icon with its bottom threshold rows replaced by fading strips. The top (height -
	 * threshold) rows are drawn plainly and tinted by mode 1 (blend) or mode 2 (colour filter);
	 * mode 0 leaves the graphics state unchanged.
	 */
	public void drawGauge(Graphics g, int ox, int oy, int threshold, int mode) {
		if (MathUtil.isValidIndex(assets.icons.images, iconIndex)) {
			Image sprite = assets.icons.images[iconIndex];
			int[] frame = assets.icons.frames[0].getPart(0, 0);
			int remaining = frame[5] - threshold;

			if (remaining < 0) {
				remaining = 0;
			}

			if (remaining > 0) {
				if (mode == 1) {
					MathUtil.setBlendMode(g);
				}

				if (mode == 2) {
					g.setColorFilter(1, 255, 255);
				}

				g.drawRegion(sprite, ox + frame[6],
						oy + frame[7],
						frame[2], frame[3],
						frame[4], remaining);
				if (mode != 0) {
					MathUtil.resetAlpha(g);
				}
			}

			// threshold is clamped to the frame height, which keeps the strip loop inside the
			// icon.
			if (frame[5] < threshold) {
				threshold = frame[5];
			}

			// 剩余部分下方逐行左右错开并渐隐绘制
			for (int i = 0; i < threshold; i++) {
				// Row i sits i pixels below the plain part and is 2 pixels tall. It shifts 1 pixel
				// left on even rows and right on odd ones, and fades by 16 alpha per row: with
				// height 20 and threshold 5, rows 15 to 19 use alpha 128, 112, 96, 80 and 64.
				MathUtil.setAlpha(g, 128 - (i * 16));
				int offset = i % 2 == 0 ? -1 : 1;
				g.drawRegion(sprite,
						ox + frame[6] + offset,
						oy + frame[7] + i + remaining,
						frame[2], frame[3] + remaining + i,
						frame[4], 2);
			}

			MathUtil.resetAlpha(g);
		}

	}

	@Override
	public void readAdvance(InputStream stream) throws IOException {
		// Progress, level and experience are read in the order writeAdvance writes them.
		advance(Streams.readInt(stream));
		level = Streams.readInt(stream);
		experience = Streams.readLong(stream);
	}

	@Override
	public void writeAdvance(OutputStream stream) throws IOException {
		Streams.writeInt(stream, getProgress());
		Streams.writeInt(stream, level);
		Streams.writeLong(stream, experience);
	}

	/**
	 * Returns one value per cell row, each weighted by profile field rowIndex.
	 */
	public int[] getRowValues(int rowIndex) {
		int i = 0;
		int[] values = new int[cells.length];
		for (i = 0; i < values.length; i++) {
			values[i] = weightedValue(i, rowIndex);
		}
		return values;
	}

	/**
	 * Index 0 is the sale price, 1 is the material cost, and 2 and up map to cell index - 2.
	 */
	public int getStatValue(int index) {
		return index == 0
				? getSalePrice()
				: index == 1 ? getMaterialCost() : getCellValue(index - 2);
	}

	public int[] getAllCellValues() {
		int[] values = new int[cells.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = getCellValue(i);
		}
		return values;
	}

	public int getTrend(int index) {
		// Reports the sign of the profile weight: positive gives 0, negative gives 2, and zero
		// gives 1, as does NaN because both comparisons fail.
		float val = assets.profiles[profileIndex].values[index];
		if (0.0f < val) {
			return 0;
		}
		return val < 0.0f ? 2 : 1;
	}

	/**
	 * At or above the cap, delta is ignored and level and experience are pinned to the cap values.
	 * Otherwise delta is added, the level is recomputed from the total and capped, and the number
	 * of levels gained is returned. A negative delta lowers experience but never the level.
	 */
	public int updateExperience(int delta) {
		if (getLevelThreshold() <= level) {
			experience = expForLevel(getLevelThreshold());
			level = getLevelThreshold();
			return 0;
		}
		experience += delta;
		int newLevel = Math.min(findLevel(), getLevelThreshold());
		int levelUp = level;
		int delta1 = newLevel - levelUp;
		if (delta1 > 0) {
			level = newLevel;
			return delta1;
		}
		return 0;
	}

	/**
	 * Base-class queries are answered from loaded fields: the bonus base from tier, the level from
	 * rate and the limit from sellPrice.
	 */
	@Override
	public int getBonusBase() {
		return tier;
	}

	/**
	 * The requirement for each level is twice the player's requirement for the same level.
	 */
	public long expForLevel(int level) {
		return Player.getRequiredExp(level) * 2;
	}

	@Override
	public int getLevel() {
		return rate;
	}

	@Override
	public int getMax() {
		return 99;
	}

	@Override
	public int getLimit() {
		return sellPrice;
	}

	/**
	 * Sets the level cap: rank 0 gives 10 and rank 2 gives 30.
	 */
	public int getLevelThreshold() {
		return (rank + 1) * 10;
	}

	public int getSalePrice() {
		return lookupRoll(cookX, cookY) + assets.statBonuses[2].getLimit();
	}

	public int getMaterialCost() {
		int value = lookupRoll(serveX, serveY) - assets.statBonuses[3].getLimit();
		// The material cost never goes below 10.
		return value >= 10 ? value : 10;
	}

	public int getCellValue(int index) {
		int grid = lookupRoll(cells[index][0], cells[index][1]);
		if (grid > 0) {
			// The bonus applies only to positive rolls, so a cell that rolls 0 stays 0.
			grid += assets.statBonuses[0].getLimit();
		}
		return grid;
	}

	public boolean isReady() {
		return getLevelThreshold() <= level;
	}

	// 返回当前经验值所能达到的最高等级
	public int findLevel() {
		// Walks upward from level 2 and stops at the first level whose requirement exceeds
		// experience, returning the level before it. With requirements of 20 for level 2 and 60
		// for level 3, experience 45 gives 2 and experience 10 gives 1.
		int level = 1;
		int amount = 1;
		while (true) {
			level++;
			if (expForLevel(level) > experience) {
				return amount;
			}
			amount = level;
		}
	}

	@Override
	public void reset() {
		super.reset();
		// Gives fresh zeroed flags sized to flagNames, level 1 and no experience.
		flags = new byte[assets.flagNames.length];
		level = 1;
		experience = (long) 0;
	}

	public int getProgressPercent() {
		if (getLevelThreshold() <= level) {
			return 100;
		}

		// Measures progress within the current level's band: with 100 needed for this level, 300
		// for the next and 150 earned, percentOf receives 50 and 200.
		return MathUtil.percentOf(experience - expForLevel(level),
				expForLevel(level + 1) - expForLevel(level));
	}

	public long getRemainingExp() {
		if (getLevelThreshold() <= level) {
			return 0L;
		}
		// The result equals expForLevel(level + 1) minus experience; with the figures above, 150
		// remains.
		long remaining = expForLevel(level + 1) - expForLevel(level);
		remaining -= experience - expForLevel(level);
		return remaining;
	}
}
