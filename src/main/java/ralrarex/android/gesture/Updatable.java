package ralrarex.android.gesture;

/**
 * Both methods take a type code first; implementers decide what it means.
 */
public interface Updatable {
	public int mapIndex(int type, int offset);

	void setCell(int type, int object);
}
