/*
 * Holds one goal. requirementParams[0] selects which game state isSatisfied checks, and
 * requirementParams[1] (with [2] for type 6) gives its threshold, while rewardParams select what
 * apply grants and getRewardText shows. Static data comes from load. stateFlag, activeFlag,
 * doneFlag, savedIndex and savedCount make up the per-save state that writeExtra and readExtra
 * persist in one order and reset restores. describe fills the loaded template with the requirement
 * value.
 */
package app.game;

import app.game2.GameManager;
import base.util.DataReader;
import game.map.Board;
import game.map.WorldMap;
import game.unit.Shop;
import game.unit.Player;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.Streams;
import ralrarex.android.util.TextUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class Objective extends GameObject {
	/**
	 * Reward text templates indexed by rewardParams[0]; index 3 takes two values.
	 */
	public static String[] descriptionTemplates = {
	"钱｢<0>G｣", Player.getPointName(0) + "｢<0>个｣", "徽章｢<0>个｣","<0> <1>个"
	};

	public byte stateFlag = 1;
	public byte activeFlag = 1;
	public byte doneFlag = 0;
	/**
	 * Loaded value that reset copies into stateFlag.
	 */
	public byte defaultFlag ;
	public byte visibleFlag = 1;// 默认都可见
	public String template;

	public int[] requirementParams;
	public int[] rewardParams;

	public int savedIndex;
	public int savedCount;
	public int targetId;
	public int spawnCount;
	public int scale;

	/**
	 * Every requirement type except 6 yields requirementParams[1] as text. Type 6 joins an
	 * attribute name and the threshold with a tab, and an unknown type yields an empty string.
	 */
	public String describe()
	{
		String param = "";
		if (requirementParams[0] == 0) {
			param = (new StringBuilder(param))
					.append(requirementParams[1]).toString();
		} else if (requirementParams[0] == 1) {
			param = (new StringBuilder(param))
					.append(requirementParams[1]).toString();
		} else if (requirementParams[0] == 2) {
			param = (new StringBuilder(param))
					.append(requirementParams[1]).toString();
		} else if (requirementParams[0] == 3) {
			param = (new StringBuilder(param))
					.append(requirementParams[1]).toString();
		} else if (requirementParams[0] == 4) {
			param = (new StringBuilder(param))
					.append(requirementParams[1]).toString();
		} else if (requirementParams[0] == 5) {
			param = (new StringBuilder(param))
					.append(requirementParams[1]).toString();
		} else if (requirementParams[0] == 6) {
			param = (new StringBuilder(
					String.valueOf(Shop.attributeNames[requirementParams[1]]))).append(
					"\t").append(requirementParams[2]).toString();
		} else if (requirementParams[0] == 7) {
			param = (new StringBuilder(param))
					.append(requirementParams[1]).toString();
		} else if (requirementParams[0] == 8) {
			param = (new StringBuilder(param))
					.append(requirementParams[1]).toString();
		} else if (requirementParams[0] == 9) {
			param = (new StringBuilder(param))
					.append(requirementParams[1]).toString();
		} else if (requirementParams[0] == 10) {
			param = (new StringBuilder(param))
					.append(requirementParams[1]).toString();
		} else if (requirementParams[0] == 11) {
			param = (new StringBuilder(param))
					.append(requirementParams[1]).toString();
		} else if (requirementParams[0] == 12) {
			param = (new StringBuilder(param))
					.append(requirementParams[1]).toString();
		} else if (requirementParams[0] == 13) {
			param = (new StringBuilder(param))
					.append(requirementParams[1]).toString();
		}
		return TextUtil.fillPlaceholders(this.template, param);
	}

	/**
	 * Reads in data-file order, so this sequence must match the file exactly.
	 */
	@Override
	public void load(DataReader dis) {
		typeId = dis.readInt();
 
		template = dis.readString();
		defaultFlag = dis.readByte();
		targetId = dis.readInt();
		spawnCount = dis.readInt();
		scale = dis.readInt();
		requirementParams = dis.readIntArray();
		rewardParams = dis.readIntArray();
	}

	/**
	 * Three flag bytes, then savedIndex and savedCount, in the same order writeExtra writes them.
	 */
	@Override
	public void readExtra(InputStream stream) throws IOException {
		stateFlag = Streams.readByte(stream);
		activeFlag = Streams.readByte(stream);
		doneFlag = Streams.readByte(stream);
		savedIndex = Streams.readInt(stream);
		savedCount = Streams.readInt(stream);
	}

	@Override
	public void writeExtra(OutputStream stream) throws IOException {
		Streams.writeByte(stream, stateFlag);
		Streams.writeByte(stream, activeFlag);
		Streams.writeByte(stream, doneFlag);
		Streams.writeInt(stream, savedIndex);
		Streams.writeInt(stream, savedCount);
	}

	/**
	 * Picks column scale within icon part 71's row, using the same cell arithmetic as Building's
	 * sheet drawing.
	 */
	public void drawIcon(Graphics g, int x, int y) {
		int[] src = game.iconSheet.parts[71]
				.getPart(0, 0);
		g.drawRegion(game.iconSheet.images[src[1]],
				x + src[6],
				y + src[7],
				src[2] + (scale * src[4]),
				src[3],
				src[4],
				src[5]);
	}

	@Override
	public boolean isSatisfied(){
		// An inactive goal never counts as met; an unrecognised requirement type falls through to
		// true at the end.
		if (activeFlag == 0){
			return false;
		}

		// Types 0, 3, 4, 5, 11 and 12 compare sideCounts entries 3, 2, 0, 1, 4 and 5 against the
		// threshold.
		if (requirementParams[0] == 0) {
			return  (game.currentStage.sideCounts[3] >= requirementParams[1]);
		}

		// Sums stage over the ingredients of every branch whose fresh is not 1.
		if (requirementParams[0] == 1) {
			int count = 0;

			for (int i = 0; i < game.branches.length; i++) {
				Dish branch = game.branches[i];

				if (branch.fresh != 1) {
					Vector arms = branch.getIngredients();

					for (int j = 0; j < arms.size(); j++) {
						Shop2 arm = (Shop2) arms.elementAt(j);

						count += arm.stage;
					}
				}
			}
			return (count >= requirementParams[1]);
		}

		if (requirementParams[0] == 2) {
			int count = 0;
			for (int i = 0; i < game.branches.length; i++) {
				Dish weapon = game.branches[i];

				if (weapon.fresh != 1) {
					count += weapon.countPrepared();
				}
			}

			return (count >= requirementParams[1]);
		}

		if (requirementParams[0] == 3) {
			return  ((game.currentStage.sideCounts[2] >= requirementParams[1]));
		} else if (requirementParams[0] == 4) {
			return   ((game.currentStage.sideCounts[0] >= requirementParams[1]));
		} else if (requirementParams[0] == 5) {
			return   ((game.currentStage.sideCounts[1] >= requirementParams[1]));
		} else if (requirementParams[0] == 6) {
			// The check passes as soon as any one of the bowls reaches the threshold.
			Vector<Shop> shops = bowls();

			for (int i = 0; i < shops.size(); i++) {
				Shop m = (Shop) shops.elementAt(i);
				// requirementParams[1] picks the attribute and requirementParams[2] is the value
				// to reach.
				int value = m.attributeFor(requirementParams[1]);
				if (requirementParams[2] <= value) {
					return true;
				}

			}
			return false;
		} else if (requirementParams[0] == 7) {
			// Adds count only from quests that report isDone, so unfinished quests add nothing.
			int count = 0;
			for (int i = 0; i < game.quests.length; i++)
			{
				Quest quest = game.quests[i];
				if (quest.isDone())
					count += quest.count;
			}
			return (count >= requirementParams[1]);
		} else if (requirementParams[0] == 8) {
			// Counts quests that are both done and have progress.
			int count = 0;
			for (int i = 0; i < game.quests.length; i++) {
				Quest mission = game.quests[i];
				if (mission.isDone() && mission.hasProgress())
					count++;
			}
			return  (count >= requirementParams[1]);
		} else if (requirementParams[0] == 9) {
			return (game.currentStage.getGold() >= requirementParams[1]);
		} else if (requirementParams[0] == 10) {
			return  (game.currentStage.getMaxStamina() >= requirementParams[1]);
		} else if (requirementParams[0] == 11) {
			return (game.currentStage.sideCounts[4] >= requirementParams[1]);
		} else if (requirementParams[0] == 12) {
			return (game.currentStage.sideCounts[5] >= requirementParams[1]);
		} else if (requirementParams[0] == 13) {
			// Counts employees for which neither hidden nor visible is 1.
			int count = 0;
			for (int i = 0; i < game.employees.length; i++) {
				Worker employee = game.employees[i];

				if ((employee.hidden != 1) && (employee.visible != 1)) {
					count++;
				}
			}
			return (count >= requirementParams[1]);
		}
		return true;
	}

	/**
	 * The bowls in play: the stage items and the units of squads that are not closed.
	 */
	public static Vector<Shop> bowls() {
		// A new Vector on each call, with stage items first and then open squads' pieces, area by
		// area; adding to or removing from it leaves the stage's own lists unchanged.
		Vector<Shop> shops = new Vector<Shop>();
		for (int i = 0; i < game.currentStage.items.size(); i++)
		{
			shops.add(game.currentStage.items.elementAt(i));
		}
		WorldMap[] districts = game.currentStage.getAreas();
		for (int   i= 0; i < districts.length; i++) {
			WorldMap d = districts[i];
			Vector<Board> squads = d.squads;

			for (int  j = 0; j < squads.size(); j++) {
				Board squad = (Board) squads.elementAt(j);

				if (!squad.isClosed()) {

					for (int k = 0; k < squad.pieces.size(); k++) {
						shops.add(squad.pieces.elementAt(k));
					}
				}
			}
		}
		return shops;
	}

	@Override
	public void reset() {
		// Restores stateFlag from the loaded defaultFlag and sets savedIndex and savedCount to -1.
		stateFlag = defaultFlag;
		activeFlag = 1;
		doneFlag = 0;
		savedIndex = -1;
		savedCount = -1;
	}

	/**
	 * rewardParams[0] must be 0 to 3, since it also indexes descriptionTemplates. Type 0 formats
	 * the amount with GameManager.formatNumber, and type 3 joins a building name and amount with a
	 * tab.
	 */
	public String getRewardText() {
		String result = "";

		if (this.rewardParams[0] == 0) {
			result = GameManager.formatNumber((long) rewardParams[1]);
		} else if (rewardParams[0] == 1) {
			result = (new StringBuilder(result)).append(rewardParams[1]).toString();
		} else if (rewardParams[0] == 2) {
			result = (new StringBuilder(result)).append(rewardParams[1]).toString();
		} else if (rewardParams[0] == 3) {
			result = ((new StringBuilder(result)).append(game.buildings[rewardParams[1]].name).append(
					"\t").append(rewardParams[2]).toString());
		}
		result = TextUtil.fillPlaceholders(descriptionTemplates[this.rewardParams[0]], result);
		return result;
	}

	/**
	 * Grants what getRewardText describes: gold, bonus points, stamina, or advancing building
	 * rewardParams[1] by rewardParams[2]; other types do nothing.
	 */
	public void apply() {
		if (rewardParams[0] == 0) {
			game.currentStage.addGold(4, (long) rewardParams[1]);
		} else if (rewardParams[0] == 1) {
			game.currentStage.bonusPoints.add(rewardParams[1]);
		} else if (rewardParams[0] == 2) {
			game.currentStage.changeStamina(0, rewardParams[1]);
		} else if (this.rewardParams[0] == 3) {
			game.buildings[rewardParams[1]].advance(rewardParams[2]);
		}
	}
}
