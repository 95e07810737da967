/*
 * Turns Android motion events into per-frame gesture actions for a set of rectangular targets,
 * each keyed by a row and column. handleMotion and enqueueSnapshot copy events into snapshots.
 * They keep the first event since the last commit as the press and the latest as the current
 * point, and they follow two pointers to add up a pinch distance. The code expects resolveFrame,
 * then processTarget calls, then commit: resolveFrame ends tracks of vanished targets and sorts
 * targets by sortZ, processTarget appends pooled actions to a pending list, and commit rebuilds
 * hover and active tracks, orders the actions and hands each to performAction. Snapshots arriving
 * between resolveFrame and the end of commit are queued and replayed afterwards.
 */
package ralrarex.android.gesture;

import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;

import ralrarex.android.ui.Graphics;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.ObjectList;

public abstract class GestureHandler {

	/**
	 * Static, so handleMotion on any instance captures into this one object; enqueueSnapshot
	 * copies it, so it is reused for every event.
	 */
	private static MotionSnapshot sharedSnapshot = new MotionSnapshot();
	public int cursorY;
	public int cursorX;
	/**
	 * offsetX and offsetY hold the layer size from setOffset or setOffsetY, returned by getWidth
	 * and getHeight.
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * Subtracted from screen positions before dividing by the zoom factor; set by setOrigin.
	 */
	private int originY;
	private int originX;
	/**
	 * Every target object ever made; attach decides which ones addTarget may reuse.
	 */
	private ObjectList<GestureTarget> targetPool = new ObjectList<GestureTarget>();
	/**
	 * Targets registered for the current frame, sorted by sortZ in resolveFrame.
	 */
	private ObjectList<GestureTarget> targets = new ObjectList<GestureTarget>();
	/**
	 * First snapshot since the last commit; it is refilled only while in the reset state (action
	 * -1).
	 */
	private MotionSnapshot pressSnapshot = new MotionSnapshot();
	/**
	 * Latest snapshot since the last commit; processTarget and commit read its position and
	 * action.
	 */
	private MotionSnapshot lastSnapshot = new MotionSnapshot();
	/**
	 * Tracks of targets held by a press, each keyed by the target's getKey value.
	 */
	private ObjectList<TouchTrack> activeTracks = new ObjectList<TouchTrack>();
	/**
	 * Tracks of targets that got a valid action in the last commit; processTarget treats
	 * membership as the press already being captured.
	 */
	private ObjectList<TouchTrack> hoverTracks = new ObjectList<TouchTrack>();
	/**
	 * Every track ever made; obtainTrack reuses one found in neither the active nor the hover
	 * list.
	 */
	private ObjectList<TouchTrack> trackPool = new ObjectList<TouchTrack>();
	/**
	 * Mirrors the SDK check in capture; when false, the pointer slots and pinchDelta are never
	 * updated.
	 */
	private boolean multiTouch;
	// per tracked pointer: x, y and pointer id (-1 when unused)
	private int[][] pointerState;
	/**
	 * Sum of distance changes between the two tracked pointers, in screen pixels. It is cleared
	 * when fewer than two pointers remain or when a pinch action is emitted.
	 */
	private int pinchDelta;
	/**
	 * Screen positions of both pointers at the moment the second one joined; hasStartPoints stays
	 * true until the next commit.
	 */
	private int[][] startPoints;
	private boolean hasStartPoints;
	protected int zoom;
	public boolean attached;
	/**
	 * Copies of snapshots that arrived while queueing was set; the array only grows, and
	 * queuedCount says how many entries are in use.
	 */
	private MotionSnapshot[] queuedSnapshots;
	private int queuedCount;
	private boolean queueing;
	/**
	 * Two action pools, the second for types 11 and 12; actionCounts says how many of each are
	 * handed out this frame.
	 */
	private ObjectList<GestureAction>[] actionLists;
	private int[] actionCounts;
	/**
	 * Actions that commit performs in order; resolveFrame seeds it with type 10 actions for
	 * vanished targets.
	 */
	private ObjectList<GestureAction> eventQueue;
	/**
	 * Actions built by processTarget during one frame; null until the first resolveFrame, so
	 * processTarget must not run before it.
	 */
	private ObjectList<GestureAction> pendingActions;
	/**
	 * Set in commit: true when the last committed snapshot was a down or a move.
	 */
	private boolean stable;
	// vertical correction added to every touch position
	private int touchOffsetY;

	/**
	 * Starts with both pointer slots empty (id -1), zoom 100 meaning a factor of 1.0, and an empty
	 * snapshot queue that grows on demand.
	 */
	protected GestureHandler() {
		eventQueue = new ObjectList<GestureAction>();
		multiTouch = Build.VERSION.SDK_INT >= 7;
		pointerState = new int[][] { new int[] { 0, 0, -1 }, new int[] { 0, 0, -1 } };
		startPoints = new int[][] { new int[2], new int[2] };
		hasStartPoints = false;
		zoom = 100;
		queuedSnapshots = new MotionSnapshot[0];
		queuedCount = 0;
		queueing = false;
		actionLists = new ObjectList[] { new ObjectList<GestureAction>(), new ObjectList<GestureAction>() };
		actionCounts = new int[2];
		touchOffsetY = -18;
	}

