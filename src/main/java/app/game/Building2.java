/*
 * Describes a building type whose fixed definition is read field by field in load, while nine
 * per-save values (valueA to valueH plus pending) travel through readExtra and writeExtra after
 * the Resource state. reset seeds those values from the definition's start fields, and clampValues
 * caps them at the definition's limits after loading. Eight upgrade tracks, numbered 0 to 7, are
 * reached through getTier, upgrade, canUpgrade and upgradeCost, each mapping a track number to one
 * current value, its start field and its limit. Drawing picks a sprite sheet by area and a frame
 * by slot number.
 */
package app.game;

import app.game2.GameManager;
import base.util.DataReader;
import base.util.MathUtil;
import game.map.Tile;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.util.Streams;

public class Building2 extends Resource {
	/**
	 * Shared by every instance: getTier fills and returns this same array, so a caller must read
	 * it before the next getTier call on any building.
	 */
	private static int[] tierBuffer=new int[4];
	private static int[] spareBuffer=new int[4];
	/**
	 * Five labels indexed by valueE in getLowName; values outside the array fall back to the first
	 * label.
	 */
	public static final String[] SPEED_LABELS={"快","略快","普通","略慢","慢"};
	/**
	 * Five labels indexed by valueH in getRatingName, with the same fallback to the first label.
	 */
	public static final String[] LEVEL_LABELS={"低","略低","普通","略高","高"};
	public String text="";
	public int mode;
	public int area;
	public int slotA;
	public int slotB;
	public int slotC;
	public int slotD;
	public int power;
	public int capacity;
	public byte flagA;
	public int level;
	public byte flagB;
	public int kind;
	public int cost;
	public int cap;
	public int base;
	public int earned;
	public int upkeep;
	public int speed;
	public int maxSpeed;
	private int typeA;
	public int maxCost;
	private int typeB;
	private int limitB;
	private int typeC;
	private int limitC;
	public int baseCost;
	public int maxLevel;
	public int lowCost;
	public int lowMax;
	public int highCost;
	public int highMax;
	public int rating;
	public int ratingMax;
	public int ratingMin;
	public int ratingCap;
	public int[] slots;
	public int[] slotBonus;
	public String label;
	public int valueA;
	public int valueB;
	public int valueC;
	public int valueD;
	public int pending;
	public int valueE;
	public int valueF;
	public int valueG;
	public int valueH;
	
	@Override
	public String getName() {
		return text;
	}
	@Override
	public void load(DataReader rf) {
		// Fields are read in the exact order of the data file, so moving or adding a read shifts
		// every later field; typeA, typeB and typeC come from single bytes while their limits are
		// ints.
		typeId=rf.readInt();
		text =rf.readString();
		mode=rf.readInt();
		area=rf.readInt();
		slotA=rf.readInt();
		slotB=rf.readInt();
		slotC=rf.readInt();
		slotD=rf.readInt();
		power=rf.readInt();
		capacity=rf.readInt();
		flagA=rf.readByte();
		level=rf.readInt();
		flagB=rf.readByte();

		kind=rf.readInt();
		cost=rf.readInt();
		cap=rf.readInt();
		base=rf.readInt();
		earned=rf.readInt();
		upkeep=rf.readInt();
		speed=rf.readInt();
		maxSpeed=rf.readInt();
		typeA=rf.readByte();
		maxCost=rf.readInt();
		typeB=rf.readByte();
		limitB=rf.readInt();
		typeC=rf.readByte();
		limitC=rf.readInt();
		baseCost=rf.readInt();
		maxLevel=rf.readInt();
		lowCost=rf.readInt();
		lowMax=rf.readInt();
		highCost=rf.readInt();
		highMax=rf.readInt();
		rating=rf.readInt();
		ratingMax=rf.readInt();
		ratingMin=rf.readInt();
		ratingCap=rf.readInt();
		slots=rf.readIntArray();
		slotBonus=rf.readIntArray();
		label=rf.readString();
	}
	

	
	@Override
	public void readExtra(InputStream in) throws IOException {
		// The Resource state comes first, matching writeExtra, so the nine values below must stay
		// in the same order in both methods.
		super.readExtra(in);
		valueA=Streams.readInt(in);
		valueB=Streams.readInt(in);
		valueC=Streams.readInt(in);
		valueD=Streams.readInt(in);
		pending=Streams.readInt(in);
		valueE=Streams.readInt(in);
		valueF=Streams.readInt(in);
		valueG=Streams.readInt(in);
		valueH=Streams.readInt(in);
		// Saved values above the definition's current limits are cut down here, so a definition
		// that lowered a limit still yields in-range tracks.
		clampValues();
	}

