package game.unit;

import base.util.ByteFlag;
import base.util.Counter;
import base.util.LongCounter;
import base.util.MathUtil;
import app.game.Bonus;
import app.game.Building2;
import app.game.Dish;
import app.game.Facility2;
import app.game.Hero;
import app.game.Objective;
import app.game.Quest;
import app.game.Shop2;
import app.game.ShopItem;
import app.game.ShopStats;
import app.game.Worker2;
import app.game2.GameManager;
import app.save.Dialog;
import app.scene.MainScene;
import game.map.Board;
import game.map.GameUnit;
import game.map.Tile;
import game.map.WorldMap;
import ralrarex.android.interp.Interpolator;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Holds one player's progress: money, level and exp, the two areas, guest scheduling, the shop and
 * roulette events, notices, histories, and the save format.
 */
public class Player extends PlayerProgress
{
	/** Dan names for the rank. */
	private static final String[] DAN_NAMES = { "无段位", "初段", "二段", "三段", "四段", "五段", "六段", "七段", "八段", "九段", "十段", "皆传" };
	/** Default names for the shop title. */
	public static final String[] DEFAULT_NAMES = { "船山则夫", "海原船见" };
	/** One entry per feature flag. */
	public static final String[] FEATURE_LABELS = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
	public static final int[] DEFAULT_FLAGS = { 1, 1, 0, 0 };

	/** Guest bonus by average ingredient stage. {min average stage, min bonus, max bonus} */
	private static final int[][] RATING_TIERS = {
		{ 6, 0, 1 }, { 12, 1, 1 }, { 24, 1, 2 }, { 40, 2, 2 }, { 70, 2, 3 }
	};

	/** Recipe progress gains. {gain, chance} */
	private static final int[][] DROP_CHANCES = { { 1, 30 }, { 2, 20 }, { 3, 15 } };

	/** Cached layout parts of the objective notice. */
	private static int[][][] slotTable = null;

	public WorldMap mainStage;
	public WorldMap sideStage;
	public int storedValue;
	public int upgradeLevel;
	private int stageIndex;
	private WorldMap[] stageCache;
	private int areaIndex;
	public int rank;
	public int bonusCount;
	public int noticeIndex;
	/**
	 * {objective typeId, step, tick}, or null while no objective notice runs.
	 */
	public int[] pendingTimer;
	public int phase;
	public int timer;
	public int tick;

	/**
	 * Index into GameManager.shopItems; −1 means none.
	 */
	public int selectedEvent = -1;
	public int selectedTab = -1;

	public int eventPhase = 0;
	public int eventTimer = 0;
	/**
	 * Entries are {shop item index}; the last one is the roulette's result.
	 */
	public Vector<int[]> eventChoices = new Vector<>();
	public Object[] lastAction = null;

	/**
	 * Entries are {rating, group, flour, shape, quality}.
	 */
	public Vector<int[]> records = new Vector<>();
	public String slogan = "健康最重要";
	public String title = DEFAULT_NAMES[0];

	public Vector bags = new Vector<>();
	private LongCounter gold = new LongCounter();
	/**
	 * Entries are {calls left, side}, counted down by updateGuests.
	 */
	private Vector<int[]> guestQueue = new Vector<>();
	/**
	 * Entries are {int[]{record typeId, flag index, state, tick}, message}.
	 */
	public Vector<Object[]> noticeQueue = new Vector<>();

	public int currentSlot = -1;
	public int currentTask = -1;
	/**
	 * Score popups as {score, age}.
	 */
	public Vector<int[]> visits = new Vector<>();
	public int[][] slotCounts = new int[3][];
	public int[] counts = new int[7];
	/** Event counts of types 14 to 17 (addCount), which Quest2 conditions 14 to 17 read. */
	public int[] bonuses = new int[4];
	public int[] sideCounts = new int[6];
	public byte[] flagBytes = new byte[2];

	private ByteFlag[] features = new ByteFlag[FEATURE_LABELS.length];

	public Counter level = new Counter(1);
	public LongCounter exp = new LongCounter(0L);
	public Counter levelUpCount = new Counter(0);
	public Counter reserveB = new Counter(0);

	/**
	 * Entries are {worker typeId, stamina}.
	 */
	public Vector<int[]> hiredWorkers = new Vector<>();
	private int[] focusInfo = new int[2];
	public Vector archive = new Vector<>();
	public Vector<NoodleRecipe> queue = new Vector<>();
	public Vector<Soup> orders = new Vector<>();
	public Vector<Shop> items = new Vector<>();
	public Vector<NoodleRecipe> historyHeroes = new Vector<>();
	public Vector<Soup> historyOrders = new Vector<>();
	public Vector<Shop> historyItems = new Vector<>();
	public int currentArea = 0;

	public Vector<Unit> members = new Vector<>();
	/**
	 * Entries are {area, int[7] effect, source unit or null}.
	 */
	private Vector<Object[]> activeEffects = new Vector<>();

	private int frame = 0;
	private Counter[] counters;
	/**
	 * Indexed [type][row][0 for income, 1 for expenses], with five types.
	 */
	public long[][][] stats;
	public Counter[] counters2;

	/**
	 * Constructs a new player's profile.
	 */
	public Player()
	{
		super(5);

		// Every flag starts as 1, meaning disabled; the four enabled below are the starting
		// features.
		this.features = new ByteFlag[FEATURE_LABELS.length];
		for (int i = 0; i < this.features.length; i++)
			this.features[i] = new ByteFlag((byte) 1);

		this.gold = new LongCounter(5000L);

		// With a zero amount this only checks the high score against the starting 5000 gold; the
		// stats gain nothing.
		this.addGold(4, 0L);
		this.counters = new Counter[1];
		// Counter 0 starts at 50 of the 100 maximum held in counters2[7].
		this.counters[0] = new Counter(50);
		this.stats = new long[5][2][2];

		this.flagBytes = new byte[2];
		for (int i = 0; i < this.flagBytes.length; i++)
			this.flagBytes[i] = 1;

		this.counters2 = new Counter[13];
		for (int i = 0; i < this.counters2.length; i++)
			this.counters2[i] = new Counter();
		this.counters2[0].set(5);
		this.counters2[1].set(5);
		this.counters2[2].set(1);
		this.counters2[3].set(1);
		this.counters2[4].set(1);
		this.counters2[5].set(4);
		this.counters2[6].set(2);
		this.counters2[7].set(100); // Maximum of counter 0.
		this.counters2[8].set(3);
		this.counters2[9].set(1);
		this.counters2[10].set(0);
		this.counters2[11].set(0);
		this.counters2[12].set(1); // Hired worker limit.

		// Rows hold two entries, one per soup type and one per topping type.
		this.slotCounts = new int[3][];
		this.slotCounts[0] = new int[2];
		this.slotCounts[1] = new int[Soup.names.length];
		this.slotCounts[2] = new int[Shop.attributeNames.length];

		this.enableFeature(7);
		this.enableFeature(12);
		this.enableFeature(9);
		this.enableFeature(14);

		// Constructing a player clears the pending dialogs, effects and messages shared through
		// GameManager.
		GameManager.pendingDialogs = new Vector<>();
		GameManager.pendingEffects = new Vector<>();
		GameManager.infoMessages = new Vector<>();
	}


	/**
	 * Gets the speed scale for the given index.
	 * 
	 * @param idx
	 *           0, 1, 2 or 3.
	 * @return the speed scale.
	 */
	public static float getSpeedScale(int idx)
	{
		// Indexes outside 0–3 give 1.0.
		float ret = 1.0F;
		switch (idx)
		{
			case 0:
				ret = 2.5F;
				break;
			case 1:
				ret = 1.5F;
				break;
			case 2:
				ret = 1.0F;
				break;
			case 3:
				ret = 0.75F;
				break;
		}

		return ret;
	}

	/**
	 * Returns the experience needed for the given level.
	 * 
	 * @param level
	 *           the level.
	 * @return the points needed, never negative.
	 */
	public static long getRequiredExp(long level)
	{
		long pts = 0L;
		// Four bands, each giving the cost of one level: up to 30 it is 63 × level − 100 (level 2
		// → 26, level 30 → 1790); 31 to 50 is 2 × level² (31 → 1922, 50 → 5000); 51 to 90 is 10000
		// × level − 495000 (51 → 15000, 90 → 405000); above 90 it is 50 × level² (91 → 414050, 99
		// → 490050).
		if (level <= 30L)
			pts = level * 63L - 100L;
		else if (level <= 50L)
			pts = level * level * 2L;
		else if (level <= 90L)
			pts = level * 10000L - 495000L;
		else
			pts = 50L * level * level;

		// Only levels of 1 or less go negative here: level 1 gives 63 − 100 = −37 and level 0
		// gives −100, both clamped to 0.
		return pts >= 0L ? pts : 0L;
	}

	/**
	 * Creates the dialog shown when something is lacking.
	 * 
	 * @param type
	 *           the lacking kind.
	 * @param amount
	 *           the amount needed.
	 * @return the dialog.
	 */
	public static Dialog createShortageDialog(int type, long amount)
	{
		String msg = getShortageText(type);
		Dialog ret = null;
		// Kind 2 always leads to the shop prompt, or to Dialog 15 while bonus points remain. Kind
		// 3 leads there only when the amount fits within the energy cap. Everything else gets a
		// plain text dialog.
		if (type == 2 || type == 3)
		{
			boolean toShop = true;
			if (type == 3)
			{
				if (amount > GameManager.currentStage.getEnergyCap())
					toShop = false;
			}
			else if (type != 2)
				toShop = false;

			if (toShop)
			{
				if (type == 2 && GameManager.currentStage.bonusPoints.get() > 0)
					return new Dialog(15);

				ret = new Dialog(14);
				ret.kind = type;
				ret.options = Dialog.withOptions("徽章不足<br>打开商店", "去商店\t去奖励");
				return ret;
			}
		}

		ret = Dialog.create(msg);
		return ret;
	}

	/**
	 * Schedules or spawns the guests of an area.
	 */
	private void updateGuests(WorldMap map, Dish dish, boolean schedule, boolean advance, Vector<int[]> queue, int bonus, int chance,
			boolean useIngredients)
	{
		// Counts the guests on the side area; more than 200 limits a scheduling pass to a single
		// guest.
		int size = 0;
		if (getAreaType(map) == 1)
		{
			for (int f1 = 0; f1 < GameManager.soldierGroups[1].size(); f1++)
			{
				Soldier actor = (Soldier) GameManager.soldierGroups[1].elementAt(f1);
				if (actor.map == map)
					size++;
			}
		}

		boolean caution = 200 < size;

		if (schedule)
		{
			// The tier starts at half the active count. The average ingredient stage then adds a
			// random bonus from the highest RATING_TIERS row it reaches, scanning from the top.
			// Example: stages 10, 20 and 30 average 20, which reaches {12, 1, 1}, so one is added;
			// an average under 6 adds nothing.
			int tier = dish.countActive() / 2;
			Vector<Shop2> items = dish.getIngredients();
			if (items.size() > 0)
			{
				int sum = 0;
				for (int f1 = 0; f1 < items.size(); f1++)
				{
					Shop2 item = items.elementAt(f1);
					sum = sum + item.stage;
				}

				int qty = sum / items.size();
				for (int i = RATING_TIERS.length - 1; i >= 0; i--)
				{
					int[] rate = RATING_TIERS[i];
					if (rate[0] <= qty)
					{
						tier = tier + MathUtil.randomRange(rate[1], rate[2]);
						break;
					}
				}
			}

			// No guests are scheduled after 21 o'clock.
			if (21 > GameManager.runtimeData.values[3] / 60 / 60)
			{
				// Reached only before 21 × 3600 seconds into the day. A promotion worker adds one
				// or two to the tier.
				if (this.findPromoWorker(0) != null)
					tier += MathUtil.randomRange(1, 2);

				// Scaled by the dish's energy percent: tier 5 at 60 percent becomes 3.
				tier = tier * dish.getEnergyPercent() / 100;
				if (tier <= 0)
					tier = MathUtil.randomRange(0, 1);

				boolean bo = getAreaType(map) == 0;
				// The main area gets two guests per tier; the side area gets 125 percent, rounded
				// down. Tier 3 gives 6 or 3.
				int amount = bo ? tier * 2 : (tier * 125) / 100;
				if (caution && amount > 0)
					amount = 1;

				// The amount > 0 guard keeps the 60 / amount below from dividing by zero.
				if (amount > 0)
				{
					for (int f1 = 0; f1 < amount; f1++)
					{
						// The delay in calls is the index plus 60 / amount plus 5 to 15. Four
						// guests wait 20–30, 21–31, 22–32 and 23–33 calls.
						int timing = f1 + (60 / amount + MathUtil.randomRange(5, 15));
						int side = 0;
						// Main-area guests alternate between side 0 and side 1; side-area entries
						// always keep side 0.
						if (bo)
							side = f1 % 2 == 0 ? 0 : 1;

						queue.add(new int[] { timing, side });
					}
				}
			}
		}
		else if (advance)
		{
			// Runs backwards so that removing a due entry does not skip the next one. Every call
			// counts each entry down by one.
			for (int f1 = queue.size() - 1; f1 >= 0; f1--)
			{
				int[] guestTiming = queue.elementAt(f1);
				guestTiming[0]--;
				if (guestTiming[0] <= 0)
				{
					// Entries with side 0, which includes every side-area entry, always take the
					// weighted path below. Side 1 entries take it only when randomInt(101) ≥ 80,
					// 21 chances in 101; otherwise they spawn a uniformly picked, untargeted
					// guest.
					boolean boriate = 1 < guestTiming.length && guestTiming[1] == 0;

					queue.removeElementAt(f1);
					Vector<Shop2> items = useIngredients ? dish.getIngredients() : dish.getPreparedIngredients();
					if (items.size() > 0)
					{
						if (getAreaType(map) == 0)
						{
						}

						if (getAreaType(map) == 1)
						{
						}

						if (boriate || MathUtil.randomInt(101) >= 80)
						{
							// The targeting rate is half the popularity plus bonus / 30, with 30
							// more for a promotion worker, clamped to 10–75. A draw under chance
							// out of 1001 raises it to 100.
							int rate = dish.getHungerPercent() / 2 + bonus / 30;
							if (this.findPromoWorker(0) != null)
								rate += 30;

							if (rate < 10)
								rate = 10;
							else if (75 < rate)
								rate = 75;

							int vipRate = MathUtil.randomInt(1001) < chance ? 100 : rate;

							int avg = 0;
							for (int f2 = 0; f2 < items.size(); f2++)
							{
								Shop2 item = items.elementAt(f2);
								avg = avg + item.stage;
							}
							avg = avg / items.size();
							Vector lotts = new Vector<>();
							for (int f2 = 0; f2 < items.size(); f2++)
							{
								Shop2 item = items.elementAt(f2);
								// Ingredients far below the average are picked more often.
								int weight = 10;
								// At or below half the average stage the weight is 25 instead of
								// 10: with an average of 20, a stage-10 ingredient gets 25.
								int percent = MathUtil.percentOf((long) item.stage, (long) avg);
								if (percent <= 50)
									weight = 25;

								lotts.add(new Object[] { item, new int[] { weight } });
							}

							// Rejection sampling: a random entry is accepted with weight chances
							// in 101. After size × 100 rejections the last draw is taken, so the
							// loop always ends.
							int trys = 0;
							Shop2 chosen;
							while (true)
							{
								Object[] lot = (Object[]) lotts.elementAt(MathUtil.randomInt(lotts.size()));
								chosen = (Shop2) lot[0];
								int weight = ((int[]) lot[1])[0];
								if (MathUtil.randomInt(101) < weight || lotts.size() * 100 < trys)
									break;

								trys++;
							}

							this.spawnGuest(map, chosen, MathUtil.randomInt(101) < vipRate);
							// Skips the uniform spawn below for a guest that is already placed.
							continue;
						}

						this.spawnGuest(map, items.elementAt(MathUtil.randomInt(items.size())), false);
					}
				}
			}
		}
	}

