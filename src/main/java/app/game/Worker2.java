/*
 * Describes a staff resource whose role comes from three slot fields read in load. The first of
 * hallSlot, kitchenSlot and serviceSlot that isn't -1 sets typeA to 0, 1 or 2 and typeB to that
 * slot. Service staff with typeB 7 to 17 are special: each maps to one of nine skill slots, and
 * load records its signed amount in the shared static counts table that scoreFor reads. skillValue
 * draws a random shift from params, and the draw methods cut a portrait cell chosen by level and
 * power.
 */
package app.game;

import base.util.DataReader;
import base.util.MathUtil;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import game.unit.Shop;

public class Worker2 extends Resource {

	public static final String[] ROLES = {
			"\u5e97\u5458",
			"\u987e\u5ba2",
			"\u5176\u4ed6"
	};

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void load(DataReader r) {
		this.typeId = r.readInt();
		this.name = r.readString();
		this.level = r.readInt();
		this.power = r.readInt();
		this.rating = r.readInt();
		this.mode = r.readByte();
		this.speed = r.readInt();
		this.maxLoad = r.readInt();
		this.cap = r.readInt();
		this.hallSlot = r.readInt();
		this.kitchenSlot = r.readInt();
		this.serviceSlot = r.readInt();
		this.bonus4 = r.readInt();
		this.matrix = r.readIntMatrix();
		this.skill = r.readInt();
		this.stamina = r.readInt();
		this.amount = r.readInt();
		this.params = r.readIntArray();
		this.tag = r.readString();

		if (this.hallSlot != -1) {
			this.typeA = 0;
			this.typeB = this.hallSlot;
		} else if (this.kitchenSlot != -1) {
			this.typeA = 1;
			this.typeB = this.kitchenSlot;
		} else if (this.serviceSlot != -1) {
			this.typeA = 2;
			this.typeB = this.serviceSlot;

			// lead is static and keeps the first service worker with typeB 5; later loads never
			// replace it.
			if (lead == null && this.typeB == 5)
				lead = this;
		}

		// A non-positive shift goes to column 0 and a positive one to column 1; a later special
		// worker with the same slot and sign overwrites the entry.
		if (this.isSpecial()) {
			int index = this.currentSlot();
			int value = this.computeShift();
			counts[index][value > 0 ? 1 : 0] = value;
		}
	}

	@Override
	public void draw(Graphics g, float x, float y) {
		this.drawWorker(g, x, y, true);
	}

	public void drawWorker(Graphics g, float x, float y, boolean checkBusy) {
		int[] frame = Resources.frames.animations[63].part(0, 0);
		// Source x steps by level cell widths and source y by power cell heights, so level and
		// power index a grid of portraits.
		g.drawRegion(Resources.frames.images[frame[1]],
				frame[6] + x,
				frame[7] + y,
				frame[2] + this.level * frame[4],
				frame[3] + this.power * frame[5],
				frame[4], frame[5]);

		if (this.isBusy() && checkBusy) {
			MathUtil.setAlpha(g, 128);
			// Busy staff get an overlay drawn at alpha 128; the alpha is reset so later drawing
			// isn't affected.
			Resources.sheet.drawImage(g, x + 3 - 2, y + 16 + 2, 236);
			MathUtil.resetAlpha(g);
		}
	}

	public void drawIcon(Graphics g, int centerX, int centerY, int paletteIndex) {
		int[] frame = Resources.frames.animations[63].part(0, 0);
		Image sprite = Resources.frames.images[frame[1]];
		// The cell is centred on the given point from its width and height before the frame offset
		// is added.
		int x = centerX - frame[4] / 2;
		int y = centerY - frame[5] / 2;

		MathUtil.drawSprite(g, sprite,
				x + frame[6],
				y + frame[7],
				frame[2] + this.level * frame[4],
				frame[3] + this.power * frame[5],
				frame[4], frame[5], 0, (float) paletteIndex);
	}

	public int[] scoreFor(Shop shop) {
		int slot = this.currentSlot();
		// The result lives in the static scratch array, so every call returns the same array and
		// overwrites the last result.
		scratch[0] = counts[slot][0];
		scratch[1] = counts[slot][1];

		// The slot's first modifier is zeroed while statValue is read, then restored. If the stat
		// plus the shift falls below 10, the shift becomes -(stat - 10): stat 14 with shift -8
		// gives -4, landing exactly on 10.
		int saved = shop.modifiers[slot][0];
		shop.modifiers[slot][0] = 0;
		if (shop.statValue(slot) + scratch[0] < 10)
			scratch[0] = -(shop.statValue(slot) - 10);
		shop.modifiers[slot][0] = saved;

		return scratch;
	}

	@Override
	public void reset() {
		super.reset();
		this.unlocked = 1;

		// Mode 0 staff start locked; all others are unlocked on reset.
		if (this.mode == 0)
			this.unlocked = 0;
	}

	public boolean hasBonus(int index) {
		boolean b = false;

		// Only typeA 0, typeB 0 staff have bonuses, and only for a valid matrix row with either of
		// its first two entries positive.
		if (this.typeA == 0 && this.typeB == 0
				&& MathUtil.isValidIndex(this.matrix, index)
				&& (this.matrix[index][0] > 0
						|| this.matrix[index][1] > 0))
			b = true;

		return b;
	}

