/*
 * Keeps a stack of scenes, with the top as the last element, and moves each through numeric states
 * from updateFrame, which a loop calls repeatedly. Each call does at most one step of work
 * (dismissing, finishing a state-4 scene, beginning a state-0 scene or handling input for the top
 * scene) and returns false, or it completes a frame, draws through the SurfaceManager and returns
 * true. Other threads change the stack through pushScene, insertScene, popScene and replaceScene,
 * using a pauseRequested/pauseAcknowledged handshake with the thread stored in gameThread.
 * currentScene is set only around each scene callback, so getCurrentScene can report the scene
 * being called. run() is a separate loop that paints activeScene until it is cleared.
 */
package ralrarex.android.scene;

import android.app.KeyguardManager;

import java.util.Vector;

import ralrarex.android.gesture.GestureHandler;
import ralrarex.android.gesture.SurfaceManager;
import ralrarex.android.store.SyncClient;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Feedback;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.util.ObjectList;

public class SceneManager implements Runnable {
	/**
	 * Last frame's keyguard and visibility values, so Feedback events fire only on a change;
	 * lastVisible starts true so a first hidden frame still sends event 1.
	 */
	protected boolean lastKeyguardLocked;
	protected boolean lastVisible = true;
	/**
	 * When true, the drawing block of one completed frame is skipped; updateFrame sets it back to
	 * false at the end of every completed frame.
	 */
	protected boolean skipRender = false;
	protected Vector<Scene> sceneStack = new Vector<>();
	protected Scene currentScene;
	protected boolean dismissPending = false;

	/**
	 * When true, drawScenes paints every scene; otherwise only the top one. drawScenes clears it
	 * after each pass.
	 */
	protected boolean needsFullRedraw = true;
	/** Draws the touch targets over each frame (the hit-test debug view). */
	public boolean showBounds;

	protected SceneManager() {
	}

	public int indexOf(Scene scene) {
		return sceneStack.indexOf(scene);
	}

	/**
	 * Paints from bottom to top, skipping scenes in state 0 or 4. With three scenes and no full
	 * redraw pending, only index 2 is painted. An exception from any scene ends the pass, but the
	 * flag is still cleared.
	 */
	public void drawScenes(Graphics g) {
		try {
			for (int i = 0; i < sceneStack.size(); i++) {
				Scene scene = (Scene) sceneStack.elementAt(i);
				if (needsFullRedraw || (i == sceneStack.size() - 1)) {
					try {
						currentScene = scene;
						if (scene.state != 0 && scene.state != 4) {
							scene.paint(g);
						}
					} finally {
						currentScene = null;
					}
				}
			}
		} catch (Exception ex) {
		}

		needsFullRedraw = false;
	}

	public void requestRedraw(boolean isDeleting) {
		needsFullRedraw = true;
	}

	protected boolean surfaceDirty = true;
	protected boolean paused;
	protected int slowFrameCount = 0;
	protected long lastFrameTime = 0;
	protected int frameCounter = 0;

	/**
	 * Flushes only when surfaceDirty is set, then sets it again for the next frame. The GC check
	 * uses the length of the last collection: with gcDuration 300 ms, adaptiveThreshold is 30, so
	 * a GC runs after more than 50 s, or after more than 20 s when under 2 MiB are free.
	 * idleSeconds below zero means the clock went back. Because lastGcCheck starts at 0, the first
	 * call always collects.
	 */
	protected void endFrame() {
		Canvas canvas = Canvas.getInstance();
		if (surfaceDirty) {
			canvas.flushFrame();
		}
		surfaceDirty = true;
		Canvas.setSuspended(true);
		canvas.processEvents();

		long now = System.currentTimeMillis();
		long idleSeconds = (now - lastGcCheck) / 1000L;
		long adaptiveThreshold = (gcDuration * 100L) / 1000L;

		boolean shouldGC = (idleSeconds < 0L) || (idleSeconds > 20L + adaptiveThreshold)
				|| ((idleSeconds > (adaptiveThreshold / 2L + 5L)) && (Runtime.getRuntime().freeMemory() < 2097152L));

		if (shouldGC) {
			long gcStart = System.currentTimeMillis();
			System.gc();
			long gcEnd = System.currentTimeMillis();
			gcDuration = gcEnd - gcStart;
			lastGcCheck = now;
		}
	}

