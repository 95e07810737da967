/*
 * Rates how well a noodle recipe suits a taste from the loaded bonus entries. An entry of category
 * 0 matches the fine index, category 1 the shape index, and category 2 a hydration band, and each
 * entry maps every taste to a slot in a five-value weight table. calculateRating adds one weight
 * per category and buckets the sum into a rating of 0 to 3.
 */
package app.game;

import base.util.DataReader;
import game.unit.NoodleRecipe;
import game.unit.Soup;

public class Bonus extends GameObject {
	public int category;
	public int threshold;
	public int[] thresholds;


	private static final float[] weights= { -0.5f, 0.5f, 0.0f, 1.0f, 2.0f, };


	/** 按三类条件各取匹配项，累计权重后换算为0～3的评级。 */
	public static int calculateRating (int weight, int fine, int shape, int taste) {
		// One slot per category. A later matching entry overwrites an earlier one, and a category
		// with no match stays null and adds nothing.
		Bonus[] selected= new Bonus[3];
		for (int i= 0; i < game.bonuses.length; i++) {
			Bonus entry= game.bonuses[i];
			if (entry.category== 0) {
				if (fine== entry.threshold)
					selected[0]= entry;
			} else if (entry.category== 1) {
				if (shape== entry.threshold)
					selected[1]= entry;
			} else if (entry.category== 2) {
				int tempComboIndex= NoodleRecipe.hydrationIndex(weight)- 4;
				// A positive offset matches threshold 0, zero matches 1, and a negative offset
				// matches 2.
				boolean genre= (((tempComboIndex> 0) && (entry.threshold== 0)) || ((tempComboIndex== 0) && (entry.threshold== 1)) || ((tempComboIndex< 0) && (entry.threshold== 2)));
				if (genre) {
					selected[2]= entry;
				}
			}
		}
		float sum= 0.0f;
		for (int i= 0; i< selected.length; i++) {
			if (selected[i]!= null) {
				// taste must index thresholds, and the stored value must lie in 0 to 4 to index
				// weights.
				sum+= Bonus.weights[(selected[i]).thresholds[taste]];
			}
		}
		// Example: weights 1.0, 2.0 and 0.5 sum to 3.5, which is at least 2 but under 4, so the
		// rating is 2. Any sum of 0 or less gives 0.
		return ((4.0f <= sum) ? 3 : ((2.0f <= sum) ? 2 : ((0.0f < sum) ? 1 : 0)));
	}

	public static int calculateRatingFor (NoodleRecipe player, int taste) {
		return calculateRating(player.hydration, player.fineIndex, player.shapeIndex, taste);
	}

	public static int calculateRatingOf (NoodleRecipe noodle, Soup soup) {
		return ((noodle!= null) && (soup!= null)) ? calculateRating(noodle.hydration, noodle.fineIndex, noodle.shapeIndex, soup.dominantIndex()) : 0;
	}


	@Override
	public void load (DataReader reader) {
		typeId= reader.readInt();
		category= reader.readInt();
		threshold= reader.readInt();
		thresholds= reader.readIntArray();
	}
}
