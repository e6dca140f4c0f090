/*
 * Runs a fixed series of timed scenarios on a MangaView and its native engine, then asks
 * LayerPaint to show the results. start() first shrinks the view to a 100x100 canvas and waits for
 * a draw. It then registers the scenarios and runs them in order, each handing control to the next
 * through a continuation. Most scenarios are SequentialActionRunners. These find step methods by
 * their @SequentialMethod index through reflection, invoke one step and wait for the view's next
 * draw before the next. When no method has the next index, last() runs and the chain moves on. One
 * PerformanceCounter is shared by every scenario and is reset before each one. Timings are stored
 * by scenario name, and repeated runs of the same name are added element by element.
 */
package org.talvavan.www.layerpaint;

import android.view.MotionEvent;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class BenchMark {
    private NativeMangaView m_native;
    private MangaView m_mangaView;
    private LayerPaint m_layerPaint;
    /**
     * The single counter that all steps record into; it is also handed to the view in
     * initBenchmark.
     */
    PerformanceCounter m_perfCounter;

    /**
     * Width of the large benchmark canvas: 1500 for candidate 0, 6000 for candidate 2, and 3000
     * for any other value.
     */
    int TARGET_CANVAS_WIDTH = 3000;

    HashMap<String, ArrayList<Long>> m_benchResults;
    ArrayList<ChainedRunnable> m_scenarios;

    /**
     * Read once here; elements 2 and 3 serve as display width and height for canvas size and
     * stroke coordinates.
     */
    int[] m_displayRect;

    public BenchMark(LayerPaint layerPaint, MangaView mangaView, int candidate) {
        m_benchResults = new HashMap<String, ArrayList<Long>>();
        m_scenarios = new ArrayList<ChainedRunnable>();
        m_perfCounter = new PerformanceCounter();
        m_layerPaint = layerPaint;
        m_mangaView = mangaView;
        m_native = m_mangaView.getNative();
        m_displayRect = m_mangaView.getDisplayRect();
        switch (candidate) {
        case 0:
            TARGET_CANVAS_WIDTH = 1500;
            break;
        case 2:
            TARGET_CANVAS_WIDTH = 6000;
            break;
        default:
        }
    }

    public void initBenchmark(Runnable r) {
        // Clears earlier results so that summing in registerBenchResult starts from zero.
        m_benchResults.clear();
        m_perfCounter.reset();
        m_mangaView.setPerformanceCounter(m_perfCounter);

        initSmallCanvas(r);
    }

    public void initSmallCanvas(Runnable r) {
        // r is registered as the view's one-shot draw callback, so the caller continues only after
        // the small canvas has been handled.
        m_mangaView.newCanvas(100, 100);
        m_mangaView.setOneShotOnDrawCallback(r);
    }

    public HashMap<String, ArrayList<Long>> getResults() {
        return m_benchResults;
    }

    /**
     * The first result for a name is stored as is; later ones are added into it by index. For
     * example, "NewCanvas" with [12] and then [15] becomes [27]. A later list longer than the
     * first would make set() go out of range.
     */
    private void registerBenchResult(String name) {
        ArrayList<Long> results = m_perfCounter.getResult();
        if (m_benchResults.containsKey(name)) {
            // add
            ArrayList<Long> orig = m_benchResults.get(name);
            for (int i = 0; i < results.size(); i++) {
                orig.set(i, orig.get(i) + results.get(i));
            }
        } else {
            m_benchResults.put(name, results);
        }
    }

    public void start() {
        // Scenarios are registered inside the callback, so they run only after the 100x100 canvas
        // is in place.
        initBenchmark(new Runnable() {
                public void run() {
                    registerScenarios();
                    runAllScenario();
                }
            });
    }

    void runAllScenario() {
        runScenarios(0);
    }

    /**
     * Recursion goes through each scenario's continuation, not a loop; when index reaches the list
     * size, the results are shown.
     */
    void runScenarios(final int index) {
        if (index != m_scenarios.size()) {
            m_perfCounter.reset();

            ChainedRunnable proc = m_scenarios.get(index);
            proc.run(new Runnable() {
                    public void run () {
                        runScenarios(index + 1);
                    }
                });
        } else {
            doFinishScenario();
        }
    }

    public void doFinishScenario() {
        m_layerPaint.showBenchResults();
    }

    interface SequentialAction {
        public void last();
    }

    class SequentialActionRunner implements ChainedRunnable {
        SequentialAction m_action;
        Runnable m_after;
        SequentialActionRunner(SequentialAction action) {this.m_action = action; }
        /**
         * getDeclaredMethods has no fixed order, so steps are matched by index and not by
         * position. Only the first annotation of each method is read and cast, so a step method
         * must carry SequentialMethod first. Methods without annotations, such as last(), are
         * skipped. If two methods share an index, whichever is found first wins.
         */
        Method findSequantialMethod(int n) {
            for (Method method : m_action.getClass().getDeclaredMethods()) {
                Annotation[] annotations = method.getDeclaredAnnotations();
                if (annotations.length >= 1 && n == ((SequentialMethod)annotations[0]).index()) {
                    return method;
                }
            }
            return null;
        }

        void runNth(final int index) {
            Method m = findSequantialMethod(index);
            // Indexes must run without gaps from 0; the first missing index ends the sequence and
            // hands control to m_after.
            if (m == null) {
                m_action.last();
                m_after.run();
                return;
            }

            try {
                // After each step, the next one waits for the view's next draw, so each step's
                // rendering happens before the next step starts. If invoke throws, only the stack
                // trace is printed and no callback is set, so this scenario and all later ones
                // stop.
                m.invoke(m_action);
                m_mangaView.setOneShotOnDrawCallback(new Runnable() {
                        public void run() {
                            runNth(index + 1);
                        }
                    });
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        public void run(Runnable r) {
            m_after = r;
            runNth(0);
        }
    }

    /**
     * RUNTIME retention is needed so that getDeclaredAnnotations can see these indexes through
     * reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface SequentialMethod {
        int index();
    }

    class ZoomBenchAction implements SequentialAction {
        @SequentialMethod(index = 0)
        public void startZoom() {
            // Only the first step resets the counter; the zoom-out step records under the same
            // "total" key without a reset.
            m_perfCounter.reset();
            m_perfCounter.start("total");
            m_mangaView.doZoom(2.0);
            m_perfCounter.stop("total");
        }

        @SequentialMethod(index = 1)
        public void zoomOut() {
            m_perfCounter.start("total");
            m_mangaView.doZoom(0.5);
            m_perfCounter.stop("total");
        }

        public void last() {
            registerBenchResult("Zoom");
        }
    }
    SequentialActionRunner createZoomBench() {
        return new SequentialActionRunner(new ZoomBenchAction());
    }

    class TranslateBenchAction implements SequentialAction {
        @SequentialMethod(index = 0)
        public void translatePositive() {
            // Translates by (500, 500) and then by (-500, -500), so the view ends each run where
            // it started.
            m_perfCounter.reset();
            m_perfCounter.start("total");
            m_mangaView.doTranslate(500, 500);
            m_perfCounter.stop("total");
        }

        @SequentialMethod(index = 1)
        public void translateNegative() {
            m_perfCounter.start("total");
            m_mangaView.doTranslate(-500, -500);
            m_perfCounter.stop("total");
        }

        public void last() {
            registerBenchResult("Translate");
        }
    }
    SequentialActionRunner createTranslateBench() {
        return new SequentialActionRunner(new TranslateBenchAction());
    }

    /**
     * Returns 11 evenly spaced points, ends included, as a flat x,y array of 22 values. For
     * example, start (20, 200) with size (100, 0) gives x = 20, 30, ..., 120, all at y = 200.
     * Integer division truncates toward zero, so negative sizes also step evenly.
     */
    public Integer[] createLinePoints(int xStart, int yStart, int xSize, int ySize) {
        ArrayList<Integer> points = new ArrayList<Integer>();
        final int DIV = 10;
        for (int i = 0; i < DIV + 1; i++) {
            points.add(xStart + (i * xSize) / DIV);
            points.add(yStart + (i * ySize) / DIV);
        }
        return points.toArray(new Integer[0]);
    }

    /**
     * Each event is timed on its own: one down at the first point, a move through every point (the
     * first one included), three more moves at the last point, and then an up. An 11-point line
     * gives 14 moves.
     */
    public void drawFromPoints(Integer[] p) {
        m_perfCounter.start("m down");
        onMouseDown(p[0], p[1]);
        m_perfCounter.stop("m down");

        for (int i = 0; i < p.length / 2; i++) {
            m_perfCounter.start("m move");
            onMouseMove(p[i * 2], p[i * 2 + 1]);
            m_perfCounter.stop("m move");
        }

        for (int i = 0; i < 3; i++) {
            m_perfCounter.start("m move");
            onMouseMove(p[p.length - 2], p[p.length - 1]);
            m_perfCounter.stop("m move");
        }

        m_perfCounter.start("m up");
        onMouseUp(p[p.length - 2], p[p.length - 1]);
        m_perfCounter.stop("m up");
    }

    private float[] m_pointsBuf = new float[2];
    /**
     * applyCalibration is given the shared buffer and the adjusted values are read back from it,
     * truncated to int. The native call then gets pressure 1.0 as a stylus event. Calls must not
     * overlap, because the three mouse methods share m_pointsBuf.
     */
    public void onMouseDown(int x, int y) {
        // calibrate
        m_pointsBuf[0] = x;
        m_pointsBuf[1] = y;
        m_mangaView.applyCalibration(m_pointsBuf);
        x = (int)m_pointsBuf[0];
        y = (int)m_pointsBuf[1];

        m_native.onMouseDown(x, y, 1.0f, MotionEvent.TOOL_TYPE_STYLUS);
    }

    public void onMouseUp(int x, int y) {
        // calibrate
        m_pointsBuf[0] = x;
        m_pointsBuf[1] = y;
        m_mangaView.applyCalibration(m_pointsBuf);
        x = (int)m_pointsBuf[0];
        y = (int)m_pointsBuf[1];

        m_native.onMouseUp(x, y, MotionEvent.TOOL_TYPE_STYLUS);
    }

    public void onMouseMove(int x, int y) {
        // calibrate
        m_pointsBuf[0] = x;
        m_pointsBuf[1] = y;
        m_mangaView.applyCalibration(m_pointsBuf);
        x = (int)m_pointsBuf[0];
        y = (int)m_pointsBuf[1];

        m_native.onMouseMove(x, y, 1.0f, MotionEvent.TOOL_TYPE_STYLUS);
    }

    /**
     * Layer used by the airbrush and watercolor scenarios. They draw on the canvas and layers left
     * behind by the pen scenario, which is registered just before them.
     */
    static final int MIX_BRUSH_TEST_LAYER = 5;
    static final BrushProperty AIRBRUSH_PROP = new BrushProperty(BrushProperty.TYPE_AIRBRUSH, true, true, true, 50, .7f, .3f, "AirBrush");
    static final BrushProperty WATERCOLOR_PROP = new BrushProperty(BrushProperty.TYPE_WATERCOLOR, true, true, false, 40, .7f, 1.0f, "WaterColor");

    class PenBrushBenchAction implements SequentialAction {
        /**
         * Margin in pixels around the grid of test cells; LAYER_NUM is both the number of cells
         * per row and the number of layers drawn into.
         */
        static final int OFFSET = 40;
        static final int LAYER_NUM = 16;
        @SequentialMethod(index = 0)
        public void setUp() {
            // Builds a fresh canvas and adds 15 layers. The indexes 0 to 15 used later assume the
            // new canvas starts with one layer of its own.
            initDefaultBenchCanvas();
            for (int i = 0; i < LAYER_NUM - 1; i++) {
                m_native.addNewLayer();
            }
        }

        void drawLinesForOneRow(int row) {
            // Splits the display, minus margins, into 16 columns and 4 rows, with one cell per
            // layer. For example, a 1080x1920 rect gives cells (1080-80)/16 = 62 wide and
            // (1920-80)/4 = 460 tall.
            int width = (m_displayRect[2] - OFFSET * 2) / LAYER_NUM;
            int height = (m_displayRect[3] - OFFSET * 2) / 4;
            for (int layer = 0; layer < LAYER_NUM; layer++) {
                m_native.setActiveLayer(layer);
                drawRect(row, layer, width, height);
            }
        }

        /**
         * The first argument is the row and the second the column, which is the layer index. The
         * cell's top-left corner is then (column*w + 40, row*h + 40).
         */
        private void drawRect(int initialY, int initialX, int w, int h) {
            int x = initialX * w + OFFSET;
            int y = initialY * h + OFFSET;

            Integer[] upperHLine = createUpperHorizontalLine(x, y, w, h);
            drawFromPoints(upperHLine);

            Integer[] lowerHLine = createLowerHorizontalLine(x, y, w, h);
            drawFromPoints(lowerHLine);

            Integer[] leftVLine = createLeftVerticalLine(x, y, w, h);
            drawFromPoints(leftVLine);

            Integer[] rightVLine = createRightVerticalLine(x, y, w, h);
            drawFromPoints(rightVLine);

            Integer[] diag1 = createDiagonalOne(x, y, w, h);
            drawFromPoints(diag1);

            Integer[] diag2 = createDiagonalTwo(x, y, w, h);
            drawFromPoints(diag2);
        }

        private Integer[] createUpperHorizontalLine(int x, int y, int w, int h) {
            return createHorizontalPoints(x, y, w);
        }

        public Integer[] createHorizontalPoints(int x, int y, int w) {
            return createLinePoints(x, y, w, 0);
        }

        private Integer[] createLowerHorizontalLine(int x, int y, int w, int h) {
            // The bottom and right edges use h-1 and w-1, so the outline stays within the cell's w
            // by h pixels.
            return createHorizontalPoints(x, y + h - 1, w);
        }

        private Integer[] createRightVerticalLine(int x, int y, int w, int h) {
            return createVerticalPoints(x + w - 1, y, h);
        }

        private Integer[] createLeftVerticalLine(int x, int y, int w, int h) {
            return createVerticalPoints(x, y, h);
        }

        public Integer[] createVerticalPoints(int x, int y, int h) {
            return createLinePoints(x, y, 0, h);
        }

        public Integer[] createDiagonalOne(int x, int y, int w, int h) {
            return createLinePoints(x, y, w, h);
        }

        public Integer[] createDiagonalTwo(int x, int y, int w, int h) {
            // Runs from the top-right corner to the bottom-left, crossing createDiagonalOne.
            return createLinePoints(x + w, y, -w, h);
        }

        @SequentialMethod(index = 1)
        public void drawLineZero() {
            m_perfCounter.reset();
            // Timing starts here, after the canvas setup, and stops in last(). The total therefore
            // spans all four rows and the draw waits between them.
            m_perfCounter.start("total");
            drawLinesForOneRow(0);
        }

        @SequentialMethod(index = 2)
        public void drawLineOne() {
            drawLinesForOneRow(1);
        }

        @SequentialMethod(index = 3)
        public void drawLineTwo() {
            drawLinesForOneRow(2);
        }

        @SequentialMethod(index = 4)
        public void drawLineThree() {
            drawLinesForOneRow(3);
        }

        public void last() {
            m_perfCounter.stop("total");
            registerBenchResult("Pen Brush");
        }
    }
    SequentialActionRunner createBrushBench() {
        return new SequentialActionRunner(new PenBrushBenchAction());
    }

    class AirBrushBenchAction implements SequentialAction {
        Integer[] m_leftToRight;
        Integer[] m_rightToBottom;
        Integer[] m_bottomToLeft;
        Integer[] m_topToRight;
        Integer[] m_rightToLeft;
        Integer[] m_leftToTop;

        @SequentialMethod(index = 0)
        public void setup() {
            AIRBRUSH_PROP.setNative(m_native);
            m_native.setActiveLayer(MIX_BRUSH_TEST_LAYER);
            // Zooms in by 5.0 before drawing; drawDone later zooms by 0.2, the reciprocal of 5.0.
            m_mangaView.doZoom(5.0);
            setupStartPoints();
        }

        /**
         * Builds two triangles that form a star. The first goes from (20,200) to (w+20,200), down
         * to (w/2+20,h+100) and back to (20,200). The second goes from the top point (w/2+20,100)
         * to (w+20,h), across to (20,h) and back up.
         */
        public void setupStartPoints() {
            int w = m_displayRect[2] - 50;
            int h = m_displayRect[3] - 200;

            m_leftToRight = createLinePoints(20, 200, w, 0);
            m_rightToBottom = createLinePoints(w + 20, 200, -w / 2, h - 100);
            m_bottomToLeft = createLinePoints(w / 2 + 20, h + 100, -w / 2, -(h - 100));
            m_topToRight = createLinePoints(w / 2 + 20, 100, w / 2, h - 100);
            m_rightToLeft = createLinePoints(w + 20, h, -w, 0);
            m_leftToTop = createLinePoints(20, h, w / 2, -(h - 100));
        }

        @SequentialMethod(index = 1)
        public void drawStar1() {
            m_perfCounter.reset();
            m_perfCounter.start("total");
            drawFromPoints(m_leftToRight);
        }

        @SequentialMethod(index = 2)
        public void drawStar2() {
            drawFromPoints(m_rightToBottom);
        }

        @SequentialMethod(index = 3)
        public void drawStar3() {
            drawFromPoints(m_bottomToLeft);
        }

        @SequentialMethod(index = 4)
        public void drawStar4() {
            drawFromPoints(m_topToRight);
        }

        @SequentialMethod(index = 5)
        public void drawStar5() {
            drawFromPoints(m_rightToLeft);
        }

        @SequentialMethod(index = 6)
        public void drawStar6() {
            drawFromPoints(m_leftToTop);
        }

        @SequentialMethod(index = 7)
        public void drawDone() {
            // The result is registered here rather than in last(), which stays empty. After this
            // step one more draw is awaited before the chain moves on.
            m_perfCounter.stop("total");
            registerBenchResult("AirBrush");
            m_mangaView.doZoom(0.2);
        }

        public void last() {
        }
    }
    SequentialActionRunner createAirBrushBench() {
        return new SequentialActionRunner(new AirBrushBenchAction());
    }

    class WaterBrushBenchAction implements SequentialAction {
        Integer[] m_leftToRight;
        Integer[] m_rightToBottom;
        Integer[] m_bottomToLeft;
        Integer[] m_leftToTop;
        Integer[] m_centerVertical;
        Integer[] m_centerHorizontal;

        @SequentialMethod(index = 0)
        public void setup() {
            WATERCOLOR_PROP.setNative(m_native);
            m_native.setActiveLayer(MIX_BRUSH_TEST_LAYER);
            m_mangaView.doZoom(5.0);
            setupStartPoints();
            m_perfCounter.reset();
        }
        /**
         * Traces the border of a rectangle inset 50 pixels from each display edge, then a cross
         * through its center: vertical at x = w/2+50 and horizontal at y = h/2+50.
         */
        private void setupStartPoints() {
            int absolutePointOffset = 50;
            int w = m_displayRect[2] - absolutePointOffset * 2;
            int h = m_displayRect[3] - absolutePointOffset * 2;

            m_leftToRight = createLinePoints(absolutePointOffset, absolutePointOffset, w, 0);
            m_rightToBottom = createLinePoints(w + absolutePointOffset, absolutePointOffset, 0, h);
            m_bottomToLeft = createLinePoints(w + absolutePointOffset, h + absolutePointOffset, -w, 0);
            m_leftToTop = createLinePoints(absolutePointOffset, h + absolutePointOffset, 0, -h);
            m_centerVertical = createLinePoints(w / 2 + absolutePointOffset, absolutePointOffset, 0, h);
            m_centerHorizontal = createLinePoints(absolutePointOffset, h / 2 + absolutePointOffset, w, 0);
        }

        @SequentialMethod(index = 1)
        public void drawRect1() {
            m_perfCounter.reset();
            m_perfCounter.start("total");
            drawFromPoints(m_leftToRight);
        }

        @SequentialMethod(index = 2)
        public void drawRect2() {
            drawFromPoints(m_rightToBottom);
        }

        @SequentialMethod(index = 3)
        public void drawRect3() {
            drawFromPoints(m_bottomToLeft);
        }

        @SequentialMethod(index = 4)
        public void drawRect4() {
            drawFromPoints(m_leftToTop);
        }

        @SequentialMethod(index = 5)
        public void drawCross1() {
            drawFromPoints(m_centerVertical);
        }

        @SequentialMethod(index = 6)
        public void drawCross2() {
            drawFromPoints(m_centerHorizontal);
        }

        @SequentialMethod(index = 7)
        public void drawDone() {
            m_perfCounter.stop("total");
            registerBenchResult("WaterBrush");
            m_mangaView.doZoom(0.2);
        }

        public void last() {
        }
    }
    SequentialActionRunner createWaterBrushBench() {
        return new SequentialActionRunner(new WaterBrushBenchAction());
    }

    void initDefaultBenchCanvas() {
        int w = TARGET_CANVAS_WIDTH;
        // Keeps the display's aspect ratio. For example, a width of 3000 on a 1080x1920 rect gives
        // 3000*1920/1080 = 5333 after integer division.
        int h = w * m_displayRect[3] / m_displayRect[2];
        m_mangaView.newCanvas(w, h);
    }

    interface ChainedRunnable {
        public void run(Runnable r);
    }

    class NewCanvasBench implements ChainedRunnable {
        public void run(final Runnable finished) {
            // Each run first returns to a 100x100 canvas and waits for a draw. Only the newCanvas
            // call that makes the large canvas is timed, and the result is registered after the
            // next draw.
            initSmallCanvas(new Runnable() {
                    public void run() {
                        m_perfCounter.reset();
                        m_perfCounter.start("total");
                        initDefaultBenchCanvas();
                        m_perfCounter.stop("total");
                        m_mangaView.setOneShotOnDrawCallback(new Runnable() {
                                public void run() {
                                    registerBenchResult("NewCanvas");
                                    finished.run();
                                }
                            });
                    }
                });
        }
    }

    /**
     * Order matters: the pen scenario builds the layered canvas that the airbrush and watercolor
     * scenarios draw on. Repeated zoom, translate and new-canvas runs add up under one name each.
     */
    public void registerScenarios() {
        m_scenarios.clear();
        for (int i = 0; i < 5; i++) {
            m_scenarios.add(new NewCanvasBench());
        }
        m_scenarios.add(createBrushBench());
        m_scenarios.add(createAirBrushBench());
        m_scenarios.add(createWaterBrushBench());
        for (int i = 0; i < 5; i++) {
            m_scenarios.add(createZoomBench());
        }
        for (int i = 0; i < 5; i++) {
            m_scenarios.add(createTranslateBench());
        }
    }
}
