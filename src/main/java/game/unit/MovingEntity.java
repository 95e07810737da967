/*
 * Drives a map unit through queued int-array commands. The queue* methods append them with
 * addMove, and processQueue executes the one enterScriptMode returns, removing moveHistory's head
 * when that command finishes. computeRoute converts a smoothed pathfinder result into such
 * commands, and processMove does the per-tick timer and frame upkeep. readState and writeState add
 * this class's fields after the parent's, in one fixed order.
 */
package game.unit;

import base.util.MathUtil;
import game.map.Skill;
import game.map.TileMap;
import game.map.WorldMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.ui.Graphics;
import ralrarex.android.util.Streams;

public abstract class MovingEntity extends MotionActor {

	/**
	 * The world map this actor is placed on.
	 */
	public WorldMap map;

	public int cooldown;
	public int phase2;

	public int state;

	public int facing2;

	protected int offsetX;
	protected int offsetY;

	public boolean selected=false;

	public Vector queue=null;
	public int speed=1;
	public byte blocked=0;
	public int baseTick;

	public int targetId=-1;

	public int frame=0;
	protected int moveCounter=0;
	protected int frameBase=0;

	public byte priority=1;
	public int effect=-1;
	public int effectTimer;
	public int effectLength;
	public int pathTo(float f, float y0) {
		return directionBetween(gridX,gridY,(int)f,(int)y0);
	}
	/**
	 * getScreenPos, getCellPos and computeRoute return these same arrays on every call, so a
	 * caller that keeps a result must copy it before the next call overwrites it.
	 */
	private int[] screenBuf=new int[2];
	private int[] cellBuf=new int[2];
	protected int[] tileBuf=new int[2];
	protected boolean paused=false;
	protected int waitCount=0;
	private int[] routeBuf=new int[2];

	abstract public void update();

	/**
	 * Thins a waypoint list in place, starting from the truncated current position: a point whose
	 * outgoing segment turns back against its incoming one is removed, and the same index is then
	 * checked against its new neighbour.
	 */
	public void smoothPath(Vector path) {
		boolean again=false;
		for (int rep = 0; rep < 3; rep++) {
			int x1=(int)posX;
			int y1=(int)posY;
			for (int i1 = 0; i1 < path.size(); i1++) {
				int[] p1=(int[]) path.elementAt(i1);
				int[] cell=map.screenToTile(x1,y1);
				int x12=cell[0];
				int y12=cell[1];
				if (i1+1<path.size()) {
					int[] p2=(int[]) path.elementAt(i1+1);
					int dx1=p1[0]-x1, dy1=p1[1]-y1;
					int dx2=p2[0]-p1[0], dy2=p2[1]-p1[1];
					// Both segment vectors are skewed into another axis frame before the sign
					// test; e.g. from (0,0) via (10,0) to (0,0) gives (5,-2) and (-5,2), whose dot
					// product -29 drops (10,0).
					int cx=(dy1*2+dx1)/2;
					int cy=(dy1-dx1/2)/2;
					int cx2=(dy2*2+dx2)/2;
					int cy2=(dy2-dx2/2)/2;
					float rsum=ralrarex.android.collision.CollisionUtil.dotProduct(cx,cy,cx2,cy2);
					if (rsum<0.0f) {
						// the next segment turns back against this one: drop the point
						path.removeElementAt(i1);
						i1--;
						again=true;
						continue;
					}
				}
				// move to test the next sample
				x1=p1[0];
				y1=p1[1];
			}
			// The loop stops after a pass only if no point has been removed in any pass so far;
			// otherwise it runs all three passes.
			if (again==false) {
				break;
			}
		}
		if (path.size()>0) {
			int[] p1=(int[]) path.firstElement();
			if (p1[0]==(int)posX&&p1[1]==(int)posY) {
				path.removeElementAt(0);
			}
		}
	}

	public abstract void applyTile(TileMap skin, int x, int y, int z);

	protected abstract int getRange();

	public void setFrame(int type, int frame2) {
		targetId=type;
		frame=frame2;
	}

