/*
 * Builds and maintains a grid of tiles, either parsed from a stage file in a resource archive or
 * read back from a saved stream, together with the squads (Board objects) placed on it. After any
 * change, collectTiles recalculates the squads, updateTiles computes edge graphics into graphicId
 * and frameIndex, and resetState then rebuilds the derived lists and the passable, visible and
 * rank flags from the grid. drawCells and draw walk the base class's visible-tile list and, for
 * each occupant type, step through sprite frame tables to draw it at a depth taken from the tile's
 * grid position. tickTimers advances per-tick counters on those derived lists and may call
 * computeBoundsAndRecount, which snapshots costs and squad counts, rebuilds range links and
 * returns whatever changed.
 */
package game.map;

import app.game.Building;
import app.game.Building2;
import app.game.Equipment;
import app.game.Facility2;
import app.game.GuestTrait;
import app.game.Hero;
import app.game.Worker;
import app.save.MapScreen;
import app.scene.MainScene;

import base.util.DataReader;
import base.util.MathUtil;

import game.unit.Shop;
import game.unit.Soldier;
import game.unit.Staff;
import game.unit.Unit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Vector;

import ralrarex.android.asset.RecordStore;
import ralrarex.android.collision.CollisionUtil;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.Streams;
import ralrarex.android.util.TextUtil;

public class WorldMap extends TileMap {
	/**
	 * Mode 0 is set by loadStage and mode 1 by createNewMap. updateTiles computes edges only when
	 * mode is not 0, and updateBounds uses a different view rule for each of the two modes.
	 */
	public int mode;
	/**
	 * Indexed as grid[y][x], so grid.length is the height and grid[0].length is the width. Every
	 * method that reads the width assumes there is at least one row.
	 */
	public Tile[][] grid;
	/**
	 * Anchor tiles of buildings whose effect is not hidden. resetState rebuilds this list, and
	 * computeTotals, collectTilesByType and computeBoundsAndRecount read it.
	 */
	public Vector<Tile> buildings = new Vector<Tile>();
	/**
	 * Anchor tiles whose effect is hidden. tickTimers raises their damage on every tick.
	 */
	private Vector<Tile> hiddenBuildings = new Vector<Tile>();
	private Vector<Tile> reserves = new Vector<Tile>();
	
	/**
	 * Anchor tiles whose Building2 has mode 5. tickTimers steps their variant up or down depending
	 * on whether a unit stands inside their area.
	 */
	public Vector<Tile> specialTiles = new Vector<Tile>();
	public Vector<Board> squads = new Vector<Board>();

	/**
	 * resetState first fills this with low-tier building anchors and then keeps only the ones
	 * isSurrounded accepts. Those tiles get visible 0 and rank 100, which drawCells and tickTimers
	 * then use.
	 */
	public Vector<Tile> walkableTiles = new Vector<Tile>();
	/**
	 * Runs of consecutive mode-0 buildings found by walking the four map borders. There is one
	 * vector per run.
	 */
	public Vector<Vector<Tile>> tileClusters = new Vector<Vector<Tile>>();
	/**
	 * Effects collected by Tile.readFrom during loadState. applyPendingEffects places them after
	 * the whole grid has been read. The field stays null until loadState runs.
	 */
	private Vector<GameUnit> pendingEffects = null;
	
	public WorldMap() {
		super(60, 29, 30, 15);
	}

	/**
	 * Draws every frame of one layout set variant at a depth given by the frame data. Map type 4
	 * is not drawn while the map view reports an owner, and map type 6 is drawn with set 7. Depth
	 * is f[5]+f[7]+originY, unless the next entry is a -100 override, in which case it is that
	 * entry's f[7]+originY. For example, f[5]=20, f[7]=-10 and originY=100 give 110, and dy is
	 * added on top.
	 */
	private void drawTileLayers(int originX,int originY,int x,int y,int dy,int type,int variant,Tile tile) { 
		int drawPlayer = GuestTrait.mapType(type);

		if (drawPlayer == 4 && Globals.mapView.isOwner())
			return;

		if (drawPlayer == 6) {
			drawPlayer = 7;
		}

		int [][] framesInfo = Globals.tileLayout.sets[drawPlayer].getFrames(variant);
		
		for(int i=0;i<framesInfo.length;i++) {
			int f[] = framesInfo[i];
			if (f[1] < 0)
				continue;

			// a following -99 entry hides this frame, a following -100 entry overrides its depth
			if (i+1 < framesInfo.length && framesInfo[i+1][1] == -99)
				continue;

			// A frame whose width and height are exactly 60 and 29 is never drawn by any of the
			// frame walkers in this class.
			if (f[4] == 60 && f[5] == 29)
				continue;
			
			int tmpOffsetY = f[7] + originY;
			int adjustment = f[5]+tmpOffsetY;
			if (i+1 < framesInfo.length && framesInfo[i+1][1] == -100 ) {
				adjustment = framesInfo[i+1][7];
				adjustment += originY;
			}
			
			Globals.drawSprite(0, 7, adjustment+dy, type, variant, i, x,y, tile,(byte)1);
		}
	}
	
	/**
	 * Draws a fixture's sprite frames and places its seats on the frames between them. The frames
	 * come from tileSheet set c.spriteId, variant 0, and the method returns at once if that id is
	 * not a valid set index.
	 */
	private void drawBuildingParts(int originX,int originY,int x,int y,int dy,Tile.Fixture c) { 
		int tmpOffsetY,type;
		if (!MathUtil.isValidIndex(Globals.tileSheet.sets, c.spriteId)) {
			return;
		}
		c.getType();
		if (c == null) {
			return;
		}
		Tile.Fixture.Seat s;
		int [][] framesInfo = Globals.tileSheet.sets[c.spriteId].getFrames(0);
		
		int idx = 0;
		
		// When the set carries flag 2, every seat is shifted 60 pixels to the right.
		int ix = Globals.tileSheet.sets[c.spriteId].hasFlag(2) ? 60 : 0;
		
		for(int i=0;i<framesInfo.length;i++) {
			int f[] = framesInfo[i];
			if (f[1] < 0)
				continue;
			
			if (i+1 < framesInfo.length && framesInfo[i+1][1] == -99)
				continue;

			if (f[4] == 60 && f[5] == 29)
				continue;
			
			tmpOffsetY = f[7] + originY+f[5];
			if (i+1 < framesInfo.length && framesInfo[i+1][1] == -100 )
				tmpOffsetY = framesInfo[i+1][7]+originY;
			
			type = f[1];
			
			// Frame 0 and types 406 to 409 come from the sheet. Every other frame takes the next
			// entry of c.seats in order. idx only advances when a step exists, so frames beyond
			// the step count draw nothing.
			if (i == 0 || type == 406 || type == 407 || type == 408 || type == 409) {
				Globals.drawSprite(0, 6, tmpOffsetY+dy, c.spriteId, c.animFrame, i, x,y, Globals.tileSheet, (byte)1);
			} else {
				if (MathUtil.isValidIndex(c.seats, idx)) {
					s = c.seats.elementAt(idx);
					// The seat anchor is the horizontal centre of the frame (f[6] plus half its
					// width f[4]) and the frame's bottom edge (f[7]+f[5]), both relative to the
					// tile's screen position.
					int stepX = f[6] + x + f[4]/2 + ix;
					int stepY = f[7] + y + f[5];
					Globals.drawSprite(0, 9, tmpOffsetY+dy, stepX, stepY, s);
					idx++;
				}
			}				
		}
	}
	
	/**
	 * Draws the occupying effect's building frames. The building supplies the sprite sheet, and
	 * the slot comes from the tile's state. The method returns early when there is no sheet, or
	 * when the slot or the tile's variant is -1.
	 */
	private void drawObjectParts(int originX,int originY,int x,int y,Tile tile,int dy) { 
		int tmpOffsetY,type,variant;
		Building2 bld = tile.effect.getUnitInfo();
		
		type = bld.getSlot(tile.state);
		SpriteSheet tileLayer = bld.getScreen();
		variant = tile.variant;

		if (tileLayer == null || type == -1 || variant == -1)
			return;
		
		int [][] framesInfo = tileLayer.sets[type].getFrames(variant);
		
		for(int i=0;i<framesInfo.length;i++) {
			int f[] = framesInfo[i];
			if (f[1] < 0)
				continue;
						
			if (i+1 < framesInfo.length && framesInfo[i+1][1] == -99) {
				continue;
			}

			if (f[4] == 60 && f[5] == 29)
				continue;
			
			tmpOffsetY = f[7] + originY+f[5];
			if (i+1 < framesInfo.length && framesInfo[i+1][1] == -100 )
				tmpOffsetY = framesInfo[i+1][7]+originY;
			
			Globals.drawSprite(0, 6, tmpOffsetY+dy, type, variant, i, x,y, tile,(byte)1);
		}
	}
	
