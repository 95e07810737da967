/*
 * Abstract isometric tile map. Subclasses supply the grid of Skill tiles and the per-side rules
 * (getExtraCost, getBlockState, draw). This class converts between tile and screen coordinates,
 * keeps a list of tiles inside a view rectangle, computes content bounds and runs a weighted
 * best-first search over the grid. findPath turns screen points into clamped cells and calls
 * searchPath, which may run computeNodes twice. It then follows the parent links stored in the
 * shared TileNode grid and turns each cell into a screen point. Several coordinate methods return
 * shared int[2] buffers that the next call overwrites.
 */
package game.map;

import app.game2.GameManager;
import java.util.Vector;
import ralrarex.android.ui.Graphics;
import ralrarex.android.math.MathUtil;

public abstract class TileMap {
	/**
	 * Every loop here indexes the grid as [row][col]; getRows and getColumns read its length and
	 * the length of its first row.
	 */
	public abstract Skill[][] getTiles();

	/**
	 * penaltyWeight is fixed at 10 by the constructor and scales the search heuristic.
	 */
	public final int tileWidth, tileHeight, halfTileWidth, halfTileHeight,
			penaltyWeight, tileRadius;

	/**
	 * finder is filled in by the first constructor call and Globals when the class loads; both
	 * take GameManager.getInstance().
	 */
	protected static GameManager finder = null;
	protected static GameManager Globals = GameManager.getInstance();
	
	/**
	 * Static, so screenToTile results are shared by every TileMap instance; copy the values before
	 * the next conversion on any map.
	 */
	private static int[] cellScratch = new int[2];

	/**
	 * Set to a copy of the content rectangle at the end of computeBounds.
	 */
	public int viewX, viewY, viewWidth, viewHeight;

	public int contentX = 0;

	public int contentY = 0;

	public int contentWidth = 0;

	public int contentHeight = 0;
	
	public int boundsX, boundsY, boundsWidth, boundsHeight;

	/**
	 * Screen corners from the last updateVisible rebuild. MAX_VALUE means no cached view, so the
	 * next call rebuilds the list; resetBounds restores this state.
	 */
	protected int cachedLeft = Integer.MAX_VALUE;
	protected int cachedTop = Integer.MAX_VALUE;
	protected int cachedRight = Integer.MAX_VALUE;
	protected int cachedBottom = Integer.MAX_VALUE;

	/**
	 * Each entry holds (col, row) as bytes. Only the first visibleCount entries are current.
	 */
	public byte[][] visibleTiles = new byte[256][2];
	public int visibleCount = 0;

	/**
	 * Filled by computeBounds from tile screen positions, then turned into spans.
	 */
	public int minCol = Integer.MAX_VALUE, minRow = Integer.MAX_VALUE;
	public int maxCol = Integer.MIN_VALUE, maxRow = Integer.MIN_VALUE;

	private int[] tmpBuffer = new int[2];
	private int[] spareBuffer = new int[2];
	private int[] pixelBuffer = new int[2];
	private int[] screenBuffer = new int[2];

	public int scrollX, scrollY;

	public int pathMode;

	/**
	 * Reused between searches, so each searchPath overwrites the grid returned by the previous
	 * one.
	 */
	private TileNode[][] nodes;
	private int queueHead, queueSize;

	/**
	 * Circular open list kept sorted by estimate, smallest first. queueHead is the front slot and
	 * queueSize the number of entries.
	 */
	private TileNode[] openQueue = new TileNode[256];

	public TileMap(int tileWidth, int tileHeight, int halfTileWidth,
			int halfTileHeight) {
		
		if (finder == null) {
			finder = GameManager.getInstance();
		}
		
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;

		this.halfTileWidth = halfTileWidth;
		this.halfTileHeight = halfTileHeight;

		this.penaltyWeight = 10;

		// The squareRoot result is halved and truncated to int.
		tileRadius = (int) (MathUtil.squareRoot(halfTileWidth * halfTileWidth + halfTileHeight
				* halfTileHeight) / 2.0);
	}

	/**
	 * Equals (a + b) * c; for example (2, 3, 4) gives 20.
	 */
	public static int scaledSum(int a, int b, int c) {
		return b * c + a * c;
	}

