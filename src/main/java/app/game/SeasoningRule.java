/*
 * SeasoningRule turns a soup and a noodle recipe into attribute scores. load reads five arrays of
 * expression strings, and computeScores sums for each attribute the expressions of one array, or
 * of arrays 3 and 4 together when type is 3. Each expression is a comma-separated postfix list
 * whose tokens are operators, codes looked up in seasoningTable, or integer literals. Each sum is
 * randomly scaled and kept only if positive, as an {attribute index, score} pair.
 */
package app.game;

import base.util.DataReader;
import base.util.MathUtil;
import game.unit.NoodleRecipe;
import game.unit.Shop;
import game.unit.Soup;
import java.util.Vector;
import ralrarex.android.util.TextUtil;

public class SeasoningRule extends GameObject
{
	public String[][] ingredientNames;
	/**
	 * Each entry is {label and token, source and field}: source 0 reads broth.levelOf(field) and
	 * source 1 reads a recipe field chosen by field.
	 */
	private static Object[][] seasoningTable;
	/**
	 * weightA, weightB and weightC each have five entries indexed by recipe.fineIndex, so that
	 * index must lie between 0 and 4.
	 */
	private static final int[] weightA;
	private static final int[] weightB;
	private static final int[] weightC;

	static
	{
		SeasoningRule.seasoningTable = new Object[][] { { new String[] { "\u9171\u6cb9", "s0" }, new int[] { 0, 0 } }, { new String[] { "\u5473\u589e", "s1" }, new int[] { 0, 1 } }, { new String[] { "\u732a\u9aa8", "s2" }, new int[] { 0, 2 } }, { new String[] { "\u76d0", "s3" }, new int[] { 0, 3 } }, { new String[] { "\u9c7c", "s4" }, new int[] { 0, 4 } }, { new String[] { "\u5473\u9053", "s5" }, new int[] { 0, 5 } }, { new String[] { "\u6c14\u5473", "s6" }, new int[] { 0, 6 } }, { new String[] { "\u6d53\u90c1", "s7" }, new int[] { 0, 7 } }, { new String[] { "\u98ce\u5473", "n0" }, new int[] { 1, 0 } }, { new String[] { "\u7b4b\u9053", "n1" }, new int[] { 1, 1 } }, { new String[] { "\u52a0\u6c34\u7387", "n2" }, new int[] { 1, 2 } }, { new String[] { "\u7c97\u7ec6", "n3" }, new int[] { 1, 3 } }, { new String[] { "\u5f62\u72b6", "n4" }, new int[] { 1, 4 } }, { new String[] { "\u7c97\u7ec6_\u7ec6", "n5" }, new int[] { 1, 5 } }, { new String[] { "\u7c97\u7ec6_\u7c97", "n6" }, new int[] { 1, 6 } } };
		weightA = new int[] { 3, 2, 1, 2, 3 };
		weightB = new int[] { 5, 4, 3, 2, 1 };
		weightC = new int[] { 1, 2, 3, 4, 5 };
	}

	// Evaluates a comma-separated postfix expression; the first token selects the attribute index it applies to.
	private static int evaluateExpression(final int index, final String expr, final Soup broth, final NoodleRecipe recipe)
	{
		int result = 0;
		final String[] parts = TextUtil.split(expr, ",", true);
		// An expression whose first token names another attribute adds 0 for this one.
		if (parts.length > 0 && index == Integer.parseInt(parts[0]))
		{
			final Vector stack = new Vector();
			for (int i = 1; i < parts.length; ++i)
			{
				final String token = parts[i];
				final int op = operatorCode(token);
				int[] pair;
				int a;
				int b;
				if (op != -1)
				{
					// The top of the stack is the right operand and the one below it the left, so
					// "1,s0,3,-" calls applyOperator(2, level of s0, 3).
					pair = (int[])stack.lastElement();
					b = pair[0];
					stack.removeElementAt(stack.size() - 1);
					pair = (int[])stack.lastElement();
					a = pair[0];
					stack.removeElementAt(stack.size() - 1);
					final int value = MathUtil.applyOperator(op, a, b);
					stack.add(new int[] { value });
				}
				else
				{
					result = resolveValue(token, broth, recipe);
					stack.add(new int[] { result });
				}
			}
			// The value left on top of the stack is the expression's result.
			result = (int)((int[])stack.lastElement())[0];
		}
		return result;
	}

