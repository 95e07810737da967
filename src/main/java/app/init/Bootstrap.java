/*
 * Starts the SDK through its loader singleton, handing it the application-wide context.
 */
package app.init;

import android.content.Context;

import app.shell.loader.SdkBootstrap;

public class Bootstrap {

	public static void initialize(Context context) {
		SdkBootstrap.getInstance(context.getApplicationContext(), "YOUR_APP_KEY").startSdk();
	}
}