	/**
	 * Spawns a guest in the area.
	 * 
	 * @param map
	 *           the area.
	 * @param item
	 *           the guest's record.
	 * @param targeted
	 *           whether the guest goes to a chosen group.
	 */
	private void spawnGuest(WorldMap map, Shop2 item, boolean targeted)
	{
		Soldier actor = new Soldier(item);
		GameManager.soldierGroups[1].add(actor);
		actor.setMap(map);
		// Needs at least one spawn area with at least one tile.
		int[] indexes = MathUtil.shuffledIndices(map.tileClusters.size());
		Vector<Tile> spawnArea = map.tileClusters.elementAt(indexes[0]);
		Tile ntile = spawnArea.elementAt(MathUtil.randomInt(spawnArea.size()));
		int[] ntp = map.getScreenPos(ntile.getCol(), ntile.getRow());
		actor.placeAt(ntp, 2);

		Board station = this.chooseGroup(map, null, item);
		// Set to 1 during the day before evening. Guests only head for a chosen group outside that
		// window.
		int dayEndHour = GameManager.isDaytime() && !GameManager.isEvening() ? 1 : 0;
		if (station != null && targeted && dayEndHour == 0)
			actor.setTargetGroup(station);
		else if (MathUtil.randomInt(101) >= 20 || !this.assignTileTarget(map, actor))
			actor.wander();
	}

	/**
	 * Runs the current shop event of the side area.
	 * 
	 * @param scene
	 *           the current scene.
	 */
	private void updateShopEvent(Scene scene)
	{
		app.game.Shop shop = this.getShop();
		if (shop != null)
		{
			// Phase 0 waits for night and idle groups, then sends the shop's guests. Phase 1 waits
			// until they are gone. Phase 2 shows the result dialog, and phase 3 ends without one.
			// Both 2 and 3 reset the task to −1 through startTask.
			if (this.phase == 0)
			{
				if (!GameManager.isDaytime())
				{
					int countE = 0;
					for (int i = 0; i < this.sideStage.squads.size(); i++)
					{
						Board group = this.sideStage.squads.elementAt(i);
						if (group.isFlagged())
							countE++;
					}

					// With no open group at night, the event ends without a dialog.
					if (countE <= 0)
						this.phase = 3;
					else
					{
						for (int i = 0; i < this.sideStage.squads.size(); i++)
						{
							Board group = this.sideStage.squads.elementAt(i);
							// Any open, incomplete group with pending orders, seated guests or an
							// unclear state makes this return early; phase 0 is retried on the
							// next call.
							if (!group.isComplete() && group.isFlagged())
							{
								if (group.orderQueue.size() <= 0)
								{
									for (int i1 = 0; i1 < group.staffList.size(); i1++)
									{
										if (group.staffList.elementAt(i1).carried.size() > 0)
											return;
									}

									if (!group.isClear())
										return;

									continue;
								}

								// Wait until the open groups are idle.
								return;
							}
						}

						// Complete groups are dropped. With none left, the phase stays 0.
						Vector<Board> groups = this.sideStage.getFlaggedSquads();
						for (int i = groups.size() - 1; i >= 0; i--)
						{
							if (groups.elementAt(i).isComplete())
								groups.removeElementAt(i);
						}

						if (groups.size() > 0)
						{
							this.phase = 1;

							Vector items = new Vector<>();
							for (int i = 0; i < groups.size(); i++)
								items.add(new int[] { i, shop.computeScore(groups.elementAt(i).pieces.elementAt(0)) });

							// Sort by score, highest first.
							for (int i = 0; i < items.size() - 1; i++)
								for (int i1 = items.size() - 1; i1 > i; i1--)
								{
									int[] item = (int[]) items.elementAt(i);
									int[] item2 = (int[]) items.elementAt(i1);
									if (item[1] < item2[1])
									{
										items.setElementAt(item2, i);
										items.setElementAt(item, i1);
									}
								}

							int[] indexes = MathUtil.shuffledIndices(this.sideStage.tileClusters.size());
							Vector<Tile> area = this.sideStage.tileClusters.elementAt(indexes[0]);
							Tile ntile = area.elementAt(MathUtil.randomInt(area.size()));
							int[] entrance = this.sideStage.getScreenPos(ntile.getCol(), ntile.getRow());

							// All shop guests enter at one entrance and head for the top-scoring
							// group, with stance i × 5 (0, 5, 10, …).
							for (int i = 0; i < shop.quantity; i++)
							{
								Shop2 item = shop.getItem();
								Soldier actor = new Soldier(item);

								// mode3 0 marks the shop's guests, and phase 1 counts them.
								actor.mode3 = 0;
								GameManager.soldierGroups[1].add(actor);
								actor.setMap(this.sideStage);
								actor.placeAt(entrance, 2);

								if (items.size() > 0)
									actor.setTargetGroupWithStance(groups.elementAt(((int[]) items.elementAt(0))[0]), i * 5);
								else
								{
									area = this.sideStage.tileClusters.elementAt(indexes[1]);
									ntile = area.elementAt(MathUtil.randomInt(area.size()));
									entrance = this.sideStage.getScreenPos(ntile.getCol(), ntile.getRow());

									actor.setPosition(entrance[0], entrance[1]);
									actor.activate();
								}
							}
						}
					}
				}
			}
			else if (this.phase == 1)
			{
				int sans = 0;
				for (int i = 0; i < GameManager.soldierGroups[1].size(); i++)
				{
					Soldier actor = (Soldier) GameManager.soldierGroups[1].elementAt(i);
					if (actor.mode3 == 0)
						sans++;
				}

				if (sans <= 0)
				{
					// Revenue at or below the stage timer leads to the result dialog; more revenue
					// ends in phase 3.
					if (shop.getRevenue() - GameManager.currentStage.timer <= 0)
						this.phase = 2;
					else
						this.phase = 3;
				}
			}
			else if (this.phase == 2)
			{
				shop.status = 0;

				GameManager.quests2[63].triggerNow();
				scene.transitionTo(Dialog.fromShop(shop));

				this.startTask(-1);
			}
			else if (this.phase == 3)
			{
				GameManager.quests2[68].triggerNow();

				this.startTask(-1);
			}
		}
		else
			this.startTask(-1);
	}

	/**
	 * Tries to send the actor to a tile of the side area.
	 * 
	 * @param map
	 *           the area.
	 * @param actor
	 *           the actor.
	 * @return true, if a target was set.
	 */
	private boolean assignTileTarget(WorldMap map, Soldier actor)
	{
		// Works only on the side area and only outside the daytime-before-evening window. Type 0
		// tiles with a unit type get weight 50 and type 3 tiles get 25. Each is tried once in
		// shuffled order, so the call can end without a target.
		int mode = 0;
		if (getAreaType(map) == 1)
		{
			int dayEndHour = GameManager.isDaytime() && !GameManager.isEvening() ? 1 : 0;
			Vector splots = new Vector<>();
			Vector[] groups = new Vector[] { map.collectTilesByType(0), map.collectTilesByType(3) };
			if (dayEndHour == 0 && groups[0].size() + groups[1].size() > 0)
			{
				for (int i = 0; i < groups.length; i++)
					for (int i1 = 0; i1 < groups[i].size(); i1++)
					{
						Tile tile = (Tile) groups[i].elementAt(i1);
						if (tile.effect == null || tile.effect.getUnitInfo() == null)
							continue;

						splots.add(new Object[] { tile, new int[] { i == 0 ? 50 : 25 } });
					}

				if (splots.size() > 0)
				{
					int[] indexes = MathUtil.shuffledIndices(splots.size());
					for (int i = 0; i < indexes.length; i++)
					{
						Object[] ary = (Object[]) splots.elementAt(indexes[i]);
						Tile seat = (Tile) ary[0];
						int[] ints = (int[]) ary[1];
						if (MathUtil.randomInt(101) < ints[0])
						{
							// About one guest in ten gets attack type 1.
							actor.attackType = MathUtil.randomInt(101) < 10 ? 1 : 0;
							actor.attackStep = 0;
							actor.setTarget(seat);
							mode = 2;
							break;
						}
					}

					return mode != 0;
				}
			}
		}

		return false;
	}

	public static String getDanName(int count)
	{
		// Out-of-range counts, including anything above 11, give the last name.
		String content = MathUtil.isValidIndex(DAN_NAMES, count) ? DAN_NAMES[count] : DAN_NAMES[DAN_NAMES.length - 1];

		return content;
	}

	/**
	 * Returns the name of a point type.
	 * 
	 * @param type
	 *           the type.
	 * @return the name, empty for unknown types.
	 */
	public static String getPointName(int type)
	{
		String ret = type == 0 ? "魂点数" : "";
		return ret;
	}

	/**
	 * Returns the "not enough" text of a kind.
	 * 
	 * @param kind
	 *           the kind.
	 * @return the text.
	 */
	public static String getShortageText(int kind)
	{
		// Kinds outside 0–3 produce the suffix alone.
		String content = kind == 0 ? "钱" : "";
		content = kind == 1 ? Player.getPointName(0) : content;

		content = kind == 3 ? "耐力" : kind == 2 ? "徽章" : content;
		content += "不足";

		return content;
	}

	public static Dialog createMoneyShortageDialog()
	{
		Dialog dialog = Player.createShortageDialog(0, 0L);
		return dialog;
	}

	/**
	 * Returns the gold.
	 * 
	 * @return the gold.
	 */
	public long getGold()
	{
		return this.gold.get();
	}

	/**
	 * Returns the value of counter 0.
	 * 
	 * @return the amount.
	 */
	public int getStrength()
	{
		return this.getCounterValue(0);
	}

	/**
	 * Returns counter 0 as a percent of its maximum.
	 * 
	 * @return the percent.
	 */
	public int getUsagePercent()
	{
		return MathUtil.percentOf((long) this.getCounterValue(0), (long) this.getCounterMax(0));
	}

	/**
	 * Ages the score popups and the area effects.
	 */
	public void handleTurnEnd()
	{
		// Score popups are {score, age}; each is dropped once its age passes 10, after 11 calls.
		for (int i = this.visits.size() - 1; i >= 0; i--)
		{
			int[] timer = this.visits.elementAt(i);
			timer[1]++;

			if (10 < timer[1])
				this.visits.removeElementAt(i);
		}

		// The effect array holds [0] and [1] as position, [2] and [3] as the two values, [4] as
		// state, [5] as state timer and [6] as frame. After 21 frames the effect enters state 1
		// for 11 ticks, then state 2 for 31 ticks. Each pass clears the first nonzero value, [2]
		// before [3], so an effect with both values plays twice before it is removed.
		for (int i = this.activeEffects.size() - 1; i >= 0; i--)
		{
			Object[] data = this.activeEffects.elementAt(i);
			int[] effect = (int[]) data[1];

			effect[6]++;
			if (effect[6] == 21)
				effect[4] = 1;

			if (effect[4] == 1)
			{
				effect[5]++;
				if (10 < effect[5])
				{
					effect[5] = 0;
					effect[4] = 2;
				}
			}
			else if (effect[4] == 2)
			{
				effect[5]++;

				if (30 < effect[5])
				{
					// Restarting the frame count replays the effect for the value still left.
					effect[6] = 0;

					effect[4] = 0;
					effect[5] = 0;

					if (effect[2] != 0)
						effect[2] = 0;
					else if (effect[3] != 0)
						effect[3] = 0;

					if (effect[2] == 0 && effect[3] == 0)
						this.activeEffects.removeElementAt(i);
				}
			}
		}
	}

