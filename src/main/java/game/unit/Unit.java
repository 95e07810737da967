/*
 * Models a unit whose stats, skills and per-plot experience records start from a Worker template,
 * are saved and loaded in a fixed field order, and are drawn through Worker.drawFurniture.
 * Training turns a kind and a count into experience, drains the staff's energy and passes the
 * amount to gainExp. gainExp levels up the selected record, and each levelUp adds power, hp and
 * base stats from that record's CropPlot and may teach skills. getStat combines base values,
 * training bonuses and equipped skill percentages, clamped to 0..999. gainExp, getLevel and
 * levelUp act only on the record chosen by selectRecord; with no valid selection they do nothing
 * or return 0.
 */
package game.unit;

import base.util.MathUtil;
import app.game2.GameManager;
import app.game.CropPlot;
import app.game.Decoration;
import app.game.Rank;
import app.game.Worker;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class Unit
{
	/**
	 * Static, yet every constructor assigns it; it supplies the skillRanks, workers and cropPlots
	 * lookup arrays.
	 */
	private static GameManager gameManager;
	public int definitionId;

	/**
	 * 名字
	 */
	public String name;
	public int stars;
	public int rank;
	public int typeId;

	/**
	 * 基本属性
	 */
	private int[] baseStats;
	/**
	 * 基本生命
	 */
	private int baseHp;
	public int power;
	public int growth;

	/**
	 * Each entry is {skillId, level}; learnSkill keeps the list sorted by id ascending and caps
	 * the level at 8.
	 */
	public Vector<int[]> skills; // 技能id 技能等级
	/**
	 * 技能装备槽 总共两个槽位
	 */
	public int[] skillSlots;
	/**
	 * 主技能
	 */
	public int favoredSkill;
	/**
	 * 为1时可用
	 */
	public byte enabled;
	/**
	 * 标记当前选中的
	 */
	public int selected;
	/**
	 * 训练加成
	 */
	private int[] bonusStats;
	private int bonusHp;
	/**
	 * 经验和等级信息 0-cid 1-level 2-exp 3-loop
	 */
	public Vector<long[]> records;

	/**
	 * Leaves name, baseStats and bonusStats null, so load must run before getStat, addBonus or
	 * save.
	 */
	public Unit()
	{
		this.skills = new Vector();
		this.skillSlots = new int[] { -1, -1 };
		this.enabled = 1;
		this.selected = -1;
		this.records = new Vector();
		//全局变量
		this.gameManager = GameManager.getInstance();
	}

	public Unit(Worker worker)
	{
		//全局变量
		this.gameManager = GameManager.getInstance();
		this.definitionId = worker.typeId;
		this.name = worker.name;
		this.stars = worker.facilityId;

		this.rank = worker.subType;
		this.typeId = worker.tier;

		this.baseStats = new int[worker.gridCells.length];

		for (int i = 0; i < this.baseStats.length; i++)
		{
			this.baseStats[i] = worker.gridCells[i];
		}

		this.baseHp = worker.cost;
		this.power = worker.reward;
		this.growth = worker.duration;
		this.skills = new Vector();
		this.skillSlots = new int[] { -1, -1 };
		this.favoredSkill = -1;
		this.enabled = 1;
		this.selected = -1;
		// Sized like baseStats so the same index works in both arrays in getStat and addBonus.
		this.bonusStats = new int[this.baseStats.length];
		this.bonusHp = 0;
		this.records = new Vector();
	}

	//训练属性
	public int train(int kind, int times, Staff staff)
	{
		// Kind 0 earns 20 per repetition and kinds 1 to 3 earn 5; any other kind leaves this at 0.
		int i = 0;
		if (kind == 0)
			i = times * 20;
		else if (kind == 1)
			i = times * 5;
		else if (kind == 2)
			i = times * 5;
		else if (kind == 3)
			i = times * 5;
		// The experience amount defaults to 10: kind 4 gives 5 per repetition, kind 6 a flat 200,
		// and kinds 5, 7 and 8 keep 10. Any other kind takes the value above, so kind 0 with times
		// 3 gives 60, drains 3000 energy and gains 60 plus any kind-19 skill bonus.
		int j = 10;
		if (kind == 4)
			j = times * 5;
		else if (kind == 5)
			;
		else if (kind == 6)
			j = 200;
		else if ((kind == 7) || (kind == 8))
			;
		else
			j = i;
		staff.increaseStress();
		//个人体力值消耗事宜
		staff.drainEnergy(j * 50);
		return gainExp(j + getSkillBonus(19));
	}

	public int trainOnce(int kind, Staff staff)
	{
		return train(kind, 1, staff);
	}

	/**
	 * Expresses stat 0 as a percentage of a reference value: a Unit2's average or a Shop's service
	 * value. A stat of 150 against 300 gives 50; a non-positive reference or any other object
	 * gives 0, and the result is capped at 100.
	 */
	public int getProgressPercent(Object target)
	{
		int i = -1;
		if ((target instanceof Unit2))
			i = ((Unit2) target).getAverage();
		if ((target instanceof Shop))
			i = ((Shop) target).serviceValue();
		int j = 0;
		if (i <= 0)
			j = 0;
		else
		{
			j = getStat(0) * 100 / i;
			if (100 < j)
				j = 100;
		}
		return j;
	}

	//经验计算
	public long expRequired(long level, long loops)
	{
		long l = 1000L * level;
		if (0L < loops)
		{
			l *= loops;
		}

		return l;
	}

	//四个属性加法
	public void addBonus(int index, int amount)
	{
		if (index == 3)
		{
			this.bonusHp += amount;
			if (this.bonusHp < 0)
				this.bonusHp = 0;
		}
		else
		{
			bonusStats[index] += amount;
			if (this.bonusStats[index] < 0)
				this.bonusStats[index] = 0;
		}
	}

	/**
	 * Matches records by the plot's typeId; an existing match becomes the selection without
	 * creating a duplicate.
	 */
	public void selectRecord(CropPlot plot)
	{
		this.selected = 0;
		long l = plot.typeId;
		for (int i = 0; i < this.records.size(); i++)
		{
			long[] record = this.records.elementAt(i);
			if (record[0] == l)
			{
				this.selected = i;
				return;
			}
		}
		// A new record starts at level 1 with 0 experience and 0 loops, and is the selected one.
		this.records.add(new long[] { l, 1L, 0L, 0L });
		this.selected = this.records.size() - 1;
	}

	/**
	 * Reads fields in exactly the order save writes them. typeId is not stored, so it is restored
	 * from the template's tier only when a template exists.
	 */
	public void load(InputStream in)
		throws IOException
	{
		this.definitionId = Streams.readInt(in);
		this.name = Streams.readString(in);
		this.stars = Streams.readInt(in);
		this.rank = Streams.readInt(in);
		this.baseStats = MathUtil.readIntArray(in);
		this.baseHp = Streams.readInt(in);
		this.power = Streams.readInt(in);
		this.growth = Streams.readInt(in);
		int i = Streams.readInt(in);
		this.skills = new Vector();
		for (int j = 0; j < i; j++)
			this.skills.add(MathUtil.readIntArray(in));
		this.skillSlots = MathUtil.readIntArray(in);
		this.favoredSkill = Streams.readInt(in);
		this.enabled = Streams.readByte(in);
		this.selected = Streams.readInt(in);
		this.bonusStats = MathUtil.readIntArray(in);
		this.bonusHp = Streams.readInt(in);
		this.records = new Vector();
		i = Streams.readInt(in);
		for (int j = 0; j < i; j++) {
            this.records.add(MathUtil.readLongArray(in));
        }
		Worker template = getTemplate();
		if (template != null)
			this.typeId = template.tier;
	}

	/**
	 * Any change to this order must be mirrored in load.
	 */
	public void save(OutputStream out)
		throws IOException
	{
		Streams.writeInt(out, this.definitionId);
		Streams.writeString(out, this.name);
		Streams.writeInt(out, this.stars);
		Streams.writeInt(out, this.rank);
		MathUtil.writeIntArray(out, this.baseStats);
		Streams.writeInt(out, this.baseHp);
		Streams.writeInt(out, this.power);
		Streams.writeInt(out, this.growth);
		Streams.writeInt(out, this.skills.size());
		for (int i = 0; i < this.skills.size(); i++)
			MathUtil.writeIntArray(out, this.skills.elementAt(i));
		MathUtil.writeIntArray(out, this.skillSlots);
		Streams.writeInt(out, this.favoredSkill);
		Streams.writeByte(out, this.enabled);
		Streams.writeInt(out, this.selected);
		MathUtil.writeIntArray(out, this.bonusStats);
		Streams.writeInt(out, this.bonusHp);
		Streams.writeInt(out, this.records.size());
		for (int i = 0; i < this.records.size(); i++){
			MathUtil.writeLongArray(out, this.records.elementAt(i));
            }
	}
	//show效果
	public void show(Graphics graphics, int x, int y, int width, int height)
	{

		show(graphics, x, y, width, height, null, 0, null);
	}

	/**
	 * Without a template, -1 is passed for both slot values.
	 */
	public void show(Graphics graphics, int x, int y, int width, int height, Vector<Unit2> rivals, int selectedIndex, Decoration decoration)
	{
		Worker template = getTemplate();
		if (template != null)
		{
			Worker.drawFurniture(graphics, x, y, width, height, this.stars, this.rank, this.typeId, template.primarySlot, template.secondarySlot, rivals, selectedIndex, decoration);
		}
		else
		{
			Worker.drawFurniture(graphics, x, y, width, height, this.stars, this.rank, this.typeId, -1, -1, rivals, selectedIndex, decoration);
		}
	}

	public boolean isEmpty()
	{
		return this.definitionId == -1;
	}

	/**
	 * Returns true when a known skill is raised, false when the id is invalid or the skill is new.
	 * A new skill starts at level 0, and the pairwise swaps then restore ascending id order.
	 */
	public boolean learnSkill(int skillId)
	{
		if (!MathUtil.isValidIndex(this.gameManager.skillRanks, skillId))
			return false;
		for (int i = 0; i < this.skills.size(); i++)
		{
			int[] skill = this.skills.elementAt(i);
			if (skill[0] != skillId)
				continue;
			skill[1]++;
			if (8 <= skill[1])
				skill[1] = 8;
			return true;
		}
		this.skills.add(new int[] { skillId, 0 });
		for (int i = 0; i < this.skills.size() - 1; i++)
			for (int j = this.skills.size() - 1; j > i; j--)
			{
				int[] first = this.skills.elementAt(i);
				int[] second = this.skills.elementAt(j);
				if (first[0] <= second[0])
					continue;
				this.skills.setElementAt(second, i);
				this.skills.setElementAt(first, j);
			}
		return false;
	}
	// 已装备技能中指定种类的加成
	public int getSkillBonus(int kind)
	{
		for (int i = 0; i < this.skills.size(); i++)
		{
			int[] skill = this.skills.elementAt(i);
			int j = skill[0];
			int k = 0;
			if (this.favoredSkill == j)
				k = 1;
			else
			{
				for (int m = 0; m < this.skillSlots.length; m++)
				{
					if (this.skillSlots[m] != j)
						continue;
					k = 1;
					break;
				}
			}
			if ((k == 0) || !MathUtil.isValidIndex(this.gameManager.skillRanks, skill[0]))
				continue;
			Rank skillRank = this.gameManager.skillRanks[skill[0]];
			if (skillRank.kind != kind)
				continue;
			return skillRank.base + skill[1] * skillRank.step;
		}
		return 0;
	}

	/**
	 * Plot growth time times (loops + 1), kept between the growth time and 999; growth time 40
	 * with 2 loops gives 120.
	 */
	public int getLimit(CropPlot plot)
	{
		int i = plot.growthTime;
		for (int j = 0; j < this.records.size(); j++)
		{
			long[] record = this.records.elementAt(j);
			if (record[0] != plot.typeId)
				continue;
			i = (int)(record[3] + 1L) * i;
			break;
		}
		if (i < plot.growthTime)
			i = plot.growthTime;
		if (999 < i)
			i = 999;
		return i;
	}

	public Worker getTemplate()
	{

		return MathUtil.isValidIndex(this.gameManager.workers, this.definitionId) ? this.gameManager.workers[this.definitionId] : null;
	}
	// 含技能加成的属性值，范围0到999
	public int getStat(int index)
	{
		// Index 3 is base plus bonus hp with no skill bonus. Indices 0 to 2 add their own skill
		// kind plus kind 17 as a percentage: base 100, bonus 20 and 15 percent give 120 + 18 =
		// 138.
		int i = 0;
		if (index == 3)
		{
			i = this.baseHp + this.bonusHp;
		}
		else
		{
			i = this.baseStats[index];
			int j = this.bonusStats[index];
			i += j;
			int k = index == 0 ? 0 : -1;
			k = index == 1 ? 1 : k;
			k = index == 2 ? 2 : k;
			int m = 0;
			if (k != -1)
				m += getSkillBonus(k);
			m += getSkillBonus(17);
			i += i * m / 100;
		}
		if (i <= 0)
			i = 0;
		if (999 <= i)
			i = 999;
		return i;
	}

	public CropPlot getSelected()
	{
		// Uses the selected record's stored plot id as an index into the manager's cropPlots.
		return MathUtil.isValidIndex(this.records, this.selected) ? this.gameManager.cropPlots[((int)this.records.elementAt(this.selected)[0])] : null;
	}

	public long[] findRecord(CropPlot plot)
	{
		for (int i = 0; i < this.records.size(); i++)
		{
			long[] record = this.records.elementAt(i);
			if (plot.typeId != record[0])
				continue;
			return record;
		}
		return null;
	}

	public int getBonusStat(int index)
	{
		return index == 3 ? this.bonusHp : this.bonusStats[index];
	}

	public boolean canUse()
	{
		Worker template = getTemplate();
		// Usable when enabled is 1 and either there is no template or its visible value is 0 and
		// its mode is not 1.
		return ((template != null) && (template.visible == 0) && (template.mode != 1) || (template == null)) && (this.enabled == 1);
	}

	/**
	 * Returns the number of levels gained. At the cap, the record is pinned at level 25 with a
	 * full experience bar.
	 */
	public int gainExp(int exp)
	{
		int i = 0;
		if (MathUtil.isValidIndex(this.records, this.selected))
		{
			long[] record = this.records.elementAt(this.selected);
			if (getMaxLevel() <= record[1])
			{
				record[2] = expRequired(getMaxLevel(), record[3]);
				record[1] = getMaxLevel();
				return i;
			}
			//加经验
			record[2] += exp;
			// Each level costs expRequired(current level + 1, loops), and the remainder carries
			// over. From level 1 with 0 loops, gaining 5000 spends 2000 and then 3000, reaching
			// level 3 with 0 left, and returns 2.
			do
			{
				long l = expRequired(getLevel() + 1, record[3]);
				if (l > record[2])
					return i;
				i++;
				record[1] += 1L;
				// Runs after the level is incremented, so notices and skill steps see the new
				// level.
				levelUp();
				record[2] -= l;
			}
			while (getMaxLevel() > record[1]);
			// Reaching the cap fills the bar, sets the level to 25 and starts a new loop.
			record[2] = expRequired(getMaxLevel(), record[3]);
			record[1] = getMaxLevel();
			record[3] += 1L;
		}
		return i;
	}

	public boolean isSpecial()
	{

		Worker template = getTemplate();
		return (template != null) && (template.mode == 2);
	}

	public int getLevel()
	{
		return MathUtil.isValidIndex(this.records, this.selected) ? (int)this.records.elementAt(this.selected)[1] : 0;
	}

	public int getMaxLevel()
	{
		
			// Fixed cap used by gainExp and isMaxLevel.
			return 25;
		
	}

	public boolean isMaxLevel()
	{
		return getMaxLevel() <= getLevel();
	}

	 
	public void levelUp() {
		if (MathUtil.isValidIndex(records, selected)) {
			long[] record = records.
					elementAt(selected);
			int i=(int) record[0];
			int j=(int) record[1];
			// True once the record has looped, which disables skill learning; the variable is then
			// reused to hold learnSkill's result.
			boolean flag=0L < record[3];
			CropPlot outfits=gameManager.cropPlots[i];
			gameManager.addNotice("<co=25,25,255>"+name+"</co>的等级提升到了<co=25,25,255>"+getLevel()+"</co>",this);
			String str;
			if(!flag) {
				// A level listed in LEVEL_STEPS teaches the skill at the same index in the plot's
				// stageTimes; the notice says "raised" or "learned" according to learnSkill's
				// result.
				for(int h=0; h<CropPlot.LEVEL_STEPS.length; h++) {
					if(CropPlot.LEVEL_STEPS[h]==j) {
						flag=learnSkill(outfits.stageTimes[h]);
						str="<co=25,25,255>"+name+"</co>";
						String sturim=flag?str +="的技能等级提升！":(str +="学会了新技能！！");
					gameManager.addNotice(sturim, this);
					}
				}
			}
			power += 10;
			bonusHp += 1;
			// Adds the plot's stageDurations to base stats index by index, so that array must be
			// no longer than baseStats.
			for (int h = 0; h < outfits.stageDurations.length; h++)
			baseStats[h] += outfits.stageDurations[h];
		}

	}
}
