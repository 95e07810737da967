package app.save;

/**
 * A screen with a list whose rows are tapped: MainScene hands a row's touch id (rows | row) to
 * applySetting, which makes it the selected row; settingValue reads it back.
 */
public abstract class RowScreen extends BaseScreen {
    private final int rows;
    protected int selected;

    protected RowScreen(int id, int rows) {
        super(id);
        this.rows = rows;
    }

    @Override
    public int settingValue(int key, int value) {
        return (key & 0xffff0000) == rows ? selected : super.settingValue(key, value);
    }

    @Override
    public void applySetting(int key, int value) {
        if((key & 0xffff0000) == rows) {
            selected = value;
        } else {
            super.applySetting(key, value);
        }
    }
}