	/**
	 * Equals (a - b) * c; for example (5, 2, 3) gives 9.
	 */
	public static int scaledDifference(int a, int b, int c) {
		return a * c - b * c;
	}

	// Weighted search over the tile grid; result receives the best reached cell
	// of the target area, or -1 when none was found.
	private TileNode[][] computeNodes(int startX, int startY, int targetX,
			int targetY, int preferredDir, int[] result) {
		// Records the last stage reached. Any exception is logged with this number; result
		// is then set to (-1, -1), and the partly updated nodes are still
		// returned.
		int state = 0;
		try {
			Skill[][] map = getTiles();
			int columns = getColumns();
			int rows = getRows();
			// The grid is reallocated only when the row or column count changes. The nodes[0][0]
			// check then creates every node once.
			if (nodes == null || nodes.length != rows
					|| nodes[0].length != columns) {
				nodes = new TileNode[rows][columns];
			}

			if (nodes[0][0] == null) {
				for (int i = 0; i < rows; i++) {
					for (int j = 0; j < columns; j++) {
						nodes[i][j] = new TileNode(j, i);
					}
				}
			}

			// Clears the previous search. A parentCol of -1 means no parent and MAX_VALUE cost
			// means unreached. Flag bits: 1 means popped from the queue, 2 means queued, 4 means
			// goal cell, 8 means chosen result.
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < columns; j++) {
					nodes[i][j].parentCol = -1;
					nodes[i][j].estimate = Integer.MAX_VALUE;
					nodes[i][j].cost = Integer.MAX_VALUE;
					nodes[i][j].flags = 0;
				}
			}
			
			state = 1;
			
			// Defaults give a 1x1 goal area at (0,0); a non-null target tile widens it to 3x3
			// below.
			int outWidth=1, outHeight=1, outX=0, outY=0;
			// Lowest entry price among the goal cells on the area's border. It becomes 0 when none
			// qualifies, so subtracting it later changes nothing.
			int outPriceIfBlocked = Integer.MAX_VALUE;

			if (targetX != -1) {
				if (map[targetY][targetX] != null) {
					// The goal area is the 3x3 block whose top-left is (getCol()-1, getRow()-1).
					// Its centre is always a goal, and corners are never goals.
					nodes[targetY][targetX].flags |= 0x4;

					outWidth=3;
					outHeight=3;
					outX=map[targetY][targetX].getCol()-1;
					outY=map[targetY][targetX].getRow()-1;

					for (int j = 0; j < 3; j++) {
						for (int k = 0; k < 3; k++) {							
		                    if ((j==0 || j==2) && (k==0 || k==2)) {
		                         continue;
		                    }
		                                         
		                    int destCol = outX + k;
		                    int destRow = outY + j;
		                    
		                    if(destRow>=0 && nodes.length>destRow && destCol>=0 && nodes[destRow].length>destCol){
		                    }else
		                    	continue;
		                    
		                    // In a 3x3 area only j = 1, k = 1 passes, the centre cell.
		                    if (((1 <= j) && (j <= outHeight-2)) && ((1 <= k) && (k <= outWidth-2))) {
		                    	 nodes[(int) destRow][(int) destCol].flags |= 0x4;
		                         continue;
		                    }
		                         
		                    // Mode 2 reads price row 1 of the slot table; other modes read row 0.
		                    int slotIdx = 0;
		                    
		                    if (this.pathMode == 2) {
		                         slotIdx = 1;
		                    }
		                        
		                    int currentDir;
		                    
		                    // The side of the block picks the direction: left column 3, right
		                    // column 1, top row 0, bottom row 2. The tile one step in the opposite
		                    // direction ((currentDir + 2) % 4) is the one examined.
		                    if (k==0) {
		                         currentDir = 3;
		                    } else if (k==outWidth-1) {
		                         currentDir = 1;
		                    } else if (j==0) {
		                         currentDir = 0;
		                    } else {
		                         currentDir = 2;
		                    }
		                   
		                    Skill tempSkill = map[destRow+GameManager.directionOffsets[(currentDir+2)%4][1]][destCol+GameManager.directionOffsets[(currentDir+2)%4][0]];
		                    short tT = tempSkill.slots[slotIdx][currentDir];
		                        
		                    // An edge cell becomes a goal only when its slot entry is
		                    // non-negative. Its price counts as 0 when row 0 also allows that
		                    // direction.
		                    if (tT >= 0 && tempSkill!=null) {         
		                    	 nodes[(int) destRow][(int) destCol].flags|=0x4;
		                         if (tempSkill.slots[0][currentDir]>=0) {
		                              tT=0;
		                         }                              
		                         if (tT < outPriceIfBlocked) {
		                        	 outPriceIfBlocked = tT;
		                         }
		                	}
						}
					}

					if (outPriceIfBlocked == Integer.MAX_VALUE) {
						outPriceIfBlocked = 0;
					}
				}
			} else {
				outWidth=1;
				outHeight=1;
			}
			
