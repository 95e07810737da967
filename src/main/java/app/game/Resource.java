/*
 * Base for countable game resources: a counter kept within 0..getMax plus bytes and ints for its
 * unlock state, all saved by readExtra and writeExtra in one fixed order. advance and setProgress
 * are the clamping writers and getProgress the clamping reader, and a positive counter clears
 * active. Subclasses supply name, drawing, maximum and limit, and may override getLevel and
 * getBonusBase, which drive getLevelFor and getStep.
 */
package app.game;

import base.util.Counter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.Streams;

public abstract class Resource extends GameObject {
	public int count;
    public byte active=1;
    public byte dirty=0;
    protected Counter counter=new Counter();
    public byte visible=0;
    public byte unlocked=1;
    public int stage=0;
	public int bonus=0;
	public int score=0;
	public byte ready=1;
	public byte marked=1;
	public abstract String getName();
	public abstract void draw(Graphics g, float x, float y);
	public abstract int getMax();
	public abstract int getLimit();
	public void addScore(int s){ 
		score+=s;
		advance(s);
	}
	
	@Override
	public void reset() {
		active=1;
		dirty=0;
		// The counter is zeroed, then advanced by the limit, so it starts at getLimit clamped to
		// 0..getMax, and a positive start clears active again.
		counter.set(0);
		advance(getLimit());
		unlocked=1;
	    stage=0;
		bonus=0;
		score=0;
		// A positive limit locks the resource at stage 3.
		if(hasLimit()){
		unlocked=0;
			stage=3;
		}
	}
	
	@Override
	public void readExtra(InputStream in) throws IOException {
		// Read order mirrors writeExtra; subclasses append their own fields after these.
		active=Streams.readByte(in);
		dirty=Streams.readByte(in);
		//counter
		counter.set(Streams.readInt(in));
		visible=Streams.readByte(in);
		unlocked=Streams.readByte(in);
		stage=Streams.readInt(in);
		bonus=Streams.readInt(in);
		score=Streams.readInt(in);
	}
	
	@Override
	public void writeExtra(OutputStream out) throws IOException {
		Streams.writeByte(out,active);
		Streams.writeByte(out,dirty);
		//counter
		Streams.writeInt(out,counter.get());
		Streams.writeByte(out,visible);
		Streams.writeByte(out,unlocked);
		Streams.writeInt(out,stage);
		Streams.writeInt(out,bonus);
		Streams.writeInt(out,score);
	}
	public void drawAt(Graphics g, int x, int y){
		
	}
	public boolean canAdd(int n){
		// No clamping here: with max 99 and counter 95, canAdd(4) is true and canAdd(5) false.
		return counter.get()+n<=getMax();
	}
	public boolean hasLimit(){
		return getLimit()>0;
	}
	
	// adds to the counter, clamped to 0..getMax()
	public final void advance(int n){
		// Example with max 99: counter 90 and n 20 stores 99; counter 5 and n -8 stores 0.
		int a=counter.get()+n;
		if(getMax()<a)a=getMax();
		if(a<0)a=0;
		if(a>0)active=0;
		counter.set(a);
	}
	
	public void readAdvance(InputStream in) throws IOException {
		advance(Streams.readInt(in));
	}
	
	public void writeAdvance(OutputStream out) throws IOException {
		Streams.writeInt(out,getProgress());
	}
	
	public void drawRect(Graphics g, int x, int y, int width, int height){
	}
	
	public final void setProgress(int n){
		counter.set(n);
		if(getMax()<counter.get())counter.set(getMax());
		if(counter.get()<0)counter.set(0);
		if(counter.get()>0)active=0;
	}
	public final int getProgress(){
		// Reading also repairs an out-of-range stored counter.
		if(counter.get()<0)counter.set(0);
		if(getMax()<counter.get())counter.set(getMax());
		return counter.get();
	}
	public int getBonusBase(){
		return 0;
	}
	public boolean hasLevel(){
		return getLevel()>0;
	}
	public int getLevelFor(int n){
		// n is not used. With no level the bonus base is raised to at least 10, so a base of 4
		// gives 10 and 25 gives 25.
		int r=10;
		if(hasLevel()){
			r=getLevel();
		}else{
			r=getBonusBase();
			if(r<10)r=10;
		}
		return r;
	}
	public int getDefaultLevel(){
		return getLevelFor(0);
	}
	public int getStep(){
		// Example without a level: bonus base 150 gives 7, bonus base 60 gives 3 raised to 5; with
		// level 2 the step is 20.
		int r=5;
		if(hasLevel()){
			r=getLevel()*10;
		}else{
		    r=getBonusBase()/20;
	        if(r<5)r=5;
		}
		return r;
	}
	public int getLevel(){
		return 0;
	}
}
