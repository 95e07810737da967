/*
 * Quest pairs a definition read by load with per-save state that readExtra and writeExtra carry in
 * the same field order. reset clears that state and, when ready is 0, calls start, which sets
 * phase to 0 and lets generateTargets roll a step index, per-item weights and a list of target
 * rows. draw and createAction both read the current row of steps and branch on its first value.
 * computeBonus and the two countMatching methods score those target rows through the game's
 * criteria array, so they need generateTargets or readExtra to have filled targets first.
 */
package app.game;

import app.game2.GameManager;
import app.save.Dialog;
import base.util.DataReader;
import base.util.MathUtil;
import game.map.Board;
import game.unit.PathCommands;
import game.unit.Shop;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.Streams;

public class Quest extends GameObject
{
	/**
	 * 1 means not started (set by the constructor and reset); start and update set it to 0, which
	 * isDone reports and isAvailable requires to be other than 1.
	 */
	private byte phase;
	public int groupId;
	public int level;
	public String title;
	public String subtitle;
	public byte repeatable;
	public int startId;
	/**
	 * Each row holds a type code in element 0 and a parameter in element 1, with an optional count
	 * or extra parameter in element 2.
	 */
	public int[][] steps;
	public String detail;
	public int[] itemIds;
	public int[] weights;
	public int baseValue;
	public int bonusValue;
	public int penalty;
	public byte ready;
	public int[] rewardIds;
	public int stepIndex;
	public int progress;
	public int counter;
	public int count;
	/**
	 * Rows of {criterion id, kind}: kind 0 marks the startId row that generateTargets always puts
	 * first, kind 1 marks the rows it picks after it.
	 */
	public int[][] targets;
	public Board effect;
	/**
	 * One two-slot buffer shared by every Quest; computeBonus overwrites and returns it on each
	 * call, so a caller must copy the values before the next call.
	 */
	private static int[] results;
	public byte flag;
	public byte enabled;

	static
	{
		Quest.results = new int[2];
	}

	public Quest()
	{
		this.effect = null;
		this.phase = 1;
		this.flag = 0;
		this.enabled = 1;
	}

	@Override
	public void load(final DataReader s)
	{
		this.typeId = s.readInt();
		this.title = s.readString();
		this.subtitle = s.readString();
		this.ready = s.readByte();
		this.repeatable = s.readByte();
		this.baseValue = s.readInt();
		this.bonusValue = s.readInt();
		this.penalty = s.readInt();
		this.level = s.readInt();
		this.itemIds = s.readIntArray();
		this.groupId = s.readInt();
		this.rewardIds = s.readIntArray();
		this.startId = s.readInt();
		this.steps = s.readIntMatrix();
		this.detail = s.readString();
	}

	@Override
	public void readExtra(final InputStream in) throws IOException
	{
		// Fields are read in exactly the order writeExtra writes them; changing one method without
		// the other breaks saved data.
		this.phase = Streams.readByte(in);
		this.flag = Streams.readByte(in);
		this.progress = Streams.readInt(in);
		this.stepIndex = Streams.readInt(in);
		this.targets = MathUtil.readIntMatrix(in);
		this.count = Streams.readInt(in);
		this.weights = MathUtil.readIntArray(in);
	}

	@Override
	public void writeExtra(final OutputStream out) throws IOException
	{
		Streams.writeByte(out, this.phase);
		Streams.writeByte(out, this.flag);
		Streams.writeInt(out, this.progress);
		Streams.writeInt(out, this.stepIndex);
		MathUtil.writeIntMatrix(out, this.targets);
		Streams.writeInt(out, this.count);
		MathUtil.writeIntArray(out, this.weights);
	}

