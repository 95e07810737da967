/*
 * Shows a waiting screen with a localized connecting label followed by 0 to 3 animated dots. The
 * static show call creates and initializes a single instance on first use, then paints it and runs
 * one input step per call, swallowing any exception. Each input step advances the shared
 * frameCount. It leaves the screen through goBack once busy is set, and otherwise sleeps about 50
 * ms.
 */
package app.billing.ui;

import app.core.Strings;
import app.game2.GameManager;
import app.save.AppSession;
import app.save.BaseScreen;
import ralrarex.android.asset.ResponseCache;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.SpriteSheet;

public class ConnectForm extends BaseScreen
{
	public static int frameCount = 0;
	public static boolean busy = false;
	protected static SpriteSheet connectImage;
	private static ConnectForm instance;

	public ConnectForm()
	{
		super(902);
	}

	public static void show(final Graphics g)
	{
		try
		{
			if(ConnectForm.instance == null)
			{
				final ConnectForm form = new ConnectForm();
				// update runs before the instance is stored, so if it throws, the next show call
				// retries creation.
				form.update();
				ConnectForm.instance = form;
			}
			ConnectForm.instance.paint(g);
			ConnectForm.instance.handleInput();
		}
		catch(final Exception ex)
		{
		}
	}

	private void drawConnecting(final Graphics g)
	{
		final int bounds[] = this.layoutText(g, 212, 102, "", 5, 6, 7, 4);
		g.setColor(Graphics.getColor(30, 30, 30));
		// Centres the label in the box returned by layoutText, using bounds indices 6 to 9, then
		// applies fixed offsets.
		final int x = bounds[9] + (bounds[7] - bounds[9]) / 2 - 19;
		final int y = bounds[6] + (bounds[8] - bounds[6]) / 2 - 6;
		final String localize = Strings.localize("通信中");
		g.drawText(this.lookupFont(",-20"), localize, x, y, 1);
		// The dots start right after the label's measured width.
		final int dx = x + g.getTextMetrics().stringWidth(this.lookupFont(",-20"), localize);
		// animated dots: 0 to 3, advancing every 4 frames
		String s = "";
		for(int i = (ConnectForm.frameCount / 4) % 4; i > 0; --i)
		{
			s += ".";
		}
		g.drawString(s, dx, y);
	}

	@Override
	public void paint(final Graphics g)
	{
		super.paint(g);
		try
		{
			this.drawConnecting(g);
		}
		finally
		{
			// The origin is reset even if drawing throws.
			g.setOrigin(0, 0);
		}
	}

	@Override
	public boolean update() throws Exception
	{
		super.update();
		this.game = GameManager.getInstance();
		this.canvas = Canvas.getInstance();
		this.screenStack = AppSession.getInstance();
		if(ConnectForm.connectImage == null)
		{
			(ConnectForm.connectImage = new SpriteSheet().init(0)).load(ResponseCache.load(3, false, "connect.dat"));
		}

		// Each re-initialisation restarts with no dots; busy is cleared when the worker starts.
		ConnectForm.frameCount = 0;
		this.showDialog("", "");
		return true;
	}

	@Override
	public boolean handleInput() throws Exception
	{
		super.handleInput();
		// Modulo Integer.MAX_VALUE wraps the counter to 0 instead of letting it overflow to a
		// negative value.
		ConnectForm.frameCount = (ConnectForm.frameCount + 1) % Integer.MAX_VALUE;

		if(busy)
		{
			return this.goBack();
		}
		try
		{
			// Throttles the loop to roughly one step per 50 ms; an interrupted sleep is ignored.
			Thread.yield();
			Thread.sleep(50L);
		}
		catch(final Exception ex)
		{
		}
		return true;
	}

	@Override
	public boolean isFinished()
	{
		return super.isFinished();
	}

	@Override
	public boolean isPaused()
	{
		return super.isPaused();
	}

	@Override
	public String toString()
	{
		return "ConnectForm";
	}
}
