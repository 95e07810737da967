/*
 * Holds a dish definition read by load, plus per-game state that reset initializes and that
 * readExtra and writeExtra persist in one fixed order. Each ingredientRefs row is a slot: column 0
 * seeds flags and column 1 indexes game.shops. getIngredient and the count and list methods skip
 * any slot whose flag is 1. The adjust methods keep energy within 0..capacity and hunger within
 * 0..maxLevel.
 */
package app.game;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.util.Streams;
import base.util.DataReader;
import base.util.MathUtil;

public class Dish extends GameObject {

	public String name;
	public int category, quantity, multiplier;
	public byte initialState;
	public byte fresh = 1;
	public byte spoiled = 0;
	public int baseValue;
	public int capacity;
	/**
	 * 饱食度最大值
	 */
	public int maxLevel;

	public int[][] ingredientRefs;
	public int baseCost;
	public int bonus;
	public int[] weights;
	public int rank;
	public int[][] recipeData;
	private int energy;
	private int hunger;
	public int[] counts;
	public Vector<int[]> history = new Vector<int[]>();
	public byte ready = 1 ;
	public byte[] flags = null;
	private int costUnit;

	/**
	 * Matches column 1 against the shop's typeId without looking at flags, and returns 0 when no
	 * slot matches.
	 */
	public int indexOf(Shop2 sh) {
		for (int i = 0; i < ingredientRefs.length; ++i) {
			if (ingredientRefs[i][1] == sh.typeId)
				return i;
		}
		return 0;
	}

	/**
	 * Clamps to 0..capacity after adding: with capacity 20 and energy 5, a delta of -8 gives 0 and
	 * a delta of 30 gives 20.
	 */
	public void adjustEnergy(int delta) {
		energy += delta;
		if (energy < 0)
			energy = 0;
		if (capacity < energy)
			energy = capacity;
	}

	@Override
	public void load(DataReader in) {
		typeId = in.readInt();
		name = in.readString();
		category = in.readInt();
		quantity = in.readInt();
		multiplier = in.readInt();
		initialState = in.readByte();
		baseValue = in.readInt();
		capacity = in.readInt();
		// The two discarded ints are read only so that the later fields line up with the record
		// layout.
		in.readInt() ;
		maxLevel = in.readInt();
		in.readInt() ;
		ingredientRefs = in.readIntMatrix();
		costUnit = in.readInt();
		baseCost = in.readInt();
		bonus = in.readInt();
		weights = in.readIntArray();
		rank = in.readInt();
		recipeData = in.readIntMatrix();
	}

	@Override
	public void readExtra(InputStream in) throws IOException {
		// Flags are seeded from the definition first, so slots beyond the stored array keep their
		// defaults; the stored bytes then overwrite only the overlapping entries.
		flags = new byte[ingredientRefs.length];
		for (int i = 0; i < flags.length; ++i) {
			flags[i] = (byte) ingredientRefs[i][0];
		}
		fresh = Streams.readByte(in);
		spoiled = Streams.readByte(in);
		// This local shadows the field and must be read here, between spoiled and energy, to match
		// writeExtra.
		byte[] flags = MathUtil.readBytes(in);
		energy = Streams.readInt(in);
		hunger = Streams.readInt(in);
		counts = MathUtil.readIntArray(in);
		for (int i = 0; i < flags.length && i < this.flags.length; ++i){
			this.flags[i] = flags[i];
		}
		int n = Streams.readInt(in);
		history = new Vector<int[]>();
		for (int i = 0; i < n; ++i) {
			history.add(MathUtil.readIntArray(in));
		}
	}

	@Override
	public void writeExtra(OutputStream out) throws IOException {
		// Keep this order identical to readExtra, including the history count before its entries.
		Streams.writeByte(out, fresh);
		Streams.writeByte(out, spoiled);
		MathUtil.writeBytes(out, flags);
		Streams.writeInt(out, energy);
		Streams.writeInt(out, hunger);
		MathUtil.writeIntArray(out, counts);
		Streams.writeInt(out, history.size());
		for (int i = 0; i < history.size(); ++i) {
			MathUtil.writeIntArray(out, history.elementAt(i));
		}
	}

