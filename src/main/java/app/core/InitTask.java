package app.core;

import app.billing.PurchaseManager;
import app.billing.ui.ConnectForm;

class InitTask implements Runnable {
	final SyncService owner;

	InitTask(SyncService owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		try {
			PurchaseManager tracker = PurchaseManager.getInstance();
			// The restore: ask the store what the user owns, then grant, consume or revert.
			tracker.queryInventory(false);
			tracker.syncTasks(true);
			tracker.runTasks(true);
			// An owned item or any failure stops further workers from starting.
			if (tracker.hasOwnedItem()) owner.running = false;
		} catch (Throwable e) {
			owner.running = false;
		} finally {
			// Always runs, so a later call can start a new worker.
			ConnectForm.busy = true;
			owner.worker = null;
		}
	}
}