	/**
	 * Checks whether a shop event is waiting to start.
	 * 
	 * @return true, if there is a shop and its event has not started.
	 */
	public boolean canWork()
	{
		boolean ok = this.getShop() != null && this.phase == 0;
		return ok;
	}

	/**
	 * Checks whether features 1 and 2 are enabled.
	 * 
	 * @return true, if both are enabled.
	 */
	public boolean isHeroEventEnabled()
	{
		return this.isFeatureEnabled(1) && this.isFeatureEnabled(2);
	}

	/**
	 * Advances the recipe progress and creates the dialog of a new hero, if any.
	 * 
	 * @return the dialog, or null.
	 */
	public Dialog createHeroDialog()
	{
		Dialog dialog = null;
		if (!this.isHeroEventEnabled())
			return dialog;

		// Collects the groups already on the side area so their heroes are skipped.
		Vector items = new Vector<>();
		WorldMap stage = this.getArea(1);
		for (int i = 0; i < stage.squads.size(); i++)
		{
			Board group = stage.squads.elementAt(i);
			if (group.unit != null)
				items.add(group.unit);
		}

		// The prepared count covers every dish whose fresh is not 1.
		int countD = 0;
		for (int i = 0; i < GameManager.dishes.length; i++)
		{
			Dish memo = GameManager.dishes[i];
			if (memo.fresh == 1)
				continue;

			countD = countD + memo.countPrepared();
		}

		Vector lotts = new Vector<>();
		for (int i = 0; i < GameManager.dishes.length; i++)
		{
			Dish memo = GameManager.dishes[i];
			if (memo.fresh == 1)
				continue;

			for (int f2 = 0; f2 < memo.recipeData.length; f2++)
			{
				// In recipeData rows, [0] is compared with the player level, [1] with the prepared
				// count, and [2] indexes GameManager.heroes.
				int count = memo.recipeData[f2][0];
				int exp = memo.recipeData[f2][1];
				int levelIndex = memo.recipeData[f2][2];
				Hero hero = GameManager.heroes[levelIndex];

				if (countD < exp)
					continue;

				if (this.level.get() < count)
					continue;

				if (hero.shape == 0 && hero.progressA > 0)
					continue;

				// Skip heroes already in the area.
				boolean reward = false;
				for (int f1 = 0; f1 < items.size(); f1++)
				{
					UnitGroup group = (UnitGroup) items.elementAt(f1);
					if (group.levelIndex == levelIndex)
					{
						reward = true;
						break;
					}
				}
				if (reward)
					continue;

				int bonus = 0;
				// Picks a random DROP_CHANCES row and keeps it with its chance in 101. Weighted
				// 30:20:15, a draw gains 1, 2 or 3 about 46, 31 and 23 percent of the time, about
				// 1.8 on average, so a row passes 10 after about six calls. After 3000 failed
				// tries the gain is 0.
				for (int i1 = 0; i1 < Player.DROP_CHANCES.length * 1000; i1++)
				{
					int rand = MathUtil.randomInt(Player.DROP_CHANCES.length);
					int perc = Player.DROP_CHANCES[rand][1];
					if (MathUtil.randomInt(101) < perc)
					{
						bonus = Player.DROP_CHANCES[rand][0];
						break;
					}
				}
				memo.counts[f2] = memo.counts[f2] + bonus;
				// Progress keeps accumulating across calls; only the chosen row is reset to 0
				// below.
				if (10 < memo.counts[f2])
					lotts.add(new Object[] { GameManager.heroes[levelIndex], memo, new int[] { f2 } });
			}
		}
		// Puts the least progressed hero first.
		for (int i = 0; i < lotts.size() - 1; i++)
			for (int i1 = lotts.size() - 1; i1 > i; i1--)
			{
				Object[] data = (Object[]) lotts.elementAt(i);
				Object[] data2 = (Object[]) lotts.elementAt(i1);
				if (((Hero) data[0]).progressA > ((Hero) data2[0]).progressA)
				{
					lotts.setElementAt(data2, i);
					lotts.setElementAt(data, i1);
				}
			}

		if (lotts.size() <= 0)
			return dialog;

		Vector<Tile> areas = stage.findDeepTiles();
		Object[] datas = (Object[]) lotts.elementAt(0);
		Hero hero = (Hero) datas[0];
		Dish memo = (Dish) datas[1];
		int[] arr = (int[]) datas[2];
		int idx = -1;

		// Tries size × 1000 random tiles and keeps the last placeable one. With no empty tile, idx
		// stays −1.
		for (int i = 0; i < areas.size() * 1000; i++)
		{
			int rand = MathUtil.randomInt(areas.size());
			Tile tile = areas.elementAt(rand);
			if (stage.isAreaFree(GameManager.facilities2[hero.grade], tile))
				idx = rand;
		}

		if (idx == -1)
			return dialog;

		boolean upgrade = false;
		Facility2 facility = GameManager.facilities2[hero.grade];
		Tile destEntrance = areas.elementAt(idx);

		int col = destEntrance.getCol();
		int row = destEntrance.getRow();
		int newIdx = -1;
		// A level 2 cell to the left gives the alternative recipe. One to the right gives the main
		// recipe, marks an upgrade and overrides the left. With neither, nothing is consumed and
		// the progress waits for a later call.
		if (MathUtil.isValidIndex(stage.grid, col - 1, row) && stage.grid[row][col - 1].level == 2)
			newIdx = facility.altRecipeIndex;

		if (MathUtil.isValidIndex(stage.grid, col + 1, row) && stage.grid[row][col + 1].level == 2)
		{
			upgrade = true;
			newIdx = facility.recipeIndex;
		}

		if (newIdx == -1)
			return dialog;

		hero.progressA++;

		memo.counts[arr[0]] = 0;
		dialog = Dialog.fromHero(hero, facility, upgrade, destEntrance);

		return dialog;
	}

	/**
	 * Shows a satisfied objective or advances the current one.
	 */
	public void updateObjectives()
	{
		// Objectives wait while shop notices are queued; drawObjectiveNotice waits the same way.
		if (this.noticeQueue.size() <= 0)
		{
			if (this.pendingTimer == null)
			{
				// Only the first satisfied objective is shown per pass.
				for (int f1 = 0; f1 < GameManager.objectives.length; f1++)
				{
					Objective obj = GameManager.objectives[f1];
					if (obj.isSatisfied())
					{
						this.showObjective(obj);
						break;
					}
				}
			}
			else
			{
				// pendingTimer is {objective typeId, step, tick}. The step advances every 21
				// calls, and at step 4, 84 calls after showing, the objective is applied and the
				// slot freed. typeId is used as an index into GameManager.objectives.
				int[] timer = this.pendingTimer;
				timer[2]++;

				if (20 < timer[2])
				{
					timer[2] = 0;
					timer[1]++;
					if (4 <= timer[1])
					{
						Objective obj = GameManager.objectives[timer[0]];
						obj.activeFlag = 0;
						obj.stateFlag = 0;
						obj.savedIndex = GameManager.runtimeData.values[1];
						obj.savedCount = GameManager.runtimeData.values[2];
						obj.apply();

						this.pendingTimer = null;
					}
				}
			}
		}
	}

	/**
	 * Advances the first notice in the queue.
	 */
	public void updateNotices()
	{
		if (this.noticeQueue.size() > 0)
		{
			// Only the first notice runs. Its state −1 becomes 0 on the first call; state 0 lasts
			// 20 calls, 1 lasts 40 and 2 lasts 20, after which the notice is removed. ints[0]
			// indexes GameManager.shopRecords.
			Object[] noti = this.noticeQueue.elementAt(0);
			int[] ints = (int[]) noti[0];
			String job = (String) noti[1];
			if (ints[2] == -1)
			{
				ints[3]++;
				ints[3] = 0;
				ints[2] = 0;
			}
			else if (ints[2] == 0)
			{
				// Sliding in.
				ints[3]++;
				if (20 <= ints[3])
				{
					ints[3] = 0;
					ints[2] = 1;
				}
			}
			else if (ints[2] == 1)
			{
				// Displaying.
				ints[3]++;
				if (40 <= ints[3])
				{
					ints[3] = 0;
					ints[2] = 2;

					Shop2 item = GameManager.shopRecords[ints[0]];
					// The sound is queued only when item.count is a valid sound index and the
					// message is not empty; the event is posted either way.
					if (MathUtil.isValidIndex(GameManager.quests2, item.count) && job != null && job.length() > 0)
						GameManager.quests2[item.count].enqueue(3, item.typeId, job);

					GameManager.postEvent(item.slotTable[ints[1]][0], 3, item.typeId, "");
				}
			}
			else if (ints[2] == 2)
			{
				// Sliding out.
				ints[3]++;
				if (20 <= ints[3])
					this.noticeQueue.removeElementAt(0);
			}
		}
	}

	/**
	 * Finishes the routes, rebuilds the member list and switches to the next scene.
	 */
	public void finishDay()
	{
		WorldMap stage = this.mainStage;
		stage.collectTiles();

		stage = this.sideStage;
		stage.collectTiles();
		this.calculateRoutes();

		// Keep the units that are not taken from the slots.
		Vector<Unit> leftMems = new Vector<>();
		// The new list holds every slot's unit in slot order, followed by the kept units.
		for (int i = 0; i < this.members.size(); i++)
		{
			Unit cable = this.members.elementAt(i);
			if (cable.isEmpty())
				leftMems.add(cable);
		}

		this.members = new Vector<>();
		for (int f1 = 0; f1 < GameManager.memberSlots.length; f1++)
			this.members.add(GameManager.memberSlots[f1].detail);

		for (int i = 0; i < leftMems.size(); i++)
			this.members.add(leftMems.elementAt(i));

		Scene scene = new Dialog(11);
		GameManager.switchScene(scene);
	}

	/**
	 * Finds the rating of a recipe record.
	 * 
	 * @return the rating, or -1 if there is no record.
	 */
	public int findRating(int grp, int bi, int rd, int di)
	{
		// Kind goes through toGroup both here and in addRecord, so kinds in one group share
		// records. The first match wins.
		grp = NoodleRecipe.toGroup(grp);
		int ret = -1;
		for (int idx = 0; idx < this.records.size(); idx++)
		{
			int[] rAry = this.records.elementAt(idx);
			if (rAry[1] == grp && rAry[2] == bi && rAry[3] == rd && rAry[4] == di)
			{
				ret = rAry[0];
				break;
			}
		}

		return ret;
	}

	/**
	 * Checks whether a worker can be hired.
	 * 
	 * @param worker
	 *           the worker.
	 * @return 0 if allowed, 1 if the limit is reached, 2 if the same type is hired.
	 */
	public int checkWorker(Worker2 worker)
	{
		int ret = 0;
		// Only limited workers are checked. Below the limit in counters2[12], a hired worker with
		// the same typeA and typeB gives 2; at or over the limit the result is 1. The type check
		// scans every hired worker, limited or not.
		if (worker.hasLimit())
		{
			if (this.counters2[12].get() > this.hiredWorkers.size())
			{
				for (int idx = 0; idx < this.hiredWorkers.size(); idx++)
				{
					int profId = this.hiredWorkers.elementAt(idx)[0];
					Worker2 other = GameManager.workers2[profId];
					if (worker.typeA == other.typeA && worker.typeB == other.typeB)
						return 2;
				}
				return ret;
			}
			ret = 1;
		}
		return ret;
	}

	/**
	 * Gets the rating of a recipe.
	 * 
	 * @param recipe
	 *           the recipe.
	 * @param quality
	 *           the quality key.
	 * @return the rating, or -1.
	 */
	public int findRatingOf(NoodleRecipe recipe, int quality)
	{
		int flag = recipe == null ? -1 : this.findRating(recipe.kind, recipe.flourIndex, recipe.shapeIndex, quality);
		return flag;
	}

	/**
	 * Returns the selected roulette event.
	 * 
	 * @return the event, or null.
	 */
	public ShopItem getSelectedEvent()
	{
		ShopItem ret = null;
		if (MathUtil.isValidIndex(GameManager.shopItems, this.selectedEvent))
			ret = GameManager.shopItems[this.selectedEvent];

		return ret;
	}

	/**
	 * Finds a hired worker of the given types.
	 * 
	 * @param a1
	 *           the first type.
	 * @param a2
	 *           the second type.
	 * @return the worker, or null.
	 */
	public Worker2 findWorker(int a1, int a2)
	{
		Worker2 label = null;
		for (int idx = 0; idx < this.hiredWorkers.size(); idx++)
		{
			int[] sch = this.hiredWorkers.elementAt(idx);
			// Entries are {worker typeId, stamina}, and [0] indexes GameManager.workers. The first
			// match wins.
			int profId = sch[0];
			int st = sch[1];
			Worker2 label2 = GameManager.workers2[profId];
			if (label2.typeA == a1 && label2.typeB == a2)
			{
				label = label2;
				break;
			}
		}

		return label;
	}

