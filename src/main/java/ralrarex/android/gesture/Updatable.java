/*
 * Declares reading an int setting by type and offset, and applying one.
 */
package ralrarex.android.gesture;

public interface Updatable {
	public int settingValue(int type, int offset);

	void applySetting(int type, int object);
}
