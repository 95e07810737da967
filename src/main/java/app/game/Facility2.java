/*
 * Holds a facility definition loaded from a DataReader and draws it through LevelCatalog levels.
 * drawLayout renders a level, getRecipe unless another is passed, with cookSlots as the equipment
 * for each fixture. drawStatus draws a small clipped thumbnail of the same layout and three
 * counter bars. reset makes the facility active and unlocked only when upgradeLevel is 0 or less.
 */
package app.game;

import base.util.DataReader;
import base.util.MathUtil;
import game.map.TileMap;
import ralrarex.android.ui.Graphics;

public class Facility2 extends Resource {

	private int variant;
	public String name;
	public String label;
	public int price;
	public int baseCost;
	public int maxCount;
	public int maxLevel;
	public int minCount;
	public int recipeIndex;
	public int altRecipeIndex;
	public int width;
	public int height;
	/**
	 * Runs parallel to the level's fixtures list: entry i is the assets.equipment index shown at
	 * fixture i, or -1 for a blocked marker.
	 */
	public int cookSlots[];

	public int rank;
	public int capacity;

	public int upgradeLevel;

	public int size;
	public int reserve;

	public int firstCount;
	public int secondCount;
	public int thirdCount;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void load(DataReader reader) {
		typeId = reader.readInt();
		name = reader.readString();
		price = reader.readInt();
		minCount = reader.readInt();
		maxCount = reader.readInt();
		recipeIndex = reader.readInt();
		altRecipeIndex = reader.readInt();
		width = reader.readInt();
		height = reader.readInt();
		secondCount = reader.readInt();
		thirdCount = reader.readInt();
		cookSlots = reader.readIntArray();

		rank = reader.readInt();
		capacity = reader.readInt();
		upgradeLevel = reader.readInt();
		firstCount = reader.readInt();
		size = reader.readInt();
		reserve = reader.readInt();
		variant = reader.readInt();
		label = reader.readString();
		baseCost = reader.readInt();
		maxLevel = reader.readInt();
	}

	@Override
	public void draw(Graphics g, float dx, float dy) {
	}

	public void drawDefault(Graphics g, int ox, int oy, boolean highlight) {
		drawLayout(g, ox, oy, highlight, null);
	}

	public void drawLayout(Graphics g, int ox, int oy, boolean highlight, LevelCatalog.Level customLevel) {
		// A passed level overrides getRecipe; otherwise recipeIndex must be a valid catalog index,
		// because getLevel returns null for an out-of-range index.
		if (customLevel != null) {
			customLevel.drawLevel(g, ox, oy, highlight, cookSlots);
		} else {
			getRecipe().drawLevel(g, ox, oy, highlight, cookSlots);
		}
	}

	public void drawStatus(Graphics g, int drawX, int drawY) {
		byte barLeft = 2;
		byte barTop = 3;
		byte numberOffsetX = 22;
		byte numberOffsetY = 2;

		// 计算布局缩略图的包围范围，使其在面板内居中
		int minY = TileMap.scaledDifference(0, height, 4);
		int cellWidth = TileMap.scaledSum(0, 0, 2);
		int gridSpanRight = TileMap.scaledDifference(width, 0, 4);
		int gridSpanBottom = TileMap.scaledSum(width, height, 2);
		int totalWidth = gridSpanRight - minY;
		int totalHeight = gridSpanBottom - cellWidth;
		// The thumbnail is centred in a 62-wide, 45-high area. Its horizontal extent comes from
		// the two scaledDifference corners and its vertical extent from the two scaledSum corners.
		int offsetX = (62 - totalWidth) / 2;
		int originX = (drawX + 35 - 1) - minY + offsetX;
		int offsetY = 2 + (45 - totalHeight) / 2;
		int originY = drawY + offsetY - cellWidth;

		g.setClip(drawX + 2, drawY + 2, 93, 45);
		LevelCatalog.Level layout = getRecipe();

		// Rows are drawn from last to first. Each column steps 4 right and 2 down and each row
		// steps 4 left and 2 down, so row 1, column 3 lands at originX + 8, originY + 8.
		for (int row = layout.cells.length - 1; row >= 0; row--) {
			for (int col = 0; col < layout.cells[row].length; col++) {
				int drawCenterX = (col * 4) - (row * 4) + originX;
				int drawCenterY = (row * 2) + (col * 2) + originY;
				LevelCatalog.Cell cell = layout.cells[row][col];
				GuestTrait back = cell.getBackItem();
				GuestTrait front = cell.getFrontItem();
				// The variant is 0 by default, 1 for a back item of type 8 and 2 for a front item
				// of type 1; the front check runs last, so it wins when both match.
				int frame = 0;
				if (back != null && back.type == 8) {
					frame = 1;
				}
				if (front != null && front.type == 1) {
					frame = 2;
				}
				assets.spriteSheet.drawFrameVariant(g, drawCenterX - 4, drawCenterY, 106, frame);
			}
		}

		g.resetClip();

		// Draws three bars 15 pixels apart, each showing firstCount, secondCount or thirdCount
		// with icon variant i.
		for (int i = 0; i < 3; i++) {
			int baseX = drawX + barLeft;
			int baseY = drawY + barTop + (i * 15);
			g.setColor(25, 127, 192);
			g.fillRect(baseX, baseY, 32f, 12f);
			g.setColor(109, 211, 255);
			g.fillRect(baseX + 1, baseY + 1, 30f, 10f);
			MathUtil.drawGradientBox(g, baseX + 2, baseY + 2, 29, 9,
					MathUtil.rgb(55, 177, 236), MathUtil.rgb(109, 211, 255), 1);
			assets.spriteSheet.drawFrameVariant(g, baseX + 3, baseY + 2, 107, i);
			int value = 0;
			if (i == 0) {
				value = firstCount;
			}

			if (i == 1) {
				value = secondCount;
			}

			if (i == 2) {
				value = thirdCount;
			}

			assets.drawNumber(g, 52, value, baseX + numberOffsetX, baseY + numberOffsetY, 0, 2);
		}
	}

	@Override
	public void reset() {
		super.reset();
		active = 1;
		unlocked = 1;
		// Both flags start at 1 and drop to 0 when upgradeLevel is positive.
		if (upgradeLevel > 0) {
			active = 0;
			unlocked = 0;
		}
	}

	@Override
	public int getMax() {
		return 99;
	}

	@Override
	public int getLimit() {
		return 0;
	}

	public int getHalfSize() {
		// Uses integer division, so size 5 gives 2.
		return size / 2;
	}

	public int getTool() {
		return assets.statTable.entries[8].value();
	}

	public LevelCatalog.Level getRecipe() {
		return assets.levelCatalog.getLevel(recipeIndex);
	}

	public LevelCatalog.Level getAltRecipe() {
		return assets.levelCatalog.getLevel(altRecipeIndex);
	}

}
