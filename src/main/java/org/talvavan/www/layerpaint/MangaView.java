/*
 * Hosts the drawing surface: a native engine renders into an off-screen ARGB bitmap, and this view
 * copies that bitmap and the UI overlays to the screen on each draw. Touch, hover, trackball and
 * key events are corrected by a calibration matrix, then routed to the floating overlay, the UI
 * panels or the native engine as mouse down, move and up calls. Two-finger moves become a
 * temporary zoom or pan matrix that is handed to the engine when the gesture ends. The engine
 * calls back through the screen-update and primitive-drawing listeners, saved preferences pick
 * which canvas is restored at first layout, and a 200 ms timer animates the selection ants.
 */
package org.talvavan.www.layerpaint;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class MangaView extends View implements OnScreenUpdateListener
        , OnDrawPrimitiveListener {
    /**
     * Canvas size passed to the native engine once at first layout; changing these after
     * initialization has no effect on the current view.
     */
    public static int CANVAS_WIDTH = 480, CANVAS_HEIGHT = 640;
    private PerformanceCounter m_perf_counter = new PerformanceCounter();
    /**
     * Set in the constructor and cleared by finalizeMovileView, after which getNative() returns
     * null.
     */
    private NativeMangaView m_native;
    private Canvas m_canvas;
    private Paint m_paint;
    /**
     * Off-screen bitmap shared with the native engine; it is reallocated only when the view grows,
     * so it can be larger than the visible area.
     */
    private Bitmap m_offScr;
    private boolean m_initialized;
    // マルチタッチ
    Matrix m_multiTouchMatrix = new Matrix();
    boolean m_isZoom = false;
    boolean m_isTranslate = false;
    /**
     * Scratch buffer reused by getValue so reading matrix entries allocates nothing.
     */
    private final float[] m_matrixValues = new float[9];
    /**
     * Screen area of the canvas as reported by the native engine, refreshed before each gesture
     * and programmatic zoom or pan.
     */
    Rect m_displayRect;
    Rect m_toolRegion = new Rect();
    Rect m_layerRegion = new Rect();
    private OnAfterMouseUpListener m_afterMouseUpListener;
    private OnCanvasSizeChangeListener m_canvasSizeChangeListener;
    private UITimer m_timer;
    private String m_currentPath;
    private SharedPreferences m_prefs;
    private MangaFileWriter m_fileWriter;
    // call once
    Runnable m_onDrawDone = null;
    /**
     * Zoom percent handed to the engine on a D-pad center press; the engine's return value is
     * stored back for the next press.
     */
    private int m_prevZoom = 100;
    public UILP m_ui;
    private boolean m_finalized;
    public FloatingOverlay m_fo;
    // 列挙式reflectionキャッシュ
    static class ReflectionInvoker {
        private String m_name;

        private Class<?>[] m_argTypes;
        private Method m_method = null;
        public ReflectionInvoker(String name, Class<?>[] argTypes) {
            m_name = name;
            m_argTypes = argTypes;
        }

        /**
         * Returns 0 when no method was found or the call throws, so callers see a zero coordinate
         * rather than an exception.
         */
        float callReferencedMethod(MotionEvent me, Object[] args) {
            if (m_method == null) return 0;
            try {
                Object value = m_method.invoke(me, args);
                return (Float) value;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0; 
        }

        public float call(MotionEvent me, Object[] args) {
            ensureMethodReference(me);
            return callReferencedMethod(me, args);
        }

        void ensureMethodReference(MotionEvent me) {
            if (m_method == null) {
                try {
                    Class<?> klass = me.getClass();
                    m_method = klass.getMethod(m_name, m_argTypes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    private ReflectionInvoker m_getX = new ReflectionInvoker(
            "getX", new Class[]{int.class});
    private ReflectionInvoker m_getY = new ReflectionInvoker(
            "getY", new Class[]{int.class});

    public void setPerformanceCounter(PerformanceCounter perf_counter) {
        m_perf_counter = perf_counter;
        getNative().setPerformanceCounter(m_perf_counter);
    }

    public interface OnAfterMouseUpListener {
        public void onAfterMouseUp();
    }

    public interface OnCanvasSizeChangeListener {
        public void onCanvasSizeChange();
    }

    public interface OnGestureWatcher {
        public void onZoom(float value);
    }
    /**
     * No-op default so callers of onZoom never need a null check when no watcher is set.
     */
    private OnGestureWatcher m_gestureWatcher = new OnGestureWatcher() {
        @Override
        public void onZoom(float value) { }
    };

    enum MultiTouchMode {
        INIT,
        TRANSLATE,
        PINCH,
    };

    public void setOnGestureWatcher(OnGestureWatcher gw) {
        m_gestureWatcher = gw;
    }

    /**
     * Copies the native int array as left, top, right, bottom.
     */
    public void setupDisplayRect() {
        int ret[] = getDisplayRect();
        m_displayRect = new Rect(ret[0], ret[1], ret[2], ret[3]);
    }

    public int[] getDisplayRect() {
        return m_native.getDisplayRect();
    }

    /**
     * Same path as a pinch, but applied and committed at once, so the zoom reaches the engine
     * without a separate gesture end.
     */
    public void doZoom(double value) {
        setupDisplayRect();
        m_onGestureListener.onZoom(value);
        commitMultiTouchResult();
    }

    public void doTranslate(double x, double y) {
        setupDisplayRect();
        m_onGestureListener.onTranslate(x, y);
        commitMultiTouchResult();
    }

    MultiTouchListener.OnGestureListener m_onGestureListener
            = new MultiTouchListener.OnGestureListener() {

        // Builds a fresh matrix each time, so value is the total scale since the gesture began,
        // not a step. The pivot is the display centre: for a rect of 0,0,480,600 and value 2 the
        // pivot is 240,300 and a point at 340,300 maps to 440,300.
        @Override
        public void onZoom(double value) {
            m_isZoom = true;
            m_isTranslate = false;
            m_multiTouchMatrix = new Matrix();
            final float x = (m_displayRect.left + m_displayRect.right) / 2f,
                        y = (m_displayRect.top  + m_displayRect.bottom) / 2f;
            m_multiTouchMatrix.postScale((float) value, (float) value, x, y);
            MangaView.this.invalidate(m_displayRect);
            // Index 0 of the matrix values is the x scale, so the watcher receives the value just
            // applied.
            m_gestureWatcher.onZoom(getValue(m_multiTouchMatrix, 0));
        }

        // Like onZoom, x and y are the whole offset since the gesture began, not a step.
        @Override
        public void onTranslate(double x, double y) {
            m_isZoom = false;
            m_isTranslate = true;
            m_multiTouchMatrix = new Matrix();
            m_multiTouchMatrix.postTranslate((float) x, (float) y);
            MangaView.this.invalidate(m_displayRect);
        }
    };
    private MultiTouchListener m_multiTouch;

    public void setOnAfterMouseUpListener(OnAfterMouseUpListener listener) {
        m_afterMouseUpListener = listener;
    }

    public void setOnCanvasSizeChangeListener(OnCanvasSizeChangeListener listener) {
        m_canvasSizeChangeListener = listener;
    }

    /**
     * Creates the timer lazily; each tick does nothing once the view is not initialized or has
     * been finalized.
     */
    private void ensureTimer() {
        if (null != m_timer) return;
        m_timer = new UITimer(new OnTickListener() {
            @Override
            public void onTick() {
                if (!isMangaViewAlive()) return;
                getNative().onAnts();
            }
        });
    }

    public interface OnTickListener {
        public abstract void onTick();
    }

    /**
     * Reposts itself on a Handler every ANTS_DELAY ms until stopped. The Handler is created on the
     * thread that first calls start, so start must run on a thread with a Looper, normally the UI
     * thread.
     */
    class UITimer implements Runnable {
        private final static int ANTS_DELAY = 200;
        private boolean m_stop = true;
        private Handler m_handler;
        private OnTickListener m_listener;

        public UITimer(OnTickListener listener) {
            m_listener = listener;
        }

        @Override
        public void run() {
            // stop only sets this flag, so a tick already posted returns here and does not
            // reschedule.
            if (m_stop) return;
            m_listener.onTick();
            m_handler.postDelayed(this, ANTS_DELAY);
        }

        public void start() {
            // Calling start while running does nothing, which keeps a single callback chain alive.
            if (!m_stop) return;
            m_stop = false;
            if (null == m_handler) m_handler = new Handler();
            m_handler.postDelayed(this, ANTS_DELAY);
        }

        public void stop() {
            m_stop = true;
        }
    }

    protected float getValue(Matrix m, int index) {
        m.getValues(m_matrixValues);
        return m_matrixValues[index];
    }

    public void setOneShotOnDrawCallback(Runnable cb) {
        m_onDrawDone = cb;
    }

    /**
     * During a gesture the canvas area is drawn through the gesture matrix, clipped to the display
     * rect, while the tool strip below it and the layer panel to its right are copied
     * untransformed. For display 0,0,400,600 on a 480x800 bitmap, the tool region is 0,600,400,800
     * and the layer region is 400,0,480,800.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        m_perf_counter.start("draw");
        super.onDraw(canvas);
        if (null != m_offScr) {
            if (m_multiTouch.isActive()) {
                int workCount = canvas.getSaveCount();
                canvas.save();
                canvas.clipRect(m_displayRect);
                canvas.concat(m_multiTouchMatrix);
                canvas.drawBitmap(m_offScr, m_displayRect, m_displayRect, null);
                // Restores to the count saved before the clip and concat so the untransformed
                // copies and overlays are not scaled or moved.
                canvas.restoreToCount(workCount);

                m_toolRegion.set(m_displayRect.left
                        , m_displayRect.bottom
                        , m_displayRect.right
                        , m_offScr.getHeight());
                canvas.drawBitmap(m_offScr, m_toolRegion, m_toolRegion, null);

                // The layer region is copied only when the display rect stops short of the
                // bitmap's right edge.
                if (m_displayRect.right != m_offScr.getWidth()) {
                    m_layerRegion.set(m_displayRect.right
                            , 0
                            , m_offScr.getWidth()
                            , m_offScr.getHeight());
                    canvas.drawBitmap(m_offScr, m_layerRegion, m_layerRegion, null);
                }
            } else {
                // Copies only the current view size, because the bitmap may be larger than the
                // view after a shrink.
                canvas.drawBitmap(m_offScr, m_currentSize, m_currentSize, null);

                // The cursor request is drawn once, remembered as last drawn so the next move can
                // repaint over it, then cleared.
                if (isBrushCursorDrawRequested()) {
                    canvas.drawOval(m_requestDrawBrushCursorRegion, m_pointerPaint);
                    m_lastDrawnBrushCursorRegion.set(m_requestDrawBrushCursorRegion);
                    m_requestDrawBrushCursorRegion.set(0, 0, 0, 0);
                }
            }
            m_ui.overlay(canvas);
            m_fo.overlay(canvas);
        }
        m_perf_counter.stop("draw");

        // Runs even when no bitmap exists yet, so a one-shot callback still fires on the first
        // draw.
        afterOnDraw();
    }

    public void afterOnDraw() {
        if (null != m_onDrawDone) {
            Runnable old = m_onDrawDone;
            m_onDrawDone = null;
            old.run();
        }
    }

    Rect m_currentSize = new Rect();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        m_currentSize.right = w;
        m_currentSize.bottom = h;
        boolean offScrSizeChanged = false;
        if (m_offScr == null
                || m_offScr.getWidth() < w
                || m_offScr.getHeight() < h) {
            offScrSizeChanged = true;
        }
        if (offScrSizeChanged) setupOffScreen(w, h);
        if (!m_initialized) {
            initializeNative(w, h);
        } else {
            if (offScrSizeChanged) {
                m_native.onResize(w, h, m_offScr);
            }
        }
        m_fo.resize(w, h);
        m_ui.resize(w, h);
    }

    private void setupOffScreen(int width, int height) {
        m_canvas = new Canvas();
        // Recycles the old bitmap before replacing it; the engine is then given the new one
        // through onResize.
        if (m_offScr != null) m_offScr.recycle();
        m_offScr = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        m_canvas.setBitmap(m_offScr);
    }

    /**
     * The two native init steps run in order: the first binds the view size and bitmap, the second
     * sets the canvas size. Then the stored view settings are pushed, because setters called
     * before this point only stored their values.
     */
    private void initializeNative(int width, int height) {
        if (!m_native.initializeMobileViewFirst(width, height, m_offScr))
            throw new RuntimeException("initialize fail");
        m_native.initializeMobileViewSecond(CANVAS_WIDTH, CANVAS_HEIGHT);

        // 保存していた状態を読み込む
        getNative().checkeredBG(m_checkeredBG);
        getNative().setHDViewQualityShowGrid(m_hdMode, m_quality, m_showGrid);

        // The fail flag is written true before restoring and false after. If the restore crashes
        // the process, the next launch finds it still true, shows an error, clears the saved path
        // and skips the restore.
        if (lastLaunchFail()) {
            showResourceMessage("#1", R.string.error_dialog_title_label, R.string.error_last_file_open);
            resetLastPath();
            setLastLaunchFail(false);
        } else {
            // restore the last opened or auto-saved canvas
            setLastLaunchFail(true);
            restoreLastModifiedCanvas();
            setLastLaunchFail(false);
        }

        m_initialized = true;

        m_canvasSizeChangeListener.onCanvasSizeChange();
        m_perf_counter.stop("total");
    }

    /**
     * An auto-save flag takes priority over the saved path; with neither, nothing is opened and
     * the engine keeps its initial blank state.
     */
    private void restoreLastModifiedCanvas() {
        m_currentPath = getLastPath();
        if (m_currentPath == null && !tmpSaveFlagExist()) {
            return;
        }

        if (tmpSaveFlagExist()) {
            try {
                openAutoSavedFile();
                Toast.makeText(getContext(), R.string.notification_regenerate_text, Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                showResourceMessage("#2", R.string.error_dialog_title_label, R.string.file_not_found_label);
                e.printStackTrace();
            }
        } else {
            File last = new File(m_currentPath);
            if (last.exists()) {
                m_native.onOpenPSD(m_currentPath);
                Toast.makeText(getContext(), R.string.notification_regenerate_text, Toast.LENGTH_SHORT).show();
            } else {
                showResourceMessage("#3", R.string.error_dialog_title_label, R.string.file_not_found_label);
            }
        }
    }

    private void openAutoSavedFile() throws IOException {
        File autosaveFile = MangaFileWriter.getAutoSavedFile();
        getNative().onOpenPSD(autosaveFile.getAbsolutePath());
    }

    /**
     * Clears the current path so a later save without a path does not overwrite the previous file.
     */
    public void newCanvas(int w, int h) {
        setCurrentPath(null);
        getNative().onNew(w, h, m_offScr);
        m_ui.updateAll();
    }

    /**
     * Also clears the path, since the opened image is not kept as the save target.
     */
    public void openFile(String path, Bitmap image) {
        setCurrentPath(null);
        getNative().onOpen(path, image, m_offScr);
        m_ui.updateAll();
    }

    public void addLayer(Bitmap drawing) {
        getNative().onAddLayer(drawing);
        m_ui.updateAll();
    }

    public void addLayerLikeTexture(Bitmap drawing) {
        getNative().onAddLayerLikeTexture(drawing);
        m_ui.updateAll();
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if (getNative().onTrackball(event.getX(), event.getY()))
            return true;
        return super.onTrackballEvent(event);
    }

    private void afterVolumeUndoRedo() {
        m_ui.onTouchUpAfterNativeUp();
        invalidate();
    }

    /**
     * When volume undo is on, a stroke still open from a missed up event is finished first, so
     * undo acts on a complete stroke.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        if (volumeKeyUndoEnabled()) {
            ensureMouseUp();
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                getNative().undo();
                afterVolumeUndoRedo();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                getNative().redo();
                afterVolumeUndoRedo();
                return true;
            }
        }
        return super.onKeyUp(keyCode, keyEvent);
    }

    /**
     * Back first closes an open panel; only with no panel open does it ask before finishing the
     * activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // back to main-view
            if (m_ui.panelOpening()) {
                m_ui.closePanel();
                invalidate();
                return true;
            }

            AlertDialog alertQuit = new AlertDialog.Builder(getContext())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.query_back_message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface n, int i) {
                                Context context = getContext();
                                if (context instanceof LayerPaint)
                                    ((LayerPaint)context).finish();
                            }
                        }
                )
                .setNegativeButton(android.R.string.no, null)
                .create();
            alertQuit.show();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            m_prevZoom = getNative().setZoomPercent(m_prevZoom);
            m_afterMouseUpListener.onAfterMouseUp();
            return true;
        } else if (volumeKeyUndoEnabled()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // values of the android.view.MotionEvent constants
    static final int TOOL_TYPE_FINGER = 1;
    static final int TOOL_TYPE_STYLUS = 2;
    static final int BUTTON_STATE_NO = 0;
    // MotionEvent methods looked up by reflection
    private MotionEventMethod m_getPointerCountMethod
            = new MotionEventMethod("getPointerCount", null, 1);
    private MotionEventMethod m_getToolTypeMethod
            = new MotionEventMethod("getToolType", new Class[]{int.class}, 1);
    private MotionEventMethod m_getButtonStateMethod
            = new MotionEventMethod("getButtonState", null, 0);
    private int getPointerCount(MotionEvent me) {
        return m_getPointerCountMethod.invoke(me, null);
    }
    private int getToolType(MotionEvent me, int index) {
        return m_getToolTypeMethod.invoke(me, new Object[]{index});
    }
    private int getButtonState(MotionEvent me) {
        return m_getButtonStateMethod.invoke(me, null);
    }
    private float getX(MotionEvent me, int index) {
        return m_getX.call(me, new Object[]{index});
    }
    private float getY(MotionEvent me, int index) {
        return m_getY.call(me, new Object[]{index});
    }

    long m_lastTapTime = -1;
    final long EXIT_INTERVAL_THRESHOLD = 1000;
    /**
     * The engine chooses the size from the point and tool type, so the cursor can differ for
     * stylus and eraser ends.
     */
    int getBrushSizeForCursor(float x, float y, int toolType) {
        return getNative().getBrushSizeForCursor(x, y, toolType);        
    }

    /**
     * The size is halved in integer arithmetic: size 7 at 100,50 gives half 3 and the rect
     * 97,47,103,53.
     */
    RectF pointToBrushCursorRegion(float x, float y, int toolType) {
        int size = getBrushSizeForCursor(x, y, toolType);
        float half = size / 2 ;
        return new RectF(x - half, y - half, x + half , y + half);
    }

    boolean floatEqual(float a, float b) {
        return Math.abs(a - b) < 0.001f;
    }

    /**
     * A right edge of 0 marks no cursor; requestHideBrushCursor and onDraw clear the rect to zeros
     * for this reason.
     */
    boolean isBrushCursorDrawRequested() {
        return !floatEqual(m_requestDrawBrushCursorRegion.right, 0);
    }

    boolean isBrushCursorDrawn() {
        return !floatEqual(m_lastDrawnBrushCursorRegion.right, 0);
    }

    /**
     * A stylus leaving hover with a button held counts as a button tap, at most once per
     * EXIT_INTERVAL_THRESHOLD ms. Otherwise enter and move events draw the brush cursor at the
     * calibrated point and exit hides it.
     */
    @Override
    @TargetApi(14)
    public boolean onHoverEvent(MotionEvent event) {
        int buttonState = getButtonState(event);
        long current = System.currentTimeMillis();
        if (buttonState != BUTTON_STATE_NO && event.getAction() == MotionEvent.ACTION_HOVER_EXIT
                && isEllapsed(m_lastTapTime, current, EXIT_INTERVAL_THRESHOLD)) {
            m_lastTapTime = current;
            getNative().onTapWithButton(buttonState);
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
            requestHideBrushCursor();
        } else if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER
                || event.getAction() == MotionEvent.ACTION_HOVER_MOVE){
            m_pointsBuf[0] = event.getX();
            m_pointsBuf[1] = event.getY();
            applyCalibration(m_pointsBuf);
            requestDrawBrushCursor(m_pointsBuf[0], m_pointsBuf[1], getToolType(event, 0));
        }
        return super.onHoverEvent(event);
    }

    /**
     * Cancels the native stroke when a two-finger gesture starts; the null variant is used when
     * single touch is disabled, because finger strokes never reach the engine then.
     */
    interface NativeTrackCanceller {
        void cancel(int x, int y);
    }
    class NormalTrackCanceller implements NativeTrackCanceller {
        @Override
        public void cancel(int x, int y) {
            m_native.cancelCurrentTrack(x, y);
        }
    }
    class NullCanceller implements NativeTrackCanceller {
        @Override
        public void cancel(int x, int y) { }
    }
    NativeTrackCanceller m_nativeTrackCanceller = new NormalTrackCanceller();

    private boolean m_drawBrushCursorEnable;
    RectF m_lastDrawnBrushCursorRegion = new RectF(0, 0, 0, 0);
    RectF m_requestDrawBrushCursorRegion = new RectF(0, 0, 0, 0);
    Paint m_pointerPaint;
    public void setBrushCursorDrawEnabled(boolean enabled) {
        m_drawBrushCursorEnable = enabled;
    }

    public boolean isBrushCursorDrawEnabled() {
        return m_drawBrushCursorEnable;
    }

    /**
     * The repaint region covers both the new cursor and the previously drawn one, so the old ring
     * is erased in the same pass.
     */
    private void requestDrawBrushCursor(float x, float y, int toolType) {
        if (!isBrushCursorDrawEnabled()) return;
        RectF region = pointToBrushCursorRegion(x, y, toolType);
        m_requestDrawBrushCursorRegion.set(region);
        if (isBrushCursorDrawn()) {
            region.union(m_lastDrawnBrushCursorRegion);
        }
        postInvalidateRect(region);
    }

    private void requestHideBrushCursor() {
        if (!isBrushCursorDrawEnabled()) return;
        m_requestDrawBrushCursorRegion.set(0, 0, 0, 0);
            
        if (isBrushCursorDrawn())
            postInvalidateRect(m_lastDrawnBrushCursorRegion);
    }

    /**
     * Rounds outward and pads by 2 pixels so the anti-aliased ring edge is included: 10.3, 20.7,
     * 30.2, 40.0 becomes 8, 18, 33, 42.
     */
    public void postInvalidateRect(RectF region) {
        postInvalidate((int) Math.floor(region.left) - 2
                , (int) Math.floor(region.top) - 2
                , (int) Math.ceil(region.right) + 2
                , (int) Math.ceil(region.bottom) + 2);
    }

    /**
     * Last stroke point, tool and time, kept so ensureMouseUp can finish a stroke whose up event
     * never came.
     */
    int m_lastMoveX = -1, m_lastMoveY = -1, m_lastToolType = -1;
    long m_lastMoveMillSec = -1;

    private void saveLastMove(int x, int y, int toolType) {
        m_lastMoveX = x;
        m_lastMoveY = y;
        m_lastToolType = toolType;
        m_lastMoveMillSec = System.currentTimeMillis();
    }

    private void resetLastMove() {
        m_lastMoveMillSec = -1;
    }

    // finishes a stroke whose up event has not arrived for a while
    private void ensureMouseUp() {
        // A stroke counts as stale once more than EXIT_INTERVAL_THRESHOLD ms has passed since its
        // last move; the engine then gets an up at the last point and the record is reset.
        long current = System.currentTimeMillis();
        if (m_lastMoveMillSec != -1
                && isEllapsed(m_lastMoveMillSec, current, EXIT_INTERVAL_THRESHOLD)) {
            m_native.onMouseUp(m_lastMoveX, m_lastMoveY, m_lastToolType);
            resetLastMove();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        String tag = getPerfEntry(event);
        m_perf_counter.start(tag);
        try {
            return onTouchInternal(event);
        } finally {
            m_perf_counter.stop(tag);
        }
    }

    /**
     * The point is calibrated before the cast to int. Only down, move and up are handled;
     * getAction is not masked, so secondary pointer downs and ups match no case and only refresh
     * the ants timer. The method always reports the event as consumed.
     */
    public boolean onTouchInternal(MotionEvent event) {
        // reuse this
        m_pointsBuf[0] = event.getX();
        m_pointsBuf[1] = event.getY();
        applyCalibration(m_pointsBuf);
        int x = (int) m_pointsBuf[0], y = (int) m_pointsBuf[1];

        float pressure = 1;

        if (m_usePressure) pressure = event.getPressure();

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // With single touch disabled, one finger never draws; only a stylus, or two fingers
            // for a gesture, gets through.
            if (singleTouchDisabled() && isFinger(event)) break;
            m_perf_counter.start("m down");
            ensureMouseUp();
            // A stylus touching down during a gesture ends the gesture and commits it before the
            // new stroke starts.
            if (m_multiTouch.isActive() && !isFinger(event)) {
                m_multiTouch.onMouseMoveEnd();
                commitMultiTouchResult();
                m_native.setMultiTouched(false);
            }
            boolean fTouchOnOverlay = m_fo.onTouchDown(x, y);
            boolean fOutSideCanvas = !m_ui.insideCanvas(x, y);
            // The engine gets the down only when the overlay did not take the touch and the point
            // is inside the canvas; otherwise only a repaint is requested.
            if (!fTouchOnOverlay && !fOutSideCanvas) {
                // add touched point for drawing target.
                m_native.onMouseDown(x, y, pressure, getToolType(event, 0));
            } else {
                invalidate();
            }
            if (!fTouchOnOverlay) {
                m_ui.onTouchDown(x, y);
            }
            requestDrawHoverIconIfStylus(event, x, y);
            resetLastMove();
            m_perf_counter.stop("m down");
            break;
        case MotionEvent.ACTION_MOVE:
            if (singleTouchDisabled() && isSingleTouch(event)) break;
            // Two pointers start or continue a gesture when the engine allows it; the first move
            // calls initMultiTouch, which cancels the stroke the first finger began.
            if (canHandleMultiTouch() && getPointerCount(event) == 2) {
                if (!m_multiTouch.isActive())
                    initMultiTouch((int) getX(event, 0), (int) getY(event, 0));
                m_multiTouch.onMouseMove(getX(event, 0), getY(event, 0),
                        getX(event, 1), getY(event, 1));
            } else {
                m_perf_counter.start("m move");
                int toolType = getToolType(event, 0);
                // When the brush wants history, and the tool is brush or eraser, every batched
                // sample is calibrated and sent with its own pressure, and the current sample is
                // not sent again below.
                boolean historicalTrackDone = m_ui.option().currentBrush().historicalBrush(m_native)
                        && m_ui.tool().brushOrEraser()
                        && event.getHistorySize() != 0;
                if (historicalTrackDone) {
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        m_pointsBuf[0] = event.getHistoricalX(i);
                        m_pointsBuf[1] = event.getHistoricalY(i);
                        float historicalPressure = event.getHistoricalPressure(i);
                        if (!m_usePressure) historicalPressure = 1;
                        applyCalibration(m_pointsBuf);
                        m_native.onMouseMove((int) m_pointsBuf[0]
                                , (int) m_pointsBuf[1], historicalPressure, toolType);
                    }
                }
                m_ui.onTouchMove(x, y);
                boolean fTouching = m_ui.touching();
                // Moves the UI or overlay is handling only repaint the view and are not passed to
                // the engine as strokes.
                if (m_fo.onTouchMove(x, y) || fTouching) {
                    invalidate();
                } else if (!historicalTrackDone) {
                        m_native.onMouseMove(x, y, pressure, toolType);
                }
                requestDrawHoverIconIfStylus(event, x, y);
                // Recorded on every single-pointer move so a lost up can be closed by
                // ensureMouseUp.
                saveLastMove(x, y, toolType);
                m_perf_counter.stop("m move");
            }
            break;
        case MotionEvent.ACTION_UP:
            if (singleTouchDisabled()
                    && isSingleTouch(event)
                    && !m_multiTouch.isActive())
                break;
            m_perf_counter.start("m up");
            // Ending a gesture commits the matrix, sends an up to close the native track, then
            // clears the engine's multi-touch mode.
            if (m_multiTouch.isActive()) {
                m_multiTouch.onMouseMoveEnd();
                commitMultiTouchResult();
                m_native.onMouseUp(x, y, getToolType(event, 0));
                m_native.setMultiTouched(false);
            } else {
                m_ui.onTouchUp(x, y);
                // The engine gets the up only when the overlay did not consume it; both after-up
                // hooks still run either way.
                if (!m_fo.onTouchUp(x, y)) {
                    m_native.onMouseUp(x, y, getToolType(event, 0));
                }
                m_fo.onTouchUpAfterNativeUp();
                m_ui.onTouchUpAfterNativeUp();
                invalidate();
                requestDrawHoverIconIfStylus(event, x, y);
            }
            if (m_afterMouseUpListener != null)
                m_afterMouseUpListener.onAfterMouseUp();
            resetLastMove();
            m_perf_counter.stop("m up");
            break;
        }
        updateAntsTimer();
        return true;
    }

    /**
     * Any action other than move or up, including cancel, is logged under the down entry.
     */
    public String getPerfEntry(MotionEvent event) {
        String entry = "m down";
        switch (event.getAction()) {
        case MotionEvent.ACTION_MOVE:
            entry = "m move";
            break;
        case MotionEvent.ACTION_UP:
            entry = "m up";
            break;
        }
        return entry;
    }

    public void requestDrawHoverIconIfStylus(MotionEvent event, int x, int y) {
        if (!isFinger(event)) {
            requestDrawBrushCursor(x, y, getToolType(event, 0));
        }
    }

    /**
     * Android matrix values are row-major 3x3, so index 0 is the x scale and indices 2 and 5 are
     * the x and y offsets. Only the part matching the last gesture type is sent; the matrix is
     * then reset so onDraw stops transforming.
     */
    public void commitMultiTouchResult() {
        if (m_isZoom) {
            float scale = getValue(m_multiTouchMatrix, 0);
            m_native.onZoom(scale);
        } else {
            float transX = getValue(m_multiTouchMatrix, 2);
            float transY = getValue(m_multiTouchMatrix, 5);
            m_native.onTranslate(transX, transY);
        }
        m_multiTouchMatrix = new Matrix();
    }

    public boolean isFinger(MotionEvent event) {
        return TOOL_TYPE_FINGER == getToolType(event, 0);
    }

    public boolean isSingleTouch(MotionEvent event) {
        return isFinger(event) && getPointerCount(event) == 1;
    }

    private boolean canHandleMultiTouch() {
        return getNative().canHandleMultiTouch();
    }

    /**
     * Puts the engine into multi-touch mode before cancelling so the cancel is not drawn as a
     * stroke, then drops any overlay drag and captures the display rect the gesture draws in.
     */
    void initMultiTouch(int x, int y) {
        m_native.setMultiTouched(true);
        m_nativeTrackCanceller.cancel(x, y);
        m_fo.cancelOperation();
        setupDisplayRect();
    }

    private boolean singleTouchDisabled() {
        return m_singleTouchDisabled;
    }

    private boolean m_singleTouchDisabled = false;

    /**
     * The canceller is swapped together with the flag; see NativeTrackCanceller.
     */
    public void setSingleTouchDisabled(boolean flag) {
        m_singleTouchDisabled = flag;
        if (m_singleTouchDisabled)
            m_nativeTrackCanceller = new NullCanceller();
        else
            m_nativeTrackCanceller = new NormalTrackCanceller();
    }

    public void setVolumeKeyUndoEnabled(boolean flag) {
        m_volumeKeyUndoEnabled = flag;
    }

    private boolean volumeKeyUndoEnabled() {
        return m_volumeKeyUndoEnabled;
    }

    private boolean m_volumeKeyUndoEnabled = false;

    public void setProModeEnabled(boolean isPro) {
        m_fo.setProfessional(isPro);
    }

    public void setToggleActionBarEnabled(boolean enabled) {
        m_fo.enableToggleActionBar(enabled);
    }

    public void setMenuButtonEnabled(boolean enabled) {
        m_fo.enableMenuButton(enabled);
    }

    /**
     * Both queries return false once the view is finalized or not yet initialized, so the engine
     * is never called then.
     */
    public boolean needAntsTimer() {
        if (!isMangaViewAlive()) return false;
        return m_native.needAntsTimer();
    }

    public boolean canMergeDown() {
        if (!isMangaViewAlive()) return false;
        return m_native.canMergeDown();
    }

    public void updateAntsTimer() {
        if (!isMangaViewAlive()) return;
        if (needAntsTimer()) {
            getAntsTimer().start();
        } else {
            getAntsTimer().stop();
        }
    }

    private boolean isMangaViewAlive() {
        return m_initialized && !m_finalized;
    }

    public void suspendAntsTimer() {
        getAntsTimer().stop();
    }

    public NativeMangaView getNative() {
        return m_native;
    }

    /**
     * Converts the engine's width and height to the right and bottom edges postInvalidate expects;
     * 10,20,30,40 invalidates 10,20 to 40,60. Updates before the bitmap exists or after
     * finalization are dropped.
     */
    @Override
    public void onScreenUpdate(int left, int top, int width, int height) {
        if (null == m_offScr) return;

        if (!isMangaViewAlive()) return;
        m_perf_counter.start("inval");
        postInvalidate(left, top, width + left, height + top);
        m_perf_counter.stop("inval");
    }

    /**
     * Draws straight into the off-screen bitmap with the dashed ant paint; type 1 is a line, type
     * 2 an oval in the given box, other types draw nothing.
     */
    @Override
    public void onDrawPrimitive(int left, int top, int right, int bottom, int type) {
        if (type == 1) {
            m_canvas.drawLine(left, top, right, bottom, m_paint);
        } else if (type == 2) {
            m_canvas.drawOval(new RectF(left, top, right, bottom), m_paint);
        }
    }

    public void setCurrentPath(String path) {
        m_currentPath = path;
    }

    public String getCurrentPath() {
        return m_currentPath;
    }

    public void openPsd(String path) {
        setCurrentPath(path);
        getNative().onOpenPSD(getCurrentPath());
        m_ui.updateAll();
    }

    /**
     * Sets the path first because savePsd writes to the current path.
     */
    public void savePsdAs(String path) {
        setCurrentPath(path);
        savePsd();
    }

    private void showResourceMessage(String appendix,
            int titleResource, int messageResource) {
        LayerPaint.showMessage(getContext(),
                getText(titleResource),
                getText(messageResource) + " (" + appendix + ")");
    }

    private CharSequence getText(int resource_id) {
        return getContext().getText(resource_id);
    }

    /**
     * A write failure is reported in a dialog and swallowed, so callers cannot tell the save
     * failed.
     */
    public void savePsd() {
        try {
            getMangaFileWriter().savePsd(getCurrentPath());
        } catch (IOException e) {
            showResourceMessage("#4", R.string.error_dialog_title_label, R.string.error_file_create);
            e.printStackTrace();
        }
    }

    /**
     * Forces the alpha byte to opaque, so 0x00123456 draws as 0xff123456, then invalidates only
     * that one pixel.
     */
    @Override
    public void onDrawPixel(int x,int y,int color) {
        m_drawPixelPaint.setColor(color | 0xff000000);
        m_canvas.drawPoint(x, y, m_drawPixelPaint);
        invalidate(x,y,x + 1,y + 1);
    }

    /**
     * Marks the view finalized first, so timer ticks and screen updates that arrive later return
     * early, then stops the timer and releases the engine. getNative() returns null afterwards.
     */
    public void finalizeMovileView() {
        m_finalized = true;
        getAntsTimer().stop();
        getNative().finalizeMobileView();
        m_initialized = false;
        m_offScr = null;
        m_canvas = null;
        m_native = null;
        m_timer = null;
    }

    private UITimer getAntsTimer() {
        ensureTimer();
        return m_timer;
    }

    private boolean lastLaunchFail() {
        return m_prefs.getBoolean("last_launch_fail", false);
    }

    private void setLastLaunchFail(boolean flag) {
        SharedPreferences.Editor editor = m_prefs.edit();
        editor.putBoolean("last_launch_fail", flag);
        editor.commit();
    }

    /**
     * Must be called before the first layout, since initialization reads the launch flag, saved
     * path and auto-save flag from these preferences.
     */
    public void setPreferences(SharedPreferences prefs) {
        m_prefs = prefs;
        setCurrentPath(getLastPath());
    }

    private String getLastPath() {
        return m_prefs.getString("last_path", null);
    }

    /**
     * Only stages the value; the caller commits the editor.
     */
    public void putCurrentPathToLastPath(SharedPreferences.Editor editor) {
        String path = getCurrentPath();
        putLastPath(editor, path);
    }

    private void putLastPath(SharedPreferences.Editor editor, String path) {
        editor.putString("last_path", path);
    }

    /**
     * Clears both the saved path and the auto-save flag, so the next launch opens nothing.
     */
    private void resetLastPath() {
        SharedPreferences.Editor editor = m_prefs.edit();
        putLastPath(editor, null);
        LayerPaint.putTmpSaveFlag(editor, false);
        editor.commit();
        setCurrentPath(null);
    }

    public void setMangaFileWriter(MangaFileWriter fileWriter) {
        m_fileWriter = fileWriter;
    }

    // helper
    private MangaFileWriter getMangaFileWriter() {
        return m_fileWriter;
    }

    public boolean tmpSaveFlagExist() {
        return m_prefs.getBoolean("tmp_saved", false);
    }

    public boolean isInitialized() {
        return m_initialized;
    }

    /**
     * Each view setting is stored here and pushed to the engine at once only after initialization;
     * before that, initializeNative pushes the stored values.
     */
    private int m_quality = 0;
    public void setHighQualityEnabled(boolean enabled) {
        m_quality = enabled ? 1 : 0;
        if (m_initialized) getNative().setViewQuality(m_quality);
    }

    private boolean m_showGrid = true;
    public void showGrid(boolean show) {
        m_showGrid = show;
        if (m_initialized) getNative().showGrid(m_showGrid);
    }

    private boolean m_checkeredBG = true;
    public void checkeredBG(boolean border) {
        m_checkeredBG = border;
        if (m_initialized) getNative().checkeredBG(m_checkeredBG);
    }

    private boolean m_hdMode = true;

    private boolean m_usePressure = false;

    public void setUsePressure(boolean enabled) {
        m_usePressure = enabled;
    }

    public void setHDMode(boolean hq) {
        m_hdMode = hq;
        if (m_initialized) getNative().setHDMode(m_hdMode);
    }

    public void applyPref() {
        if (m_initialized) getNative().onUpdateView();
    }

    public void setDebugMode(boolean enabled) {
        getNative().setPerfCounterEnabled(enabled);
    }

    private Paint m_drawPixelPaint = new Paint();

    /**
     * The context must be the LayerPaint activity, since the cast throws otherwise; the overlay,
     * UI and gesture listener are built from it and the engine.
     */
    public MangaView(Context context, AttributeSet attr) {
        super(context, attr);

        m_native = new NativeMangaView(this, this, m_perf_counter);

        m_canvas = new Canvas();
        m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // ant
        m_paint.setStyle(Paint.Style.STROKE);
        // Dash pattern of 5 pixels on and 2 off for primitives the engine asks to draw.
        m_paint.setPathEffect(new DashPathEffect(new float[] { 5, 2 }, 0));

        LayerPaint root = (LayerPaint) context;
        m_fo = root.createFloatingOverlay(m_native);
        m_fo.setProfessional(false);
        m_ui = new UILP(root, m_fo.toolUnit());
        m_pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_pointerPaint.setStyle(Paint.Style.STROKE);
        m_multiTouch = new MultiTouchListener(m_onGestureListener);

        m_drawPixelPaint.setStrokeWidth(0);
    }

    private float[] m_pointsBuf = new float[2];
    /**
     * Identity until values are set, so touch points pass through unchanged by default.
     */
    private Matrix m_calibrationMatrix = new Matrix();

    public void applyCalibration(float[] p) {
        m_calibrationMatrix.mapPoints(p);
    }

    /**
     * Null resets to identity; otherwise the nine values are used in Android matrix order.
     */
    public void setCalibrationMatrixValues(float[] floats) {
        if (null == floats)
            m_calibrationMatrix.reset();
        else
            m_calibrationMatrix.setValues(floats);
    }

    /**
     * A start of -1 means never recorded and always counts as elapsed; otherwise the gap must
     * exceed the interval, so exactly 1000 ms of a 1000 ms interval is not enough.
     */
    boolean isEllapsed(long start, long now, long interval) {
        if (start == -1) return true;
        return now - start > interval;
    }
}
