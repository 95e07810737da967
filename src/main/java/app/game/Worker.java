/*
 * Holds a loaded record with slot, mode and drawing fields, plus saved hidden and visible flags
 * and a Unit detail. drawScaled draws one facility image region, or an icon set when both slots
 * are set. drawFurniture walks a sprite layout frame and picks an image for each part by its
 * selector. It hands selector 1 to drawIconSet, selector 5 to drawEffectIcon and selector 10 to
 * drawEffectGroup when their data is present. The static layout caches are filled on
 * drawFurniture's first call, and drawIconSet and drawEffectGroup read them, so drawScaled's
 * icon-set path relies on drawFurniture having run before.
 */
package app.game;

import base.util.DataReader;
import base.util.MathUtil;
import game.unit.Unit2;
import game.unit.Unit;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.util.Streams;

public class Worker extends GameObject {
	public static final String[] skillLabels= { "料理", "接客", "速度" };
	public static final String[] skillLabelsExtended= { "料理", "接客", "速度", "体力" };
	private static int[][][] iconLayouts= null;
	private static int[][][][] iconLayoutSets= null;

	private static Vector<Effect> effects= new Vector<Effect>();

	public String name;
	public int facilityId;
	public int subType;
	public int tier;
	public int mode;
	public int primarySlot;
	public int secondarySlot;
	public byte locked;
	public byte active;
	public int[] gridCells;
	public int cost;
	public int reward;
	public int duration;
	public int dataIndex;
	public int ticks;
	public byte hidden= 0;
	public byte visible= 1;
	public Unit detail= null;
	public byte ready= 1;


	@Override
	public void load (DataReader reader) {
		// The read order must match the data row field for field.
		typeId= reader.readInt();
		name= reader.readString();
		facilityId= reader.readInt();

		subType= reader.readInt();
		tier= reader.readInt();
		mode= reader.readInt();
		primarySlot= reader.readInt();
		secondarySlot= reader.readInt();
		locked= reader.readByte();
		active= reader.readByte();
		gridCells= reader.readIntArray();
		cost= reader.readInt();
		reward= reader.readInt();
		duration= reader.readInt();
		dataIndex= reader.readInt();
		ticks= reader.readInt();
	}

	@Override
	public void readExtra (InputStream in)
		throws IOException
	{
		// The saved layout is the hidden byte, the visible byte, then the detail Unit's own data;
		// a fresh Unit is created before loading.
		hidden= Streams.readByte(in);
		visible= Streams.readByte(in);
		detail= new Unit();
		detail.load(in);
	}

	@Override
	public void writeExtra (OutputStream out)
		throws IOException
	{
		Streams.writeByte(out, hidden);
		Streams.writeByte(out, visible);
		// detail is set by reset or readExtra, and one of them must run before saving.
		detail.save(out);
	}



	public void drawAt (Graphics draw, int ofsX, int ofsY) {
		drawScaled(draw, ofsX, ofsY, 0, 0x01);
	}

	public void drawAtScaled (Graphics draw, int ofsX, int ofsY, int adjust) {
		drawScaled(draw, ofsX, ofsY, adjust, 0x01);
	}

	public void drawScaled (Graphics draw, int ofsX, int ofsY, int adjust, int frameIndex) {
		int[] part0= game.facilitySheet.layouts[0].getPart(frameIndex, 0);
		// Without both slots, adjust shifts the source x by whole cells. For example, a source x
		// of 0, a width of 24 and adjust 2 read from x 48.
		if (primarySlot != -1 && secondarySlot != -1) {
			drawIconSet(draw, facilityId, ofsX, ofsY, part0, primarySlot, secondarySlot);
		} else {
			Image image= game.facilitySheet.images[facilityId];
			// The two flags combine into one flip code, so part[8]=1 and part[9]=1 give flip 3;
			// the flip is reset to 0 after drawing so it does not carry over to later draws.
			int flip= part0[8] * 1 + part0[9] * 2;
			if (flip != 0)
				draw.setFlip(flip);
			draw.drawRegion(image, ofsX + part0[6], ofsY + part0[7], part0[2] + part0[4] * adjust, part0[3], part0[4], part0[5]);
			if (flip != 0)
				draw.setFlip(0);
		}
	}

	public void drawWithEffects (Graphics draw, int ofsX, int ofsY, int adjust, int frameIndex, Vector<Unit2> effects, int chainCount, Decoration ctx) {
		drawFurniture(draw, ofsX, ofsY, adjust, frameIndex, facilityId, subType, tier, primarySlot, secondarySlot, effects, chainCount, ctx);
	}

	public boolean isComboActive () {
		// True when mode is 2 and both slots are set.
		return (mode== 2) && (primarySlot != -1) && (secondarySlot != -1);
	}

	public void drawSimple (Graphics draw, int ofsX, int ofsY, int adjust, int frameIndex) {
		// With no effects and no ctx, selector 5 and 10 parts fall back to their plain sprites.
		drawWithEffects(draw, ofsX, ofsY, adjust, frameIndex, null, 0, null);
	}