			state = 2;

			// The start is the only node with cost 0 and seeds the queue.
			nodes[startY][startX].cost = 0;
			nodes[startY][startX].estimate = 0;

			TileNode best = null;
			int outCost = Integer.MAX_VALUE;

			this.queueHead = 0;
			this.openQueue[this.queueHead] = this.nodes[startY][startX];
			this.queueSize = 1;
			// If the start is already a goal, outCost is known before the loop, so the first pop
			// can end the search.
			if ((nodes[startY][startX].flags & 4) != 0) {
				best = nodes[startY][startX];

				int tempPrice = 0;

				// For a goal on the border, freeDir is 1 for the left column, 2 for the top row, 3
				// for the right column, else 0. If the neighbouring tile's row-0 slot for the
				// opposite side is negative, its row-scheme price minus outPriceIfBlocked is
				// added. For example, 7 - 2 gives tempPrice 5.
				if (best.col == outX || best.col == outX + outWidth - 1
						|| best.row == outY || best.row == outY + outHeight - 1) {
					int freeDir = 0;
					if (best.col == outX)
						freeDir = 1;
					else if (best.row == outY)
						freeDir = 2;
					else if (best.col == outX + outWidth - 1)
						freeDir = 3;
					else
						freeDir = 0;

					int scheme = 0;
					if (this.pathMode == 2)
						scheme = 1;
					Skill tempSkill = map[best.row + GameManager.directionOffsets[freeDir][1]][best.col
							+ GameManager.directionOffsets[freeDir][0]];
					if (tempSkill != null
							&& tempSkill.slots[0][(freeDir + 2) % 4] < 0) {
						tempPrice = tempSkill.slots[scheme][(freeDir + 2) % 4]
								- outPriceIfBlocked;
					}
				}

				outCost = tempPrice + best.cost;
			}

			state = 3;

			int firstCellBlokked = 0;

			int pushCount = 0;

			boolean flagFound = false;

