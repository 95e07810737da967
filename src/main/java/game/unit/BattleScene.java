/*
 * Runs a timed crowd contest between the player's seat and the stage's hero seats. BattleScene
 * drives it, and its nested Fighter, Seat and Command types are the actors. init() must run first:
 * it loads the shared sprite atlas and builds the seats, the slot positions and the commands.
 * After that the host calls update() once per tick until it returns false, and render() to draw.
 * update() steps through phase 0 (intro countdown), phase 1 (1200 ticks in which fighters spawn,
 * walk, queue at seats and add to seat scores) and phase 2 (seats are dropped one by one until the
 * ranking is final), while commands spend rank points to launch crowd and combo animations. The
 * draw queue, the atlas and the engine reference are static, so every instance shares them.
 */
package game.unit;

import app.game.Hero;
import app.game.Quest;
import app.game.Shop2;
import app.game.Tip;
import app.game.TipRenderer;
import app.game2.GameManager;
import app.save.Dialog;
import base.util.MathUtil;
import ralrarex.android.asset.RecordStore;
import ralrarex.android.interp.Interpolator;
import ralrarex.android.ui.Animation;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.SpriteSheet;

import java.util.Vector;

/**
 * Holds the contest state: the seats in three orders (seats by index, rankedSeats by score,
 * seatsByRating by total fans), the live fighters, the rank points that pay for commands, and the
 * effect lists that update() ticks and render() draws. seats, fighters, commandSlots and
 * slotPositions stay null until init() runs.
 */
public class BattleScene
{
    /**
     * A visitor that walks across the board and may work at a seat. Its behaviour is a queue of
     * int[] commands whose first entry picks the mode: 0 walks across and looks for a seat, 1 goes
     * to the seat and waits in its line, 2 walks off to the exit edge, 3 walks to a free seat
     * slot, and 4 works at that slot. Each tick runs only the head command, and a false result
     * from runActions() tells the scene to drop the fighter.
     */
    public static class Fighter
    {
        public BattleScene owner;
        /**
         * Index into engine.visitorTypes; getSkill() reads it for both scoring and drawing.
         */
        public int kind;
        /**
         * Tier 0 gets a bubble on spawn, a larger payout bonus in work mode, and a double combo
         * boost from command animations.
         */
        public byte tier;
        public float posX;
        public float posY;
        public float velX;
        public float velY;
        /**
         * Walking animation row, taken from facing; nextAction overrides it for one tick.
         */
        public int frame;
        /**
         * Animation forced for the current tick by work mode. update() resets it to -1 before
         * running commands, so it lasts only while the work command keeps setting it.
         */
        public int nextAction = -1;
        public int frameTick;
        /**
         * Exit point. setKind() puts it on the edge opposite the spawn edge, and both the walk
         * command and the leave command head there.
         */
        public int startX;
        public int startY;
        public byte facing;
        /**
         * Index into owner.seats of the chosen seat, or -1 when there is none.
         */
        public int seatIndex = -1;
        /**
         * Place in the seat's waiting line. It is -2 right after a seat is picked, so
         * countFighters() does not count it yet. It runs from 0 upward while queued, with 0 at the
         * front, and is -1 once the fighter holds a seat slot or has left.
         */
        public int slotIndex = -1;
        /**
         * Index into both seat.fighterSlots and owner.slotPositions while seated, or -1 otherwise.
         */
        public int queueSlot = -1;
        /**
         * Combo level from 0 to 3; each level lasts comboTimer ticks and then drops by one.
         */
        public int combo = 0;
        public int comboTimer;
        public int pose = -1;
        public int poseTimer = 0;
        /**
         * Icon frame drawn above the fighter while bubbleTimer runs; -1 hides it.
         */
        public int bubbleIcon = -1;
        public int bubbleTimer = 0;
        /**
         * Pending commands; firstElement() is the one being run.
         */
        private Vector<int[]> actions = new Vector<int[]>();
        /**
         * Where enqueue() inserts. Outside runActions() it is -1, so new commands are appended.
         * Inside, it is an index just behind the running head, so follow-up commands run next, in
         * the order they were queued.
         */
        private int insertAt;

        public Fighter(BattleScene owner)
        {
            this.owner = owner;
        }

        /**
         * Returns {score, base / 10, synergy / 10}. Callers treat entries 1 and 2 as spark counts,
         * so a nonzero value needs base or synergy of at least 10. Shop base: genre match 25,
         * primary 12.5, secondary 12.5, featured genre 5, at most 55, giving 5. Hero base is 25
         * with a sub-skill in the preferred category, else 0.
         */
        public static int[] computeScore(Object occupant, Shop2 skill, Quest quest, int variant)
        {
            // engine is static and the scene constructor sets it; this fetch covers a call made
            // before any scene exists.
            if (engine == null)
                engine = GameManager.getInstance();
            // One slot per attribute, filled below with the occupant's stat values and fed to the
            // quest bonus loop. An occupant of any other type leaves it all zero.
            int[] scores = new int[Shop.attributeNames.length];
            float base = 0;
            float synergy = 0;
            float halfStat;
            // For a shop occupant, base and synergy are compared against the skill's three tags.
            // halfStat is the part that actually enters the returned score.
            if (occupant instanceof Shop)
            {
                Shop item = (Shop)occupant;
                if (item.environment.dominantIndex() == skill.tagIds[2])
                    base += 25;
                if (item.broth.fineIndex == skill.tagIds[0])
                    base += 12.5f;
                if (item.broth.shapeIndex == skill.tagIds[1])
                    base += 12.5f;
                if (engine.currentStage.getSelectedEvent() != null && engine.currentStage.getSelectedEvent().matchesKind(item.environment.dominantIndex()))
                    base += 5;
                int activeStats = 0;
                for (int i = 0; i < skill.maxStats.length; i++)
                {
                    if (skill.maxStats[i] > 0)
                        activeStats++;
                }
                // Fifty points are shared evenly by the skill stats that have a positive max; for
                // example, four such stats get 12.5 each. Each stat then adds percentOf(item
                // value, skill score) times its share over 100, so a result of 100 on every shared
                // stat sums to 50, which gives 5 after the divide by 10.
                float statShare = activeStats > 0 ? 50f / activeStats : 0f;
                for (int i = 0; i < skill.maxStats.length; i++)
                    synergy += (MathUtil.percentOf((long)item.statValueWith(i, false), (long)skill.getScore(i)) * statShare / 100f);
                // Each tag adds its full weight on a match and 5 otherwise, so halfStat runs from
                // 15 to 50. For example, a matching dominant genre with neither broth match gives
                // 25 + 5 + 5 = 35.
                halfStat = 0;
                if (item.environment.dominantIndex() == skill.tagIds[2])
                    halfStat += 25;
                else
                    halfStat += 5;
                if (item.broth.fineIndex == skill.tagIds[0])
                    halfStat += 12.5f;
                else
                    halfStat += 5;
                if (item.broth.shapeIndex == skill.tagIds[1])
                    halfStat += 12.5f;
                else
                    halfStat += 5;
                // statValueWith(i, false) feeds the per-attribute quest bonus below.
                for (int i = 0; i < scores.length; i++)
                    scores[i] = item.statValueWith(i, false);
            }
            else if (occupant instanceof Hero)
            {
                Hero hero = (Hero)occupant;
                // The break stops the 25 from being added more than once when several sub-skills
                // share the category.
                for (int i = 0; i < hero.subSkills.size(); i++)
                {
                    Hero.Record record = hero.subSkills.elementAt(i);
                    if (record.category == skill.tagIds[2])
                    {
                        base += 25;
                        break;
                    }
                }
                // A hero's stat vector is built from its sub-skills. The slots named by each
                // record's minLevel and maxLevel get base stat 0, out-of-range indices are
                // skipped, and every other slot stays 0.
                int[] growth = new int[scores.length];
                for (int i = 0; i < hero.subSkills.size(); i++)
                {
                    Hero.Record record = hero.subSkills.elementAt(i);
                    if (MathUtil.isValidIndex(growth, record.minLevel))
                        growth[record.minLevel] = hero.getBaseStat(0);
                    if (MathUtil.isValidIndex(growth, record.maxLevel))
                        growth[record.maxLevel] = hero.getBaseStat(0);
                }
                int activeStats = 0;
                for (int i = 0; i < skill.maxStats.length; i++)
                {
                    if (skill.maxStats[i] > 0)
                        activeStats++;
                }
                // With no active stats the share would divide by zero, so synergy stays 0.
                if (activeStats > 0)
                {
                    float statShare = 50f / activeStats;
                    for (int i = 0; i < skill.maxStats.length; i++)
                        synergy += (MathUtil.percentOf((long)growth[i], (long)skill.getScore(i)) * statShare / 100f);
                }
                boolean matched = false;
                for (int i = 0; i < hero.subSkills.size(); i++)
                {
                    Hero.Record record = hero.subSkills.elementAt(i);
                    if (record.category == skill.tagIds[2])
                    {
                        matched = true;
                        break;
                    }
                }
                // halfStat is 50 when a sub-skill category matches tag 2, the same test that set
                // base, and 25 otherwise.
                halfStat = matched ? 50f : 25f;
                // scores gets the same vector as growth, for use in the quest bonus loop.
                for (int i = 0; i < hero.subSkills.size(); i++)
                {
                    Hero.Record record = hero.subSkills.elementAt(i);
                    if (MathUtil.isValidIndex(scores, record.minLevel))
                        scores[record.minLevel] = hero.getBaseStat(0);
                    if (MathUtil.isValidIndex(scores, record.maxLevel))
                        scores[record.maxLevel] = hero.getBaseStat(0);
                }
            }
            else
            {
                // Any other occupant gets halfStat 0 and an all-zero scores array, so the shop
                // branch below is skipped and the result is {0, 0, 0}.
                halfStat = 0;
            }
            // In the quest bonus, rule[0] scales and rule[1] multiplies. Attributes with a
            // non-positive value or rule are skipped, which also keeps rule[0] from being a zero
            // divisor.
            int stage = 0;
            for (int i = 0; i < scores.length; i++)
            {
                int[] rule = quest.computeBonus(i);
                if (scores[i] <= 0 || rule[0] <= 0 || rule[1] <= 0)
                    continue;
                // The integer steps run in this order. A value of 300 with rule[0] 100 gives 300 *
                // 100 / 100 = 300, times 300 = 90000, / 100 = 900, / 300 = 3, so rule[1] of 2 adds
                // 6. Small values round down to 0.
                int contribution = (scores[i] * 100 / rule[0]) * scores[i] / 100 / 300;
                stage += (rule[1] * contribution);
            }
            float score = halfStat + stage;
            if (occupant instanceof Shop)
            {
                Shop item = (Shop)occupant;
                int bonus = 0;
                Tip tip = item.perkFor(0);
                int[] effect = item.sumsFor(0);
                // Perk 0 adds its first sum only when its cost field equals the skill's tag 2.
                if (tip != null && item.environment != null && skill.tagIds[2] == tip.cost)
                    bonus = effect[0];
                // Rarity 0 skills read perk slot 4 and all others slot 3; that perk's first sum is
                // added whenever the perk exists.
                int slot = skill.rarity == 0 ? 4 : 3;
                Tip slotTip = item.perkFor(slot);
                int[] slotEffect = item.sumsFor(slot);
                score = bonus + score + (slotTip != null ? slotEffect[0] : 0);
            }
            // Each of the three values is truncated toward zero.
            return new int[]{(int)score, (int)(base / 10), (int)(synergy / 10)};
        }

        /**
         * Scores the seat's occupant against this fighter's visitor type and the scene's quest.
         */
        private int[] scoreFor(Seat seat)
        {
            return computeScore(seat.occupant, getSkill(), owner.stageData, seat.variant);
        }

