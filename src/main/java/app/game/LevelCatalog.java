/*
 * Loads level layouts from entry 15 of record store 1, an archive whose list.inf names one file
 * per level. Levels are kept in list order, so a level's index is its position in that list. Each
 * Level holds a grid of Cells, the fixtures placed on it, and a patternOrder that remaps cell
 * types to assets.traits entries. The constructor sets the static assets reference that the nested
 * classes read, so a LevelCatalog must exist before any Cell or Level looks up traits or draws.
 */
package app.game;

import base.util.DataReader;
import base.util.MathUtil;
import app.game2.GameManager;
import java.util.Vector;
import ralrarex.android.asset.RecordStore;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.TextUtil;

public class LevelCatalog {
	private Vector<Level> levels = new Vector<Level>();

	private static GameManager assets;

	public LevelCatalog() {
		assets = GameManager.getInstance();
	}

	public Level getLevel(int index) {
		// Returns null for an out-of-range index rather than throwing.
		return !MathUtil.isValidIndex(levels, index) ? null : levels.elementAt(index);
	}

	// 从资源包加载关卡
	public void init() throws Exception {
		RecordStore pack = RecordStore.open(1);
		// The record store is closed before parsing and only the raw bytes are kept; the finally
		// block closes the archive even if a level fails to parse.
		byte[] raw = pack.readEntry(15);
		pack.close();

		ResourceArchive archive = null;
		try {
			archive = new ResourceArchive(raw);
			String[] levelList = TextUtil.readLines(archive, "list.inf", true);
			for (int i = 0; i < levelList.length; ++i) {
				Level lv = new Level();
				String[] levelData = TextUtil.readLines(archive, levelList[i], true);
				lv.load(i, levelList[i], new DataReader(levelData));
				this.levels.add(lv);
			}
		} finally {
			if (archive != null)
				archive.close();
		}
	}

	public static class Cell {
		public int backType;
		/**
		 * Holds the edge type set by computeConnections: 0 to 3 for a single open side, 4 to 7 for
		 * an open corner pair, and -1 when no side is open or the cell has no front tile.
		 */
		public int connection = -1;

		public Level level;
		public int variant;

		// 将格子类型映射为图标索引，-1 表示无
		private static int mapTypeToSlot(int slot, int[] patternOrder) {
			// Types 5, 4, 6, 8 and 7 are remapped through patternOrder indexes 0 to 4 in that
			// order. Type 0 stays 0, types 1 to 3 map to themselves, and any other type, including
			// -1, gives -1. With patternOrder {9, 10, 11, 12, 13}, type 8 yields 12.
			int result = 0;
			GuestTrait[] iconDefs = assets.traits;
			if (slot == 5) {
				result = patternOrder[0];
			} else if (slot == 4) {
				result = patternOrder[1];
			} else if (slot == 6) {
				result = patternOrder[2];
			} else if (slot == 8) {
				result = patternOrder[3];
			} else if (slot == 7) {
				result = patternOrder[4];
			} else if (slot != 0) {
				result = slot == 1 ? 1 : slot == 2 ? 2 : slot == 3 ? 3 : -1;
			}
			return result;
		}

		public GuestTrait getBackItem() {
			int slot = mapTypeToSlot(backType, level.patternOrder);
			return slot == -1 ? null : assets.traits[slot];
		}

		public void loadFrom(String rawRow, Level level) {
			// Each row string holds three ints in order: front type, back type, variant.
			DataReader stream = new DataReader(rawRow);
			this.frontType = stream.readInt();
			this.backType = stream.readInt();
			this.variant = stream.readInt();
			this.level = level;
		}

		public int frontType = -1;

		public GuestTrait getFrontItem() {
			int slot = mapTypeToSlot(frontType, level.patternOrder);
			return slot == -1 ? null : assets.traits[slot];
		}
	}

	public static class Level {
		public int index;
		public String name;
		public int stars;

		/**
		 * Scans rows in order and returns {column, row} of the first cell whose back item has the
		 * given trait type, or null if none does.
		 */
		private int[] findCellByType(int type) {
			for (int r = 0; r < cells.length; r++) {
				for (int c = 0; c < cells[r].length; c++) {
					GuestTrait iconDef = cells[r][c].getBackItem();
					if (iconDef != null && iconDef.type == type) {
						return new int[] { c, r };
					}
				}
			}
			return null;
		}

		public int[] patternOrder;
		public Vector<int[]> fixtures = new Vector<int[]>();
		public Cell[][] cells;
		public int maxPlaced;

		public int getColumns() {
			return cells[0].length;
		}

		public void load(int index, String name, DataReader source) {
			this.index = index;
			this.name = name;
			this.patternOrder = source.readNested().readIntArray();
			this.stars = source.readInt();
			// The grid string holds two tab-separated numbers: the first sets how many cells each
			// row holds and the second sets how many rows there are, so cells is indexed
			// [row][col].
			String[] grid = TextUtil.split(source.readString(), "\t");
			int rows = Integer.parseInt(grid[0]);
			int cols = Integer.parseInt(grid[1]);
			this.maxPlaced = source.readInt();

			fixtures = new Vector<int[]>();
			// A fixture count comes next, then one int array per fixture: index 0 is the column, 1
			// the row, and 2 selects the equipment frame in drawLevel.
			int i = source.readInt();
			for (int j = 0; j < i; j++) {
				fixtures.add(source.readNested().readIntArray());
			}

			this.cells = new Cell[cols][];
			for (int row = 0; row < cols; row++) {
				this.cells[row] = new Cell[rows];
				for (int col = 0; col < rows; col++) {
					this.cells[row][col] = new Cell();
					this.cells[row][col].loadFrom(source.readString(), this);
				}
			}
			// Must run after every cell is loaded, because it reads neighbouring cells.
			computeConnections();
		}

