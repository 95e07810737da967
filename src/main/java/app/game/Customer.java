/*
 * Holds one customer record. load reads its fixed fields from a DataReader, and writeExtra and
 * readExtra save and restore a small progress block in matching order. After begin sets start to
 * 0, each advance raises it by one up to capacity while ready is non-zero, and isFull and
 * remaining read that progress. drawFrame picks the sprite column from kind, and totalValue
 * derives a price from base or visits.
 */
package app.game;

import base.util.DataReader;
import base.util.MathUtil;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.interp.Interpolator;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.util.Streams;

public class Customer extends GameObject {

	public static final String[] roles = {
			"\u9644\u8fd1\u7684\u852c\u83dc\u5e97", "\u6d41\u6d6a\u6e14\u5e08",
			"\u592a\u9633\u7267\u573a\u4e3b", "\u76f8\u719f\u7684\u519c\u5bb6",
			"\u5236\u9762\u5de5\u5382\u957f" };

	public String getRoleName() {
		// kind -1 means no role; any other value must index roles (0 to 4), or this throws.
		return this.kind == -1 ? "" : roles[this.kind];
	}

	@Override
	public void load(DataReader r) {
		this.typeId = r.readInt();
		this.name = r.readString();
		this.count = r.readInt();
		this.kind = r.readInt();
		this.visits = r.readInt();
		this.base = r.readInt();
		this.capacity = r.readInt();
		this.counts = r.readIntArray();
		this.label = r.readString();
		this.limit = r.readInt();
		// The parts are joined with tabs and no trailing tab, so {"a","b"} becomes "a\tb"; an
		// empty array leaves note empty.
		String[] tmp = r.readStringArray();
		this.note = "";
		for (int i = 0; i < tmp.length; ++i)
			this.note += tmp[i]
					+ (i != tmp.length - 1 ? "\t" : "");
	}

	@Override
	public void readExtra(InputStream in) throws IOException {
		// Must read exactly what writeExtra writes, in the same order: three bytes, then three
		// ints.
		this.fresh = Streams.readByte(in);
		this.active = Streams.readByte(in);
		this.ready = Streams.readByte(in);
		this.start = Streams.readInt(in);
		this.end = Streams.readInt(in);
		this.elapsed = Streams.readInt(in);
	}

	@Override
	public void writeExtra(OutputStream out) throws IOException {
		Streams.writeByte(out, this.fresh);
		Streams.writeByte(out, this.active);
		Streams.writeByte(out, this.ready);
		Streams.writeInt(out, this.start);
		Streams.writeInt(out, this.end);
		Streams.writeInt(out, this.elapsed);
	}

	public void drawAt(Graphics g, int x, int y, int frame) {
		drawFrame(g, x, y, 208, frame);
	}

	public void drawFrame(Graphics g, int x, int y, int animation, int frame) {
		if (this.kind == -1)
			return;

		int count = Resources.sheet.animations[animation].frameCount();
		int[][] seq = Resources.sheet.animations[animation].frameParts(0);
		// Frame 0's first part gives the cell width, and each part's source x is shifted by kind
		// cells, so kind 2 with width 40 reads 80 pixels further right; frame wraps modulo the
		// frame count.
		int width = seq[0][4];
		int height = seq[0][5];

		seq = Resources.sheet.animations[animation]
				.frameParts(frame % count);
		for (int i = 0; i < seq.length; ++i) {
			int[] sprite = seq[i];
			if (sprite[1] < 0)
				continue;
			Image bitmap = Resources.sheet.images[sprite[1]];
			// sprite[8] sets bit 1 and sprite[9] sets bit 2; the flip goes back to 0 after each
			// part so it can't carry into the next draw.
			int flip = sprite[8] * 1 + sprite[9] * 2;
			if (flip != 0)
				g.setFlip(flip);
			g.drawRegion(bitmap,
					x + sprite[6],
					y + sprite[7],
					sprite[2] + this.kind * width,
					sprite[3], sprite[4], sprite[5]);
			if (flip != 0)
				g.setFlip(0);
		}
	}

	@Override
	public void reset() {
		this.fresh = 0;
		this.active = 1;
		this.ready = 1;
		// start -1 means not started. isOpen and advance ignore the customer until begin sets
		// start to 0.
		this.start = -1;
		this.end = -1;
		this.elapsed = 0;
	}

	public void begin() {
		this.start = 0;
	}

	public boolean isOpen() {
		return this.ready != 0 && 0 <= this.start;
	}

	public void advance() {
		if (this.isOpen()) {
			this.start++;
			// start is clamped at capacity, so once isFull holds, further advances change nothing.
			if (this.capacity < this.start)
				this.start = this.capacity;
		}
	}

	public boolean isFull() {
		return this.capacity <= this.start;
	}

	public int remaining() {
		return MathUtil.percentOf(this.start, this.capacity);
	}

	public int bonusLevel() {
		return this.visits > 0 ? 1 : 0;
	}

	public int totalValue() {
		// A positive visits replaces base.
		int value = this.base;
		if (this.visits > 0)
			value = this.visits;

		// For counts[0] of 2, 4 or 5, value grows by value times an interpolated amount from
		// elapsed, over 100 in integer division; with visits > 0 the result is capped at 999.
		if (this.counts[0] == 2 || this.counts[0] == 4
				|| this.counts[0] == 5) {
			value += value * Interpolator.interpolateInt(0, 100, 20,
					this.elapsed, 0) / 100;
			if (this.bonusLevel() == 1 && 999 < value)
				value = 999;
		}

		return value;
	}

	public String name;
	public int count;
	public int kind;
	public int visits;
	public int base;
	public int capacity;
	public int[] counts;
	public String label;
	public int limit;
	public String note;
	public byte fresh = 0;
	public byte active = 1;
	public byte ready = 1;
	public int start = -1;
	public int end = -1;
	public int elapsed = 0;
	public byte enabled = 1;
}
