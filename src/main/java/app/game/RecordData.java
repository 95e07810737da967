/*
 * Loads a record's name and int values, read after typeId in that order.
 */
package app.game;

import base.util.DataReader;

public class RecordData extends GameObject {
  public String name;
  public int[] values;

  @Override
  public void load(DataReader reader) {
    typeId = reader.readInt();
    name = reader.readString();
    values = reader.readIntArray();
  }
}