        /**
         * Runs the head command for one tick. A step that finishes its command removes it and uses
         * continue, so the next command starts in the same tick; other steps return after one
         * step. It returns false only when mode 0 or mode 2 reaches its target, and update()
         * passes that on so the scene drops the fighter.
         */
        private boolean runActions()
        {
            while (actions.size() > 0)
            {
                // Commands queued during this step go in behind the head; the finally block sets
                // the index back to -1.
                insertAt = 1;
                try
                {
                    int[] command = actions.firstElement();
                    int mode = command[0];
                    if (mode == 0)
                    {
                        // command[3] counts ticks modulo 5, so a seat is sought on one tick in
                        // five while the fighter keeps walking.
                        command[3] = (command[3] + 1) % 5;
                        if (command[3] == 0)
                        {
                            // Makes one random pick per seat from seatsByRating, and picks may
                            // repeat. A seat with room is taken when randomInt(101) falls below
                            // its percentShare, which update() keeps at 10 or more.
                            for (int i = 0; i < owner.seatsByRating.size(); i++)
                            {
                                int roll = MathUtil.randomInt(owner.seatsByRating.size());
                                Seat seat = owner.seatsByRating.elementAt(roll);
                                if (!seat.isFull() && MathUtil.randomInt(101) < seat.percentShare)
                                {
                                    seatIndex = seat.index;
                                    // -2 marks a picked seat without joining its line yet, so the
                                    // line count does not include this fighter.
                                    slotIndex = -2;
                                    int[] score = scoreFor(seat);
                                    // Shows bubble 3 when one spark count is nonzero and bubble 7
                                    // when both are.
                                    int bubble = 0;
                                    if (score[1] > 0)
                                        bubble = 1;
                                    if (score[2] > 0)
                                        bubble++;
                                    if (bubble > 0)
                                        setBubble(bubble == 1 ? 3 : 7);
                                    // The greet command goes in behind the walk command, which is
                                    // then removed, so mode 1 runs on the next tick.
                                    queueGreet();
                                    actions.removeElementAt(0);
                                    return true;
                                }
                            }
                        }
                        // a passer-by that reached the far side leaves the scene
                        return !moveTo(command[1], command[2]);
                    }
                    else if (mode == 1)
                    {
                        // The seat is missing when seatIndex is out of range; the fighter then
                        // leaves.
                        Seat seat = currentSeat();
                        if (seat == null)
                        {
                            leaveSeat();
                            return true;
                        }
                        int width = seat.width;
                        // command[1] is the sub-state: 0 while walking to the seat column, 1 while
                        // standing in the line.
                        if (command[1] == 0)
                        {
                            // This equals seat.posX, since the Seat constructor sets posX to index
                            // * width.
                            int seatLeft = seat.index * width;
                            if (seatLeft <= posX && posX <= seatLeft + width)
                            {
                                // Joins the line at the back. If 10 are already waiting, the
                                // fighter shows bubble 0 and leaves instead.
                                slotIndex = seat.countFighters();
                                if (10 <= slotIndex)
                                {
                                    setBubble(0);
                                    leaveSeat();
                                    return true;
                                }
                                // Joining the line is one of two moments that can raise the combo;
                                // taking a slot is the other.
                                rollBoost(seat);
                                command[1] = 1;
                                return true;
                            }
                            // Heads for the middle of the column at the current height; arrival is
                            // checked on a later tick.
                            moveTo(width / 2 + seatLeft, posY);
                            return true;
                        }
                        if (command[1] != 1)
                            return true;
                        // Line places lie on a quadratic Bezier curve. It runs from the line mouth
                        // under the seat to a point two seat widths to the right, with its control
                        // point 20 below the midpoint. Progress is slotIndex * 409 on the 4096
                        // scale that update() also uses as the end point, so the front (0) stands
                        // at the mouth and place 9 at 3681.
                        int queueMouth = seat.posX + width / 2;
                        int seatBottom = seat.posY + 10;
                        int straightX = queueMouth + width * 2;
                        int straightY = (4 - seat.index) * 10;
                        int progress = slotIndex * 409;
                        int midX = queueMouth + ((straightX - queueMouth) / 2);
                        int midY = seatBottom + ((straightY - seatBottom) / 2) + 20;
                        int[] arrivedQueue = Interpolator.bezierPoint(queueMouth, seatBottom, midX, midY, straightX, straightY, progress, null);
                        // Only the front of the line, once it has reached its spot, goes on;
                        // everyone else keeps walking to their own spot.
                        if (!moveTo(arrivedQueue[0], arrivedQueue[1]) || slotIndex > 0)
                            return true;
                        boolean assignedSeat = false;
                        // Takes the first empty slot. When every slot is taken, the fighter keeps
                        // the front place and retries next tick.
                        for (int i = 0; i < seat.fighterSlots.length; i++)
                        {
                            if (seat.fighterSlots[i] != null)
                                continue;
                            // Setting -1 takes this fighter out of the line, so countFighters() no
                            // longer counts it.
                            slotIndex = -1;
                            seat.fighterSlots[i] = this;
                            queueSlot = i;
                            assignedSeat = true;
                            break;
                        }
                        if (!assignedSeat)
                            return true;
                        // Gathers the rest of this seat's line, orders it by old place and
                        // renumbers it from 0. Each fighter moves up one, and the new front
                        // fighter is handled on a later tick.
                        Vector<Fighter> items = new Vector<Fighter>();
                        for (int i = 0; i < owner.fighters.size(); i++)
                        {
                            Fighter candidate = owner.fighters.elementAt(i);
                            if (this != candidate && candidate.seatIndex == seatIndex && candidate.slotIndex >= 0)
                                items.add(candidate);
                        }
                        // Exchange sort, ascending by slotIndex.
                        for (int i = 0; i < items.size() - 1; i++)
                        {
                            for (int j = items.size() - 1; j > i; j--)
                            {
                                Fighter a = items.elementAt(i);
                                Fighter b = items.elementAt(j);
                                if (a.slotIndex <= b.slotIndex)
                                    continue;
                                items.setElementAt(b, i);
                                items.setElementAt(a, j);
                            }
                        }
                        for (int i = 0; i < items.size(); i++)
                        {
                            Fighter item = items.elementAt(i);
                            item.slotIndex = i;
                        }
                        // Queued behind the head, which is then removed; continue starts mode 3 in
                        // this same tick.
                        queueSeat();
                        actions.removeElementAt(0);
                        continue;
                    }
                    else if (mode == 2)
                    {
                        // Walks to the exit edge and returns false on arrival, so the fighter is
                        // removed.
                        return !moveTo(startX, startY);
                    }
                    else if (mode == 3)
                    {
                        Seat seat = currentSeat();
                        // Without a seat or a valid slot position, the fighter leaves.
                        if (seat == null || !MathUtil.isValidIndex(owner.slotPositions, queueSlot))
                        {
                            leaveSeat();
                            return true;
                        }
                        // slotPositions hold each slot's centre x and bottom y relative to the
                        // seat, set up by init(); the -2 lifts the fighter slightly.
                        int[] slot = owner.slotPositions.elementAt(queueSlot);
                        float offsetX = seat.posX + slot[0];
                        int offsetY = seat.posY;
                        if (!moveTo(offsetX, slot[1] + offsetY - 2))
                            return true;
                        // This is the second combo roll, made on sitting down; the work command
                        // then replaces this one in the same tick.
                        rollBoost(seat);
                        queueWork();
                        actions.removeElementAt(0);
                        continue;
                    }
                    else if (mode == 4)
                    {
                        Seat seat = currentSeat();
                        if (seat == null)
                        {
                            leaveSeat();
                            return true;
                        }
                        // command[3] is the work sub-state: 0 for set-up, 1 while working, 2 while
                        // showing the payout. In set-up, [1] becomes the animation (34 or 26 at
                        // random), [2] its frame and [4] the ticks left, from priceFor(). [5], [6]
                        // and [7] become the score and the two spark counts, each passed through
                        // MathUtil.randomScale with 100 and 120.
                        if (command[3] == 0)
                        {
                            command[1] = MathUtil.randomInt(2) % 2 == 0 ? 34 : 26;
                            command[2] = 0;
                            command[4] = priceFor(seat);
                            command[3] = 1;
                            int[] score = scoreFor(seat);
                            command[5] = MathUtil.randomScale(score[0], 100, 120);
                            command[6] = MathUtil.randomScale(score[1], 100, 120);
                            command[7] = MathUtil.randomScale(score[2], 100, 120);
                            // The tier 0 bonus is in tenths of a percent: 250, or 375 if the first
                            // spark count is nonzero, plus 125 if the second is. For example, a
                            // score of 200 with both gives 200 + 500 * 200 / 1000 = 300.
                            if (tier == 0)
                            {
                                int pct = 250;
                                if (command[6] > 0)
                                    pct = 375;
                                command[5] = (command[7] > 0 ? pct + 125 : pct) * command[5] / 1000 + command[5];
                            }
                            return true;
                        }
                        if (command[3] == 1)
                        {
                            // While a combo is active, every fourth remaining tick adds a random
                            // amount between the combo and twice the combo to the seat score and
                            // shows it; for example, combo 3 adds 3 to 6.
                            if (getCombo() > 0 && command[4] % 4 == 0)
                            {
                                int range = getCombo() * 2;
                                int pct = MathUtil.randomRange(range / 2, range);
                                seat.score += pct;
                                owner.addTimedEffect(pct, (int)posX, (int)posY - 28);
                            }
                            nextAction = command[1];
                            // Animation 38 is held on frame 0.
                            if (command[1] == 38)
                            {
                                command[2] = 0;
                                frameTick = 0;
                            }
                            else if (command[1] == 30)
                            {
                                // Animation 30 plays once and stops on its last frame, because
                                // wrapping to 0 puts it back at length - 1.
                                int length = engine.customerSheet.animations[command[1]].getFrameCount();
                                command[2] = (command[2] + 1) % length;
                                if (command[2] == 0)
                                    command[2] = length - 1;
                                frameTick = command[2];
                            }
                            else
                            {
                                // The idle animations loop, and each time a loop ends a new one of
                                // 34 or 26 is picked.
                                nextAction = command[1];
                                int length = engine.customerSheet.animations[command[1]].getFrameCount();
                                command[2] = (command[2] + 1) % length;
                                frameTick = command[2];
                                if (command[1] != 30 && command[2] == 0)
                                    command[1] = MathUtil.randomInt(2) % 2 == 0 ? 34 : 26;
                            }
                            command[4]--;
                            // When the ticks left fall to the length of animation 30 and there are
                            // sparks, the sparks are launched and 30 starts. Because 30 is
                            // excluded by this test, it happens at most once.
                            if (command[1] != 38 && command[1] != 30 && (command[6] > 0 || command[7] > 0)
                                    && command[4] <= engine.customerSheet.animations[30].getFrameCount())
                            {
                                command[1] = 30;
                                command[2] = 0;
                                owner.spawnSparks(seat.index, command[6], command[7], (int)posX, (int)(posY - 28));
                                setBubble(1);
                            }
                            // Tier 0 with both spark kinds switches from 30 to 38 once frame 40 is
                            // reached.
                            if (tier == 0 && command[6] > 0 && command[7] > 0 && command[1] == 30 && 40 <= command[2])
                            {
                                command[1] = 38;
                                command[2] = 0;
                                frameTick = 0;
                            }
                            // When work is done, the sub-state becomes 2 and continue shows its
                            // first frame in this same tick. [4] is then reused as a counter
                            // starting at 0.
                            if (command[4] < 0)
                            {
                                command[4] = 0;
                                command[3] = 2;
                                continue;
                            }
                            return true;
                        }
                        if (command[3] != 2)
                            return true;
                        // Keeps the last animation on screen while the payout number is drawn.
                        if (tier == 0 && command[6] > 0 && command[7] > 0)
                        {
                            nextAction = 38;
                            command[1] = 38;
                            frameTick = 0;
                        }
                        else
                        {
                            nextAction = command[1];
                            frameTick = 0;
                            if (command[1] == 30)
                                frameTick = engine.customerSheet.animations[30].getFrameCount() - 1;
                        }
                        command[4]++;
                        // After more than 10 payout ticks, the score is added to the seat and
                        // idleTicks is reset so the seat's score bounces; then the fighter leaves.
                        if (10 >= command[4])
                            return true;
                        seat.idleTicks = 0;
                        seat.score += command[5];
                        leaveSeat();
                        return true;
                    }
                    // An unknown mode holds the fighter in place.
                    return true;
                }
                finally
                {
                    insertAt = -1;
                }
            }
            return true;
        }

        /**
         * Frees the seat slot only if it still holds this fighter, then clears the seat fields and
         * all commands and queues mode 2. Inside runActions(), clearActions() sets the insert
         * index to 0, so the leave command becomes the head; outside it, the command is appended
         * to the now empty queue.
         */
        private void leaveSeat()
        {
            if (MathUtil.isValidIndex(owner.seats, seatIndex))
            {
                Seat seat = owner.seats.elementAt(seatIndex);
                if (MathUtil.isValidIndex(seat.fighterSlots, queueSlot) && seat.fighterSlots[queueSlot] == this)
                    seat.fighterSlots[queueSlot] = null;
            }
            seatIndex = -1;
            slotIndex = -1;
            queueSlot = -1;
            clearActions();
            queueLeave();
        }

