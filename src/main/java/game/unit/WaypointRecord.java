/*
 * Plain waypoint record that writeTo and readFrom serialize field by field in the same order.
 */
package game.unit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.Streams;

public class WaypointRecord {
	public int x;
	public int y;

	public byte kind=0;

	public int width;

	/**
	 * -99 is the default delay, and the one-argument constructor also uses it.
	 */
	public int delay=-99;

	public int mode=0;
	public String label="";

	public WaypointRecord(){}

	public WaypointRecord(int x_) {
		set(x_,-99,0,"");
	}
	public WaypointRecord(int x_, int delay_, int mode_, String label_) {
		set(x_,delay_,mode_,label_);
	}
	/**
	 * Sets only x, delay, mode and label, so y, kind and width keep their field defaults when
	 * built through the constructors.
	 */
	private void set(int x_, int delay_, int mode_, String label_) {
		x=x_;
		delay=delay_;
		mode=mode_;
		label=label_;
	}
public void readFrom(InputStream in0) throws IOException {
		x=Streams.readInt(in0);
		y=Streams.readInt(in0);
		kind=Streams.readByte(in0);
		width=Streams.readInt(in0);
		delay=Streams.readInt(in0);
		mode=Streams.readInt(in0);
		label=Streams.readString(in0);
	}
public void writeTo(OutputStream out) throws IOException {
		Streams.writeInt(out,x);
		Streams.writeInt(out,y);
		Streams.writeByte(out,kind);
		Streams.writeInt(out,width);
		Streams.writeInt(out,delay);
		Streams.writeInt(out,mode);
		Streams.writeString(out,label);
	}
}