	public void draw(final Graphics g, final int x, final int y, final int anchor)
	{
		final int[] step = this.steps[this.stepIndex];
		final int type = step[0];
		if (type == 0)
		{
			MathUtil.drawAmount(g, step[1], x, y + 6, 2, (byte)1, (byte)0);
		}
		else if (type == 1 || type == 2)
		{
			// Centres an icon 16 wide followed by 8 per digit: for step[1] = 250 the width is 16 +
			// 3 * 8 = 40, so sx = x - 20 and the number starts at x - 4.
			int sx = x - (16 + MathUtil.digitCount(step[1]) * 8) / 2;
			if (type == 1)
			{
				this.game.rewardIcons.drawIcon(g, sx, y - 3 + 6);
			}
			else
			{
				this.game.rewardIcons.drawAltIcon(g, sx, y - 3 + 6);
			}
			sx += 16;
			this.game.drawNumber(g, 15, step[1], sx, y + 6);
		}
		else if (type == 3 || type == 4 || type == 5 || type == 6)
		{
			int color = 0;
			String kind = "";
			String name = "";
			if (type == 3)
			{
				kind = "\u9053\u5177";
				name = this.game.items[step[1]].name;
				// The count suffix is added only when a third element exists and is above 1, so a
				// count of 1 shows just the name.
				if (2 < step.length && 1 < step[2])
				{
					name = name + " <co=25,25,255>" + step[2] + "</co>\u4e2a";
				}
				color = Graphics.rgb(255, 0, 0);
			}
			else if (type == 4)
			{
				kind = "\u53a8\u623f\u8bbe\u5907";
				name = this.game.kitchenTools[step[1]].name;
				if (2 < step.length && 1 < step[2])
				{
					name = name + " <co=25,25,255>" + step[2] + "</co>\u4e2a";
				}
				color = Graphics.rgb(0, 255, 0);
			}
			else if (type == 5)
			{
				kind = "\u5e97\u94fa\u88c5\u9970";
				name = this.game.decorations[step[1]].title + "\u4e00\u5957";
				color = Graphics.rgb(0, 0, 255);
			}
			else if (type == 6)
			{
				kind = "\u5e97\u94fa";
				name = this.game.stores[step[1]].title;
				color = Graphics.rgb(255, 0, 255);
			}
			if (kind.length() > 0)
			{
				g.setRgbColor(255, 255, 255);
				g.drawLabel(kind, x, y, color, 2);
				g.setColor(GameManager.textColor);
				g.drawTaggedString(name, x, y + 13, 2);
			}
			else
			{
				g.setColor(GameManager.textColor);
				g.drawTaggedString(name, x, y + 13 - 6, 2);
			}
		}
		else if (type == 7 || type == 8 || type == 9)
		{
			String str = "";
			if (type == 7)
			{
				str = "\u6c64\u6599\u98df\u6750\u8fdb\u8d27";
			}
			else if (type == 8)
			{
				final Facility facility = this.game.facilities[step[1]];
				// The text depends on the facility's status; a status other than 0 or 1 leaves the
				// string empty and draws nothing visible.
				if (facility.status == 0)
				{
					str = "\u5c0f\u9ea6\u8fdb\u8d27";
				}
				if (facility.status == 1)
				{
					str = "\u78b1\u6c34\u8fdb\u8d27";
				}
			}
			else if (type == 9)
			{
				str = "\u914d\u83dc\u8fdb\u8d27";
			}
			g.setColor(GameManager.textColor);
			g.drawString(str, x, y + 6, 2);
		}
	}

	public boolean isDone()
	{
		return this.phase == 0;
	}

	/**
	 * An event reported by the staff (kind 2: a good review, of the staff type id with the score as
	 * value) completes the achievement; the value is kept in counter.
	 */
	public void update(final int kind, final int id, final int value)
	{
		this.counter = value;
		this.phase = 0;
	}

	/**
	 * Counts the target rows whose criterion accepts the shop's broth; countMatchingKey does the
	 * same against the shop's environment.
	 */
	public int countMatchingId(final Shop shop)
	{
		int n = 0;
		for (int i = 0; i < this.targets.length; ++i)
		{
			if (this.game.criteria[this.targets[i][0]].matchesTopic(shop.broth))
			{
				++n;
			}
		}
		return n;
	}

	/**
	 * results[0] becomes the integer average of the positive scores and results[1] adds 2 for each
	 * scoring kind-0 row and 1 for each scoring kind-1 row, capped at 3. Example: the start row
	 * scores 6, one criterion scores 3 and another 0, so n = 2, results[0] = 9 / 2 = 4 and
	 * results[1] = 2 + 1 = 3.
	 */
	public int[] computeBonus(final int index)
	{
		Quest.results[0] = 0;
		Quest.results[1] = 0;
		int n = 0;
		for (int i = 0; i < this.targets.length; ++i)
		{
			final Shop2 criterion = this.game.criteria[this.targets[i][0]];
			final boolean b = this.targets[i][1] == 0;
			final int level = criterion.getScore(index);
			if (level > 0)
			{
				final int[] results = Quest.results;
				final int n2 = 0;
				results[n2] += level;
				final int[] results2 = Quest.results;
				final int n3 = 1;
				results2[n3] += (b ? 2 : 1);
				++n;
			}
		}
		// With no positive score n stays 0, the division is skipped and results[0] stays 0.
		if (n > 0)
		{
			final int[] results3 = Quest.results;
			final int n4 = 0;
			results3[n4] /= n;
		}
		if (3 < Quest.results[1])
		{
			Quest.results[1] = 3;
		}
		return Quest.results;
	}

	public int countMatchingKey(final Shop shop)
	{
		int n = 0;
		for (int i = 0; i < this.targets.length; ++i)
		{
			if (this.game.criteria[this.targets[i][0]].likes(shop.environment))
			{
				++n;
			}
		}
		return n;
	}