	/**
	 * Chooses a group for a guest.
	 * 
	 * @return the group, or null.
	 */
	public Board chooseGroup(WorldMap map, Vector<int[]> proc, Shop2 item1)
	{
		// The filters run in order: excluded {groupIndexA, groupIndexB} pairs, the shop rule,
		// topping match, crowding, then a weighted draw over whatever remains.
		Vector<Board> items = map.getFlaggedSquads();

		if (proc != null)
		{
			// Remove the excluded groups.
			for (int f2 = items.size() - 1; f2 >= 0; f2--)
			{
				Board station = items.elementAt(f2);
				for (int f1 = 0; f1 < proc.size(); f1++)
				{
					int[] indexAry = proc.elementAt(f1);
					if (station.groupIndexA == indexAry[0] && station.groupIndexB == indexAry[1])
					{
						items.removeElementAt(f2);
						break;
					}
				}
			}
		}

		// While a shop task runs on the side area, only complete groups stay candidates.
		if (getAreaType(map) == 1 && this.getShop() != null)
			for (int i = items.size() - 1; i >= 0; i--)
			{
				Board f2 = items.elementAt(i);
				if (f2.isComplete())
					continue;

				items.removeElementAt(i);
			}

		// Groups without a matching topping are mostly skipped.
		for (int i = items.size() - 1; i >= 0; i--)
		{
			Board station = items.elementAt(i);
			if (station.isComplete())
				continue;

			boolean aff = false;
			for (int f2 = 0; f2 < station.pieces.size(); f2++)
			{
				Shop topping = station.pieces.elementAt(f2);
				if (topping.environment.dominantIndex() == item1.tagIds[2])
				{
					aff = true;
					break;
				}
			}

			// An incomplete group with no topping matching attributes[2] stays with 25 chances in
			// 101.
			if (!aff && MathUtil.randomInt(101) >= 25)
				items.removeElementAt(i);
		}

		if (getAreaType(map) == 1)
		{
			for (int i = items.size() - 1; i >= 0; i--)
			{
				Board group = items.elementAt(i);
				if (!group.isComplete())
				{
					short remain = -1;
					for (int f2 = 0; f2 < GameManager.soldierGroups[1].size(); f2++)
					{
						Soldier sol = (Soldier) GameManager.soldierGroups[1].elementAt(f2);
						if (sol.map == map && sol.groupIndexA == group.groupIndexA && sol.groupIndexB == group.groupIndexB
								&& sol.groupId == group.groupId)
						{
							if (remain < sol.tierProgress)
								remain = sol.tierProgress;
						}
					}

					// Crowding test: the highest tierProgress among guests bound for the group is
					// compared with 90 percent of path size × 3, so a 20-tile path gives 54. With
					// no such guest, remain stays −1. A crowded group makes the whole call return
					// null one time in four; otherwise that group is dropped.
					if (group.path.size() * 3 * 90 / 100 <= remain)
					{
						if (MathUtil.randomInt(101) < 25)
							return null;

						items.removeElementAt(i);
					}
				}
			}
		}

		if (items.size() > 0)
		{
			// Sort by strength, highest first.
			for (int i = 0; i < items.size() - 1; i++)
				for (int f2 = items.size() - 1; f2 > i; f2--)
				{
					Board st = items.elementAt(i);
					Board st2 = items.elementAt(f2);
					if (st.strengthOf(0) < st2.strengthOf(0))
					{
						items.setElementAt(st2, i);
						items.setElementAt(st, f2);
					}
				}

			Vector lotts = new Vector<>();
			for (int i = 0; i < items.size(); i++)
			{
				int weight = 50 - i * 5;
				if (weight < 10)
					weight = 10;

				Board group = items.elementAt(i);
				if (!group.isComplete())
					if (this.findPromoWorker(0) != null)
						weight += 30;

				// The draw weight is the rank weight plus any promotion bonus, and a group is
				// accepted with that many chances in 101. After 1000 rejections the last draw is
				// taken.
				lotts.add(new Object[] { group, new int[] { weight } });
			}

			int trys = 0;
			Board bo = null;
			while (true)
			{
				Object[] data = (Object[]) lotts.elementAt(MathUtil.randomInt(lotts.size()));
				bo = (Board) data[0];
				int rate = ((int[]) data[1])[0];
				if (MathUtil.randomInt(101) < rate || 1000 < trys)
					break;

				trys++;
			}

			return bo;
		}

		return null;
	}

	/**
	 * Sets up a new game.
	 * 
	 * @throws Exception
	 *            if setting up fails.
	 */
	public void initNewGame(int index, String name, int health, int countLimit) throws Exception
	{
		this.members = new Vector<>();
		Vector avaCharas = new Vector<>();

		for (int f1 = 0; f1 < GameManager.memberSlots.length; f1++)
		{
			Unit cst = GameManager.memberSlots[f1].detail;
			this.members.add(cst);

			if (GameManager.memberSlots[f1].hidden == 0)
				avaCharas.add(cst);
		}

		// areaIndex must be 0 before the stage loads, because the stage name comes from
		// dishes[areaIndex].
		this.areaIndex = 0;
		this.mainStage = WorldMap.loadStage(this.areaIndex);
		this.sideStage = WorldMap.createNewMap();

		Board group = this.mainStage.squads.elementAt(0);
		int limit = group.getFacility().capacity;
		int[] arrIdx = { 0, 1 };
		// Shown (hidden 0) characters fill the first main group up to the building's cap, with
		// seat sides alternating 0, 1, 0, …
		for (int i = 0; i < avaCharas.size() && i < limit; i++)
		{
			group.addMember((Unit) avaCharas.elementAt(i));
			group.staffList.elementAt(i).role = arrIdx[i % arrIdx.length];
		}

		group.fillSeats();
		this.level = new Counter(1);
		this.exp = new LongCounter(0L);
		this.levelUpCount = new Counter(0);
		this.reserveB = new Counter(0);
		this.currentSlot = -1;
		this.currentTask = -1;
		this.sideCounts = new int[6];

		this.flagBytes = new byte[2];
		for (int i = 0; i < this.flagBytes.length; i++)
			this.flagBytes[i] = 1;

		GameManager.mapView.reset();
		GameManager.mapView.setOrigin(0, 0);

		// The current dish needs at least one ingredient for the first guest.
		Vector<Shop2> items = this.getCurrentDish().getIngredients();
		Shop2 item = items.elementAt(MathUtil.randomInt(items.size()));

		Soldier actor = new Soldier(item);
		GameManager.soldierGroups[1].add(actor);
		actor.setMap(this.mainStage);
		int[] indexes = MathUtil.shuffledIndices(this.mainStage.tileClusters.size());
		Vector<Tile> spawnArea = this.mainStage.tileClusters.elementAt(indexes[0]);
		Tile ntile = spawnArea.elementAt(MathUtil.randomInt(spawnArea.size()));
		actor.placeAt(this.mainStage.getScreenPos(ntile.getCol(), ntile.getRow()), 2);
		actor.setTargetGroup(this.mainStage.squads.elementAt(0));

		// Let the first guest walk ahead.
		for (int ticks = 0; ticks < 100; ticks++)
		{
			actor.onStep(0);
			actor.isPassable(0);
		}
	}

	@Override
	public void addPlayTime(long a1, boolean a2)
	{
	}

	public void showObjective(Objective objective)
	{
		if (this.pendingTimer == null)
		{
			this.pendingTimer = new int[3];
			this.pendingTimer[0] = objective.typeId;
		}
	}

	/**
	 * Queues a notice for a record flag that is still set, and clears the flag.
	 * 
	 * @param item2
	 *           the record.
	 * @param type
	 *           the flag index.
	 * @param message
	 *           the message.
	 */
	public void addNotice(Shop2 item2, int type, String message)
	{
		// Clearing the flag means each flag raises at most one notice until it is set again.
		if (item2 != null && MathUtil.isValidIndex(item2.flags, type))
		{
			if (item2.flags[type] != 0)
			{
				item2.flags[type] = 0;

				Object[] noti = new Object[] { new int[] { item2.typeId, type, -1, 0 }, message };
				this.noticeQueue.add(noti);
			}
		}
	}

	/**
	 * Adds an effect to an area.
	 * 
	 * @param x
	 *           the x coordinate.
	 * @param y
	 *           the y coordinate.
	 * @param type
	 *           the first value.
	 * @param code
	 *           the second value.
	 */
	public void addEffect(WorldMap map, int x, int y, int type, int code, GameUnit source)
	{
		// Layout read by handleTurnEnd and drawEffects: {x, y, value A, value B, state, state
		// timer, frame}.
		this.activeEffects.addElement(new Object[] { map, new int[] { x, y, type, code, 0, 0, 0 }, source });
	}

	/**
	 * Replaces the effects with the given targets.
	 * 
	 * @param map
	 *           the area.
	 * @param targets
	 *           the entries { tile or group, values }.
	 */
	public void setEffects(WorldMap map, Vector targets)
	{
		// A null list leaves the current effects untouched; any other list replaces them all.
		if (targets == null)
			return;

		this.activeEffects.removeAllElements();
		for (int i = 0; i < targets.size(); i++)
		{
			Object[] entry = (Object[]) targets.elementAt(i);
			GameUnit unit = null;
			Tile tile = null;
			// Each entry must be a Tile or a Board. A Board anchors at its last tile row and
			// column and has no source unit.
			if (entry[0] instanceof Tile)
			{
				tile = (Tile) entry[0];
				unit = tile.effect;
			}
			else if (entry[0] instanceof Board)
			{
				Board group = (Board) entry[0];
				tile = group.grid[group.grid.length - 1][group.grid[0].length - 1];
				unit = null;
			}

			int[] data = (int[]) entry[1];

			// drawEffects adds the view offset: the tile's point on the map, not its column and row
			this.addEffect(map, tile.getScreenX(), tile.getScreenY(), data[0], data[1], unit);
		}
	}

	public void setLastAction(Board group, Object dlog)
	{
		this.lastAction = new Object[] { group, dlog };
	}

	/**
	 * Adds a recipe and reorders the queue.
	 * 
	 * @param recipe
	 *           the recipe.
	 */
	public void addRecipe(NoodleRecipe recipe)
	{
		this.queue.add(recipe);

		Vector list1 = new Vector<>();
		Vector ary1 = new Vector<>();
		for (int i = 0; i < this.queue.size(); i++)
		{
			NoodleRecipe item2 = this.queue.elementAt(i);
			if (item2.getBase() != null)
				ary1.add(item2);
			else
				list1.add(item2);
		}
		this.queue.removeAllElements();

		// Unassigned recipes first.
		for (int i = 0; i < list1.size(); i++)
			this.queue.add((NoodleRecipe) list1.elementAt(i));

		// Assigned recipes sorted by id.
		for (int i = 0; i < ary1.size() - 1; i++)
			for (int f2 = ary1.size() - 1; f2 > i; f2--)
			{
				NoodleRecipe item = (NoodleRecipe) ary1.elementAt(i);
				NoodleRecipe item2 = (NoodleRecipe) ary1.elementAt(f2);
				int count = item.getBase().typeId;
				int count2 = item2.getBase().typeId;

				if (count > count2)
				{
					ary1.setElementAt(item2, i);
					ary1.setElementAt(item, f2);
				}
			}

		for (int i = 0; i < ary1.size(); i++)
			this.queue.add((NoodleRecipe) ary1.elementAt(i));
	}

	/**
	 * Records the rating of a recipe if it is not recorded yet.
	 * 
	 * @param recipe
	 *           the recipe.
	 * @param src
	 *           the soup.
	 */
	public void addRecord(NoodleRecipe recipe, Soup src)
	{
		int flag = this.findRecipeRating(recipe, src);
		// Only the first rating for a combination is kept; later ones are ignored.
		if (flag == -1)
		{
			int rev = Bonus.calculateRatingOf(recipe, src);
			int type = recipe.kind;
			type = NoodleRecipe.toGroup(type);

			int idx1 = recipe.flourIndex;
			int idx2 = recipe.shapeIndex;
			int sAmount = src.dominantIndex();
			// Same layout that findRating reads: {rating, group, flour, shape, quality}.
			this.records.add(new int[] { rev, type, idx1, idx2, sAmount });
		}
	}

	/**
	 * Adds a topping to the history, keeping the last 50.
	 * 
	 * @param topping
	 *           the topping.
	 */
	public void addToppingHistory(Shop topping)
	{
		this.historyItems.add(topping.copy());

		// The oldest entries at the front are dropped first.
		while (50 < this.historyItems.size())
			this.historyItems.removeElementAt(0);
	}

	/**
	 * Adds an order and reorders the orders.
	 * 
	 * @param soup
	 *           the order.
	 */
	public void addOrder(Soup soup)
	{
		this.orders.add(soup);

		Vector list1 = new Vector<>();
		Vector ary1 = new Vector<>();
		for (int i = 0; i < this.orders.size(); i++)
		{
			Soup order = this.orders.elementAt(i);
			if (order.getCard() != null)
				ary1.add(order);
			else
				list1.add(order);
		}
		this.orders.removeAllElements();

		// Unassigned orders first.
		for (int i = 0; i < list1.size(); i++)
			this.orders.add((Soup) list1.elementAt(i));

		// Assigned orders sorted by id.
		for (int i = 0; i < ary1.size() - 1; i++)
			for (int f2 = ary1.size() - 1; f2 > i; f2--)
			{
				Soup order = (Soup) ary1.elementAt(i);
				Soup order2 = (Soup) ary1.elementAt(f2);
				int count = order.getCard().typeId;
				int count2 = order2.getCard().typeId;

				if (count > count2)
				{
					ary1.setElementAt(order2, i);
					ary1.setElementAt(order, f2);
				}
			}

		for (int i = 0; i < ary1.size(); i++)
			this.orders.add((Soup) ary1.elementAt(i));
	}

