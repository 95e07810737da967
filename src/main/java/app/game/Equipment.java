/*
 * Holds one equipment definition read field by field from a DataReader, plus a saved progress
 * count. readAdvance restores that count capped at 4, and writeWithOffset writes it shifted by an
 * offset. The object draws itself only through drawRect, by centring frame slotIndex of the object
 * sheet, and reset gives one step of progress to entries whose initialized byte is 0.
 */
package app.game;

import base.util.DataReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.util.Streams;
import ralrarex.android.util.TextUtil;

public class Equipment extends Resource {
	public byte initialized;
	public int height;
	public String name;
	public int type;
	public int rank;
	public int quantity;
	private String textTemplate;
	public int depth;
	public int[] frames;
	public byte layer;
	public int width;
	/**
	 * slotIndex and height are both object-sheet frame numbers; LevelCatalog.Level.drawLevel picks
	 * one of them by fixture direction.
	 */
	public int slotIndex;
	public int repairCost;
	public int heatLevel;
	public int upkeep;
	public int powerUse;

	public int installedCount;

	public int baseCost;
	public int maxLevel;
	public int priority;
	public static final String[] TYPE_NAMES = { "炉子", "制面机", "料理台", "其他" };

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void load(DataReader reader) {
		typeId = reader.readInt();
		name = reader.readString();
		type = reader.readInt();
		rank = reader.readInt();
		quantity = reader.readInt();
		priority = reader.readInt();
		depth = reader.readInt();
		frames = reader.readIntArray();
		layer = reader.readByte();
		width = reader.readInt();
		slotIndex = reader.readInt();
		height = reader.readInt();
		installedCount = reader.readInt();
		initialized = reader.readByte();
		baseCost = reader.readInt();
		maxLevel = reader.readInt();
		upkeep = reader.readInt();
		repairCost = reader.readInt();
		powerUse = reader.readInt();
		heatLevel = reader.readInt();
		textTemplate = reader.readString();
	}

	public void writeWithOffset(OutputStream stream, int offset) throws IOException {
		Streams.writeInt(stream, getProgress() + offset);
	}

	@Override
	public void draw(Graphics g, float dx, float dy) {
	}

	@Override
	public void drawRect(Graphics g, int ox, int oy, int sizeX, int sizeY) {
		Image[] images = assets.objectSheet.images;
		// The bounds give the frame origin at indexes 0 and 1 and its size at 2 and 3, which are
		// used to centre the frame in the box.
		int[] lineData = assets.objectSheet.frames[slotIndex]
				.getBounds();
		assets.objectSheet.drawFrame(g, ox
				- lineData[0] + ((sizeX - lineData[2]) / 2),
				oy
						- lineData[1] + ((sizeY - lineData[3]) / 2), slotIndex);
	}

	@Override
	public void readAdvance(InputStream stream) throws IOException {
		int step = Streams.readInt(stream);
		// Stored values above 4 are loaded as 4.
		advance(step >= 4 ? 4 : step);
	}

	@Override
	public void reset() {
		super.reset();
		// Entries whose initialized byte is 0 start marked dirty with one step of progress.
		if (initialized == 0) {
			dirty = 1;
			advance(1);
		}
	}

	@Override
	public int getMax() {
		return 99;
	}

	@Override
	public int getLimit() {
		return 0;
	}

	public String getDisplayText() {
		// Only type 3 fills the template's placeholders with quantity; every other type returns
		// the template unchanged.
		return type == 3
				? TextUtil.fillPlaceholders(textTemplate, ("" + quantity))
				: textTemplate;
	}

	public boolean isInstalled() {
		return installedCount > 0;
	}
}
