/*
 * Shows the host scene's status text, read when the task runs rather than when it is built, as a
 * long Android toast.
 */
package app.scene;

class DelayedLongToastTask implements Runnable {
	final MainScene host;

	DelayedLongToastTask(MainScene host) {
		this.host = host;
	}

	@Override
	public void run() {
		android.widget.Toast.makeText(this.host.app, this.host.statusText, android.widget.Toast.LENGTH_LONG).show();
	}
}
