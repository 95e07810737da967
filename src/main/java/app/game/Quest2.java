/*
 * Runs scripted events. Each instance holds condition rows and action rows loaded from data, plus
 * a trigger count that is saved, restored and reset. beginChecked and enqueue gate a start on the
 * trigger count and, for beginChecked, optionally on checkConditions, then create a WaypointRecord
 * for the script. runActions walks that record's actions, changing state on the shared GameManager
 * and returning one Dialog at a time, and runQueued drives it at once, pushing each dialog as a
 * scene. The GameManager reference is static and is fetched in load, so an instance must be loaded
 * before the static methods run.
 */
package app.game;

import app.game2.GameManager;
import app.save.Dialog;
import base.util.DataReader;
import base.util.MathUtil;
import game.map.Tile;
import game.map.WorldMap;
import game.unit.PathCommands;
import game.unit.WaypointRecord;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.scene.Scene;
import ralrarex.android.util.Streams;

public class Quest2 extends GameObject {
   public static final int[] typeIdsA = new int[]{6, 7, 8};
   public static final int[] typeIdsB = new int[]{9, 10, 11};
   public static final int[] typeIdsC = new int[]{42, 43, 44};
   /**
    * Shared by all instances; stays null until the first load call.
    */
   private static GameManager game2 = null;
   /**
    * Each row starts with an action type read by runActions, followed by its arguments.
    */
   public int[][] actions;
   /**
    * Non-zero lets the script start again after its first trigger; with 0, only a triggerCount of
    * 0 allows a start.
    */
   public byte repeatable;
   /**
    * Each row is a condition type followed by up to two arguments, evaluated in order by
    * checkConditions.
    */
   public int[][] conditions;
   public int triggerCount;

