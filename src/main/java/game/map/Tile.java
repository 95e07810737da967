/*
 * Models one cell of an isometric map. The cell holds ids into manager.buildings2 and
 * manager.toggles, plus three optional parts: a multi-tile GameUnit effect, a Connector and an
 * Overlay. getOccupant picks which of these counts as the cell's content, and drawing, bounds,
 * occupancy checks and the neighbour-cost pass in apply all switch on that occupant's runtime
 * type. apply uses allowsDirection for leaving this tile and the neighbour's occupant for entering
 * it, and writes costs into the inherited slots table. readFrom and writeTo mirror each other
 * field by field, with a presence byte (0 present, 1 absent) before each optional part. The nested
 * Connector, Fixture, Seat and Outlet classes serialise themselves in the same read/write order,
 * and Seat stores its occupant as an index that relink turns back into an object.
 */
package game.map;

import app.game.Building2;
import app.game.Equipment;
import app.game.GuestTrait;
import app.game.LevelCatalog;
import app.game.ToggleSetting;
import app.game2.GameManager;
import base.util.DataReader;
import base.util.MathUtil;
import game.unit.Soldier;
import game.unit.Staff;
import game.unit.Unit2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.util.Streams;

/**
 * A map cell. Building and toggle ids index manager.buildings2 and manager.toggles, with -1 for
 * none.
 */
public class Tile extends Skill {
   /**
    * Shared by every tile and returned by getCenter, so a caller must copy the two values before
    * the next getCenter call on any tile.
    */
   private static int[] scratchPoint = {0, 0};
   private static short[] scratchShorts = new short[4];
   public int variant;
   public GameUnit effect;
   public Connector connector;
   public Overlay attachment;
   public int rank;
   /**
    * mapIds[0] is the ground building id used by most lookups; mapIds[1] is consulted only by
    * getOccupant, while getItem returns a toggle.
    */
   public int[] mapIds = new int[]{-1, -1};
   /**
    * Index into manager.toggles; getItem treats it as an active item only when that toggle's flag
    * is 1.
    */
   public int tradeId = -1;
   public int level = 0;
   public byte state = 1;
   public int unitId = -1;
   /**
    * When not -1 the tile draws from manager.buildingSprites, and hasGraphic makes both
    * allowsDirection and apply treat the tile as closed.
    */
   public int graphicId = -1;
   public int frameIndex = 0;
   /**
    * Checked only when canHoldUnit is called with checkPassable true, as isEmpty does.
    */
   public byte passable = 1;
   public byte visible = 1;
   public WorldMap map;

   public Tile(WorldMap map, int x, int y) {
      super(x, y);
      this.map = map;
   }

   /**
    * Each part row holds the sprite index at [1], the source x and y at [2] and [3], the width and
    * height at [4] and [5], the draw offset at [6] and [7], and flip flags at [8] and [9]. A null
    * bank, or -1 for the set or the frame, draws nothing.
    */
   public static void drawTiles(Graphics g, int x, int y, SpriteSheet bank, int setIndex, int frame) {
      if (bank != null && setIndex != -1 && frame != -1) {
         int[][] parts = bank.frames[setIndex].getFrames(frame);
         // Sets carrying flag 2 are drawn 60 pixels further right, one tile width on the grid used
         // by getScreenX.
         int shift = bank.frames[setIndex].hasFlag(2) ? 60 : 0;

         for(int n = 0; n < parts.length; ++n) {
            int[] part = parts[n];
            // Rows with a negative sprite index are markers such as -99 and are never drawn
            // themselves.
            if (part[1] >= 0) {
               // a part followed by a -99 marker, or a full-size floor part, is drawn
               boolean marked = n + 1 < parts.length && parts[n + 1][1] == -99;
               // An unmarked part is drawn only when its source size is exactly 60 by 29; a 60 by
               // 30 part is skipped.
               if (marked || part[4] == 60 && part[5] == 29) {
                  // The flip is part[8] plus twice part[9], so 1 and 1 give 3. It is reset after
                  // the draw so that the next part is not flipped.
                  int flip = part[8] * 1 + part[9] * 2;
                  if (flip != 0) {
                     g.setFlip(flip);
                  }

                  g.drawSprite(bank.sprites[part[1]], x + part[6] + shift, y + part[7], part[2], part[3], part[4], part[5]);
                  if (flip != 0) {
                     g.setFlip(0);
                  }
               }
            }
         }

      }
   }

   /**
    * Tells whether this tile's own occupant lets movement leave through side direction (0 to 3). A
    * tile with a graphic never allows it. Otherwise it returns false as soon as one blocking rule
    * matches, and true when none does. Directions map to facing bits 0→1, 1→2, 2→4 and 3→8, the
    * same bits that apply checks on the neighbour for the opposite side.
    */
   private boolean allowsDirection(int direction, Object occupant) {
      boolean allowed = false;
      if (!this.hasGraphic()) {
         if (occupant instanceof Overlay) {
            int facing = ((Overlay)occupant).facing;
            if (direction == 0 && (facing & 1) != 0 || direction == 2 && (facing & 4) != 0
                    || direction == 3 && (facing & 8) != 0 || direction == 1 && (facing & 2) != 0) {
               return allowed;
            }
         } else if (occupant instanceof Connector) {
            Connector link = (Connector)occupant;
            int linkState = link.state;
            // States 0 to 3 block the matching side; the corner states block two sides each: 4
            // blocks 0 and 3, 5 blocks 0 and 1, 6 blocks 1 and 2, and 7 blocks 2 and 3.
            if (linkState != -1 && (linkState == direction || (direction == 0 ? linkState == 4 || linkState == 5
                    : direction == 2 ? linkState == 6 || linkState == 7
                    : direction == 1 ? linkState == 5 || linkState == 6
                    : direction == 3 && (linkState == 4 || linkState == 7)))) {
               return allowed;
            }

            GuestTrait trait = link.resolveAs();
            if (trait != null) {
               if (trait.type == 3) {
                  // A type 3 trait closes exactly one side, the one getOffset derives from the
                  // style.
                  if (link.getOffset() == direction) {
                     return allowed;
                  }
               } else if (trait.type == 8) {
                  int style = link.style;
                  boolean flipped = link.asset.flip == 0;
                  boolean[] open = new boolean[]{false, false, false, false};
                  // When asset.flip is 0 the style is remapped with adjustIndex before use, the
                  // same remapping the Connector constructor and getOffset apply.
                  if (flipped) {
                     style = GuestTrait.adjustIndex(trait.type, style);
                  }

                  // diagonal styles open two neighbouring sides
                  if (style / 4 > 0) {
                     style -= 4;
                     // Style 5 becomes 1 and opens sides 1 and 0. Style 4 becomes 0 and opens side
                     // 0 and, through the modulo, side 3.
                     open[style] = true;
                     open[(style - 1 + open.length) % open.length] = true;
                     return open[direction];
                  }

                  // A straight style leaves only the side equal to the style open; the other three
                  // sides return false.
                  if (style != direction) {
                     return allowed;
                  }
               }
            }

            if (link.worker != null) {
               Equipment equipment = link.worker.getType();
               if (equipment != null) {
                  int type = equipment.type;
                  int mode = link.worker.mode;
                  // A fixture in mode 2 closes side 0 and one in mode 1 closes side 3, but only
                  // while the fixture has an equipment type.
                  if (mode == 2 && direction == 0 || mode == 1 && direction == 3) {
                     return allowed;
                  }
               }
            }
         }

         allowed = true;
      }

      return allowed;
   }