			while (this.queueSize > 0) {
				// Pops the front entry, which has the smallest estimate.
				TileNode currentNode = this.openQueue[this.queueHead];
				this.queueHead = (this.queueHead + 1)
						% this.openQueue.length;
				this.queueSize--;

				currentNode.flags &= ~2;
				currentNode.flags |= 1;

				// Popping an unreached node means nothing reachable is left.
				if (currentNode.cost == Integer.MAX_VALUE) {
					break;
				}
				if ((currentNode.flags & 4) != 0) {
					flagFound = true;
				}

				// flagFound stays true once any goal has been popped. From then on the search
				// stops as soon as the best goal cost is no more than the popped node's cost.
				if (outCost <= currentNode.cost && flagFound)
					break;

				state = 4;
				// Visits the orthogonal neighbours. directionOrder[j] maps the loop index to the
				// side index used in the slot tables and in getBlockState.
				for (int j = 0; j < GameManager.neighborOffsetsOrtho.length; j++) {
					Skill currentTile = map[currentNode.row][currentNode.col];
					state = 5;
					// Mode 1 also needs row 0 to allow the side. A negative row-1 price closes the
					// side in every mode.
					if (currentTile == null
							|| currentTile.slots[0][GameManager.directionOrder[j]] < 0
							&& this.pathMode == 1)
						continue;

					int price = currentTile.slots[1][GameManager.directionOrder[j]];
					
					if (price < 0) {
						continue;
					}

					int stage = 0;

					// A block state of 2 aborts the whole search with result (-1, -1); a state of
					// 1 skips only this side.
					stage = getBlockState(currentTile, GameManager.directionOrder[j]);

					if (stage == 2) {
						result[0] = -1;
						result[1] = -1;
						return nodes;
					}
					
					if (stage == 1)
						continue;

					state = 6;
					int nCol = currentNode.col + GameManager.neighborOffsetsOrtho[j][0];
					int nRow = currentNode.row + GameManager.neighborOffsetsOrtho[j][1];
					
					
					// Turn penalty of +1. For example, parent (3,4), current (4,4) and neighbour
					// (4,5) give column steps 0 and 1, so +1. The start has no parent, so it is
					// charged instead for leaving on a side other than preferredDir, unless
					// preferredDir is -1.
					if (currentNode.parentCol != -1) {
						if ((nCol-currentNode.col) != (currentNode.col-currentNode.parentCol) || (nRow-currentNode.row) != (currentNode.row-currentNode.parentRow)) {
							price++;
						}
					} else {
						if (preferredDir != -1 && GameManager.directionOrder[j] != preferredDir) {
							price++;
						}
					}
					
					int newCost = currentNode.cost + price + getExtraCost(currentTile, GameManager.directionOrder[j]);

					// Manhattan distance to the target times penaltyWeight times 3. For example,
					// distance 4 with weight 10 gives 120. It is 0 when there is no target.
					int estimate = 0;
					if (targetX != -1) {
						estimate = Math.abs(nCol - targetX)
								+ Math.abs(nRow - targetY);
						estimate *= this.penaltyWeight;
						estimate *= 3;
					}

					state = 7;
					TileNode townNode = nodes[nRow][nCol];

					// The node's estimate field holds cost plus heuristic. Because the test uses
					// <=, an equal total also replaces the parent.
					if (newCost + estimate <= townNode.estimate) {
						townNode.parentCol = currentNode.col;
						townNode.parentRow = currentNode.row;
						townNode.cost = newCost;
						townNode.estimate = estimate + newCost;

						firstCellBlokked += price;

						state = 8;
						// Same border pricing as for the start. outCost and best track the
						// cheapest goal reached so far.
						if ((townNode.flags & 4) != 0) {
							int tempPrice = 0;

							if (townNode.col == outX
									|| townNode.col == outX + outWidth - 1
									|| townNode.row == outY
									|| townNode.row == outY + outHeight - 1) {
								int freeDir = 0;
								if (townNode.col == outX)
									freeDir = 1;
								else if (townNode.row == outY)
									freeDir = 2;
								else if (townNode.col == outX + outWidth - 1)
									freeDir = 3;
								else
									freeDir = 0;

								int scheme = 0;
								if (this.pathMode == 2)
									scheme = 1;

								Skill tempSkill = map[townNode.row
										+ GameManager.directionOffsets[freeDir][1]][townNode.col
										+ GameManager.directionOffsets[freeDir][0]];
								if (tempSkill != null
										&& tempSkill.slots[0][(freeDir + 2) % 4] < 0)
									tempPrice = tempSkill.slots[scheme][(freeDir + 2) % 4]
											- outPriceIfBlocked;

							}

							int tempSum = townNode.cost + tempPrice;

							if (tempSum < outCost) {
								best = townNode;
								outCost = tempSum;
							}
						}

						state = 9;
						boolean fDone = false;
						// A node without bit 2 is inserted at its sorted place: entries with a
						// larger estimate shift one slot toward the back. A node already popped
						// can be inserted again this way.
						if ((townNode.flags & 2) == 0) {
							int e = this.queueSize - 1;
							while (e >= 0) {
								TileNode intersectedNode = this.openQueue[(this.queueHead+e)
										% this.openQueue.length];
								if (townNode.estimate < intersectedNode.estimate) {
									this.openQueue[(this.queueHead+e+1)
											% this.openQueue.length] = intersectedNode;
									e--;
								} else {
									break;
								}
							}
							this.openQueue[(e+this.queueHead+1)
									% this.openQueue.length] = townNode;

							this.queueSize++;
							pushCount++;

							fDone = true;
							townNode.flags |= 2;
						}

						// The node is already queued and its estimate did not grow. The code finds
						// the first slot e whose estimate is not smaller, finds the node's slot q
						// at or after e, and shifts entries e..q-1 back one slot. The node then
						// goes into slot e.
						if (!fDone) {

							int e = 0;
							while (e < this.queueSize) {
								TileNode currentIntersectedNode = this.openQueue[(this.queueHead+e)
										% this.openQueue.length];
								if (townNode.estimate > currentIntersectedNode.estimate) {
									e++;
								} else {
									break;
								}
							}
							
							int q = e;
							while (q < this.queueSize) {
								if (townNode == this.openQueue[(this.queueHead+q)
										% this.openQueue.length]) {
									break;
								}
								q++;
							}

							q--;
							while (q >= e) {
								this.openQueue[(this.queueHead+q+1)
										% this.openQueue.length] = this.openQueue[(this.queueHead+q)
										% this.openQueue.length];
								q--;
							}

							this.openQueue[(this.queueHead+e) % this.openQueue.length] = townNode;

						}
					}
				}
			}