	public int skillA(int index) {
		int skill = -1;

		// Maps index 0 to 4 onto skill slots 2, 3, 0, 1, 4; any other index gives 0.
		if (index == 0)
			skill = 2;
		if (index == 1)
			skill = 3;
		if (index == 2)
			skill = 0;
		if (index == 3)
			skill = 1;
		if (index == 4)
			skill = 4;
		if (skill != -1)
			return skillValue(skill);
		else
			return 0;
	}

	public int skillB(int index) {
		int skill = -1;

		// Maps index 0 to 3 onto skill slots 5 to 8; other indexes give 0.
		if (index == 0)
			skill = 5;
		if (index == 1)
			skill = 6;
		if (index == 2)
			skill = 7;
		if (index == 3)
			skill = 8;
		if (skill != -1)
			return skillValue(skill);
		else
			return 0;
	}

	public int skillValue(int index) {
		int value = 0;

		// Only a service worker whose typeB matches the requested slot gets a value, drawn by
		// randomRange from params[0] and params[1]. typeB 7, 9, 12 and 15 negate it, the same
		// signs computeShift uses. Every other pairing returns 0.
		if (this.typeA == 2) {
			if (index == 0) {
				if (this.typeB == 7)
					value = -MathUtil.randomRange(
							this.params[0], this.params[1]);
			} else if (index == 1) {
				if (this.typeB == 8)
					value = MathUtil.randomRange(
							this.params[0], this.params[1]);
				else if (this.typeB == 9)
					value = -MathUtil.randomRange(
							this.params[0], this.params[1]);
			} else if (index == 2) {
				if (this.typeB == 10)
					value = MathUtil.randomRange(
							this.params[0], this.params[1]);
			} else if (index == 3) {
				if (this.typeB == 11)
					value = MathUtil.randomRange(
							this.params[0], this.params[1]);
			} else if (index == 4) {
				if (this.typeB == 12)
					value = -MathUtil.randomRange(
							this.params[0], this.params[1]);
			} else if (index == 5) {
				if (this.typeB == 13)
					value = MathUtil.randomRange(
							this.params[0], this.params[1]);
			} else if (index == 6) {
				if (this.typeB == 14)
					value = MathUtil.randomRange(
							this.params[0], this.params[1]);
			} else if (index == 7) {
				if (this.typeB == 16)
					value = MathUtil.randomRange(
							this.params[0], this.params[1]);
				else if (this.typeB == 15)
					value = -MathUtil.randomRange(
							this.params[0], this.params[1]);
			} else if (index == 8) {
				if (this.typeB == 17)
					value = MathUtil.randomRange(
							this.params[0], this.params[1]);
			}
		}

		return value;
	}

	@Override
	public int getBonusBase() {
		return this.cap;
	}

	@Override
	public int getLevel() {
		return this.maxLoad;
	}

	@Override
	public int getMax() {
		return 99;
	}

	@Override
	public int getLimit() {
		return this.rating;
	}

	public boolean isTypeA() {
		boolean b = false;

		if (this.typeA == 0) {
			if (this.typeB == 0 || this.typeB == 1
					|| this.typeB == 2 || this.typeB == 3)
				b = true;
		}

		return b;
	}

	public boolean isSpecial() {
		boolean b = false;

		if (this.typeA == 2) {
			switch (this.typeB) {
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
				b = true;
				break;
			}
		}

		return b;
	}

	public int currentValue() {
		return skillValue(this.currentSlot());
	}

	public int currentSlot() {
		int index = 0;

		// typeB 7, non-service staff and service staff outside 8 to 17 all stay at slot 0.
		if (this.typeA == 2 && this.typeB != 7) {
			if (this.typeB == 8 || this.typeB == 9)
				index = 1;
			else if (this.typeB == 10)
				index = 2;
			else if (this.typeB == 11)
				index = 3;
			else if (this.typeB == 12)
				index = 4;
			else if (this.typeB == 13)
				index = 5;
			else if (this.typeB == 14)
				index = 6;
			else if (this.typeB == 16 || this.typeB == 15)
				index = 7;
			else if (this.typeB == 17)
				index = 8;
		}

		return index;
	}

	public boolean isBusy() {
		return this.stamina > 0;
	}

	public String name;
	public int level;
	public int power;
	public int rating;
	public byte mode;
	public int speed;
	public int maxLoad;
	public int cap;
	public int bonus4;
	public int[][] matrix;
	public int skill;
	public int stamina;
	public int typeA = -1;
	public int typeB = -1;
	public int amount;
	public int[] params;
	public String tag;

	private int computeShift() {
		int value = -1;

		// Non-service staff get -1, but load only calls this for special staff.
		if (this.typeA == 2)
			value = this.amount
					* (this.typeB == 7 || this.typeB == 9
							|| this.typeB == 12|| this.typeB == 15
									? -1 : 1);

		return value;
	}

	private int hallSlot;
	private int kitchenSlot;
	private int serviceSlot;

	// Shift per skill slot of special staff: [slot][0] non-positive, [slot][1] positive.
	private static int[][] counts = new int[9][2];
	private static int[] scratch = new int[2];

	public static Worker2 lead = null;
}
