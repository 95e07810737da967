/*
 * Describes a station by type with three data tables and owns a Slot array built by reset. Types 8
 * and 11 get one slot, type 9 gets one per rewardData row, and every other type one per slotData
 * row. Slots persist state, index and progress. draw picks a tile per type. Slot.isAvailable
 * combines stage feature switches, the reserveB threshold and slot progress.
 */
package app.game;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.Streams;
import base.util.DataReader;
import base.util.MathUtil;

public class Station extends GameObject {

	protected String title;
	public int type;
	public String description;
	public int[][] unlockData;
	public int[][] rewardData;
	public int[][] slotData;
	public Slot[] slots;

	@Override
	public void load(DataReader in) {
		typeId = in.readInt();
		title = in.readString();
		type = in.readInt();
		description = in.readString();
		unlockData = in.readIntMatrix();
		rewardData = in.readIntMatrix();
		slotData = in.readIntMatrix();
	}

	@Override
	public void readExtra(InputStream in) throws IOException {
		// reset rebuilds the slots before loading, so slots missing from the save keep fresh
		// defaults; records beyond the slot count are read into a throwaway Slot to keep the
		// stream aligned.
		reset();
		int n = Streams.readInt(in);
		for (int i = 0; i < n; ++i)
			(i < slots.length ? slots[i] : new Slot(this, i)).read(in);
	}

	@Override
	public void writeExtra(OutputStream out) throws IOException {
		Streams.writeInt(out, slots.length);
		for (int i = 0; i < slots.length; ++i)
			slots[i].write(out);
	}

	public void draw(Graphics g, int x, int y) {
		boolean isCup = false;
		// Only types 0 to 3 and 7 leave draw set and get the corner icon, with isCup choosing
		// which one; type 14 draws one tile and other unlisted types draw nothing.
		boolean draw = true;
		if (type == 0 || type == 1) {
			isCup = type == 0;
			g.setColor(67, 53, 43);
			g.drawRect(x, y, 16.0F, 16.0F);
			game.atlas.drawTile(g, x + 1, y + 1, 53, 2);
		} else if (type == 2 || type == 3) {
			isCup = type == 2;
			g.setColor(67, 53, 43);
			g.drawRect(x, y, 16.0F, 16.0F);
			game.atlas.drawTile(g, x + 1, y + 1, 53, 3);
		} else if (type == 4) {
			g.setColor(67, 53, 43);
			g.drawRect(x, y, 16.0F, 16.0F);
			game.atlas.drawTile(g, x + 1, y + 1, 53, 3);
			draw = false;
		} else if (type == 5) {
			g.setColor(67, 53, 43);
			g.drawRect(x, y, 16.0F, 16.0F);
			g.setColor(255, 255, 255);
			g.fillRect(x + 1, y + 1, 15.0F, 15.0F);
			game.atlas.drawTile(g, x + 1 + 1, y + 1 + 1, 33, 2);
			draw = false;
		} else if (type == 6) {
			game.atlas.drawTile(g, x + 1, y + 1, 128, 5);
			draw = false;
		} else if (type == 7) {
			g.setColor(67, 53, 43);
			g.drawRect(x, y, 16.0F, 16.0F);
			MathUtil.drawGradientBox(g, x + 1, y + 1, 15, 15, MathUtil.rgb(99, 227, 239), MathUtil.rgb(33, 130, 123), 1);
			game.iconSet.drawIcon(g, x + 1, y + 1, 22, 0, 1);
			isCup = true;
		} else if (type == 8 || type == 9 || type == 10 || type == 11) {
			game.atlas.drawTile(g, x + 1, y + 1, 128, 2);
			draw = false;
		} else if (type == 12) {
			game.atlas.drawTile(g, x + 1, y + 1, 128, 1);
			draw = false;
		} else if (type == 13) {
			g.setColor(255, 122, 0);
			g.drawRect(x, y, 16.0F, 16.0F);
			g.setColor(255, 255, 255);
			g.drawRect(x + 1, y + 1, 14.0F, 14.0F);
			MathUtil.drawGradientBox(g, x + 2, y + 2, 13, 13, MathUtil.rgb(255, 206, 16), MathUtil.rgb(255, 248, 64), 1);
			game.atlas.drawTile(g, x + 4 + 1, y + 1 + 3, 233);
			draw = false;
		} else {
			if (type == 14)
				game.atlas.drawTile(g, x + 1, y + 1, 148);
			draw = false;
		}
		if (draw) {
			if (isCup)
				game.iconSet.drawIcon(g, x + 11, y + 11, 16, 14);
			else
				game.iconSet.drawIcon(g, x + 11, y + 11, 14, 15);
		}
	}