   @Override
   public void apply(TileMap tileMap) {
      if (this.slots.length != 0) {
         // Indexed [row][col], so the bounds check tests dy against the outer length and dx
         // against the row length.
         Tile[][] tiles = (Tile[][]) tileMap.getTiles();
         Object occupant = this.getOccupant();

         for(int i = 0; i < GameManager.neighborOffsets.length; ++i) {
            // Reset for every neighbour, so a cost from an earlier call never survives a later
            // change of occupant.
            this.slots[1][i] = -2;
            this.slots[0][i] = -2;

            int dx = this.getCol() + GameManager.neighborOffsets[i][0];
            int dy = this.getRow() + GameManager.neighborOffsets[i][1];
            if (dy >= 0 && tiles.length > dy && dx >= 0 && tiles[dy].length > dx) {
               Tile neighbor = tiles[dy][dx];
               if (neighbor != null && !neighbor.hasGraphic()) {
                  this.slots[1][i] = -1;
                  this.slots[0][i] = -1;
                  Object other = neighbor.getOccupant();
                  // An empty neighbour, or a side this tile's occupant closes, keeps the -1 value.
                  if (other == null || !this.allowsDirection(i, occupant)) {
                     continue;
                  }

                  boolean open;
                  int weight;
                  if (other instanceof Building2) {
                     Building2 building = (Building2)other;
                     // Entering a mode 0 building is open only from a building occupant of mode 0,
                     // 3 or 5. A connector without a base trait is first replaced by the ground
                     // building, and that replacement carries over to the remaining neighbours of
                     // this loop.
                     if (building.mode == 0) {
                        if (occupant instanceof Connector && ((Connector)occupant).resolveAltAs() == null) {
                           occupant = this.getUnitType();
                        }

                        if (occupant instanceof Building2) {
                           int mode = ((Building2)occupant).mode;
                           open = mode == 5 || mode == 0 || mode == 3;
                        } else {
                           open = false;
                        }
                        weight = 1;
                     } else if (building.mode == 1) {
                        // A mode 1 building with cap 0 or below costs weight 2 instead of 1.
                        if (building.cap <= 0) {
                           weight = 2;
                        } else {
                           weight = 1;
                        }

                        if (occupant instanceof Overlay) {
                           int sides = ((Overlay)occupant).sides;
                           // Sides set on this tile's overlay close entry into mode 1 buildings
                           // through the matching sides, using the bit of the same direction.
                           if (i == 2 && (sides & 4) != 0 || i == 3 && (sides & 8) != 0
                                   || i == 0 && (sides & 1) != 0 || i == 1 && (sides & 2) != 0) {
                              continue;
                           }
                        }

                        open = true;
                     } else if (building.mode == 2) {
                        // Mode 2 costs 21 and is open only from a mode 2 or mode 3 building
                        // occupant.
                        weight = 21;
                        if (occupant instanceof Building2) {
                           int mode = ((Building2)occupant).mode;
                           open = mode == 2 || mode == 3;
                        } else {
                           open = false;
                        }
                     } else if (building.mode == 3) {
                        open = true;
                        weight = 1;
                     } else if (building.mode == 5) {
                        open = true;
                        weight = 1;
                     } else if (building.mode == 6) {
                        // Mode 6 is always open but costs the highest weight, 51.
                        weight = 51;
                        open = true;
                     } else {
                        open = false;
                        weight = 1;
                     }
                  } else if (other instanceof Overlay) {
                     int facing = ((Overlay)other).facing;
                     // The neighbour's facing is tested on the side that points back at this tile:
                     // direction 0 checks bit 4, 1 checks 8, 2 checks 1 and 3 checks 2.
                     if (i == 0 && (facing & 4) != 0 || i == 1 && (facing & 8) != 0
                             || i == 2 && (facing & 1) != 0 || i == 3 && (facing & 2) != 0) {
                        continue;
                     }

                     open = true;
                     weight = 1;
                  } else if (other instanceof Connector) {
                     Connector link = (Connector)other;
                     GuestTrait trait = link.resolveAs();
                     int linkState = link.state;
                     // This mirrors allowsDirection for the opposite side. For example, entering
                     // through direction 0 is refused for the states that block that neighbour's
                     // side 2, which are 2, 6 and 7.
                     if (linkState != -1 && (i == 0 ? linkState == 2 || linkState == 6 || linkState == 7
                             : i == 2 ? linkState == 0 || linkState == 4 || linkState == 5
                             : i == 1 ? linkState == 3 || linkState == 4 || linkState == 7
                             : i == 3 && (linkState == 1 || linkState == 5 || linkState == 6))) {
                        continue;
                     }

                     if (trait != null) {
                        if (trait.type == 3) {
                           if (link.getOffset() == i) {
                              continue;
                           }

                           weight = 1;
                        } else if (trait.type == 8) {
                           // A type 8 trait costs 11, before the extra 10 that is added below when
                           // there is no base trait.
                           weight = 11;
                        } else {
                           weight = 1;
                        }
                     } else {
                        weight = 1;
                     }

                     if (link.worker != null) {
                        Equipment equipment = link.worker.getType();
                        if (equipment != null) {
                           int type = equipment.type;
                           int mode = link.worker.mode;
                           // Mirrors the fixture rule in allowsDirection: mode 2 closes entry
                           // through side 2, and mode 1 closes entry through side 1.
                           if (mode == 2 && i == 2 || mode == 1 && i == 1) {
                              continue;
                           }
                        }
                     }

                     if (link.resolveAltAs() == null) {
                        // For example, a type 8 connector with no base trait ends up with weight
                        // 21.
                        weight += 10;
                     }

                     open = true;
                  } else {
                     open = false;
                     weight = 1;
                  }

                  if (open) {
                     // With penaltyWeight 10 and a mode 2 neighbour, slots[0] gets 10 and slots[1]
                     // gets 210; both are cast to short.
                     this.slots[0][i] = (short)tileMap.penaltyWeight;
                     this.slots[1][i] = (short)(weight * tileMap.penaltyWeight);
                  }
               }
            }
         }

      }
   }

