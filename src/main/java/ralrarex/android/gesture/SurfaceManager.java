/*
 * Keeps an ordered list of GestureHandler layers and fans each call out to all of them. Key and
 * state calls, attach, detach and clearTargets run from the last layer to the first, while render
 * runs from the first, so later layers paint on top. refreshItems gathers every layer's targets,
 * sorts them by priority and offers them to their layers until one accepts. handleOrientation
 * detects an orientation change and runs animateRotation. That method renders the layers into two
 * square offscreen buffers and draws a rotating, scaling transition between them, with the
 * rotating flag raised the whole time. Subclasses supply prepareFrame, which is called before each
 * buffer for the new orientation is rendered.
 */
package ralrarex.android.gesture;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.view.KeyEvent;

import java.util.Vector;

import ralrarex.android.interp.Interpolator;
import ralrarex.android.scene.SceneManager;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;

public abstract class SurfaceManager {
    /**
     * True only while handleOrientation is running an animation; isRotating and isActive report
     * it.
     */
    private boolean rotating;
    protected Vector<GestureHandler> layers = new Vector<>();
    /**
     * Scratch array for refreshItems. It only grows, so entries past the current target count may
     * hold stale targets.
     */
    private GestureTarget[] sortedItems = new GestureTarget[0];
    /**
     * -1 means no orientation has been recorded yet, so the first check only records one and never
     * animates.
     */
    protected int lastOrientation = -1;
    /**
     * Reused by every getBounds call, so each call overwrites the array returned before.
     */
    private int[] bounds = new int[4];
    /**
     * Two square images indexed by orientation parity (orientation % 2), with a drawing surface in
     * the matching slot of surfaces.
     */
    private Image[] buffers;
    private Graphics[] surfaces;
    /**
     * Width and height of the content last rendered into each buffer. A width of 0 marks that
     * buffer as not yet rendered.
     */
    private int[][] bufferSizes;
    /**
     * Set once a render of that buffer has been started during the current animation, so each
     * buffer is drawn at most once.
     */
    private boolean[] bufferDirty;
    private int frontIndex;
    private int backIndex;