	@Override
	public void writeExtra(OutputStream out) throws IOException {
		super.writeExtra(out);
		Streams.writeInt(out,valueA);
		Streams.writeInt(out,valueB);
		Streams.writeInt(out,valueC);
		Streams.writeInt(out,valueD);
		Streams.writeInt(out,pending);
		Streams.writeInt(out,valueE);
		Streams.writeInt(out,valueF);
		Streams.writeInt(out,valueG);
		Streams.writeInt(out,valueH);
	}
	public void writeLevel(OutputStream out, int n) throws IOException {
		// Mode 5 always writes 0; otherwise the written value is the clamped progress plus n, for
		// example progress 40 and n 5 give 45.
		if(mode==5){
			Streams.writeInt(out,0);
		}else{
		  Streams.writeInt(out,getProgress()+n);
		}
	}
	@Override
	public void draw(Graphics g, float x, float y) {
		
	}
	public void drawByte(Graphics g,int x,int y,byte index,int length){
		// getSlot returns -1 for indices outside 0..3, in which case nothing is drawn.
		int cs=getSlot(index);
		if(cs!=-1)
	    Tile.drawTiles(g,x,y,getScreen(),cs,length);
	}
	public void drawIndexed(Graphics g,int x,int y,int index){
	int cs=getSlot(index);
	if(cs!=-1)
    drawSlot(g,x,y,cs,0);
}
	
	// draws slot 1 centred in the given rectangle
	@Override
	public void drawRect(Graphics g, int x, int y, int width, int height) {
		// Centring uses the frame bounds {x, y, width, height}: with width 100 and a frame 40 wide
		// at bounds x 4, dx becomes x - 4 + 30; the halving is integer division done before the
		// float add.
		int cs=getSlot(1);
		SpriteSheet sr=getScreen();
		Image[] ra=sr.images;
		int[] c=sr.frames[cs].getBounds();
		float dx=x;
		float dy=y;
		dx-=c[0];
		dx+=0+(width-c[2])/2;
		dy-=c[1];
		dy+=(height-c[3])/2;
		sr.draw(g,dx,dy,cs
				);
	}
	@Override
	public void readAdvance(InputStream in) throws IOException {
		int a=Streams.readInt(in);
		// The int is always consumed so the stream stays aligned, but only buildings with flagB 1
		// apply it to the counter.
		if(flagB==1)advance(a);
	}
	
	public void drawAt2(Graphics g,int x,int y){
		drawSlot(g, x, y, this.slotA,0);
	}
	private void drawSlot(Graphics g,int x,int y,int index,int length){
	   SpriteSheet sr=getScreen();
	   // Frames carrying flag 2 are shifted 60 pixels right in both drawing paths.
	   int xo=sr.frames[index].hasFlag(2)?60:0;
		// Sheets for area 0 are drawn part by part so per-part flips apply; other sheets draw the
		// whole frame in one call.
		if(usesScreen()){
			  int[][] pq=sr.frames[index].getParts(length);
			  for(int i=0;i<pq.length;i++){
				int[] s=pq[i];
		  // Parts with a negative image index are skipped, and image index 200 is drawn without
		  // applying the flip flags.
		  if (s[1]>=0){
			  if(s[1]==200){
				 g.drawRegion(sr.images[s[1]], x + xo + (s[6]), y + (s[7]), s[2], s[3], s[4],s[5]); 
			  }else{
					  // parts 8 and 9 hold the horizontal and vertical flip flags
					  int flip=s[8]+s[9]*2;
					  // The flip is reset to 0 after each flipped part so it does not carry into
					  // later draws on the same Graphics.
					  if(flip!=0)g.setFlip(flip);
						 g.drawRegion(sr.images[s[1]], x + xo + (s[6]), y + (s[7]), s[2], s[3], s[4],s[5]);
					  if(flip!=0)g.setFlip(0);
		             }}}}
		       else{
			     sr.draw(g,x+xo,y, index);
		           }
	}

