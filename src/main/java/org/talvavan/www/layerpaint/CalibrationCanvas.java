/*
 * Runs a five-tap touch calibration, then draws a cursor at calibrated touch positions.
 * startCalibration starts a state machine with five steps. For each step, onDraw shows a cross at
 * one target, and onTouchEvent stores the ACTION_DOWN position and moves to the next step. After
 * the fifth tap, resultToTransform fits a least-squares affine Matrix that maps raw touches onto
 * the targets, and the listener is notified. Outside calibration, every touch goes through
 * applyCalibration. Its result in mPointBuf places a small dashed circle that follows down and
 * move events and disappears on up.
 */
package org.talvavan.www.layerpaint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

//
// Calibration canvas
//
public class CalibrationCanvas extends View {

    private static final float CURSOR_SIZE = 10.0f;

    /**
     * Starts as a no-op, so the fifth calibration tap can call done() before any listener is set.
     */
    NotifyCalibrationDoneLisetener m_doneLisetner = new NotifyCalibrationDoneLisetener() {
        @Override
        public void done() {
            // do nothing
        }
    };

    public interface NotifyCalibrationDoneLisetener {
        void done();
    }

    /**
     * States POS1 to POS5 follow tap order, and each one names the target cross drawn for it:
     * center, top-left, top-right, bottom-left, bottom-right. NO means touches draw the cursor
     * instead.
     */
    private static final int CALIBRATION_NO = 0;
    private static final int CALIBRATION_POS1 = 1;
    private static final int CALIBRATION_POS2 = 2;
    private static final int CALIBRATION_POS3 = 3;
    private static final int CALIBRATION_POS4 = 4;
    private static final int CALIBRATION_POS5 = 5;

    private int mCalibrationState = CALIBRATION_NO;
    /**
     * Raw touch coordinates stored flat as x, y pairs in tap order. The list is cleared on the
     * first tap and holds ten values when resultToTransform reads it.
     */
    ArrayList<Float> mResults = new ArrayList<Float>();

    float mCenterX;
    float mCenterY;
    int mWidth;
    int mHeight;
    private final int CROSS_SIZE = 20;
    /**
     * Target crosses sit 40 px inside each edge. They are set in onSizeChanged, so they stay zero
     * until the view is laid out.
     */
    int mX1;
    int mY1;
    int mX2;
    int mY2;

    RectF mBrushCursorRegion = new RectF(0, 0, 0, 0);

    // Completed transform matrix
    Matrix mTransform = new Matrix();
    /**
     * Output of applyCalibration, read back as [x, y] right after each call.
     */
    float[] mPointBuf = new float[2];

    private boolean m_enableCalibration = true;
    private Paint mCursorPaint;