    protected SurfaceManager() {
        int size;
        IApplication app = IApplication.getCurrentApp();

        // The side is the larger screen dimension, so one square buffer can hold the content in
        // either orientation, e.g. 1280 for a 720x1280 screen.
        if (app.getWidth() > app.getHeight()) {
            size = app.getWidth();
        } else {
            size = app.getHeight();
        }
        buffers = new Image[2];
        surfaces = new Graphics[2];

        bufferSizes = new int[buffers.length][2];
        bufferDirty = new boolean[2];
        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = Image.create(size, size, false);
            surfaces[i] = buffers[i].getGraphics();
        }
    }

    private void animateRotation(int fromOrientation, int toOrientation) {
        if (buffers != null) {
            Canvas _canvas;
            Graphics _target;
            int _duration;
            int _halfDuration;
            int _partialWidth;
            int _partialHeight;
            int _fromWidth;
            int _fromHeight;
            float _fromAngle;
            float _currentAngle;
            long _startTime;
            int[] _currentBounds;
            float _angle;
            _canvas = Canvas.getInstance();
            IApplication _app = IApplication.getCurrentApp();
            SceneManager _formManager = _app.getFormManager();
            // The animation runs only below Honeycomb; on later versions the method only releases
            // the buffers.
            if (!hasHoneycomb()) {
                // The buffers are null after releaseBuffers, so they are recreated here. Image
                // error reporting is off during allocation, and a failure releases whatever was
                // created.
                if (buffers[0] == null) {
                    int size;

                    if (_app.getWidth() > _app.getHeight()) {
                        size = _app.getWidth();
                    } else {
                        size = _app.getHeight();
                    }
                    buffers = new Image[2];
                    surfaces = new Graphics[2];

                    bufferSizes = new int[buffers.length][2];
                    bufferDirty = new boolean[2];
                    Image.setErrorReporting(false);
                    try {
                        for (int i = 0; i < buffers.length; i++) {
                            buffers[i] = Image.create(size, size, false);
                            surfaces[i] = buffers[i].getGraphics();
                        }
                    } catch (Throwable e) {
                        releaseBuffers();
                    } finally {
                        Image.setErrorReporting(true);
                    }
                }
                // Clears both size records and dirty flags so that each buffer counts as
                // unrendered for this animation.
                for (int i = 0; i < bufferSizes.length; i++) {
                    bufferSizes[i][1] = bufferSizes[i][0] = 0;
                    bufferDirty[i] = false;
                }
                // By default the start size takes the swapped axes of the canvas's getHeight2 and
                // getWidth2. When both orientations share parity, such as 0 to 2, the axes are not
                // swapped and the screen is first cleared to black.
                _fromWidth = _canvas.getHeight2();
                _fromHeight = _canvas.getWidth2();
                if (fromOrientation % 2 == toOrientation % 2) {
                    _fromWidth = _canvas.getWidth2();
                    _fromHeight = _canvas.getHeight2();
                    Graphics target;
                    if ((target = _canvas.beginDraw()) == null) {
                        return;
                    }
                    target.setColor(0, 0, 0);
                    target.fillRect(0.0f, 0.0f, _canvas.getWidth(), _canvas.getHeight());
                    _canvas.endDraw();
                }

                // Orientations 0 and 2 share buffer 0, and 1 and 3 share buffer 1. For 0 to 1, the
                // front is 0 and the back is 1. For 0 to 2, both are 0, so the front render also
                // serves as the back.
                frontIndex = fromOrientation % 2;
                backIndex = toOrientation % 2;
                bufferDirty[frontIndex] = true;
                Image poFrom = buffers[frontIndex];
                Graphics offscreenFrom = surfaces[frontIndex];
                int[] poFromBounds = bufferSizes[frontIndex];
                //render frontbuffer
                _currentBounds = this.getBounds();
                // The content size, from the width and height of getBounds, is recorded before
                // rendering. The transform later uses it to centre and scale the image.
                poFromBounds[0] = _currentBounds[2];
                poFromBounds[1] = _currentBounds[3];

                _target = _canvas.beginOffscreenDraw(offscreenFrom);
                if (_target != null) {
                    if (_formManager != null) {
                        _formManager.requestFullRedraw();
                    }
                    _target.setColor(0, 0, 0);
                    _target.fillRect(0.0f, 0.0f, (float) poFrom.getWidth(), (float) poFrom.getHeight());
                    _target.setClip(0, 0, poFromBounds[0], poFromBounds[1]);
                    //render interface elements
                    drawFromBottom(_target);
                    _canvas.endOffscreenDraw(_target);
                    _target.flush();
                }

                // The start angle is (from - to) * 90, and the turn is its negation normalised
                // into (-180, 180], which picks the shorter direction. For 0 to 1: start -90, turn
                // 90. For 0 to 3: start -270, turn 270 becomes -90. For 0 to 2: the turn stays
                // 180.
                _fromAngle = fromOrientation * 90 - toOrientation * 90;
                _angle = 0 - _fromAngle;
                if (_angle < 0) {
                    _angle += 360;
                }
                if (_angle > 180) {
                    _angle -= 360;
                }
                // The duration is 1300 ms per 180 degrees, capped at 650. Any turn of 90 degrees
                // or more takes 650 ms, while a 45-degree turn takes 325 ms.
                _duration = (int) Math.abs(_angle) * 1300 / 180;
                if (_duration > 650) {
                    _duration = 650;
                }
                // The front buffer is shown in the first half of the animation and the back buffer
                // in the second half.
                _halfDuration = _duration / 2;
                _startTime = System.currentTimeMillis();
                _partialWidth = _fromWidth;
                _partialHeight = _fromHeight;
                _currentAngle = _fromAngle;
                // Each pass draws one frame. The loop ends only by returning: on an exit request,
                // on termination, when beginDraw returns null, or once the full duration has
                // passed with the orientation unchanged.
                while (true) {
                    if (_formManager.isExitRequested()) {
                        return; // EXIT Scene Rotation
                    }
                    // The device turned again mid-animation. The animation restarts from the
                    // current angle and size toward the new orientation, and lastOrientation is
                    // updated so that handleOrientation does not start a second animation. For
                    // example, at -40 degrees during 0 to 1 with a new turn to 2, the start
                    // becomes -40 - 90 = -130, the turn 130, and the duration is capped at 650.
                    if (toOrientation != _app.getOrientation()) {
                        lastOrientation = _app.getOrientation();
                        if (toOrientation % 2 == _app.getOrientation() % 2) {
                            Graphics target;
                            if ((target = _canvas.beginDraw()) == null) {
                                return;
                            }
                            target.setColor(0, 0, 0);
                            target.fillRect(0.0f, 0.0f, _canvas.getWidth(), _canvas.getHeight());
                            _canvas.endDraw();
                        }
                        int tempIndex = backIndex;
                        backIndex = lastOrientation % 2;
                        _fromAngle = (int) _currentAngle - (lastOrientation - toOrientation) * 90;
                        _angle = 0 - _fromAngle;
                        if (_angle < 0) {
                            _angle += 360;
                        }
                        if (_angle > 180) {
                            _angle -= 360;
                        }
                        _duration = (int) Math.abs(_angle) * 1300 / 180;
                        if (_duration > 650) {
                            _duration = 650;
                        }
                        _halfDuration = _duration / 2;
                        toOrientation = lastOrientation;
                        this.prepareFrame();
                        _startTime = System.currentTimeMillis();
                        _fromWidth = _partialWidth;
                        _fromHeight = _partialHeight;
                    }
                    // The back buffer is rendered lazily, once. prepareFrame runs first, and the
                    // size record is written only after drawing, so a non-zero width means the
                    // content is ready. A buffer that already holds content (same parity as the
                    // front) is not redrawn.
                    if (bufferDirty[backIndex] == false) {
                        this.prepareFrame();
                        bufferDirty[backIndex] = true;
                        if (bufferSizes[backIndex][0] <= 0) {
                            Image poTo = buffers[backIndex];
                            Graphics offscreenTo = surfaces[backIndex];
                            int[] poToBounds = bufferSizes[backIndex];
                            //render backbuffer
                            int[] _currentBounds2 = this.getBounds();
                            int _bw = _currentBounds2[2];
                            int _bh = _currentBounds2[3];
                            Graphics target = _canvas.beginOffscreenDraw(offscreenTo);
                            if (target != null) {
                                if (_formManager != null) {
                                    _formManager.requestFullRedraw();
                                }
                                target.setColor(0, 0, 0);
                                target.fillRect(0.0f, 0.0f, (float) poTo.getWidth(), (float) poTo.getHeight());
                                target.setClip(0, 0, _bw, _bh);
                                //render interface elements
                                drawFromBottom(target);
                                _canvas.endOffscreenDraw(target);
                                target.flush();
                            }
                            poToBounds[0] = _bw;
                            poToBounds[1] = _bh;
                        }
                    }
                    if (_app.isTermination()) {
                        return; // EXIT Scene Rotation
                    }
                    if ((_target = _canvas.beginDraw()) == null) {
                        return;
                    }
                    try {
                        int _elapsed = (int) (System.currentTimeMillis() - _startTime);
                        int u;
                        int[] poDrawBounds = bufferSizes[frontIndex];
                        // The first half interpolates from the start size to halfway toward the
                        // canvas size and through half the turn. The second half finishes at the
                        // full canvas size and the final angle. fromAngle + angle is always a
                        // multiple of 360, so the content ends upright.
                        if (_elapsed < _halfDuration) {
                            _partialWidth = Interpolator.interpolateInt(_fromWidth, _fromWidth + (_canvas.getWidth() - _fromWidth) / 2,
                                    _halfDuration, _elapsed, -90);
                            _partialHeight = Interpolator.interpolateInt(_fromHeight, _fromHeight + (_canvas.getHeight() - _fromHeight) / 2,
                                    _halfDuration, _elapsed, -90);
                            _currentAngle = Interpolator.interpolateFloat(_fromAngle, _fromAngle + _angle / 2, _halfDuration, _elapsed, -90);
                            u = frontIndex;
                        } else {
                            _partialWidth = Interpolator.interpolateInt(_fromWidth + (_canvas.getWidth() - _fromWidth) / 2,
                                    _canvas.getWidth(), _halfDuration, _elapsed - _halfDuration, 90);
                            _partialHeight = Interpolator.interpolateInt(_fromHeight + (_canvas.getHeight() - _fromHeight) / 2,
                                    _canvas.getHeight(), _halfDuration, _elapsed - _halfDuration, 90);
                            _currentAngle = Interpolator.interpolateFloat(_fromAngle + _angle / 2, _fromAngle + _angle, _halfDuration, _elapsed - _halfDuration, 90);
                            u = backIndex;
                            // The front index follows the back in the second half, so a later
                            // mid-animation restart begins from the buffer that was last shown.
                            frontIndex = backIndex;
                        }
                        // use the other buffer while this one has not been rendered yet
                        if (bufferSizes[u][0] <= 0) {
                            u = ++u % 2;
                        }
                        poDrawBounds = bufferSizes[u];
                        Image poDraw = buffers[u];

                        _target.setColor(0, 0, 0);
                        _target.fillRect(0.0f, 0.0f, (float) (_canvas.getWidth()), (float) (_canvas.getHeight()));
                        // The matrix moves the content centre to the origin, scales the content
                        // size to the current partial size, rotates, and then moves the result to
                        // the canvas centre. For example, 480x800 content at a partial size of
                        // 600x700 scales by 1.25 and 0.875.
                        android.graphics.Canvas graphics2 = (android.graphics.Canvas) _target.getNativeCanvas();
                        Matrix tr = new Matrix();
                        tr.postTranslate(-poDrawBounds[0] / 2, -poDrawBounds[1] / 2);
                        tr.postScale((float) _partialWidth / poDrawBounds[0], (float) _partialHeight / poDrawBounds[1]);
                        tr.postRotate(_currentAngle);
                        tr.postTranslate(_canvas.getWidth() / 2, _canvas.getHeight() / 2);
                        Paint pt = new Paint();
                        pt.setFilterBitmap(true);
                        graphics2.drawBitmap((Bitmap) poDraw.getNativeImage(), tr, pt);
                        // A same-parity change seen during this frame clears the screen again.
                        // Otherwise the animation stops once the elapsed time reaches the
                        // duration. The finally block ends the frame on every path, including
                        // these returns.
                        if (toOrientation != _app.getOrientation()) {
                            if (toOrientation % 2 == _app.getOrientation() % 2) {
                                Graphics target2;
                                if ((target2 = _canvas.beginDraw()) != null) {
                                    target2.setColor(0, 0, 0);
                                    target2.fillRect(0.0f, 0.0f, _canvas.getWidth(), _canvas.getHeight());
                                    _canvas.endDraw();
                                } else {
                                    return;
                                }
                            }
                        } else {
                            if (_elapsed >= _duration) {
                                return;
                            }
                        }
                    } finally {
                        _canvas.endDraw();
                    }
                }
            }
            releaseBuffers();
        }
    }

    /**
     * Returns the live vector held by this manager, so adding or removing layers through it
     * changes what every dispatch method visits.
     */
    public Vector<GestureHandler> getLayers() {
        return this.layers;
    }

    public void dispatchStateOff(int type) {
        for (int k = this.layers.size() - 1; k >= 0; k--) {
            this.layers.elementAt(k).onResize(type);
        }
    }

    public void dispatchKeyUp(int keyCode, KeyEvent keyEvent) {
        for (int k = this.layers.size() - 1; k >= 0; k--) {
            this.layers.elementAt(k).onKeyUp(keyCode, keyEvent);
        }
    }

    public void drawAll(Graphics target) {
        // Every pooled TargetConfig is marked free before the layers attach, so configs taken
        // during an earlier pass become reusable by TargetConfig.acquire.
        for (int k = 0; k < TargetConfig.pool.count(); k++) {
            TargetConfig.pool.get(k).inUse = false;
        }
        for (int k = this.layers.size() - 1; k >= 0; k--) {
            this.layers.elementAt(k).attach(target);
        }
    }

    // Plays the rotation animation when the orientation has changed since the last check.
    public void handleOrientation(boolean isFrameChanged) {
        IApplication app = IApplication.getCurrentApp();
        SurfaceManager surfaceManager = Canvas.getInstance().getSurfaceManager();
        // Acts only while both rotate checking and auto orientation are on. Animation also
        // requires a previously recorded orientation that differs from the current one, an
        // existing surface manager on the Canvas, and isFrameChanged to be false. Every layer's
        // init runs before the animation. Any Throwable from the animation is caught, so rotating
        // is always cleared afterward.
        if (app.getRotateCheck()) {
            int oldOrientation = lastOrientation;
            if (app.isAutoOrientation()) {
                lastOrientation = app.getOrientation();
                if (oldOrientation != -1 && oldOrientation != app.getOrientation() && surfaceManager != null && !isFrameChanged) {
                    rotating = true;
                    for (int k = 0; k < layers.size(); k++) {
                        layers.elementAt(k).init();
                    }
                    try {
                        this.animateRotation(oldOrientation, app.getOrientation());
                    } catch (Throwable e) {
                    }
                    rotating = false;
                }
            }
        }
    }

    public abstract void prepareFrame();

    public void dispatchStateOn(int type) {
        for (int k = this.layers.size() - 1; k >= 0; k--) {
            this.layers.elementAt(k).onScrollChange(type);
        }
    }

    public void dispatchKeyDown(int keyCode, KeyEvent keyEvent) {
        for (int k = this.layers.size() - 1; k >= 0; k--) {
            this.layers.elementAt(k).onKey(keyCode, keyEvent);
        }
    }

    public void drawFromTop(Graphics target) {
        for (int k = this.layers.size() - 1; k >= 0; k--) {
            this.layers.elementAt(k).detach(target);
        }
    }

    public void cancelAll() {
        for (int k = this.layers.size() - 1; k >= 0; k--) {
            this.layers.elementAt(k).clearTargets();
        }
    }

    /**
     * Walks the layers from first to last, so later layers draw over earlier ones. animateRotation
     * uses this to fill its buffers.
     */
    public void drawFromBottom(Graphics target) {
        for (int k = 0; k < this.layers.size(); k++) {
            this.layers.elementAt(k).render(target);
        }
    }

    /**
     * resolveFrame runs on every layer first, so the target counts read below reflect this frame.
     * Then all targets are gathered, sorted, offered and committed.
     */
    public void refreshItems() {
        int totalTargets = 0;

        for (int k = 0; k < this.layers.size(); k++) {
            this.layers.elementAt(k).resolveFrame();
        }

        for (int k = 0; k < this.layers.size(); k++) {
            totalTargets += this.layers.elementAt(k).getTargetCount();
        }

        if (this.sortedItems.length < totalTargets) {
            this.sortedItems = new GestureTarget[totalTargets];
        }

        // Targets are copied layer by layer in layer order, so the second index keeps running
        // across layers.
        for (int k = 0, i = 0; k < this.layers.size(); k++) {
            GestureHandler currentLayer = this.layers.elementAt(k);
            for (int m = 0; m < currentLayer.getTargetCount(); m++, i++) {
                this.sortedItems[i] = currentLayer.getTarget(m);
            }
        }

        // A bubble sort that swaps only on strictly greater priority, so it is stable: targets are
        // ascending by priority, and equal priorities keep their layer order.
        for (int g = 0; g < totalTargets - 1; g++) {
            for (int t1 = totalTargets - 1; t1 > g; t1--) {
                if (this.sortedItems[t1 - 1].getPriority() > this.sortedItems[t1].getPriority()) {
                    GestureTarget _event = this.sortedItems[t1];
                    this.sortedItems[t1] = this.sortedItems[t1 - 1];
                    this.sortedItems[t1 - 1] = _event;
                }
            }
        }

        // Targets are offered from the highest priority down, each to its own layer, and the first
        // layer whose processTarget returns true stops the walk. Priorities [1, 3, 0] sort to [0,
        // 1, 3], so the priority-3 target is offered first.
        for (int k = totalTargets - 1; k >= 0; k--) {
            GestureTarget targetEntry = this.sortedItems[k];
            if (targetEntry.layer.processTarget(targetEntry))
                break;
        }

        for (int k = this.layers.size() - 1; k >= 0; k--) {
            this.layers.elementAt(k).commit();
        }
    }

    public void drawBounds(Graphics target) {
        for (int k = 0; k < this.layers.size(); k++) {
            GestureHandler currentLayer = this.layers.elementAt(k);
            // Zoom is read as a percentage: 150 scales each target's rectangle by 1.5 before the
            // layer origin is added.
            double currentZoom = currentLayer.getZoom() / 100.0d;
            for (int m = currentLayer.getTargetCount() - 1; m >= 0; m--) {
                GestureTarget targetEntry = currentLayer.getTarget(m);
                target.setColor(0, 255, 255);
                target.setBlendMode(1, 32, 223);
                target.fillRect(currentLayer.getOriginX() + (int) (targetEntry.left * currentZoom), currentLayer.getOriginY() + (int) (targetEntry.top * currentZoom), (int) (targetEntry.width * currentZoom), (int) (targetEntry.height * currentZoom));
                target.resetBlendMode();
                target.setColor(255, 0, 0);
                // One pixel is taken off each side's length so that the outline falls inside the
                // filled area.
                target.drawRect(currentLayer.getOriginX() + (int) (targetEntry.left * currentZoom), currentLayer.getOriginY() + (int) (targetEntry.top * currentZoom), ((int) (targetEntry.width * currentZoom)) - 1, ((int) (targetEntry.height * currentZoom)) - 1);
            }
        }
    }

    /**
     * Returns x, y, width and height of the union of all layer rectangles, each spanning from its
     * origin to origin plus offset. Layers at (0,0) with offset (480,800) and at (100,50) with
     * offset (200,200) give [0,0,480,800]. With no layers, the result is all zeros.
     */
    public int[] getBounds() {
        int[] result = this.bounds;

        if (this.layers.size() == 0) {
            result[3] = 0;
            result[2] = 0;
            result[1] = 0;
            result[0] = 0;
        } else {
            int minX = Integer.MAX_VALUE,
                    minY = Integer.MAX_VALUE,
                    maxX = Integer.MIN_VALUE,
                    maxY = Integer.MIN_VALUE;

            for (int k = 0; k < layers.size(); k++) {
                GestureHandler currentLayer = layers.elementAt(k);
                if (currentLayer.getOriginX() < minX)
                    minX = currentLayer.getOriginX();
                if (currentLayer.getOriginY() < minY)
                    minY = currentLayer.getOriginY();
                if (currentLayer.getOriginX() + currentLayer.getOffsetX() > maxX)
                    maxX = currentLayer.getOriginX() + currentLayer.getOffsetX();
                if (currentLayer.getOriginY() + currentLayer.getOffsetY() > maxY)
                    maxY = currentLayer.getOriginY() + currentLayer.getOffsetY();
            }

            result[0] = minX;
            result[1] = minY;
            result[2] = maxX - minX;
            result[3] = maxY - minY;
        }

        return result;
    }

    public void checkOrientation() {
        handleOrientation(false);
    }

    public void releaseBuffers() {
        // Slot 0 serves as the marker for allocated buffers. Every slot is set to null afterward,
        // which makes animateRotation allocate them again.
        if (this.buffers != null && this.buffers[0] != null) {
            for (int k = this.buffers.length - 1; k >= 0; k--) {
                if (this.surfaces[k] != null) {
                    this.surfaces[k].release();
                }
                this.surfaces[k] = null;
                if (this.buffers[k] != null) {
                    this.buffers[k].dispose();
                }
                this.buffers[k] = null;
            }
        }
    }

    public boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public boolean isRotating() {
        return rotating;
    }

    public boolean isActive() {
        return isRotating();
    }

    /**
     * Passing true still records the new orientation but suppresses the animation.
     */
    public void invalidate(boolean isFrameChanged) {
        handleOrientation(isFrameChanged);
    }
}