   // Steps through the script's actions until one yields a dialog; returns null once finished or while waiting.
   public static Dialog runActions(WaypointRecord record, boolean advance) {
      // record.width counts down the steps left in a wait; each advancing call takes one off,
      // clamped at 0. Nothing runs while a wait remains, or once record.kind is 1, which marks the
      // script as finished.
      if(advance) {
         --record.width;
      }

      if(record.width < 0) {
         record.width = 0;
      }

      Dialog result;
      if(record.kind != 1 && record.width <= 0) {
         String label = record.label;
         // record.x selects the script, and record.y is the next action to run.
         int[][] steps = game2.scripts[record.x].actions;

         try {
            while(record.y < steps.length) {
               int[] action = steps[record.y];
               int type = action[0];
               int step = record.y;
               // The step pointer moves before the action is handled, so the next call resumes
               // after an action that returned a dialog or null.
               ++record.y;
               if(type == 0) {
                  return Dialog.create(action[1], record.delay, record.mode, label);
               }

               // A wait only takes effect on an advancing call: it sets the countdown to action[1]
               // and pauses. A non-advancing call passes over it.
               if(type == 1) {
                  if(advance) {
                     record.width = action[1];
                     return null;
                  }
               } else {
                  // Type 2 calls enqueueMessage on the message at action[1] with this label before
                  // returning a dialog for it.
                  if(type == 2) {
                     game2.messages[action[1]].enqueueMessage(label);
                     return Dialog.create(action[1], label);
                  }

                  if(type == 3) {
                     return Dialog.create(game2.quests[action[1]], label);
                  }

                  if(type == 4) {
                     game2.currentStage.enableFeature(11);
                     return Dialog.createEmpty();
                  }

                  if(type == 5) {
                     game2.currentStage.enableFeature(3);
                     return Dialog.create(game2.quests[7], "");
                  }

                  if(type == 6) {
                     game2.currentStage.enableFeature(4);
                     return Dialog.create(game2.quests[8], "");
                  }

                  if(type == 7) {
                     Quest quest = game2.questStates[action[1]];
                     quest.start();
                     return Dialog.create(quest);
                  }

                  if(type == 8) {
                     Shop store = game2.stores[action[1]];
                     store.unlocked = 0;
                     return Dialog.createFrom(store);
                  }

                  if(type == 9) {
                     Dish dish = game2.dishes[action[1]];
                     dish.fresh = 0;
                     return Dialog.create(dish);
                  }

                  // Sets the customer's active field to 0 and its end to record.mode. When the
                  // customer's first counts entry is a valid index into the stage's counts, that
                  // counter is incremented and elapsed gets the new count minus one, so a counter
                  // of 2 becomes 3 and elapsed becomes 2. A message is then posted and the loop
                  // moves on without a dialog.
                  if(type == 10) {
                     Customer customer = game2.customers[action[1]];
                     customer.active = 0;
                     customer.end = record.mode;
                     if(MathUtil.isValidIndex(game2.currentStage.counts, customer.counts[0])) {
                        game2.currentStage.counts[customer.counts[0]]++;
                        customer.elapsed = game2.currentStage.counts[customer.counts[0]] - 1;
                     }

                     game2.postMessage("<co=25,25,255>投资</co> " + customer.name + " 发现");
                     continue;
                  }

                  if(type == 11) {
                     return Dialog.createFrom(PathCommands.wait(action[1]));
                  }

                  if(type == 12) {
                     return Dialog.createFrom(PathCommands.moveTo(action[1]));
                  }

                  if(type == 13) {
                     return Dialog.createFrom(PathCommands.stop(action[1]));
                  }

                  if(type == 14) {
                     return Dialog.createFrom(PathCommands.moveLine(action[1], action[2]));
                  }

                  if(type == 15) {
                     game2.currentStage.enableFeature(1);
                     return new Dialog(78);
                  }

                  if(type == 16) {
                     return Dialog.createFrom(PathCommands.setSpeed(action[1], action[2]));
                  }

                  if(type == 17) {
                     return Dialog.createFrom(PathCommands.jump(action[1], action[2]));
                  }

                  if(type == 18) {
                     return Dialog.createFrom(PathCommands.lookAt(action[1], action[2]));
                  }

                  if(type == 19) {
                     return Dialog.createFrom(PathCommands.setBlock(action[1], action[2]));
                  }

                  if(type == 20) {
                     return Dialog.createFrom(PathCommands.waitAtTile(action[1], action[2]));
                  }

                  // The turn count defaults to 1 when the action has no third entry, and values
                  // below 1 are raised to 1.
                  if(type == 21) {
                     int count;
                     if(2 < action.length) {
                        count = action[2];
                     } else {
                        count = 1;
                     }

                     int turns = count >= 1?count:1;
                     return Dialog.createFrom(PathCommands.turn(action[1], turns));
                  }

                  // Types 22 to 26, 31 and 32 change state and continue to the next action without
                  // a dialog.
                  if(type == 22) {
                     game2.currentStage.enableFeature(7);
                     continue;
                  }

                  if(type == 23) {
                     game2.currentStage.enableFeature(8);
                     continue;
                  }

                  if(type == 24) {
                     game2.currentStage.enableFeature(9);
                     continue;
                  }

                  if(type == 25) {
                     game2.currentStage.enableFeature(10);
                     continue;
                  }

                  if(type == 26) {
                     game2.currentStage.enableFeature(2);
                     continue;
                  }

                  if(type == 27 || type == 28 || type == 29) {
                     return Dialog.create(type, new int[]{action[1]});
                  }

                  if(type == 30) {
                     game2.currentStage.enableFeature(18);
                     return Dialog.createEnd();
                  }

                  if(type == 31) {
                     game2.workers[action[1]].subType = 0;
                     continue;
                  }

                  if(type == 32) {
                     game2.helpers[action[1]].subType = 0;
                     continue;
                  }

                  if(type == 33) {
                     return Dialog.createFrom(PathCommands.exit(action[1]));
                  }

                  if(type == 34) {
                     return Dialog.createFrom(PathCommands.pulse(action[1]));
                  }

                  // Tries 1000 random deep tiles of area 1 and keeps the last one where the
                  // facility for the hero's grade fits. If none fits, returns null with the step
                  // already consumed and the script not finished.
                  if(type == 35) {
                     Hero hero = game2.heroes[action[1]];
                     WorldMap map = game2.currentStage.getArea(1);
                     Vector<Tile> tiles = map.findDeepTiles();
                     int chosen = -1;

                     for(int attempt = 0; attempt < 1000; ++attempt) {
                        int candidate = MathUtil.randomInt(tiles.size());
                        Tile candidateTile = tiles.elementAt(candidate);
                        chosen = map.isAreaFree(game2.facilities2[hero.grade], candidateTile)?candidate:chosen;
                     }

                     if(chosen == -1) {
                        return null;
                     }

                     Facility2 facility = game2.facilities2[hero.grade];
                     Tile tile = tiles.elementAt(chosen);
                     int column = tile.getCol();
                     short row = tile.getRow();
                     // A level-2 neighbour on the left selects altRecipeIndex; one on the right
                     // overrides it with recipeIndex and sets rightSide. With neither, the method
                     // returns null without placing the facility.
                     int recipe = MathUtil.isValidIndex(map.grid, column - 1, row) && map.grid[row][column - 1].level == 2?facility.altRecipeIndex:-1;
                     boolean rightSide;
                     if(MathUtil.isValidIndex(map.grid, column + 1, row) && map.grid[row][column + 1].level == 2) {
                        recipe = facility.recipeIndex;
                        rightSide = true;
                     } else {
                        rightSide = false;
                     }

                     if(recipe == -1) {
                        return null;
                     }

                     // On success, the hero's progressA goes up by one before the placement dialog
                     // is returned.
                     ++hero.progressA;
                     return Dialog.create(hero, facility, rightSide, tile);
                  }

                  // Type 37 enables feature 19 and continues. Types with no branch, such as 36,
                  // are passed over.
                  if(type == 37) {
                     game2.currentStage.enableFeature(19);
                  }
               }
            }
         } catch (Exception e) {
            throw e;
         }

         // Reached only when every action has been consumed; the record is marked finished, and
         // later calls return null at once.
         record.kind = 1;
         result = null;
      } else {
         result = null;
      }

      return result;
   }

