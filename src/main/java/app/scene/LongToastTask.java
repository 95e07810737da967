/*
 * Runnable that shows the host's status text in a long Android toast when run.
 */
package app.scene;

class LongToastTask implements Runnable {
	final MainScene host;

	LongToastTask(MainScene host) {
		this.host = host;
	}

	@Override
	public void run() {
		android.widget.Toast.makeText(this.host.app, this.host.statusText, android.widget.Toast.LENGTH_LONG).show();
	}
}
