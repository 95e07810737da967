/*
 * Holds a titled on/off flag: load reads typeId and title, the flag is saved and restored as one
 * byte, and reset sets it back to 1.
 */
package app.game;

import base.util.DataReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.Streams;

public class ToggleSetting extends GameObject {

	@Override
	public void load(DataReader r) {
		this.typeId = r.readInt();
		this.title = r.readString();
	}

	@Override
	public void readExtra(InputStream in) throws IOException {
		this.flag = Streams.readByte(in);
	}

	@Override
	public void writeExtra(OutputStream out) throws IOException {
		Streams.writeByte(out, this.flag);
	}

	@Override
	public void reset() {
		this.flag = 1;
	}

	public String title;
	public byte flag = 1;
}
