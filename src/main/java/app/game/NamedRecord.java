package app.game;

import common.util.DataReader;

public class NamedRecord extends GameObject {
  public String title;
  public String description;
  public int count;

  @Override
  public void readFrom(DataReader reader) {
    // Read order is typeId, count, title, description.
    typeId = reader.readInt();
    count = reader.readInt();
    title = reader.readString();
    description = reader.readString();
  }
}
