package org.talvavan.www.layerpaint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A square picker of size by size pixels: a saturation (left to right) and value (top to bottom)
 * square for the current hue, with the hue bar at its right. Touches are in the picker's own
 * coordinates.
 */
public class ColorPicker {
	/**
	 * Hue, saturation and value of one color, as the picker shows it. A new one is white.
	 */
	public static class WheelParam {
		float[] mHSV = {0, 0, 1};
	}

	private static final int NONE = 0;
	private static final int SV = 1;
	private static final int HUE = 2;

	// Whether updatePanel fills the picker's square with the given paint first.
	private boolean mDrawBackground;
	private int mSize = 10;
	private WheelParam mParam = new WheelParam();
	private int mTouching = NONE;
	// The color the last onTouchMove reported, or the one before the touch began.
	private int mReportedColor;
	private Rect mSVRect = new Rect();
	private Rect mHueRect = new Rect();
	private Bitmap mSVBitmap;
	private Bitmap mHueBitmap;
	private Paint mMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColorPicker() {
		this(false);
	}

	public ColorPicker(boolean drawBackground) {
		mDrawBackground = drawBackground;
		mParam.mHSV[2] = 0; // black, the first fore color
		mMarkPaint.setStyle(Paint.Style.STROKE);
		mMarkPaint.setStrokeWidth(2);
	}

	public void resize(int size) {
		mSize = size;
		// A margin of a sixteenth on every side; the hue bar is an eighth of the size wide.
		int m = Math.max(4, size / 16);
		int bar = size / 8;
		mHueRect.set(size - m - bar, m, size - m, size - m);
		mSVRect.set(m, m, mHueRect.left - m, size - m);
		mSVBitmap = Bitmap.createBitmap(Math.max(1, mSVRect.width()), Math.max(1, mSVRect.height()),
				Bitmap.Config.ARGB_8888);
		mHueBitmap = Bitmap.createBitmap(Math.max(1, mHueRect.width()), Math.max(1, mHueRect.height()),
				Bitmap.Config.ARGB_8888);
	}

	public int getWidth() {
		return mSize;
	}

	public void updateHue() {
		int w = mHueBitmap.getWidth(), h = mHueBitmap.getHeight();
		int[] pixels = new int[w * h];
		float[] hsv = {0, 1, 1};
		for (int y = 0; y < h; y++) {
			hsv[0] = 360f * y / h;
			int c = Color.HSVToColor(hsv);
			for (int x = 0; x < w; x++) pixels[y * w + x] = c;
		}
		mHueBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	public void updateSV() {
		if (mSVBitmap == null) return;
		int w = mSVBitmap.getWidth(), h = mSVBitmap.getHeight();
		int[] pixels = new int[w * h];
		float[] hsv = {mParam.mHSV[0], 0, 0};
		for (int y = 0; y < h; y++) {
			hsv[2] = 1f - (float) y / (h - 1 > 0 ? h - 1 : 1);
			for (int x = 0; x < w; x++) {
				hsv[1] = (float) x / (w - 1 > 0 ? w - 1 : 1);
				pixels[y * w + x] = Color.HSVToColor(hsv);
			}
		}
		mSVBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	public void updatePanel(Canvas canvas, int x, int y, Paint paint) {
		if (mDrawBackground) canvas.drawRect(x, y, x + mSize, y + mSize, paint);
		canvas.drawBitmap(mSVBitmap, x + mSVRect.left, y + mSVRect.top, null);
		canvas.drawBitmap(mHueBitmap, x + mHueRect.left, y + mHueRect.top, null);

		// The chosen point on the square and the chosen hue on the bar, outlined so both show
		// on light and dark colors.
		float sx = x + mSVRect.left + mParam.mHSV[1] * mSVRect.width();
		float sy = y + mSVRect.top + (1 - mParam.mHSV[2]) * mSVRect.height();
		float hy = y + mHueRect.top + mParam.mHSV[0] / 360f * mHueRect.height();
		mMarkPaint.setColor(mParam.mHSV[2] > 0.5f ? Color.BLACK : Color.WHITE);
		canvas.drawCircle(sx, sy, mSize / 24f + 2, mMarkPaint);
		mMarkPaint.setColor(Color.BLACK);
		canvas.drawRect(x + mHueRect.left - 2, hy - 2, x + mHueRect.right + 2, hy + 2, mMarkPaint);
	}

	/**
	 * Starts choosing when the touch is on the square or the bar, and moves the choice there;
	 * returns whether it is on either.
	 */
	public boolean onTouchDown(int x, int y) {
		mTouching = NONE;
		if (mSVRect.contains(x, y)) mTouching = SV;
		if (mHueRect.contains(x, y)) mTouching = HUE;
		if (mTouching == NONE) return false;
		mReportedColor = getChosenColor();
		choose(x, y);
		return true;
	}

	/**
	 * Moves the choice to the touch, clamped to the part where the touch began. Returns whether
	 * the chosen color changed since the last move reported it.
	 */
	public boolean onTouchMove(int x, int y) {
		if (mTouching == NONE) return false;
		choose(x, y);
		int before = mReportedColor;
		mReportedColor = getChosenColor();
		return before != mReportedColor;
	}

	private void choose(int x, int y) {
		float[] hsv = mParam.mHSV;
		if (mTouching == SV) {
			hsv[1] = clamp((float) (x - mSVRect.left) / mSVRect.width());
			hsv[2] = 1 - clamp((float) (y - mSVRect.top) / mSVRect.height());
		} else {
			float hue = 360f * clamp((float) (y - mHueRect.top) / mHueRect.height());
			if (hue != hsv[0]) {
				hsv[0] = hue;
				updateSV();
			}
		}
	}

	public void onTouchUp(int x, int y) {
		mTouching = NONE;
	}

	public int getChosenColor() {
		return Color.HSVToColor(mParam.mHSV);
	}

	public void setColor(int color) {
		float hue = mParam.mHSV[0];
		Color.colorToHSV(color, mParam.mHSV);
		// A grey has no hue of its own; the bar keeps the last one.
		if (mParam.mHSV[1] == 0) mParam.mHSV[0] = hue;
		if (hue != mParam.mHSV[0]) updateSV();
	}

	/**
	 * Takes other's color as the picker's own and returns the one it had.
	 */
	public WheelParam swapWheelParam(WheelParam other) {
		WheelParam mine = mParam;
		mParam = other;
		return mine;
	}

	private static float clamp(float v) {
		return v < 0 ? 0 : (v > 1 ? 1 : v);
	}
}