	@Override
	public void reset () {
		// hidden becomes 1 when locked is 0, and 0 otherwise; visible copies active.
		hidden= (locked== 0) ? (byte) 1 : (byte) 0;
		visible= active;
		detail= new Unit(this);
	}

	public Coefficients getProfile () {
		// dataIndex must be a valid index into game.profiles.
		return game.profiles[dataIndex];
	}

	public static void drawFurniture (Graphics draw, int ofsX, int ofsY, int adjust, int frameIndex
			, int facilityId, int subType, int tier, int primarySlot, int secondarySlot, Vector<Unit2> effects, int chainCount, Decoration ctx)
	{
		// The caches are built once and kept: one layout table from sprite layout 0, plus one set
		// per MathUtil.layoutSets entry from sprite layouts 55 onward.
		if (iconLayouts== null)
			iconLayouts= MathUtil.toLayout(game.sprites.layouts[0]);
		if (iconLayoutSets== null) {
			iconLayoutSets= new int[MathUtil.layoutSets.length][][][];
			for (int setIndex= 0; setIndex < iconLayoutSets.length; setIndex++)
				iconLayoutSets[setIndex]= MathUtil.toLayout(game.sprites.layouts[55 + setIndex]);
		}

		// Here adjust selects the sprite layout itself, unlike drawScaled, where it offsets the
		// source column.
		int[][] layout= game.sprites.layouts[adjust].getFrame(frameIndex);
		Image[] images= game.sprites.images;
		for (int i= 0; i < layout.length; i++) {
			int[] part= layout[i];
			if (0 <= part[1]) {
				Image image= null;
				// Selector 0 uses subType as a sprite index and selector 2 uses tier into the
				// taste images; the others listed map to fixed sprites 201 to 211. Selector 3, and
				// any value not listed, leave image null and draw nothing.
				switch (part[1]) {
				case 0:
					image= images[subType];
					break;
				case 1:
				{
					if (primarySlot != -1 && secondarySlot != -1) {
						drawIconSet(draw, facilityId, ofsX, ofsY, part, primarySlot, secondarySlot);
						// continue skips the generic draw below, because drawIconSet already drew
						// this part.
						continue;
					}
					image= game.facilitySheet.images[facilityId];
				}
				break;
				case 2:
					image= game.tastes.images[tier];
					break;
				case 4:
					image= images[201];
					break;
				case 5:
				{
					// 取第一个等级为3或4的效果
					Unit2 downEffect= null;
					if (effects != null)
						for (int effectIndex= 0; effectIndex < effects.size(); effectIndex++) {
							Unit2 worker= effects.elementAt(effectIndex);
							if ((worker.rank== 3) || (worker.rank== 4)) {
								downEffect= worker;
								break;
							}
						}
					// Without ctx, or without an effect of rank 3 or 4, the plain sprite 202 is
					// drawn instead.
					if (((ctx!= null) && (downEffect!= null))) {
						drawEffectIcon(draw, ofsX + part[6], ofsY + part[7], downEffect, ctx);
						continue;
					}
					image= images[202];
				}
				break;
				case 6:
					image= images[203];
					break;
				case 7:
					image= images[204];
					break;
				case 8:
					image= images[205];
					break;
				case 9:
					image= images[206];
					break;
				case 10:
				{
					// With at least one effect the whole group is drawn; otherwise the plain
					// sprite 207 stands in.
					if ((effects!= null) && (0< effects.size())) {
						drawEffectGroup(draw, part, ofsX, ofsY, effects, chainCount, ctx);
						continue;
					}
					image= images[207];
				}
				break;
				case 11:
					image= images[208];
					break;
				case 12:
					image= images[209];
					break;
				case 13:
					image= images[210];
					break;
				case 14:
					image= images[211];
					break;
				}

				if (image!= null) {
					int flip= part[8] * 1 + part[9] * 2;
					if (flip != 0)
						draw.setFlip(flip);
					draw.drawRegion(image, ofsX + part[6], ofsY + part[7], part[2], part[3], part[4], part[5]);
					if (flip != 0)
						draw.setFlip(0);
				}
			}
		}
	}

	private static void drawIconSet (Graphics draw, int facilityId, int ofsX, int ofsY, int[] decl, int primarySlot, int secondarySlot) {
		// 由列号与翻转状态决定使用的图层组
		int partId= (decl[2]/ decl[4])* 4;
		boolean vectorMirror= (decl[8]!= 0);
		int row= decl[3]/ decl[5];
		if ((row== 0) && !vectorMirror)
			partId+= 0;
		if ((row== 1) && !vectorMirror)
			partId+= 1;
		if ((row== 1) && vectorMirror)
			partId+= 2;
		if ((row== 0) && vectorMirror)
			partId+= 3;

		// partId must index iconLayouts, and a null entry draws nothing.
		int[][] iconLayout= iconLayouts[partId];
		if (iconLayout!= null) {
			int baseX= ofsX + decl[6];
			int baseY= ofsY + decl[7];
			for (int i= 0; i < iconLayout.length; i++) {
				int[] part= iconLayout[i];
				if (0 <= part[1]) {
					Image image= null;
					int rowY= 0;
					int pw= part[2];
					int ph= part[3];
					switch (part[1]) {
					// Selector 3 shifts the sprite 0xc8 source x by secondarySlot cells and its y
					// by 2 * primarySlot cells, and draws 2 pixels lower. For example, 8-pixel
					// cells with primarySlot 1 and secondarySlot 3 add 24 to x and 16 to y.
					case 1:
						image= game.facilitySheet.images[facilityId];
						break;
					case 3:
						image= game.sprites.images[0xc8];
						rowY= 2;
						pw+= part[4]* secondarySlot;
						ph+= part[5]* 2* primarySlot;
						break;
					}

					if (image!= null) {
						int flip= part[8] * 1 + part[9] * 2;
						if (flip!= 0)
							draw.setFlip(flip);
						draw.drawRegion(image, baseX + part[6], rowY + (baseY + part[7]), pw, ph, part[4], part[5]);
						if (flip != 0)
							draw.setFlip(0);
					}
				}
			}
		}
	}