	private static int sumCategory(final int i, final String[][] table, final Soup soup, final NoodleRecipe recipe, final int type)
	{
		int sum = 0;
		if (type == 3)
		{
			final int[] categories = { 3, 4 };
			for (int k = 0; k < categories.length; ++k)
			{
				final String[] group = table[categories[k]];
				for (int j = 0; j < group.length; ++j)
				{
					sum += evaluateExpression(i, group[j], soup, recipe);
				}
			}
		}
		else
		{
			final String[] group2 = table[type];
			for (int m = 0; m < group2.length; ++m)
			{
				sum += evaluateExpression(i, group2[m], soup, recipe);
			}
		}
		return sum;
	}

	private static int operatorCode(final String token)
	{
		int op = -1;
		if (token.length() == 1)
		{
			final char c = token.charAt(0);
			if (c == '+')
			{
				op = 1;
			}
			else if (c == '-')
			{
				op = 2;
			}
			else if (c == '*')
			{
				op = 3;
			}
			else if (c == '/')
			{
				op = 4;
			}
			else if (c == '%')
			{
				op = 5;
			}
		}
		return op;
	}

	private static int resolveValue(final String token, final Soup broth, final NoodleRecipe recipe)
	{
		for (int i = 0; i < SeasoningRule.seasoningTable.length; ++i)
		{
			final Object[] entry = SeasoningRule.seasoningTable[i];
			final String[] info2 = (String[])entry[0];
			final int[] info = (int[])entry[1];
			if (info2[1].equals(token))
			{
				if (info[0] == 0)
				{
					return broth.levelOf(info[1], false);
				}
				if (info[0] == 1)
				{
					int level = 0;
					if (info[1] == 0)
					{
						level = recipe.stretch;
					}
					if (info[1] == 1)
					{
						level = recipe.twist;
					}
					if (info[1] == 2)
					{
						level = recipe.hydration;
					}
					if (info[1] == 3)
					{
						level = SeasoningRule.weightA[recipe.fineIndex];
					}
					if (info[1] == 4)
					{
						// shapeIndex is shifted by one, so the first shape counts as 1 and not 0.
						level = recipe.shapeIndex + 1;
					}
					if (info[1] == 5)
					{
						level = SeasoningRule.weightB[recipe.fineIndex];
					}
					if (info[1] == 6)
					{
						level = SeasoningRule.weightC[recipe.fineIndex];
					}
					return level;
				}
			}
		}
		// A token not found in the table must be an integer literal; anything else makes
		// Integer.parseInt throw NumberFormatException.
		return Integer.parseInt(token);
	}

	public Vector<int[]> computeScores(final int type, final Soup soup, final NoodleRecipe recipe)
	{
		final Vector<int[]> result = new Vector<int[]>();
		for (int i = 0; i < Shop.attributeNames.length; ++i)
		{
			final int raw = sumCategory(i, this.ingredientNames, soup, recipe, type);
			// Scaling happens per attribute after summing; a raw sum of 0 or less gives no entry.
			final int score = MathUtil.randomScale(raw, 90, 110);
			if (score > 0)
			{
				result.add(new int[] { i, score });
			}
		}
		return result;
	}

	@Override
	public void load(final DataReader s)
	{
		this.typeId = s.readInt();
		// Exactly five arrays are read, matching the category indices 0 to 4 that sumCategory
		// uses.
		this.ingredientNames = new String[5][];
		for (int i = 0; i < this.ingredientNames.length; ++i)
		{
			this.ingredientNames[i] = s.readStringArray();
		}
	}
}