	public void drawFrame(Graphics g, int x, int y) {
		int[] rect = game.atlas.frames[127].getRect(0, 0);
		// The source offset is frame 127's fields 4 and 5 times quantity and multiplier, e.g. 16
		// times 3 gives 48, while image, placement and size come from frame 171.
		int dx = rect[4] * quantity;
		int dy = rect[5] * multiplier;
		rect = game.atlas.frames[171].getRect(0, 0);
		g.drawImage(game.atlas.images[rect[1]], x + rect[6], y + rect[7], dx, dy, rect[4], rect[5]);
		g.setColor(241, 93, 0);
		g.drawRect(x + rect[6], y + rect[7], rect[4] - 1, rect[5] - 1);
	}

	public void drawIcon(Graphics g, int x, int y, boolean selected) {
		int[] rect = game.atlas.frames[127].getRect(0, 0);
		Image buffer = game.atlas.images[rect[1]];
		// A selected icon gets a filled box 4 pixels wider and taller than the frame, and the
		// shift by 2 centres the icon inside it.
		if (selected) {
			g.setColor(81, 169, 247);
			g.fillRect(x, y, rect[4] + 4, rect[5] + 4);
			x += 2;
			y += 2;
		}
		g.drawImage(buffer, x + rect[6], y + rect[7], rect[2] + quantity * rect[4], rect[3] + multiplier * rect[5], rect[4], rect[5]);
	}

	public boolean isCritical() {
		return getHungerPercent() <= 50 || getEnergyPercent() <= 50;
	}

	public void adjustHunger(int delta) {
		hunger += delta;
		if (hunger < 0)
			hunger = 0;
		if(maxLevel < hunger)
			hunger = maxLevel ;
	}

	public Shop2 getIngredient(int i) {
		// Returns null both for an index outside ingredientRefs and for a slot whose flag is 1.
		return MathUtil.isValidIndex(ingredientRefs, i) && flags[i] != 1  ? game.shops[ingredientRefs[i][1]] : null ;
	}

	@Override
	public void reset() {
		fresh = initialState;
		// spoiled is set only when fresh starts at 0. Otherwise it is cleared.
		if (fresh == 0)
			spoiled = 1;
		else
			spoiled = 0;
		flags = new byte[ingredientRefs.length];
		for (int i = 0; i < flags.length; ++i) {
			flags[i] = (byte) ingredientRefs[i][0];
		}
		// A reset dish starts with full energy and hunger, one zeroed counter per recipeData row
		// and an empty history.
		energy = capacity ;
		hunger = maxLevel ;
		counts = new int[recipeData.length];
		history = new Vector<int[]>();
	}

	public int getCost() {
		// Scales the loaded unit by 10, so a costUnit of 7 costs 70.
		return costUnit * 10 ;
	}

	public int getEnergy() {
		return energy ;
	}

	public int getEnergyPercent() {
		return MathUtil.percentOf(getEnergy(), capacity);
	}

	public int getHunger() {
		return hunger ;
	}

	public int getHungerPercent() {
		return MathUtil.percentOf(getHunger(), maxLevel);
	}

	public int getTotalCount() {
		int counter = 0 ;
		for(int i = 0; i < ingredientRefs.length; ++i){
			if (flags[i] != 1) {
				int idx = ingredientRefs[i][1] ;
				counter += game.shops[idx].stage ;
			}
		}
		return counter ;
	}

	public Vector<Shop2> getIngredients(){
		Vector<Shop2> items = new Vector<Shop2>() ;
		for(int i = 0; i < ingredientRefs.length; ++i){
			if (flags[i] != 1) {
				int idx = ingredientRefs[i][1] ;
				items.add(game.shops[idx]) ;
			}
		}
		return items ;
	}

	public int countActive() {
		int n = 0;
		for (int i = 0; i < ingredientRefs.length; ++i) {
			if (flags[i] != 1) {
				++n;
			}
		}
		return n;
	}

	public int countPrepared() {
		int n = 0;
		for (int i = 0; i < ingredientRefs.length; ++i) {
			if (flags[i] != 1) {
				int idx = ingredientRefs[i][1] ;
				// Counts only active slots whose shop reports full; getPreparedIngredients returns
				// the same shops in slot order.
				if (game.shops[idx].isFull())
					++n;
			}
		}
		return n;
	}

	public Vector<Shop2> getPreparedIngredients() {
		Vector<Shop2> items = new Vector<Shop2>() ;
		for(int i = 0; i < ingredientRefs.length; ++i){
			if (flags[i] != 1) {
				int idx = ingredientRefs[i][1] ;
				Shop2 item = game.shops[idx] ;
				if(item.isFull())
					items.add(item) ;
			}
		}
		return items ;
	}
	
	public int getSlotCount() {
		return ingredientRefs.length;
	}
}
