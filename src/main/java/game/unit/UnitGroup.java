/*
 * Holds one unit group's stats and per-skill placement records built from a Hero, and serializes
 * them; the Board/Hero constructor also copies the hero's durability and weight onto the board.
 */
package game.unit;

import app.game.Hero;
import app.game2.GameManager;
import base.util.MathUtil;
import game.map.Board;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.util.Streams;

public class UnitGroup {

	public int levelIndex;
	public int index;
	public int flags;

	public Vector<Hero.Record> placements;
	public int startX;
	public int startY;
	public int spacing;
	public int extra;

	/**
	 * Static, so every construction overwrites the single shared GameManager reference that
	 * getLevel reads.
	 */
	private static GameManager state;

	public UnitGroup() {
		super();
		state=GameManager.getInstance();
	}

	public UnitGroup(Board board, Hero hero, int type_) {
		super();
		state=GameManager.getInstance();
		index=type_;
		levelIndex=hero.typeId;
		board.durability=(board.maxDurability=hero.durability);
		board.weight=hero.weight;
		startX=hero.computeStat(0,type_);
		startY=hero.computeStat(1,type_);
		spacing=hero.computeStat(2,type_);
		placements=new Vector<Hero.Record>();
		// Each sub-skill is copied, its minValue and maxValue are randomized from startX and
		// startY with MathUtil.randomScale(..., 80, 120) and raised to at least 10, and its
		// priority is set to spacing.
		for(int i=0;i<hero.subSkills.size();i++) {
			Hero.Record rd=hero.subSkills.elementAt(i).copy();
			rd.minValue=MathUtil.randomScale(startX,80,120);
			rd.maxValue=MathUtil.randomScale(startY,80,120);
			rd.priority=spacing;
			if (rd.minValue<10) {
				rd.minValue=10;
			}
			if (rd.maxValue<10) {
				rd.maxValue=10;
			}
			placements.add(rd);
		}
	}

	public Hero getLevel() {
		return state.heroes[levelIndex];
	}

	/**
	 * Field order must match writeTo: placements are prefixed by their count, and extra comes
	 * last.
	 */
	public void readFrom(InputStream in0) throws IOException {
		index=Streams.readInt(in0);
		levelIndex=Streams.readInt(in0);
		flags=Streams.readInt(in0);
		startX=Streams.readInt(in0);
		startY=Streams.readInt(in0);
		spacing=Streams.readInt(in0);
		int count=Streams.readInt(in0);
		placements=new Vector<Hero.Record>();
		for(int i=0;i<count;i++) {
			Hero.Record rd=new Hero.Record();
			rd.readStream(in0);
			placements.add(rd);
		}
		extra=Streams.readInt(in0);
	}

	/**
	 * placements must be non-null here; the no-arg constructor leaves it null until readFrom runs.
	 */
	public void writeTo(OutputStream out) throws IOException {
		Streams.writeInt(out,index);
		Streams.writeInt(out,levelIndex);
		Streams.writeInt(out,flags);
		Streams.writeInt(out,startX);
		Streams.writeInt(out,startY);
		Streams.writeInt(out,spacing);
		Streams.writeInt(out,placements.size());
		for(int i=0;i<placements.size();i++) {
			placements.elementAt(i).writeStream(out);
		}
		Streams.writeInt(out,extra);
	}
}