        /**
         * Mode 0 command with a target x, a target y equal to the current height, and a tick
         * counter.
         */
        private void queueWalk()
        {
            enqueue(new int[]{0, startX, (int)posY, 0});
        }

        private void queueGreet()
        {
            enqueue(new int[]{1, 0});
        }

        private void queueLeave()
        {
            enqueue(new int[]{2, 0});
        }

        private void queueSeat()
        {
            enqueue(new int[]{3});
        }

        /**
         * Work command with seven zeroed fields, filled in during its set-up step.
         */
        private void queueWork()
        {
            enqueue(new int[]{4, 0, 0, 0, 0, 0, 0, 0});
        }

        /**
         * Maps a velocity to an animation row. Moving down gives 1 (right) or 2 (left), moving up
         * gives 0 (right) or 3 (left), and level movement gives 1 or 2.
         */
        public int directionOf(int none, float dx, float dy)
        {
            if (0 < Math.abs(dy))
            {
                if (0 < dy)
                    return 0 < dx ? 1 : 2;
                return 0 < dx ? 0 : 3;
            }
            return 0 < dx ? 1 : 2;
        }

        /**
         * Raises the combo by one, up to 3, and restarts its 100-tick timer.
         */
        public void boostCombo()
        {
            combo++;
            if (3 < combo)
                combo = 3;
            comboTimer = 100;
        }

        /**
         * Shows the icon for 20 ticks.
         */
        public void setBubble(int icon)
        {
            bubbleIcon = icon;
            bubbleTimer = 20;
        }

        /**
         * The chance per 1000 is totalPopularity / 4, capped at 250, plus 25 for each nonzero
         * spark count. For example, popularity 600 with both counts gives 150 + 50 = 200, one in
         * five.
         */
        public void rollBoost(Seat seat)
        {
            if (seat == null)
                return;
            int[] score = scoreFor(seat);
            int count = 0;
            if (score[1] > 0)
                count++;
            if (score[2] > 0)
                count++;
            int base = seat.totalPopularity();
            int chance = base / 4;
            if (250 < chance)
                chance = 250;
            chance += count * 25;
            if (MathUtil.randomInt(1000) < chance)
                boostCombo();
        }

        /**
         * Draws at the given board point: the combo effect, the body, a payout marker during work,
         * the bubble and the pose tip.
         */
        public void draw(Graphics g, int originX, int originY)
        {
            int combo = getCombo();
            if (combo > 0)
                engine.effectSheet.drawCell(g, originX, originY, 37, engine.effectSheet.animations[37].getCurrentFrame(), combo - 1);
            int animIndex = nextAction != -1 ? nextAction : frame;
            getSkill().drawAtCell(g, originX, originY, animIndex, frameTick, engine.drawOptions[0]);
            int[] command;
            if (actions.size() > 0)
                command = actions.firstElement();
            else
                command = null;
            // Work marker. Animation 38 gets a larger icon and shifted offsets, and in sub-state 2
            // the payout number appears after a tip sized to its digit count.
            if (command != null && command[0] == 4 && (command[3] == 1 || command[3] == 2))
            {
                int oy = 0;
                int iconSize = 15;
                int fx = 0;
                if (command[1] == 38)
                {
                    engine.icons.draw(g, originX, originY - 28, 73);
                    iconSize = 45;
                    fx = -1;
                    oy = -21;
                }
                if (command[3] == 2)
                {
                    TipRenderer.drawItemTip(g, -MathUtil.digitCount((long)command[5]) * 8, originX, originY - 28 + oy);
                    engine.drawNumber(g, iconSize, command[5], originX, oy + (originY - 28 - 20 + 3) + fx, 0, 2);
                }
            }
            if (bubbleIcon != -1)
                engine.icons.drawFrame(g, originX, originY - 28, 42, bubbleIcon);
            if (pose != -1)
                TipRenderer.drawItemTip(g, pose, originX, originY - 28);
        }

        /**
         * spec is {visitor type, tier}. The fighter enters at x -10 or x 250 at random, with its
         * exit at the other edge. Its height is random, between 10 and the bottom of atlas
         * animation 6 less 5.
         */
        public void setKind(int[] spec)
        {
            this.kind = spec[0];
            this.tier = (byte)spec[1];
            if (tier == 0)
                setBubble(2);
            int bottom = uiAtlas.animations[6].getBounds()[3];
            if (MathUtil.randomInt(2) == 0)
            {
                posX = -10;
                startX = 250;
            }
            else
            {
                posX = 250;
                startX = -10;
            }
            bottom -= 5;
            posY = MathUtil.randomRange(10, bottom);
            startY = (int)posY;
        }

        /**
         * Sets the velocity for one step toward the target and returns whether the target is
         * reached; update() applies the velocity and then clears it. Reached means either a
         * negative speed, which snaps to the target, or a squared distance below 0.25, that is,
         * within half a pixel. A step longer than the remaining distance is cut down to it, so the
         * fighter does not overshoot.
         */
        public boolean moveTo(float targetX, float targetY)
        {
            float speed = getSpeed();
            boolean reached;
            float dx = targetX - posX;
            float dy = targetY - posY;
            if (speed < 0)
            {
                posX = targetX;
                posY = targetY;
                reached = true;
            }
            else
            {
                float dist = dx * dx + dy * dy;
                if (dist < 0.25f)
                {
                    reached = true;
                }
                else
                {
                    float length = ralrarex.android.math.MathUtil.squareRoot(dist);
                    if (length < speed && ralrarex.android.math.MathUtil.toFixed(dist) >= 0)
                        speed = length;
                    velX = dx * speed / length;
                    velY = speed * dy / length;
                    reached = false;
                }
            }
            return reached;
        }

        public int getCombo()
        {
            return combo;
        }

        /**
         * Work length in ticks: 100 less the shop's perk 5 sum for the player seat, or 100 for a
         * hero seat.
         */
        public int priceFor(Seat seat)
        {
            return seat.occupant instanceof Shop ? 100 - ((Shop)seat.occupant).sumsFor(5)[0] * 100 / 100 : 100;
        }

        /**
         * Each command added during a step goes after the previous one, so follow-ups keep their
         * order behind the head.
         */
        public void enqueue(int[] task)
        {
            if (insertAt == -1)
                actions.addElement(task);
            else
            {
                actions.insertElementAt(task, insertAt);
                insertAt++;
            }
        }

        public float getSpeed()
        {
            // Speed in pixels per tick.
            return 2.23f;
        }

        public Shop2 getSkill()
        {
            return engine.visitorTypes[kind];
        }

        /**
         * Returns null when seatIndex is -1 or otherwise out of range.
         */
        public Seat currentSeat()
        {
            if (MathUtil.isValidIndex(owner.seats, seatIndex))
            {
                return owner.seats.elementAt(seatIndex);
            }
            return null;
        }

        /**
         * Per-tick step: the combo decays one level per 100 ticks, the pose and bubble expire, and
         * then the head command runs. The command only sets a velocity, which is added to the
         * position here and then cleared, so a tick without moveTo leaves the fighter still.
         * Returns false when the fighter should be removed.
         */
        public boolean update()
        {
            boolean moving = false;
            comboTimer--;
            if (comboTimer < 0)
            {
                comboTimer = 0;
                combo--;
                if (combo > 0)
                    comboTimer = 100;
                else
                    combo = 0;
            }
            nextAction = -1;
            poseTimer--;
            if (poseTimer < 0)
            {
                pose = -1;
                poseTimer = 0;
            }
            bubbleTimer--;
            if (bubbleTimer < 0)
            {
                bubbleIcon = -1;
                bubbleTimer = 0;
            }
            if (runActions())
            {
                if (nextAction == -1)
                {
                    // Plays the walking animation only when no work animation was set this tick
                    // and the speed is nonzero. The row comes from directionOf and the frame loops
                    // over that row's length.
                    if (((int)(velX * velX + velY * velY)) > 0)
                    {
                        facing = (byte)directionOf(facing, velX, velY);
                        frame = facing + 0;
                        frameTick = (frameTick + 1) % engine.customerSheet.animations[frame].getFrameCount();
                    }
                    else
                    {
                        frameTick = 0;
                    }
                }
                posX += velX;
                posY += velY;
                velX = 0;
                velY = 0;
                moving = true;
            }
            return moving;
        }

        /**
         * Keeps enqueue() inserting at the head when this is called during runActions().
         */
        public void clearActions()
        {
            actions.removeAllElements();
            if (insertAt != -1)
                insertAt = 0;
        }
    }

    /**
     * One competitor column. It holds the occupant (the player Shop or a Hero), the score, the
     * fans and popularity with their temporary gains, the seated fighters and a waiting line of up
     * to 10, plus the flags the results phase uses.
     */
    public static class Seat
    {
        public int index;
        public int posX;
        public int posY;
        public int width;
        /**
         * Rank by score, 0 for the leader, set by update().
         */
        public int position;
        /**
         * This seat's percent of all total fans, floored at 10; it is the chance that a passing
         * fighter picks this seat.
         */
        public int percentShare;
        public int fans = 0;
        public int popularity = 0;
        public int score = 0;
        /**
         * Permanent +1 steps from sparks that reach the stat figure.
         */
        public int bonusFans = 0;
        public int bonusPopularity = 0;
        /**
         * Temporary gains stored as {current, start, elapsed, duration}, with values ×100;
         * tickGains() fades each one to 0 over its duration.
         */
        public Vector<int[]> fansGains = new Vector<int[]>();
        public Vector<int[]> popGains = new Vector<int[]>();
        public Fighter[] fighterSlots;
        public StatBar[] stats;
        public Object occupant;
        public int variant;
        /**
         * These counters start past the end of colorRamp; setting one to 0 replays the bounce of
         * the matching number, which is highlighted while the counter is a valid colorRamp index.
         */
        public int idleTicks = colorRamp.length + 10;
        public int fansAnim = colorRamp.length + 10;
        public int popAnim = colorRamp.length + 10;
        /**
         * Set to 1 once eliminated; the seat's board layout is then no longer queued for drawing.
         */
        public byte exitState = 0;
        /**
         * 1 while the seat is still in the contest; the results phase sets it to 0.
         */
        public byte active = 1;
        /**
         * Ticks since the seat left the contest; its result badge switches frame after 10.
         */
        public int waitTicks = 0;
        private BattleScene owner;

        /**
         * Places the seat at x = index * width and reads the base fans and popularity from the
         * occupant. Its two stat bars sit 20 and 40 pixels into the seat and 6 above its top.
         */
        public Seat(BattleScene owner, int index, Object occupant, int variant, int slots, int width)
        {
            this.owner = owner;
            this.index = index;
            this.posX = index * width;
            this.posY = 0;
            this.width = width;
            this.fighterSlots = new Fighter[slots];
            this.occupant = occupant;
            this.variant = variant;
            if (occupant instanceof Shop)
            {
                Shop item = (Shop)occupant;
                fans = item.frontCapacity(false);
                popularity = item.sideCapacity(false);
                Vector<Staff> staffs = engine.currentStage.getMainGroup().staffList;
                stats = new StatBar[2];
                for (int i = 0; i < stats.length; i++)
                {
                    stats[i] = new StatBar();
                    // A shop's bars use the layouts of the first two staff of the main group.
                    stats[i].barIndex = engine.currentStage.members.indexOf(staffs.elementAt(i).layout);
                }
            }
            else if (occupant instanceof Hero)
            {
                Hero hero = (Hero)occupant;
                fans = hero.getBaseStat(0);
                popularity = hero.getBaseStat(1);
                stats = new StatBar[2];
                for (int i = 0; i < stats.length; i++)
                {
                    stats[i] = new StatBar();
                    // A hero's bars use its costItems entries as member indices.
                    stats[i].barIndex = hero.costItems[i];
                }
            }
            for (int i = 0; i < stats.length; i++)
            {
                stats[i].kind = i;
                stats[i].x = posX + ((i == 0 ? 20 :  40));
                stats[i].y = posY + -2 + -4;
            }
        }

        /**
         * Returns the fighters whose seat is this one, whether in the line or seated.
         */
        public Vector<Fighter> seatedFighters()
        {
            Vector<Fighter> items = new Vector<Fighter>();
            for (int i = 0; i < owner.fighters.size(); i++)
            {
                Fighter fighter = owner.fighters.elementAt(i);
                if (fighter.currentSeat() == this)
                    items.add(fighter);
            }
            return items;
        }