	/*
	 * Loads the object's state.
	 */
	public void load(InputStream serializer) throws Exception
	{
		// The read order must match save field for field. err records the last step reached and
		// goes into the message, and any failure surfaces as one Exception.
		int err = 0;
		try
		{
			this.readExtra(serializer);
			this.gold = new LongCounter(Streams.readLong(serializer));

			this.slogan = Streams.readString(serializer);
			this.title = Streams.readString(serializer);
			err = 1;
			this.bags = new Vector<>();
			int len9 = Streams.readInt(serializer);
			for (int f1 = 0; f1 < len9; f1++)
			{
				WaypointRecord record = new WaypointRecord();
				record.readFrom(serializer);
				this.bags.addElement(record);
			}

			err = 2;
			this.counters = MathUtil.readCounters(serializer);

			this.stats = new long[5][2][2];
			for (int i = 0; i < this.stats.length; i++)
			{
				this.stats[i] = MathUtil.readLongMatrix(serializer);
			}
			err = 3;
			len9 = Streams.readInt(serializer);

			// Flags past the stored count keep their current values.
			for (int f1 = 0; f1 < len9 && f1 < this.features.length; f1++)
				this.features[f1] = new ByteFlag(Streams.readByte(serializer));
		}
		catch (Throwable err2)
		{
			throw new Exception("Player.load() err=" + err + ":" + err2);
		}

		err = 5;
		try
		{
			this.archive = new Vector<>();
			int len9 = Streams.readInt(serializer);
			for (int f1 = 0; f1 < len9; f1++)
			{
				int[] ary = MathUtil.readIntArray(serializer);
				this.archive.addElement(ary);
			}

			this.queue = new Vector<>();
			len9 = Streams.readInt(serializer);
			for (int f1 = 0; f1 < len9; f1++)
			{
				NoodleRecipe recipe = new NoodleRecipe();
				recipe.load(serializer);
				this.queue.add(recipe);
			}

			this.orders = new Vector<>();
			len9 = Streams.readInt(serializer);
			for (int f1 = 0; f1 < len9; f1++)
			{
				Soup dish = new Soup();
				dish.read(serializer, null);
				this.orders.add(dish);
			}

			len9 = Streams.readInt(serializer);
			this.items = new Vector<>();
			for (int f1 = 0; f1 < len9; f1++)
			{
				Shop topping = new Shop(null, null);
				topping.load(serializer, null);
				this.items.add(topping);
			}

			this.mainStage = new WorldMap();
			this.sideStage = new WorldMap();
			this.mainStage.loadState(serializer);
			this.sideStage.loadState(serializer);
			this.storedValue = Streams.readInt(serializer);
			len9 = Streams.readInt(serializer);
			this.members = new Vector<>();
			for (int f1 = 0; f1 < len9; f1++)
			{
				// Byte 0 means a full unit follows; otherwise an int indexes
				// GameManager.memberSlots, matching save.
				boolean recusive = Streams.readByte(serializer) == 0;
				if (recusive)
				{
					Unit unit = new Unit();
					unit.load(serializer);
					this.members.add(unit);
				}
				else
				{
					int flagDataIdx = Streams.readInt(serializer);
					this.members.add(GameManager.memberSlots[flagDataIdx].detail);
				}
			}

			this.upgradeLevel = Streams.readInt(serializer);
			this.currentArea = Streams.readInt(serializer);
			this.areaIndex = Streams.readInt(serializer);
			this.level = new Counter(Streams.readInt(serializer));
			this.exp = new LongCounter(Streams.readLong(serializer));
			this.levelUpCount = new Counter(Streams.readInt(serializer));
			this.reserveB = new Counter(Streams.readInt(serializer));

			this.hiredWorkers = new Vector<>();
			len9 = Streams.readInt(serializer);
			for (int f1 = 0; f1 < len9; f1++)
			{
				int[] ary = MathUtil.readIntArray(serializer);
				this.hiredWorkers.add(ary);
			}

			this.currentSlot = Streams.readInt(serializer);
			this.sideCounts = MathUtil.readIntArray(serializer);
			this.flagBytes = MathUtil.readBytes(serializer);
			this.pendingTimer = MathUtil.readIntArray(serializer);
			this.counters2 = MathUtil.readCounters(serializer);
			this.currentTask = Streams.readInt(serializer);
			this.phase = Streams.readInt(serializer);
			this.timer = Streams.readInt(serializer);
			this.tick = Streams.readInt(serializer);
			len9 = Streams.readInt(serializer);
			this.visits = new Vector<>();
			for (int f1 = 0; f1 < len9; f1++)
			{
				int[] ary = MathUtil.readIntArray(serializer);
				this.visits.add(ary);
			}
			this.slotCounts = MathUtil.readIntMatrix(serializer);

			this.guestQueue = new Vector<>();
			len9 = Streams.readInt(serializer);
			for (int f1 = 0; f1 < len9; f1++)
			{
				int[] entry = MathUtil.readIntArray(serializer);
				this.guestQueue.add(entry);
			}

			this.rank = Streams.readInt(serializer);
			this.bonusCount = Streams.readInt(serializer);
			this.historyHeroes = new Vector<>();
			len9 = Streams.readInt(serializer);
			for (int f1 = 0; f1 < len9; f1++)
			{
				NoodleRecipe recipe = new NoodleRecipe();
				recipe.load(serializer);
				this.historyHeroes.add(recipe);
			}

			this.historyOrders = new Vector<>();
			len9 = Streams.readInt(serializer);
			for (int f1 = 0; f1 < len9; f1++)
			{
				Soup dish = new Soup();
				dish.read(serializer, null);
				this.historyOrders.add(dish);
			}

			this.historyItems = new Vector<>();
			len9 = Streams.readInt(serializer);
			for (int f1 = 0; f1 < len9; f1++)
			{
				Shop topping = new Shop(null, null);
				topping.load(serializer, null);
				this.historyItems.add(topping);
			}

			this.noticeQueue = new Vector<>();
			len9 = Streams.readInt(serializer);
			for (int f1 = 0; f1 < len9; f1++)
			{
				String job = Streams.readString(serializer);
				int[] ints = MathUtil.readIntArray(serializer);
				this.noticeQueue.add(new Object[] { ints, job });
			}
			this.noticeIndex = Streams.readInt(serializer);
			this.counts = MathUtil.readIntArray(serializer);
			this.bonuses = MathUtil.readIntArray(serializer);

			this.records = new Vector<>();
			len9 = Streams.readInt(serializer);
			for (int f1 = 0; f1 < len9; f1++)
			{
				int[] rec = MathUtil.readIntArray(serializer);
				this.records.add(rec);
			}

			this.stageIndex = Streams.readInt(serializer);
			this.selectedEvent = Streams.readInt(serializer);
			this.selectedTab = Streams.readInt(serializer);
			this.eventPhase = Streams.readInt(serializer);
			this.eventTimer = Streams.readInt(serializer);
			this.eventChoices = new Vector<>();
			len9 = Streams.readInt(serializer);
			for (int f1 = 0; f1 < len9; f1++)
			{
				this.eventChoices.add(MathUtil.readIntArray(serializer));
			}
		}
		catch (Throwable err2)
		{
			throw new Exception("Player.load() err=" + err + ":" + err2);
		}
	}

	/*
	 * Saves the current state.
	 */
	public void save(OutputStream serializer) throws IOException
	{
		// The write order must match load field for field, so a field added here needs the same
		// place in load.
		this.writeExtra(serializer);
		Streams.writeLong(serializer, this.gold.get());

		Streams.writeString(serializer, this.slogan);
		Streams.writeString(serializer, this.title);
		Streams.writeInt(serializer, this.bags.size());
		for (int idx = 0; idx < this.bags.size(); idx++)
			((WaypointRecord) this.bags.elementAt(idx)).writeTo(serializer);

		MathUtil.writeCounters(serializer, this.counters);

		for (int i = 0; i < this.stats.length; i++)
		{
			MathUtil.writeLongMatrix(serializer, this.stats[i]);
		}

		Streams.writeInt(serializer, this.features.length);
		for (int f1 = 0; f1 < this.features.length; f1++)
			Streams.writeByte(serializer, this.features[f1].get());

		Streams.writeInt(serializer, this.archive.size());
		for (int i = 0; i < this.archive.size(); i++)
			MathUtil.writeIntArray(serializer, (int[]) this.archive.elementAt(i));

		Streams.writeInt(serializer, this.queue.size());
		for (int i = 0; i < this.queue.size(); i++)
		{
			NoodleRecipe recipe = this.queue.elementAt(i);
			recipe.save(serializer);
		}

		Streams.writeInt(serializer, this.orders.size());
		for (int i = 0; i < this.orders.size(); i++)
		{
			Soup order = this.orders.elementAt(i);
			order.write(serializer);
		}

		Streams.writeInt(serializer, this.items.size());
		for (int i = 0; i < this.items.size(); i++)
		{
			Shop order = this.items.elementAt(i);
			order.save(serializer);
		}

		this.mainStage.saveState(serializer);
		this.sideStage.saveState(serializer);

		Streams.writeInt(serializer, this.storedValue);
		Streams.writeInt(serializer, this.members.size());
		for (int idx = 0; idx < this.members.size(); idx++)
		{
			Unit unit = this.members.elementAt(idx);
			boolean recursive = unit.isEmpty();
			// Units for which isEmpty holds are written in full; the others only by definitionId,
			// which load resolves through GameManager.memberSlots.
			Streams.writeByte(serializer, recursive ? (byte) 0 : (byte) 1);
			if (recursive)
				unit.save(serializer);
			else
				Streams.writeInt(serializer, unit.definitionId);
		}

		Streams.writeInt(serializer, this.upgradeLevel);
		Streams.writeInt(serializer, this.currentArea);
		Streams.writeInt(serializer, this.areaIndex);
		Streams.writeInt(serializer, this.level.get());
		Streams.writeLong(serializer, this.exp.get());
		Streams.writeInt(serializer, this.levelUpCount.get());
		Streams.writeInt(serializer, this.reserveB.get());

		Streams.writeInt(serializer, this.hiredWorkers.size());
		for (int f1 = 0; f1 < this.hiredWorkers.size(); f1++)
		{
			int[] ary = this.hiredWorkers.elementAt(f1);
			MathUtil.writeIntArray(serializer, ary);
		}

		Streams.writeInt(serializer, this.currentSlot);
		MathUtil.writeIntArray(serializer, this.sideCounts);
		MathUtil.writeBytes(serializer, this.flagBytes);

		MathUtil.writeIntArray(serializer, this.pendingTimer);

		MathUtil.writeCounters(serializer, this.counters2);
		Streams.writeInt(serializer, this.currentTask);
		Streams.writeInt(serializer, this.phase);
		Streams.writeInt(serializer, this.timer);
		Streams.writeInt(serializer, this.tick);

		Streams.writeInt(serializer, this.visits.size());
		for (int f1 = 0; f1 < this.visits.size(); f1++)
		{
			int[] ary = this.visits.elementAt(f1);
			MathUtil.writeIntArray(serializer, ary);
		}
		MathUtil.writeIntMatrix(serializer, this.slotCounts);

		Streams.writeInt(serializer, this.guestQueue.size());
		for (int idx = 0; idx < this.guestQueue.size(); idx++)
		{
			int[] entry = this.guestQueue.elementAt(idx);
			MathUtil.writeIntArray(serializer, entry);
		}
		Streams.writeInt(serializer, this.rank);
		Streams.writeInt(serializer, this.bonusCount);

		Streams.writeInt(serializer, this.historyHeroes.size());
		for (int idx = 0; idx < this.historyHeroes.size(); idx++)
		{
			NoodleRecipe recipe = this.historyHeroes.elementAt(idx);
			recipe.save(serializer);
		}
		Streams.writeInt(serializer, this.historyOrders.size());
		for (int idx = 0; idx < this.historyOrders.size(); idx++)
		{
			Soup dish = this.historyOrders.elementAt(idx);
			dish.write(serializer);
		}
		Streams.writeInt(serializer, this.historyItems.size());
		for (int idx = 0; idx < this.historyItems.size(); idx++)
		{
			Shop order = this.historyItems.elementAt(idx);
			order.save(serializer);
		}

		// Notices.
		Streams.writeInt(serializer, this.noticeQueue.size());
		for (int f1 = 0; f1 < this.noticeQueue.size(); f1++)
		{
			Object[] noti = this.noticeQueue.elementAt(f1);
			int[] ints = (int[]) noti[0];

			// The string comes first, then the int array, the order load reads them in.
			Streams.writeString(serializer, (String) noti[1]);
			MathUtil.writeIntArray(serializer, ints);
		}

		Streams.writeInt(serializer, this.noticeIndex);
		MathUtil.writeIntArray(serializer, this.counts);
		MathUtil.writeIntArray(serializer, this.bonuses);
		Streams.writeInt(serializer, this.records.size());
		for (int idx = 0; idx < this.records.size(); idx++)
		{
			int[] rec = this.records.elementAt(idx);
			MathUtil.writeIntArray(serializer, rec);
		}

		Streams.writeInt(serializer, this.stageIndex);
		Streams.writeInt(serializer, this.selectedEvent);
		Streams.writeInt(serializer, this.selectedTab);
		Streams.writeInt(serializer, this.eventPhase);
		Streams.writeInt(serializer, this.eventTimer);
		Streams.writeInt(serializer, this.eventChoices.size());
		for (int idx = 0; idx < this.eventChoices.size(); idx++)
		{
			MathUtil.writeIntArray(serializer, this.eventChoices.elementAt(idx));
		}
	}