	public void queueWait(int x, int y, int delay) {
		addMove(new int[]{
			0, x, y, delay
		});
	}

	/**
	 * Queues at most two type-0 moves: one to the intermediate point from game.resolveStep unless
	 * it is the start, then one to the end unless the intermediate point already is the end.
	 */
	public void moveSegment(int fromX, int fromY, int toX, int toY, int steps, boolean climb) {
		int[] mid;
		mid=game.resolveStep(fromX,fromY,toX,toY,climb);
		if (mid[0]!=fromX||mid[1]!=fromY) {
			queueWait(mid[0],mid[1],steps);
		}
		if (mid[0]!=toX||mid[1]!=toY) {
			queueWait(toX,toY,steps);
		}
	}

	public boolean reachedWithin(float x, float y, float maxDistance) {
		return moveTowards(x,y,getDefaultSpeed());
	}

	public boolean isActive() {
		return flag!=0;
	}

	/**
	 * The effect lasts for ticks calls of processMove: with ticks=3 the timer reaches 1, 2, 3 and
	 * the third call clears it; with 0 it clears on the first call.
	 */
	public void showOverlay(int icon, int ticks) {
		effect=icon;
		effectTimer=0;
		effectLength=ticks;
	}

	public void setMap(WorldMap map2) {
		map=map2;
	}

	public abstract void readExtra(InputStream in0) throws IOException;

	public abstract void writeExtra(OutputStream out) throws IOException;

	@Override
	public void readState(InputStream in0) throws IOException {
		super.readState(in0);
		baseTick=Streams.readInt(in0);
		phase2=Streams.readInt(in0);
		cooldown=Streams.readInt(in0);
		state=Streams.readInt(in0);
		speed=Streams.readInt(in0);
		facing2=Streams.readInt(in0);
		blocked=Streams.readByte(in0);
		targetId=Streams.readInt(in0);
		frame=Streams.readInt(in0);
	}

	@Override
	public void writeState(OutputStream out) throws IOException {
		super.writeState(out);
		Streams.writeInt(out,baseTick);
		Streams.writeInt(out,phase2);
		Streams.writeInt(out,cooldown);
		Streams.writeInt(out,state);
		Streams.writeInt(out,speed);
		Streams.writeInt(out,facing2);
		Streams.writeByte(out,blocked);
		Streams.writeInt(out,targetId);
		Streams.writeInt(out,frame);
	}

	public void queueWaypoint(int[] chunkSize) {
		addMove(new int[]{
			2, chunkSize[0], chunkSize[1], 0, 0
		});
	}

	public void queueWaypointAt(int[] chunkSize, int delay) {
		reachedWithin((float)chunkSize[0],(float)chunkSize[1],delay);
	}

	/**
	 * Plans a path with TileMap.findPath from the truncated position to (xright, ybottom), smooths
	 * it and queues one move per waypoint with area as its step value; returns routeBuf holding
	 * the last waypoint, or its earlier contents when the path is empty.
	 */
	public int[] computeRoute(int xright, int ybottom, int area, int size) {
		Vector list;
		int[] mid;
		int mx, my;
		// Already at the target: nothing is queued and the returned point is ten units below it.
		if ((int)posX==xright&&((int)posY==ybottom||(int)posY==ybottom+0)) {
			routeBuf[0]=xright;
			routeBuf[1]=ybottom+10;
			return routeBuf;
		}
		list=TileMap.findPath(map,getRange(),(int)posX,(int)posY,xright,ybottom,facing,size,0,0);
		smoothPath(list);
		mx=(int)posX;
		my=(int)posY;
		for (int i = 0; i < list.size(); i++) {
			mid=(int[]) list.elementAt(i);
			int dx=mid[0]-mx;
			int dy=mid[1]-my;
			// steps close to the isometric diagonal are queued with queueWait, the rest with queueMoveTo
			int ratio=(Math.abs(dx/2)-Math.abs(dy));
			if (Math.abs(ratio)<=4) {
				queueWait(mid[0],mid[1],area);
			} else {
				queueMoveTo(mid[0],mid[1],area);
			}
			mx=routeBuf[0]=mid[0];
			my=routeBuf[1]=mid[1];
		}
		return routeBuf;
	}