        /**
         * Fades each gain linearly from its start value to 0 over its duration and removes it once
         * it reaches 0. Both lists are walked backward so that removals do not skip entries.
         */
        public void tickGains()
        {
            Vector[] vectors = new Vector[]{fansGains, popGains};
            int total = 0;
            for (int i = 0; i < vectors.length; i++)
            {
                Vector vector = vectors[i];
                for (int j = vector.size() - 1; j >= 0; j--)
                {
                    int[] gain = (int[])vector.elementAt(j);
                    gain[2]++;
                    gain[0] = Interpolator.interpolateInt(gain[1], 0, gain[3], gain[2], 0);
                    total += gain[0];
                    if (gain[0] <= 0)
                    {
                        vector.removeElementAt(j);
                    }
                }
            }
        }

        public void advanceAnim()
        {
            idleTicks++;
            fansAnim++;
            popAnim++;
        }

        public boolean isPlayer()
        {
            return occupant instanceof Shop;
        }

        /**
         * Adds the base fans, the spark fans and the pending gains (stored ×100, so divided by
         * 100). The sum is then lowered by direct * percentOf(line length, 10) / 100 / 2, so a
         * longer line lowers the figure, and it is clamped at 0. This value drives the seat-pick
         * shares.
         */
        public int totalFans()
        {
            int direct = fans + bonusFans;
            int pending = 0;
            for (int i = 0; i < fansGains.size(); i++)
            {
                pending += fansGains.elementAt(i)[0];
            }
            pending /= 100;
            direct += pending;
            direct = direct - MathUtil.percentOf(countFighters(), 10L) * direct / 100 / 2;
            if (direct < 0)
                direct = 0;
            return direct;
        }

        /**
         * The same sum as totalFans() but without the line reduction; it feeds the combo chance in
         * rollBoost().
         */
        public int totalPopularity()
        {
            int direct = popularity + bonusPopularity;
            int pending = 0;
            for (int i = 0; i < popGains.size(); i++)
            {
                pending += popGains.elementAt(i)[0];
            }
            pending /= 100;
            direct += pending;
            if (direct < 0)
                direct = 0;
            return direct;
        }

        /**
         * Counts the waiting line only, since fighters holding a seat slot have slotIndex -1.
         */
        public int countFighters()
        {
            int count = 0;
            for (int i = 0; i < owner.fighters.size(); i++)
            {
                Fighter fighter = owner.fighters.elementAt(i);
                if (fighter.seatIndex == index && fighter.slotIndex >= 0)
                    count++;
            }
            return count;
        }

        /**
         * A line of 10 makes the seat unpickable.
         */
        public boolean isFull()
        {
            return 10 <= countFighters();
        }

        /**
         * A stat display drawn through one of the stage members: kind 0 shows view 6 and kind 1
         * shows view 7.
         */
        public static class StatBar
        {
            public int kind;
            public int barIndex;
            public int x;
            public int y;

            public void draw(Graphics g, int originX, int originY)
            {
                engine.currentStage.members.elementAt(barIndex).show(g, originX, originY, kind == 0 ? 6 : 7, 0);
            }
        }
    }

    /**
     * A timed action bought with rank points. Each table row is {label, {cost, cooldown, bonus}},
     * and the row index also serves as the kind. Kinds 0 and 1 send crowd animations that add
     * temporary fans or popularity, with bonus as the gain's duration in ticks. Kind 2 sends combo
     * animations to the fighters at the player's seat.
     */
    public static class Command
    {
        public static Object[][] table = new Object[][]{{"人气UP", new int[]{1, 100, 600}}, {"魅力UP", new int[]{2, 100, 3000}}, {"魂之一杯", new int[]{5, 0, 0}}};
        public BattleScene owner;
        public int index;
        public String label;
        public int kind;
        public int cost;
        public int gain;
        public int bonus;
        public int cooldown;

        public Command(BattleScene owner, int index)
        {
            this.owner = owner;
            this.index = index;
            Object[] entry = table[index];
            int[] args = (int[])entry[1];
            this.label = (String)entry[0];
            this.kind = index;
            this.cost = args[0];
            this.gain = args[1];
            this.bonus = args[2];
            reset();
        }

        public void reset()
        {
            cooldown = 0;
        }

        /**
         * Spends the cost (rank does not go below 0) and launches the effect from the button in
         * the given slot, whose centre is at x = slot * 60 + 88, y = 207. Crowd power is 20
         * percent of the player seat's base value; for example, 300 fans gives 60, split over 10
         * items.
         */
        public void execute(int slot)
        {
            owner.rank -= cost;
            if (owner.rank < 0)
                owner.rank = 0;
            cooldown = gain;
            Seat seat = owner.findPlayerSeat();
            engine.markSoundPending(46);
            int centerX = slot * 60 + 59 + 29;
            owner.addFloatText(16, centerX, 207, 0);
            owner.addCueEffect(22, centerX, 207);
            if (kind == 0)
            {
                int power = seat.fans * 20 / 100;
                owner.spawnCrowd(0, slot, seat.index, power, bonus, seat);
            }
            else if (kind == 1)
            {
                int power = seat.popularity * 20 / 100;
                owner.spawnCrowd(1, slot, seat.index, power, bonus, seat);
            }
            else if (kind == 2)
            {
                owner.queueFightersOf(slot, seat);
            }
        }

        /**
         * Requires time left, enough rank points and, for kind 2, at least one fighter at the
         * player seat.
         */
        public boolean isAvailable()
        {
            return owner.remainingTime() > 0 && (kind != 2 || owner.findPlayerSeat().seatedFighters().size() > 0) && cost <= owner.rank;
        }
    }

    /**
     * Draw queue: queueArgs rows hold {kind, x, y, slot} and queueData holds the matching
     * payloads, both counted by queueSize. Being static, the queue is shared by every scene.
     */
    private static int queueSize;
    private static int[][] queueArgs = new int[5][4];
    private static Object[] queueData = new Object[5];
    /**
     * Static atlas, loaded by init() and released by dispose().
     */
    private static SpriteSheet uiAtlas;
    private static GameManager engine;
    /**
     * Row i goes with command i in commandSlots; its first value picks the button colour in
     * drawCommand().
     */
    private static final int[][] tierTable = new int[][]{{2, 4}, {3, 8}, {5, 32}, {6, 64}, {7, 128}, {8, 256}};

    public static boolean skipAnim = false;

    /**
     * Built lazily from atlas animation 2 on the first call to drawCommand().
     */
    private int[][] avatarLayout;
    public Vector<Seat> seats;
    private Vector<Seat> rankedSeats;
    private Vector<Seat> seatsByRating;
    private Vector<Fighter> fighters;
    private Vector<Object[]> animations = new Vector<Object[]>();
    public Quest stageData;
    private Dialog randomSource;
    private Shop playerProfile;
    private Command[] commands;

    /**
     * Points for commands, from 0 to 5; one is added each time bonusTicks reaches 900.
     */
    public int rank;
    public int bonusTicks;
    /**
     * Ticks spent in the intro phase.
     */
    public int countdown = 0;
    /**
     * Sub-state of phase 1's ending and of phase 2, timed by stateTimer.
     */
    private int roundState = 0;
    private int stateTimer = 0;
    /**
     * 0 for the intro, 1 for play, 2 for results.
     */
    public int phase;
    /**
     * Ticks since the start; it drives blinking.
     */
    public int turnCounter;
    /**
     * Set to 0 in the last 20 seconds, after which hudTimer slides covers over the numbers.
     */
    public byte hudVisible = (byte)1;
    public int hudTimer = 0;
    /**
     * Ticks of play; the round ends at 1200.
     */
    public int elapsed;
    /**
     * Coins won when lower-ranked hero seats are eliminated.
     */
    public int earned;
    /**
     * One {Command, tierTable row} pair per button.
     */
    public Vector<Object[]> commandSlots;
    /**
     * Slot centre x and bottom y for each seat slot, relative to the seat; its size is also the
     * slot count of every seat.
     */
    public Vector<int[]> slotPositions;
    /**
     * Coins: {1, kind, id, 0, delay, 0, x, y, extra y, vx, vy, step to extra y, gravity steps}, in
     * hundredths of a pixel. They are drawn at y = index 7 + index 8.
     */
    public Vector<int[]> floaters = new Vector<int[]>();
    /**
     * Each entry is {head, body}. head is {seat, 0, 0, age, vx, vy, vz, gravity steps, airborne
     * flag, lifetime}; body is {image or -1, x, y, z, source rect x, y, w, h}, with positions
     * ×100.
     */
    public Vector<int[][]> particles = new Vector<int[][]>();
    /**
     * Short effects, keyed by their first entry: 0 spark, 1 float text, 2 rising amount, 3 cue
     * effect.
     */
    public Vector<int[]> pendingEvents = new Vector<int[]>();
    private int currentMusic = -1;
    private int lastSoundStep = 0;

    /**
     * Bounce offsets indexed by a counter; a number is highlighted while its counter is a valid
     * index, 0 to 6.
     */
    public static final int[] colorRamp = new int[]{-1, -2, -3, -2, -1, 0, 0};

    /**
     * Only stores references; init() must follow before update() or render() is called.
     */
    public BattleScene(Dialog randomSource, Quest stageData, Shop playerProfile)
    {
        // Sets the static engine reference that every nested type reads.
        this.engine = GameManager.getInstance();
        this.stageData = stageData;
        this.playerProfile = playerProfile;
        this.randomSource = randomSource;
    }

    /**
     * Queues the four columns' backgrounds (including columns with no seat) and their slot
     * markers, skipping eliminated seats, and then each remaining seat's stat bars.
     */
    private void queueSeatLayout(int originX, int originY)
    {
        // Column width from atlas animation 8, the same width init() gives the seats.
        int seatW = uiAtlas.animations[8].getBounds()[2];
        for (int i = 0; i < 4; i++)
        {
            if (i < seats.size() && seats.elementAt(i).exitState == 1)
                continue;
            enqueueOp(0, originX + i * seatW, originY, i, i < seats.size() ? (Object)seats.elementAt(i) : null);
            int[][] bars = uiAtlas.animations[8].getParts(1);
            for (int j = 0; j < bars.length; j++)
            {
                int[] slot = bars[j];
                if (slot[1] >= 0)
                {
                    enqueueOp(1, i * seatW + originX + slot[6] + slot[4] / 2, slot[7] + originY + slot[5], j, null);
                }
            }
        }
        for (int i = 0; i < seats.size(); i++)
        {
            Seat seat = seats.elementAt(i);
            if (seat.exitState == 1)
                continue;
            for (int j = 0; j < seat.stats.length; j++)
            {
                Seat.StatBar bar = seat.stats[j];
                enqueueOp(3, bar.x + originX, bar.y + originY, 0, bar);
            }
        }
    }

    /**
     * Appends one draw op, growing both arrays together by 5 when full. Rows are reused from frame
     * to frame, so only growth allocates.
     */
    private void enqueueOp(int kind, int x, int y, int slot, Object payload)
    {
        if (queueArgs.length <= queueSize)
        {
            int[][] grown = new int[queueArgs.length + 5][];
            Object[] growData = new Object[queueData.length + 5];
            for (int i = 0; i < grown.length; i++)
            {
                if (i < queueArgs.length)
                {
                    grown[i] = queueArgs[i];
                    growData[i] = queueData[i];
                }
                else
                {
                    grown[i] = new int[4];
                }
            }
            queueArgs = grown;
            queueData = growData;
        }
        int[] op = queueArgs[queueSize];
        op[0] = kind;
        op[1] = x;
        op[2] = y;
        op[3] = slot;
        queueData[queueSize] = payload;
        queueSize++;
    }

    /**
     * Kind 0 draws a seat frame from animation 8, frame 0; part 2 takes its row from the column
     * index and part 4 its column, and part 4 is skipped when there is no seat. Kind 1 draws a
     * slot marker, kind 2 a fighter and kind 3 a stat bar.
     */
    private void renderQueue(Graphics g)
    {
        for (int i = 0; i < queueSize; i++)
        {
            int[] op = queueArgs[i];
            Object payload = queueData[i];
            int kind = op[0];
            if (kind == 0)
            {
                int[][] slots = uiAtlas.animations[8].getParts(0);
                Image[] layers = uiAtlas.images;
                for (int j = 0; j < slots.length; j++)
                {
                    int[] slot = slots[j];
                    if (slot[1] < 0)
                        continue;
                    int sx = slot[2];
                    int sy = slot[3];
                    int sw = slot[4];
                    int sh = slot[5];
                    if (j == 2)
                    {
                        sy += op[3] * sh;
                    }
                    else if (j == 4)
                    {
                        if (payload == null)
                            continue;
                        sx += op[3] * sw;
                    }
                    float dx = op[1] + slot[6];
                    int dy = slot[7] + op[2];
                    g.drawImage(layers[slot[1]], dx, dy, sx, sy, sw, sh);
                }
            }
            else if (kind == 1)
            {
                uiAtlas.draw(g, op[1], op[2], 14);
            }
            else if (kind == 2)
            {
                ((Fighter)payload).draw(g, op[1], op[2]);
            }
            else if (kind == 3)
            {
                ((Seat.StatBar)payload).draw(g, op[1], op[2]);
            }
        }
    }