   /**
    * Puts building buildingId on the tile, which must be a valid index because it is not checked.
    * Any previous effect is released first. Mode 1 buildings get no GameUnit; every other mode
    * gets a new one built from the map argument, not from the map field.
    */
   public void setBuilding(WorldMap map, int buildingId, byte subType, int state) {
      Building2 building = manager.buildings2[buildingId];
      building.visible = 1;
      if (this.effect != null) {
         this.effect.release();
      }

      this.effect = null;
      this.mapIds[0] = buildingId;
      this.state = (byte)state;
      if (building.mode == 1) {
         this.effect = null;
      } else {
         this.effect = new GameUnit(map, this, buildingId, subType);
      }

   }

   /**
    * Reads the layout writeTo produces, in the same order. Each optional part follows a presence
    * byte where 0 means present. mapIds is replaced by a fresh array, and a restored effect is
    * linked back to this tile and appended to unitList.
    */
   public void readFrom(WorldMap worldMap, InputStream stream, Vector<GameUnit> unitList) throws IOException {
      mapIds = new int[2];
      mapIds[0] = Streams.readInt(stream);
      mapIds[1] = Streams.readInt(stream);
      variant = Streams.readInt(stream);
      tradeId = Streams.readInt(stream);
      level = Streams.readInt(stream);
      state = Streams.readByte(stream);
      unitId = Streams.readInt(stream);
      // Only the anchor tile of a multi-tile unit wrote the effect's state, so the other tiles of
      // its footprint come back without an effect from this call.
      if (Streams.readByte(stream) == 0) {
         effect = new GameUnit();
         effect.readState(stream);
         effect.tile = this;
         unitList.add(effect);
      }

      if (Streams.readByte(stream) == 0) {
         connector = new Connector();
         connector.readFrom(stream, this);
      }

      if (Streams.readByte(stream) == 0) {
         attachment = new Overlay();
         attachment.readFrom(stream);
      }

   }

   public void writeTo(OutputStream stream) throws IOException {
      Streams.writeInt(stream, this.mapIds[0]);
      Streams.writeInt(stream, this.mapIds[1]);
      Streams.writeInt(stream, this.variant);
      Streams.writeInt(stream, this.tradeId);
      Streams.writeInt(stream, this.level);
      Streams.writeByte(stream, this.state);
      Streams.writeInt(stream, this.unitId);
      // Only the anchor writes the effect, so a unit spanning several tiles is saved once;
      // readFrom relies on that presence byte.
      Streams.writeByte(stream, this.isAnchor() ? (byte) 0 : (byte) 1);
      if (this.isAnchor()) {
         this.effect.writeState(stream);
      }

      Streams.writeByte(stream, this.connector != null ? (byte) 0 : (byte) 1);
      if (this.connector != null) {
         this.connector.writeTo(stream);
      }

      Streams.writeByte(stream, this.attachment == null ? (byte) 1 : (byte) 0);
      if (this.attachment != null) {
         this.attachment.writeTo(stream);
      }

   }

   /**
    * Reads five values from the code string in the order mapIds[0], mapIds[1], tradeId, level and
    * state; variant and unitId are left as they were. A valid building that reports isFlagged also
    * gets a new GameUnit.
    */
   public void loadFromCode(String code) {
      DataReader reader = new DataReader(code);
      this.mapIds[0] = reader.readInt();
      this.mapIds[1] = reader.readInt();
      this.tradeId = reader.readInt();
      this.level = reader.readInt();
      this.state = reader.readByte();
      if (MathUtil.isValidIndex(manager.buildings2, this.mapIds[0]) && manager.buildings2[this.mapIds[0]].isFlagged()) {
         this.effect = new GameUnit(this, this.mapIds[0], (byte)1);
      }

   }

   /**
    * Drawing is offset by the tile's isometric position. A building with a graphic uses
    * buildingSprites at frameIndex; otherwise the building draws itself indexed by state.
    */
   public void draw(Graphics g, int x, int y) {
      Object occupant = this.getOccupant();
      x += this.getScreenX();
      y += this.getScreenY();
      if (occupant instanceof Building2) {
         if (this.graphicId != -1) {
            manager.buildingSprites.drawFrame(g, x, y, this.graphicId, this.frameIndex);
         } else {
            ((Building2)occupant).drawIndexed(g, x, y, this.state);
         }
      } else if (occupant instanceof Connector) {
         ((Connector)occupant).draw(g, x, y);
      } else if (occupant instanceof Overlay) {
         ((Overlay)occupant).draw(g, x, y);
      }

   }

   /**
    * True only for a tile with no graphic, no effect and no active item whose occupant is a mode 1
    * building. With checkPassable true, passable must also be non-zero. An attachment or connector
    * makes the occupant something other than a building, so the result is false.
    */
   public boolean canHoldUnit(boolean checkPassable) {
      boolean result = false;
      if (!checkPassable || this.passable != 0) {
         if (this.graphicId == -1 && this.effect == null && this.getItem() == null) {
            Object occupant = this.getOccupant();
            if (occupant instanceof Building2) {
               result = ((Building2)occupant).mode == 1;
            }

            return result;
         }
      }

      return result;
   }

   /**
    * Draws the tile's selected look by occupant type. For buildings it draws nothing when the
    * effect is anchored on another tile. Without a graphic, it first draws ground tiles from
    * unitId's building, or from building 0 when unitId is out of range, and then the building
    * itself with state and variant.
    */
   public void drawSelected(Graphics g, int x, int y) {
      Object occupant = this.getOccupant();
      x += this.getScreenX();
      y += this.getScreenY();
      if (occupant instanceof Building2) {
         if (this.effect == null || this.effect.tile == this) {
            if (this.graphicId != -1) {
               manager.buildingSprites.drawFrame(g, x, y, this.graphicId, this.frameIndex, 0);
            } else {
               Building2 building = (Building2)occupant;
               // Ground is drawn under typeId 0 buildings, and under any building when an effect
               // is present without an active item.
               if (building.typeId == 0 || this.getItem() == null && this.effect != null) {
                  if (MathUtil.isValidIndex(manager.buildings2, this.unitId)) {
                     drawTiles(g, x, y, manager.tileSprites, manager.buildings2[this.unitId].slotA, 0);
                  } else {
                     drawTiles(g, x, y, manager.tileSprites, manager.buildings2[0].slotA, 0);
                  }
               }

               if (building.typeId != 0) {
                  building.drawByte(g, x, y, this.state, this.variant);
               }
            }
         }
      } else if (occupant instanceof Connector) {
         Connector link = (Connector)occupant;
         GuestTrait trait = link.resolveAltAs();
         link.resolveAs();
         // With no base trait the ground building is drawn instead, if mapIds[0] is a valid index.
         if (trait == null) {
            if (MathUtil.isValidIndex(manager.buildings2, this.mapIds[0])) {
               manager.buildings2[this.mapIds[0]].drawByte(g, x, y, this.state, this.variant);
            }
         } else {
            GuestTrait.drawTileMirrored(g, x, y, 0, trait.type, link.asset.slotMap, false);
         }

         if (link.worker != null && link.worker.getType() == null) {
            // A worker whose equipment id does not resolve shows icon 15 over the tile.
            manager.report.drawIcon(g, x, y, 15);
         }
      } else if (occupant instanceof Overlay) {
         manager.unitSprites.drawFrame(g, x, y, manager.guestTraits[GuestTrait.zeroTypeId].getCategory(), 0, 0);
      }

   }