	public void requestFullRedraw() {
		requestRedraw(false);
	}

	public boolean updateFrame() throws Exception {
		SyncClient sync = SyncClient.getInstance();
		try {
			// Recorded so that stack changes from any other thread know to use the pause
			// handshake.
			gameThread = Thread.currentThread();
			// A pause is also acknowledged here, as the frames that end early below (an empty
			// stack, a locked or hidden app) never reach the wait loop.
			if (pauseRequested) {
				acknowledgePause();
			}
			Canvas canvas = Canvas.getInstance();
			IApplication app = IApplication.getCurrentApp();
			// An empty stack is reported as a completed frame, with nothing drawn.
			if (sceneStack.size() == 0) {
				return true;
			}
			if (app.isTermination()) {
				sceneStack.removeAllElements();
				return true;
			}
			SoundPlayer sm = SoundPlayer.getInstance();
			Feedback fm = Feedback.getInstance();

			KeyguardManager km = (KeyguardManager) app.getSystemService("keyguard");
			boolean keyguardLocked = km.inKeyguardRestrictedInputMode();
			boolean visible = app.isVisible();

			if (fm != null) {
				// Event 2 fires only on the change into the locked state and event 1 only on the
				// change to hidden, not on every locked or hidden frame.
				if (keyguardLocked != lastKeyguardLocked && keyguardLocked) {
					fm.sendEvent(2);
				}
				if (visible != lastVisible && !visible) {
					fm.sendEvent(1);
				}
			}
			lastKeyguardLocked = keyguardLocked;
			lastVisible = visible;
			// Sound is stopped and the thread sleeps 100 ms, and the frame counts as done, so the
			// loop polls slowly until the app is usable again.
			if (keyguardLocked || !visible) {
				sm.stop();
				IApplication.sleep(100);
				return true;
			}
			if (!app.hasWindowFocus()) {
				IApplication.sleep(100);
				return true;
			}
			// Called on every usable frame, so sound comes back after a lock or hide.
			sm.resume();
			SurfaceManager surfaceManager = canvas.getSurfaceManager();
			if (fm != null) {
				fm.beginUpdate();
			}
			// While a dismiss is pending, nothing else advances. isPaused() is retried on the top
			// scene each call until it returns true.
			if (dismissPending) {
				Scene topScene = (Scene) sceneStack.lastElement();
				try {
					currentScene = topScene;
					if (topScene.isPaused()) {
						dismissPending = false;
					}
				} finally {
					currentScene = null;
				}
				return false;
			}
			// Only the highest scene in state 4 is handled per call. It is removed only if
			// isFinished() reports completion and nothing revived it during the call.
			for (int i = sceneStack.size() - 1; i >= 0; i--) {
				Scene scene = (Scene) sceneStack.elementAt(i);
				if (scene.state == 4) {
					try {
						currentScene = scene;
						if (scene.isFinished() && scene.state == 4) {
							sceneStack.removeElementAt(i);
						}
					} finally {
						currentScene = null;
					}
					// After a scene is finished, dirty gesture layers are reset and the canvas
					// refreshed before the next call.
					if (surfaceManager != null) {
						Vector<GestureHandler> handlers = surfaceManager.getLayers();
						for (int j = 0; j < handlers.size(); j++) {
							GestureHandler handler = handlers.elementAt(j);
							if (handler.isDirty()) {
								handler.reset();
							}
						}
					}
					canvas.refresh();
					return false;
				}
			}
			// At most one scene per call is begun, scanning from the bottom. Rotation checks are
			// disabled while update() runs and restored even if it throws.
			for (int i = 0; i < sceneStack.size(); i++) {
				Scene s = (Scene) sceneStack.elementAt(i);
				if (s.state == 0) {
					app.setRotateCheck(false);
					try {
						currentScene = s;
						if (s.update() && s.state == 0) {
							s.state = 1;
						}
					} finally {
						app.setRotateCheck(true);
						currentScene = null;
					}
					if (surfaceManager != null) {
						Vector<GestureHandler> handlers = surfaceManager.getLayers();
						for (int j = 0; j < handlers.size(); j++) {
							GestureHandler handler = handlers.elementAt(j);
							if (handler.isDirty()) {
								handler.reset();
							}
						}
					}
					canvas.refresh();
					return false;
				}
			}
			// Reaching here means no scene is in state 0 or 4, since both loops above return on
			// the first one found. Clearing activeScene lets setActiveScene call isFinished on it
			// when no runThread is set.
			if (activeScene != null) {
				setActiveScene(null);
			}
			// Checked again because the scene callbacks above may have requested termination.
			if (app.isTermination()) {
				sceneStack.removeAllElements();
				return true;
			}
			// The flag is cleared before the dialog, so a declined exit is not asked again until
			// requestExit is called.
			if (exitRequested) {
				exitRequested = false;
				if (confirmExit()) {
					terminated = true;
					terminateAll();
					return true;
				}
			}
			if (surfaceManager != null) {
				surfaceManager.checkOrientation();
			}

			if (surfaceManager != null) {
				surfaceManager.refreshItems();
			}
			if (surfaceManager != null) {
				surfaceManager.checkOrientation();
			}

			if (!paused) {
				// transitioning stays true until endFrame runs, so sync.markCheat() runs once per
				// completed frame. If it changes the top scene, the frame is abandoned.
				if (!transitioning) {
					transitioning = true;
					Scene topScene = getTopScene();
					if (sync != null) {
						sync.markCheat();
					}
					if (topScene != getTopScene()) {
						return true;
					}
				}

				// Every scene below the top gets mode 0; the top scene's mode then counts its
				// handleInput calls, e.g. it is 3 after three calls in state 2.
				for (int i = 0; i < sceneStack.size() - 1; i++) {
					((Scene) sceneStack.elementAt(i)).mode = 0;
				}

				// State flow for the top scene: 1 runs onBeforeUpdate and becomes 2. In state 2,
				// handleInput() is called each call until it returns true, which moves it to 3. After
				// drawing, the scene is set back to 1.
				Scene working = (Scene) sceneStack.lastElement();
				if (working.state == 1) {
					onBeforeUpdate();
					working.state = 2;
				}
				if (working.state == 2) {
					try {
						currentScene = working;
						if (working.handleInput() && working.state == 2) {
							working.state = 3;
						}
					} finally {
						currentScene = null;
					}
					working.mode++;
					return false;
				}
			}
			// Reached when paused, or when the top scene has left state 2, which ends the frame's
			// update phase.
			if (fm != null) {
				fm.endUpdate(true);
			}
			endFrame();
			// Cleared only here, so the next completed frame runs sync.markCheat() again.
			transitioning = false;

			if (surfaceManager != null) {
				surfaceManager.checkOrientation();
			}

			// Leaves only by return; it spins with continue while another thread holds a pause.
			while (true) {
				if (pauseRequested) {
					// Hold rendering until the pausing thread clears its request
					acknowledgePause();
					try {
						Thread.yield();
						Thread.sleep(10L);
					} catch (Exception e) {
					}
					continue;
				}
				// A scene added in state 0 during the pause makes the call return before drawing,
				// so the next call begins that scene first.
				for (int i = 0; i < sceneStack.size(); i++) {
					if (((Scene) sceneStack.elementAt(i)).state == 0) {
						return true;
					}
				}
				onAfterUpdate();
				if (surfaceManager != null) {
					surfaceManager.prepareFrame();
				}
				// Drawing order is surfaces, bottom layers, overlay, top layers, then the optional
				// bounds view.
				if (!skipRender) {
					if (surfaceManager != null) {
						surfaceManager.cancelAll();
					}
					long frameStart = System.currentTimeMillis();
					Graphics g = canvas.beginFrame();
					if (g != null) {
						if (needsReset) {
							requestFullRedraw();
							needsReset = false;
						}
						if (surfaceManager != null) {
							surfaceManager.drawAll(g);
						}
						if (surfaceManager != null) {
							surfaceManager.drawFromBottom(g);
						}
						if (overlayScene != null) {
							drawOverlay(g);
						}
						if (surfaceManager != null) {
							surfaceManager.drawFromTop(g);
						}
						if (surfaceManager != null && showBounds) {
							surfaceManager.drawBounds(g);
						}
						canvas.present();
						long frameEnd = System.currentTimeMillis();
						long elapsed = frameEnd - frameStart;
						// A frame under 100 ms clears frameCounter. Slow frames are counted only
						// when more than the interval has passed since lastFrameTime: 4 s
						// normally, 60 s once two cache rebuilds happened with no fast frame
						// between them. The third slow frame counted in a row rebuilds the drawing
						// cache and sets lastFrameTime. A fast frame in that window resets
						// slowFrameCount.
						if (elapsed < 100L) {
							frameCounter = 0;
						}
						long interval = 4000L;
						if (frameCounter >= 2) {
							interval = 60000L;
						}
						if (frameEnd - lastFrameTime > interval) {
							if (elapsed >= 100L) {
								if (++slowFrameCount >= 3) {
									// Rebuild the drawing cache after repeated slow frames
									try {
										canvas.setDrawingCacheEnabled(false);
										canvas.setDrawingCacheEnabled(true);
										canvas.buildDrawingCache();
										canvas.destroyDrawingCache();
										canvas.setDrawingCacheEnabled(false);
										System.gc();
										Thread.sleep(50L);
										Thread.yield();
									} catch (Exception e) {
									}
									lastFrameTime = frameEnd;
									frameCounter++;
									slowFrameCount = 0;
								}
							} else {
								slowFrameCount = 0;
							}
						}
					}
				}
				// The top scene returns to state 1, so the next call runs onBeforeUpdate and
				// starts a new input cycle.
				Scene topScene = (Scene) sceneStack.lastElement();
				if (topScene.state != 0 && topScene.state != 4) {
					topScene.state = 1;
				}
				skipRender = false;
				onFrameEnd();
				if (app.isTermination()) {
					sceneStack.removeAllElements();
				}
				if (surfaceManager != null) {
					surfaceManager.checkOrientation();
				}
				return true;
			}
		} catch (Exception ex) {
			// Turning autoSubmit on makes the finally block below handle any pending save or load
			// even though the frame failed.
			if (sync != null && sync.autoSubmit == false) {
				sync.autoSubmit = true;
			}
			throw ex;
		} catch (Error e) {
			if (sync != null && sync.autoSubmit == false) {
				sync.autoSubmit = true;
			}
			throw e;
		} finally {
			// authLevel 1 saves and 2 loads. It is cleared before trying, so a failure is not
			// retried on later frames; up to three attempts are made here, with a GC and a 500 ms
			// sleep after each failure.
			if (sync != null && sync.autoSubmit && sync.authLevel != 0) {
				int authLevel = sync.authLevel;
				sync.authLevel = 0;
				for (int i = 0; i < 3; i++) {
					try {
						if (authLevel == 1) {
							sync.save();
						} else if (authLevel == 2) {
							sync.load();
						}
						break;
					} catch (Throwable e) {
						System.gc();
						Thread.sleep(500L);
					}
				}
			}
		}
	}