	/**
	 * Linear search returning the first match's index or -1; cellX is the first half of the split
	 * track id.
	 */
	private int indexOfCellX(ObjectList<TouchTrack> pList, int pCellX) {
		for (int i = 0; i < pList.count(); ++i) {
			if (pList.get(i).cellX == pCellX) {
				return i;
			}
		}
		return -1;
	}

	private int indexOfTrack(ObjectList<TouchTrack> pList, long pTrack) {
		for (int i = 0; i < pList.count(); ++i) {
			if (pList.get(i).trackId == pTrack) {
				return i;
			}
		}
		return -1;
	}

	private boolean containsCellX(ObjectList<TouchTrack> pList, int pCellX) {
		return indexOfCellX(pList, pCellX) != -1;
	}

	private boolean containsTrack(ObjectList<TouchTrack> pList, long pTrack) {
		return indexOfTrack(pList, pTrack) != -1;
	}

	/**
	 * Remembers which target a pointer pressed or hovers, where it started, and how far stepped
	 * dragging has advanced.
	 */
	private class TouchTrack {

		public long trackId;
		public int cellX;
		public int cellY;
		public float startX;
		public float startY;
		public float dragX;
		public float dragY;
		public GestureTarget target;

		/**
		 * Splits the id with BitUtil.splitLong into cellX and cellY, which commit later passes to
		 * findTarget as row and column; the drag position starts at the start point.
		 */
		public void setup(long pTrackId, float pStartX, float pStartY, GestureTarget pTarget) {
			int[] pos = BitUtil.splitLong(pTrackId);
			trackId = pTrackId;
			startX = pStartX;
			startY = pStartY;
			cellX = pos[0];
			cellY = pos[1];
			dragX = pStartX;
			dragY = pStartY;
			target = pTarget;
		}
	}

	/**
	 * Scans the pool for a track in neither list and reuses it, else grows the pool by one.
	 * Because commit resets hoverTracks before rebuilding it, the old hover tracks become free
	 * again within that commit.
	 */
	protected TouchTrack obtainTrack(long pTrackId, float pStartX, float pStartY, GestureTarget pTarget) {
		TouchTrack track = null;
		for (int i = 0; i < trackPool.count(); ++i) {
			track = trackPool.get(i);
			if (!activeTracks.contains(track) && !hoverTracks.contains(track)) {
				break;
			} else {
				track = null;
			}
		}
		if (track == null) {
			trackPool.append(track = new TouchTrack());
		}
		track.setup(pTrackId, pStartX, pStartY, pTarget);
		return track;
	}

	public GestureTarget getTarget(int pIndex) {
		return targets.get(pIndex);
	}