	@Override
	public void reset() {
		// Resource.reset sets unlocked to 0 and stage to 3 when level is positive; the lines below
		// override that so buildings start unlocked at stage 0, while the counter keeps the
		// advance by level made there.
		super.reset();
		unlocked=1;
		stage=0;
		bonus=0;
		score=0;
		// Each track's current value starts at its start field, the same pairs getTier reports,
		// and pending spend is cleared.
		valueA = this.speed;
		valueB = this.typeA;
		valueC = this.typeB;
		valueD = this.typeC;
		valueE = this.baseCost;
		pending = 0;
		valueF = this.lowCost;
		valueH =this.rating;
		valueG = this.highCost;
		
	}
	@Override
	public int getMax() {
		// Caps the shared counter, so advance and setProgress clamp it to 0..99.
		return 99;
	}
	@Override
	public int getLimit(){
		return level;
	}
	// returns {current, start, required, cost factor} for the given tier in a shared buffer
	public int[] getTier(int t) {
		// Track to fields: 0 typeA/maxCost, 1 typeB/limitB, 2 typeC/limitC, 3 lowCost/lowMax, 4
		// speed/maxSpeed, 5 baseCost/maxLevel, 6 rating/ratingMax, 7 highCost/highMax; a track
		// outside 0..7 leaves the buffer as the previous call set it.
		if(t==0){
			tierBuffer[0]=this.valueB;
		tierBuffer[1]=this.typeA;
		tierBuffer[2]=this.maxCost;
		tierBuffer[3]=15;
		}else{
		if(t==1){
			tierBuffer[0]=this.valueC;
		tierBuffer[1]=this.typeB;
		tierBuffer[2]=this.limitB;
		tierBuffer[3]=5;
		}
		else{
			if(t==2){ 
				tierBuffer[0]=this.valueD;
		tierBuffer[1]=this.typeC;
		tierBuffer[2]=this.limitC;
		tierBuffer[3]=5;
			}
			else{
				if(t==3){
					tierBuffer[0]=this.valueF;
					tierBuffer[1]=this.lowCost;
					tierBuffer[2]=this.lowMax;
					tierBuffer[3]=2;
				}
				else{
					if(t==4){
						tierBuffer[0]=this.valueA;
						tierBuffer[1]=this.speed;
						tierBuffer[2]=this.maxSpeed;
						tierBuffer[3]=2;
					}else{
						if(t==5){
							tierBuffer[0]=this.valueE;
							tierBuffer[1]=this.baseCost;
							tierBuffer[2]=this.maxLevel;
							tierBuffer[3]=4;
						}else{
							if(t==6){
					tierBuffer[0]=this.valueH;
					tierBuffer[1]=this.rating;
					tierBuffer[2]=this.ratingMax;
					tierBuffer[3]=2;
						}
				 else{
					if(t==7){
						tierBuffer[0]=this.valueG;
						tierBuffer[1]=this.highCost;
						tierBuffer[2]=this.highMax;
						tierBuffer[3]=1;
						}
				    }
				}
			}
		}}}}
		return tierBuffer;
	}

	
	public void upgrade(int t) {
		// Every track adds 25 to pending except track 0 (200) and track 3 (0); an unknown track
		// still adds 25 without changing any value. Tracks 3 and 7 step by 10 and 5, the others by
		// 1, each passed through GameManager.min with its limit.
		int cost=25;
		if(t==0){this.valueB=GameManager.min(this.valueB+1,this.maxCost);cost=200;}
		else if(t==1){this.valueC=GameManager.min(this.valueC+1,this.limitB);}
		else if(t==2){this.valueD=GameManager.min(this.valueD+1,this.limitC);}
		else if(t==3){this.valueF=GameManager.min(this.valueF+10,this.lowMax);cost=0;}
		else if(t==4){this.valueA=GameManager.min(this.valueA+1,this.maxSpeed);}
		else if(t==5){this.valueE=GameManager.min(this.valueE+1,this.maxLevel);}
		else if(t==6){this.valueH=GameManager.min(this.valueH+1,this.ratingMax);}
		else if(t==7){this.valueG=GameManager.min(this.valueG+5,this.highMax);}
		this.pending+=cost;
	}
	public int getTotal(){
		// pending collects upgrade spend since the last reset, so the total is the loaded earned
		// value plus that spend.
		return this.earned+this.pending;
	}
	public boolean canUpgrade(int t){
		 boolean r=true;
		int[] r2=this.getTier(t);
		// Tracks 5 and 6 accept a current value of 0 while the others need it positive; in both
		// cases the result is true only when the current value is at least the limit in slot 2.
		if(t==5||t==6){
			if(r2[0]<0)r=false;
			if(r2[2]>r2[0]) r=false;
		}else{
			if(r2[0]<=0)r=false;
        	if(r2[2]>r2[0]) r=false;
			 }
		return r;
	}
	
