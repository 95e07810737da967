/*
 * Models an upgrade track whose progress level spans five lessons of ten levels each, with
 * progress / 10 choosing the lesson and its completed flag. computeValue derives a value from the
 * current lesson and the level within it, and getTotal scales progress by the loaded multiplier.
 * The star-drawing methods show whole tens and the remainder separately. reset builds the flags
 * from the lesson tables, and readExtra and writeExtra save progress with those flags.
 */
package app.game;

import base.util.DataReader;
import base.util.MathUtil;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.Streams;

public class Course extends GameObject {
	public static class Lesson {
		public int[][] table;
		public int minValue;
		public int maxValue;

		public void load (DataReader reader) {
			table= reader.readIntMatrix();
			String[] parts= reader.readStrings(",");
			// Expects at least two comma-separated integers; fewer parts or non-numeric text
			// throw.
			minValue= Integer.parseInt(parts[0]);
			maxValue= Integer.parseInt(parts[1]);
		}
	}


	public String title;
	public int maxLevel;

	public Lesson[] stages;

	public int progress;
	public byte[] completed;

	private int multiplier;


	public boolean isMaxed () {
		// At 50, progress / 10 equals 5, which is past the last of the five lessons.
		return (50 <= progress);
	}


	/** 每10级绘制一颗星，右对齐。 */
	public void drawStars (Graphics draw, int startX, int startY) {
		// Example: progress 34 draws three stars at startX, startX + 11 and startX + 22.
		int totalStars= progress/ 10;
		for (int i= totalStars- 1; 0<= i; i--)
			game.ui.drawSprite(draw, startX + totalStars* 11 - i* 11- 11, startY, 0x9f);
	}

	/** 以centerX为中心，绘制不足10级部分的小星，每行最多5颗。 */
	public void drawRemainder (Graphics draw, int centerX, int startY) {
		// The width is capped at one row of five so centring uses a single row. Example: progress
		// 37 draws five stars from centerX - 15, then two more seven pixels lower, starting at the
		// same x.
		int inlineStars= progress% 10;
		if (5<= inlineStars)
			inlineStars= 5;
		int textWidth= 6* inlineStars;

		for (int i= 0; i < progress% 10; i++) {
			int locX= 6* (i% 5) + centerX- textWidth/ 2;
			int locY= 7* (i/ 5)+ startY;
			game.ui.drawSprite(draw, locX, locY, 0x40);
		}
	}

	public int getTotal () {
		return multiplier* progress;
	}

	/** The course bonus under the names Building (getBonus), Chef and Facility (getLimit) read. */
	public int getBonus () {
		return getTotal();
	}

	public int getLimit () {
		return getTotal();
	}

	public boolean isPending () {
		int gridIndex= progress/ 10;
		// A lesson index out of range, such as progress 50 or more, counts as pending.
		if (MathUtil.isValidIndex(completed, gridIndex))
			return (completed[gridIndex]== 0);
		return true;
	}

	public void markStageDone () {
		int gridIndex= progress/ 10;
		// Out of range, nothing changes.
		if (MathUtil.isValidIndex(completed, gridIndex))
			completed[gridIndex]= 0;
	}

	public Lesson getCurrentStage () {
		int gridIndex= progress/ 10;
		return (MathUtil.isValidIndex(stages, gridIndex) ? stages[gridIndex] : null);
	}

	public int computeValue () {
		int total= 0;
		Lesson stage= getCurrentStage();
		if (stage== null)
			total= 0;
		else {
			int minValue= stage.minValue;
			int upper= stage.maxValue;
			int steps= progress% 10;
			// Example: minValue 10, maxValue 3 and progress 24 select lesson 2 with 4 steps,
			// giving 10 + 3 * 4 = 22. Past the last lesson the value is 0.
			total= (minValue+ upper* steps);
		}
		return total;
	}

	public String getDescription () {
		String text= "";
		if (typeId== 0)
			text= "料理・配菜的全能力提升ﾟ";
		else if (typeId== 1)
			text= "降低拉面的难度";
		else if (typeId== 2)
			text= "提升拉面的价格ﾟ";
		else if (typeId== 3)
			text= "降低材料费";
		return text;
	}


	@Override
	public void reset () {
		progress= 0;
		completed= new byte[stages.length];
		for (int i= 0; i < completed.length; i++) {
			Lesson stage= stages[i];
			// A lesson whose table has rows starts with flag 1, and an empty one starts with 0.
			completed[i]= ((stage.table.length> 0) ? (byte) 1 : (byte) 0);
		}
	}


	@Override
	public void load (DataReader reader) {
		typeId= reader.readInt();
		title= reader.readString();
		multiplier= reader.readInt();
		maxLevel= reader.readInt();
		// Exactly five lessons are read in sequence, each as a matrix followed by a "min,max"
		// string.
		stages= new Lesson[5];
		for (int i= 0; i < stages.length; i++) {
			stages[i]= new Lesson();
			stages[i].load(reader);
		}
	}

	@Override
	public void readExtra (InputStream in)
		throws IOException
	{
		progress= Streams.readInt(in);
		// Replaces the array built by reset, so its length is whatever was saved.
		completed= MathUtil.readBytes(in);
	}

	@Override
	public void writeExtra (OutputStream out)
		throws IOException
	{
		Streams.writeInt(out, progress);
		MathUtil.writeBytes(out, completed);
	}
}
