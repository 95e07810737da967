/*
 * Runnable that shows the host's status text in a short Android toast when run.
 */
package app.scene;

class ShortToastTask implements Runnable {
	final MainScene host;

	ShortToastTask(MainScene host) {
		this.host = host;
	}

	@Override
	public void run() {
		android.widget.Toast.makeText(this.host.app, this.host.statusText, android.widget.Toast.LENGTH_SHORT).show();
	}
}
