/*
 * Describes one event entry loaded from a DataReader, with a LongCounter and a state byte saved by
 * writeExtra and restored by readExtra in the same order. Titles and subtitles hold two language
 * slots: index 0 when LocaleStrings reports language 0, index 1 otherwise. loadSprite picks an
 * image by id and language.
 */
package app.game;

import base.util.Counter;
import base.util.DataReader;
import base.util.LongCounter;
import app.game2.GameManager;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.Image;
import ralrarex.android.util.LocaleStrings;
import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.Streams;
import ralrarex.android.util.TextUtil;

public class EventSlot extends GameObject {

	@Override
	public void load(DataReader r) {
		this.typeId = r.readInt();
		this.pricing = new Counter(r.readInt());
		this.id = r.readInt();
		this.kind = r.readByte();
		this.titles = r.readStringArray();
		this.subtitles = r.readStringArray();

		// Every "|" is stripped; subtitles must be at least as long as titles.
		for (int i = 0; i < this.titles.length; ++i) {
			this.titles[i] = TextUtil.replaceAll(this.titles[i], "|", "");
			this.subtitles[i] = TextUtil.replaceAll(this.subtitles[i], "|", "");
		}
	}

	@Override
	public void readExtra(InputStream in) throws IOException {
		this.counter.set(Streams.readLong(in));
		this.state = Streams.readByte(in);
		// A positive restored counter forces state to 1, whatever byte was saved.
		if (hasCount())
			this.state = 1;
	}

	@Override
	public void writeExtra(OutputStream out) throws IOException {
		Streams.writeLong(out, counter.get());
		Streams.writeByte(out, this.state);
	}

	public void loadSprite(ResourceArchive archive) throws Exception {
		// The previous image is released first, so reloading doesn't hold two images.
		if (sprite != null)
			sprite.release();
		sprite = null;

		// Language 1 prefers gm<id>_en.png when the archive has it; otherwise gm<id>.png is
		// opened.
		if (LocaleStrings.getLanguage() == 1 && archive.exists(
				"gm" + this.id + "_en.png"))
			this.sprite = Image.create(archive.open(
					"gm" + this.id + "_en.png"));
		else
			this.sprite = Image.create(archive.open(
					"gm" + this.id + ".png"));
	}

	public boolean isAvailable() {
		boolean b = true;

		int index = LocaleStrings.getLanguage() == 0 ? 0 : 1;
		if (this.titles[index].length() <= 0
				|| this.subtitles[index].length() <= 0)
			b = false;

		return b;
	}

	@Override
	public void reset() {
		this.counter = new LongCounter();
		this.state = 0;
	}

	public String getSubtitle() {
		return this.subtitles[LocaleStrings.getLanguage() == 0 ? 0 : 1];
	}

	public String getTitle() {
		return this.titles[LocaleStrings.getLanguage() == 0 ? 0 : 1];
	}

	public boolean hasCount() {
		return 0 < this.counter.get();
	}

	public boolean isActive() {
		boolean b = false;

		GameManager mgr = GameManager.getInstance();
		// Only kind 1 events can be active, and only when the stage index equals typeId + 1, e.g.
		// typeId 2 on stage 3.
		if (this.kind == 1 && this.typeId + 1 == mgr.currentStage
				.getStageIndex())
			b = true;

		return b;
	}

	public Counter pricing = new Counter();
	public int id;
	public byte kind;
	public LongCounter counter = new LongCounter();
	public byte state = 0;
	public byte level = 1;
	public byte visible = 1;
	public Image sprite = null;

	private String[] titles;
	private String[] subtitles;
}