	/**
	 * Returns 1 when the command finished and moveHistory's head was removed, 0 when it must be
	 * called again, 2 while a type-8 command still has repeats, and 3 for type 6, which is never
	 * removed here; unhandled types return 0.
	 */
	public int processQueue(int ticks) {
		int[] data=enterScriptMode();
		switch(data[0]) {
			case 0: {
				if (reachedWithin(data[1],data[2],data[3])) {
					moveHistory.removeElementAt(0);
					return 1;
				}
				break;
			}
			case 1: {
				boolean climb;
				climb=(data[4]==1);
				// -1, as queueMoveTo stores it, derives climbing from the current facing: only
				// facings 1 and 3 climb.
				if (data[4]==-1) {
					climb=(facing==3||facing==1);
				}
				moveSegment((int)posX,(int)posY,data[1],data[2],data[3],climb);
				moveHistory.removeElementAt(0);
				return 1;
			}
			case 2: {
				computeRoute(data[1],data[2],data[3],data[4]);
				moveHistory.removeElementAt(0);
				return 1;
			}
			// A half-turn goes through a side facing with a pause: from facing 0 to 2 the first
			// call sets facing 1 and data[2]=1, the next counts that down, and the third sets
			// facing 2 and finishes.
			case 4: {
				if (data[2]>0) {
					data[2]--;
					return 0;
				}
				if (Math.abs(facing-data[1])==2) {
					if (facing==0||facing==2) {
						facing=1;
					} else {
						facing=2;
					}
					data[2]=1;
					return 0;
				}
				facing=data[1];
				moveHistory.removeElementAt(0);
				return 1;
			}
			case 5: {
				if (data[2]==1) {
					setDirection(data[1]);
				} else {
					state=data[1];
				}
				if (moveHistory.size()>0) {
					moveHistory.removeElementAt(0);
				}
				return 1;
			}
			case 6: {
				return 3;
			}
			case 7: {
				if (data[2]==1) {
					mode=0;
				}
				data[1]--;
				if (data[1]<=0) {
					moveHistory.removeElementAt(0);
					return 1;
				}
				break;
			}
			case 8: {
				currentIndex=data[1];
				mode=++data[2];
				data[3]--;
				if (data[3]<=0) {
					moveHistory.removeElementAt(0);
					return 1;
				}
				return 2;
			}
			case 9: {
				setTargetSimple(data[1],data[2]);
				moveHistory.removeElementAt(0);
				return 1;
			}
			case 10: {
				flag=(byte)data[1];
				moveHistory.removeElementAt(0);
				return 1;
			}
			case 11: {
				// data[4] holds a radius in hundredths: 250 gives 2 + 0.50 = 2.5, compared squared
				// against the squared distance.
				float dx2=data[4]/100+(data[4]%100)/100.0f;
				if ((MathUtil.distanceSquared(data[1],data[2],(int)posX,(int)posY)<=dx2*dx2)
					||reachedWithin(data[1],data[2],data[3])) {
					velocityX=0.0f;
					velocityY=0.0f;
					moveHistory.removeElementAt(0);
					return 1;
				}
				break;
			}
		}
		return 0;
	}

	public abstract void draw(Graphics g, int scrollX, int scrollY);

	public abstract void drawOverlay(Graphics g, int scrollX, int scrollY);

	public void queueLook(int i, int j) {
		addMove(new int[]{
			2, i, j, 0, 0
		});
	}