    /**
     * Draws one standings row: parts 0 and 5 are chosen by the row and part 3 by the seat's rank,
     * and a missing seat gets a dark cover. In the last 20 seconds, the rank badge and both stat
     * numbers are clipped and covered by a panel that slides in by hudTimer / 4 pixels, up to 14.
     */
    private void drawSeat(Graphics g, int x, int y, Seat seat, int side)
    {
        int[][] bars = uiAtlas.animations[9].getParts(0);
        Image[] layers = uiAtlas.images;
        for (int i = 0; i < bars.length; i++)
        {
            int[] bar = bars[i];
            if (bar[1] < 0)
                continue;
            int sx = bar[2];
            int sy = bar[3];
            int sw = bar[4];
            int sh = bar[5];
            if (i == 0)
            {
                sy += sh * side;
            }
            else if (i == 3)
            {
                if (seat == null)
                    continue;
                sx += seat.position * sw;
            }
            else if (i == 5)
            {
                if (seat == null)
                    continue;
                sx += sw * side;
            }
            int frame = 0;
            if (i == 3 && hudVisible == 0 && seat.active == 1)
            {
                g.clipRect(x + 2, y + 2, 27, 14);
                frame = hudTimer / 4;
                if (14 < frame)
                    frame = 14;
                uiAtlas.draw(g, x + 2, y + 2 - 14 + frame, 17);
            }
            g.drawImage(layers[bar[1]], bar[6] + x, frame + (bar[7] + y), sx, sy, sw, sh);
            if (i == 3 && hudVisible == 0 && seat.active == 1)
            {
                g.restoreClip();
            }
        }
        if (seat == null)
        {
            int[] back = uiAtlas.animations[9].getBounds();
            MathUtil.fillShade(g, MathUtil.rgb(0, 0, 0), back[0] + x, back[1] + y, back[2], back[3]);
        }
        else
        {
            String label = "";
            if (seat.occupant instanceof Shop)
            {
                label = engine.currentStage.title;
            }
            else if (seat.occupant instanceof Hero)
            {
                Hero hero = (Hero)seat.occupant;
                label = hero.title;
                g.clipRect(x + 48, y + 1, 16, 15);
                hero.drawFrame(g, x + 55, y + 29, 0, true);
                g.restoreClip();
            }
            randomSource.drawText(label, x + 66, y + 3, 1, Graphics.rgb(75, 40, 21));
            // Each stat pairs its value with its bounce counter.
            int[][] stats = new int[][]{{seat.totalFans(), seat.fansAnim}, {seat.totalPopularity(), seat.popAnim}};
            for (int i = 0; i < stats.length; i++)
            {
                int frame = 0;
                if (seat.active == 1 && hudVisible == 0)
                {
                    g.clipRect(x + 156 + i * 43, y + 2, 38, 13);
                    frame = hudTimer / 4;
                    if (14 < frame)
                        frame = 14;
                    uiAtlas.drawFrame(g, x + 156 + 4 + i * 43, y + 2 - 12 + frame, 16, MathUtil.isValidIndex(colorRamp, stats[i][1]) ? 1 : 0);
                }
                MathUtil.drawBouncingNumber(g, stats[i][0], i * 43 + (x + 176), y + 4 + frame, 2, 68, -1, colorRamp, stats[i][1], 2);
                if (seat.active == 1 && hudVisible == 0)
                {
                    g.restoreClip();
                }
            }
            // Eliminated seats other than the winner are shaded.
            if (seat.active == 0 && seat.position != 0)
            {
                MathUtil.fillShade(g, MathUtil.rgb(0, 0, 0), x, y, 240, 17);
            }
        }
    }

    /**
     * Rebuilds the draw queue each frame, adds the fighters and sorts by y so lower items cover
     * higher ones. It then draws the coins and particles on top, whose positions are in hundredths
     * of a pixel.
     */
    private void drawBoard(Graphics g, int x, int y)
    {
        clearQueue();
        queueSeatLayout(x, y);
        for (int i = 0; i < fighters.size(); i++)
        {
            Fighter fighter = fighters.elementAt(i);
            enqueueOp(2, (int)(fighter.posX + x), (int)(fighter.posY + y), 0, fighter);
        }
        sortQueue();
        renderQueue(g);
        for (int i = 0; i < floaters.size(); i++)
        {
            int[] floater = floaters.elementAt(i);
            // A coin shows once its delay has run out.
            if (floater[4] <= 0)
            {
                int icon = floater[0] == 0 ? 30 : 31;
                engine.effectSheet.drawFrame(g, floater[6] / 100 + x, floater[8] / 100 + y + floater[7] / 100, icon, floater[1]);
            }
        }
        for (int i = 0; i < particles.size(); i++)
        {
            int[][] particle = particles.elementAt(i);
            int[] head = particle[0];
            int[] body = particle[1];
            // Grounded particles fade out over their lifetime.
            if (head[8] == 0)
            {
                MathUtil.setAlpha(g, Interpolator.interpolateInt(255, 0, head[9], head[3], 100));
            }
            // A body of -1 marks a stat bar, drawn as effect 38; other bodies copy their atlas
            // rect.
            if (body[0] != -1)
            {
                g.drawImage(uiAtlas.images[body[0]], body[1] / 100 + x, (body[3] + body[2]) / 100 + y, body[4], body[5], body[6], body[7]);
            }
            else
            {
                float drawX = body[1] / 100 + x;
                engine.effectSheet.draw(g, drawX, (body[2] + body[3]) / 100 + y, 38);
            }
            if (head[8] == 0)
            {
                MathUtil.resetAlpha(g);
            }
        }
    }

    private void clearQueue()
    {
        queueSize = 0;
    }

    /**
     * Returns the first Shop seat, which init() puts at index 0, or null if there is none.
     */
    public Seat findPlayerSeat()
    {
        for (int i = 0; i < seats.size(); i++)
        {
            Seat seat = seats.elementAt(i);
            if (seat.isPlayer())
                return seat;
        }
        return null;
    }

    /**
     * Skips restarting the track that is already playing.
     */
    public void playMusic(int id)
    {
        if (id == currentMusic)
            return;
        int oldId = MathUtil.mapMusicId(currentMusic);
        currentMusic = id;
        engine.changeMusic(id, oldId);
    }

    /**
     * Float text placed on the board, whose top is at y 94 in the scene.
     */
    public void addBubble(int kind, int x, int y)
    {
        addFloatText(kind, x, y, 94);
    }

    public void addFloatText(int icon, int x, int y, int offset)
    {
        pendingEvents.add(new int[]{1, x, y + offset, icon, 0});
    }

    /**
     * Queues normal sparks, then bonus sparks, in shuffled order. Spark i waits i * 3 ticks,
     * rises, holds for (n - i) * 3 + i * 3 / 2 ticks and then flies, so the wait and hold even
     * out; with three sparks they sum to 9, 10 and 12 ticks.
     */
    public void spawnSparks(int seatIndex, int normalCount, int bonusCount, int originX, int originY)
    {
        int[] kinds = new int[normalCount + bonusCount];
        for (int i = 0; i < kinds.length; i++)
        {
            if (i < normalCount)
                kinds[i] = 0;
            else
                kinds[i] = 1;
        }
        int[] indices = MathUtil.shuffledIndices(kinds.length);
        for (int i = 0; i < indices.length; i++)
        {
            int kind = kinds[indices[i]];
            int delay = i * 3;
            int hold = (indices.length - i) * 3 + delay / 2;
            // Event layout: {0, seat, x, y, kind, state, timer, wait, hold, duration 10}; update()
            // runs its states.
            pendingEvents.add(new int[]{0, seatIndex, originX, originY + 94, kind, 0, 0, delay, hold, 10});
        }
    }

    /**
     * Sends 10 items from the button at x = column * 60 + 88, y 227, along random Bezier curves to
     * the fans figure (x 176) or the popularity figure (x 219) in the seat's row, at y = lane * 18
     * + 139. Each carries count / 10, randomly scaled and at least 1, and starts 3 ticks after the
     * previous one.
     */
    public void spawnCrowd(int type, int column, int lane, int count, int rarity, Seat seat)
    {
        int startX = column * 60 + 59 + 29;
        int endX = (type == 0 ? 176 : 219) + 0;
        int endY = lane * 18 + 135 + 4;
        for (int i = 0; i < 10; i++)
        {
            int midX = MathUtil.randomRange(startX, endX);
            int ctrlX = MathUtil.randomRange(-120, 120) + midX;
            int midY = MathUtil.randomRange(227, endY);
            int ctrlY = MathUtil.randomRange(-120, 120) + midY;
            int amount = MathUtil.randomScale(count / 10, 80, 120);
            if (amount < 1)
                amount = 1;
            // Item layout: {type, lane, amount, duration, x, y, start x, start y, control x,
            // control y, end x, end y, step, state, delay}.
            animations.add(new Object[]{new int[]{type, lane, amount, rarity, startX, 227, startX, 227, ctrlX, ctrlY, endX, endY, 0, 0, i * 3}});
        }
        // From column 1, one random fighter at the seat also gets a combo animation.
        if (column == 1)
        {
            Vector<Fighter> arrivals = seat.seatedFighters();
            if (arrivals.size() > 0)
            {
                while (1 < arrivals.size())
                {
                    arrivals.removeElementAt(MathUtil.randomInt(arrivals.size()));
                }
                queueFighters(2, arrivals);
            }
        }
    }

    public void queueFightersOf(int column, Seat seat)
    {
        queueFighters(2, seat.seatedFighters());
    }

    /**
     * Sends one item per fighter from the button to that fighter's board position, 3 ticks apart;
     * on arrival, update() raises the fighter's combo.
     */
    public void queueFighters(int column, Vector<Fighter> fighters)
    {
        int startX = column * 60 + 59 + 29;
        for (int i = 0; i < fighters.size(); i++)
        {
            Fighter fighter = fighters.elementAt(i);
            int targetX = (int)fighter.posX;
            int targetY = (int)fighter.posY + 94;
            int ctrlX = MathUtil.randomRange(startX, targetX) + MathUtil.randomRange(-120, 120);
            int midY = MathUtil.randomRange(227, targetY);
            // Item layout: {2, step, 0, delay, x, y, start x, start y, control x, control y, end
            // x, end y}.
            int[] data = new int[]{2, 0, 0, i * 3, startX, 227, startX, 227, ctrlX, MathUtil.randomRange(-120, 120) + midY, targetX, targetY};
            animations.add(new Object[]{data, fighter});
        }
    }

    /**
     * Called when a seat is eliminated. If the player is ranked above it, coins burst from it, at
     * full value when the player leads. The seat's frame parts and stat bars then fly up as
     * particles with random speeds, kept ×100.
     */
    public void spawnRewards(Seat seat)
    {
        Seat target = findPlayerSeat();
        if (seat != target && target.position < seat.position)
        {
            spawnMoneyBurst(seat, target.position == 0);
        }
        Animation layout = uiAtlas.animations[8];
        for (int i = 0; i < layout.getFrameCount(); i++)
        {
            int[][] bars = layout.getParts(i);
            for (int j = 0; j < bars.length; j++)
            {
                int[] slot = bars[j];
                if (slot[1] < 0)
                    continue;
                int startX = (seat.posX + slot[6]) * 100;
                int startY = (seat.posY + slot[7]) * 100;
                int sx = slot[2];
                int sy = slot[3];
                int sw = slot[4];
                int sh = slot[5];
                // Parts 2 and 4 of frame 0 pick their cell by seat index, as in renderQueue().
                if (i == 0)
                {
                    if (j == 2)
                    {
                        sy += seat.index * sh;
                    }
                    else if (j == 4)
                    {
                        sx += seat.index * sw;
                    }
                }
                int dx = MathUtil.randomRange(-2, 4);
                int dy = -MathUtil.randomRange(6, 10);
                int rot = MathUtil.randomRange(0, 1);
                int life = MathUtil.randomRange(20, 30);
                particles.add(new int[][]{{seat.index, 0, 0, 0, dx * 100, dy * 100, rot * 100, 0, 1, life}, {slot[1], startX, startY, 0, sx, sy, sw, sh}});
            }
        }
        for (int i = 0; i < seat.stats.length; i++)
        {
            Seat.StatBar bar = seat.stats[i];
            int dx = MathUtil.randomRange(-2, 4);
            int dy = -MathUtil.randomRange(6, 10);
            int rot = MathUtil.randomRange(0, 1);
            int life = MathUtil.randomRange(20, 30);
            particles.add(new int[][]{{seat.index, 0, 0, 0, dx * 100, dy * 100, rot * 100, 0, 1, life}, {-1, bar.x * 100, bar.y * 100, 0, 0, 0, 0, 0}});
        }
    }