   /**
    * Tiles sit on an isometric grid 60 wide and 30 tall; column 3 and row 1 give x 60 and y 60.
    */
   @Override
   public int getScreenX() {
      return this.getCol() * 30 - this.getRow() * 30;
   }

   @Override
   public int getScreenY() {
      return this.getRow() * 15 + this.getCol() * 15;
   }

   @Override
   public int getDuration() {
      return 0;
   }

   @Override
   public int[] getScreenBounds() {
      // Returns the inherited scratch array as x, y, width and height, so callers must copy it
      // before another call. Connectors reach 29 pixels above the tile and are 58 tall. Buildings
      // with a graphic use the frame's offsets, other buildings cover 120 by 58, and everything
      // else covers the 60 by 29 tile diamond.
      Object occupant = this.getOccupant();
      scratch[0] = this.getScreenX();
      scratch[1] = this.getScreenY();
      scratch[2] = 60;
      scratch[3] = 29;
      if (occupant instanceof Connector) {
         scratch[0] = this.getScreenX();
         scratch[1] = this.getScreenY() - 29;
         scratch[2] = 60;
         scratch[3] = 58;
         return scratch;
      }

      if (occupant instanceof Building2) {
         if (this.graphicId != -1) {
            short[] offsets = manager.buildingSprites.frames[this.graphicId].getOffsets(this.frameIndex);
            scratch[0] = offsets[0] + this.getScreenX();
            scratch[1] = offsets[1] + this.getScreenY();
            scratch[2] = offsets[2];
            scratch[3] = offsets[3];
         } else {
            scratch[0] = this.getScreenX();
            scratch[1] = this.getScreenY() - 29;
            scratch[2] = 120;
            scratch[3] = 58;
         }
      } else {
         scratch[0] = this.getScreenX();
         scratch[1] = this.getScreenY();
         scratch[2] = 60;
         scratch[3] = 29;
      }

      return scratch;
   }

   @Override
   public boolean isReady() {
      return true;
   }

   public boolean hasGraphic() {
      return this.graphicId != -1;
   }

   /**
    * Precedence is: the mapIds[1] building when an active item exists and the id is valid, then
    * the attachment, then the connector, then the effect's unit info, then the mapIds[0] building,
    * otherwise null. For example, a tile holding a connector and building id 3 returns the
    * connector.
    */
   public Object getOccupant() {
      return this.getItem() != null && MathUtil.isValidIndex(manager.buildings2, this.mapIds[1])
              ? manager.buildings2[this.mapIds[1]]
              : (this.attachment != null
              ? this.attachment
              : (this.connector != null
              ? this.connector
              : (this.effect instanceof GameUnit
              ? this.effect.getUnitInfo()
              : (MathUtil.isValidIndex(manager.buildings2, this.mapIds[0]) ? manager.buildings2[this.mapIds[0]] : null))));
   }

   public Building2 getUnitType() {
      return MathUtil.isValidIndex(manager.buildings2, this.mapIds[0]) ? manager.buildings2[this.mapIds[0]] : null;
   }

   public ToggleSetting getItem() {
      // Both a valid index and flag 1 are needed; any other flag value makes the tile behave as
      // having no item.
      return MathUtil.isValidIndex(manager.toggles, this.tradeId) && manager.toggles[this.tradeId].flag == 1
              ? manager.toggles[this.tradeId]
              : null;
   }

   public boolean isAnchor() {
      // The anchor is the tile in the last row and last column of the effect's footprint; in a 2
      // by 3 footprint it is footprint[1][2]. Every footprint row must be non-empty.
      return this.effect != null && this.effect.footprint[this.effect.footprint.length - 1][this.effect.footprint[0].length - 1] == this;
   }

   public boolean isWaterTile() {
      int buildingId = this.mapIds[0];
      if (this.effect != null) {
         // The effect's unitIndex takes over from mapIds[0] whenever an effect is present; the
         // check passes for building mode 5.
         buildingId = this.effect.unitIndex;
      }

      return MathUtil.isValidIndex(manager.buildings2, buildingId) && manager.buildings2[buildingId].mode == 5;
   }

   public boolean isEmpty() {
      return this.canHoldUnit(true);
   }

   public boolean isMovable() {
      boolean result = false;
      // True only for a tile with no graphic and no active item whose ground building has mode 1
      // or 6.
      if (this.graphicId == -1 && this.getItem() == null) {
         Building2 building = this.getUnitType();
         result = building != null && (building.mode == 1 || building.mode == 6);
      }

      return result;
   }

   public boolean isBlocked() {
      boolean result = true;
      if (this.getItem() != null) {
         result = false;
      } else if (this.unitId == -1 && this.effect == null && (this.connector == null || this.connector.asset == null || this.connector.asset.extra != null)) {
         result = false;
      }

      return result;
   }

   public int[] getCenter() {
      // Returns the shared scratchPoint. Column 3 and row 1 give 90 and 75, the centre of the 60
      // by 30 cell.
      scratchPoint[0] = this.getScreenX() + 30;
      scratchPoint[1] = this.getScreenY() + 15;
      return scratchPoint;
   }

   public void reset() {
      if (this.effect != null) {
         this.effect.release();
      }

      this.effect = null;
      // Resets mapIds[0] to 0, which names building 0, not to -1 for none.
      this.mapIds[0] = 0;
      this.variant = 0;
      this.state = 1;
   }

   /**
    * The bit masks sides, edges and facing use 1, 2, 4 and 8 for directions 0 to 3, as listed in
    * SIDE_BITS. facing is tested by allowsDirection and by apply, sides by apply for mode 1
    * neighbours, and edges and sides choose which parts draw shows.
    */
   public static class Overlay {
      public static final int[] SIDE_BITS = {1, 2, 4, 8};
      public int sides;
      public int edges;
      public int facing;
      public int kind;
      public Board asset;

      public Overlay() {
      }