	/**
	 * Maps a grid offset to a facing 0-3 by comparing two skewed axes: (10,0) gives 10 and -5, so
	 * facing 1; (-10,5) gives 0 and 10, so facing 2; ties and a dominant negative scal2 give 0.
	 */
	public int directionBetween(int fromX, int fromY, int toX, int toY) {
		int mode=0;
		int dx=toX-fromX;
		int dy=toY-fromY;
		int scal1=dx+((dy*30)/15);
		int scal2=dy-((dx*15)/30);
		float abs1=scal1>=0?scal1:-scal1;
		float abs2=scal2>=0?scal2:-scal2;
		if (abs1>abs2) {
			mode=scal1<0?3:1;
		} else if (abs1<abs2) {
			if (scal2>=0) {
				mode=2;
			}
		}
		return mode;
	}

	/**
	 * Returns 1 with no map and changes nothing else, 2 when checkCollision fails, otherwise 0.
	 */
	public int processMove(int ticks) {
		int result=0;
		if (map==null) {
			result=1;
		} else {
			moveCounter=(moveCounter+1)%Integer.MAX_VALUE;
			if (cooldown>0) {
				cooldown--;
			}
			if (effect!=-1&&++effectTimer>=effectLength) {
				effect=-1;
			}
			// With setFrame(t, 2), targetId survives two calls and is reset on the third, when
			// frame would go to -1.
			frame--;
			if (frame<0) {
				frame=0;
				targetId=-1;
			}
			currentIndex=-1;
			offsetX=0;
			offsetY=0;
			if (!checkCollision(ticks)) {
				result=2;
			}
		}
		return result;
	}

	public void queueHalt() {
		addMove(new int[]{
			6
		});
	}

	public void queueMoveTo(int i, int j, int k) {
		addMove(new int[]{
			1, i, j, k, -1
		});
	}

	public void queueDelay(int i) {
		addMove(new int[]{
			4, i, 0
		});
	}

	public int[] getScreenPos() {
		screenBuf[0]=gridX+offsetX;
		screenBuf[1]=gridY+offsetY;
		return screenBuf;
	}

	public void setDirection(int dir) {
		isIdle();
		mode=0;
		state=dir;
		facing2=0;
	}

	public int[] getCellPos() {
		getScreenPos();
		int xpos=moveCount/4096;
		getTileUnder();
		getCurrentMove();
		cellBuf[0]=xpos;
		cellBuf[1]=0;
		return cellBuf;
	}

	/**
	 * Tiles are indexed row first, [y][x]; a point outside the grid yields null.
	 */
	public Skill getTileUnder() {
		int[] point=map.pixelToTile(posX,posY);
		Skill[][] t0=map.getTiles();
		if (MathUtil.isValidIndex(t0,point[0],point[1])) {
			return t0[point[1]][point[0]];
		}
		return null;
	}

	/**
	 * Facing is chosen from the velocity before it is applied; the velocity is then consumed, so
	 * each velocity set moves the unit once.
	 */
	public boolean applyMotion() {
		facing=chooseDirection(facing,velocityX,velocityY,getDefaultSpeed(),map);
		posX+=velocityX;
		posY+=velocityY;
		velocityX=0.0f;
		velocityY=0.0f;
		return true;
	}

	/**
	 * Takes shared counter 9 as this entity's baseTick, then advances the counter, wrapping below
	 * Integer.MAX_VALUE, until no entity in any list has the new value as its baseTick.
	 */
	protected void assignBaseTick() {
		initDefaults();
		baseTick=game.runtimeData.counters[9];
		// advance the shared counter until no entity uses the new value as its base tick
		boolean unique;
		do {
			game.runtimeData.counters[9]=(game.runtimeData.counters[9]+1)%Integer.MAX_VALUE;
			unique=true;
			for (int i = 0; i < game.entityLists.length; i++) {
				for (int j = 0; j < game.entityLists[i].size() && unique; j++) {
					if (game.entityLists[i].elementAt(j).baseTick==game.runtimeData.counters[9]) {
						unique=false;
					}
				}
			}
		} while (!unique);
	}

	public boolean isIdle() {
		if (flag==0) {
			return false;
		}
		if (cooldown>0) {
			return false;
		}
		return true;
	}
	
	@Override
	public float getDefaultSpeed() {
		return 2.23f;
	}
}