	/**
	 * Appends on top, as insertScene with no reference.
	 */
	public boolean pushScene(Scene next) {
		return insertScene(null, next);
	}

	/**
	 * Defaults to the top scene when target is null.
	 */
	public boolean popScene(Scene target) {
		if (sceneStack.size() == 0) {
			return true;
		}
		// The handshake is used only off the game thread, since only that thread acknowledges a
		// pause and would otherwise wait for itself.
		boolean usePause = gameThread != null && gameThread != Thread.currentThread();
		if (usePause) {
			waitForPause();
		}

		try {
			Scene entry = target == null ? (Scene) sceneStack.lastElement() : target;

			// The scene is only marked here. updateFrame calls isFinished and removes it later.
			entry.state = 4;

			requestFullRedraw();

			// The highest scene not in state 4 supplies the caption; if it was in state 3 it goes
			// back to 1 to start a new cycle.
			if (sceneStack.size() > 1) {
				Canvas canvas = Canvas.getInstance();
				for (int i = sceneStack.size() - 1; i >= 0; i--) {
					Scene remain = (Scene) sceneStack.elementAt(i);
					if (remain.state == 4) {
						continue;
					}
					canvas.setCaption(remain.title, remain.text);
					if (remain.state == 3) {
						remain.state = 1;
					}
					break;
				}
			}
		} finally {
			if (usePause) {
				clearPauseRequest();
			}
		}
		return true;
	}

