/*
 * Tip holds a definition read by load, with locked and visible as the only values that readExtra,
 * writeExtra and reset touch. draw renders a frame chosen by category with the padded iconId
 * beside it, and describe fills the text template from amount, or from amount and rank.
 */
package app.game;

import app.game2.GameManager;
import base.util.DataReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.Streams;
import ralrarex.android.util.TextUtil;

public class Tip extends GameObject
{
	public String name;
	public int iconId;
	public int category;
	public int amount;
	public int rank;
	public int cost;
	public int durability;
	public int[][] requirements;
	public byte locked;
	public byte visible;
	private String template;

	public Tip()
	{
		this.locked = 0;
		this.visible = 1;
	}

	@Override
	public void load(final DataReader s)
	{
		// Binds to the GameManager singleton when no game was set before loading.
		if (this.game == null)
		{
			this.game = GameManager.instance();
		}
		this.typeId = s.readInt();
		this.name = s.readString();
		this.iconId = s.readInt();
		this.category = s.readInt();
		this.amount = s.readInt();
		this.rank = s.readInt();
		this.cost = s.readInt();
		this.durability = s.readInt();
		this.template = s.readString();
		this.requirements = s.readIntMatrix();
	}

	@Override
	public void readExtra(final InputStream in) throws IOException
	{
		// Read in the same order writeExtra writes them.
		this.locked = Streams.readByte(in);
		this.visible = Streams.readByte(in);
	}

	@Override
	public void writeExtra(final OutputStream out) throws IOException
	{
		Streams.writeByte(out, this.locked);
		Streams.writeByte(out, this.visible);
	}

	public void draw(final Graphics g, final int x, final int y)
	{
		this.game.sprites.drawFrame(g, x, y, 237, this.category);
		this.game.sprites.drawImage(g, x - 2, y + 16 - 7, 64);
		this.game.drawNumberPadded(g, 18, this.iconId, x + 16, y + 16 - 7, 0, 4);
	}

	public boolean isValidCategory()
	{
		// True only for categories 0 through 5, so a category-10 tip that describe handles is not
		// valid here.
		boolean valid = false;
		switch (this.category)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			{
				valid = true;
				break;
			}
		}
		return valid;
	}

	@Override
	public void reset()
	{
		this.locked = 0;
		this.visible = 1;
	}

	public String describe()
	{
		String text;
		if (this.category == 10)
		{
			// Category 10 shows amount times ten: an amount of 3 gives "30".
			text = TextUtil.fillPlaceholders(this.template, "" + this.amount * 10);
		}
		else
		{
			// Other categories pass amount and rank joined by a tab, so 3 and 2 give "3\t2".
			text = TextUtil.fillPlaceholders(this.template, this.amount + "\t" + this.rank);
		}
		return text;
	}
}
