/*
 * Models a competition as rounds parsed from one loaded row; each round reads four integers and
 * keeps saved progress in state, phase and two selections. findCurrentRound returns the first
 * round whose phase is 1, but holds back the last round until every competition in
 * game.competitions passes isNearlyDone. readExtra and writeExtra persist stage and each round's
 * state behind a count prefix, and reset returns them to their starting values. Round.computeScore
 * sums a value chosen by the round's kind over stage boards or branches.
 */
package app.game;

import base.util.DataReader;
import game.map.Board;
import game.map.WorldMap;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.util.Streams;
import ralrarex.android.util.TextUtil;

public class Competition extends GameObject {
	public static class Round {
		public Competition owner;
		public int kind;
		public int roundNumber;

		public int weight;
		public int bonus;
		public int penalty;
		public int extra;

		/**
		 * Phase 1 marks the round findCurrentRound may return, and phase-0 rounds are left out of
		 * isNearlyDone's remaining count.
		 */
		public byte state= 0;
		public byte phase= 1;

		public int selectedA= -1;
		public int selectedB= -1;


		public String getTitle () {
			// kind indexes staffNames, so a kind outside 0 to 2 makes this throw.
			return TextUtil.fillPlaceholders("<0>比赛", staffNames[kind]);
		}


		public void setup (Competition owner, int kind, int roundNumber, String text) {
			// The segment must hold four '&'-separated integers, read in the order weight, bonus,
			// penalty, extra.
			DataReader row= new DataReader(text, "&");
			this.owner= owner;
			this.kind= kind;
			this.roundNumber= roundNumber;
			weight= row.readInt();
			bonus= row.readInt();
			penalty= row.readInt();
			extra= row.readInt();
		}

		public void readState (InputStream in)
			throws IOException
		{
			// The field order must match writeState: two bytes, then two ints.
			state= Streams.readByte(in);
			phase= Streams.readByte(in);
			selectedA= Streams.readInt(in);
			selectedB= Streams.readInt(in);
		}

		public void writeState (OutputStream out)
			throws IOException
		{
			Streams.writeByte(out, state);
			Streams.writeByte(out, phase);
			Streams.writeInt(out, selectedA);
			Streams.writeInt(out, selectedB);
		}


		public void draw (Graphics draw, int ofsX, int ofsY) {
			int[][] layout= game.ui.layouts[0xac].getFrame(0);

			Image[] images= game.ui.images;
			for (int i= 0; i < layout.length; i++) {
				int[] part= layout[i];
				if (0 <= part[1]) {
					int selector= part[1];
					int partX= part[2];
					int partY= part[3];
					int ww= part[4];
					int hh= part[5];
					// Parts 1 and 6 move the source x by roundNumber cells and part 2 by kind
					// cells, so one strip holds every variant; for example roundNumber 2 with a
					// 16-pixel cell reads from x + 32.
					if (i== 1)
						partX+= roundNumber* ww;
					else if (i== 2)
						partX+= kind* ww;
					else if (i== 6)
						partX+= roundNumber* ww;
					draw.drawRegion(images[selector], ofsX + part[6], ofsY + part[7], partX, partY, ww, hh);
				} else if (part[1]== -2) {
					// 纯色矩形
					draw.setColor(part[11]);
					draw.fillRect(ofsX + part[6], ofsY + part[7], part[4], part[5]);
				}
			}

			// roundNumber is zero-based, so one is added for display.
			game.drawIconNumber(draw, 15, roundNumber+ 1, ofsX+ 48, ofsY+ 3, 0, 4);
		}

		public void reset () {
			state= 0;
			phase= 1;
			selectedA= -1;
			selectedB= -1;
		}