    public CalibrationCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);

        //
        // Prepare paints
        //

        // General paint object
        mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCursorPaint.setStyle(Paint.Style.STROKE);
        mCursorPaint.setPathEffect(new DashPathEffect(new float[]{5, 2}, 0));
    }

    public void setNotifyCalibrationDoneLisetner(NotifyCalibrationDoneLisetener l) {
        m_doneLisetner = l;
    }

    //
    // Start calibration
    //
    public void startCalibration() {
        mCalibrationState = CALIBRATION_POS1;
        Toast.makeText(getContext(), R.string.calibration_toast_label, Toast.LENGTH_LONG).show();
        invalidate();
    }

    private void drawCross(Canvas canvas, float x, float y) {
        canvas.drawLine(x - CROSS_SIZE, y, x + CROSS_SIZE, y, mCursorPaint);
        canvas.drawLine(x, y - CROSS_SIZE, x, y + CROSS_SIZE, mCursorPaint);
    }

    //
    // Event handlers
    //
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mCenterX = w/2.0f;
        mCenterY = h/2.0f;
        mWidth = w;
        mHeight = h;
        // For a 1080 x 1920 view, the center target is (540, 960) and the corners are (40, 40),
        // (1040, 40), (40, 1880) and (1040, 1880).
        mX1 = 40;
        mY1 = 40;
        mX2 = mWidth - 40;
        mY2 = mHeight - 40;

        invalidate();
    }

    private void setBrushCursorPos(float x, float y) {
        // Square of side CURSOR_SIZE centered on the point; for example, (100, 200) gives (95,
        // 195, 105, 205). onDraw draws it as a circle.
        mBrushCursorRegion = new RectF(x - CURSOR_SIZE /2, y - CURSOR_SIZE /2, x + CURSOR_SIZE /2, y + CURSOR_SIZE /2);
    }

    public void applyCalibration(float x, float y) {
        mPointBuf[0] = x;
        mPointBuf[1] = y;

        // When calibration is disabled the point passes through unchanged, so the stored transform
        // is kept but not applied.
        if (m_enableCalibration) {
            mTransform.mapPoints(mPointBuf);
        }
    }

    /**
     * Fits the affine map that best sends the five touched points onto the five cross positions by
     * least squares. With X holding rows [x, y, 1] of the touches, results is XᵀX, whose entry 8 is
     * the point count.
     */
    private void resultToTransform() {
        // Compute linear equations
        float[] results = new float[9];
        // Matrix values are row-major, so results becomes [Σx², Σxy, Σx; Σxy, Σy², Σy; Σx, Σy, 5].
        results[8] = 5;
        for (int i = 0; i < 5; i++) {
            // XTX
            results[0] += Math.pow(mResults.get(i * 2), 2);
            results[1] += mResults.get(i * 2) * mResults.get(i * 2 + 1);
            results[2] += mResults.get(i * 2);
            results[3] += mResults.get(i * 2) * mResults.get(i * 2 + 1);
            results[4] += Math.pow(mResults.get(i * 2 + 1), 2);
            results[5] += mResults.get(i * 2 + 1);
            results[6] += mResults.get(i * 2);
            results[7] += mResults.get(i * 2 + 1);
        }
        // Targets are listed in the same order the taps were collected, so ideals[i*2] and
        // ideals[i*2+1] pair with the i-th touch.
        float[] ideals = new float[10];
        ideals[0] = mCenterX;
        ideals[1] = mCenterY;
        ideals[2] = mX1;
        ideals[3] = mY1;
        ideals[4] = mX2;
        ideals[5] = mY1;
        ideals[6] = mX1;
        ideals[7] = mY2;
        ideals[8] = mX2;
        ideals[9] = mY2;

        // The first two rows hold sums of target x and target y times [x, y, 1]. The third row
        // repeats the last row of XᵀX, so multiplying by the inverse gives exactly [0, 0, 1] and
        // the result stays affine.
        float resultsXT[] = new float[9];
        resultsXT[8] = 5;
        for (int i = 0; i < 5; i++) {
            resultsXT[0] += ideals[i * 2] * mResults.get(i * 2);
            resultsXT[1] += ideals[i * 2] * mResults.get(i * 2 + 1);
            resultsXT[2] += ideals[i * 2];
            resultsXT[3] += ideals[i * 2 + 1] * mResults.get(i * 2);
            resultsXT[4] += ideals[i * 2 + 1] * mResults.get(i * 2 + 1);
            resultsXT[5] += ideals[i * 2 + 1];
            resultsXT[6] += mResults.get(i * 2);
            resultsXT[7] += mResults.get(i * 2 + 1);
        }

        Matrix XTXMatrix = new Matrix();
        Matrix XTXMatrixInv = new Matrix();
        XTXMatrix.setValues(results);
        XTXMatrix.invert(XTXMatrixInv);
        Matrix ABC = new Matrix();
        ABC.setValues(resultsXT);

        // setConcat(a, b) stores a × b, giving (targets·X)(XᵀX)⁻¹, which maps a raw touch as
        // column [x, y, 1] to its calibrated point.
        mTransform.setConcat(ABC, XTXMatrixInv);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before applying transform
        float x0 = event.getX();
        float y0 = event.getY();

        // While calibrating, every event is consumed. Only ACTION_DOWN records a point and moves
        // to the next state, so moves and lifts between taps are ignored and no cursor is drawn.
        switch (mCalibrationState) {
            case CALIBRATION_POS1:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mCalibrationState = CALIBRATION_POS2;
                    // Clearing on the first tap drops points from an earlier or abandoned run, so
                    // the list lines up with the targets.
                    mResults.clear();
                    mResults.add(x0);
                    mResults.add(y0);
                    invalidate();
                }
                return true;

            case CALIBRATION_POS2:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mCalibrationState = CALIBRATION_POS3;
                    mResults.add(x0);
                    mResults.add(y0);
                    invalidate();
                }
                return true;

            case CALIBRATION_POS3:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mCalibrationState = CALIBRATION_POS4;
                    mResults.add(x0);
                    mResults.add(y0);
                    invalidate();
                }
                return true;

            case CALIBRATION_POS4:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mCalibrationState = CALIBRATION_POS5;
                    mResults.add(x0);
                    mResults.add(y0);
                    invalidate();
                }
                return true;

            case CALIBRATION_POS5:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // State is set to NO before the fit. onDraw then stops showing crosses, and
                    // later touches take the cursor path with the new transform.
                    mCalibrationState = CALIBRATION_NO;
                    mResults.add(x0);
                    mResults.add(y0);
                    resultToTransform();
                    m_doneLisetner.done();
                    invalidate();

                    Toast.makeText(getContext(), R.string.calibration_done_toast_label, Toast.LENGTH_LONG).show();
                }
                return true;

            default:
                break;
        }

        applyCalibration(x0, y0);

        // Calibrated points
        float x = mPointBuf[0];
        float y = mPointBuf[1];

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // A right edge of zero is the hidden marker tested in onDraw; the rest of the
                // rectangle is left as is. A cursor centered near x = -5 also ends up with a right
                // edge near zero and so reads as hidden.
                mBrushCursorRegion.right = 0;
                invalidate();
                break;

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setBrushCursorPos(x, y);
                invalidate();
                break;
        }

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);

        // Draw small circle
        if (Math.abs(mBrushCursorRegion.right) > 0.001f) {
            canvas.drawOval(mBrushCursorRegion, mCursorPaint);
        }

        // With calibration disabled, the cursor is still drawn but the target crosses never are.
        if (!m_enableCalibration) {
            return;
        }

        switch (mCalibrationState) {
            case CALIBRATION_POS1:
                drawCross(canvas, mCenterX, mCenterY);
                break;

            case CALIBRATION_POS2:
                drawCross(canvas, mX1, mY1);
                break;

            case CALIBRATION_POS3:
                drawCross(canvas, mX2, mY1);
                break;

            case CALIBRATION_POS4:
                drawCross(canvas, mX1, mY2);
                break;

            case CALIBRATION_POS5:
                drawCross(canvas, mX2, mY2);
                break;
        }
    }

    //
    // Getters and setters
    //
    public void setCalibrationEnabled(boolean enable) {
        m_enableCalibration = enable;
        // Disabling stops a calibration in progress. Points collected so far stay in mResults
        // until the next run clears them.
        if (!m_enableCalibration) {
            mCalibrationState = CALIBRATION_NO;
        }
        invalidate();
    }

    public void getTransformMatrixValues(float[] values) {
        // Exposes the nine row-major values so the transform can be saved and later restored with
        // setTransformMatrixValues; the array needs at least nine entries.
        mTransform.getValues(values);
    }

    public void setTransformMatrixValues(float[] values) {
        mTransform.setValues(values);
    }
}