      public Overlay(int x, int y, int value, Board asset) {
         this.asset = asset;
      }

      public void readFrom(InputStream stream) {
      }

      public void writeTo(OutputStream stream) {
      }

      public void draw(Graphics g, int x, int y) {
         // Uses frame 0 of the unitSprites set given by the category of the guest trait at
         // zeroTypeId, the same frame drawSelected shows for overlays.
         int[][] parts = manager.unitSprites.frames[manager.guestTraits[GuestTrait.zeroTypeId].getCategory()].getFrames(0);
         Image[] sprites = manager.unitSprites.sprites;
         for (int n = 0; n < parts.length; n++) {
            int[] part = parts[n];
            if (part[1] >= 0) {
               boolean base = false;
               boolean edge = false;
               boolean side = false;
               // part 0 is the base, parts 1-4 follow the edge bits, parts 5-8 the side bits
               if (n == 0) {
                  base = true;
               } else if (n == 1 && (edges & 1) != 0) {
                  edge = true;
               } else if (n == 2 && (edges & 2) != 0) {
                  edge = true;
               } else if (n == 3 && (edges & 4) != 0) {
                  edge = true;
               } else if (n == 4 && (edges & 8) != 0) {
                  edge = true;
               } else if (n == 5 && (sides & 1) != 0) {
                  side = true;
               } else if (n == 6 && (sides & 2) != 0) {
                  side = true;
               } else if (n == 7 && (sides & 4) != 0) {
                  side = true;
               } else if (n == 8 && (sides & 8) != 0) {
                  side = true;
               }

               // For example, edges 5 and sides 0 draw the base part and parts 1 and 3 only.
               if (base || edge || side) {
                  g.drawSprite(sprites[part[1]], part[6] + x, part[7] + y, part[2], part[3], part[4], part[5]);
               }
            }
         }
      }
   }

   /**
    * Links a tile to guest traits. kind resolves through resolveAs and baseKind through
    * resolveAltAs, both via slotFor and asset.slotMap. state -1 means no side is closed by state.
    * For kind 8 it holds the outlets built from the sprite frame.
    */
   public static class Connector {
      public int baseKind = -1;
      public int style = 0;
      public int state = -1;
      public Fixture worker = null;
      public Vector<Outlet> outlets = new Vector<>();
      public Tile tile;
      public int kind;
      public Board asset;

      public Connector() {
      }

      /**
       * Copies the placement's front type, back type and variant. For kind 8 it builds one Outlet
       * per part with sprite id 1 in frame direction of unitSprites set 6, where direction is the
       * style remapped by adjustIndex when asset.flip is 0. Path data then comes from the -400
       * marker parts.
       */
      public Connector(Tile tile, LevelCatalog.Cell placement, Board asset, boolean flag) {
         this.tile = tile;
         baseKind = placement.backType;
         kind = placement.frontType;
         style = placement.variant;
         this.asset = asset;
         outlets = new Vector<>();
         if (kind == 8) {
            int direction = style;
            if (this.asset.flip == 0) {
               direction = GuestTrait.adjustIndex(8, direction);
            }

            int[][] parts = manager.unitSprites.frames[6].getFrames(direction);
            for (int i = 0; i < parts.length; i++) {
               int[] part = parts[i];
               if (part[1] == 1) {
                  // The outlet sits at the bottom centre of its part in screen space. A part at
                  // offset x 10 and width 20 gives centerX 20, and y adds the part's offset y and
                  // height to the tile's screen y.
                  int centerX = part[6] + part[4] / 2;
                  int x = tile.getScreenX() + centerX;
                  int top = part[7];
                  int y = part[5] + top + tile.getScreenY();
                  int outletDirection = 0;
                  // Straight directions point outward to the opposite side: 0→2, 1→3, 2→0 and 3→1.
                  // Diagonal directions 4 to 7 pick a side by part index, and any unmatched part
                  // keeps direction 0.
                  if (direction == 0) {
                     outletDirection = 2;
                  } else if (direction == 1) {
                     outletDirection = 3;
                  } else if (direction == 2) {
                     outletDirection = 0;
                  } else if (direction == 3) {
                     outletDirection = 1;
                  } else if (direction == 4) {
                     if (i == 0) {
                        outletDirection = 2;
                     }
                     if (i == 1) {
                        outletDirection = 1;
                     }
                  } else if (direction == 5) {
                     if (i == 0) {
                        outletDirection = 2;
                     }
                     if (i == 3) {
                        outletDirection = 3;
                     }
                  } else if (direction == 6) {
                     if (i == 2) {
                        outletDirection = 3;
                     }
                     if (i == 3) {
                        outletDirection = 0;
                     }
                  } else if (direction == 7) {
                     if (i == 0) {
                        outletDirection = 1;
                     }
                     if (i == 3) {
                        outletDirection = 0;
                     }
                  }

                  outlets.add(new Outlet(i, tile, x, y, outletDirection));
               }
            }

            // parts marked -400 describe the path of the outlet they point at
            for (int i = 0; i < parts.length; i++) {
               int[] part = parts[i];
               if (part[1] == -400) {
                  int index = part[2];
                  for (int n = 0; n < outlets.size(); n++) {
                     Outlet outlet = outlets.elementAt(n);
                     if (outlet.index == index) {
                        // The path holds six values: 0, -1, the marker's x and y offsets, the next
                        // part's y offset, and -1. A -400 marker must therefore never be the last
                        // part, since parts[i + 1] is read.
                        outlet.path = new int[6];
                        outlet.path[0] = 0;
                        outlet.path[1] = -1;
                        outlet.path[2] = part[6];
                        outlet.path[3] = part[7];
                        outlet.path[4] = parts[i + 1][7];
                        outlet.path[5] = -1;
                     }
                  }
               }
            }
         }
      }

      /**
       * Kinds 4 to 8 are routed through the asset's slotMap: 5→[0], 4→[1], 6→[2], 8→[3] and 7→[4].
       * Kinds 1 to 3 map to themselves, kind 0 gives slot 0, and any other kind gives -1, which
       * the resolvers turn into null. For example, kind 8 with slotMap[3] equal to 6 resolves
       * guestTraits[6].
       */
      private static int slotFor(int kind, int[] slotMap) {
         int slot = 0;
         if (kind == 5) {
            slot = slotMap[0];
         } else if (kind == 4) {
            slot = slotMap[1];
         } else if (kind == 6) {
            slot = slotMap[2];
         } else if (kind == 8) {
            slot = slotMap[3];
         } else if (kind == 7) {
            slot = slotMap[4];
         } else if (kind != 0) {
            slot = kind == 1 ? 1 : kind == 2 ? 2 : kind == 3 ? 3 : -1;
         }

         return slot;
      }