	@Override
	public void reset()
	{
		this.phase = 1;
		this.flag = 0;
		this.progress = 0;
		this.stepIndex = 0;
		// A single {0, 0} row, so the scoring methods find one target until generateTargets or
		// readExtra replaces it.
		this.targets = new int[1][2];
		this.counter = 0;
		this.count = 0;
		// weights is sized from itemIds, so load must run before reset.
		this.weights = new int[this.itemIds.length];
		for (int i = 0; i < this.weights.length; ++i)
		{
			this.weights[i] = 1;
		}
		// A quest whose ready byte is 0 starts at once instead of waiting in phase 1.
		if (this.ready == 0)
		{
			this.start();
		}
	}

	/**
	 * Sums count over all quests in the game, not just this one, skipping those still in phase 1.
	 */
	public int totalWeight()
	{
		int n = 0;
		for (int i = 0; i < this.game.quests.length; ++i)
		{
			if (this.game.quests[i].phase != 1)
			{
				n += this.game.quests[i].count;
			}
		}
		return n;
	}

	public boolean isAvailable()
	{
		// True only once started, and then either when repeatable is non-zero or while progress is
		// still 0 or below.
		return this.phase != 1 && (this.repeatable != 0 || this.progress <= 0);
	}

	public boolean hasProgress()
	{
		return this.progress > 0;
	}

	public void start()
	{
		this.phase = 0;
		this.generateTargets();
	}

	public void generateTargets()
	{
		this.stepIndex = MathUtil.randomInt(this.steps.length);
		this.weights = new int[this.itemIds.length];
		for (int i = 0; i < this.weights.length; ++i)
		{
			final Hero hero = this.game.heroes[this.itemIds[i]];
			// Each weight is baseValue passed through randomScale with bounds 90 and 110; a hero
			// whose flag is 0 gets half again, so a scaled value of 100 becomes 150.
			final int scale = MathUtil.randomScale(this.baseValue, 90, 110);
			int base = scale;
			if (hero.flag == 0)
			{
				base = scale * 150 / 100;
			}
			this.weights[i] = base;
		}
		final Vector v = new Vector();
		v.add(new int[] { this.startId, 0 });
		// With a valid groupId the criteria come from that group, cut to three by random removal;
		// otherwise up to three rewardIds are taken in shuffled order. Either way targets ends up
		// with at most four rows.
		if (MathUtil.isValidIndex(this.game.criterionGroups, this.groupId))
		{
			final Vector<Shop2> picked = this.game.criterionGroups[this.groupId].getIngredients();
			// Keep at most three randomly chosen criteria.
			while (3 < picked.size())
			{
				picked.removeElementAt(MathUtil.randomInt(picked.size()));
			}
			for (int j = 0; j < picked.size(); ++j)
			{
				v.add(new int[] { picked.elementAt(j).typeId, 1 });
			}
		}
		else
		{
			final int[] order = MathUtil.shuffledIndices(this.rewardIds.length);
			for (int k = 0; k < order.length && k < 3; ++k)
			{
				v.add(new int[] { this.rewardIds[order[k]], 1 });
			}
		}
		this.targets = new int[v.size()][];
		for (int l = 0; l < this.targets.length; ++l)
		{
			this.targets[l] = (int[])v.elementAt(l);
		}
	}

	/**
	 * Builds the command for the current step; types 3 and 4 use 1 as the second argument when the
	 * row has no third element, and a type outside 0 to 9 returns null.
	 */
	public Dialog createAction()
	{
		final int[] step = this.steps[this.stepIndex];
		final int type = step[0];
		Dialog action = null;
		if (type == 0)
		{
			action = Dialog.wrap(PathCommands.wait(step[1]));
		}
		else if (type == 1)
		{
			action = Dialog.wrap(PathCommands.moveTo(step[1]));
		}
		else if (type == 2)
		{
			action = Dialog.wrap(PathCommands.stop(step[1]));
		}
		else if (type == 3)
		{
			int param = 1;
			if (2 < step.length)
			{
				param = step[2];
			}
			action = Dialog.wrap(PathCommands.moveLine(step[1], param));
		}
		else if (type == 4)
		{
			int param = 1;
			if (2 < step.length)
			{
				param = step[2];
			}
			action = Dialog.wrap(PathCommands.jump(step[1], param));
		}
		else if (type == 5)
		{
			action = Dialog.wrap(PathCommands.setFacing(step[1]));
		}
		else if (type == 6)
		{
			action = Dialog.wrap(PathCommands.turn(step[1], 1));
		}
		else if (type == 7 || type == 8 || type == 9)
		{
			// Copies the row without its type code, so the command gets step[1] onward.
			final int[] param2 = new int[step.length - 1];
			for (int i = 0; i < param2.length; ++i)
			{
				param2[i] = step[i + 1];
			}
			int cmd = -1;
			if (type == 7)
			{
				cmd = 28;
			}
			else if (type == 8)
			{
				cmd = 27;
			}
			else if (type == 9)
			{
				cmd = 29;
			}
			action = Dialog.fromCommand(cmd, param2);
		}
		return action;
	}
}