	public boolean insertScene(Scene reference, Scene next) {
		return insertScene(reference, next, false);
	}

	/**
	 * A scene already in the stack is moved and keeps its state; only new scenes start at 0. The
	 * reference is searched after that removal and ignored if absent or in state 0 or 4, so before
	 * puts next at index 0 and after puts it on top. With [A,B], insertScene(A, C, false) gives
	 * [A,C,B].
	 */
	public boolean insertScene(Scene reference, Scene next, boolean before) {
		if (terminated) {
			return true;
		}
		boolean usePause = gameThread != null && gameThread != Thread.currentThread();
		if (usePause) {
			waitForPause();
		}
		try {
			int duplicate = sceneStack.indexOf(next);
			if (duplicate != -1) {
				sceneStack.removeElementAt(duplicate);
			}
			int refIndex = -1;
			if (reference != null && reference.state != 0 && reference.state != 4) {
				refIndex = sceneStack.indexOf(reference);
			}
			if (duplicate == -1) {
				next.state = 0;
			}
			if (before) {
				int insertIndex = refIndex != -1 ? refIndex : 0;
				sceneStack.insertElementAt(next, insertIndex);
			} else {
				if (refIndex != -1) {
					sceneStack.insertElementAt(next, refIndex + 1);
				} else {
					sceneStack.addElement(next);
				}
			}
			requestFullRedraw();

			// With one scene, or a bottom scene that is finishing, the caption is blanked before
			// the top scene's caption is set.
			if (sceneStack.size() == 1 || ((Scene) sceneStack.firstElement()).state == 4) {
				Canvas.getInstance().setCaption("", "");
			}
			Scene topScene = getTopScene();
			Canvas.getInstance().setCaption(topScene.title, topScene.text);

			next.manager = this;
		} finally {
			if (usePause) {
				clearPauseRequest();
			}
		}
		return true;
	}