	/*
	 * Updates the guests of the areas and the shop event.
	 * 
	 * @param scene the game scene.
	 * 
	 * @param init whether guests are scheduled.
	 * 
	 * @param hasInput whether scheduled guests advance.
	 */
	public void update(Scene scene, boolean init, boolean hasInput)
	{
		// Wraps before overflow so frame stays non-negative.
		this.frame = (this.frame + 1) % Integer.MAX_VALUE;

		WorldMap[] stages = this.getAreas();
		// When init and hasInput are both true, updateGuests only schedules; counting down needs a
		// call with init false.
		if (hasInput || init)
			for (int idx = 0; idx < stages.length; idx++)
			{
				WorldMap stage = stages[idx];
				int sType = getAreaType(stage);
				if (sType == 0)
				{
					int perc1 = this.getMainGroup().strengthOf(0);
					int perc2 = this.getMainGroup().strengthOf(1);
					// The main area uses guestQueue, with strengthOf(0) as the bonus and
					// strengthOf(1) as the chance out of 1001, drawing from all ingredients.
					this.updateGuests(stage, this.getCurrentDish(), init, hasInput, this.guestQueue, perc1, perc2, true);
				}
				else if (sType == 1)
				{
					// On the side area each dish whose fresh is not 1 runs its own history queue,
					// in shuffled order, using prepared ingredients.
					int flag = stage.getScore(true) / 4;
					int level = stage.getScore(false);
					Vector list1 = new Vector<>();
					for (int i = 0; i < GameManager.dishes.length; i++)
					{
						Dish memo = GameManager.dishes[i];
						if (memo.fresh == 1)
							continue;

						list1.add(memo);
					}

					if (list1.size() > 0)
					{
						int[] indexes = MathUtil.shuffledIndices(list1.size());
						for (int idx2 = 0; idx2 < indexes.length; idx2++)
						{
							Dish memo = (Dish) list1.elementAt(indexes[idx2]);
							this.updateGuests(stage, memo, init, hasInput, memo.history, flag, level, false);
						}
					}
				}
			}

		this.updateShopEvent(scene);
	}

	/**
	 * Draws the roulette.
	 * 
	 * @param g
	 *           the graphics.
	 */
	public void drawRoulette(Graphics g)
	{
		if (!this.isFeatureEnabled(19))
			return;
		// Drawn from phase 3 on. Phase 3 slides the panel in from the right edge. Phase 4 scrolls
		// the 26-pixel rows by up to (count − 1) × 26, so the last choice, the one updateRoulette
		// selects, ends in the window; later phases hold there.
		if (this.eventPhase >= 3)
		{
			int ox = g.getClipX();
			int oy = g.getClipY();
			// The clip is restored in finally even if drawing throws.
			try
			{
				MainScene mainScene = MainScene.getInstance();
				g.resetClip();

				int x = (mainScene.getWidthPercent() - 223) / 2;
				int y = (mainScene.getHeightPercent() - 44) / 2;
				if (this.eventPhase == 3)
					x = Interpolator.interpolateInt(mainScene.getWidthPercent(), (mainScene.getWidthPercent() - 223) / 2, 10,
							this.eventTimer, 100);

				GameManager.sprites.drawFrame(g, x, y, 74);

				g.fillRectFloat((float) x, (float) (y + 9), (float) 223, (float) 26);

				int dy = 0;

				if (this.eventPhase == 4)
					dy = Interpolator.interpolateInt(0, (this.eventChoices.size() - 1) * 26, 60, this.eventTimer, 100);
				else if (4 < this.eventPhase)
					dy = (this.eventChoices.size() - 1) * 26;

				for (int f1 = 0; f1 < this.eventChoices.size(); f1++)
				{
					int[] data = this.eventChoices.elementAt(f1);
					ShopItem item = GameManager.shopItems[data[0]];

					int imgY = y + 9 - f1 * 26 + dy;
					// One marker per price point, 6 pixels apart.
					for (int f2 = 0; f2 < item.price; f2++)
						GameManager.markers.drawMarker(g, x + 15 + f2 * 6, imgY, 64);

					g.setColorIndex(GameManager.textColor);
					String name = item.name;
					g.drawColoredText(name, x + 111, imgY + 8, 2);
				}

				g.resetClip();

				x = x + 56;
				y = y - 12;

				g.setColor(255, 255, 255);
				g.fillRect(x, y, 110, 21);
				MathUtil.drawGauge(g, true, MathUtil.rgb(0, 196, 0), x + 1, y + 1, 110 - 1, 21 - 1, 216);

				g.setColor(255, 255, 255);
				g.drawText("拉面轮盘", x + 55, y + 11, 34);
			}

			finally
			{
				g.setClip(ox, oy);
			}
		}
	}

	/**
	 * Draws the default record icon.
	 * 
	 * @param g
	 *           the graphics.
	 * @param x
	 *           the x coordinate.
	 * @param y
	 *           the y coordinate.
	 */
	public void drawDefaultIcon(Graphics g, int x, int y)
	{
		this.drawIcon(g, x, y, 0);
	}

	/**
	 * Draws the record icon.
	 * 
	 * @param g
	 *           the graphics.
	 * @param x
	 *           the x coordinate.
	 * @param y
	 *           the y coordinate.
	 * @param type
	 *           the icon type; only 0 is drawn.
	 */
	public void drawIcon(Graphics g, int x, int y, int type)
	{
		if (type == 0)
			GameManager.icons.drawIcon(g, x, y, 22, 0);
	}

	/**
	 * Draws the label of a group.
	 * 
	 * @param g
	 *           the graphics.
	 * @param areaIdx
	 *           the area index.
	 * @param groupIdx
	 *           the group index in the area.
	 * @param x
	 *           the x coordinate.
	 * @param y
	 *           the y coordinate.
	 */
	public void drawGroupLabel(Graphics g, int areaIdx, int groupIdx, int x, int y)
	{
		if (areaIdx == 0)
		{
			GameManager.sprites.drawFrame(g, x, y, 35, 0);
		}
		else
		{
			GameManager.sprites.drawFrame(g, x + 3, y, 35, 2);
			GameManager.drawOverlay(g, 59, groupIdx + 1, x + 5 + 3, y + 10, 0, 2);
		}
	}

	/**
	 * Draws the effects of an area.
	 * 
	 * @param g
	 *           the graphics.
	 * @param area
	 *           the area.
	 * @param x
	 *           the x offset.
	 * @param y
	 *           the y offset.
	 */
	public void drawEffects(Graphics g, WorldMap area, int x, int y)
	{
		if (area == null)
			return;

		for (int idx = this.activeEffects.size() - 1; idx >= 0; idx--)
		{
			Object[] data = this.activeEffects.elementAt(idx);

			WorldMap stage = (WorldMap) data[0];
			int[] ints = (int[]) data[1];
			GameUnit unit = (GameUnit) data[2];

			if (area != stage)
				continue;

			// Shows [2] while it is nonzero, else [3]. fk picks the marker for the second value,
			// matching the order in which handleTurnEnd clears them.
			int value = 0;
			int fk = 0;
			if (ints[2] != 0)
			{
				value = ints[2];
				fk = 0;
			}
			else
			{
				value = ints[3];
				fk = 1;
			}

			// The frame animation stops drawing once [6] runs past the layout's frames, but the
			// effect stays alive.
			if (ints[6] < GameManager.sprites.layouts[40].getFrameCount())
				GameManager.sprites.drawFrame(g, x + ints[0], y + ints[1], 40, ints[6]);

			if (ints[4] == 1)
			{
				int rise = MathUtil.oscillate(0L, -40L, -30L, ints[5] * 409);
				MathUtil.drawFrameAt(g, GameManager.sprites, 41, x + ints[0] + 30, y + ints[1] + rise, 0, 2);
			}
			else if (ints[4] == 2)
			{
				// The value is shown after a short delay.
				boolean drawNum = 13 < ints[5];
				// Once the number shows after tick 13, the bubble is digits × 10 + 49 wide, so 250
				// → 79. Before that it is a fixed 65.
				int wid2 = drawNum ? MathUtil.digitCount((long) value) * 10 + 37 + 12 : 65;

				int ex = x + ints[0] + 30;
				int ey = y + ints[1] - 30;

				// The bubble grows to full width over the first five ticks of state 2; its
				// contents appear after tick 5.
				MathUtil.drawFrameAt(g, GameManager.sprites, 41, ex, ey, Interpolator.interpolateInt(0, wid2, 5, ints[5], 100), 2);
				if (ints[5] - 5 > 0)
				{
					int tx = ex - wid2 / 2 + 12;
					GameManager.markers.drawMarker(g, tx - 3, (fk == 1 ? -2 : 0) + (ey + 0), 155, fk);

					if (!drawNum)
						GameManager.icons.drawIcon(g, tx + 28, ey + 4, 77, value < 0 ? 1 : 0);
					else
					{
						boolean sign = value < 0;
						tx += 16;
						int bx = sign ? 76 : 75;
						GameManager.icons.drawIcon(g, tx, ey + 6, sign ? 14 : 15, sign ? 15 : 14);
						GameManager.drawNumber(g, bx, (long) value, tx + 9, ey + 4);
					}

					if (unit != null && unit.linked.size() > 0)
					{
						int ux = ex - (MathUtil.digitCount((long) unit.linked.size()) * 8 + 34) / 2;
						GameManager.icons.drawIcon(g, ux, ey - 12, 89);
						int cx = ux + 23;
						GameManager.icons.drawIcon(g, cx, ey - 12 + 2, 15, 13);
						GameManager.drawNumber(g, 15, (long) unit.linked.size(), cx + 11, ey - 12);
					}
				}

				GameManager.drawEffect(g, (float) (ex + 8), (float) (ey + 8), 5, ints[5] - 5);
			}
		}
	}

	/**
	 * Draws the label of a group.
	 * 
	 * @param g
	 *           the graphics.
	 * @param group
	 *           the group.
	 * @param x
	 *           the x coordinate.
	 * @param y
	 *           the y coordinate.
	 */
	public void drawGroupLabelFor(Graphics g, Board group, int x, int y)
	{
		int[] dest = this.findGroupIndex(group);
		this.drawGroupLabel(g, dest[0], dest[1], x, y);
	}

	/**
	 * Returns whether the area is the main area.
	 * 
	 * @param area
	 *           the area to check.
	 * @return true, if the area is the main area; false, if not.
	 */
	public boolean isMainArea(WorldMap area)
	{
		return this.mainStage == area;
	}

	/**
	 * Gets the index of a group among the incomplete groups.
	 * 
	 * @param group
	 *           the group.
	 * @return { areaIndex, groupIndex }, or { -1, -1 }.
	 */
	public int[] findGroupIndex(Board group)
	{
		// The index counts only the incomplete groups of GameManager.currentStage's areas, so the
		// numbering skips complete ones.
		WorldMap[] areas = GameManager.currentStage.getAreas();
		for (int f1 = 0; f1 < areas.length; f1++)
		{
			int idx = 0;
			for (int idx2 = 0; idx2 < areas[f1].squads.size(); idx2++)
			{
				Board tmp = areas[f1].squads.elementAt(idx2);
				if (tmp.isComplete())
					continue;
				if (group == tmp)
					return new int[] { f1, idx };
				idx++;
			}
		}
		return new int[] { -1, -1 };
	}

	/**
	 * Returns the type of an area.
	 * 
	 * @param area
	 *           the area.
	 * @return 0 for the main area, 1 for the side area, -1 otherwise.
	 */
	public int getAreaType(WorldMap area)
	{
		return area == this.mainStage ? 0 : area == this.sideStage ? 1 : -1;
	}

	/**
	 * Gets the recorded rating of a recipe and soup.
	 * 
	 * @param recipe
	 *           the recipe.
	 * @param src
	 *           the soup.
	 * @return the rating, or -1.
	 */
	public int findRecipeRating(NoodleRecipe recipe, Soup src)
	{
		if (recipe != null && src != null)
			return this.findRatingOf(recipe, src.dominantIndex());
		return -1;
	}