			if (this.pathMode == 1)
			{
			}
			
			// result stays (-1, -1) unless a goal was reached; the chosen goal also gets bit 8.
			result[0] = -1;
			result[1] = -1;
			if (best != null) {
				best.flags |= 8;
				result[0] = best.col;
				result[1] = best.row;
			}
		} catch (Exception e) {
			 base.util.MathUtil.log("err="+state);
			 result[0] = -1;
			 result[1] = -1;
		}

		return nodes;
	}

	/**
	 * Added to the step price for leaving tile through the given side.
	 */
	public abstract int getExtraCost(Skill tile, int side);

	public int getRows() {
		return getTiles().length;
	}

	/**
	 * x is the column and y the row; returns null when isValidIndex rejects them.
	 */
	public Skill getTile(int x, int y) {
		return base.util.MathUtil.isValidIndex(getTiles(), x, y) ? getTiles()[y][x] : null;
	}

	public int getColumns() {
		return getTiles()[0].length;
	}

	/**
	 * Calls apply on every grid entry after recomputing bounds, so the grid must hold no null
	 * tiles.
	 */
	public void refresh() {
		updateBounds();

		Skill[][] map = getTiles();
		for (int i = 0; i < map.length; i++) {
			for (int j = 0; j < map[i].length; j++) {
				map[i][j].apply(this);
			}
		}
	}

	public void updateView(int startX, int startY, int width, int height,
			int borderX, int borderY) {
		updateVisible(startX, startY, width, height, borderX, borderY, 0, 0,
				false);
	}

	public void updateVisible(int startX, int startY, int width, int height,
			int borderX, int borderY, int shiftX, int shiftY, boolean invalidate) {
		// The borders shift the origin before both corners go through tileToScreen. Each corner is
		// read out before the next call reuses screenBuffer.
		startX += borderX;
		startY += borderY;

		int[] pt1 = tileToScreen(startX, startY);
		int newLeft = pt1[0];
		int newTop = pt1[1];

		pt1 = tileToScreen(startX + width, startY + height);
		int newRight = pt1[0];
		int newBottom = pt1[1];

		// The list is rebuilt only when a corner moved or invalidate is true.
		if (invalidate || cachedLeft != newLeft || cachedTop != newTop
				|| cachedRight != newRight || cachedBottom != newBottom) {
			cachedLeft = newLeft;
			cachedTop = newTop;
			cachedRight = newRight;
			cachedBottom = newBottom;

			visibleCount = 0;

			Skill[][] map = getTiles();
			for (int i = 0; i < map.length; i++) {
				for (int j = 0; j < map[i].length; j++) {
					Skill tile = map[i][j];
					if (tile.isReady()) {
						int[] bb = tile.getScreenBounds();
						int x = bb[0] + shiftX;
						int y = bb[1] + shiftY;
						// A tile counts unless its box lies wholly right of, below, left of or
						// above the rectangle. Touching an edge counts as visible.
						boolean visible = !(x > startX + width || y > startY
								+ height || x + bb[2] < startX || y + bb[3] < startY);
						if (visible) {
							// A full array grows by 100 entries, keeping the existing rows.
							if (visibleTiles.length <= visibleCount) {
								byte[][] resizedVisibleTiles = new byte[visibleTiles.length + 100][];
								for (int h = 0; h < resizedVisibleTiles.length; h++) {
									if (h < visibleTiles.length) {
										resizedVisibleTiles[h] = visibleTiles[h];
									} else {
										resizedVisibleTiles[h] = new byte[2];
									}
								}
								visibleTiles = resizedVisibleTiles;
							}
							visibleTiles[visibleCount][0] = (byte) j;
							visibleTiles[visibleCount][1] = (byte) i;
							visibleCount++;
						}
					}
				}
			}
		}
	}

	public abstract void draw(Graphics g, int startX, int startY, int clipX,
			int clipY, int clipWidth, int clipHeight);

	public int getTileIndex(int x, int y) {
		int[] cell = screenToTile(x, y);
		int index = cell[0] * 100 + y;
		return cell[1] * getColumns() * 100 + index;
	}

	/**
	 * Isometric projection: x = halfW * (col - row), y = halfH * (col + row).
	 */
	public int tileToScreenX(int col, int row) {
		return halfTileWidth * col - halfTileWidth * row;
	}

	public int tileToScreenY(int col, int row) {
		return halfTileHeight * row + halfTileHeight * col;
	}

	public int[] tileToScreen(int col, int row) {
		screenBuffer[0] = tileToScreenX(col, row);
		screenBuffer[1] = tileToScreenY(col, row);
		return screenBuffer;
	}

	/**
	 * Inverse of tileToPixel. With halfW 32 and halfH 16, point (96,80) gives col 3424 / 32 = 107
	 * and (107 - 100) / 2 = 3. It gives row 1648 / 16 = 103 and (103 - 100) / 2 = 1, so the cell
	 * is (3,1).
	 */
	public int[] screenToTile(int screenX, int screenY) {
		// The 100-tile offset keeps the divisions on non-negative values.
		int col = halfTileWidth * screenY / halfTileHeight + screenX
				- halfTileWidth + halfTileWidth * 100;
		int row = screenY - halfTileHeight * screenX / halfTileWidth
				+ halfTileHeight + halfTileHeight * 100;
		cellScratch[0] = (col / halfTileWidth - 100) / 2;
		cellScratch[1] = (row / halfTileHeight - 100) / 2;
		return cellScratch;
	}

	public int[] pixelToTile(float screenX, float screenY) {
		return screenToTile((int) screenX, (int) screenY);
	}

	public int[] getScreenPos(int col, int row) {
		return tileToPixel(col, row, 0, 0);
	}

	/**
	 * Adds half a tile to the projected point. Each offset unit moves 2 pixels sideways per unit
	 * of (offsetX - offsetY) and 1 pixel down per unit of (offsetX + offsetY).
	 */
	public int[] tileToPixel(int col, int row, int offsetX, int offsetY) {
		pixelBuffer[0] = tileToScreenX(col, row) + halfTileWidth + (offsetX - offsetY) * 2;
		pixelBuffer[1] = tileToScreenY(col, row) + halfTileHeight + (offsetX + offsetY) * 1;
		return pixelBuffer;
	}

	/**
	 * Takes minimum and maximum tile screen positions over all tiles, or only ready ones. The
	 * result is turned into a width and height, raised by 1.5 tiles and padded by 2 tile widths
	 * and 4 tile heights. computeTileBounds does the same over every tile, and resetBounds forces
	 * the next updateVisible to rebuild.
	 */
	public void computeBounds(boolean includeAll) {
		contentX = Integer.MAX_VALUE;
		contentY = Integer.MAX_VALUE;
		contentWidth = Integer.MIN_VALUE;
		contentHeight = Integer.MIN_VALUE;
		this.minCol = Integer.MAX_VALUE;
		this.minRow = Integer.MAX_VALUE;
		this.maxCol = Integer.MIN_VALUE;
		this.maxRow = Integer.MIN_VALUE;

		Skill[][] map = getTiles();
		for (int i = 0; i < map.length; i++) {
			for (int j = 0; j < map[i].length; j++) {
				Skill tile = map[i][j];
				if (includeAll || tile.isReady()) {
					int col = tile.getScreenX();
					int row = tile.getScreenY();

					if (col - tileWidth < contentX) {
						contentX = col - tileWidth;
					}
					if (row - tileHeight < contentY) {
						contentY = row - tileHeight;
					}

					if (contentWidth < col + tileWidth / 2) {
						contentWidth = col + tileWidth / 2;
					}
					if (contentHeight < row + tileHeight * 1) {
						contentHeight = row + tileHeight * 1;
					}
					if (col < this.minCol) {
						this.minCol = col;
					}
					if (row < this.minRow) {
						this.minRow = row;
					}

					if (this.maxCol < col) {
						this.maxCol = col;
					}
					if (this.maxRow < row) {
						this.maxRow = row;
					}
				}
			}
		}

		// maxCol and maxRow become the position span plus one tile.
		this.maxCol -= this.minCol;
		this.maxRow -= this.minRow;

		this.maxCol += this.tileWidth;
		this.maxRow += this.tileHeight;

		this.contentWidth -= this.contentX;
		this.contentHeight -= this.contentY;

		this.contentY -= this.tileHeight * 15 / 10;

		this.contentWidth += this.tileWidth*2;
		this.contentHeight += this.tileHeight*4;

		this.viewX = this.contentX;
		this.viewY = this.contentY;
		this.viewWidth = this.contentWidth;
		this.viewHeight = this.contentHeight;

		computeTileBounds();
		resetBounds();
	}

	/**
	 * Same padding rules as computeBounds, but over every tile regardless of readiness.
	 */
	public void computeTileBounds() {
		this.boundsX = Integer.MAX_VALUE;
		this.boundsY = Integer.MAX_VALUE;
		this.boundsWidth = Integer.MIN_VALUE;
		this.boundsHeight = Integer.MIN_VALUE;

		Skill[][] map = getTiles();
		for (int i = 0; i < map.length; i++) {
			for (int j = 0; j < map[i].length; j++) {
				Skill tile = map[i][j];
				int col = tile.getScreenX();
				int row = tile.getScreenY();

				if (col - this.tileWidth < this.boundsX) {
					this.boundsX = col - this.tileWidth;
				}
				if (row - this.tileHeight < this.boundsY) {
					this.boundsY = row - this.tileHeight;
				}

				if (this.boundsWidth < col + this.tileWidth / 2) {
					this.boundsWidth = col + this.tileWidth / 2;
				}
				if (this.boundsHeight < row + this.tileHeight * 1) {
					this.boundsHeight = row + this.tileHeight * 1;}
			}
		}

		this.boundsWidth -= this.boundsX;
		this.boundsHeight -= this.boundsY;

		this.boundsY -= this.tileHeight * 15 / 10;

		this.boundsWidth += this.tileWidth*2;
		this.boundsHeight += this.tileHeight*4;
	}

	public abstract int getBlockState(Skill t, int dir);

	public TileNode[][]  searchPath(int mode, int startX, int startY,
			int endX, int endY, int preferredDir, boolean lookForBlocked) {
		return searchPath(mode, startX, startY, endX, endY, preferredDir,
				lookForBlocked, null);
	}

	public TileNode[][]  searchPath(int mode, int startX, int startY,
			int endX, int endY, int preferredDir, boolean lookForBlocked,
			int[] result) {
		// A null result uses tmpBuffer, so the reached cell is then only stored internally.
		int[] res = result;
		if (result == null)
			res = this.tmpBuffer;

		this.pathMode = mode;

		try {
			TileNode[][] result2 = computeNodes(startX, startY, endX, endY, preferredDir,
					res);
			// The search is repeated in mode 2, which reads the other price row, when a target
			// exists, lookForBlocked is set and the first pass reached no goal.
			if (lookForBlocked && endX != -1 && endY != -1 && res[0] == -1) {
				this.pathMode = 2;
				result2 = computeNodes(startX, startY, endX, endY, preferredDir, res);
			}
			
			return result2;
		} finally {
			// Restores mode 1 even when the search throws.
			this.pathMode = 1;
		}

	}

	public void resetBounds() {
		this.cachedLeft = Integer.MAX_VALUE;
		this.cachedTop = Integer.MAX_VALUE;
		this.cachedRight = Integer.MAX_VALUE;
		this.cachedBottom = Integer.MAX_VALUE;
	}

	public void updateBounds() {
		computeBounds(false);
	}

	public boolean isInBounds(int col, int row) {
		return (row >= 0 && row < getRows()) && (col >= 0 && col < getColumns());
	}

	public static Vector findPath(TileMap map, int mode, int startX, int startY, int endX, int endY, int preferredDir, int pathOffset, int offX, int offY) {
		Vector tempStoryPath = new Vector();

		// Both screen points become cells clamped into the grid, so the node lookups below stay in
		// range.
		int[] cell = map.screenToTile(startX, startY);
		int startCellX = GameManager.clamp(cell[0], 0, map.getColumns() - 1);
		int startCellY = GameManager.clamp(cell[1], 0, map.getRows() - 1);
		cell = map.screenToTile(endX, endY);
		int endCellX = GameManager.clamp(cell[0], 0, map.getColumns() - 1);
		int endCellY = GameManager.clamp(cell[1], 0, map.getRows() - 1);

		TileNode[][] nodes = map.searchPath(mode, startCellX, startCellY,
				endCellX, endCellY, preferredDir, true);

		TileNode newlast = nodes[endCellY][endCellX];
		// Bit 1 clear means the end cell was never popped; finder.findOpenNode then picks the node
		// to trace back from.
		boolean pathValid = ((newlast.flags & 1) == 0);
		if (pathValid) {
			newlast = finder.findOpenNode(map, nodes, endCellX, endCellY, -1);
		}

		// Moves the end point by the cell gap in the same 2:1 pattern as tileToPixel. For example,
		// dCol 1, dRow 0 and pathOffset 5 give endX + 10 and endY + 5.
		if (newlast != null) {
			int dCol = endCellX - newlast.col;
			int dRow = endCellY - newlast.row;
			endX += (dCol - dRow) * 2 * pathOffset;
			endY += (dCol + dRow) * 1 * pathOffset;
		}

		if (newlast == null) {
			Skill last = finder.findNearestSkill(map, nodes, endCellX, endCellY);

			if (last != null) {
				newlast = nodes[last.getRow()][last.getCol()];
				if ((newlast.flags & 1) == 0) {
					newlast = finder.findOpenNode(map, nodes, last.getCol(),
							last.getRow(), -1);
				}
			}
		}

		// Inserting at the front leaves the list ordered from start to end. The walk ends at the
		// node whose parentCol is -1.
		while (newlast != null) {
			tempStoryPath.insertElementAt(newlast, 0);
			if (newlast.parentCol == -1) {
				break;
			}
			newlast = nodes[newlast.parentRow][newlast.parentCol];
		}

		if (pathValid)
			tempStoryPath.addElement(nodes[endCellY][endCellX]);

		Vector thirdStoryPath = new Vector();

		for (int i = 0; i < tempStoryPath.size(); i++) {
			TileNode cell2 = (TileNode) tempStoryPath.elementAt(i);
			int[] posn = map.getScreenPos(cell2.col, cell2.row);

			// Copied because getScreenPos returns the shared pixelBuffer.
			int[] finalPoint = new int[2];
			System.arraycopy(posn, 0, finalPoint, 0, 2);

			if (i == 0) {
				finalPoint[0] = startX;
				finalPoint[1] = startY;
			}
			// With one cell, the end point replaces the start point.
			if (i == tempStoryPath.size() - 1) {
				finalPoint[0] = endX;
				finalPoint[1] = endY;
			}

			if (i != 0) {
				finalPoint[0] += offX;
				finalPoint[1] += offY;
			}
			thirdStoryPath.addElement(finalPoint);
		}

		// A leading point equal to the start is dropped, so the path begins with the first step.
		if (thirdStoryPath.size() > 0) {
			int[] posn = (int[]) thirdStoryPath.firstElement();
			if (posn[0] == startX && posn[1] == startY) {
				thirdStoryPath.removeElementAt(0);
			}
		}
		return thirdStoryPath;
	}
}