	public Scene getScene(int index) {
		return (Scene) sceneStack.elementAt(index);
	}

	/**
	 * Removes nothing itself: dismissPending makes updateFrame poll the top scene's isPaused until
	 * it returns true.
	 */
	public void clearSceneStack() {
		dismissPending = true;
		Canvas canvas = Canvas.getInstance();
		SurfaceManager surfaceManager = canvas.getSurfaceManager();
		if (surfaceManager != null) {
			surfaceManager.prepareFrame();
		}
		canvas.refresh();

	}

	protected void onBeforeUpdate() {
	}

	protected void onAfterUpdate() {
	}

	protected Scene activeScene;
	protected Scene overlayScene;
	protected Thread runThread;

	/**
	 * The old scene's isFinished runs only when no runThread is set, and the new scene's update
	 * runs at once; exceptions from both are ignored.
	 */
	public void setActiveScene(Scene scene) {
		if (runThread == null && activeScene != null) {
			try {
				activeScene.isFinished();
			} catch (Exception e) {
			}
		}
		activeScene = scene;
		if (activeScene != null) {
			try {
				activeScene.update();
			} catch (Exception e) {
			}
		}
	}

	public Scene getCurrentScene() {
		return currentScene == null ? getTopScene() : currentScene;
	}

	protected void onFrameEnd() {
	}

	private void clearPauseRequest() {
		pauseRequested = false;
	}

	public int getSceneCount() {
		return sceneStack.size();
	}

	public Scene getTopScene() {
		return sceneStack.size() == 0 ? null : (Scene) sceneStack.lastElement();
	}

	protected boolean terminated;

	/** The game thread's side of the handshake: acknowledges the pause and holds until it is cleared. */
	private void acknowledgePause() {
		pauseAcknowledged = true;
		while (pauseRequested) {
			try {
				Thread.sleep(1L);
			} catch (Exception e) {
			}
		}
		// Cleared so that a later waitForPause can pass its first wait loop.
		pauseAcknowledged = false;
	}