      public GuestTrait resolveAs() {
         int slot = slotFor(kind, asset.slotMap);
         return slot == -1 ? null : manager.guestTraits[slot];
      }

      /**
       * Reads in writeTo's order: baseKind, kind, style, state, an optional worker after a
       * presence byte, then a counted list of outlets. asset is not part of the stream.
       */
      public void readFrom(InputStream stream, Tile tile) throws IOException {
         this.tile = tile;
         baseKind = Streams.readInt(stream);
         kind = Streams.readInt(stream);
         style = Streams.readInt(stream);
         state = Streams.readInt(stream);
         worker = null;
         if (Streams.readByte(stream) == 0) {
            worker = new Fixture();
            worker.readFrom(stream, tile);
         }

         outlets = new Vector<>();
         int count = Streams.readInt(stream);
         for (int i = 0; i < count; i++) {
            Outlet outlet = new Outlet();
            outlet.readFrom(stream, tile);
            outlets.add(outlet);
         }
      }

      /**
       * The worker's presence byte is 0 when present, matching the check in readFrom.
       */
      public void writeTo(OutputStream stream) throws IOException {
         Streams.writeInt(stream, baseKind);
         Streams.writeInt(stream, kind);
         Streams.writeInt(stream, style);
         Streams.writeInt(stream, state);
         Streams.writeByte(stream, worker != null ? (byte) 0 : (byte) 1);
         if (worker != null) {
            worker.writeTo(stream);
         }

         Streams.writeInt(stream, outlets.size());
         for (int i = 0; i < outlets.size(); i++) {
            outlets.elementAt(i).writeTo(stream);
         }
      }

      public void draw(Graphics g, int x, int y) {
      }

      public GuestTrait resolveAltAs() {
         int slot = slotFor(baseKind, asset.slotMap);
         return slot == -1 ? null : manager.guestTraits[slot];
      }

      /**
       * Non-zero only for a type 3 trait: the style, remapped when asset.flip is 0, is halved, so
       * style 5 gives side 2 and style 1 gives side 0.
       */
      public int getOffset() {
         int offset = 0;
         GuestTrait trait = resolveAs();
         if (trait != null) {
            boolean flipped = asset.flip == 0;
            int direction = style;
            if (trait.type == 3) {
               offset = (flipped ? GuestTrait.adjustIndex(trait.type, direction) : direction) / 2;
            }
         }

         return offset;
      }
   }

   public static class Outlet {
      /**
       * Bounce heights for a six-frame cycle: rest, four raised frames, then rest.
       */
      private static final int[] BOUNCE = {0, 1, 1, 1, 1, 0};
      /**
       * -1 means the outlet is free, as isFree reports.
       */
      public int target = -1;
      public int[] path = null;
      public int index;
      public Tile tile;
      public int x;
      public int y;
      public int direction;
      public int frame;
      public int offsetX;
      public int offsetY;

      public Outlet() {
      }

      public Outlet(int index, Tile tile, int x, int y, int direction) {
         this.index = index;
         this.tile = tile;
         this.x = x;
         this.y = y;
         this.direction = direction;
         frame = 0;
         offsetX = 0;
         offsetY = 0;
         target = -1;
      }

      public void readFrom(InputStream stream, Tile tile) throws IOException {
         this.tile = tile;
         index = Streams.readInt(stream);
         x = Streams.readInt(stream);
         y = Streams.readInt(stream);
         direction = Streams.readInt(stream);
         frame = Streams.readInt(stream);
         offsetX = Streams.readInt(stream);
         offsetY = Streams.readInt(stream);
         target = Streams.readInt(stream);
         path = MathUtil.readIntArray(stream);
      }

      public void writeTo(OutputStream stream) throws IOException {
         Streams.writeInt(stream, index);
         Streams.writeInt(stream, x);
         Streams.writeInt(stream, y);
         Streams.writeInt(stream, direction);
         Streams.writeInt(stream, frame);
         Streams.writeInt(stream, offsetX);
         Streams.writeInt(stream, offsetY);
         Streams.writeInt(stream, target);
         MathUtil.writeIntArray(stream, path);
      }

      public boolean isFree() {
         return target == -1;
      }

      // moves one bounce step; returns 0 on the way up, 1 on the way down, 2 when the cycle ends
      public int advance() {
         // Directions 0 and 3 keep stepY -1; direction 0 moves x by +1 and direction 3 by -1.
         int stepY = -1;
         int stepX;
         if (direction == 0) {
            stepX = 1;
         } else if (direction == 2) {
            stepX = -1;
            stepY = 1;
         } else if (direction == 1) {
            stepY = 1;
            stepX = 1;
         } else if (direction == 3) {
            stepX = -1;
         } else {
            stepY = 1;
            stepX = 1;
         }

         // The offset points against the step and doubles the x part. For direction 0 at frame 1
         // it gives offsetX -2 and offsetY 1.
         offsetX = -stepX * (BOUNCE[frame] * 2);
         offsetY = -stepY * BOUNCE[frame];
         // Over one cycle starting at frame 0, six calls return 0, 0, 0, 1, 1 and then 2, the last
         // as frame wraps from 5 back to 0.
         int result = BOUNCE.length / 2 > frame ? 0 : 1;
         frame = (frame + 1) % BOUNCE.length;
         return frame == 0 ? 2 : result;
      }
   }

   /**
    * Equipment placed on a connector. equipmentId indexes manager.equipment, mode picks the sprite
    * set, seats hold soldiers, and unitCode ties the fixture to a Staff whose baseTick matches it
    * in the connector asset's staffList. Because of that lookup, the tile must have a connector
    * with an asset before any method that calls findUnit, including the constructor through
    * rebuild.
    */
   public static class Fixture {
      public int spriteId = -1;
      public int animFrame = 0;
      public byte paused = 1;
      public Vector<Seat> seats = new Vector<>();
      public int unitCode = -1;
      public int counter = 0;
      public int stock = 0;
      public Tile tile;
      public int equipmentId;
      public int mode;

      public Fixture() {
      }

      public Fixture(int equipmentId, int mode, Tile tile) {
         this.tile = tile;
         this.equipmentId = equipmentId;
         this.mode = mode;
         rebuild();
      }