		/**
		 * Kind 0 sums getScore and kind 1 sums getBonus over the uncleared boards in every area of
		 * the current stage. Kind 2 sums the ingredient stages of branches, and any other kind
		 * returns 0.
		 */
		public int computeScore () {
			int total= 0;
			if (kind== 0) {
				WorldMap[] maps= game.currentStage.getAreas();
				for (int mapIndex= 0; mapIndex< maps.length; mapIndex++)
					for (int squadIndex= 0; squadIndex < maps[mapIndex].squads.size(); squadIndex++) {
						Board map= maps[mapIndex].squads.elementAt(squadIndex);
						if (!map.isCleared())
							total+= map.getScore();
					}
			} else if (kind== 1) {
				WorldMap[] maps= game.currentStage.getAreas();
				for (int mapIndex= 0; mapIndex< maps.length; mapIndex++)
					for (int squadIndex= 0; squadIndex < maps[mapIndex].squads.size(); squadIndex++) {
						Board map= maps[mapIndex].squads.elementAt(squadIndex);
						if (!map.isCleared())
							total+= map.getBonus();
					}
			} else if (kind== 2) {
				Dish buffer;
				for (int branchIndex= 0; branchIndex< game.branches.length; branchIndex++) {
					buffer= game.branches[branchIndex];
					// Branches whose fresh flag is 1 add nothing.
					if (buffer.fresh== 1)
						continue;
					Vector<Shop2> ingredients= buffer.getIngredients();
					for (int ingredientIndex= 0; ingredientIndex< ingredients.size(); ingredientIndex++) {
						Shop2 ingredient= ingredients.elementAt(ingredientIndex);
						int value= ingredient.getStage();
						total+= value;
					}
				}
			}
			return total;
		}

	}


	public static final String[] staffNames= { "店员", "店铺", "顾客" };
	public static final String[] regionNames= { "地区", "全国", "世界", "银河", "宇宙" };


	public String label;
	public Round[] rounds;

	public int stage;


	/** 除phase为0者外至多剩一回合时为真。 */
	private boolean isNearlyDone () {
		boolean flag= false;
		int idx= 0;
		for (int i= 0; i < rounds.length; i++) {
			if (rounds[i].phase== 0)
				idx++;
		}
		// Example: four rounds with three at phase 0 leave one remaining, giving true; an empty
		// rounds array also gives true.
		if ((rounds.length- idx)<= 1)
			flag= true;
		return flag;
	}

	/** 返回首个phase为1的回合；若为最后一回合，须所有比赛都已接近完成。 */
	public Round findCurrentRound () {
		int entrance= -1;
		for (int i= 0; i< rounds.length; i++)
			if (rounds[i].phase== 1) {
				entrance= i;
				break;
			}
		// When the first open round is the last one, it is returned only if every competition,
		// this one included, is nearly done; otherwise the result is null.
		if (entrance== rounds.length- 1) {
			boolean flag= true;
			for (int j= 0; j < game.competitions.length; j++) {
				boolean propagate= game.competitions[j].isNearlyDone();
				if (!propagate) {
					flag= false;
					break;
				}
			}
			return (flag ? rounds[entrance] : null);
		} else if (entrance!= -1)
			return rounds[entrance];
		return null;
	}


	@Override
	public void load (DataReader reader) {
		typeId= reader.readInt();
		label= reader.readString();
		// This value is read and discarded so the reader stays aligned for the round list.
		reader.readInt();
		String[] list= reader.readStrings("|");
		rounds= new Round[list.length];
		for (int i= 0; i < list.length; i++) {
			rounds[i]= new Round();
			// Each round takes the competition's typeId as its kind and its position as its round
			// number.
			rounds[i].setup(this, typeId, i, list[i]);
		}
	}

	@Override
	public void readExtra (InputStream in)
		throws IOException
	{
		stage= Streams.readInt(in);
		// The saved count may differ from rounds.length. Surplus saved rounds are read into a
		// throwaway Round so the stream stays aligned, and rounds with no saved entry keep their
		// current state.
		int n= Streams.readInt(in);
		for (int i= 0; i < n; i++)
			if (i < rounds.length)
				rounds[i].readState(in);
			else
				new Round().readState(in);
	}

	@Override
	public void writeExtra (OutputStream out)
		throws IOException
	{
		Streams.writeInt(out, stage);
		// The count prefix lets readExtra cope with a data set that has a different number of
		// rounds.
		Streams.writeInt(out, rounds.length);
		for (int i= 0; i < rounds.length; i++) {
			rounds[i].writeState(out);
		}
	}


	@Override
	public void reset () {
		stage= 0;
		for (int i= 0; i < rounds.length; i++)
			rounds[i].reset();
	}
}