    /**
     * Acts only when there is no stage effect and the seat holds a hero. The amount is random
     * between the hero's two requirements; without a full payout it is quartered, to at least 5,
     * so 60 becomes 15. It is added to earned and split into coins with random offsets and speeds.
     */
    public void spawnMoneyBurst(Seat seat, boolean payout)
    {
        if (stageData.effect != null)
            return;
        if (!(seat.occupant instanceof Hero))
            return;
        Hero hero = (Hero)seat.occupant;
        int base = MathUtil.randomRange(hero.requirements[0], hero.requirements[1]);
        if (!payout)
        {
            base /= 4;
            if (base < 5)
                base = 5;
        }
        earned += base;
        Vector parts = Dialog.splitCoins(1, base, 5);
        for (int i = 0; i < parts.size(); i++)
        {
            int kind = ((int[])parts.elementAt(i))[1];
            int oid = ((int[])parts.elementAt(i))[0];
            int originX = (seat.posX + seat.width / 2 + MathUtil.randomRange(-10, 10)) * 100;
            int originY = (seat.posY - MathUtil.randomInt(20)) * 100;
            int velX = MathUtil.randomRange(-4, 4) * 100;
            int velY = -MathUtil.randomRange(8, 12) * 100;
            int life = MathUtil.randomRange(5, 10) * 10;
            floaters.add(new int[]{1, kind, oid, 0, i, 0, originX, originY, 0, velX, velY, life, 0});
        }
    }

