/*
 * Adds a landscape mode to the base floating overlay. When the mode is on, it draws the color
 * picker plus brush-width and opacity sliders along the bottom edge and disables the base toolbar.
 * Touches go to the base overlay first and reach the landscape controls only if the base declines
 * them, checked in the order picker, width, opacity. Slider drags write into the current brush at
 * once, but the native brush and the option UI are refreshed only on release. Both rect methods
 * fill the same scratch Rect, so each call overwrites the other's result.
 */
package com.galrirex.karino2.layerpaint.landscapeaddon;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.talvavan.www.layerpaint.BrushProperty;
import org.talvavan.www.layerpaint.FloatingOverlay;
import org.talvavan.www.layerpaint.LayerPaint;
import org.talvavan.www.layerpaint.NativeMangaView;
import org.talvavan.www.layerpaint.Slider;
import org.talvavan.www.layerpaint.UILPOption;

public class FloatingOverlayLandscape extends FloatingOverlay {
	LandscapeActivity mAct;
	NativeMangaView mNative;

	boolean isLandscapeMode = false;

	FloatingOverlayColorPicker mColorPicker;
	Slider mSliderWidth;
	Slider mSliderOpaque;
	int mTotalHeight = 0;
	int mTotalWidth = 0;

	Rect mTmpRect = new Rect();

	public FloatingOverlayLandscape(LayerPaint act, NativeMangaView native_,
			float toolbarSize) {
		super(act, native_, toolbarSize);
		mAct = (LandscapeActivity) act;
		mNative = native_;

		// The picker is 3.5 toolbar heights tall, so an mToolH of 60 gives 210.
		mColorPicker = new FloatingOverlayColorPicker(act, native_, mToolH * 7
				/ 2);
		mSliderWidth = Slider.createLogarithmSlider(mToolH);
		mSliderOpaque = Slider.createPercentageSlider(mToolH);
	}

	public BrushProperty currentBrush() {
		return mAct.mangaView().m_ui.option().currentBrush();
	}

	/**
	 * The width slider sits one slider height plus margin above the opacity slider. With mToolH 60
	 * (slider height 40, margin 15) and a total height of 1000, its y is 890 and the opacity
	 * slider's y is 945, and both start 15 px right of the picker.
	 */
	private Rect widthSliderRect() {
		int margin = mToolH / 4;
		int x = mColorPicker.getRight() + margin;
		int y = mTotalHeight - 2 * (mSliderWidth.getHeight() + margin);
		mTmpRect.set(x, y, x + mSliderWidth.getWidth(), y
				+ mSliderWidth.getHeight());

		return mTmpRect;
	}

	private Rect opaqueSliderRect() {
		int margin = mToolH / 4;
		int x = mColorPicker.getRight() + margin;
		int y = mTotalHeight - (mSliderWidth.getHeight() + margin);
		mTmpRect.set(x, y, x + mSliderOpaque.getWidth(), y
				+ mSliderOpaque.getHeight());

		return mTmpRect;
	}

	@Override
	public void overlay(Canvas canvas) {
		super.overlay(canvas);
		if (isLandscapeMode) {
			mColorPicker.overlay(canvas);

			Rect rect = widthSliderRect();
			mSliderWidth.draw(canvas, rect.left, rect.top);

			rect = opaqueSliderRect();
			mSliderOpaque.draw(canvas, rect.left, rect.top);

			// The brush preview is drawn only while the width slider is being dragged.
			if (mSliderWidth.isSliding()) {
				UILPOption.drawBrushPreview(canvas, paintForPreview,
						currentBrush(), mNative, mTotalWidth, mTotalHeight);
			}
		}
	}

	@Override
	public void resize(int w, int h) {
		super.resize(w, h);
		mColorPicker.resize(h);
		mTotalWidth = w;
		mTotalHeight = h;
		mSliderWidth.resize(mToolH * 3, mToolH * 2 / 3);
		mSliderOpaque.resize(mToolH * 3, mToolH * 2 / 3);
		// Once sizes are set, both sliders are redrawn from the current brush values.
		updateSlider();
	}