      /**
       * Recreates seats from frame 0 of the equipment sprite set. Every part after the first with
       * a sprite id from 0 to 399, or exactly 404 or 405, gets a seat; type 3 equipment gets none.
       * An equipment id out of range leaves no seats and spriteId -1.
       */
      private void rebuild() {
         // clear must run while the old seats still exist, so that their occupants are sent away
         // before the list is dropped.
         clear();
         if (seats != null) {
            seats.removeAllElements();
         }

         seats = new Vector<>();
         spriteId = -1;
         animFrame = 0;
         paused = 1;
         this.counter = 0;
         if (MathUtil.isValidIndex(manager.equipment, equipmentId)) {
            Equipment equipment = manager.equipment[equipmentId];
            // Mode 2 takes the sprite set from slotIndex, and any other mode takes it from height.
            spriteId = mode == 2 ? equipment.slotIndex : equipment.height;
            int[][] parts = manager.equipmentSprites.frames[spriteId].getFrames(0);
            if (equipment.type != 3) {
               for (int i = 0; i < parts.length; i++) {
                  int partId = parts[i][1];
                  if (i != 0 && partId >= 0 && (400 > partId || partId == 404 || partId == 405)) {
                     Seat seat = new Seat(this);
                     seat.spriteId = -1;
                     // Seat sprites by type: type 1 uses 3, type 0 uses 0, 1 or 2 for part ids 50,
                     // 51 and 52 (0 otherwise), type 2 uses 4, and other types use -1.
                     if (equipment.type == 1) {
                        seat.spriteId = 3;
                     }
                     if (equipment.type == 0) {
                        seat.spriteId = 0;
                        if (partId == 50) {
                           seat.spriteId = 0;
                        }
                        if (partId == 51) {
                           seat.spriteId = 1;
                        }
                        if (partId == 52) {
                           seat.spriteId = 2;
                        }
                     }
                     if (equipment.type == 2) {
                        seat.spriteId = 4;
                     }

                     seats.add(seat);
                  }
               }
            }
         }
      }

      public Equipment getType() {
         return MathUtil.isValidIndex(manager.equipment, equipmentId) ? manager.equipment[equipmentId] : null;
      }

      public void setType(int equipmentId) {
         this.equipmentId = equipmentId;
         rebuild();
      }

      /**
       * Null detaches the staff. A new unit is taken only when findUnit finds none, and because
       * findUnit clears a stale code, a code that no longer matches can be replaced.
       */
      public void assignUnit(Staff unit) {
         if (unit == null) {
            unitCode = -1;
         } else if (findUnit() == null) {
            unitCode = unit.baseTick;
         }
      }

      /**
       * Seats the soldier in the first empty seat of type 1 equipment. The seat limit is calcHp
       * minus a fifth of capacity 0, reduced by the skill 3 bonus percentage, with a floor of 1,
       * and forced to 1 in special mode. For example, calcHp 50 and capacity 100 give 30, and a
       * bonus of 10 gives 27.
       */
      public void assignSoldier(Unit2 soldier, Staff unit) {
         if (hasFreeSeat()) {
            for (int i = 0; i < seats.size(); i++) {
               Seat seat = seats.elementAt(i);
               if (seat.occupant == null) {
                  seat.phase = 0;
                  seat.occupant = soldier;
                  seat.timer = 0;
                  int time = seat.occupant.calcHp(getType()) - unit.getCapacity(0) / 5;
                  if (unit.layout != null) {
                     time -= unit.layout.getSkillBonus(3) * time / 100;
                  }

                  int limit = time < 1 ? 1 : time;
                  seat.limit = unit.board != null && unit.board.isSpecialMode() ? 1 : limit;
                  return;
               }
            }
         }
      }

      /**
       * Seats come back with occupant null and only their saved index; Seat.relink must run once
       * manager.staffLists[1] holds the loaded staff.
       */
      public void readFrom(InputStream stream, Tile tile) throws IOException {
         this.tile = tile;
         equipmentId = Streams.readInt(stream);
         spriteId = Streams.readInt(stream);
         animFrame = Streams.readInt(stream);
         mode = Streams.readInt(stream);
         paused = Streams.readByte(stream);
         int count = Streams.readInt(stream);
         seats = new Vector<>();
         for (int i = 0; i < count; i++) {
            Seat seat = new Seat(this);
            seat.readFrom(stream, this);
            seats.add(seat);
         }

         unitCode = Streams.readInt(stream);
         this.counter = Streams.readInt(stream);
      }

      public void writeTo(OutputStream stream) throws IOException {
         Streams.writeInt(stream, equipmentId);
         Streams.writeInt(stream, spriteId);
         Streams.writeInt(stream, animFrame);
         Streams.writeInt(stream, mode);
         Streams.writeByte(stream, paused);
         Streams.writeInt(stream, seats.size());
         for (int i = 0; i < seats.size(); i++) {
            seats.elementAt(i).writeTo(stream);
         }

         Streams.writeInt(stream, unitCode);
         Streams.writeInt(stream, this.counter);
      }

      public int getValue() {
         Equipment equipment = getType();
         return equipment != null ? equipment.quantity : -1;
      }

      public int getEquipmentType() {
         Equipment equipment = getType();
         return equipment != null ? equipment.type : -1;
      }

      public void update() {
         Equipment equipment = getType();
         if (equipment != null) {
            // The animation runs only for layer (motion) 0 while paused is 0.
            if (equipment.layer == 0 && paused == 0) {
               // Wraps at the sprite set's frame count.
               animFrame = (animFrame + 1) % manager.equipmentSprites.frames[spriteId].getFrameCount();
            }

            for (int i = 0; i < seats.size(); i++) {
               seats.elementAt(i).tick();
            }
         }
      }

      /**
       * Aborts the tasks of the linked staff and makes the owner of each seated occupant leave,
       * emptying every seat.
       */
      public void clear() {
         Staff unit = findUnit();
         if (unit != null) {
            unit.abortTasks();
         }

         for (int i = 0; i < seats.size(); i++) {
            Seat seat = seats.elementAt(i);
            if (seat.occupant != null) {
               seat.occupant.owner.leave();
               seat.occupant = null;
            }
         }
      }

      public boolean isVacant() {
         return getType() != null && findUnit() == null;
      }

      /**
       * Looks up the staff whose baseTick equals unitCode. When none matches, unitCode is reset to
       * -1 as a side effect, so a stale assignment is dropped on first lookup.
       */
      public Staff findUnit() {
         Vector<Staff> units = tile.connector.asset.staffList;
         Staff unit;
         for (int i = 0; i < units.size(); i++) {
            unit = units.elementAt(i);
            if (unit.baseTick == unitCode) {
               return unit;
            }
         }

         unitCode = -1;
         unit = null;
         return unit;
      }

      public boolean hasFreeSeat() {
         // Only type 1 equipment reports free seats; other types return false even when seats are
         // empty.
         return getEquipmentType() == 1 ? countFreeSeats() > 0 : false;
      }

      public int countFreeSeats() {
         int count = 0;
         for (int i = 0; i < seats.size(); i++) {
            if (seats.elementAt(i).occupant == null) {
               count++;
            }
         }

         return count;
      }

