/*
 * Loads a record's count, title and description, read after typeId in that order.
 */
package app.game;

import base.util.DataReader;

public class NamedRecord extends GameObject {
  public String title;
  public String description;
  public int count;

  @Override
  public void load(DataReader reader) {
    typeId = reader.readInt();
    count = reader.readInt();
    title = reader.readString();
    description = reader.readString();
  }
}