	public boolean isSingleSlot() {
		return type == 11 || type == 8;
	}

	@Override
	public void reset() {
		slots = new Slot[isSingleSlot() ? 1 : type == 9 ? rewardData.length : slotData.length];
		for (int i = 0; i < slots.length; ++i) {
			slots[i] = new Slot(this, i);
		}
	}

	public boolean hasReadySlot() {
		boolean res = false;
		for (int i = 0; i < slots.length; ++i) {
			// True as soon as one slot is available and still in state 0.
			if (slots[i].isAvailable()) {
				if (slots[i].state == 0) {
					res = true;
					break;
				}
			}
		}
		return res;
	}

	public static class Slot {

		public byte state = 0;
		public byte enabled = 1;
		private Station owner ;
		public int index;
		/**
		 * 当前累计
		 */
		public int progress;

		public Slot(Station owner, int index) {
			this.owner = owner;
			state = 0;
			this.index = index;
			progress = 0;
		}

		public String describe() {
			return owner.title + " " + (index + 1) ;
		}

		public void read(InputStream in) throws IOException {
			state = Streams.readByte(in);
			// The stored index overwrites the one given to the constructor.
			index = Streams.readInt(in);
			progress = Streams.readInt(in);
		}

		public void write(OutputStream out) throws IOException {
			Streams.writeByte(out, state);
			Streams.writeInt(out, index);
			Streams.writeInt(out, progress);
		}

		public void draw(Graphics g, int x, int y) {
			owner.draw(g, x, y);
		}

		public String getLabel() {
			return owner.description ;
		}

		public int getType() {
			return owner.type;
		}

		public boolean isSpecial() {
			return owner.type == 8 || owner.type == 11 || owner.type == 9 || owner.type == 10;
		}

		public boolean isBasic() {
			boolean res;
			switch (owner.type) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				res = true;
				break;
			default:
				res = false;
			}
			return res;
		}

		public boolean isAvailable() {
			boolean res = false;
			// Type 13 needs feature 4, basic types 0 to 5 need feature 18 and special types 8 to
			// 11 need feature 1; type 12 also needs some facility with price 0.
			if ((owner.type != 13 || game.currentStage.isFeatureEnabled(4)) //
					&& (!isBasic() || game.currentStage.isFeatureEnabled(18)) //
					&& (!isSpecial() || game.currentStage.isFeatureEnabled(1))) {
				if (owner.type == 12) {
					boolean fl = false ;
					for(int i = 0; i < game.facilityList.length; ++i){
						if(game.facilityList[i].price == 0){
							fl = true ;
							break;
						}
					}
					if(!fl)
						return res ;
				}
				// With r from reserveB: a single slot needs its unlockData row to exist with
				// column 0 at most r. Type 9 needs rewardData column 0 at most r and zero
				// progress. Others need slotData column 0 at most r and room left. For example,
				// row [3, 10, 5] with r 4 and progress 2 leaves 3 and is available, but progress 5
				// is not.
				int r = game.currentStage.reserveB.get();
				if (owner.isSingleSlot()) {
					if (MathUtil.isValidIndex(owner.unlockData, index) && owner.unlockData[index][0] <= r) {
						res = true;
					}
				} else if (owner.type == 9) {
					res = owner.rewardData[index][0] <= r && progress == 0;
				} else {
					int[] item = owner.slotData[index] ;
					res = item[0] <= r && item[2] - progress > 0 ;
				}
			}
			return res;
		}

		public Facility2 getProduct() {
			return owner.type == 9 ? game.facilities2[owner.rewardData[index][1]] : null;
		}

		public ToggleSetting getIngredient() {
			return owner.isSingleSlot() ? game.toggles[owner.unlockData[index][1]] : null ;
		}

		public int getCount() {
			// Returns -1 for any station that is not single-slot.
			return owner.isSingleSlot() ? owner.unlockData[index][3] : -1;
		}

		public int getAmount() {
			// Single-slot stations take column 2 of unlockData, type 9 column 2 of rewardData,
			// others 0; getNeeded uses this amount for the first two and slotData column 1
			// otherwise.
			return owner.isSingleSlot() ? owner.unlockData[index][2] : owner.type == 9 ? owner.rewardData[index][2] : 0 ;
		}

		public int getNeeded() {
			return owner.isSingleSlot() ? getAmount() : owner.type == 9 ? getAmount() : owner.slotData[index][1] ;
		}

		public int getRemaining() {
			// Any positive amount reports 1; otherwise the remainder is slotData column 2 minus
			// progress.
			return getAmount() > 0 ? 1 : owner.slotData[index][2] - progress;
		}

	}

}