	Paint mPaint = new Paint();
	Paint paintForPreview = new Paint();

	private void updateSlider() {
		mPaint.setColor(0xffffffff);
		BrushProperty current = currentBrush();
		mSliderWidth.updateSlider(mPaint, current.mR);
		mSliderOpaque.updateSlider(mPaint, current.mOpaque);
	}

	@Override
	public boolean onTouchDown(float xf, float yf) {
		if (super.onTouchDown(xf, yf))
			return true;

		if (isLandscapeMode) {
			int x = (int) xf, y = (int) yf;
			if (mColorPicker.onTouchDown(x, y)) {
				return true;
			}
			Rect rect = widthSliderRect();
			if (rect.contains(x, y)) {
				mSliderWidth.onTouchDown(x - rect.left, y - rect.top);
				// The brush is changed in place on every down and move, and updateSlider redraws
				// both sliders from it.
				currentBrush().mR = mSliderWidth.currentValue();
				updateSlider();
				return true;
			}

			rect = opaqueSliderRect();
			if (rect.contains(x, y)) {
				mSliderOpaque.onTouchDown(x - rect.left, y - rect.top);
				currentBrush().mOpaque = mSliderOpaque.currentValue();
				updateSlider();
				return true;
			}

		}
		return false;
	}

	@Override
	public boolean onTouchMove(float xf, float yf) {
		if (super.onTouchMove(xf, yf))
			return true;
		if (isLandscapeMode) {
			int x = (int) xf, y = (int) yf;
			if (mColorPicker.onTouchMove(x, y)) {
				return true;
			}
			// Only isSliding is checked here, so a drag keeps moving its slider even after the
			// finger leaves the slider's rect.
			if (mSliderWidth.isSliding()) {
				Rect rect = widthSliderRect();
				mSliderWidth.onTouchMove(x - rect.left, y - rect.top);
				currentBrush().mR = mSliderWidth.currentValue();
				updateSlider();
				return true;
			}
			if (mSliderOpaque.isSliding()) {
				Rect rect = opaqueSliderRect();
				mSliderOpaque.onTouchMove(x - rect.left, y - rect.top);
				currentBrush().mOpaque = mSliderOpaque.currentValue();
				updateSlider();

				return true;
			}

		}
		return false;
	}

	@Override
	public boolean onTouchUp(float xf, float yf) {
		if (isLandscapeMode) {
			// The picker's release runs first and unconditionally, so a pending color choice is
			// committed. Unlike down and move, the base call comes last here and its result is
			// returned.
			mColorPicker.onTouchUp((int) xf, (int) yf);

			if (mSliderWidth.isSliding()) {
				// The final brush goes to native code and the option UI is refreshed once per drag
				// rather than on every move.
				currentBrush().setNative(mNative);
				mSliderWidth.onTouchUp();
				mAct.notifyBrushPropertyChangedToUILP();
			}

			if (mSliderOpaque.isSliding()) {
				currentBrush().setNative(mNative);
				mSliderOpaque.onTouchUp();
				mAct.notifyBrushPropertyChangedToUILP();
			}
		}

		return super.onTouchUp(xf, yf);
	}

	@Override
	protected boolean isToolbarEnabled() {
		if (isLandscapeMode)
			return false;
		else
			return super.isToolbarEnabled();
	}

	public void gotoLandscapeMode() {
		isLandscapeMode = true;
		// Entering the mode syncs the picker with the native color and the sliders with the
		// current brush.
		int color = mNative.nGetColor();
		mColorPicker.setColor(color);
		updateSlider();
	}

	public void gotoNormalMode() {
		isLandscapeMode = false;
	}

	public void setColor(int color) {
		mColorPicker.setColor(color);
	}

}