      /**
       * A seat on a fixture. For type 1 equipment, phase 0 counts timer up to limit and phase 1
       * follows. savedIndex is the occupant's owner's position in manager.staffLists[1] as read
       * from the stream.
       */
      public static class Seat {
         public int frame;
         public int spriteId;
         public int phase;
         public int timer;
         public Unit2 occupant = null;
         public int mark = -1;
         private int savedIndex = -1;
         public Fixture owner;
         public int limit;

         public Seat(Fixture owner) {
            this.owner = owner;
            Equipment equipment = this.owner.getType();
            if (equipment != null) {
               // Type 0 equipment starts with heatLevel as the limit; other types keep 0 until
               // assignSoldier or readFrom sets it.
               if (equipment.type == 0) {
                  limit = equipment.heatLevel;
               } else if (equipment.type == 1) {
               }
            }
         }

         /**
          * Reads the owner's equipment without a null check, so it relies on the caller, as
          * Fixture.update does, having confirmed the equipment exists.
          */
         public void tick() {
            Equipment equipment = owner.getType();
            if (equipment.type == 0) {
               frame = (frame + 1) % manager.equipmentSprites.frames[spriteId].getFrameCount();
            } else if (equipment.type == 1) {
               if (occupant == null) {
                  frame = 0;
                  phase = 0;
               } else {
                  // Taking the remainder by Integer.MAX_VALUE keeps the counter from overflowing;
                  // it drops to 0 instead.
                  frame = (frame + 1) % Integer.MAX_VALUE;
                  if (phase == 0) {
                     timer++;
                     // With limit 27, phase 1 starts on the 27th tick after seating, and the
                     // occupant's rank becomes 2.
                     if (limit <= timer) {
                        timer = 0;
                        phase = 1;
                        occupant.rank = 2;
                     }
                  } else if (phase == 1) {
                     timer = (timer + 1) % Integer.MAX_VALUE;
                  }
               }
            }
         }

         public void readFrom(InputStream stream, Fixture owner) throws IOException {
            this.owner = owner;
            frame = Streams.readInt(stream);
            spriteId = Streams.readInt(stream);
            phase = Streams.readInt(stream);
            timer = Streams.readInt(stream);
            limit = Streams.readInt(stream);
            savedIndex = Streams.readInt(stream);
            mark = Streams.readInt(stream);
         }

         public void writeTo(OutputStream stream) throws IOException {
            Streams.writeInt(stream, frame);
            Streams.writeInt(stream, spriteId);
            Streams.writeInt(stream, phase);
            Streams.writeInt(stream, timer);
            Streams.writeInt(stream, limit);
            // Stores the occupant's owner as its index in staffLists[1]; indexOf gives -1 when
            // that value is not in the list, and relink skips -1.
            Streams.writeInt(stream, manager.staffLists[1].indexOf(occupant != null ? occupant.owner : null));
            Streams.writeInt(stream, mark);
         }

         public void draw(Graphics g, int x, int y) {
            Equipment equipment = owner.getType();
            if (equipment != null) {
               if (equipment.type == 0) {
                  int[][] parts = manager.equipmentSprites.frames[spriteId].getFrames(frame);
                  Image[] sprites = manager.equipmentSprites.sprites;
                  int gauge = -1;
                  // The gauge fills from the time spent: a percentOf result of 60 gives step 3 and
                  // gauge 1, and 80 or more gives gauge 0. Below 20, or with timer 0, parts 1 and
                  // 2 are hidden.
                  int step = MathUtil.percentOf((long) timer, (long) limit) / 20;
                  if (4 <= step) {
                     gauge = 0;
                  } else if (3 <= step) {
                     gauge = 1;
                  } else if (2 <= step) {
                     gauge = 2;
                  } else if (1 <= step) {
                     gauge = 3;
                  }

                  if (timer == 0) {
                     gauge = -1;
                  }

                  for (int n = 0; n < parts.length; n++) {
                     int[] part = parts[n];
                     if (part[1] >= 0) {
                        int srcX = part[2];
                        int srcY = part[3];
                        if (n == 1) {
                           if (gauge == -1) {
                              continue;
                           }

                           // Part 1 takes its source row from the gauge, one part height per gauge
                           // step.
                           srcY = part[5] * gauge;
                        } else if (n == 2 && gauge == -1) {
                           continue;
                        }

                        g.drawSprite(sprites[part[1]], part[6] + x, part[7] + y, srcX, srcY, part[4], part[5]);
                     }
                  }
               } else if (equipment.type == 1) {
                  if (occupant != null) {
                     // The frame alternates every 8 ticks between 0 and 1, and in phase 1 the
                     // blink adds 1 or 2. For example, frame 9 and timer 8 in phase 1 give index 1
                     // + 2 = 3.
                     int blink = phase == 1 ? timer / 8 % 2 + 1 : 0;
                     manager.equipmentSprites.drawFrame(g, x, y, spriteId, frame / 8 % 2 + blink);
                  }
               } else if (equipment.type == 2 && phase != 2 && (phase == 1 || occupant != null)) {
                  int iconId = owner.tile.connector.asset.getTheme().iconId;
                  Image icon = manager.iconSprites.sprites[iconId];
                  int[] base = manager.equipmentSprites.frames[spriteId].getPart(0, 0);
                  int baseX = base[6];
                  int baseY = base[7];
                  int baseSrcX = base[2];
                  int baseWidth = base[4];
                  // The icon column comes from the base part's source x divided by how many base
                  // widths fit in the icon image.
                  int column = baseSrcX / (icon.getWidth() / baseWidth);
                  int[][] parts = manager.iconSprites.frames[3].getFrames(column);
                  for (int n = 0; n < parts.length; n++) {
                     int[] part = parts[n];
                     if (part[1] >= 0) {
                        int spriteIndex = -1;
                        int srcX = part[2];
                        int srcY = part[3];
                        int width = part[4];
                        int height = part[5];
                        if (n == 0) {
                           spriteIndex = iconId;
                        } else if (n == 1 && occupant == null) {
                           // An empty seat shows part 1, using mark as its column when mark is
                           // set; an occupied seat shows part 2 in the column given by the
                           // occupant's attack power.
                           spriteIndex = part[1];
                           if (mark != -1) {
                              srcX = width * mark;
                           }
                        } else if (n == 2 && occupant != null) {
                           spriteIndex = part[1];
                           srcX = width * occupant.getAttackPower();
                        }

                        if (spriteIndex >= 0) {
                           g.drawSprite(manager.iconSprites.sprites[spriteIndex], part[6] + x + baseX, part[7] + y + baseY, srcX, srcY, width, height);
                        }
                     }
                  }
               }
            }
         }

         public void relink() {
            if (savedIndex != -1) {
               // The element at savedIndex must be a Soldier; its order becomes the occupant.
               occupant = ((Soldier) manager.staffLists[1].elementAt(savedIndex)).order;
            }
         }
      }
   }

}