	/**
	 * Cross-thread handshake for mutating sceneStack. Waits until no other pause is in progress,
	 * raises pauseRequested, then blocks until the game thread acknowledges, at the start of
	 * updateFrame or from the wait loop near its end.
	 */
	private void waitForPause() {
		while (pauseRequested || pauseAcknowledged) {
			try {
				Thread.sleep(1L);
			} catch (Exception e) {
			}
		}
		// Reset before the request is raised, so only a new acknowledgement ends the second loop.
		pauseAcknowledged = false;
		pauseRequested = true;
		while (!pauseAcknowledged) {
			try {
				Thread.sleep(1L);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Any state except 4 counts as alive, including state 0 before update() has begun the scene.
	 */
	public boolean isAlive(Scene scene) {
		return scene.state != 4;
	}

	protected boolean exitRequested;

	protected Thread gameThread;

	protected volatile boolean pauseRequested;

	protected volatile boolean pauseAcknowledged;

	/**
	 * Time of the last GC and how long it took in ms; endFrame uses both to space collections.
	 */
	protected long lastGcCheck;
	protected long gcDuration;

	/**
	 * Origin and clip are reset so the overlay draws in full-screen coordinates whatever the
	 * layers left; its exceptions are ignored.
	 */
	private void drawOverlay(Graphics g) {

		g.setOrigin(0, 0);
		g.resetClip();

		try {
			overlayScene.paint(g);
		} catch (Exception e) {
		}
	}

	protected boolean transitioning;

	/**
	 * Marks every scene as state 4; updateFrame then finishes and removes them one per call.
	 * Feedback event 8 is sent at once.
	 */
	public boolean terminateAll() {
		for (int i = 0; i < sceneStack.size(); i++) {
			Scene scene = (Scene) sceneStack.elementAt(i);
			scene.state = 4;
		}
		Feedback fm = Feedback.getInstance();
		if (fm != null) {
			fm.sendEvent(8);
		}
		return true;
	}

	public void markNeedsReset() {
		needsReset = true;
	}

	protected boolean needsReset;

	/**
	 * Shows a type-3 dialog and returns true only when show() returns 4.
	 */
	protected boolean confirmExit() {
		MessageDialog dialog = new MessageDialog(3, "\u786e\u8ba4");
		dialog.setMessage("\u786e\u5b9a\u9000\u51fa\u6e38\u620f\u5417");
		int result = dialog.show();
		return result == 4;
	}

	public void requestExit() {
		exitRequested = true;
	}

	public boolean isExitRequested() {
		return exitRequested;
	}

	/**
	 * Marks every other scene as state 4, to be removed later by updateFrame, and puts next on
	 * top. An existing next keeps its state; a new one starts at 0 and gets this manager and a
	 * full redraw.
	 */
	public boolean replaceScene(Scene next) {
		if (terminated) {
			return true;
		}
		boolean usePause = gameThread != null && gameThread != Thread.currentThread();
		if (usePause) {
			waitForPause();
		}
		try {
			int existingIndex = sceneStack.indexOf(next);
			if (existingIndex != -1) {
				sceneStack.removeElementAt(existingIndex);
			}
			for (int i = 0; i < sceneStack.size(); i++) {
				((Scene) sceneStack.elementAt(i)).state = 4;
			}
			if (existingIndex == -1) {
				next.state = 0;
				requestFullRedraw();
				next.manager = this;
			}
			sceneStack.addElement(next);
			Canvas.getInstance().setCaption(next.title, next.text);
		} finally {
			if (usePause) {
				clearPauseRequest();
			}
		}
		return true;
	}

	public boolean isPaused() {
		return paused;
	}

	/**
	 * Paints activeScene and the overlay about every 50 ms until activeScene becomes null, waiting
	 * 50 ms after any failure before retrying. It then calls isFinished on the scene it started
	 * with and clears runThread.
	 */
	@Override
	public void run() {
		Scene shareScene = activeScene;
		while (activeScene != null) {
			try {
				Canvas canvas = Canvas.getInstance();
				Graphics g = canvas.beginFrame();
				activeScene.paint(g);
				if (overlayScene != null) {
					drawOverlay(g);
				}
				canvas.present();
				Thread.sleep(50L);
			} catch (Exception e) {
				try {
					Thread.sleep(50L);
				} catch (InterruptedException ie) {
				}
			}
		}
		if (shareScene != null) {
			try {
				shareScene.isFinished();
			} catch (Exception e) {
			}
		}
		runThread = null;
	}
}