	/**
	 * Runs the roulette event.
	 */
	public void updateRoulette()
	{
		if (!this.isFeatureEnabled(19))
			return;

		// values[3] is in seconds of the day. Minutes are floored to tens, so the 23:00 and 1:00
		// checks hold for ten minutes of game time.
		int hour = GameManager.runtimeData.values[3] / 3600;
		int minute = (GameManager.runtimeData.values[3] % 3600) / 60;
		minute = minute / 10 * 10;

		if (this.eventPhase == 0)
		{
			if (hour == 23 && minute == 0)
				this.eventPhase = 1;
		}
		else if (this.eventPhase == 1)
		{
			// Collect the available events.
			Vector chosens = new Vector<>();
			for (int f1 = 0; f1 < GameManager.shopItems.length; f1++)
			{
				ShopItem choice = GameManager.shopItems[f1];

				boolean shop = true;
				// Once feature 1 is enabled, kind 1 events need an incomplete side group with both
				// toppings and seats.
				if (choice.kind == 1 && this.isFeatureEnabled(1))
				{
					shop = false;
					for (int i = 0; i < this.sideStage.squads.size(); i++)
					{
						Board group = this.sideStage.squads.elementAt(i);
						if (group.isComplete())
							continue;

						if (group.pieces.size() > 0 && group.staffList.size() > 0)
						{
							shop = true;
							break;
						}
					}
				}

				if (!shop)
					continue;

				// speed is the minimum level. When ranges is set, calendar value 2 must be one of
				// them.
				if (this.level.get() < choice.speed)
					continue;

				if (choice.ranges != null && choice.ranges.length > 0)
				{
					shop = false;
					for (int f2 = 0; f2 < choice.ranges.length; f2++)
					{
						if (choice.ranges[f2] == GameManager.runtimeData.values[2])
						{
							shop = true;
							break;
						}
					}
				}

				if (shop)
					chosens.add(choice);
			}

			if (chosens.size() > 0)
			{
				int trys = 0;
				int favorite = 0;
				while (trys < chosens.size() * 1000)
				{
					ShopItem item = (ShopItem) chosens.elementAt(MathUtil.randomInt(chosens.size()));
					if (MathUtil.randomInt(101) < item.category)
					{
						favorite = item.typeId;
						break;
					}

					trys++;
				}

				this.eventChoices = new Vector<>();
				// Builds thirty random choices; the last one, the favourite drawn by category, becomes the selected event.
				for (int i = 0; i < 30; i++)
				{
					int id = ((ShopItem) chosens.elementAt(MathUtil.randomInt(chosens.size()))).typeId;
					if (i == 29)
						id = favorite;

					this.eventChoices.add(new int[] { id });
				}

				this.eventPhase++;
			}
			else
				this.eventPhase = 0;
		}
		else if (this.eventPhase == 2)
		{
			if (hour == 1 && minute == 0)
			{
				this.eventTimer = 0;
				this.eventPhase++;
			}
		}
		else if (this.eventPhase == 3)
		{
			this.eventTimer++;
			// Phase 3 lasts 21 calls and phase 4 lasts 81 before the choice is executed.
			if (20 < this.eventTimer)
			{
				this.eventTimer = 0;
				this.eventPhase++;
			}
		}
		else if (this.eventPhase == 4)
		{
			this.eventTimer++;
			if (80 < this.eventTimer)
			{
				this.eventTimer = 0;
				this.eventPhase = 0;

				int[] item = this.eventChoices.lastElement();
				this.selectedEvent = item[0];

				// Execute the chosen event.
				ShopItem choice = GameManager.shopItems[this.selectedEvent];
				// An event without extraIds is selected but does nothing more.
				if (MathUtil.isValidIndex(choice.extraIds, 0))
				{
					int le = choice.extraIds[MathUtil.randomInt(choice.extraIds.length)];
					if (choice.kind == 1)
					{
						Vector groups = new Vector<>();
						for (int idx = 0; idx < this.sideStage.squads.size(); idx++)
						{
							Board group = this.sideStage.squads.elementAt(idx);
							if (group.isComplete())
								continue;

							if (group.pieces.size() > 0 && group.staffList.size() > 0)
								groups.add(group);
						}

						if (groups.size() > 0)
						{
							Board group = (Board) groups.elementAt(MathUtil.randomInt(groups.size()));
							int[] gId = this.findGroupIndex(group);
							group.triggerEvent();

							Shop topping = group.pieces.elementAt(MathUtil.randomInt(group.pieces.size()));
							// The shop number is 1-based among incomplete groups, as in
							// findGroupIndex.
							GameManager.showMessage(le, (gId[1] + 1) + "号店" + "\t" + topping.name);
						}
					}
					else
					{
						if (choice.kind == 0)
						{
							// Kind 0 triggers every incomplete group in all areas before the event
							// plays.
							WorldMap[] areas = GameManager.currentStage.getAreas();
							for (int i = 0; i < areas.length; i++)
							{
								for (int i2 = 0; i2 < areas[i].squads.size(); i2++)
								{
									Board group = areas[i].squads.elementAt(i2);
									if (group.isComplete())
										continue;

									group.triggerEvent();
								}
							}
						}

						GameManager.playEvent(le);
					}
				}
			}
		}
	}

	/**
	 * Sets the cursor of the current area.
	 * 
	 * @param x
	 *           the x coordinate.
	 * @param y
	 *           the y coordinate.
	 */
	public void setCursor(int x, int y)
	{
		// currentArea must be 0 or 1; otherwise getCurrentArea returns null.
		WorldMap gameArea = this.getCurrentArea();
		gameArea.scrollX = x;
		gameArea.scrollY = y;
	}

	/**
	 * Adds gold and records it in the statistics.
	 * 
	 * @param type
	 *           the statistics index.
	 * @param value
	 *           the amount, negative for expenses.
	 */
	public void addGold(int type, long value)
	{
		this.gold.add(value);

		// The high score is recorded only while feature 0 is not enabled.
		if (!this.isFeatureEnabled(0) && GameManager.getRecordCoins() < this.gold.get())
		{
			GameManager.ledger.entries[1] = this.slogan;
			GameManager.recordCoins(this.gold.get());
		}

		if (MathUtil.isValidIndex(this.stats, type))
		{
			// Both stats rows add the absolute amount, in column 0 for income and 1 for expenses:
			// addGold(2, −300) adds 300 to stats[2][0][1] and stats[2][1][1]. A type outside the
			// array is not recorded.
			int idx = value < 0 ? 1 : 0;
			this.stats[type][0][idx] += Math.abs(value);
			this.stats[type][1][idx] += Math.abs(value);
		}
	}

	/**
	 * Hires a worker if allowed.
	 * 
	 * @param label
	 *           the worker.
	 */
	public void addWorker(Worker2 label)
	{
		if (this.checkWorker(label) == 0)
			this.hiredWorkers.add(new int[] { label.typeId, label.stamina });
	}

	/**
	 * Adds a copy of the recipe to the history, sorted by score, keeping 50.
	 * 
	 * @param recipe
	 *           the recipe.
	 */
	public void addRecipeHistory(NoodleRecipe recipe)
	{
		this.historyHeroes.add(recipe.copy());
		for (int i = 0; i < this.historyHeroes.size() - 1; i++)
			for (int f2 = this.historyHeroes.size() - 1; f2 > i; f2--)
			{
				NoodleRecipe item = this.historyHeroes.elementAt(i);
				NoodleRecipe item2 = this.historyHeroes.elementAt(f2);
				int count = item.getKneading();
				int count2 = item2.getKneading();

				if (count < count2)
				{
					this.historyHeroes.setElementAt(item2, i);
					this.historyHeroes.setElementAt(item, f2);
				}
			}

		// Sorted by score with the highest first, so trimming removes the lowest; a new recipe
		// scoring below all 50 kept ones is dropped at once.
		while (50 < this.historyHeroes.size())
			this.historyHeroes.removeElementAt(this.historyHeroes.size() - 1);
	}

	/**
	 * Adds a copy of the order to the history, sorted by score, keeping 50.
	 * 
	 * @param soup
	 *           the order.
	 */
	public void addOrderHistory(Soup soup)
	{
		this.historyOrders.add(soup.copy());
		for (int i = 0; i < this.historyOrders.size() - 1; i++)
			for (int f2 = this.historyOrders.size() - 1; f2 > i; f2--)
			{
				Soup item = this.historyOrders.elementAt(i);
				Soup item2 = this.historyOrders.elementAt(f2);
				int count = item.sumLevels();
				int count2 = item2.sumLevels();

				if (count < count2)
				{
					this.historyOrders.setElementAt(item2, i);
					this.historyOrders.setElementAt(item, f2);
				}
			}

		// Sorted by score with the highest first, so trimming removes the lowest; a new order
		// scoring below all 50 kept ones is dropped at once.
		while (50 < this.historyOrders.size())
			this.historyOrders.removeElementAt(this.historyOrders.size() - 1);
	}

	@Override
	public void readState(InputStream serializer) throws IOException
	{
		this.sideCounts[0] = Streams.readInt(serializer);
		this.sideCounts[1] = Streams.readInt(serializer);
		this.sideCounts[2] = Streams.readInt(serializer);

		this.enableFeature(20);
	}

	@Override
	public void writeState(OutputStream serializer) throws IOException
	{
		Streams.writeInt(serializer, this.sideCounts[0]);
		Streams.writeInt(serializer, this.sideCounts[1]);
		Streams.writeInt(serializer, this.sideCounts[2]);
	}

	/**
	 * Draws the first notice in the queue.
	 * 
	 * @param g
	 *           the graphics to use.
	 * @param x
	 *           the x coordinate.
	 * @param y
	 *           the y coordinate.
	 */
	public void drawNotice(Graphics g, int x, int y)
	{
		if (this.noticeQueue.size() > 0)
		{
			int len = GameManager.sprites.layouts[62].getOffsets()[2];
			Object[] shopNoticeDatas = this.noticeQueue.elementAt(0);

			int[] ints = (int[]) shopNoticeDatas[0];
			String message = (String) shopNoticeDatas[1];

			int imgX = x;
			// State −1 has not started and draws nothing.
			if (ints[2] != -1)
			{
				if (ints[2] == 0)
					// Sliding in.
					imgX += Interpolator.interpolateInt(0, -len, 20, ints[3], 100);
				else if (ints[2] == 1)
					// Displaying.
					imgX += -len;
				else if (ints[2] == 2)
					// Sliding out.
					imgX += Interpolator.interpolateInt(-len, 0, 20, ints[3], 100);

				Shop2 shopRecord = GameManager.shopRecords[ints[0]];

				boolean flag = shopRecord.slotTable[ints[1]][1] == 0;
				Image[] fts = GameManager.sprites.facilities;
				int[][] parts = GameManager.sprites.layouts[62].getParts(flag ? 1 : 0);
				for (int f1 = 0; f1 < parts.length; f1++)
				{
					int[] part = parts[f1];
					// Parts marked −100 draw the record itself; other negative parts are skipped.
					if (part[1] == -100)
						shopRecord.drawAtCell(g, imgX + part[6], y + part[7], 20, 0, null);
					if (part[1] >= 0)
						g.drawImage(fts[part[1]], part[6] + imgX, y + part[7], part[2], part[3], part[4], part[5]);
				}
				g.setColor(255, 255, 255);
				g.drawText(shopRecord.name, imgX + len / 2, y + 48, 2);
			}
		}
	}

	/**
	 * Draws the notice of the current objective.
	 * 
	 * @param g
	 *           the graphics to use.
	 * @param x
	 *           the x coordinate.
	 * @param y
	 *           the y coordinate.
	 * @param objIdx
	 *           selects the layout.
	 */
	public void drawObjectiveNotice(Graphics g, int x, int y, int objIdx)
	{
		if (this.noticeQueue.size() > 0 || this.pendingTimer == null)
			return;

		// Built once from layout 36 and shared by every player.
		if (slotTable == null)
			slotTable = MathUtil.toLayout(GameManager.sprites.layouts[36]);

		// objIdx wraps around the table size.
		int[][] parts = slotTable[objIdx % slotTable.length];
		int pW = GameManager.sprites.layouts[36].getOffsets()[2];

		int offX = x;
		int[] data = this.pendingTimer;

		if (data[1] == 0)
			// Sliding in.
			offX = offX + Interpolator.interpolateInt(0, -pW, 20, data[2], 100);
		else if (data[1] == 1 || data[1] == 2)
			// Displaying.
			offX = offX + -pW;
		else if (data[1] == 3)
			// Sliding out.
			offX = offX + Interpolator.interpolateInt(-pW, 0, 20, data[2], 100);

		Objective obj = GameManager.objectives[data[0]];

		Image[] fts = GameManager.sprites.facilities;
		for (int f1 = 0; f1 < parts.length; f1++)
		{
			int[] part = parts[f1];
			if (part[1] < 0)
			{
				if (part[1] == -99)
				{
					obj.drawIcon(g, part[6] + offX, part[7] + y);

					// Markers are centred: four of them start 12 pixels left and sit 6 apart.
					int w = obj.spawnCount * 6 / 2;
					for (int f2 = 0; f2 < obj.spawnCount; f2++)
						GameManager.markers.drawMarker(g, part[6] + offX - w + f2 * 6, part[7] + y, 64);
				}
				else if (part[1] == -98)
				{
					g.setColor(255, 255, 255);
					// Steps 0 and 1 show the first text; steps 2 and 3 show the second.
					g.drawText(data[1] < 2 ? "奖杯GET!!" : "奖品GET!!", part[6] + offX, part[7] + y, 2);
				}
			}
			else
				g.drawImage(fts[part[1]], part[6] + offX, part[7] + y, part[2], part[3], part[4], part[5]);
		}
	}

	/**
	 * Calculates the total worth of the side area.
	 * 
	 * @return the total worth.
	 */
	public int getTotalWorth()
	{
		// Sums strengthOf(0) over incomplete side groups, plus getTotalCost of building tiles
		// whose definition cost is nonzero and whose building mode is not 5. Every building tile
		// needs an effect.
		int cost = 0;
		WorldMap area = this.getArea(1);
		for (int f1 = 0; f1 < area.squads.size(); f1++)
		{
			Board group = area.squads.elementAt(f1);
			if (!group.isComplete())
				cost = cost + group.strengthOf(0);
		}

		for (int f1 = 0; f1 < area.buildings.size(); f1++)
		{
			Tile tile = area.buildings.elementAt(f1);
			Building2 building = tile.effect.getUnitInfo();

			if (tile.effect.getUnitInfo().cost == 0)
				continue;

			if (building.mode == 5)
				continue;
			cost = cost + tile.effect.getTotalCost();
		}

		return cost;
	}

	/**
	 * Starts a shop task.
	 * 
	 * @param key
	 *           the shop index, -1 for none.
	 */
	public void startTask(int key)
	{
		this.currentTask = key;
		this.phase = 0;
		this.timer = 0;
		this.tick = 0;

		this.visits = new Vector<>();
	}