	/**
	 * Matches on both row and column; returns the first of any duplicates, or null.
	 */
	public GestureTarget findTarget(int pId, int pGroup) {
		for (int i = 0; i < targets.count(); ++i) {
			GestureTarget t = targets.get(i);
			if (t.row == pId && t.column == pGroup) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Registers nothing and returns null unless attached is set. Otherwise it resets the first
	 * pooled target that attach left inactive, or appends a new one, then fills it and adds it to
	 * targets. Nothing stops the same id from being added twice in a frame.
	 */
	public GestureTarget addTarget(int pId, int pX, int pY, int pWidth, int pHeight, int pGroup, TargetConfig pConfig) {
		if (attached) {
			GestureTarget target = null;
			for (int i = 0; i < targetPool.count(); ++i) {
				if (!targetPool.get(i).active) {
					target = targetPool.get(i);
					target.reset();
					break;
				}
			}
			if (target == null) {
				targetPool.append(target = new GestureTarget());
			}
			target.layer = this;
			target.row = pId;
			target.left = pX;
			target.top = pY;
			target.width = pWidth;
			target.height = pHeight;
			target.column = pGroup;
			target.event = pConfig;
			target.active = true;
			targets.append(target);
			return target;
		}
		return null;
	}

	public int getTargetCount() {
		return targets.count();
	}

	/**
	 * Hands out the next pooled action of its kind, growing the pool by one when all are in use.
	 * resolveFrame sets the counts back to zero, so an action is reused on the next frame and must
	 * not be kept past it. Only actions of types 11 and 12 get the two 2x2 coordinate arrays.
	 */
	protected GestureAction obtainAction(int pType, GestureTarget pTarget) {
		int index = 0;
		if (pType == 12 || pType == 11) {
			index = 1;
		}
		if (actionCounts[index] >= actionLists[index].count()) {
			actionLists[index].append(new GestureAction());
		}
		GestureAction action = actionLists[index].get(actionCounts[index]);
		actionCounts[index]++;
		if (index == 1 && action.touchMap == null) {
			action.touchMap = new int[2][2];
			action.cellMap = new int[2][2];
		}
		action.reset();
		action.type = pType;
		action.target = pTarget;
		return action;
	}

	/**
	 * Searches only actions still waiting in eventQueue, so during commit's draining loop it sees
	 * those not yet performed; pType -1 matches any type.
	 */
	protected GestureAction findActionById(long pId, int pType) {
		for (int i = 0; i < eventQueue.count(); ++i) {
			GestureAction a = eventQueue.get(i);
			if (a.target.getKey() == pId && (pType == -1 || a.type == pType)) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Tracks stay, so the next resolveFrame ends those whose targets are not added again.
	 */
	public void clearTargets() {
		targets.reset();
	}

	/** True while the layer holds targets or touch tracks from earlier frames. */
	public boolean isDirty() {
		return targets.count() > 0 || activeTracks.count() > 0 || hoverTracks.count() > 0;
	}

	/** Drops targets and touch tracks, so nothing of a scene that came or went stays pressed. */
	public void reset() {
		targets.reset();
		activeTracks.reset();
		hoverTracks.reset();
	}

	public int getZoom() {
		return zoom;
	}

	/**
	 * Zoom is a percentage; 150 makes the code divide screen distances by 1.5.
	 */
	public void setZoom(int pZoom) {
		zoom = pZoom;
	}

	public void setOrigin(int pScrollX, int pScrollY) {
		originX = pScrollX;
		originY = pScrollY;
	}

	/**
	 * Keeps the parts of a MotionEvent this class reads, so the values outlive the event; action
	 * -1 marks an empty snapshot.
	 */
	private static class MotionSnapshot {

		private class PointerReader {

			private MotionEvent event;

			public int getPointerCount() {
				return event.getPointerCount();
			}

			public int getPointerId(int index) {
				return event.getPointerId(index);
			}

			public void setEvent(MotionEvent pEvent) {
				event = pEvent;
			}

			/**
			 * Returns 0 when the event throws for the index, so a bad index yields 0 instead of an
			 * exception.
			 */
			public float getX(int index) {
				float x = 0;
				try {
					x = event.getX(index);
				} catch (Exception e) {
				}
				return x;
			}

			public float getY(int index) {
				float y = 0;
				try {
					y = event.getY(index);
				} catch (Exception e) {
				}
				return y;
			}
		}

		/**
		 * One reader for all snapshots, made lazily and pointed at each event in turn.
		 */
		private static PointerReader pointerReader;
		public int action;
		public float x;
		public float y;
		public int pointerCount;
		public int[] pointerIds;
		public float[] pointerCoords;

		public int pointerIdAt(int pIndex) {
			return pointerIds[pIndex];
		}

		public MotionSnapshot() {
			reset();
		}

		/**
		 * Captures the action and primary position, with the vertical correction added to y, then
		 * every pointer's id and raw coordinates packed as x,y pairs. On SDK below 7 it builds a
		 * single pointer with id 0 from the primary position.
		 */
		public void capture(GestureHandler pHandler, MotionEvent pEvent) {
			action = pEvent.getAction();
			x = pEvent.getX();
			y = pEvent.getY() + pHandler.touchOffsetY;
			if (Build.VERSION.SDK_INT >= 7) {
				if (pointerReader == null) {
					pointerReader = new PointerReader();
				}
				pointerReader.setEvent(pEvent);
				pointerCount = pointerReader.getPointerCount();
				// Arrays are rebuilt only when the pointer count changes, so a snapshot keeps
				// reusing them while the count stays the same.
				if (pointerIds == null || pointerIds.length != pointerCount) {
					pointerIds = new int[pointerCount];
					pointerCoords = new float[pointerCount << 1];
				}
				for (int i = 0; i < pointerCount; ++i) {
					pointerIds[i] = pointerReader.getPointerId(i);
					// Pointer i occupies entries 2i and 2i+1, so three pointers fill six floats.
					pointerCoords[(i << 1) + 0] = pointerReader.getX(i);
					pointerCoords[(i << 1) + 1] = pointerReader.getY(i);
				}
			} else {
				pointerCount = 1;
				if (pointerIds == null || pointerIds.length != pointerCount) {
					pointerIds = new int[pointerCount];
					pointerCoords = new float[pointerCount << 1];
				}
				pointerIds[0] = 0;
				pointerCoords[0] = x;
				pointerCoords[1] = y;
			}
		}

		/**
		 * Resizes its arrays to the source's lengths before copying, so the copy never shares
		 * arrays with pOther.
		 */
		public void copyFrom(GestureHandler pHandler, MotionSnapshot pOther) {
			action = pOther.action;
			x = pOther.x;
			y = pOther.y;
			pointerCount = pOther.pointerCount;
			if (pointerIds == null || pointerIds.length != pOther.pointerIds.length) {
				pointerIds = new int[pOther.pointerIds.length];
			}
			System.arraycopy(pOther.pointerIds, 0, pointerIds, 0, pointerIds.length);
			if (pointerCoords == null || pointerCoords.length != pOther.pointerCoords.length) {
				pointerCoords = new float[pOther.pointerCoords.length];
			}
			System.arraycopy(pOther.pointerCoords, 0, pointerCoords, 0, pointerCoords.length);
		}

		/**
		 * True in the reset state, which lasts from construction or commit until an event is
		 * copied in.
		 */
		public boolean isReleased() {
			return action == -1;
		}

		public float pointerXAt(int index) {
			return pointerCoords[(index << 1) + 0];
		}

		public void reset() {
			action = -1;
		}

		public float pointerYAt(int i) {
			return pointerCoords[(i << 1) + 1];
		}

		public int getAction() {
			return action;
		}

		public int getPointerCount() {
			return pointerCount;
		}
	}

	public void onKey(int code, KeyEvent event) {
	}

	public void onKeyUp(int code, KeyEvent event) {
	}

	public void onResize(int pSurfaceWidth) {
	}

	/**
	 * Goes through the shared snapshot; enqueueSnapshot copies it, so the MotionEvent itself is
	 * not kept.
	 */
	public synchronized void handleMotion(MotionEvent pEvent) {
		sharedSnapshot.capture(this, pEvent);
		enqueueSnapshot(sharedSnapshot);
	}

	/**
	 * Outside a frame, fills the press snapshot if it is empty, always overwrites the last
	 * snapshot, and updates the two pointer slots and pinchDelta.
	 */
	public synchronized void enqueueSnapshot(MotionSnapshot pSnapshot) {
		// While a frame is being resolved, the snapshot is copied into the queue instead, adding a
		// slot when full, and commit replays it later so the frame works on unchanging data.
		if (queueing) {
			if (queuedCount >= queuedSnapshots.length) {
				MotionSnapshot[] arr = new MotionSnapshot[queuedSnapshots.length + 1];
				System.arraycopy(queuedSnapshots, 0, arr, 0, queuedSnapshots.length);
				arr[arr.length - 1] = new MotionSnapshot();
				queuedSnapshots = arr;
			}
			queuedSnapshots[queuedCount].copyFrom(this, pSnapshot);
			queuedCount++;
			return;
		}
		// Only the first event after a commit fills the press snapshot, so a down followed by
		// moves keeps the down as the press.
		if (pressSnapshot.isReleased()) {
			pressSnapshot.copyFrom(this, pSnapshot);
		}
		lastSnapshot.copyFrom(this, pSnapshot);
		if (multiTouch) {
			int action = pSnapshot.getAction();
			if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE) {
				// A cancel or outside event forgets both pointers and the accumulated pinch.
				pointerState[0][2] = pointerState[1][2] = -1;
				pinchDelta = 0;
			} else {
				int oldDistance;
				// A distance of -1 marks that fewer than two pointers were held.
				if (pointerState[0][2] == -1 || pointerState[1][2] == -1) {
					oldDistance = -1;
				} else {
					int dx = pointerState[1][0] - pointerState[0][0];
					int dy = pointerState[1][1] - pointerState[0][1];
					oldDistance = (int) Math.sqrt(dx * dx + dy * dy);
				}
				// Slots are refilled from this event; a pointer lifting in it, or one with an id
				// above 1, leaves its slot at -1.
				pointerState[0][2] = pointerState[1][2] = -1;
				int pointerCount = pSnapshot.getPointerCount();
				for (int k = 0; k < pointerCount; ++k) {
					int j = pSnapshot.pointerIdAt(k);
					// The pointer-up test masks the action with each pointer-up constant and skips
					// id 0 or 1 when those bits are present. Slots are indexed by pointer position
					// k, and the id goes into entry 2.
					if (j < pointerState.length && !(j == 0 && (action & MotionEvent.ACTION_POINTER_1_UP) == MotionEvent.ACTION_POINTER_1_UP) && !(j == 1 && (action & MotionEvent.ACTION_POINTER_2_UP) == MotionEvent.ACTION_POINTER_2_UP)) {
						pointerState[k][0] = (int) pSnapshot.pointerXAt(k);
						// The offset is added here because capture stores raw pointer coordinates
						// without it.
						pointerState[k][1] = (int) pSnapshot.pointerYAt(k) + touchOffsetY;
						pointerState[k][2] = j;
					}
				}
				int newDistance;
				if (pointerState[0][2] == -1 || pointerState[1][2] == -1) {
					newDistance = -1;
				} else {
					int dx = pointerState[1][0] - pointerState[0][0];
					int dy = pointerState[1][1] - pointerState[0][1];
					newDistance = (int) Math.sqrt(dx * dx + dy * dy);
				}
				// The event in which a second pointer joins records both positions as the pinch
				// start.
				if (oldDistance == -1 && newDistance != -1) {
					startPoints[0][0] = pointerState[0][0];
					startPoints[0][1] = pointerState[0][1];
					startPoints[1][0] = pointerState[1][0];
					startPoints[1][1] = pointerState[1][1];
					hasStartPoints = true;
				}
				// Example: slots 100 apart before and 130 after add 30 to pinchDelta; if either
				// distance is missing, the sum restarts at 0.
				if (oldDistance != -1 && newDistance != -1) {
					pinchDelta += newDistance - oldDistance;
				} else {
					pinchDelta = 0;
				}
			}
		}
	}

	public abstract void init();

	protected abstract void performAction(GestureAction pAction);

	/**
	 * Marks every pooled target free, then marks again those still registered or still referenced
	 * by a track, with their configs in use, so addTarget cannot recycle a target a track points
	 * to. Sets attached, which addTarget requires.
	 */
	public void attach(Graphics g) {
		for (int i = 0; i < targetPool.count(); ++i) {
			targetPool.get(i).active = false;
		}
		for (int i = 0; i < targets.count(); ++i) {
			GestureTarget t = targets.get(i);
			t.active = true;
			if (t.event != null) {
				t.event.inUse = true;
			}
		}
		for (int i = 0; i < activeTracks.count(); ++i) {
			GestureTarget t = activeTracks.get(i).target;
			if (t != null) {
				t.active = true;
				if (t.event != null) {
					t.event.inUse = true;
				}
			}
		}
		for (int i = 0; i < hoverTracks.count(); ++i) {
			GestureTarget t = hoverTracks.get(i).target;
			if (t != null) {
				t.active = true;
				if (t.event != null) {
					t.event.inUse = true;
				}
			}
		}
		attached = true;
	}

	/**
	 * Like findActionById, but matches the target's row instead of its key.
	 */
	protected GestureAction findActionAt(int pId, int pType) {
		for (int i = 0; i < eventQueue.count(); ++i) {
			GestureAction a = eventQueue.get(i);
			if (a.target.row == pId && (pType == -1 || a.type == pType)) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Left and top edges are inside, right and bottom edges outside: with left 10 and width 5, x
	 * values 10 to 14 pass.
	 */
	protected boolean inBounds(int x, int y, int left, int top, int width, int height) {
		return left <= x && x < left + width && top <= y && y < top + height;
	}

	/**
	 * Appends this target's actions to pendingActions when the latest point, mapped to content
	 * coordinates, lies inside it. Returns true only then, and only if hasFlag(1) is false. Which
	 * actions it emits depends on the event type, whether the last commit left the target hovered,
	 * whether it holds an active track, and where the press began.
	 */
	protected boolean processTarget(GestureTarget pTarget) {
		// With no event since the last commit there is nothing to process.
		if (lastSnapshot.isReleased()) {
			return false;
		}
		// Screen to content: with zoom 200, originX 100 and a touch at x 300, x becomes
		// (300-100)/2.0 = 100.
		double zoomF = zoom / 100f;
		int x = (int) ((lastSnapshot.x - originX) / zoomF);
		int y = (int) ((lastSnapshot.y - originY) / zoomF);
		int pressX = (int) ((pressSnapshot.x - originX) / zoomF);
		int pressY = (int) ((pressSnapshot.y - originY) / zoomF);
		int type = lastSnapshot.action;
		TargetConfig config = pTarget.event;
		if (inBounds(x, y, pTarget.left, pTarget.top, pTarget.width, pTarget.height)) {
			boolean pressInTarget = inBounds(pressX, pressY, pTarget.left, pTarget.top, pTarget.width, pTarget.height);
			// Being in the hover set from the last commit counts as the press already being
			// captured by this target.
			boolean pressCaptured = containsTrack(hoverTracks, pTarget.getKey());
			int activePointerIndex = indexOfTrack(activeTracks, pTarget.getKey());
			int hoverIndex = indexOfTrack(hoverTracks, pTarget.getKey());
			// Where this target's actions begin, so pinch actions can be placed among them later.
			int actionStartIndex = pendingActions.count();
			switch (type) {
			// A down not yet captured emits type 2; only if the target holds no active track does
			// it also emit type 0 and add a new track.
			case MotionEvent.ACTION_DOWN:
				if (!pressCaptured) {
					pendingActions.append(obtainAction(2, pTarget));
					if (activePointerIndex == -1) {
						pendingActions.append(obtainAction(0, pTarget));
						activeTracks.append(obtainTrack(pTarget.getKey(), x, y, pTarget));
						activePointerIndex = activeTracks.count() - 1;
					}
				}
				break;
			// Cancel is handled like up.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (pressCaptured) {
					if (activePointerIndex != -1) {
						pendingActions.append(obtainAction(5, pTarget));
					}
					pendingActions.append(obtainAction(1, pTarget));
				} else {
					// A press that began inside with a down but was never captured gets the whole
					// sequence 0, 5, 1, 3, 6 in one frame; otherwise 2, 1, 3.
					if (pressInTarget && pressSnapshot.action == MotionEvent.ACTION_DOWN) {
						pendingActions.append(obtainAction(0, pTarget));
						pendingActions.append(obtainAction(5, pTarget));
						pendingActions.append(obtainAction(1, pTarget));
						pendingActions.append(obtainAction(3, pTarget));
						pendingActions.append(obtainAction(6, pTarget));
					} else {
						pendingActions.append(obtainAction(2, pTarget));
						pendingActions.append(obtainAction(1, pTarget));
						pendingActions.append(obtainAction(3, pTarget));
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (pressCaptured) {
					if (activePointerIndex != -1) {
						TouchTrack track = activeTracks.get(activePointerIndex);
						int xStep = 0;
						int yStep = 0;
						boolean canDrag = false;
						// Stepped dragging needs a positive step size on at least one axis; the
						// distance since the last step is divided by it and truncated toward zero.
						if (config != null && (config.pointX > 0 || config.pointY > 0)) {
							float dxDrag = x - track.dragX;
							float dyDrag = y - track.dragY;
							if (config.pointX > 0) {
								xStep = (int) (dxDrag / config.pointX);
							}
							if (config.pointY > 0) {
								yStep = (int) (dyDrag / config.pointY);
							}
							canDrag = true;
						}
						// Example: pointX 20 and a move of 47 since dragX give xStep 2; dragX
						// advances by 40, so the remaining 7 count toward the next step. With no
						// whole step, the else branch runs instead.
						if (canDrag && (xStep != 0 || yStep != 0)) {
							GestureAction drag = obtainAction(8, pTarget);
							drag.downX = xStep;
							drag.downY = yStep;
							pendingActions.append(drag);
							track.dragX += xStep * config.pointX;
							track.dragY += yStep * config.pointY;
						} else {
							GestureAction u;
							if (config != null && config.values != null) {
								// map the position onto a grid cell, skipping the gap cells
								u = obtainAction(9, pTarget);
								// values[0] and [1] are subtracted as the grid origin, [2] and [3]
								// are its size, and [4] and [5] are the column and row counts.
								// With origin 10, width 200, 10 columns and x 75, the cell is
								// 65/20 = 3. With a count of one or less, that axis is not
								// computed here.
								if (config.values[4] > 1) {
									u.downX = (x - config.values[0]) / (config.values[2] / config.values[4]);
								}
								if (config.values[5] > 1) {
									u.downY = (y - config.values[1]) / (config.values[3] / config.values[5]);
								}
								// Needs at least eight values. Example with offset 3 and stride 3:
								// cells 4 and 5 fold into 3, and cell 6 becomes 4.
								if (7 < config.values.length) {
									int offset = config.values[6];
									int stride = config.values[7];
									if (offset < u.downX && u.downX < offset + stride) {
										u.downX = offset;
									} else if (offset + stride <= u.downX) {
										u.downX = u.downX - (stride - 1);
									}
									if (offset < u.downY && u.downY < offset + stride) {
										u.downY = offset;
									} else if (offset + stride <= u.downY) {
										u.downY = u.downY - (stride - 1);
									}
								}
								// Clamps each axis to 0 through count-1, so points outside the
								// grid still report an edge cell.
								u.downX = u.downX >= config.values[4] ? config.values[4] - 1 : u.downX;
								u.downX = u.downX < 0 ? 0 : u.downX;
								u.downY = u.downY >= config.values[5] ? config.values[5] - 1 : u.downY;
								u.downY = u.downY < 0 ? 0 : u.downY;
								pendingActions.append(u);
							} else {
								// Without a grid, type 7 reports the offset from where the track
								// started.
								u = obtainAction(7, pTarget);
								u.downX = (int) (x - track.startX);
								u.downY = (int) (y - track.startY);
								pendingActions.append(u);
							}
						}
					} else {
						// Hovered but not held gives type 4.
						pendingActions.append(obtainAction(4, pTarget));
					}
				} else {
					// A move onto a target that has not captured the press emits type 2. If the
					// press began inside with a down, it also emits 0 and a type 7 holding the
					// offset from the press, and the target's active track is replaced by one
					// starting here.
					pendingActions.append(obtainAction(2, pTarget));
					if (pressInTarget && pressSnapshot.action == MotionEvent.ACTION_DOWN) {
						pendingActions.append(obtainAction(0, pTarget));
						GestureAction d = obtainAction(7, pTarget);
						d.downX = x - pressX;
						d.downY = y - pressY;
						pendingActions.append(d);
						if (activePointerIndex != -1) {
							activeTracks.removeAt(activePointerIndex);
						}
						activeTracks.append(obtainTrack(pTarget.getKey(), x, y, pTarget));
						activePointerIndex = activeTracks.count() - 1;
					}
				}
				break;
			}
			if (multiTouch) {
				// For nonzero zoom, this is true exactly when pinchDelta is nonzero.
				if (pinchDelta / zoomF != 0) {
					int startX1 = (int) ((startPoints[0][0] - originX) / zoomF);
					int startY1 = (int) ((startPoints[0][1] - originY) / zoomF);
					int startX2 = (int) ((startPoints[1][0] - originX) / zoomF);
					int startY2 = (int) ((startPoints[1][1] - originY) / zoomF);
					// Both pinch start points must fall inside the target after the same
					// screen-to-content mapping.
					if (inBounds(startX1, startY1, pTarget.left, pTarget.top, pTarget.width, pTarget.height) && inBounds(startX2, startY2, pTarget.left, pTarget.top, pTarget.width, pTarget.height)) {
						// pinch actions go after the leading finished actions of this target
						int startIndex = actionStartIndex;
						while (startIndex < pendingActions.count() && pendingActions.get(startIndex).isValid()) {
							++startIndex;
						}
						// The start action appears only before commit clears hasStartPoints.
						// touchMap carries the start points and cellMap the current slot
						// positions, both in screen coordinates.
						if (hasStartPoints) {
							GestureAction pinchStart = obtainAction(11, pTarget);
							pinchStart.pointerIndex = 0;
							System.arraycopy(startPoints[0], 0, pinchStart.touchMap[0], 0, 2);
							System.arraycopy(startPoints[1], 0, pinchStart.touchMap[1], 0, 2);
							System.arraycopy(pointerState[0], 0, pinchStart.cellMap[0], 0, 2);
							System.arraycopy(pointerState[1], 0, pinchStart.cellMap[1], 0, 2);
							pendingActions.insertAt(pinchStart, startIndex++);
						}
						GestureAction pinchUpdate = obtainAction(12, pTarget);
						// The delta is scaled to content: pinchDelta 30 at zoom 150 gives
						// pointerIndex 20.
						pinchUpdate.pointerIndex = (int) (pinchDelta / zoomF);
						System.arraycopy(startPoints[0], 0, pinchUpdate.touchMap[0], 0, 2);
						System.arraycopy(startPoints[1], 0, pinchUpdate.touchMap[1], 0, 2);
						System.arraycopy(pointerState[0], 0, pinchUpdate.cellMap[0], 0, 2);
						System.arraycopy(pointerState[1], 0, pinchUpdate.cellMap[1], 0, 2);
						pendingActions.insertAt(pinchUpdate, startIndex++);
						// Clearing the delta means only the first processed target whose bounds
						// hold both start points gets it.
						pinchDelta = 0;
					}
				}
			}
			return !pTarget.hasFlag(1);
		}
		return false;
	}

	public GestureTarget getTargetById(int pId) {
		for (int i = 0; i < targets.count(); ++i) {
			GestureTarget t = targets.get(i);
			if (t.row == pId) {
				return t;
			}
		}
		return null;
	}

	public abstract boolean isEnabled();

	/**
	 * Starts a frame: it sets queueing so new snapshots wait, resets the action pools and
	 * eventQueue, ends tracks of targets no longer registered, sorts targets, and clears
	 * pendingActions. It must run before processTarget and commit.
	 */
	protected void resolveFrame() {
		queueing = true;
		double zoomF = zoom / 100f;
		eventQueue.reset();
		for (int i = 0; i < actionCounts.length; ++i) {
			actionCounts[i] = 0;
		}
		for (int i = 0; i < 2; ++i) {
			ObjectList<TouchTrack> tracks = i == 0 ? activeTracks : hoverTracks;
			// Walking backwards keeps indices valid while removing; each removed track queues a
			// type 10 action for its old target, ahead of anything processTarget adds.
			for (int j = tracks.count() - 1; j >= 0; --j) {
				boolean removeTrack = true;
				for (int k = 0; k < targets.count(); ++k) {
					if (tracks.get(j).trackId == targets.get(k).getKey()) {
						removeTrack = false;
						break;
					}
				}
				if (removeTrack) {
					eventQueue.append(obtainAction(10, tracks.get(j).target));
					tracks.removeAt(j);
				}
			}
		}
		// Bubble sort ascending by sortZ; swapping only on strictly greater keeps equal targets in
		// insertion order.
		for (int i = 0; i < targets.count() - 1; ++i) {
			for (int j = targets.count() - 1; j > i; --j) {
				GestureTarget a1 = targets.get(j - 1);
				GestureTarget a2 = targets.get(j);
				if (a1.sortZ > a2.sortZ) {
					targets.setAt(a1, j);
					targets.setAt(a2, j - 1);
				}
			}
		}
		// cursorX and cursorY keep their old values when no event arrived.
		if (!lastSnapshot.isReleased()) {
			cursorX = (int) ((lastSnapshot.x - originX) / zoomF);
			cursorY = (int) ((lastSnapshot.y - originY) / zoomF);
		}
		if (pendingActions == null) {
			pendingActions = new ObjectList<GestureAction>();
		}
		pendingActions.reset();
	}

	public synchronized void onMotionUpdate(MotionEvent pEvent) {
	}

	public void detach(Graphics g) {
		attached = false;
	}

	/**
	 * Builds the key from both coordinates with GestureTarget.createKey and looks for a hover
	 * track with it.
	 */
	public boolean isHoverAt(int pX, int pY) {
		return containsTrack(hoverTracks, GestureTarget.createKey(pX, pY));
	}

	/**
	 * Ends a frame: rebuilds hover and active tracks from pendingActions and moves those actions
	 * into eventQueue, adding type 3, 6 and 13 actions. It then stamps the pointer position,
	 * performs each action in order, clears both snapshots and replays queued ones.
	 */
	protected void commit() {
		double zoomF = zoom / 100f;
		// Actions before startIndex are the type 10 actions from resolveFrame.
		int startIndex = eventQueue.count();
		if (!lastSnapshot.isReleased()) {
			int x = (int) ((lastSnapshot.x - originX) / zoomF);
			int y = (int) ((lastSnapshot.y - originY) / zoomF);
			for (int i = hoverTracks.count() - 1; i >= 0; --i) {
				TouchTrack track = hoverTracks.get(i);
				int insertionIndex = pendingActions.count();
				// The last pending action of the track's target decides: if it is valid, the
				// target keeps hover and nothing is added; if not, the insertion goes right after
				// it; with none, at the end.
				for (int j = 0; j < pendingActions.count(); ++j) {
					GestureAction a = pendingActions.get(j);
					if (a.target.getKey() == track.trackId) {
						if (a.isValid()) {
							insertionIndex = -1;
						} else {
							insertionIndex = j + 1;
						}
					}
				}
				if (insertionIndex != -1) {
					// The target is found again by the track's split key and gets type 3, followed
					// by 6 if it also held an active track.
					GestureTarget t = findTarget(track.cellX, track.cellY);
					if (t != null) {
						pendingActions.insertAt(obtainAction(3, t), insertionIndex);
						if (containsTrack(activeTracks, t.getKey())) {
							pendingActions.insertAt(obtainAction(6, t), insertionIndex + 1);
						}
					}
				}
			}
			// The new hover set is every target with at least one valid pending action, each track
			// starting at the current content position.
			hoverTracks.reset();
			for (int i = 0; i < targets.count(); ++i) {
				boolean hover = false;
				GestureTarget t = targets.get(i);
				for (int k = pendingActions.count() - 1; k >= 0; --k) {
					GestureAction a = pendingActions.get(k);
					if (a.target == t && a.isValid()) {
						hover = true;
						break;
					}
				}
				if (hover) {
					hoverTracks.append(obtainTrack(t.getKey(), x, y, t));
				}
			}
			// Active tracks survive only for targets that are still hovered.
			for (int i = activeTracks.count() - 1; i >= 0; --i) {
				TouchTrack track = activeTracks.get(i);
				boolean remove = true;
				for (int j = 0; j < hoverTracks.count(); ++j) {
					TouchTrack track2 = hoverTracks.get(j);
					if (track.trackId == track2.trackId) {
						remove = false;
						break;
					}
				}
				if (remove) {
					activeTracks.removeAt(i);
				}
			}
			// Only the frame processed right after a second pointer joins sees the pinch start.
			hasStartPoints = false;
			for (int i = 0; i < pendingActions.count(); ++i) {
				eventQueue.append(pendingActions.get(i));
			}
			// Any action other than down or move, such as up or cancel, ends all hover and active
			// tracks.
			stable = lastSnapshot.action == MotionEvent.ACTION_DOWN || lastSnapshot.action == MotionEvent.ACTION_MOVE;
			if (!stable) {
				hoverTracks.reset();
				activeTracks.reset();
			}
		}
		// Each hover track gets a type 13 action right after the first valid action from
		// startIndex on, or at the end when there is none.
		for (int i = 0; i < hoverTracks.count(); ++i) {
			TouchTrack track = hoverTracks.get(i);
			int insertionIndex = startIndex;
			for (int k = startIndex; k < eventQueue.count(); ++k) {
				GestureAction a = eventQueue.get(k);
				if (a.isValid()) {
					insertionIndex = k + 1;
					break;
				}
				insertionIndex = -1;
			}
			if (insertionIndex == -1) {
				insertionIndex = eventQueue.count();
			}
			eventQueue.insertAt(obtainAction(13, track.target), insertionIndex);
		}
		// Every action except type 10 is stamped with the current content position of the point.
		if (!lastSnapshot.isReleased()) {
			int x = (int) ((lastSnapshot.x - originX) / zoomF);
			int y = (int) ((lastSnapshot.y - originY) / zoomF);
			for (int i = 0; i < eventQueue.count(); ++i) {
				GestureAction a = eventQueue.get(i);
				if (a.type != 10) {
					a.pointerX = x;
					a.pointerY = y;
				}
			}
		}
		// Runs in queue order; performAction is called while eventQueue still holds the rest,
		// which findActionById and findActionAt search.
		while (eventQueue.count() > 0) {
			GestureAction a = eventQueue.first();
			eventQueue.removeAt(0);
			performAction(a);
		}
		// Resetting both snapshots makes the next event the press snapshot again.
		pressSnapshot.reset();
		lastSnapshot.reset();
		// Queueing is cleared before the replay so queued snapshots take the normal path in
		// arrival order, the first becoming the new press snapshot.
		queueing = false;
		for (int i = 0; i < queuedCount; ++i) {
			enqueueSnapshot(queuedSnapshots[i]);
		}
		queuedCount = 0;
	}

	public abstract void render(Graphics g);

	/**
	 * Matches on cellX, the first half of the track key, not on the full key.
	 */
	public boolean isHoverId(int pId) {
		return containsCellX(hoverTracks, pId);
	}

	public boolean isActiveAt(int pX, int pY) {
		return containsTrack(activeTracks, GestureTarget.createKey(pX, pY));
	}

	public boolean isStable() {
		return stable;
	}

	public boolean isActiveId(int pId) {
		return containsCellX(activeTracks, pId);
	}

	public int getOriginX() {
		return originX;
	}

	public int getOriginY() {
		return originY;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	/** The layer's area: its origin, and its size as set by setOffset. */
	public int getX() {
		return originX;
	}

	public int getY() {
		return originY;
	}

	/**
	 * Width and height come from setOffset or setOffsetY.
	 */
	public int getWidth() {
		return offsetX;
	}

	public int getHeight() {
		return offsetY;
	}

	/**
	 * Same result as isActiveId.
	 */
	public boolean isTouched(int pId) {
		return isActiveId(pId);
	}

	public void setOffsetY(int pOffsetY) {
		offsetY = pOffsetY;
	}

	public void setOffset(int pX, int pY) {
		offsetX = pX;
		offsetY = pY;
	}

	public void onScrollChange(int pScrollY) {
	}
}
