/*
 * Base for loaded game records. It holds the shared GameManager and a type id, with empty hooks
 * for loading, saving, resetting and a satisfaction check that subclasses override.
 */
package app.game;

import app.game2.GameManager;
import base.util.DataReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GameObject {
	protected static GameManager game;
	protected static GameManager Resources = GameManager.getInstance(), assets = Resources;
	public int typeId;
	public int revision;

	public GameObject()
	{
		game = GameManager.getInstance();
		// typeId stays -1 until a subclass load reads it.
		typeId = -1;
		revision = 0;
	}

	public void load(DataReader in)
	{

	}

 	public void readExtra(InputStream s) throws IOException
	{

	}

	public void writeExtra(OutputStream s) throws IOException
	{

	}

	public boolean isSatisfied()
	{
		return false;
	}

	public void reset()
	{
		 
	}
}