   /**
    * Returns false for a null or empty list. Otherwise every row must pass: the first failing row
    * returns false, type 22 returns its own result at once, and types with no branch pass.
    */
   private static boolean checkConditions(int[][] conditions) {
      boolean result;
      if(conditions != null && 0 < conditions.length) {
         int type = -1;
         // These values are read once, before the loop. Example: 3725 elapsed seconds give hours 1
         // and minutes (3725 - 3600) / 60 = 2.
         int runtimeValue1 = game2.runtimeData.values[1];
         int runtimeValue2 = game2.runtimeData.values[2];
         int elapsedSeconds = game2.runtimeData.values[3];
         int hours = elapsedSeconds / 3600;
         int minutes = (elapsedSeconds - hours * 60 * 60) / 60;
         int preparedTotal = 0;

         // Sums prepared counts over dishes whose fresh field is not 1; only type 22 uses this
         // total.
         for(int i = 0; i < game2.dishes.length; ++i) {
            Dish dish = game2.dishes[i];
            if(dish.fresh != 1) {
               preparedTotal += dish.countPrepared();
            }
         }

         int index = 0;

         try {
            for(; index < conditions.length; ++index) {
               int[] condition = conditions[index];
               type = condition[0];
               // Type 0 needs the script at condition[1] to have been triggered at least once.
               if(type == 0) {
                  if(!game2.scripts[condition[1]].isTriggered()) {
                     return false;
                  }
               } else if(type != 1 && type != 2 && type != 3 && type != 4) {
                  if(type != 5 && type != 6 && type != 7) {
                     // Counts stores whose unlocked field is 0, the value that action type 8 sets,
                     // and checks the count with MathUtil.inRange against condition[1] and
                     // condition[2]. The other counting and value types below are checked the same
                     // way.
                     if(type == 8) {
                        int unlockedCount = 0;

                        for(int i = 0; i < game2.stores.length; ++i) {
                           if(game2.stores[i].unlocked == 0) {
                              ++unlockedCount;
                           }
                        }

                        if(!MathUtil.inRange((long)condition[1], condition[2], (long)unlockedCount)) {
                           return false;
                        }
                     } else if(type == 9) {
                        // Types 9 and 10 fail when the given store, or any store, has unlocked set
                        // to 1.
                        if(game2.stores[condition[1]].unlocked == 1) {
                           return false;
                        }
                     } else if(type == 10) {
                        for(int i = 0; i < game2.stores.length; ++i) {
                           if(game2.stores[i].unlocked == 1) {
                              return false;
                           }
                        }
                     } else if(type == 11) {
                        int progressCount = 0;

                        for(int i = 0; i < game2.questStates.length; ++i) {
                           if(game2.questStates[i].hasProgress()) {
                              ++progressCount;
                           }
                        }

                        if(!MathUtil.inRange((long)condition[1], condition[2], (long)progressCount)) {
                           return false;
                        }
                     } else if(type == 12) {
                        // Types 12 and 13 need the given quest, or every quest, to report
                        // progress; type 11 counts the quests that do.
                        if(!game2.questStates[condition[1]].hasProgress()) {
                           return false;
                        }
                     } else if(type == 13) {
                        for(int i = 0; i < game2.questStates.length; ++i) {
                           if(!game2.questStates[i].hasProgress()) {
                              return false;
                           }
                        }
                     } else if(type != 14 && type != 15 && type != 16 && type != 17) {
                        // Types 18 and 20 fail on a round in phase 1, for the given round of a
                        // competition or for any round. Type 19 counts rounds in phase 0, and type
                        // 21 checks the stage timer.
                        if(type == 18) {
                           if(game2.competitions[condition[1]].rounds[condition[2]].phase == 1) {
                              return false;
                           }
                        } else if(type == 19) {
                           int openRounds = 0;

                           for(int i = 0; i < game2.competitions.length; ++i) {
                              Competition.Round[] rounds = game2.competitions[i].rounds;

                              for(int j = 0; j < rounds.length; ++j) {
                                 if(rounds[j].phase == 0) {
                                    ++openRounds;
                                 }
                              }
                           }

                           if(!MathUtil.inRange((long)condition[1], condition[2], (long)openRounds)) {
                              return false;
                           }
                        } else if(type == 20) {
                           for(int i = 0; i < game2.competitions.length; ++i) {
                              Competition.Round[] rounds = game2.competitions[i].rounds;

                              for(int j = 0; j < rounds.length; ++j) {
                                 if(rounds[j].phase == 1) {
                                    return false;
                                 }
                              }
                           }
                        } else if(type == 21) {
                           if(!MathUtil.inRange((long)condition[1], condition[2], (long)game2.currentStage.timer)) {
                              return false;
                           }
                        } else if(type == 22) {
                           // Type 22 ends the check here: it passes when the prepared total
                           // reaches condition[1], whatever rows follow.
                           return condition[1] <= preparedTotal;
                        }
                     } else {
                        // Types 14 to 17 read stage bonuses 0 to 3.
                        int bonus = 0;
                        if(type == 14) {
                           bonus = game2.currentStage.bonuses[0];
                        }

                        if(type == 15) {
                           bonus = game2.currentStage.bonuses[1];
                        }

                        if(type == 16) {
                           bonus = game2.currentStage.bonuses[2];
                        }

                        if(type == 17) {
                           bonus = game2.currentStage.bonuses[3];
                        }

                        if(!MathUtil.inRange((long)condition[1], condition[2], (long)bonus)) {
                           return false;
                        }
                     }
                  } else {
                     // Types 5 and 6 both check gold; type 7 checks the maximum stamina.
                     long amount = 0L;
                     if(type == 5) {
                        amount = game2.currentStage.getGold();
                     }

                     if(type == 6) {
                        amount = game2.currentStage.getGold();
                     }

                     if(type == 7) {
                        amount = game2.currentStage.getMaxStamina();
                     }

                     if(!MathUtil.inRange(condition[1], condition[2], amount)) {
                        return false;
                     }
                  }
               } else {
                  // Types 1 to 4 check the two runtime values and the hours and minutes read
                  // above.
                  int value = 0;
                  if(type == 1) {
                     value = runtimeValue1;
                  }

                  if(type == 2) {
                     value = runtimeValue2;
                  }

                  if(type == 3) {
                     value = hours;
                  }

                  if(type == 4) {
                     value = minutes;
                  }

                  if(!MathUtil.inRange((long)condition[1], condition[2], (long)value)) {
                     return false;
                  }
               }
            }
         } catch (Exception e) {
            // An exception during the checks is logged with the current condition type, and the
            // method then returns true.
            e.printStackTrace();
            MathUtil.log("err=" + type);
         }

         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * Always checks conditions, so a script with no conditions cannot start this way.
    */
   public WaypointRecord begin(boolean enabled) {
      return this.beginChecked(enabled, true);
   }

   public WaypointRecord beginChecked(boolean enabled, boolean checkConditions) {
      WaypointRecord record = null;
      // Conditions are only evaluated after enabled and the repeat rule pass. A successful start
      // counts as a trigger even if the record is never run.
      if(enabled && (this.repeatable != 0 || this.triggerCount <= 0) && (!checkConditions || checkConditions(this.conditions))) {
         ++this.triggerCount;
         record = new WaypointRecord(this.typeId);
      }

      return record;
   }

   @Override
   public void load(DataReader reader) {
      // Fetches the shared GameManager on the first load so that the static methods can use it.
      if(game2 == null) {
         game2 = GameManager.getInstance();
      }

      this.typeId = reader.readInt();
      this.repeatable = reader.readByte();
      this.conditions = reader.readIntMatrix();
      this.actions = reader.readIntMatrix();
   }

   @Override
   public void readExtra(InputStream in) throws IOException {
      // Restores the trigger count that writeExtra stores, which decides whether a non-repeatable
      // script can start again.
      this.triggerCount = Streams.readInt(in);
   }

   @Override
   public void writeExtra(OutputStream out) throws IOException {
      Streams.writeInt(out, this.triggerCount);
   }

   public boolean isTriggered() {
      return 0 < this.triggerCount;
   }

   /**
    * Applies the same repeat rule as beginChecked but without conditions. The new record goes to
    * index 0 of the stage's bags, ahead of records already there.
    */
   public boolean enqueue(int delay, int mode, String label) {
      boolean queued = false;
      if(this.repeatable != 0 || this.triggerCount <= 0) {
         ++this.triggerCount;
         WaypointRecord record = new WaypointRecord(this.typeId, delay, mode, label);
         game2.currentStage.bags.insertElementAt(record, 0);
         queued = true;
      }

      return queued;
   }

   /**
    * Runs the script at once with delay -99 and mode 0; triggerNow does the same with an empty
    * label.
    */
   public boolean enqueueMessage(String label) {
      return this.runQueued(-99, 0, label);
   }

   public boolean enqueueWith(int delay, int mode, String label) {
      return this.runQueued(delay, mode, label);
   }

   @Override
   public void reset() {
      this.triggerCount = 0;
   }

   /**
    * Returns false only when the repeat rule blocks the start; otherwise it counts a trigger and
    * returns true.
    */
   public boolean runQueued(int delay, int mode, String label) {
      boolean started = true;
      if(this.repeatable != 0 || this.triggerCount <= 0) {
         ++this.triggerCount;
         WaypointRecord record = new WaypointRecord(this.typeId, delay, mode, label);

         // Each advancing call returns the next dialog, which is pushed as a scene straight away,
         // so every dialog up to the first wait or the end is pushed in order. The record is
         // local, so actions after a wait are not resumed by this method.
         while(true) {
            Dialog dialog = runActions(record, true);
            if(dialog == null) {
               return started;
            }

            game2.pushScene((Scene)dialog);
         }
      }

      return false;
   }

   public boolean triggerNow() {
      return this.runQueued(-99, 0, "");
   }
}
