/*
 * Models a levelled building. Its static stats and curve endpoints load in a fixed order, while
 * storedAmount (the current level) and accumulated progress are saved, restored and advanced by
 * tick. Income, expense, needs, tick values and the hunger limit each interpolate between a loaded
 * x/y pair by how far storedAmount has gone toward getCapacity, then adjust with a game bonus.
 * Income and expense also take percentage effects from an owning Shop or Unit2. Drawing methods
 * render the building as a sheet cell, a rotated sprite, or a panel with a level number and
 * progress bar, and computeBounds gives its footprint.
 */
package app.game;

import android.graphics.Canvas;
import android.graphics.Matrix;

import base.util.DataReader;
import base.util.MathUtil;
import game.unit.Shop;
import game.unit.Unit2;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.util.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Building extends Resource {

	public String name;
	public String label;
	public int spriteVariant;
	public int offsetX;
	public int offsetY;
	public int stateA;
	public int baseCapacity;
	public int levelSeed;
	public int priority;
	/**
	 * Rows of x/y curve endpoints; computeNeed takes columns 0 and 1 of the row it is given.
	 */
	public int[][] levelTable;
	public int weight;
	public int ticksBaseX;
	public int ticksBaseY;
	public int progressX;
	public int progressY;
	public int hungerX;
	public int hungerY;
	public int levelCostX;
	public int levelCostY;
	public int[][] bonusTable;
	public int spriteIndex;
	public int rateBaseY; // 收益计算的y
	public int rateBaseX; // 收益计算的x
	public int storedAmount; // 当前
	public int accumulated;
	public int sampleCount = 0;
	public int incomeTotal = 0;
	public int expenseTotal = 0;
	/**
	 * Shared by drawRect and computeBounds; computeBounds returns this very array, so a caller
	 * must read it before the next call to either method overwrites it.
	 */
	private static int[] scratchBounds = new int[4];
	
	/**
	 * Passes storedAmount and getCapacity with the x/y endpoints to MathUtil.interpolate, so every
	 * curve-based value shifts as the level rises toward its cap.
	 */
	private int lookupCurve(int baseX, int baseY)
	{
		return MathUtil.interpolate(storedAmount, getCapacity(), baseX, baseY);
	}

	/**
	 * Cumulative progress needed to reach a level; level * level / 2 is integer division done
	 * before the final halving. Example: level 2 gives (250 + 2) / 2 = 126, level 3 gives (375 +
	 * 4) / 2 = 189.
	 */
	public static int totalForLevel(int level) {
		return (level * 125 + level * level / 2) / 2;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Reads fields in the exact order of the data format, so moving any call misreads every later
	 * value. The capacity read is held in a local and stored in baseCapacity last; getLimit
	 * returns it.
	 */
	@Override
	public void load(DataReader in) {
		typeId = in.readInt();

		name = in.readString();

		spriteIndex = in.readInt();
		spriteVariant = in.readInt();
		offsetX = in.readInt();
		offsetY = in.readInt();

		stateA = in.readInt();
		int cap = in.readInt();
		levelSeed = in.readInt();
		priority = in.readInt();
		weight = in.readInt();

		rateBaseX = in.readInt();
		rateBaseY = in.readInt();
		levelCostX = in.readInt();
		levelCostY = in.readInt();
		ticksBaseX = in.readInt();
		ticksBaseY = in.readInt();
		progressX = in.readInt();
		progressY = in.readInt();
		hungerX = in.readInt();
		hungerY = in.readInt();

		levelTable = in.readIntMatrix();
		bonusTable = in.readIntMatrix();

		label = in.readString();

		baseCapacity = cap;
	}

	/**
	 * Reads the five counters after the superclass data, in the order writeExtra writes them;
	 * changing one side without the other misaligns saved data.
	 */
	@Override
	public void readExtra(InputStream s) throws IOException {
		super.readExtra(s);
		storedAmount = Streams.readInt(s);
		accumulated = Streams.readInt(s);
		sampleCount = Streams.readInt(s);
		incomeTotal = Streams.readInt(s);
		expenseTotal = Streams.readInt(s);
	}

	@Override
	public void writeExtra(OutputStream s) throws IOException {
		super.writeExtra(s);
		Streams.writeInt(s, storedAmount);
		Streams.writeInt(s, accumulated);
		Streams.writeInt(s, sampleCount);
		Streams.writeInt(s, incomeTotal);
		Streams.writeInt(s, expenseTotal);
	}

	/**
	 * Writes an int followed by storedAmount and accumulated, the same three-int layout
	 * readAdvance consumes.
	 */
	public void writeProgress(OutputStream s, int progress) throws IOException {
		Streams.writeInt(s, progress);
		Streams.writeInt(s, storedAmount);
		Streams.writeInt(s, accumulated);
	}

	/**
	 * Advances progress by one, then samples income and expense at the level just reached;
	 * sampleCount records how many samples the two totals hold.
	 */
	public void accumulate(Object owner) {
		tick(1);
		sampleCount += 1;
		incomeTotal += computeIncome(owner);
		expenseTotal += computeExpense(owner);
	}

	@Override
	public void draw(Graphics g, float x, float y) {
		// piece holds the image index at 1, source origin at 2 and 3, cell size at 4 and 5 and
		// draw offset at 6 and 7; offsetX and offsetY pick a column and row of equal-size cells
		// from that origin.
		int[] piece = game.frameSheet.parts[137].getPart(0, 0);
		g.drawRegion(game.frameSheet.images[piece[1]], x + piece[6], y + piece[7], piece[2]
				+ (offsetX * piece[4]), piece[3] + (offsetY * piece[5]),
				piece[4], piece[5]);
	}

	@Override
	public void drawAt(Graphics g, int x, int y) {
		game.frameSheet.draw(g,x,y,30);
		int[] item = game.frameSheet.parts[137].getPart(0, 0);
		g.drawRegion(game.frameSheet.images[item[1]],
				x + item[6], y + item[7], // dst
				item[2] + (offsetX * item[4]), item[3] + (offsetY * item[5]), // src
				item[4], item[5] // size
				);
		// At or above capacity, icon 87 replaces the level number, and the frame behind it is
		// drawn 2 pixels further left.
		if (isFull())
		{
		    game.frameSheet.draw(g,x -1 -2,y+ item[5] -8,189);
			game.iconSheet.draw(g, x + 11 -2, y + item[5] - 6, 87);
			return;
		}

		game.frameSheet.draw(g,x -1,y+ item[5] -8,189);
		game.drawNumber(g,18,storedAmount,x+item[4], y+ item[5]-7, 0, 4);
	}

	/**
	 * Draws the sprite turned by the given number of quarter turns about its centre, placed so its
	 * turned footprint has its bottom centre at (x, y), as computeBounds describes.
	 */
	public void drawRotated(Graphics g, int x, int y, int turns, byte invertX,
			byte invertY) {
		Image sprite = game.buildingSheet.images[spriteIndex];
		int spriteWidth = sprite.getWidth();
		int spriteHeight = sprite.getHeight();
		Matrix saved = g.getMatrix();
		try {
			g.setMatrix((Matrix) null);
			Canvas canvas = (Canvas) g.getCanvas();
			g.prepareCanvas();
			float originX, originY, pivotX, pivotY;
			// Odd turns swap the footprint. Example: a 40x60 sprite with turns 1 gets originX = x
			// - 30 + 10 = x - 20 and originY = y - 40 - 10 = y - 50, so its centre lands at (x, y
			// - 20) and the turned image, 40 tall, ends at y.
			int quarter = turns % 2;
			if (quarter == 0) {
				originX = x - spriteWidth / 2.0F;
				originY = y - spriteHeight;
			} else {
				originX = x - spriteHeight / 2.0F
						+ (spriteHeight - spriteWidth) / 2;
				originY = y - spriteWidth
						+ (spriteWidth - spriteHeight) / 2;
			}
			pivotX = spriteWidth / 2.0F;
			pivotY = spriteHeight / 2.0F;
			// Translate to the centre, rotate, then translate back, so the rotation pivots on the
			// sprite centre instead of its top-left corner.
			canvas.translate(originX + pivotX, originY + pivotY);
			canvas.rotate(90 * turns);
			canvas.translate(-pivotX, -pivotY);
			// Each scale is taken about the sprite centre, so it does not move the image that has
			// already been placed.
			if (invertX == 0)
				canvas.scale(MathUtil.sinDeg(270), 1.0F, pivotX, pivotY);
			if (invertY == 0)
				canvas.scale(1.0F, MathUtil.sinDeg(270), pivotX, pivotY);
			g.drawScaled(sprite, 0.0F, 0.0F, spriteWidth, spriteHeight, 0, 0, spriteWidth,
					spriteHeight);
			g.setMatrix(saved);
		} finally {
			g.setMatrix(saved);
		}
	}

	@Override
	public void drawRect(Graphics g, int x, int y, int w, int h) {
		Image sprite = game.buildingSheet.images[spriteIndex];
		scratchBounds[0] = 0;
		scratchBounds[1] = 0;
		scratchBounds[2] = sprite.getWidth();
		scratchBounds[3] = sprite.getHeight();
		// ox and oy are 0 here, so the sprite is simply centred in the w x h box at x + (w -
		// width) / 2.
		int ox = scratchBounds[0];
		int oy = scratchBounds[1];
		int sw = scratchBounds[2];
		int sh = scratchBounds[3];
		g.drawImage(sprite, x - ox + (w - sw) / 2, y - oy + (h - sh) / 2);
	}

	/**
	 * Shorthand for drawPanelDetailed with the progress number shown.
	 */
	public void drawPanel(Graphics g, int x, int y, boolean highlighted) 
	{
		drawPanelDetailed(g, x, y, highlighted, true);
	}
	
	public void drawPanelDetailed(Graphics g, int x, int y, boolean highlighted, boolean drawProgress) 
	{
		game.frameSheet.drawWithFrame(g, x, y, 100, highlighted ? 1 : 0);
		final int padding = 3;
		Image sprite = game.buildingSheet.images[spriteIndex];
		// The clip is the frame part's bounds moved to (x, y), inset by 3 at the left and top and
		// shrunk by 6 overall, which keeps the sprite inside the border.
		int[] currentFrame2 = game.frameSheet.parts[100].getBounds();

		int clipX = currentFrame2[0] + x;
		int clipY = currentFrame2[1] + y;
		int clipW = currentFrame2[2] - 6;
		int clipH = currentFrame2[3] - 6;
		g.setClip(clipX + padding, clipY + padding, clipW, clipH);
 
		final int boxW = 46;
		final int boxH = 46;
		// Centres the sprite in a fixed 46x46 box; any part outside the clip is cut off.
		final int drawX = x + (boxW - sprite.getWidth()) / 2;
		final int drawY = y + (boxH - sprite.getHeight()) / 2;
		g.drawImage(sprite, drawX, drawY);
		g.clearClip();
		boolean linkable = drawProgress;
		// Draws icon 46 and the getProgress value as a number near the top right of the panel.
		if (linkable) {
			int cx = x + 18+5;
			int cy = y + 2 + 3;
			game.iconSheet.draw(g, cx, cy, 46);
			int pct = this.getProgress();
			int sx = x + 42;
			int sy = y + 3;
			game.drawNumber(g, 47, pct, sx, sy, 0, 4);
		}

		int barPadding = padding;
		// Lifts the bottom row 3 pixels for the level badge and bar drawn below.
		y = y-3;
		if (isFull()) {
			game.frameSheet.draw(g, (x + barPadding) -2, y + 46 - 11 - barPadding+2, 189);
			game.iconSheet.draw(g, (x + 15 + barPadding)-3 -2, y + 46 - 11 - barPadding+2, 8);
			return;
		}

		int levelHeight = 11;
		int levelWidth = 18;

		game.frameSheet.draw(g, x + barPadding, y + 46 - levelHeight, 189);

		game.drawNumber(g, levelWidth, storedAmount, x + 46 - barPadding, y + 46
				- levelHeight + 1, 0, 4);
		{
			g.setColor(0, 0, 0);
			g.fillRect(x + barPadding, y + 46 - 3 + 1, 46 - barPadding * 2, (float)2.0);
			// Fill width is a share of the 40-pixel track; for example, 55 percent gives 40 * 55 /
			// 100 = 22. Widths of 0 or 1 are skipped, so only the black track shows.
			int width = (46 - barPadding * 2) * getFillPercent() / 100;
			if (1 < width) {
				g.setColor(0, 232, 190);
				g.fillRect(x + barPadding, y + 46 - 3 + 1, width, (float)2.0);
			}
		}
	}
	/**
	 * Same bottom row as the panel, but the frame is stretched to w x h with the sprite centred in
	 * it; for example, w = 60 gives a 54-pixel track.
	 */
	public void drawBar(Graphics g, int x, int y, int w,int h) {
		game.drawBox(g, x, y, game.frameSheet.parts[100], 0, w,h);
		Image sprite = game.buildingSheet.images[spriteIndex];
		g.setClip(x + 3, y + 3, w -6, h -6);
		g.drawImage(sprite, x + (w   - sprite.getWidth()) / 2, y +(h -sprite.getHeight()) / 2);
		g.clearClip();
		y = y-3;
		if (isFull()) {
			game.frameSheet.draw(g, (x + 3) -2, y + h - 11 - 3+2, 189);
			game.iconSheet.draw(g, (x + 15 + 3)-3 -2, y + h - 11 - 3+2, 8);
			return;
		}

		int levelHeight = 11;
		int levelWidth = 18;
		int barPadding = 3;

		game.frameSheet.draw(g, x + 3, y + h - levelHeight, 189);

		game.drawNumber(g, levelWidth, storedAmount, x + w - 3, y + h
				- levelHeight + 1, 0, 4);
		{
			g.setColor(0, 0, 0);
			g.fillRect(x + barPadding, y + h - 3 + 1, w - barPadding * 2, (float)2.0);
			int width = (w - barPadding * 2) * getFillPercent() / 100;
			if (1 < width) {
				g.setColor(0, 232, 190);
				g.fillRect(x + barPadding, y + h - 3 + 1, width, (float)2.0);
			}
		}
	}
	// 以底边中点(x,y)为锚点的范围，奇数方向时宽高互换
	public int[] computeBounds(int x, int y, int orientation) {
		// Example: a 40x60 sprite with orientation 1 at (100, 200) swaps to 60x40 and yields left
		// 70 and top 160. The result is the shared scratchBounds array.
		Image sprite = game.buildingSheet.images[spriteIndex];

		int width = sprite.getWidth();
		int height = sprite.getHeight();

		if (orientation % 2 != 0) {
			int temp = width;
			width = height;
			height = temp;
		}

		int left = x - width / 2;
		scratchBounds[0] = left;

		int top = y - height;
		scratchBounds[1] = top;
		scratchBounds[2] = width;

		scratchBounds[3] = height;

		return scratchBounds;
	}

	/**
	 * Each percentage works on the running value, so they compound: 257 less 10 percent is 257 -
	 * 25 = 232, a 0 percent bonus keeps 232, and the rounding below gives 230. A null or other
	 * owner skips all adjustments.
	 */
	public int computeIncome(Object owner) {
		int income = lookupCurve(rateBaseX, rateBaseY) + game.bonusSources[2].getBonus();
		if (owner instanceof Shop) {
			Shop triad = (Shop) owner;
			income -= income * triad.sumEffects(13) / 100;
			income += income * triad.sumsFor(7)[0] / 100;
			income += income * triad.sumsFor(11)[0] / 100;
		} else if (owner instanceof Unit2) {
			Unit2 shop = (Unit2) owner;
			income -= income * shop.sumSkillEffect(13) / 100;
			income += income * shop.getStatBonusFor(7)[0] / 100;
			income += income * shop.getStatBonusFor(11)[0] / 100;
		}

		// Income is floored at 0 and, above 10, cut down to a multiple of 10; values from 1 to 10
		// stay exact.
		if (income < 0) {
			income = 0;
		}

		if (10 < income) {
			income = income / 10 * 10;
		}
		return income;
	}

	@Override
	public void readAdvance(InputStream stream) throws IOException {
		// advance runs before storedAmount and accumulated are read, so the values saved by
		// writeProgress are the ones left afterwards.
		int depth = Streams.readInt(stream);
		advance(depth);
		storedAmount = Streams.readInt(stream);
		accumulated = Streams.readInt(stream);
	}

	/**
	 * Reductions compound like computeIncome's, each subtracted from the running expense. The
	 * result is raised to at least 10 and then, above 10, rounded down to a multiple of 10; for
	 * example, 87 becomes 80.
	 */
	public int computeExpense(Object owner) {
		int expense = lookupCurve(levelCostX, levelCostY) - game.bonusSources[3].getBonus();
		if (owner instanceof Shop) {
			Shop triad = (Shop) owner;
			expense -= expense * triad.sumEffects(12) / 100;
			expense -= expense * triad.sumsFor(6)[0] / 100;
			expense -= expense * triad.sumsFor(11)[1] / 100;
		} else if (owner instanceof Unit2) {
			Unit2 dummy2 = (Unit2) owner;
			expense -= expense * dummy2.sumSkillEffect(12) / 100;
			expense -= expense * dummy2.getStatBonusFor(6)[0] / 100;
			expense -= expense * dummy2.getStatBonusFor(11)[1] / 100;
		}

		if (expense < 10) {
			expense = 10;
		}
		if (10 < expense) {
			expense = expense / 10 * 10;
		}
		return expense;
	}

	@Override
	public void reset() {
		super.reset();
		storedAmount = 1;
		accumulated = (int) 0;

		sampleCount = 0;
		incomeTotal = 0;
		expenseTotal = 0;
	}

	@Override
	public int getMax() {
		return 99;
	}

	/**
	 * The loaded capacity, which is separate from getCapacity, the level cap derived from
	 * levelSeed.
	 */
	@Override
	public int getLimit() {
		return baseCapacity;
	}

	// 返回升了多少级
	public int tick(int amount)
	{
		// Example: with storedAmount 1, accumulated 125 and amount 1, accumulated becomes 126,
		// levelFromProgress returns 2, storedAmount becomes 2 and 1 is returned.
		int gained = 0;
		if (getCapacity() <= storedAmount) {
			// 满时直接跳到满级
			accumulated = (int) totalForLevel(getCapacity());
			storedAmount = getCapacity();
		} else {
			accumulated += amount; // 累积进度
			int newLevel = levelFromProgress(); // 判断升级
			int diff = newLevel - storedAmount;
			if (diff > 0) {
				storedAmount = newLevel;
				gained = diff;
			}
		}
		return gained;
	}

	/**
	 * Game bonus 0 is added only when the curve value is positive, so a zero or negative need
	 * passes through unchanged.
	 */
	public int computeNeed(int index) {
		int need = lookupCurve(levelTable[index][0], levelTable[index][1]);
		if (0 < need)
			need += game.bonusSources[0].getBonus();
		return need;
	}

	@Override
	public int getBonusBase() {
		return weight;
	}

	@Override
	public int getLevel() {
		return priority;
	}

	/**
	 * Zeroes the accumulate totals but, unlike reset, leaves level and progress alone.
	 */
	public void clearCounters() {
		sampleCount = 0;
		incomeTotal = 0;
		expenseTotal = 0;
	}

	// 等级上限
	public int getCapacity() {
		// Example: levelSeed 2 gives a level cap of 30.
		return 10*(levelSeed + 1);
	}

	public boolean isFull() {
		return getCapacity() <= storedAmount;
	}

	/**
	 * Returns the highest level whose cumulative threshold accumulated meets, and never less than
	 * 1. Example: accumulated 150 passes level 2 (126) and fails level 3 (189), giving 2.
	 */
	public int levelFromProgress()
	{
 		int level = 1;
		int result = 1;

		while (true) {
			level += 1;
			if (totalForLevel(level) <= accumulated) {
				result = level;
			}
			else {
				break;
			}
		}
		return result;
	}

	/**
	 * Progress within the current level: with storedAmount 2 and accumulated 150, lo = 126 and hi
	 * = 189, so percentOf(24, 63) is taken. At or above the cap it reports 100.
	 */
	public int getFillPercent() {
		int percent;
		if (getCapacity() <= storedAmount) {
			percent = 100;
		} else {
			int lower = storedAmount;
			int upper = storedAmount + 1;
			long lo = totalForLevel(lower);
			long hi = totalForLevel(upper);
			long range = hi - lo;
			long diff = accumulated - lo;
			percent = MathUtil.percentOf(diff, range);
		}
		return percent;
	}

	public int computeTicksBase() {
		int result = lookupCurve(ticksBaseX, ticksBaseY);
		if (0 < result)
			result += game.bonusSources[0].getBonus();
		return result;
	}

	/**
	 * Same pattern as computeTicksBase, with the progress endpoint pair.
	 */
	public int computeTicksAlt() {
		int result = lookupCurve(progressX, progressY);
		if (0 < result)
			result += game.bonusSources[0].getBonus();
		return result;
	}

	/**
	 * Bonus 1 lowers the limit, which is held at no less than 10.
	 */
	public int computeHungerLimit() {
		int limit = lookupCurve(hungerX, hungerY) - game.bonusSources[1].getBonus();
		return (10 <= limit) ? limit : 10;
	}

	/**
	 * A null owner gives the base curve value plus game bonus, with no Shop or Unit2 effects.
	 */
	public int computeIncomeNow() {
		return computeIncome((Object) null);
	}

	public int computeExpenseNow() {
		return this.computeExpense((Object) null);
	}

}