		public void drawLevel(Graphics g, int offsetX, int offsetY, boolean mirror, int[] overrideObjects) {
			for (int cellRow = 0; cellRow < cells.length; cellRow++) {
				for (int cellCol = 0; cellCol < cells[cellRow].length; cellCol++) {
					Cell cell = cells[cellRow][cellCol];
					// Places cells isometrically: each column moves 30 right and 15 down, and each
					// row moves 30 left and 15 down, so row 1, column 2 lands at (30, 45).
					// Mirroring negates x.
					int cellX = cellCol * 30 - cellRow * 30;
					int cellY = cellCol * 15 + cellRow * 15;
					if (mirror) {
						cellX = -cellX;
					}

					int absPosX = cellX + offsetX;
					int absPosY = cellY + offsetY;
					// For each cell, the floor is drawn first (the front tile, or the empty sprite
					// tinted green), then any fixture on that cell, then the back item on top.
					if (cell.frontType != -1) {
						GuestTrait.drawTile(g, absPosX, absPosY, 0, cell.frontType, cell.level.patternOrder);
					} else {
						g.setColorFilter(0, 96, 0);
						assets.emptySprite.drawFrame(g, absPosX, absPosY, 0);
						g.clearColorFilter();
					}

					for (int fixtureIdx = 0; fixtureIdx < fixtures.size(); fixtureIdx++) {
						int[] fixture = fixtures.elementAt(fixtureIdx);
						if ((fixture[0] == cellCol) && (fixture[1] == cellRow)) {
							// overrideObjects needs an entry for every fixture: -1 draws the
							// blocked sprite, and any other value indexes assets.equipment.
							// Direction 2 uses slotIndex and other directions use height;
							// mirroring swaps the two, and frames flagged 2 shift 60 pixels right.
							if (overrideObjects[fixtureIdx] == -1) {
								assets.blockedSprite.drawFrame(g, absPosX, absPosY, 15);
							} else {
								Equipment equip = assets.equipment[overrideObjects[fixtureIdx]];
								int frameIdx = fixture[2] == 2 ? equip.slotIndex : equip.height;
								if (mirror) {
									frameIdx = frameIdx == equip.slotIndex ? equip.height : equip.slotIndex;
								}
								int frameOffset = assets.objectSheet.frames[frameIdx].hasFlag(2) ? 60 : 0;
								assets.objectSheet.drawFrame(g, frameOffset + absPosX, absPosY, frameIdx);
							}
						}
					}

					if (cell.backType != -1) {
						GuestTrait.drawTileMirrored(g, absPosX, absPosY, cell.variant, cell.backType,
								cell.level.patternOrder, mirror);
					}
				}
			}
		}

		// 根据四个相邻格是否为空决定边缘类型
		public void computeConnections() {
			for (int row = 0; row < this.cells.length; row++) {
				for (int col = 0; col < this.cells[row].length; col++) {
					Cell cell = this.cells[row][col];
					cell.connection = -1;
					if (cell.frontType == -1)
						continue;
					boolean mergeFlags[] = { false, false, false, false };
					for (int i = 0; i < MathUtil.neighborOffsets.length; i++) {
						int neighborX = col + MathUtil.neighborOffsets[i][0];
						int neighborY = row + MathUtil.neighborOffsets[i][1];
						Cell neighbor = null;
						if (MathUtil.isValidIndex(this.cells, neighborX, neighborY)) {
							neighbor = this.cells[neighborY][neighborX];
						}
						// A side counts as open when the neighbour lies outside the grid or has no
						// front tile; on sides 1 and 2, a neighbour with back type 6 closes the
						// side.
						mergeFlags[i] = (neighbor == null) || neighbor.frontType == -1;
						if (((i == 1) || (i == 2)) && (neighbor != null) && neighbor.backType == 6) {
							mergeFlags[i] = false;
						}
					}
					// Adjacent open pairs are checked first, in the order (0,3), (0,1), (1,2),
					// (2,3). Otherwise the highest open side is kept, so sides 0 and 2 open give
					// 2, and no open side leaves -1.
					if (mergeFlags[0] && mergeFlags[3]) {
						cell.connection = 4;
					} else if (mergeFlags[0] && mergeFlags[1]) {
						cell.connection = 5;
					} else if (mergeFlags[1] && mergeFlags[2]) {
						cell.connection = 6;
					} else if (mergeFlags[2] && mergeFlags[3]) {
						cell.connection = 7;
					} else {
						for (int i = 0; i < mergeFlags.length; i++) {
							if (mergeFlags[i]) {
								cell.connection = i;
							}
						}
					}
				}
			}
		}

		public int getRows() {
			return cells.length;
		}

		public int[] getStartCells() {
			// Start cells are those whose back item has trait type 3.
			return findCellByType(3);
		}
	}
}