	private static void drawEffectIcon (Graphics draw, int ofsX, int ofsY, Unit2 rank, Decoration ctx) {
		if ((ctx!= null) && (rank!= null)) {
			int[][] layout= game.noodles.layouts[3].getFrame(0);
			boolean consumed= ((rank.rank== 3) || (rank.rank== 4));
			for (int i= 0; i< layout.length; i++) {
				int[] part= layout[i];
				if (0<= part[1]) {
					int partId= -1;
					int pw= part[2];
					int ph= part[3];

					// Part 0 takes its image from ctx.x. Part 1 is drawn only for ranks other
					// than 3 and 4, and part 2 only for ranks 3 and 4. Later parts keep -1 and are
					// not drawn.
					if (i== 0)
						partId= ctx.x;
					else if ((i== 1)&& !consumed)
						partId= part[1];
					else if ((i== 2)&& consumed) {
						partId= part[1];
						// Example: a cell width of 10 and an attack power of 3 move the source x
						// by 30.
						pw= part[4]* rank.getAttackPower();
					}

					if ((0 <= partId))
						draw.drawRegion(game.noodles.images[partId], ofsX + part[6], ofsY + part[7], pw, ph, part[4], part[5]);
				}
			}
		}
	}

	private static void drawEffectGroup (Graphics draw, int[] def, int ofsX, int ofsY, Vector<Unit2> effects, int chainCount, Decoration ctx) {
		// chainCount counts from 1, so chainCount 1 uses the first layout of the set; a count
		// outside the set's range draws nothing.
		int comboIndex= chainCount- 1;
		boolean hflip= (def[8]!= 0);
		boolean vflip= (def[9]!= 0);
		// 按翻转状态选择图层组
		int pattern= 0;
		if (!hflip && vflip)
			pattern= 0;
		else if (!hflip && !vflip)
			pattern= 1;
		else if (hflip && !vflip)
			pattern= 2;
		else if (hflip && vflip)
			pattern= 3;
		boolean clamp= MathUtil.isValidIndex(iconLayoutSets[pattern], comboIndex);
		if (clamp) {
			int[][] iconLayout= iconLayoutSets[pattern][comboIndex];
			int ofsXAdjust= 0;
			// Horizontally flipped patterns 2 and 3 move the group right by one part width.
			if ((pattern== 3)|| (pattern== 2))
				ofsXAdjust= def[4];
			// 只取等级为4且状态为0的效果
			Vector<Unit2> activeRanks= new Vector<Unit2>();
			for (int i= 0; i < effects.size(); i++) {
				Unit2 effect= effects.elementAt(i);
				if ((effect.rank== 4) && (effect.state== 0))
					activeRanks.add(effect);
			}

			Image[] images= game.sprites.images;
			int baseX= ofsX + def[6] + ofsXAdjust;
			int baseY= ofsY + def[7];
			int rankIndex= 0;
			for (int i= 0; i < iconLayout.length; i++) {
				// Part i is drawn while i - 1 is below the number of active effects, and the loop
				// stops at the first part beyond that. For example, two active effects draw parts
				// 0 to 2.
				if (((i- 1)< activeRanks.size())) {
					int[] part= iconLayout[i];
					if (0<= part[1]) {
						Image image= null;
						if (part[1]== 10) {
							image= images[207];
						}
						else if (part[1]== 5) {
							// Each selector-5 part uses the next active effect in order. Once they
							// run out, or when ctx is null, it falls back to sprite 202.
							if ((ctx!= null)&& MathUtil.isValidIndex(activeRanks, rankIndex)) {
								drawEffectIcon(draw, part[6]+ baseX, part[7]+ baseY, activeRanks.elementAt(rankIndex), ctx);
								rankIndex++;
								continue;
							}
							image= images[202];
						}
						if (image!= null) {
							int flip= part[8] * 1 + part[9] * 2;
							if (flip!= 0)
								draw.setFlip(flip);
							draw.drawRegion(image, baseX + part[6], baseY + part[7], part[2], part[3], part[4], part[5]);
							if (flip!= 0)
								draw.setFlip(0);
						}
					}
				} else
					break;
			}
		}
	}
}