	/**
	 * With noCell 0, draws the connector's own graphic: type 2 when kind is 1, type 5 otherwise,
	 * styled by state. It draws nothing when kind or state is -1. With any other noCell value, it
	 * draws the resolved trait's type with the connector's style, remapped through
	 * GuestTrait.adjustIndex when the asset's flip is 0. On both calls, each outlet is then drawn
	 * as layout type 7 at its segment position moved by the tile's screen offset, followed by the
	 * outlet's path sprite unless path[1] is -1.
	 */
	private void drawTile(int originX,int originY,int x,int y,Tile tile,int dy,byte noCell) { 
		int type,style;
	
		Tile.Connector conn = tile.connector;
		
		type = conn.kind == 1 ? 2 : 5;
		style = conn.state;
		
		if (noCell == 0) {
			if (conn.kind==-1)
				return;
			
			if (style == -1)
				return;
			
		} else {
			GuestTrait tileInfo = conn.resolveAs();
			type = tileInfo.type;
			style = conn.style;
			if (conn.asset.flip == 0)
				style = GuestTrait.adjustIndex(type, style);
		}
		
		drawTileLayers(originX,originY, x, y,dy, type, style, tile);
		
		if (conn.outlets.size() > 0) {
			int offsetX = x - originX;
			int offsetY = y - originY;
			
			for(int z=0;z<conn.outlets.size();z++) {
				Tile.Outlet os = conn.outlets.elementAt(z);
				
				int segX = os.offsetX+os.x;
				int segY = os.offsetY+os.y;
				
				drawTileLayers(segX, segY, segX+offsetX, segY+offsetY,dy, 7, 0, tile);	
				
				if (os.path != null) {
					if (os.path[1] == -1) 
						continue;
					Globals.drawSprite(0, 11, os.path[4]+dy+originY, 0, 0, 0, x, y, os, (byte)1); 
				}
			} 
		}
	} 
	
	/**
	 * Uses the same frame walk as drawTileLayers, but on a caller-chosen sheet, and passes num
	 * through as drawSprite's last argument. drawCells passes 0 there for active buildings and 1
	 * otherwise. It returns when the sheet is null or the type or variant is -1.
	 */
	private void drawTileMirrored(int originX,int originY,int x,int y,SpriteSheet set,int type,int variant,byte num,int dy) { 
		if (set == null)
			return;
		
		if (type == -1 || variant == -1)
			return;
		
		int [][]frames = set.sets[type].getFrames(variant);
		
		for(int i=0;i<frames.length;i++) {
			int f[] = frames[i];
			
			if (f[1] < 0)
				continue;
						
			if (i+1 < frames.length && frames[i+1][1] == -99)
				continue;
			
			if (f[4] == 60 && f[5] == 29)
				continue;
			
			int y_offset = f[7] + originY+f[5];
			if (i+1 < frames.length && frames[i+1][1] == -100 )
				y_offset = frames[i+1][7]+originY;
			
			Globals.drawSprite(0, 6, y_offset+dy, type, variant, i, x,y, set,num);
		}
	}
	
	/**
	 * Depth offset for a footprint of w by h tiles whose far corner is (x, y), measured from its
	 * near corner. For example, x=5, y=3, w=2, h=1 gives (4+3)*29 = 203, and a single tile gives
	 * (x+y)*29.
	 */
	private int getPixelOffset(int x,int y,int w,int h) {
		return  (x-(w-1))*29 + 
				(y-(h-1))*29 ;
	}
	
	public static WorldMap loadStage(int num) throws Exception {
		return loadMap(0,num);
	}

	/**
	 * Returns true only for a low-tier effect in which every in-bounds neighbour of every
	 * footprint cell holds an effect, a connector or an attachment. Neighbours outside the grid do
	 * not count against it. A tile with no effect, or a building that is not low tier, gives
	 * false.
	 */
	private boolean isSurrounded(Tile tile) {
		boolean res = false;
		if (tile != null && tile.effect != null) {
			GameUnit g = tile.effect;
			if (g.getUnitInfo().isLowTier()) {
				res = true;
				Tile cells[][] = g.footprint;
				for(int y=0;y<cells.length;y++) {
					for(int x=0;x<cells[y].length;x++) {
						short tx = cells[y][x].getX();
						short ty = cells[y][x].getY();
						for(int i=0;i<MathUtil.neighborOffsets.length;i++) {
							if (MathUtil.isValidIndex(grid, tx+MathUtil.neighborOffsets[i][0], ty+MathUtil.neighborOffsets[i][1])) {
								Tile cell = grid[ty+MathUtil.neighborOffsets[i][1]][tx+MathUtil.neighborOffsets[i][0]];
								if (cell.effect == null && cell.connector == null && cell.attachment == null) {
									res = false;
									break;
								}
							}
						}
					}
				}
			}
		}
		return res;
	}

	/**
	 * For a visible building whose unit mode is not 5, links it to the tiles inside its range r
	 * (the unit's speed). The loop scans a square of side 2r+1. An odd r keeps cells with dx²+dy²
	 * ≤ (r/2+1)², so r=3 keeps a radius of 2. An even r keeps |dx|,|dy| ≤ r/2, so r=4 keeps a 5×5
	 * square. Incomplete connector assets in range gain this cell as a neighbour. Otherwise,
	 * qualifying effects in range gain this building's anchor in their linked list. Both checks
	 * use indexOf, so no entry is added twice.
	 */
	private void updateRangeLinks(Tile cell) {
		if (cell.visible != 0 && cell.effect.getUnitInfo().mode!=5) {
			short x = cell.getX();
			short y = cell.getY();
			int r = cell.effect.getUnitInfo().speed;
			int dx,dy,tmp;
			
			for(int j=y-r;j<y+r+1;j++) {
				for(int i=x-r;i<x+r+1;i++) {
					dx = i-x;
					dy = j-y;
					// odd ranges cover a circle, even ranges a square
					if (r%2==1) {
						tmp = r/2+1;
						if (tmp*tmp < dx*dx + dy*dy)
							continue;	
					} else {
						if (r/2 < Math.abs(dx) || r/2 < Math.abs(dy))
							continue;
					}					
					
					if (!MathUtil.isValidIndex(grid, i, j)) 
						continue;
					
					Tile target = grid[j][i];
					if (cell != target) {
						
						if (target.connector != null && target.connector.asset != null && !target.connector.asset.isComplete()) {
							int idx = target.connector.asset.neighbors.indexOf(cell);
							
							if (!(MathUtil.isValidIndex(target.connector.asset.neighbors, idx)))
								target.connector.asset.neighbors.add(cell);
							
							continue;
						}
						
						if (target.effect != null && !target.effect.isHidden() && target.visible != 0 && target.effect.getUnitInfo().mode!=5) {
							int idx = target.effect.linked.indexOf(cell.effect.tile);
							
							if (!(MathUtil.isValidIndex(target.effect.linked, idx)))
								target.effect.linked.add(cell.effect.tile);
						}
					}
				}
			}
		}
	}

	/**
	 * Replaces the grid with the one from stage num, using the same stage-file layout as loadMap.
	 * It reads no squad section, keeps the current squads and does not call refresh, so rebuildMap
	 * runs refresh itself afterwards.
	 */
	private void loadStageResource(int num) throws Exception {

		ResourceArchive archive = null; 
		RecordStore in = null;
		try {
			in = RecordStore.open(1);
			byte[] rawData = in.readBytes(16);
			in.close();
			archive = new ResourceArchive(rawData);
			MathUtil.init();
			int stageIndex = num;
			String[] stageList = TextUtil.split(new String(archive.readBytes("list.inf")), "\n");
			DataReader der = null;
			der = new DataReader(new String(archive.readBytes(stageList[stageIndex])),"\n");
			// The first line of the stage file holds an int that is read and discarded. The next
			// line is width and height separated by a tab, followed by one line per tile in
			// row-major order.
			der.readInt();
			String[] tmpStr = der.readStrings("\t");
			int width = Integer.parseInt(tmpStr[0]);
			int height = Integer.parseInt(tmpStr[1]);
			int[] dims = {height,width};
			grid = (Tile[][])Array.newInstance(Tile.class,dims);
			Vector<Tile> allTiles = new Vector<Tile>();
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					Tile cell = grid[y][x] = new Tile(this,x,y);
					String line = der.readString();
					cell.loadFromCode(line);
					
					if (cell.effect != null) {
						allTiles.add(cell);
					}
				}
			}
			
			Tile p;
			// Effects are placed only after every tile of the grid exists, so placement can reach
			// any tile of the map.
			for(int j=0;j<allTiles.size();j++) {
				p = allTiles.elementAt(j);
				p.effect.placeOn(this);
			}
			