	public int upgradeCost(int t){
		int r=0;
		// A cost is computed only when canUpgrade is false, else 0. Example: track 0 with current
		// 3, start 1 and limit 5 fails canUpgrade and costs (3-1+1)*15 = 45; track 3 with current
		// 30 and start 10 gives (1+20/10)*2 = 6.
		if(!canUpgrade(t)){
			int[] r2=this.getTier(t);
			if(t==5||t==6){
				if(r2[0]<0)r=0;
				else
					r=r2[0]-r2[1]+1;
			}else{
				if(r2[0]<=0)r=0;
				else if(t==3)r=1+(r2[0]-r2[1])/10;
				else if(t==7)r=1+(r2[0]-r2[1])/5;
	        	else
					r=r2[0]-r2[1]+1;
				 }
			int req=r2[3];
			r*=req;
		}
		return r;
	}
	public int getSlot(int n){
		int r=-1;
		// Slot numbers map 1 to slotA, 2 to slotB, 3 to slotC and 0 to slotD.
		if(n==1)r= this.slotA;
		else if(n==2)r= this.slotB;
		else if(n==3)r= this.slotC;
		else if(n==0)r= this.slotD;
		else r=-1;
		return r;
	}
	public SpriteSheet getScreen(){
		// area 0 selects the primary sheet; every other area value selects the secondary one.
		return area==0?game.primarySprites:game.secondarySprites;
	}
	public boolean usesScreen(){
		return area==0;
	}
	public boolean isActive(){
		return area==1&&mode!=5;
	}
	public boolean isFlagged() {
		return flagA==1;
	}
	public boolean hasSlot(){boolean r=false;
		// slotA is never checked; slots 2, 3 and 0 are checked only for indices below
		// MathUtil.bucketNames.length, and any one not equal to -1 returns true.
		for(int i=0;i<MathUtil.bucketNames.length;i++){if(i==1){continue;}
		else if(i==2){if(this.slotB!=-1)return true;}
		else if(i==3){if(this.slotC!=-1)return true;}
		else if(i==0){if(this.slotD!=-1)return true;}
		}
		
		return r;
	}
	public boolean isMaxed(){
		// True only in mode 6 for kinds 0, 2 and 3.
		if(mode==6){
			if(this.kind==2||this.kind==0||this.kind==3)return true;
		}
		return false;
	}
	public void clampValues() {
		// Only upper limits are applied, so negative saved values pass through unchanged.
		valueB=GameManager.min(valueB,maxCost);
		valueC=GameManager.min(valueC,limitB);
		valueD=GameManager.min(valueD,limitC);
		valueF=GameManager.min(valueF,lowMax);
		valueA=GameManager.min(valueA,maxSpeed);
		valueE=GameManager.min(valueE,maxLevel);
		valueH=GameManager.min(valueH,ratingMax);
		valueG=GameManager.min(valueG,highMax);
	}
	public boolean isLowTier(){
		// Mode 6 with kind 0 or 3; isHighTier also accepts kind 1, and isMaxed accepts kind 2
		// instead.
		if(mode==6){
		if(this.kind==0||this.kind==3)return true;
		}
		return false;
	}
	public boolean isHighTier(){boolean result=false;
		if(mode==6){switch(this.kind){case 0:case 1:case 3:result=true;break;}
			}
		return result;
	}
	public String getLowName(){
		
		// A valueE that MathUtil.isValidIndex rejects shows the first label.
		return SPEED_LABELS[(MathUtil.isValidIndex(SPEED_LABELS,this.valueE)?this.valueE:0)];
	}
	public String getRatingName(){
		return LEVEL_LABELS[(MathUtil.isValidIndex(LEVEL_LABELS,this.valueH)?this.valueH:0)];
	}
}