	/**
	 * Adds to a counter, clamped to 0 and its maximum.
	 * 
	 * @param type
	 *           the counter index.
	 * @param v
	 *           the amount.
	 */
	public void addCounter(int type, int v)
	{
		// Clamped to 0 through getCounterMax, so counter 0 at 50 plus 70 becomes 100. The map view
		// refreshes only when the value actually changes.
		int befVal = this.getCounterValue(type);

		this.counters[type].add(v);

		if (this.getCounterMax(type) < this.counters[type].get())
			this.counters[type].set(this.getCounterMax(type));

		if (this.counters[type].get() < 0)
			this.counters[type].set(0);

		if ((befVal != this.counters[type].get()) && (GameManager.mapView != null))
			GameManager.mapView.refresh();
	}

	public int getStageIndex()
	{
		return this.stageIndex;
	}

	/**
	 * Adds a score and shows it.
	 * 
	 * @param timer
	 *           the score to add.
	 */
	public void addScore(int timer)
	{
		this.timer = this.timer + timer;
		this.visits.add(new int[] { timer, 0 });
	}

	/** Counts one event of the given type (14 to 17). */
	public void addCount(int type)
	{
		this.bonuses[type - 14]++;
	}

	/**
	 * Adds experience and raises the level.
	 * 
	 * @param amount
	 *           the experience to add.
	 * @return the number of levels gained.
	 */
	public int addExp(int amount)
	{
		this.exp.add(amount);
		// At the cap the experience is pinned to getRequiredExp(99) = 490050, below the 500000
		// that level 100 would need, so the loop below gains nothing.
		if (this.isMaxLevel())
		{
			this.level.set(99);
			this.exp.set(Player.getRequiredExp(99L));
		}

		int count = 0;
		while (true)
		{
			// Exp is kept as the remainder toward the next level, because each level-up subtracts
			// that level's cost. Example: level 2 with 0 exp gains 100; level 3 costs 89, so the
			// player reaches 3 with 11 left, and level 4's 152 stops the loop.
			long curExp = Player.getRequiredExp((long) (this.level.get() + 1));
			long remain = this.exp.get();
			if (curExp > remain)
				break;
			else
			{
				count++;

				this.levelUpCount.add(1);
				this.level.add(1);

				this.exp.set(remain - curExp);

				// Every level gained clears stateFlag on each objective whose positive targetId is
				// at or below the new level.
				for (int i = 0; i < GameManager.objectives.length; i++)
				{
					Objective objective = GameManager.objectives[i];
					if (objective.targetId > 0)
					{
						if (objective.targetId <= this.level.get())
							objective.stateFlag = 0;
					}
				}
			}
		}

		return count;
	}

	/**
	 * Increases the stage index.
	 */
	public void advanceStage()
	{
		this.stageIndex++;
	}

	public Worker2 findCookWorker(int levelIdx)
	{
		return this.findWorker(0, levelIdx);
	}

	/**
	 * Returns the dan name of the stage index.
	 * 
	 * @return the name.
	 */
	public String getStageName()
	{
		String stageName = getDanName(this.stageIndex);
		return stageName;
	}

	/**
	 * Returns the stats of the stage index.
	 * 
	 * @return the stats, or null.
	 */
	public ShopStats getShopStats()
	{
		ShopStats info = null;
		// Past the end of shopStats the result is null, which makes canAdvanceStage return false.
		if (MathUtil.isValidIndex(GameManager.shopStats, this.stageIndex))
			info = GameManager.shopStats[this.stageIndex];

		return info;
	}

	public Worker2 findServeWorker(int levelIdx)
	{
		return this.findWorker(1, levelIdx);
	}

	public Worker2 findPromoWorker(int work)
	{
		return this.findWorker(2, work);
	}

	/**
	 * Checks whether the requirements of the current stage are met.
	 * 
	 * @return true, if all requirements are met; false, if not.
	 */
	public boolean canAdvanceStage()
	{
		boolean flag = false;

		// Needs shop stats for the stage index, gold of at least info.customers, and every grade
		// row {type, minimum} met. Types are 0 level, 1 total worth, 2 prepared count, 3 and 4
		// sideCounts[2] and [3], 5 summed ingredient stages, and 6 finished quests with progress;
		// any other type counts as 0. Values are read from GameManager.currentStage.
		ShopStats info = this.getShopStats();
		if (info != null)
			if (this.getGold() >= info.customers)
			{
				flag = true;
				for (int i = 0; i < info.grades.length; i++)
				{
					int type = info.grades[i][0];
					int value = info.grades[i][1];

					int amount = 0;
					if (type == 0)
						amount = GameManager.currentStage.level.get();
					else if (type == 1)
						amount = GameManager.currentStage.getTotalWorth();
					else if (type == 2)
					{
						int max = 0;
						for (int idx = 0; idx < GameManager.dishes.length; idx++)
						{
							Dish memo = GameManager.dishes[idx];
							if (memo.fresh == 1)
								continue;

							max = max + memo.countPrepared();
						}

						amount = max;
					}
					else if (type == 3)
						amount = GameManager.currentStage.sideCounts[2];
					else if (type == 4)
						amount = GameManager.currentStage.sideCounts[3];
					else if (type == 5)
					{
						int max = 0;
						for (int idx = 0; idx < GameManager.dishes.length; idx++)
						{
							Dish memo = GameManager.dishes[idx];
							if (memo.fresh == 1)
								continue;

							Vector<Shop2> ings = memo.getIngredients();
							for (int f1 = 0; f1 < ings.size(); f1++)
							{
								Shop2 garu = ings.elementAt(f1);
								max = max + garu.stage;
							}
						}

						amount = max;
					}
					else if (type == 6)
					{
						int max = 0;
						for (int i2 = 0; i2 < GameManager.quests.length; i2++)
						{
							Quest quest = GameManager.quests[i2];
							if (quest.isDone() && quest.hasProgress())
								max++;
						}

						amount = max;
					}

					if (amount < value)
					{
						flag = false;
						break;
					}
				}
			}

		return flag;
	}

	/**
	 * Returns the shop of the current task.
	 * 
	 * @return the shop, or null.
	 */
	public app.game.Shop getShop()
	{
		app.game.Shop shop = null;
		if (MathUtil.isValidIndex(GameManager.stores, this.currentTask))
			shop = GameManager.stores[this.currentTask];

		return shop;
	}

	/**
	 * Returns an area by index.
	 * 
	 * @param index
	 *           0 for the main area, 1 for the side area.
	 * @return the area, or null.
	 */
	public WorldMap getArea(int index)
	{
		return index == 0 ? this.mainStage : index == 1 ? this.sideStage : null;
	}

	/**
	 * Sets the area index and rebuilds the main area.
	 * 
	 * @param wazaIndex
	 *           the area index.
	 */
	public void setAreaIndex(int wazaIndex)
	{
		// The index is stored before rebuilding, so it stays changed if rebuildMap throws; the
		// exception is dropped.
		this.areaIndex = wazaIndex;
		try
		{
			this.mainStage.rebuildMap(wazaIndex, this.upgradeLevel);
		}
		catch (Exception ex)
		{
		}
	}

	public boolean hasKitchenSkill()
	{
		boolean ret = this.counters2[2].get() > 0 || this.counters2[3].get() > 0;
		return ret;
	}

	public boolean hasCleanSkill()
	{
		boolean ret = this.counters2[4].get() > 0;
		return ret;
	}

	/**
	 * Returns whether the level cap is reached.
	 * 
	 * @return true, if the level is 99 or more.
	 */
	public boolean isMaxLevel()
	{
		boolean flag = 99 <= this.level.get();
		return flag;
	}

	/**
	 * Returns the experience still needed for the next level.
	 * 
	 * @return the experience, 0 at the level cap.
	 */
	public long getExpToNextLevel()
	{
		long exp = 0L;
		if (!isMaxLevel())
		{
			int level = this.level.get();
			long curRemain = this.exp.get();
			long nextExp = Player.getRequiredExp((long) (level + 1));

			// The two getRequiredExp(level) terms cancel, so this is the next level's cost minus
			// the current exp. At level 3 with 11 exp it returns 152 − 11 = 141.
			exp = nextExp - Player.getRequiredExp(level);
			exp = exp - (curRemain - Player.getRequiredExp(level));
		}

		return exp;
	}

	/**
	 * Returns whether a feature is enabled.
	 * 
	 * @param type
	 *           the feature index.
	 * @return true, if enabled; false, if not.
	 */
	public boolean isFeatureEnabled(int type)
	{
		// A feature is enabled when its byte is 0. Indexes outside the array count as disabled.
		boolean boolbool = MathUtil.isValidIndex(this.features, type) && this.features[type].get() == 0;
		return boolbool;
	}

	/**
	 * Returns the progress to the next level.
	 * 
	 * @return the progress in percent.
	 */
	public int getLevelProgress()
	{
		int progress = 0;

		if (!isMaxLevel())
		{
			int level = this.level.get();
			long curRemain = this.exp.get();
			long nextExp = Player.getRequiredExp((long) (level + 1));

			// Compares the carried-over exp with the full cost of the next level, matching how
			// addExp stores exp as a remainder.
			progress = MathUtil.percentOf(curRemain, nextExp);
		}

		return progress;
	}

	/**
	 * Enables a feature.
	 * 
	 * @param idx
	 *           the feature index.
	 */
	public void enableFeature(int idx)
	{
		// Out-of-range indexes are ignored.
		if (MathUtil.isValidIndex(this.features, idx))
			this.features[idx].set((byte) 0);
	}

	/**
	 * Returns the value of a counter.
	 * 
	 * @param index
	 *           the counter index.
	 * @return the value, 0 for indexes other than 0.
	 */
	public int getCounterValue(int index)
	{
		// Only counter 0 is read; other indexes give 0.
		int amount = 0;
		if (index == 0)
			amount = this.counters[index].get();

		return amount;
	}

	/**
	 * Returns the cursor of the current area.
	 * 
	 * @return { cursorX, cursorY }.
	 */
	public int[] getFocusInfo()
	{
		// Returns the same array every time, overwritten on each call, so callers that keep it
		// must copy it. Needs currentArea to be 0 or 1.
		WorldMap area = this.getCurrentArea();
		this.focusInfo[0] = area.scrollX;
		this.focusInfo[1] = area.scrollY;

		return this.focusInfo;
	}

	/**
	 * Returns the current area.
	 * 
	 * @return the area, or null.
	 */
	public WorldMap getCurrentArea()
	{
		return this.currentArea == 0 ? this.mainStage : this.currentArea == 1 ? this.sideStage : null;
	}

	public void addStrength(int amount)
	{
		this.addCounter(0, amount);
	}

	/**
	 * Returns the maximum of a counter.
	 * 
	 * @param index
	 *           the counter index.
	 * @return the maximum.
	 */
	public int getCounterMax(int index)
	{
		// counters2[7] holds the maximum of counter 0; other indexes report 100.
		int amount = 100;

		if (index == 0)
			amount = this.counters2[7].get();

		return amount;
	}

	public void activateAreas()
	{
		WorldMap[] areas = this.getAreas();
		for (int i = 0; i < areas.length; i++)
			areas[i].setPassability((byte) 1);
	}

	public void deactivateAreas()
	{
		WorldMap[] areas = this.getAreas();
		for (int i = 0; i < areas.length; i++)
			areas[i].setPassability((byte) 0);
	}

	/**
	 * Returns the open areas; the side area only when feature 1 is enabled.
	 * 
	 * @return the areas.
	 */
	public WorldMap[] getAreas()
	{
		// The returned array is cached, overwritten on each call and rebuilt only when feature 1
		// changes its length, so callers must not keep it.
		int restCnt = 1;
		if (this.isFeatureEnabled(1))
			restCnt = 2;
		else
			restCnt = 1;

		if (this.stageCache == null || this.stageCache.length != restCnt)
			this.stageCache = new WorldMap[restCnt];

		this.stageCache[0] = this.mainStage;
		if (1 < restCnt)
			this.stageCache[1] = this.sideStage;

		return this.stageCache;
	}

	public void calculateRoutes()
	{
		this.mainStage.refresh();
		this.sideStage.refresh();
	}

	public boolean isInMainArea()
	{
		boolean f = this.isMainArea(this.getCurrentArea());
		return f;
	}

	/**
	 * Returns the first group in the main area.
	 */
	public Board getMainGroup()
	{
		return this.mainStage.squads.elementAt(0);
	}

	/**
	 * Returns the current dish.
	 */
	public Dish getCurrentDish()
	{
		return GameManager.dishes[this.areaIndex];
	}

	/**
	 * Returns whether at least two dishes have fresh set to 0.
	 */
	public boolean hasMultipleDishes()
	{
		boolean unlocked = false;
		int openCount = 0;
		for (int i = 0; i < GameManager.dishes.length; i++)
		{
			Dish memo = GameManager.dishes[i];
			if (memo.fresh == 0)
			{
				openCount++;
				if (2 <= openCount)
				{
					unlocked = true;
					break;
				}
			}
		}
		return unlocked;
	}

	/**
	 * Raises the upgrade level, up to 3, and upgrades the main area.
	 */
	public void upgradeStage()
	{
		// Capped at 3; the level stays raised even if upgrade throws.
		this.upgradeLevel++;
		if (3 < this.upgradeLevel)
			this.upgradeLevel = 3;

		try
		{
			this.mainStage.reloadStage(this.upgradeLevel);
		}
		catch (Exception ex)
		{}
	}
}