    /**
     * Draws the whole scene in a 240 by 240 area translated to (x, y). The old translation is
     * restored in finally, even if drawing throws.
     */
    public void render(Graphics g, int x, int y)
    {
        int oldX = g.getTranslateX();
        int oldY = g.getTranslateY();
        try
        {
            g.setTranslate(x, y);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 240, 240);
            uiAtlas.draw(g, 0, 0, 7);
            // Score strip with one 60-pixel cell per seat. In the last 20 seconds a cover slides
            // down over the score by up to 12 pixels, and the number is hidden once the cover is
            // fully down. Scores of five or more digits use a different style.
            for (int i = 0; i < 4; i++)
            {
                Seat seat;
                if (MathUtil.isValidIndex(seats, i))
                {
                    seat = seats.elementAt(i);
                }
                else
                {
                    seat = null;
                }
                if (seat != null)
                {
                    int ys = 0;
                    if (seat.active == 1 && hudVisible == 0)
                    {
                        g.clipRect(i * 60 + 6, 4, 48, 12);
                        ys = hudTimer / 4;
                        if (12 < ys)
                            ys = 12;
                        uiAtlas.drawFrame(g, i * 60 + 8, ys - 7, 16, MathUtil.isValidIndex(colorRamp, seat.idleTicks) ? 1 : 0);
                    }
                    if (ys < 12)
                    {
                        if (MathUtil.digitCount((long)seat.score) < 5)
                            MathUtil.drawBouncingNumber(g, seat.score, i * 60 + 39, ys + 5, 4, 15, -1, colorRamp, seat.idleTicks, 2);
                        else
                            MathUtil.drawBouncingNumber(g, seat.score, i * 60 + 39, ys + 7, 4, 18, -1, colorRamp, seat.idleTicks, 2);
                    }
                    engine.icons.draw(g, i * 60 + 43, 5, 67);
                    if (seat.active == 1 && hudVisible == 0)
                        g.restoreClip();
                }
            }
            uiAtlas.draw(g, 0, 20, 0);
            uiAtlas.draw(g, 0, 90, 6);
            drawBoard(g, 0, 94);
            uiAtlas.draw(g, 0, 101, 10);
            // Seconds left, at 20 ticks each. At 20 or fewer the number moves and changes style.
            // At 10 or fewer it blinks every 2 ticks, and at 5 or fewer the blink uses style
            // offset 2 instead of 1.
            int timeLeft = remainingTime() / 20;
            int sx = 16;
            int style = 0;
            int sy = 0;
            if (timeLeft <= 10)
            {
                sx = 48;
                if (timeLeft > 0)
                {
                    style = turnCounter / 2 % 2;
                    if (timeLeft <= 5)
                    {
                        style *= 2;
                    }
                }
                sy = -1;
            }
            else if (timeLeft <= 20)
            {
                sx = 45;
                sy = -1;
                style = 0;
            }
            else
            {
                style = 0;
            }
            style += 33;
            engine.drawNumber(g, sx, timeLeft, style, sy + 104, 0, 4);
            uiAtlas.draw(g, 0, 118, 1);
            String[] headers = new String[]{"人气", "魅力"};
            for (int i = 0; i < headers.length; i++)
            {
                randomSource.drawText(headers[i], i * 43 + 180, 121, 2, GameManager.labelColor);
            }
            // Standings rows, 18 pixels apart starting at y 135, in seat index order.
            for (int i = 0; i < 4; i++)
            {
                Seat seat = null;
                if (i < seats.size())
                    seat = seats.elementAt(i);
                drawSeat(g, 0, i * 18 + 135, seat, i);
            }
            drawHeader(g, 0, 208);
            // Intro banner. While countdown is over 30 it slides from -10 up to -170 over 10
            // ticks; before that it moves from 0 to -10 over 20 ticks.
            if (phase == 0)
            {
                int lift = countdown - 30 > 0 ? -Interpolator.interpolateInt(10, 170, 10, countdown - 30, 0)
                        : -Interpolator.interpolateInt(0, 10, 20, countdown, 0);
                uiAtlas.draw(g, 0, lift, 13);
                uiAtlas.drawFrame(g, 120, 32, 12, countdown - 30 > 0 ? 1 : 0);
            }
            // Results phase: darkens the board while roundState is 2 and flashes it white for the
            // first 5 ticks of state 3.
            if (phase == 2)
            {
                if (roundState == 2)
                {
                    int fade = Interpolator.interpolateInt(0, 128, 30, stateTimer, 100);
                    g.setBlend(1, fade, 255 - fade);
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 20, 240, 98);
                    g.resetBlend();
                }
                else if (roundState == 3 && stateTimer <= 5)
                {
                    int fade = Interpolator.interpolateInt(0, 255, 5, stateTimer, 100);
                    g.setBlend(1, fade, 255 - fade);
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 20, 240, 98);
                    g.resetBlend();
                }
            }
            int count = pendingEvents.size();
            for (int i = 0; i < count; i++)
            {
                int[] event = pendingEvents.elementAt(i);
                int kind = event[0];
                // Sparks are drawn only after their wait: rising 30 pixels in state 1, held in
                // state 2, then flying along a curve raised 60 pixels to their seat row's stat
                // figure in state 3.
                if (kind == 0)
                {
                    int drawX = event[2];
                    int drawY = event[3];
                    if (event[5] != 0)
                    {
                        if (event[5] == 1)
                        {
                            drawY = Interpolator.interpolateInt(event[3], event[3] - 30, event[9], event[6], 100);
                        }
                        else if (event[5] == 2)
                        {
                            drawY = event[3] - 30;
                        }
                        else if (event[5] == 3)
                        {
                            int fromX = event[2];
                            int fromY = event[3] - 30;
                            int toX;
                            if (event[4] == 0)
                                toX = 176;
                            else
                                toX = 219;
                            int toY = event[1] * 18 + 135 + 4;
                            // Integer steps of 4096 / duration * step, so a duration of 10 gives
                            // 409 per tick, capped at 4096.
                            int progress = 4096 / event[9] * event[6];
                            if (4096 < progress)
                                progress = 4096;
                            int[] arrived = Interpolator.bezierPoint(fromX, fromY, fromX + (toX - fromX) / 2,
                                    fromY + (toY - fromY) / 2 - 60, toX, toY, progress, null);
                            drawX = arrived[0];
                            drawY = arrived[1];
                        }
                        MathUtil.drawSpriteEx(g, uiAtlas, drawX, drawY, 1, 0, event[4] == 0 ? 4 : 5, 34);
                    }
                }
                else if (kind == 1)
                {
                    engine.drawEffect(g, (float)event[1], (float)event[2], event[3], event[4]);
                }
                else if (kind == 2)
                {
                    int drawY = Interpolator.interpolateInt(event[3], event[3] - 45, 10, event[4], 100);
                    MathUtil.drawAmount(g, (long)event[1], (float)event[2], (float)drawY, 2, (byte)0, (byte)1);
                }
                else if (kind == 3)
                {
                    MathUtil.drawScaled(g, engine.cueSheet, event[2], event[3], event[1], event[4], 0.5f);
                }
            }
            count = animations.size();
            for (int i = 0; i < count; i++)
            {
                Object[] animation = animations.elementAt(i);
                int[] data = (int[])animation[0];
                int kind = data[0];
                // Crowd items are drawn after their delay, as an icon while flying and then as
                // their amount.
                if (kind == 0 || kind == 1)
                {
                    if (data[14] > 0)
                        continue;
                    if (data[13] == 0)
                    {
                        MathUtil.drawScaled(g, uiAtlas, data[4] - 6, data[5] - 9, 4, uiAtlas.animations[4].getCurrentFrame(), 2f);
                    }
                    else
                    {
                        MathUtil.drawAmount(g, (long)data[2], (float)data[4], (float)(data[5] - 10), 2, (byte)0, (byte)1);
                    }
                }
                else if (kind == 2)
                {
                    Fighter fighter = (Fighter)animation[1];
                    if (data[3] > 0)
                        continue;
                    MathUtil.drawScaled(g, uiAtlas, data[4] - 6, data[5] - 9, 4, uiAtlas.animations[4].getCurrentFrame(), 2f);
                }
            }
            // Time-up banner: fades in while growing from 0.5 to 2 times its size over 5 ticks,
            // then shrinks back to normal size.
            if (phase == 1 && roundState > 0)
            {
                if (roundState == 1)
                {
                    int alpha = Interpolator.interpolateInt(0, 255, 5, stateTimer, 100);
                    float scale = Interpolator.interpolateFloat(0.5f, 2, 5, stateTimer, 100);
                    MathUtil.setAlpha(g, alpha);
                    MathUtil.drawScaled(g, uiAtlas, 120, 70, 15, 0, scale);
                    MathUtil.resetAlpha(g);
                }
                else if (roundState == 2)
                {
                    float scale = Interpolator.interpolateFloat(2, 1, 2, stateTimer, 100);
                    MathUtil.drawScaled(g, uiAtlas, 120, 70, 15, 0, scale);
                }
            }
            // Result badges over eliminated seats use frame position * 2, plus 1 after 10 waiting
            // ticks.
            for (int i = 0; i < seats.size(); i++)
            {
                Seat seat = seats.elementAt(i);
                if (seat.active == 1)
                    continue;
                int blink = 10 < seat.waitTicks ? 1 : 0;
                uiAtlas.drawFrame(g, seat.posX + seat.width / 2, seat.posY - 27 + 94, 19, blink + seat.position * 2);
            }
            if (phase == 2)
            {
                uiAtlas.draw(g, 120, 84, 18);
                randomSource.drawText("排名公布", 120, 91, 2, GameManager.labelColor);
            }
        }
        finally
        {
            g.setTranslate(oldX, oldY);
        }
    }

    /**
     * Draws a command button: part 2 becomes a highlight when the command is usable, and part 4
     * shows the cost. A usable button gets a colour fill from its tierTable value and a bobbing
     * pointer; an unusable one is shaded.
     */
    public void drawCommand(Graphics g, Object[] entry, int x, int y, int slot)
    {
        if (avatarLayout == null)
        {
            avatarLayout = MathUtil.toLayout(uiAtlas.animations[2])[0];
        }
        int originX = avatarLayout[0][6] + x;
        int originY = avatarLayout[0][7] + y;
        int w = avatarLayout[0][4];
        int h = avatarLayout[0][5];
        Command command = (Command)entry[0];
        int[] costs = (int[])entry[1];
        Image[] layers = uiAtlas.images;
        for (int i = 0; i < avatarLayout.length; i++)
        {
            int[] part = avatarLayout[i];
            if (part[1] < 0)
                continue;
            if (i == 2)
            {
                if (command.isAvailable())
                {
                    uiAtlas.draw(g, part[6] + x, part[7] + y, 4);
                    continue;
                }
            }
            else if (i == 4)
            {
                engine.drawCost(g, 16, (long)command.cost, x + part[6], y + part[7]);
                continue;
            }
            g.drawImage(layers[part[1]], part[6] + x, part[7] + y, part[2], part[3], part[4], part[5]);
        }
        randomSource.drawText(command.label, w / 2 + originX, (command.isAvailable() ? 2 : 0) + (originY + 4), 2, Graphics.rgb(107, 57, 26));
        if (command.isAvailable())
        {
            randomSource.fillRect(originX, originY, w, h, Dialog.getColor(costs[0], (byte)1, (byte)1));
            engine.pointerSheet.draw(g, w / 2 + originX, originY + 6 + turnCounter / 12 % 2, 200);
        }
        else
        {
            int[] bg = avatarLayout[0];
            MathUtil.fillShade(g, MathUtil.rgb(0, 0, 0), originX, originY, w, h);
        }
    }

    /**
     * Ticks left in the 1200-tick round during phases 0 and 1, never below 0; it is 0 in phase 2.
     */
    public int remainingTime()
    {
        int remaining = 0;
        if (phase == 1 || phase == 0)
        {
            int left = 1200 - elapsed;
            if (left >= 0)
                remaining = left;
        }
        return remaining;
    }

    /**
     * Rising number on the board; update() removes it after 11 ticks.
     */
    public void addTimedEffect(int amount, int x, int y)
    {
        pendingEvents.add(new int[]{2, amount, x, y + 94, 0});
    }

    /**
     * Footer: the level is stage counter 11 plus 1, then five rank pips with the next one filled
     * by bonusTicks out of 900, then the command buttons 60 pixels apart from x + 59.
     */
    public void drawHeader(Graphics g, int x, int y)
    {
        uiAtlas.draw(g, x, y, 3);
        int level = engine.currentStage.counters2[11].get() + 1;
        engine.drawNumber(g, 15, level, x + 40 + 8, y + 7, 0, 2);
        for (int i = 0; i < 5; i++)
        {
            int bx = x + 9 + i * 8;
            int by = y + 19;
            if (i < rank)
            {
                uiAtlas.draw(g, bx, by, 4);
            }
            else if (rank == i)
            {
                MathUtil.drawPartial(g, uiAtlas, 5, bx, by, MathUtil.percentOf(bonusTicks, 900L));
            }
            else
            {
                uiAtlas.drawCell(g, bx, by, 5, 0, 0);
            }
        }
        for (int i = 0; i < commandSlots.size(); i++)
        {
            drawCommand(g, commandSlots.elementAt(i), x + 59 + i * 60, y, i);
        }
    }

    /**
     * Loads the atlas, releasing any earlier one, and takes the slot positions from animation 8,
     * frame 1. It creates seat 0 for the player, then one seat per stage hero weighted by
     * stageData.weights. rankedSeats and seatsByRating start as copies of seats and are re-sorted
     * by update(); one command is made per table row.
     */
    public void init() throws Exception
    {
        if (uiAtlas != null)
            uiAtlas.release();
        uiAtlas = new SpriteSheet().init(0);
        uiAtlas.load(RecordStore.read(1, 24));
        int count = 0;
        int[][] bars = uiAtlas.animations[8].getParts(1);
        slotPositions = new Vector<int[]>();
        for (int i = 0; i < bars.length; i++)
        {
            int[] slot = bars[i];
            if (slot[1] >= 0)
            {
                // Slot centre x and bottom y; the number of such parts sets the slot count of
                // every seat.
                int[] pos = new int[]{slot[6] + slot[4] / 2, slot[5] + slot[7]};
                slotPositions.add(pos);
                count++;
            }
        }
        int seatW = uiAtlas.animations[8].getBounds()[2];
        seats = new Vector<Seat>();
        seats.add(new Seat(this, 0, playerProfile, 0, count, seatW));
        for (int i = 0; i < stageData.itemIds.length; i++)
        {
            Hero hero = engine.heroes[stageData.itemIds[i]];
            seats.add(new Seat(this, i + 1, hero, stageData.weights[i], count, seatW));
        }
        rankedSeats = new Vector<Seat>();
        seatsByRating = new Vector<Seat>();
        for (int i = 0; i < seats.size(); i++)
        {
            rankedSeats.add(seats.elementAt(i));
            seatsByRating.add(seats.elementAt(i));
        }
        fighters = new Vector<Fighter>();
        commands = new Command[Command.table.length];
        commandSlots = new Vector<Object[]>();
        for (int i = 0; i < commands.length; i++)
        {
            commands[i] = new Command(this, i);
            commandSlots.add(new Object[]{commands[i], tierTable[i]});
        }
    }

    /**
     * Cue effect, removed by update() when its frames run out.
     */
    public void addCueEffect(int icon, int x, int y)
    {
        pendingEvents.add(new int[]{3, icon, x, y, 0});
    }

    /**
     * Releases the shared atlas; init() is needed again before the scene is used.
     */
    public void dispose()
    {
        if (uiAtlas != null)
            uiAtlas.release();
        uiAtlas = null;
    }

    /**
     * Advances one tick and returns false once the results have finished showing. Shared
     * animations, waiting counters, events, particles, coins and seat counters advance in every
     * phase; then phase 0 counts in, phase 1 plays and phase 2 ranks.
     */
    public boolean update()
    {
        uiAtlas.animations[4].advance();
        engine.effectSheet.animations[37].advance();
        turnCounter++;
        for (int i = 0; i < seats.size(); i++)
        {
            Seat seat = seats.elementAt(i);
            if (seat.active == 1)
                continue;
            seat.waitTicks++;
        }
        // Walked backward so that removing an event does not skip the next one.
        for (int i = pendingEvents.size() - 1; i >= 0; i--)
        {
            int[] event = pendingEvents.elementAt(i);
            int kind = event[0];
            if (kind == 0)
            {
                // Spark states: 0 waits, 1 rises for duration + 1 ticks, 2 holds, and 3 flies for
                // duration + 1 ticks. On arrival the seat gets a permanent +1 fans or popularity,
                // and that number bounces.
                if (event[5] == 0)
                {
                    event[7]--;
                    if (event[7] < 0)
                    {
                        event[7] = 0;
                        event[5] = 1;
                    }
                }
                else if (event[5] == 1)
                {
                    event[6]++;
                    if (event[9] < event[6])
                    {
                        event[6] = 0;
                        event[5] = 2;
                    }
                }
                else if (event[5] == 2)
                {
                    event[8]--;
                    if (event[8] < 0)
                    {
                        event[5] = 3;
                    }
                }
                else if (event[5] == 3)
                {
                    event[6]++;
                    if (event[9] < event[6])
                    {
                        if (MathUtil.isValidIndex(seats, event[1]))
                        {
                            Seat seat = seats.elementAt(event[1]);
                            if (event[4] == 0)
                            {
                                seat.fansAnim = 0;
                                seat.bonusFans++;
                            }
                            else
                            {
                                seat.popAnim = 0;
                                seat.bonusPopularity++;
                            }
                        }
                        engine.markSoundPending(35);
                        pendingEvents.removeElementAt(i);
                    }
                }
            }
            else if (kind == 1)
            {
                // Float text plays sound 49 on the first frame of icon 0 and is removed after the
                // icon's frame count.
                if (event[4] == 0 && event[3] == 0)
                {
                    engine.markSoundPending(49);
                }
                event[4]++;
                if (engine.getCountOf(event[3]) - 1 < event[4])
                {
                    pendingEvents.removeElementAt(i);
                }
            }
            else if (kind == 2)
            {
                event[4]++;
                if (10 < event[4])
                {
                    pendingEvents.removeElementAt(i);
                }
            }
            else if (kind == 3)
            {
                event[4]++;
                if (engine.getCountOf(event[1]) - 1 < event[4])
                {
                    pendingEvents.removeElementAt(i);
                }
            }
        }
        // Exchange sort by body z, ascending, which is also the draw order.
        for (int i = 0; i < particles.size() - 1; i++)
        {
            for (int j = particles.size() - 1; j > i; j--)
            {
                int[][] a = particles.elementAt(i);
                int[][] b = particles.elementAt(j);
                if (a[1][3] > b[1][3])
                {
                    particles.setElementAt(b, i);
                    particles.setElementAt(a, j);
                }
            }
        }
        // Particle physics in hundredths: velocity plus a gravity that grows by 98 on each
        // airborne tick. Once body y plus body height turns positive, the particle loses 40
        // percent of its speed, gravity resets and it starts to age; it is removed when its age
        // reaches its lifetime.
        for (int i = particles.size() - 1; i >= 0; i--)
        {
            int[][] particle = particles.elementAt(i);
            int[] head = particle[0];
            int[] body = particle[1];
            if (head[8] == 0)
            {
                head[3]++;
                if (head[9] <= head[3])
                {
                    particles.removeElementAt(i);
                }
            }
            body[1] += head[4];
            body[2] += head[5] + head[7] * 98;
            body[3] += head[6];
            if (body[7] + body[2] > 0)
            {
                head[4] = head[4] * 60 / 100;
                head[5] = head[5] * 60 / 100;
                head[6] = head[6] * 60 / 100;
                head[7] = 0;
                head[8] = 0;
            }
            else
            {
                head[7]++;
            }
        }
        // Coins move after their delay. Once index 7 is no longer negative, they lose 40 percent
        // of their speed and gravity resets.
        for (int i = 0; i < floaters.size(); i++)
        {
            int[] floater = floaters.elementAt(i);
            floater[4]--;
            if (floater[4] > 0)
            {
                continue;
            }
            floater[6] += floater[9];
            floater[7] += floater[10] + floater[12] * 98;
            floater[8] += floater[11];
            if (floater[7] >= 0)
            {
                floater[9] = floater[9] * 60 / 100;
                floater[10] = floater[10] * 60 / 100;
                floater[11] = floater[11] * 60 / 100;
                floater[12] = 0;
            }
            else
            {
                floater[12]++;
            }
        }
        for (int i = 0; i < seats.size(); i++)
        {
            seats.elementAt(i).advanceAnim();
        }
        // Intro: the day slot call happens on the first tick, and after 41 ticks music 0 starts
        // and play begins.
        if (phase == 0)
        {
            if (countdown == 0)
            {
                engine.getDaySlot(-1);
            }
            countdown++;
            if (40 < countdown)
            {
                playMusic(0);
                phase = 1;
            }
        }
        else if (phase == 1)
        {
            if (animations.size() > 0)
            {
                for (int i = animations.size() - 1; i >= 0; i--)
                {
                    Object[] animation = animations.elementAt(i);
                    int[] data = (int[])animation[0];
                    int kind = data[0];
                    // After their delay, crowd items move 409/4096 of the curve per tick, so they
                    // arrive on the 11th step. Arrival adds a gain of amount ×100 lasting the
                    // command's bonus ticks and makes the figure bounce. The item then switches to
                    // state 1, a 20-pixel rise over 11 ticks before removal.
                    if (kind == 1 || kind == 0)
                    {
                        data[14]--;
                        if (data[14] <= 0)
                        {
                            if (data[13] == 0)
                            {
                                data[12]++;
                                int progress = data[12] * 409;
                                if (4096 < progress)
                                    progress = 4096;
                                int[] arrived = Interpolator.bezierPoint(data[6], data[7], data[8], data[9], data[10], data[11], progress, null);
                                data[4] = arrived[0];
                                data[5] = arrived[1];
                                if (4096 <= progress)
                                {
                                    data[12] = 0;
                                    data[13] = 1;
                                    data[8] = data[4];
                                    data[9] = data[5];
                                    if (MathUtil.isValidIndex(seats, data[1]))
                                    {
                                        Seat seat = seats.elementAt(data[1]);
                                        Vector<int[]> gains = kind == 0 ? seat.fansGains : seat.popGains;
                                        if (kind == 0)
                                            seat.fansAnim = 0;
                                        else
                                            seat.popAnim = 0;
                                        gains.add(new int[]{data[2] * 100, data[2] * 100, 0, data[3]});
                                    }
                                }
                            }
                            else if (data[13] == 1)
                            {
                                if (data[12] == 0)
                                    engine.markSoundPending(35);
                                data[12]++;
                                data[5] = Interpolator.interpolateInt(data[9], data[9] - 20, 10, data[12], 100);
                                if (10 < data[12])
                                {
                                    animations.removeElementAt(i);
                                }
                            }
                        }
                    }
                    else if (kind == 2)
                    {
                        // Combo items wait out their delay and fly the same way; on arrival the
                        // fighter's combo goes up once, or twice for tier 0.
                        Fighter fighter = (Fighter)animation[1];
                        data[3]--;
                        if (data[3] > 0 || data[2] != 0)
                            continue;
                        data[1]++;
                        int progress = data[1] * 409;
                        if (4096 < progress)
                            progress = 4096;
                        int[] arrived = Interpolator.bezierPoint(data[6], data[7], data[8], data[9], data[10], data[11], progress, null);
                        data[4] = arrived[0];
                        data[5] = arrived[1];
                        if (4096 <= progress)
                        {
                            engine.markSoundPending(53);
                            fighter.boostCombo();
                            if (fighter.tier == 0)
                                fighter.boostCombo();
                            animations.removeElementAt(i);
                        }
                    }
                }
            }
            elapsed += 1;
            int timeLeft = remainingTime() / 20;
            if (timeLeft > 0)
            {
                // Each tick adds stage counter 11 + 10 to bonusTicks; with the counter at 0 that
                // is 10 per tick, one rank point per 90 ticks. Rank stops at 5.
                bonusTicks += engine.currentStage.counters2[11].get() + 10;
                if (900 <= bonusTicks)
                {
                    bonusTicks = 0;
                    rank += 1;
                    if (5 <= rank)
                        rank = 5;
                }
            }
            // drainRate scales the fighter capacity: 10 normally, 20 in the last 30 seconds and 30
            // in the last 20, when the HUD covers also start.
            int drainRate;
            if (timeLeft <= 20)
            {
                hudVisible = (byte)0;
                hudTimer += 1;
                drainRate = 30;
            }
            else
            {
                drainRate = timeLeft <= 30 ? 20 : 10;
            }
            // Time up: state 1 shows the banner for 6 ticks. State 2 fades the music volume in
            // steps of 51 over 20 ticks and waits for every fighter to leave before moving to
            // phase 2.
            if (timeLeft <= 0)
            {
                if (roundState == 0)
                {
                    roundState = 1;
                    stateTimer = 0;
                }
                else if (roundState == 1)
                {
                    stateTimer += 1;
                    if (5 < stateTimer)
                    {
                        stateTimer = 0;
                        roundState = 2;
                    }
                }
                else if (roundState == 2)
                {
                    stateTimer += 1;
                    // Volume levels are multiples of 51, starting from the saved setting.
                    int start = engine.saveData.settings[3] * 51;
                    int before = start / 51 * 51;
                    int now = Interpolator.interpolateInt(start, 0, 20, stateTimer, 100) / 51 * 51;
                    // Sets the volume only when the step changes.
                    if (before != now && lastSoundStep != now)
                    {
                        lastSoundStep = now;
                        SoundPlayer.getInstance().setVolume(0, now);
                    }
                    if (20 < stateTimer && fighters.size() <= 0)
                    {
                        roundState = 0;
                        stateTimer = 0;
                        phase = 2;
                        return true;
                    }
                }
            }
            else
            {
                roundState = 0;
                stateTimer = 0;
            }
            // After time is up, the simulation runs 4 steps per tick so the remaining fighters
            // finish sooner.
            int ticks = timeLeft > 0 ? 1 : 4;
            for (int tick = 0; tick < ticks; tick++)
            {
                // Exchange sort by score, highest first; each seat's position is its rank.
                for (int i = 0; i < rankedSeats.size() - 1; i++)
                {
                    for (int j = rankedSeats.size() - 1; j > i; j--)
                    {
                        Seat a = rankedSeats.elementAt(i);
                        Seat b = rankedSeats.elementAt(j);
                        if (a.score >= b.score)
                            continue;
                        rankedSeats.setElementAt(b, i);
                        rankedSeats.setElementAt(a, j);
                    }
                }
                for (int i = 0; i < rankedSeats.size(); i++)
                    rankedSeats.elementAt(i).position = i;
                // Orders the seats by totalFans, highest first, and gives each seat its percent of
                // all fans, at least 10; for example, 300 out of 1000 gives 30.
                for (int i = 0; i < seatsByRating.size() - 1; i++)
                {
                    for (int j = seatsByRating.size() - 1; j > i; j--)
                    {
                        Seat a = seatsByRating.elementAt(i);
                        Seat b = seatsByRating.elementAt(j);
                        if (a.totalFans() >= b.totalFans())
                            continue;
                        seatsByRating.setElementAt(b, i);
                        seatsByRating.setElementAt(a, j);
                    }
                }
                int total = 0;
                for (int i = 0; i < seatsByRating.size(); i++)
                {
                    total += seatsByRating.elementAt(i).totalFans();
                }
                for (int i = 0; i < seatsByRating.size(); i++)
                {
                    Seat seat = seatsByRating.elementAt(i);
                    seat.percentShare = seat.totalFans() * 100 / total;
                    if (seat.percentShare < 10)
                        seat.percentShare = 10;
                }
                for (int i = 0; i < seats.size(); i++)
                {
                    seats.elementAt(i).tickGains();
                }
                // Capacity is clamp(penalty / 5, 3, 10), or 10 with a stage effect, times the seat
                // count times drainRate / 10; penalty 25 with 4 seats and drainRate 10 gives 5 * 4
                // = 20. The spawn chance per step is (100 - percentOf(fighters, capacity)) / 5, at
                // least 5.
                int spawnScale = stageData.penalty / 5;
                if (spawnScale < 3)
                    spawnScale = 3;
                if (10 < spawnScale)
                    spawnScale = 10;
                if (stageData.effect != null)
                    spawnScale = 10;
                int capacity = spawnScale * seats.size() * drainRate / 10;
                int chance = (100 - MathUtil.percentOf((long)fighters.size(), (long)capacity)) / 5;
                if (chance < 5)
                    chance = 5;
                if (timeLeft > 0 && MathUtil.randomInt(101) < chance)
                {
                    // Two or three fighters spawn normally. At capacity most rolls give none, and
                    // the rest give 0 or 1.
                    int spawns = MathUtil.randomRange(2, 3);
                    if (capacity <= fighters.size())
                    {
                        spawns = MathUtil.randomInt(10) <= 8 ? 0 : MathUtil.randomInt(2);
                    }
                    for (int s = 0; s < spawns; s++)
                    {
                        Fighter item = new Fighter(this);
                        item.setKind(stageData.targets[MathUtil.randomInt(stageData.targets.length)]);
                        item.queueWalk();
                        fighters.add(item);
                    }
                }
                // Walked backward so that a removal does not skip a fighter.
                for (int i = fighters.size() - 1; i >= 0; i--)
                {
                    if (!fighters.elementAt(i).update())
                        fighters.removeElementAt(i);
                }
            }
        }
        else if (phase == 2)
        {
            // Results: state 0 waits 11 ticks and fixes the ranking. State 1 drops one seat every
            // 20 ticks until two remain. State 2 waits 71 ticks and settles the final, and state 3
            // waits 11 ticks before update() returns false.
            if (roundState == 0)
            {
                stateTimer += 1;
                if (10 < stateTimer)
                {
                    roundState = 1;
                    stateTimer = 0;
                    for (int i = 0; i < rankedSeats.size() - 1; i++)
                    {
                        for (int j = rankedSeats.size() - 1; j > i; j--)
                        {
                            Seat a = rankedSeats.elementAt(i);
                            Seat b = rankedSeats.elementAt(j);
                            if (a.score >= b.score)
                                continue;
                            rankedSeats.setElementAt(b, i);
                            rankedSeats.setElementAt(a, j);
                        }
                    }
                    for (int i = 0; i < rankedSeats.size(); i++)
                    {
                        rankedSeats.elementAt(i).position = i;
                    }
                }
            }
            else if (roundState == 1)
            {
                // Counts the seats still in the contest.
                int active = 0;
                for (int i = rankedSeats.size() - 1; i >= 0; i--)
                {
                    Seat seat = rankedSeats.elementAt(i);
                    if (seat.active == 1)
                        active++;
                }
                // The first pass arrives with stateTimer 0, so the first drop happens at once.
                stateTimer -= 1;
                if (stateTimer > 0)
                    return true;
                // When two seats remain, the final starts with sound 51.
                if (active == 2)
                {
                    roundState = 2;
                    stateTimer = 0;
                    engine.markSoundPending(51);
                    return true;
                }
                // eliminate the lowest still-active seat, one at a time
                for (int i = rankedSeats.size() - 1; i >= 0; i--)
                {
                    Seat seat = rankedSeats.elementAt(i);
                    // The leader at index 0 is not dropped by this loop.
                    if (i == 0)
                        continue;
                    if (seat.active != 1)
                        continue;
                    stateTimer = 20;
                    seat.active = (byte)0;
                    seat.exitState = (byte)1;
                    spawnRewards(seat);
                    addBubble(4, seat.posX + seat.width / 2, 0);
                    addBubble(0, seat.width / 2 + seat.posX, -20);
                    break;
                }
                return true;
            }
            else if (roundState == 2)
            {
                stateTimer++;
                if (70 < stateTimer)
                {
                    Vector<Seat> active = new Vector<Seat>();
                    boolean hasPlayer = false;
                    for (int i = 0; i < seats.size(); i++)
                    {
                        Seat seat = seats.elementAt(i);
                        if (seat.active == 1)
                        {
                            if (seat.isPlayer())
                                hasPlayer = true;
                            active.add(seat);
                        }
                    }
                    if (active.size() == 2 && hasPlayer)
                    {
                        Seat first = active.elementAt(0);
                        Seat second = active.elementAt(1);
                        // a tie in the final goes to the player
                        if (first.score == second.score)
                        {
                            for (int i = 0; i < active.size(); i++)
                            {
                                Seat seat = active.elementAt(i);
                                seat.active = (byte)0;
                                if (seat.isPlayer())
                                {
                                    seat.position = 0;
                                    if (seat.isPlayer())
                                        engine.markSoundPending(23);
                                    addBubble(16, seat.width / 2 + seat.posX, -12);
                                }
                                else
                                {
                                    seat.position = 1;
                                    seat.exitState = (byte)1;
                                    spawnRewards(seat);
                                    addBubble(4, seat.posX + seat.width / 2, 0);
                                    addBubble(0, seat.posX + seat.width / 2, -29);
                                    addBubble(0, seat.posX + seat.width / 2 - 20, -29);
                                    addBubble(0, seat.width / 2 + seat.posX + 18, -29);
                                }
                            }
                            stateTimer = 0;
                            roundState = 3;
                            return true;
                        }
                    }
                    // Ends the final: the leader is marked the winner, with a sound that depends
                    // on whether it is the player, and every other active seat is eliminated with
                    // rewards and bubbles.
                    for (int i = rankedSeats.size() - 1; i >= 0; i--)
                    {
                        Seat seat = rankedSeats.elementAt(i);
                        if (seat.active != 1)
                            continue;
                        seat.active = (byte)0;
                        if (seat.position == 0)
                        {
                            if (seat.isPlayer())
                                engine.markSoundPending(23);
                            else
                                engine.markSoundPending(24);
                            addBubble(16, seat.width / 2 + seat.posX, -12);
                            continue;
                        }
                        seat.exitState = (byte)1;
                        spawnRewards(seat);
                        addBubble(4, seat.posX + seat.width / 2, 0);
                        addBubble(0, seat.posX + seat.width / 2, -29);
                        addBubble(0, seat.posX + seat.width / 2 - 20, -29);
                        addBubble(0, seat.width / 2 + seat.posX + 18, -29);
                    }
                    stateTimer = 0;
                    roundState = 3;
                }
            }
            else if (roundState == 3)
            {
                stateTimer += 1;
                if (10 < stateTimer)
                    return false;
            }
        }
        return true;
    }

    /**
     * Exchange sort of the draw ops by y, ascending, moving each row and its payload together.
     * Equal y values keep their order, so of two items at the same y the one queued later still
     * draws on top.
     */
    public void sortQueue()
    {
        int count = queueSize;
        int[][] args = queueArgs;
        for (int i = 0; i < count - 1; i++)
        {
            for (int j = count - 1; j > i; j--)
            {
                if (args[j][2] >= args[j - 1][2])
                    continue;
                int[] tmpArgs = args[j];
                args[j] = args[j - 1];
                args[j - 1] = tmpArgs;
                Object tmpData = queueData[j];
                queueData[j] = queueData[j - 1];
                queueData[j - 1] = tmpData;
            }
        }
    }
}
