/*
 * Empty Callback implementation that adds no fields or behavior of its own.
 */
package app.game2;

import ralrarex.android.asset.Callback;

public class Target implements Callback {

	public Target() {
	}

}
