package app.game;

import base.util.DataReader;

/**
 * Record of BootForm file 5 (GameManager.members). No code reads its fields yet; the staff slots
 * that Player reads are the Worker records, whose detail is the Unit.
 */
public class Member extends GameObject {

    @Override
    public void load(DataReader reader) {
        this.typeId = reader.readInt();
    }
}