			collectTiles();
			updateTiles();
						
		} finally {
			if (archive != null) {
				archive.close();
			}
			if (in != null) {
				in.close();
			}
		}
	}
	
	public static WorldMap createNewMap() throws Exception {
		return loadMap(1, 0);
	}
 
	
	/**
	 * Creates a map in the given mode from stage stageNum. The mode is set before parsing so that
	 * updateTiles and addStartingGroup see it. After the tiles come a squad count and one nested
	 * record per squad: type, x, y, a facing byte and a matrix whose rows start with a member
	 * tile's x and y. Those member tiles are appended to the squad in row order. The archive and
	 * record store are closed in finally, and refresh then rebuilds all derived lists.
	 */
	private static WorldMap loadMap(int mode,int stageNum) throws Exception {
		ResourceArchive archive = null; 
		WorldMap map = new WorldMap();
		map.mode = mode;
		RecordStore in = null;
		byte[] rawData;
		try {
			in = RecordStore.open(1);
			rawData = in.readBytes(16);
			in.close();
			archive = new ResourceArchive(rawData);
			MathUtil.init();
			String[] stageList = TextUtil.split(new String(archive.readBytes("list.inf")), "\n");
			int stageIndex = stageNum;
			DataReader der = null;
			der = new DataReader(new String(archive.readBytes(stageList[stageIndex])),"\n");
			der.readInt();
			String[] tmpStr = der.readStrings("\t");
			int width = Integer.parseInt(tmpStr[0]);
			int height = Integer.parseInt(tmpStr[1]);
			int[] dims = {height,width};
			map.grid = (Tile[][])Array.newInstance(Tile.class,dims);
			Vector<Tile> allTiles = new Vector<Tile>();
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					Tile cell = map.grid[y][x] = new Tile(map,x,y);
					String line = der.readString();
					cell.loadFromCode(line);
					
					if (cell.effect != null) {
						allTiles.add(cell);
					}
				}
			}
			
			int num;
			Tile p;
			num = allTiles.size();
			for(int j=0;j<num;j++) {
				p = allTiles.elementAt(j);
				p.effect.placeOn(map);
			}
			
			String line = der.readString();
			num = Integer.parseInt(line.trim());	
			for(int i=0;i<num;i++) {
				DataReader reader = der.readNested();
				int t1,x,y;
				byte facingId;
				int[][] squadData;
				t1 = reader.readInt();
				x = reader.readInt();
				y = reader.readInt();
				facingId = reader.readByte();
				squadData = reader.readIntMatrix();
				
				Tile home = map.grid[y][x];
				// A history value of 1 skips assigning workers and stage items, so loaded squads
				// take only what the file lists.
				map.addUnit(home,t1,facingId,(byte)1);
				int ax,ay,aw,ah;
				for(int k=0;k<squadData.length;k++) {
					
					ax = squadData[k][0];
					ay = squadData[k][1];
					aw = squadData[k][2];
					ah = squadData[k][3];
					
					Tile infantry = map.grid[ay][ax];
					map.addToGroup(home,infantry,k);
				}
			}
			
			// Only stage maps (mode 0) get the default squad of facility type 0 added here.
			if (mode == 0) {
				map.addStartingGroup(0);
			}
			
			map.collectTiles();
			map.updateTiles();
			
						
		} finally {
			if (archive != null) {
				archive.close();
			}
			if (in != null) {
				in.close();
			}
		}
		
		map.refresh();
		
		return map;
	}
	
	/**
	 * Depth offset for a single tile, (localX+localY)*29.
	 */
	private int getTileOffset(int localX,int localY) {
		return getPixelOffset(localX,localY,1,1);
	}

	/**
	 * Returns true when a neighbour's edge direction points back at this tile, that is, the
	 * direction index i used to reach it equals that direction. A neighbour with a straight edge
	 * (graphicId 0 to 3) gives its graphicId. Otherwise the neighbour is replaced by its effect's
	 * anchor, and a mode-5 Building2 there gives the anchor's state. For example, a neighbour
	 * found at direction 2 whose graphicId is 2 makes resetState mark this tile impassable.
	 */
	private boolean hasMatchingNeighbor(int x,int y) {
		for(int i=0;i<MathUtil.neighborOffsets.length;i++) { 
			int nx = x + MathUtil.neighborOffsets[i][0];
			int ny = y+MathUtil.neighborOffsets[i][1];
			Tile nb = getTile(nx, ny);
			int tmpDir = -1;
			
			if (nb != null) {
 
				// Only straight edges (graphicId below the neighbour count) take part. Corners
				// (graphicId 4) fall through to the occupant check.
				if (nb.graphicId != -1 && nb.graphicId < MathUtil.neighborOffsets.length) {
					tmpDir = nb.graphicId;
				} else {
					if (nb.effect != null)
						nb = nb.effect.tile;

					Object person  = nb.getOccupant();
					if (person  instanceof Building2 && 
							((Building2)person ).mode == 5)
						tmpDir = nb.state;
				}

				if (tmpDir != -1 && i == tmpDir) {
					return true;
				}
			}
			
		}
		return false;
	}
	
	@Override
	public int getBlockState(Skill cell,int dir) {
		return 0;
	}

	/**
	 * Returns null when the tile is null, has no connector, or its connector's asset is not one of
	 * the squads in the list.
	 */
	public Board getGroupOf(Tile tile) {
		Board g = null;
		if (tile != null && tile.connector != null) {
			int idx = squads.indexOf(tile.connector.asset);
			if (MathUtil.isValidIndex(squads, idx)) {
				g = squads.elementAt(idx);
			}
		}
		return g;
	}
	
	/**
	 * Filters buildings, the list resetState fills, to visible mode-6 buildings of kind t. It
	 * returns an empty vector before the first refresh.
	 */
	public Vector<Tile> collectTilesByType(int t) {
		Vector<Tile> res = new Vector<Tile>();
		Building2 bld;
		int num = buildings.size();
		for(int j=0;j<num;j++) {
			Tile space = buildings.elementAt(j);
			bld = space.effect.getUnitInfo();
			if (space.visible != 0 && bld.mode == 6 && bld.kind == t) {
				res.addElement(space);
			}
		}
		return res;
	}
	
	/**
	 * Finds free tiles next to the facility's start cell, or, when members is non-empty, next to
	 * the last member tile. The offset of that cell relative to (cellX, cellY) is stored into the
	 * array returned by getStartCells. Each in-grid neighbour that isEmpty and lies outside the
	 * w×h rectangle at (cellX, cellY) is returned as {x, y}. When hFlip is set, the start offset
	 * and the width and height are swapped.
	 */
	public Vector<int[]> findPlacements(Facility2 source,int cellX,int cellY,boolean hFlip,Vector<Tile> members) {
		Vector<int[]> res = new Vector<int[]>();
		
		int tmpX;
		int tmpY;

		int dx;
		int dy;
		int w;
		int h;
		int[] tmpext = source.getRecipe().getStartCells();
		
		if (hFlip) {				
			dx = tmpext[0];
			dy = tmpext[1];
			tmpext[0] = dy;
			tmpext[1] = dx;
			w = source.height;
			h = source.width;
		} else {
			w = source.width;
			h = source.height;
		}
		
		if (members != null && members.size() > 0) {
			Tile node = members.lastElement();
			tmpext[0] = node.getX() - cellX;
			tmpext[1] = node.getY() - cellY;
		}
		
		for(int i=0;i<MathUtil.neighborOffsets.length;i++) {
			tmpX = MathUtil.neighborOffsets[i][0]+tmpext[0]+cellX;
			tmpY = MathUtil.neighborOffsets[i][1]+tmpext[1]+cellY;
			
			if (MathUtil.isValidIndex(grid, tmpX, tmpY) && grid[tmpY][tmpX].isEmpty()) {
				if (!CollisionUtil.pointInRect(tmpX, tmpY, cellX, cellY, w, h)) {
					res.addElement(new int[]{tmpX,tmpY});
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Passes target.flip == 0 as the hFlip flag, together with the board's current path.
	 */
	public Vector<int[]> findPlacementsFor(Board target) {
		return findPlacements(target.getFacility(),target.originX,target.originY,target.flip==0,target.path);
	}

	@Override
	public void refresh() {
		resetState(true);
	}

	/**
	 * For each squad with a path, looks at the last path tile's attachment. Each clear bit in its
	 * sides (1, 2, 4 and 8 for directions 0 to 3) selects the neighbour in that direction, and
	 * that neighbour's passable flag is set when it is in bounds and empty. The last path tile is
	 * expected to have an attachment.
	 */
	public void setPassability(byte passable) {
		Tile space;
		Tile cell;
		int tmpX,tmpY;
		int bits[] = {1,2,4,8};
		for(int z=0;z<squads.size();z++) {
			Board g = squads.elementAt(z);
			Vector<Tile> seq = g.path;
			if (seq.size() > 0) {
				space = seq.lastElement();
				for(int i=0;i<bits.length;i++) {
					if ((space.attachment.sides & bits[i])==0) {
						tmpX = MathUtil.neighborOffsets[i][0] + space.getX();
						tmpY = MathUtil.neighborOffsets[i][1] + space.getY();
						
						if (MathUtil.isValidIndex(grid, tmpX, tmpY)) {
							cell = grid[tmpY][tmpX];
							if (cell.isEmpty())
								cell.passable = passable;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Draws the occupant of each visible tile, skipping empty tiles. Hidden effects are drawn from
	 * set 1 of Globals.sprites at their wear level. Other effects are drawn only on their anchor
	 * tile, so a multi-tile building is drawn once. Buildings, connectors and overlays each go
	 * through their own frame walk, and depth comes from getPixelOffset over the building's
	 * footprint.
	 */
	public void drawCells(int xPos,int yPos,Tile pos) {
		int x,y;
		int originX = 0;
		int originY = 0;
		Building2 bld;
		
		// When pos is an open level-1 tile without an edge graphic, edge graphics are drawn from
		// the alternate set type+5.
		boolean invert = pos != null && pos.getItem() == null && pos.level == 1 && pos.graphicId == -1;
		
		Tile cell;
		
		for(int i=0;i<visibleCount;i++) {
			byte tileX = visibleTiles[i][0];
			byte tileY = visibleTiles[i][1];
			
			cell = grid[tileY][tileX];
			
			Object person  = cell.getOccupant();
			
			if (person  == null) 
				continue;
			
			originX = cell.getScreenX();
			originY = cell.getScreenY();
			
			x = originX+xPos;
			y = originY+yPos;

			// Tiles hidden by resetState start at rank 100, and tickTimers adds one per tick. The
			// marker shows while rank/100 is odd (100 to 199, then 300 to 399, and so on) and bobs
			// by rank/12%3. For example, rank 100 gives 8%3=2, so the marker sits at y-13.
			if (cell.visible==0 && cell.rank/100%2==1) {
				Globals.drawSprite(0, 4, 80, Integer.MAX_VALUE, 0, 0, x+30, cell.rank/12%3+y-15);
			} 

			if (cell.effect != null && cell.effect.isHidden()) {
				drawTileMirrored(originX,originY,x,y,Globals.sprites,1,cell.effect.getWearLevel(),(byte)1,getTileOffset(tileX,tileY));
			} else 
			if (cell.effect == null || cell.isAnchor()) {
				int h = 1;
				if ((person  instanceof Building2)) {
					int type,variant;
					int interval;

					SpriteSheet sets;
					byte sun = 1;
					
					if (cell.graphicId != -1) {
						sets = Globals.layoutSheet;
						type = cell.graphicId;
						variant = cell.frameIndex;
						if (invert) {
							type+=5;
							sun = 1;
						}

						interval = 1;
					} else {
						bld  = (Building2)person ;
						type = bld.getSlot(cell.state);

						sets = bld.getScreen();
						variant = cell.variant;
						if (bld.isActive())
							sun = 0;
						else
							sun = 1;
						// The footprint for depth is capacity wide and power high, and the two are
						// swapped when the building's sheet set carries flag 2.
						interval = bld.capacity;
						h=bld.power;
						
						if (type == -1) {
							MathUtil.log(bld.text+" "+cell.getX()+","+cell.getY()+":"+cell.effect+" dir="+cell.state);
							continue;
						}

						if (bld.getScreen().sets[type].hasFlag(2)) {
							interval = bld.power;
							h=bld.capacity;
						}
					}
					
					if (cell.effect != null) {
						drawObjectParts(originX, originY, x, y, cell,getPixelOffset(tileX,tileY,interval,h));
					} else {
						drawTileMirrored(originX,originY,x,y,sets,type,variant,sun,getPixelOffset(tileX,tileY,interval,h));	
					}
				} else
				if ((person  instanceof Tile.Connector) ) {
					Tile.Connector conn = (Tile.Connector)person;
					
					// A connector draws in three layers: the resolved trait graphic (only when it
					// resolves), the worker fixture's parts, and then the connector's own graphic.
					if (conn.resolveAs() != null)
						drawTile(originX,originY,x,y,cell,getTileOffset(tileX,tileY),(byte)1);
					if (conn.worker != null) {
						drawBuildingParts(originX,originY,x,y,getTileOffset(tileX,tileY),conn.worker);
					}
					
					drawTile(originX,originY,x,y,cell,getTileOffset(tileX,tileY),(byte)0);

				} else
				if ((person  instanceof Tile.Overlay)) {
					Tile.Overlay obj = (Tile.Overlay)person;
					int show;
					int tmpOffsetY,type;
					type = Globals.traitTypes[GuestTrait.zeroTypeId].getCategory();
					int [][] framesInfo = Globals.tileLayout.sets[type].getFrames(0);
					// Frame 0 is never drawn here. Frames 1 to 4 appear according to edges bits 1,
					// 2, 4 and 8, and frames 5 to 8 according to sides bits 1, 2, 4 and 8.
					for(int i1=1;i1<framesInfo.length;i1++) {
						int f[] = framesInfo[i1];
						if (f[1] < 0)
							continue;
						
						show = 0;
						
						if (i1 == 1 && (obj.edges & 1)!=0) {
							show = 1;
						} else if (i1 == 2 && (obj.edges & 2)!=0) {
							show = 1;
						} else if (i1 == 3 && (obj.edges & 4)!=0) {
							show = 1;
						} else if (i1 == 4 && (obj.edges & 8)!=0) {
							show = 1;
						} else if (i1 == 5 && (obj.sides & 1)!=0) {
							show = 1;
						} else if (i1 == 6 && (obj.sides & 2)!=0) {
							show = 1;
						} else if (i1 == 7 && (obj.sides & 4)!=0) {
							show = 1;
						} else if (i1 == 8 && (obj.sides & 8)!=0) {
							show = 1;
						}
						
						if (show == 0)
							continue;
						tmpOffsetY = f[7] + originY+f[5]+getTileOffset(tileX,tileY);
						Globals.drawSprite(0, 6, tmpOffsetY, type, 0, i1, x,y, Globals.tileLayout);
					}
				}
			} 
		}
	}
	
	/**
	 * Creates a squad with facing 1, using the facility's main recipe when flag is 0 and its
	 * alternate recipe otherwise. It stores the flag and puts the hero in the squad.
	 */
	public void addGroup(Hero person,Tile original,Facility2 s,byte flag) {
		Board g = new Board(this,original,s,(byte)1,flag==0?s.getRecipe():s.getAltRecipe());
		g.flagB = flag;
		
		g.addHero(person);
		
		squads.addElement(g);
	}
	
	/**
	 * Adds a squad of the given facility type on parent. When history is 0, every worker that is
	 * inactive, combo-active and in primary slot 0 or 1 joins it (slot 0 takes role 1, slot 1
	 * takes role 0). Then up to s.rank random items are moved out of the stage's item pool into
	 * the squad, stopping early if the pool empties.
	 */
	public void addUnit(Tile parent,int type,byte dir,byte history) {
		int i,r;
		
		Facility2 s = Globals.facilityTypes[type];
		Board g = new Board(this,parent,s,dir,null);
		
		if (s.maxCount == 1) {
			// Single-instance facilities get a label made from the stage title, a running number
			// and a fixed suffix. The counter wraps at 1000: a stored value of 999 gives the
			// number 1000 and resets the counter to 0.
			g.shopLabel = Globals.currentStage.title+" "+(Globals.currentStage.storedValue+1)+""+"号店";
			Globals.currentStage.storedValue = (Globals.currentStage.storedValue+1)%1000;
		}

		if (history == 0) {
			for(int j=0;j<Globals.workers.length;j++) {
				Unit member = Globals.workers[j].detail;
				Worker c = Globals.workers[j];
				
				if (c.active !=0)
					continue;
				
				if (!c.isComboActive() || c.primarySlot != 0 && c.primarySlot != 1) 
					continue;
				
				g.addMember(member);
				g.staffList.elementAt(g.staffList.size()-1).role = (c.primarySlot == 0 ? 1 : 0);
			}
			
			for(i=0;i<s.rank && 0<Globals.currentStage.items.size();i++) {
				r = MathUtil.randomInt(Globals.currentStage.items.size());
				
				g.addItem(Globals.currentStage.items.elementAt(r));
				Globals.currentStage.items.removeElementAt(r);
			}
		
		}
		
		squads.addElement(g);
	}	
	
	
	/**
	 * Both group edits act on the squad reached through start's connector asset, so start must
	 * carry a connector with an asset.
	 */
	public void removeFromGroup(Tile start,Tile end) {
		start.connector.asset.path.removeElement(end);
		start.connector.asset.recalc();
	}
	
	
	public void addToGroup(Tile start,Tile end,int pos) {
		start.connector.asset.insertTile(end,pos);
	}
	

	/**
	 * Reads fields in the order saveState writes them: mode, width, height, the tiles in row-major
	 * order, scroll position, then the squads. Effects are only collected into pendingEffects
	 * here, so applyPendingEffects has to run afterwards.
	 */
	public void loadState(InputStream in) throws IOException {
		mode = Streams.readInt(in);
		int width = Streams.readInt(in);
		// Java evaluates array initialisers left to right, and width was read first, so this read
		// takes the height, matching the write order.
		int[] dims = {Streams.readInt(in), width};
		grid = (Tile[][])Array.newInstance(Tile.class,dims);
		pendingEffects = new Vector<GameUnit>();
		for(int y=0;y<grid.length;y++) {
			for(int x=0;x<grid[y].length;x++) {
				grid[y][x] = new Tile(this,x,y);
				grid[y][x].readFrom(this,in,pendingEffects);
			}
		}
		
		scrollX = Streams.readInt(in);
		scrollY = Streams.readInt(in);
		int num = Streams.readInt(in);
		squads = new Vector<Board>();
		for(int i=0;i<num;i++) {
			Board g = new Board();
			g.readState(in, this);
			squads.addElement(g);
		}
	}
 
	/**
	 * The width is taken from row 0, so the grid needs at least one row.
	 */
	public void saveState(OutputStream out) throws IOException {
		Streams.writeInt(out,mode);
		Streams.writeInt(out,grid[0].length);
		Streams.writeInt(out,grid.length);
		for(int y=0;y<grid.length;y++) {
			for(int x=0;x<grid[y].length;x++) {
				grid[y][x].writeTo(out);
			}
		}
		
		Streams.writeInt(out,scrollX);
		Streams.writeInt(out,scrollY);
		
		Streams.writeInt(out,squads.size());
		for(int i=0;i<squads.size();i++) {
			Board g = squads.elementAt(i);
			g.writeState(out);
		}
	}

	/**
	 * Draws the scrolling background, the right and bottom grid borders, and then each visible
	 * tile's selection state. A tile is tinted or highlighted according to ownership, readiness
	 * and the tile's own kind.
	 */
	@Override
	public void draw(Graphics g,int originX,int originY,int w,int h,int dx,int dy) {
		int[] frame = Globals.sprites.sets[70].getFrame(0, 0);
		int tileW = frame[4];
		int tileH = frame[5];
		int cols = w / tileW;
		int rows = h / tileH;
		// tile the background over the whole view
		for(int row=-1;row<rows+2;row++) {
			for(int col=-1;col<cols+2;col++) {
				int bx = tileW*col + dx%tileW;
				int by = tileH*row + dy%tileH;
				Globals.sprites.draw(g, bx+originX, by+originY, 70);
			}
		}
		
		int owner = 0;
		int state = Globals.mapView.mode2;
		// In owner mode, view modes 2 and 3 still take the non-owner highlighting path.
		if (Globals.mapView.isOwner()) {
			owner = 1;
			if (state == 3 || state == 2) {
				owner = 0;
			}
		} 
		
		int[] tintNum = null;
		int tint = Globals.tintColor();
		
		if (tint != -1) {
			tintNum = new int[] {(tint&0xFF0000)>>16,(tint&0x00FF00)>>8,(tint&0x0000FF)>>0};
			// 白は0xFFFFFF
			if (tintNum[0] == 255 && tintNum[1] == 255 && tintNum[2] == 255) {
				tintNum = null;
			}
		}
		
		int x,y;
		int hint = !Globals.isBusy() && Globals.isReady() && Globals.isActiveNow() ? 1 : 0;
		
		for(y=0;y<grid.length;y++) {
			x = grid[0].length-1;
			
			// Projects grid coordinates to screen coordinates as ((x-y)*30, (x+y)*15). Here that
			// places border sprite 66, frame 0 on the last column and frame 1 on the last row, for
			// tiles that hold no item.
			int px = x*30 - y*30;
			int py = x*15 + y*15;
			
			Tile c = grid[y][x];
			
			if (c.getItem() == null)
				Globals.sprites.draw(g, px+dx, py+dy, 66, 0);
		}
		
		for(x=0;x<grid[0].length;x++) {
			y = grid.length-1;
			
			int px = x*30 - y*30;
			int py = x*15 + y*15;
			
			Tile c = grid[y][x];
			
			if (c.getItem() == null)
				Globals.sprites.draw(g, px+dx, py+dy, 66, 1);
		}
		
		
		Tile cell;
		boolean hl;
		GuestTrait i;
		
		Object person ;
		for(int z=0;z<visibleCount;z++) {
			x = visibleTiles[z][0];
			y = visibleTiles[z][1];
			
			cell = grid[y][x];
			
			person  = cell.getOccupant();
			
			hl = false;
			i = null;
			
			// The owner view highlights impassable tiles. The non-owner view, while the game is
			// idle, ready and active, highlights open level-1 tiles, except those whose connector
			// resolves to type 1, and level-4 tiles whose alternate trait is not type 1.
			if (owner==1 && cell.passable == 0) {
				hl = true;
			}
			
			boolean isOk = tintNum != null && person  instanceof Building2 
					&& (((Building2)person ).isActive() || cell.graphicId!=-1);
			
			if (cell.connector != null) {
				i = cell.connector.resolveAltAs();
			}
			
			boolean ok = cell.level == 4 && i != null && i.type != 1;
			if (cell.level == 1 && (cell.connector == null || 
					i == null || 
					i != null && i.type != 1) ||
					ok) {
				if (hint == 1 && owner==0) {
					hl = true;
				}
			} else {
				if (tintNum != null && 
						(person  instanceof Tile.Connector) &&
						((Tile.Connector)person).resolveAltAs() == null) {
					isOk = true;
				}
			}
			
			if (hl==true) {
				g.setColor(0x00, 0x60, 0x00);
				g.resetColor();
			} else 
			if (isOk) {
				g.setTint(tintNum[0], tintNum[1], tintNum[2]);				
			} else
			{
				g.resetColor();
			}
			
			cell.drawSelected(g,dx,dy);
			
			// Only the highlighted state is followed by a restore after drawSelected.
			if (hl==true) {
				g.restore();
			}
		}
	}
	
	/**
	 * Every tile of the footprint from (startX, startY), extending in positive x and y and swapped
	 * for hFlip, must be in the grid, have no edge graphic, be passable and hold a mode-1
	 * Building2. Even then, placement fails unless findPlacements finds at least one free
	 * neighbour.
	 */
	public boolean canPlaceAt(Facility2 spec,int startX,int startY,boolean hFlip) {
		int w = spec.width;
		int h = spec.height;
		
		if (hFlip) {				
			h = spec.width;
			w = spec.height;
		}
		
		for(int y=startY;y<startY+h;y++) {
			for(int x=startX;x<startX+w;x++) {
				if (!MathUtil.isValidIndex(grid, x, y))
					return false;
				Tile cell = grid[y][x];
				Object person  = cell.getOccupant();
				if (cell.graphicId != -1)
					return false;
				if (cell.passable == 0)
					return false;
				if (!(person  instanceof Building2))
					return false;
				if (((Building2)person ).mode != 1)
					return false;
			}
		}
		return findPlacements(spec,startX,startY,hFlip,null).size() > 0;
	}
	
	
	/**
	 * Checks only for connectors inside the footprint starting at margin, using the unswapped
	 * width and height. Out-of-grid cells fail.
	 */
	public boolean isAreaFree(Facility2 spec,Tile margin) {
		for(int y=margin.getY();y<margin.getY()+spec.height;y++) {
			for(int x=margin.getX();x<margin.getX()+spec.width;x++) {
				if (!MathUtil.isValidIndex(grid, x, y))
					return false;
				Tile c = grid[y][x];
				if (c.connector != null) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * The footprint ends at (x, y): it is capacity wide and power high, reaching back toward lower
	 * coordinates. For example, capacity 3 and power 2 at (10, 8) check x from 8 to 10 and y from
	 * 7 to 8. Every tile must exist, be empty and be passable.
	 */
	public boolean canFitGroup(Building2 bld,int x,int y) {
		for(int j=0;j<bld.power;j++) {
			for(int i=0;i<bld.capacity;i++) {
				Tile tile = getTile(x-(bld.capacity-1)+i,y-(bld.power-1)+j);
				if (tile == null)
					return false;
				if (!tile.isEmpty())
					return false;
				if (tile.passable == 0)
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Path mode 4 charges 100 for any tile without an attachment, and that branch casts to Tile
	 * without checking the type. In other modes, a connector that resolves to trait type 8 costs
	 * 100.
	 */
	@Override
	public int getExtraCost(Skill cell,int dir) {
		int cost = 0;
		
		if (pathMode == 4) {	
			if (((Tile)cell).attachment == null) {
				cost = 100;
			}
		} else {
			if (cell instanceof Tile) {
				Tile tile = (Tile)cell;
				if (tile.connector != null) {
					GuestTrait trait = tile.connector.resolveAs();
					if (trait != null && trait.type == 8)
						cost = 100;
				}
			}
		}
		
		return cost;
	}
	
	/**
	 * The score is (max - result) + result/len. With adjust set, max - result is the visible
	 * buildings' total cost. For example, buildings at 500 and two open squads at 30 and 50 give
	 * 500 + 80/2 = 540. With adjust clear, max equals result, so the score is just the average
	 * squad strength.
	 */
	public int getScore(boolean adjust) {
		int []h = computeTotals(adjust);
		
		int max = h[0];
		int result = h[1];
		
		int len = h[2];
		
		int tmp = max-result;
		
		int avg = len>0?result/len:0;
		
		tmp += avg;
				
		return tmp;
	}

	/**
	 * Disposes the squad before removing it from the list. A tile with no squad is ignored.
	 */
	public void removeUnit(Tile tile) {
		Board g = getGroupOf(tile);
		
		if (g == null)
			return;
		
		g.dispose();
		squads.removeElement(g);
	}
	
	@Override
	public Skill[][] getTiles() {
		return grid;
	}
	
	/**
	 * Acts only on stage maps and on facilities with maxCount 0. It scans from the bottom-right
	 * corner for the last level-1 tile in row-major order. It then places the squad at (tileX -
	 * width + 1, tileY - height + 2); for example, tile (20, 15) with width 3 and height 2 gives
	 * (18, 15). This expects such a tile to exist.
	 */
	public void addStartingGroup(int facilityTypeId) {
		if (mode == 0) {
			Tile s = null;
			Facility2 g = Globals.facilityTypes[facilityTypeId];
			if (g.maxCount == 0) {
				Tile b;
				// find the last free tile, scanning from the bottom-right corner
				for(int y=grid.length-1;y>=0;y--) {
					for(int x=grid[y].length-1;x>=0;x--) {
						b = grid[y][x];
						if (b.level == 1) {
							s = b;
						}
						if (s != null)
							break;
					}
					if (s != null)
						break;
				}
				int x = s.getX() - g.width+1;
				int y = s.getY() - g.height+2;

				addUnit(grid[y][x],facilityTypeId,(byte)1,(byte)1);
			}
		}
	}
	/**
	 * Returns {max, result, num}. max is the total cost of the visible buildings (only when adjust
	 * is set) plus every open squad's strength. result is the sum of those strengths alone, and
	 * num counts the squads that are not complete. The strength index is 0 when adjust is set and
	 * 1 otherwise.
	 */
	public int[] computeTotals(boolean adjust) {
		int p,idx;
		
		int max = 0;
		int num = 0;
		Tile home;
		int tmp;
		
		Board g;
		
		int result = 0;
		
		
		for(idx=0;idx<buildings.size();idx++) {
			home = buildings.elementAt(idx);
			if (home.effect != null && !home.effect.isHidden()) {
				if (adjust) {
					tmp = home.effect.getTotalCost();
					max += tmp;
				}
			}
		}
		
		num = 0;
		
		for(idx=0;idx<squads.size();idx++) {
			g = squads.elementAt(idx);
			
			if (g.isComplete())
				continue;
			
			p = g.strengthOf(adjust?0:1);
			result += p;
			
			max += p;
			
			num++;
		}
		
		int[] h = new int[] {max,result,num};
		
		
		return h;
	}

	/**
	 * Converts the screen point to a tile and returns its depth offset plus the screen y. On a
	 * visible effect, it measures from the effect's anchor over its full size, so every tile of a
	 * building sorts the same. Hidden effects, empty tiles and points off the grid count as a
	 * single tile, and sizes below 1 are raised to 1.
	 */
	@Override
	public int getTileIndex(int x, int y) {
		int w;
		int h;
		
		int[] pos = screenToTile(x,y);
		int tx = pos[0];
		int ty = pos[1];

		Object person ;
		Tile cell;
		
		if (isInBounds(tx, ty)) {
			
			cell = grid[ty][tx];
			
			person  = cell.getOccupant();
			
			if (cell.effect != null) {
				if (cell.effect.isHidden()) {
					h = 1;
					w = 1;
				} else {
					tx = cell.effect.tile.getX();
					ty = cell.effect.tile.getY();
					
					w = cell.effect.getWidth();
					h = cell.effect.getHeight();
				}
			} else {
				h = 1;
				w = 1;
			}
			
			if (person  instanceof Building2) {
				Building2 bld = (Building2)person ;
			}
		} else {
			h = 1;
			w = 1;
		}
		
		return getPixelOffset(tx,ty,w < 1 ? 1 : w,h >= 1 ? h : 1) + y;
	}

	/**
	 * Passing -1 keeps the current grid, so only the first squad is rebuilt.
	 */
	public void reloadStage(int num) throws Exception {
		rebuildMap(-1, num);
	}

	
	/**
	 * Rebuilds every derived list and resets visible, rank and passable on each tile. Tiles
	 * holding an item keep only those reset values. When mode is true, the method finishes with
	 * computeBoundsAndRecount, which calls resetState(false) again and so repeats this whole scan.
	 */
	public void resetState(boolean mode) {
		Tile cell;
		Object person ;
		
		// Squads are recalculated and edges rebuilt before the scan below. This matters because
		// hasMatchingNeighbor reads graphicId from the fresh pass.
		collectTiles();
		updateTiles();
		
		super.refresh();

		hiddenBuildings = new Vector<Tile>();
		reserves = new Vector<Tile>();
		specialTiles = new Vector<Tile>();
		buildings = new Vector<Tile>();
		tileClusters = new Vector<Vector<Tile>>();
		walkableTiles = new Vector<Tile>();
		
		Building2 bld;
		
		for(int y=0;y<grid.length;y++) {
			for(int x=0;x<grid[y].length;x++) {
				cell = grid[y][x];
				
				person  = cell.getOccupant();
				
				
				cell.visible = 1;
				cell.rank = 0;
				cell.passable = 1;
				
				if (cell.getItem() == null) {
					if (hasMatchingNeighbor(x,y)) {
						cell.passable = 0;
					}
					
					if ((person  instanceof Building2)) {
						bld  = (Building2)person ;
						if (cell.isAnchor()) {
							if (cell.effect.isHidden()) {
								hiddenBuildings.addElement(cell);
							} else {
								buildings.addElement(cell);
								
								if (cell.effect.getUnitInfo().isLowTier()) {
									walkableTiles.addElement(cell);
								}
							}
							
							if (bld.mode == 5) {
								specialTiles.addElement(cell);
							}
						}
					} else 
					if ((person  instanceof Tile.Connector) ) {
						Tile.Connector conn = (Tile.Connector)person;
						// A connector with no alternate trait blocks its tile.
						if (conn.resolveAltAs() == null)
							cell.passable = 0;
					} else	
					if ((person  instanceof Tile.Overlay)) {
					}
				}
			}
		}
		
		Vector<Tile> group = new Vector<Tile>();
		
		// walk the four map borders and group runs of mode-0 buildings
		int [][]distances = new int[][] {
				{0,0,0,1,grid.length},
				{0,0,1,0,grid[0].length},
				{grid[0].length-1,0,0,1,grid.length},
				{0,grid.length-1,1,0,grid[0].length},
			};
		
		for(int q=0;q<distances.length;q++) {
			int x = distances[q][0];
			int y = distances[q][1];
			int d1 = distances[q][2];
			int d2 = distances[q][3];
			int end = distances[q][4];
			

			for(int i01=0;i01<end;i01++) {
				boolean b0 = false;
				
				
				if (MathUtil.isValidIndex(grid, x, y)) {
					cell = grid[y][x];
				
					person  = cell.getOccupant();
					
					if ((person  instanceof Building2)) {
						bld  = (Building2)person ;
						if (bld.mode == 0) {
							b0 = true;
							group.addElement(cell);
						}
					}
				}
				
				x += d1;
				y += d2;
				
				// A run closes at the first cell that does not qualify or at the last cell of an
				// edge, so runs never join across a corner. For example, mode-0 buildings at
				// top-row positions 1, 2 and 4 give the clusters {1, 2} and {4}.
				if ((b0 == false || i01 == end - 1) && group.size() > 0) {
					tileClusters.addElement(group);
					
					group = new Vector<Tile>();
				}
			}
		}
		
		// The loop runs backwards so that removals do not skip entries. Tiles that remain are
		// hidden by setting visible 0 and rank 100.
		for(int i1=walkableTiles.size()-1;i1>=0;i1--) {
			Tile tile  = walkableTiles.elementAt(i1);
			
			if (isSurrounded(tile)) {
				tile.visible = 0;
				tile.rank = 100;
				continue;
			} else {
				walkableTiles.removeElementAt(i1);
			}
		}
		
		if (mode) {
			computeBoundsAndRecount(false);
		}
	}
	
	
	/**
	 * Returns open tiles (no effect, no item, level 1) that sit at an edge facing direction dir.
	 * Both sides across dir, (dir+1)%4 and (dir+3)%4, must be open or off the grid. For dir 1 or
	 * 3, the tile one row up must have no effect and the tile two rows up must be open or off the
	 * grid; for dir 0 or 2 the same checks apply one and two columns to the left. The neighbour in
	 * direction dir must not be level 1, and if it holds an item, that item must be a mode-0
	 * Building2. A missing neighbour passes both tests.
	 */
	public Vector<Tile> findEdgeSpots(int dir) {
		Vector<Tile> result = new Vector<Tile>();
		
		Tile []n;
		
		Tile tile;
		
		for(int y=0;y<grid.length;y++) {
			for(int x=0;x<grid[y].length;x++) {
				tile = grid[y][x];
				if (tile.effect == null && tile.getItem() == null && tile.level == 1) {
					
				} else {
					continue;
				}
				
				n = new Tile[MathUtil.neighborOffsets.length];
				for(int i=0;i<n.length;i++) {
					n[i] = getTile(x+MathUtil.neighborOffsets[i][0],y+MathUtil.neighborOffsets[i][1]);
				}
					
				boolean blocked = false;
				
				int ortho1;
				
				// both sides across the direction must be open
				for(int i=0;i<2;i++) {
					ortho1 = ((i==0?(dir+1):(dir+3))%4);
					if (n[ortho1] == null || 
							(n[ortho1].getItem() == null && n[ortho1].level == 1)) {
						
					} else {
						blocked = true;
					
						break;
					}
				}
				
				if (!blocked) {
					if (dir == 3 || dir == 1) {
						Tile nb1 = getTile(x+0,y-1);
						if (nb1 != null && nb1.effect != null)
							continue;
						
						Tile nb2 = getTile(x+0,y-1-1);
						
						if (nb2 != null && (nb2.getItem() != null || nb2.level != 1))
							continue;
					} else {
						if (dir == 0 || dir == 2) {
							Tile nb1 = getTile(x-1,y+0);
							if (nb1 != null && nb1.effect != null)
								continue;
							
							Tile nb2 = getTile(x-1-1,y+0);
							
							if (nb2 != null && (nb2.getItem() != null || nb2.level != 1))
								continue;
						}
					}
					
					Tile nb = getTile(x+MathUtil.neighborOffsets[dir][0],y+MathUtil.neighborOffsets[dir][1]);
					
					if (nb != null && nb.getItem() != null) {
						Object person  = nb.getOccupant();
						
						if (!(person  instanceof Building2) || ((Building2)person ).mode != 0)
							continue;
					}

					if (nb != null && nb.level == 1)
						continue;
					
					result.addElement(tile);
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Returns {Tile or Board, int[]} entries for every building and open squad whose first value
	 * changed. For a building, h[0] is the change in total cost and h[1] stays 0; for a squad, the
	 * pair is the change in countA and countB. For example, a building whose cost goes from 120 to
	 * 150 yields {tile, {30, 0}}. A squad whose countB changed but whose countA did not is
	 * dropped.
	 */
	public Vector<Object[]> computeBoundsAndRecount(boolean mode) {
		Vector<Object[]> list1 = new Vector<Object[]>();
		
		Object []p;
		
		resetState(false);
		
		for(int i=0;i<buildings.size();i++) {
			Tile tile = buildings.elementAt(i);
			list1.add(new Object[] {tile,new int[] {tile.effect.getTotalCost(),0}});
			// Each effect's cost is recorded before reset and recalculated afterwards, so the
			// difference covers only the relinking done in between.
			tile.effect.reset();
		}
		
		for(int k=0;k<squads.size();k++) {
			Board g = squads.elementAt(k);
			
			if (g.isComplete())
				continue;
			
			list1.add(new Object[]{g,new int[] {g.countA,g.countB}});
			g.snapshot();
		}
		
		for(int i01=0;i01<buildings.size();i01++) {
			Tile tile = buildings.elementAt(i01);
			
			updateRangeLinks(tile);
		} 
		
		// Notification runs over the list in reverse order, after all range links have been
		// rebuilt.
		for(int i=list1.size()-1;i>=0;i--) {
			p = list1.elementAt(i);
			
			if (p [0] instanceof Tile) {
				Tile tile = (Tile)p[0];
				
				tile.effect.notifyNeighbors();
			}
		}
		
		int []h;
		
		for(int i=list1.size()-1;i>=0;i--) {
			p = list1.elementAt(i);
			
			h = (int[])p [1];
			
			if (p [0] instanceof Tile) {
				Tile tile = (Tile)p[0];
				
				
				tile.effect.recalcCost();
				h[0] = tile.effect.getTotalCost()-h[0];
			} else 
			if (p [0] instanceof Board) {
				Board g = (Board)p[0];
				
				g.settle();
				h[0] = g.countA-h[0];
				h[1] = g.countB-h[1];
			}
			
			if (h[0] == 0)
				list1.removeElementAt(i);
		}

		
		return list1;
	}
	

	/**
	 * Sets the content box and copies it to the view box. Mode 1 fits a box around the screen
	 * positions of open level-1 tiles and level-4 connector tiles, then pads it. Mode 0 centres a
	 * screen-sized view on the first squad. In any other mode, the box stays at the MAX_VALUE and
	 * MIN_VALUE starting values.
	 */
	@Override
	public void updateBounds() {
		Tile cell;
		int x,y;

		contentX = Integer.MAX_VALUE;
		contentY = Integer.MAX_VALUE;
		
		contentWidth = Integer.MIN_VALUE;
		contentHeight = Integer.MIN_VALUE;
		
		if (mode == 1) {
		
		for(y=0;y<grid.length;y++) {
			for(x=0;x<grid[y].length;x++) {
				
				cell = grid[y][x];
				boolean i01 = (cell.connector != null && cell.level == 4);
				if (cell.getItem() == null && cell.level == 1 || 
						i01) {
					
				} else {
					continue;
				}
				
				int c = cell.getScreenX();
				int h = cell.getScreenY();
				
				// Each tile contributes its screen x from -60 to +30 and its screen y from -29 to
				// +29. After the extents are turned into sizes, the box moves up 43 and grows by
				// 120 in width and 116 in height.
				if (c-60 < contentX) {
					contentX = c - 60;
				}
				if (h-29 < contentY) {
					contentY = h - 29;
				}
				if (contentWidth < c+30) {
					contentWidth = c+30;
				}
				if (contentHeight < h+29) {
					contentHeight = h+29;
				}
				
				if (c < minCol) {
					minCol = c;
				}
				if (h < minRow) {
					minRow = h;
				}
				if (maxCol < c) {
					maxCol = c;
				}
				if (maxRow < h) {
					maxRow = h;
				}
			}
		}
		
		maxCol -= minCol;
		maxRow -= minRow;
		
		maxCol += 60;
		maxRow += 29;
		
		contentWidth -= contentX;
		contentHeight -= contentY;
		
		contentY -= 43;
		
		contentWidth += 120;
		contentHeight += 116;
		
		} else 
		if (mode == 0) {
			MainScene mv = MainScene.getInstance();
			
			int width = mv.getWidthPercent();
			int height = mv.getHeightPercent();
			
			Board header = squads.elementAt(0);

			int[] pos = header.computeBounds(header.originX,header.originY);
			
			int left = pos[0] + 60;
			int top = pos[1] - 30;
			int boundsWidth = pos[2] - 30;
			int boundsHeight = pos[3] + 15;
			
			// center the view on the first squad
			x = left + boundsWidth/2 - width/2;
			y = top + boundsHeight/2 - height/2;
														
			contentX = x;
			contentY = y+MapScreen.UI_FULL_BACKGROUND_HEIGHT/2;
			contentWidth = width;
			contentHeight = height-MapScreen.UI_FULL_BACKGROUND_HEIGHT;
			
		}

		viewX = contentX;
		viewY = contentY;
		viewWidth = contentWidth;
		viewHeight = contentHeight;
		
		computeTileBounds();
		
		resetBounds();
	}
	
	public void resetSquads() {
		for(int i=0;i<squads.size();i++) {
			Board g = squads.elementAt(i);
			
			g.reset();
		}
	}

	/**
	 * Tears down the first squad and rebuilds it while keeping its progress. It saves the step
	 * index, step count, turn counter, history, the worker type on each unit tile, a copy of
	 * savedCounts, the three stamps, staff roles and variants, shops and buildings. It then
	 * disposes the squad and drops this map's soldiers. When mode is not -1, mode is used as the
	 * stage index to reload the grid. It adds the starting group for facility type num, writes the
	 * saved state into the squad now at index 0, and refreshes.
	 */
	public void rebuildMap(int mode,int num) throws Exception {
		Board g = squads.elementAt(0);
		
		int x = g.stepIndex;
		int end = g.stepCount;
		int d1 = g.turnCounter;
		Vector ps = g.history;
		
		Vector ls = new Vector();
		for(int i=0;i<g.unitTiles.size();i++) {
			ls.addElement(g.unitTiles.elementAt(i).connector.worker.getType());
		}
		
		int[] v = new int[g.savedCounts.length];
		
		System.arraycopy(g.savedCounts, 0, v, 0, v.length);
		
		long vc,nc,count;
		
		count = g.stampA;
		nc = g.stampB;
		vc = g.stampC;
		
		
		Vector items = new Vector();
		
		for(int i=0;i<g.staffList.size();i++) {
			Staff p = g.staffList.elementAt(i);
			
			items.addElement(new Object[]{p.layout,new int[] {p.role,p.variant}});
		}
		
		Vector srecs = new Vector();
		
		for(int i=0;i<g.pieces.size();i++) {
			Shop irec = (Shop)g.pieces.elementAt(i);
			srecs.addElement(irec);
		}
		
		Vector bstates = new Vector();
		
		for(int i=0;i<g.buildings.size();i++) {
			bstates.addElement(g.buildings.elementAt(i));
		}  
 
		g.dispose();
		
		squads.removeElementAt(0);
		
		Soldier sol;
		
		for(int i=Globals.unitLists[1].size()-1;i>=0;i--) {
			sol = (Soldier)Globals.unitLists[1].elementAt(i);
			if (sol.map == this) {
				Globals.unitLists[1].removeElementAt(i);
			}
		}
		
		if (mode != -1) {
			loadStageResource(mode);
		}
		
		addStartingGroup(num);
		
		Tile infantry;
		Equipment rec;
		
		g = squads.elementAt(0);
		
		for(int i=0;i<g.unitTiles.size();i++) {
			infantry = g.unitTiles.elementAt(i);
			
			int t1 = -1; 
			// Unit tiles beyond the saved list, or whose saved type was null, get type -1.
			if (i < ls.size()) {
				rec = (Equipment)ls.elementAt(i);
				
				if (rec != null)
					t1 = rec.typeId;
			} 
			
			infantry.connector.worker.setType(t1);
		}
		
		g.savedCounts = v;
		g.stampA = count;
		g.stampB = nc;
		g.stampC = vc;
		
		
		for(int i=0;i<items.size();i++) {
			Object []p = (Object[])items.elementAt(i);
		
			Unit opt = (Unit)p[0];
			
			int[] h = (int[])p[1];
			
			g.addMember(opt);
			
			Staff layout = g.staffList.elementAt(i);
			
			layout.role = h[0];
			layout.variant = h[1];
		}
		
		Shop i1;
		
		for(int i=0;i<srecs.size();i++) {
			i1 = (Shop)srecs.elementAt(i);
			
			g.pieces.addElement(i1);
			
			// The restored shops are taken out of the stage item pool again, so the pool does not
			// offer them a second time.
			Globals.currentStage.items.removeElement(i1);
		}
		
		Building building;
		
		for(int i=0;i<bstates.size();i++) {
			building = (Building)bstates.elementAt(i);
			
			building.computeIncome(-1);
			
			g.buildings.addElement(building);
		}
		
		g.stepIndex = x;
		g.stepCount = end;
		g.turnCounter = d1;
		g.history = ps;

		refresh();
	}
	
	@Override
	public Tile getTile(int gx,int gy) {
		if (MathUtil.isValidIndex(grid, gx, gy)) {
			return grid[gy][gx];
		} else{
			return null;
		}
	}
	
	
	/**
	 * On each tick, this advances rank on hidden walkable tiles, raises damage on hidden
	 * buildings, animates special tiles and ticks every squad. Once a hidden building's damage
	 * reaches its capacity, its effect mode becomes 1. After the loop, a single recount is passed
	 * to the stage.
	 */
	public void tickTimers() {
		Tile xp;
		Soldier sol;
		boolean left,tmpIsOk;
		
		for(int i01=0;i01<walkableTiles.size();i01++) {
			xp = walkableTiles.elementAt(i01);
			if (xp.visible != 0)
				continue;
			// The modulo sends rank back to 0 at Integer.MAX_VALUE instead of letting it overflow.
			xp.rank = (xp.rank+1)%Integer.MAX_VALUE;
		}
		
		tmpIsOk = false;
		
		for(int i01=0;i01<hiddenBuildings.size();i01++) {
			xp = hiddenBuildings.elementAt(i01);
			
			xp.effect.damage ++;
			
			if (xp.effect.getCapacity() <= xp.effect.damage) {
				xp.effect.mode = 1;
				tmpIsOk = true;
			}
		}
		
		if (tmpIsOk) {
			Globals.currentStage.setEffects(this,computeBoundsAndRecount(true));
		}

		for(int i02=0;i02<specialTiles.size();i02++) {
			xp = specialTiles.elementAt(i02);
			
			// The area covers x from (anchorX - width) to anchorX and y from (anchorY - height) to
			// anchorY, both ends included. For example, an anchor at (10, 10) with width 3 and
			// height 2 covers x 7 to 10 and y 8 to 10.
			int start = xp.getX() - xp.effect.getWidth();
			int d1 = xp.getY() - xp.effect.getHeight();
			int d2 = xp.effect.getWidth();
			int h = xp.effect.getHeight();
			
			left = false;

			// is any player unit standing inside the area?
			for(int i=0;i<Globals.unitLists[1].size();i++) {
				sol = (Soldier)Globals.unitLists[1].elementAt(i);
				
				int []pos = screenToTile(sol.gridX,sol.gridY);
				
				if (start <= pos[0] && d1 <= pos[1] && pos[0] <= start + d2 && pos[1] <= d1 + h) {
					left = true;
					break;
				}
			}
			
			// The variant climbs by one per tick while a unit is inside and drops by one per tick
			// otherwise. It stays between 0 and the last frame of layoutSheet set slotA.
			if (left == true) {
				int end = Globals.layoutSheet.sets[xp.effect.getUnitInfo().slotA].size();
				xp.variant ++;
				if (end-1 < xp.variant) {
					xp.variant = end-1;
				}
			} else {
				xp.variant--;
				if (xp.variant < 0) {
					xp.variant = 0;
				}
			}
		}
		
		for(int i01=0;i01<squads.size();i01++) {
			Board g = squads.elementAt(i01);
			g.tick();
		}
	}
	
	public void collectTiles() {
		for(int i01=0;i01<squads.size();i01++) {
			Board g = squads.elementAt(i01);
			
			g.recalc();
		}
	}
	
	
	/**
	 * Clears every edge graphic, then, unless mode is 0, assigns edges to open level-1 tiles.
	 * Tiles open on all four sides and water tiles get none. A tile gets a straight edge toward
	 * each blocked neighbour, or a corner when two or more neighbours are blocked. A second pass
	 * picks straight-edge frames by parity and adjacent water, then marks open tiles lying between
	 * two edge tiles as inner corners.
	 */
	public void updateTiles() {
		Vector<Tile> blocked = new Vector<Tile>();
		
		Tile c;
		
		for(int y=0;y<grid.length;y++) {
			for(int x=0;x<grid[y].length;x++) {
				c = grid[y][x];
			
				c.frameIndex = 0;
				c.graphicId = -1;
				if (c.level == 1 && c.getItem() == null) {
					blocked.addElement(c);
				}
			}
		}
		
		// In mode 0 edges are only cleared, never computed, so every tile keeps graphicId -1.
		if (mode != 0) {
			// drop tiles whose four neighbours are all open
			for(int i01=blocked.size()-1;i01>=0;i01--) {
				c = blocked.elementAt(i01);
				
				boolean b0 = true;
				
				for(int i=0;i<MathUtil.neighborOffsets.length;i++) {
					Tile tile2 = getTile(c.getX()+MathUtil.neighborOffsets[i][0],c.getY()+MathUtil.neighborOffsets[i][1]);
					if (tile2 == null || tile2.level != 1 || tile2.getItem() != null) {
						b0 = false;
						break;
					}
				}
				
				if (b0) {
					blocked.removeElementAt(i01);
				}
			}
			
			for(int i01=blocked.size()-1;i01>=0;i01--) {
				boolean b0 = blocked.elementAt(i01).isWaterTile();
				
				if (b0)
					blocked.removeElementAt(i01);
			}
			
			for(int i=0;i<blocked.size();i++) {
				boolean []blocked0 = new boolean[] {false,false,false,false};
				
				c = blocked.elementAt(i);
				
				int count;
				
				count = 0;
				
				for(int d=0;d<MathUtil.neighborOffsets.length;d++) {
					int x1 = c.getX() + MathUtil.neighborOffsets[d][0];
					int y1 = c.getY() + MathUtil.neighborOffsets[d][1];
					
					Tile cell = getTile(x1,y1);
					
					Tile water = null;
					if (d == 2) {
						water = getTile(x1,y1+1);
					}
					if (d == 1) {
						water = getTile(x1+1,y1);
					}
					
					// A side counts as blocked when the neighbour is off the grid, not level 1, or
					// holds an item. It does not count when a water tile lies next to that
					// neighbour: below it for direction 2, to its right for direction 1.
					if ((water == null || !water.isWaterTile()) &&
							(cell == null || cell.level != 1 || cell.getItem() != null)) {
						// With one open side, graphicId holds that direction. With several, it holds
						// the last one, which is then overwritten by the corner case below.
						c.graphicId = d;
						blocked0[d] = true;
						count++;
					}
				}
				
				boolean diffUp = blocked0[0];
				boolean diffRight = blocked0[1];
				boolean diffDown = blocked0[2];
				boolean diffLeft = blocked0[3];
				
				
				// Two or more open sides make a corner (graphicId 4). The shape is picked from the
				// first matching pair: up-left 0, up-right 1, down-right 2, down-left 3.
				if (2 <= count) {
					c.graphicId = 4;
					if (diffUp && diffLeft) {
						c.frameIndex = 0;
					} else
					if (diffUp && diffRight) {
						c.frameIndex = 1;
					} else
					if (diffDown && diffRight) {
						c.frameIndex = 2;
					} else
					if (diffDown && diffLeft) {
						c.frameIndex = 3;
					}
				}
				
			}

			blocked = new Vector<Tile>();
			for(int y=0;y<grid.length;y++) {
				for(int x=0;x<grid[y].length;x++) {
					c = grid[y][x];
					
					if (c.graphicId != -1) {
						// Straight edges alternate frames by parity: 0 on even x or y, 2 on odd.
						// They add 1 when the previous tile is water and become 4 when the next
						// tile is water. For example, graphicId 2 at x=3 gives 2, becomes 3 with
						// water at x-1, and becomes 4 with water at x+1.
						if (c.graphicId == 2) {
							c.frameIndex = (x%2 == 0 ? 0 : 2);
							Tile cp = getTile(x-1,y);
							if (cp != null && cp.isWaterTile())
								c.frameIndex = c.frameIndex+1;
							
							if ((cp = getTile(x+1,y)) != null && cp.isWaterTile())
								c.frameIndex = 4;
						} else
						if (c.graphicId == 1) {
							c.frameIndex = (y%2 == 0 ? 0 : 2);
							Tile cp = getTile(x,y-1);
							if (cp != null && cp.isWaterTile())
								c.frameIndex = c.frameIndex+1;
							
							if ((cp = getTile(x,y+1)) != null && cp.isWaterTile())
								c.frameIndex = 4;
						}
						continue;
					}
					
					if (c.level == 1 && c.getItem() == null) {
						
					} else {
						continue;
					}

					
					boolean []blocked0 = new boolean[] {false,false,false,false};
					
					int count;

					count = 0;
					
					for(int d=0;d<blocked0.length;d++) {
						Tile cp = getTile(x+MathUtil.neighborOffsets[d][0],y+MathUtil.neighborOffsets[d][1]);
						// frameIndex < 4 excludes inner corners already set during this pass
						// (frames 4 to 7) and edges next to water (frame 4).
						blocked0[d] = 
								cp != null && cp.graphicId != -1 && cp.frameIndex < 4;
						
						// count is incremented for every direction, so the diagonal test below
						// runs for every open tile that has no edge.
						count++;
					}

					if (2 <= count) {
						boolean []blocked1 = new boolean[] {false,false,false,false};
						for(int d=0;d<blocked1.length;d++) {
							Tile cp1 = getTile(x+MathUtil.diagonalOffsets[d][0],y+MathUtil.diagonalOffsets[d][1]);
							if (cp1 == null || cp1.getItem() != null || cp1.level != 1) {
								blocked1[d] = true;
							}
						}
						
						boolean diffUp = blocked0[0];
						boolean diffRight = blocked0[1];
						boolean diffDown = blocked0[2];
						boolean diffLeft = blocked0[3];
						
						// An inner corner needs two adjacent edge neighbours plus a blocked tile
						// on the diagonal between them. In test order, the pairs give frames 5 (up
						// and right), 6 (right and down), 7 (left and down) and 4 (left and up).
						if (diffUp && diffRight && blocked1[0]) {
							c.graphicId = 4;
							c.frameIndex = 5;
						} else
						if (diffRight && diffDown && blocked1[1]) {
							c.graphicId = 4;
							c.frameIndex = 6;
						} else
						if (diffLeft && diffDown && blocked1[2]) {
							c.graphicId = 4;
							c.frameIndex = 7;
						} else
						if (diffLeft && diffUp && blocked1[3]) {
							c.graphicId = 4;
							c.frameIndex = 4;
						}
					}
				}
			}
		}
	}


	public Vector<Board> getFlaggedSquads() {
		Vector<Board> res = new Vector<Board>();
		
		for(int i=0;i<squads.size();i++) {
			Board g = squads.elementAt(i);
			
			if (g.isFlagged()) {
				res.addElement(g);
			}
		}
		
		return res;
	}

	/**
	 * Returns level-4 tiles with no item and no connector that have a level-2 neighbour in
	 * direction 3 or direction 1.
	 */
	public Vector<Tile> findDeepTiles() {
		Vector<Tile> res = new Vector<Tile>();
		
		Tile c;
		
		for(int y=0;y<grid.length;y++) {
			for(int x=0;x<grid[y].length;x++) {
				c = grid[y][x];
				
				if (c.getItem() != null)
					continue;
				
				if (c.level != 4)
					continue;
				
				res.addElement(c);
			}
		}
		
		int []arr = {3,1};
		boolean result;
		
		for(int i01=res.size()-1;i01>=0;i01--) {
			c = res.elementAt(i01);
			
			result = false;
			for(int i=0;i<arr.length;i++) {
				int x1 = c.getX()+MathUtil.neighborOffsets[arr[i]][0];
				int y1 = c.getY()+MathUtil.neighborOffsets[arr[i]][1];
				if (MathUtil.isValidIndex(grid, x1, y1) && grid[y1][x1].level == 2) {
					result = true;
					break;
				}
			}
			
			if (!result) {
				res.removeElementAt(i01);
			}
		}

		for(int i01=res.size()-1;i01>=0;i01--) {
			c = res.elementAt(i01);
			
			if (c.connector != null)
				res.removeElementAt(i01);
		}
		
		return res;
	}
	

	/**
	 * Places the effects collected by loadState now that every tile exists, then has each squad
	 * apply its effects. The first loop does nothing when pendingEffects is still null.
	 */
	public void applyPendingEffects() {
		int i;
		for(i=0;pendingEffects != null && i<pendingEffects.size();i++) {
			GameUnit p = pendingEffects.elementAt(i);
			p.placeOn(this);
		}
		
		for(i=0;i<squads.size();i++) {
			Board g = squads.elementAt(i);
			g.applyEffects();
		}
	}
}
