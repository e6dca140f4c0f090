/*
 * Draws a color picker panel at the bottom-left of the overlay and passes touches to it with y
 * shifted to panel-local coordinates. A press the picker accepts starts a choice. The release then
 * pushes the chosen color to the native view and the activity. resize must run before drawing or
 * touching, because the offset is computed from a total height that starts at zero.
 */
package com.galrirex.karino2.layerpaint.landscapeaddon;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.talvavan.www.layerpaint.ColorPicker;
import org.talvavan.www.layerpaint.LayerPaint;
import org.talvavan.www.layerpaint.NativeMangaView;

public class FloatingOverlayColorPicker {
	private LayerPaint mAct = null;
	private NativeMangaView mNative = null;
	private int mPickerHeight;
	private int mTotalHeight = 0;

	private ColorPicker mColorPicker;
	Paint mPaint;

	public FloatingOverlayColorPicker(LayerPaint act, NativeMangaView native_,
			int pixelSize) {
		mAct = act;
		mNative = native_;
		mPickerHeight = pixelSize;

		mPaint = new Paint();
		mPaint.setColor(0xffe0e0e0);
		mPaint.setAntiAlias(true);

		mColorPicker = new ColorPicker(true);
		mColorPicker.resize(mPickerHeight);
	}

	public void resize(int totalH) {
		mTotalHeight = totalH;
		mColorPicker.updateHue();
		mColorPicker.updateSV();
	}

	public void overlay(Canvas canvas) {
		mColorPicker.updatePanel(canvas, 0, getYOffset(), mPaint);
	}

	/**
	 * This is the panel top. With a total height of 1000 and a picker height of 280 it is 720, so
	 * a touch at y 700 gives -20 and is ignored.
	 */
	private int getYOffset() {
		return mTotalHeight - mPickerHeight;
	}

	public int getRight() {
		return mColorPicker.getWidth();
	}

	boolean mChoosing = false;

	private boolean mInsideMyApplyColor = false;

	public boolean onTouchDown(int x, int y) {
		int y2 = y - getYOffset();
		if (y2 < 0)
			return false;
		if (mColorPicker.onTouchDown(x, y2)) {
			mChoosing = true;
			return true;
		}
		return false;
	}

	public boolean onTouchMove(int x, int y) {
		int y2 = y - getYOffset();
		if (y2 < 0)
			return false;
		if (mColorPicker.onTouchMove(x, y2)) {
			return true;
		}
		return false;
	}

	private void applyColor(int color) {
		// The flag is set while notifying because LandscapeActivity.applyNewColorToUILP calls back
		// into setColor here. Without it, the picker would be reset by the color it just produced.
		mInsideMyApplyColor = true;
		mNative.nSetColor(currentR(color), currentG(color), currentB(color));
		mAct.applyNewColorToUILP(color);
		mInsideMyApplyColor = false;
	}

	public void setColor(int color) {
		if (mInsideMyApplyColor) {
			return;
		}
		mColorPicker.setColor(color);
	}

	public boolean onTouchUp(int x, int y) {
		// The choice is committed before the bounds check, so a release above the panel still
		// applies the chosen color.
		if (mChoosing) {
			mChoosing = false;
			applyColor(mColorPicker.getChosenColor());
		}
		int y2 = y - getYOffset();
		if (y2 < 0)
			return false;

		mColorPicker.onTouchUp(x, y2);
		return false;
	}

	public int currentB(int c) {
		return 0xff & (c >> 0);
	}

	public int currentG(int c) {
		return 0xff & (c >> 8);
	}

	/**
	 * Takes bits 16-23: for example, 0xff336699 gives 0x33. The G and B helpers take bits 8-15 and
	 * 0-7.
	 */
	public int currentR(int c) {
		return 0xff & (c >> 16);
	}
}
