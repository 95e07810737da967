package app.core;

import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.friend.FriendManager;
import app.shop.ShopManager;
import app.billing.PurchaseManager;
import app.store.DataStore;
import app.billing.ui.ConnectForm;
import app.game2.GameManager;
import ralrarex.android.scene.Scene;
import ralrarex.android.store.SyncClient;
import ralrarex.android.util.Streams;
import app.save.AppSession;

public class SyncService extends SyncClient {

	Thread worker;
	boolean running = true;
	private int lastState = -1;

	private static GameManager config;
	private static ShopManager primaryStore;
	private static FriendManager secondaryStore;
	private static DataStore tertiaryStore;

	/**
	 * Caches the manager singletons in static fields that later calls read.
	 */
	private SyncService() {
		super();
		config = GameManager.getInstance();
		primaryStore = ShopManager.getInstance();
		secondaryStore = FriendManager.getInstance();
		tertiaryStore = DataStore.getInstance();
		// A new session has not synced its purchases with the store yet: the frame hook restores
		// them once the first scene with a nonzero id is up.
		dirty = true;
	}

	public static SyncService getInstance() {
		// Created on the first call; later calls return the same object.
		if (instance == null) instance = new SyncService();
		return (SyncService) instance;

	}

	@Override
	protected void writeExtra(OutputStream os) throws IOException {
		// Three length-prefixed blocks in fixed order: shop, friend, then data store; whatever
		// reads them must use this order.
		Streams.writeBytesWithLength(os, primaryStore.serialize(), true);
		Streams.writeBytesWithLength(os, secondaryStore.serialize(), true);
		Streams.writeBytesWithLength(os, tertiaryStore.serialize(), true);
	}

	@Override
	protected void readExtra(InputStream is) throws IOException {
		// The blocks of writeExtra in its order; only the friend block has a reader.
		Streams.readBlock(is, true);
		secondaryStore.deserialize(Streams.readBlock(is, true));
		Streams.readBlock(is, true);
	}
	
	@Override
	public boolean onActivityResult (int requestCode, int resultCode, Intent data){
		// only the purchase flow's request code is handled here
		if (requestCode == 10001 )
			return PurchaseManager.getInstance().onActivityResult(requestCode, resultCode, data);
		return false;
	}
	
	@Override
	protected void afterRequest(String command, byte[] response, boolean r) {
		super.afterRequest(command, response, r);
		// Records are saved only while logged in; a failed save is ignored so the request still
		// completes.
		if (loggedIn)
			try {
				PurchaseManager.getInstance().saveRecords();
			} catch (Exception e) {
			}
	};

	@Override
	public void clearDirty() {
		// Null check covers calls made before the constructor has filled the static fields.
		if (primaryStore != null) primaryStore.dispose();
		super.clearDirty();
	}
	
	@Override
	public void markCheat() {
		super.markCheat();
		if (dirty) {
			AppSession session =AppSession.getInstance();
			Scene scene = session.getScene(0);
			// Starts at most one worker, only after the scene changes to a nonzero id.
			if (running && worker == null && scene.getSceneId() != lastState && scene.getSceneId() != 0) {
				if (primaryStore.hasOwnedItem()) {
					// Cleared before the worker starts, which sets it when done, so the form below
					// closes even when the worker finishes before the form's first frame.
					ConnectForm.busy = false;
					worker = new Thread(new InitTask(this));
					worker.start();
					// give the worker a moment before showing the connect form
					try {
						Thread.sleep(20);
					} catch (Exception e) {
					}
					// If the worker finished within the pause, it has cleared this field, so no
					// form is shown.
					if (worker != null) {
						session.push(new ConnectForm());
					}
				} else {
					primaryStore.runTasks(true);
				}
			}
			// Updated even when nothing starts, so the same scene never triggers twice.
			lastState = scene.getSceneId();
		}
	}

	@Override
	public void save() throws IOException {
		config.saveMetaData();
	}

	@Override
	public void load() throws IOException {
		// Both restores run only when runtime data exists; metadata is saved either way.
		if (config.runtimeData != null) {
			config.restore(true);
			config.restore(false);
		}
		config.saveMetaData();
	}


	public boolean fetchVersion() {
		loadVersion();
		// True only when the server id is greater than the local default.
		return (defaultId < getServerId());
	}

}
