/*
 * Renders a horizontal value slider into its own bitmap and turns touch x positions into values
 * through a pluggable conversion policy. resize must run before updateSlider, draw, getWidth or
 * any touch method, since all of them read the bitmap. Touch handlers store the converted value,
 * which currentValue returns; updateSlider stores a given value and redraws the filled bar and its
 * label. The linear factory yields values from 0.01 to 1. The curved factory yields values on a 1
 * to 100 scale, up to 200 while dragging.
 */
package org.talvavan.www.layerpaint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class Slider {
    private Bitmap mSliderBmp = null;
    private float mCurrentValue;    // 0.0〜1.0
    private int mToolUnit = 10;     // 表示用
    private boolean mSliding = false;
    ValueConversionPolicy mPolicy;

    /**
     * Converts between slider values and screen position: label text, fill ratio of the bitmap
     * width, and value from a touch x within a width. Begin is used on touch down and Sliding on
     * move, so a policy can allow a wider range while dragging.
     */
    interface ValueConversionPolicy {
	String valueToLabel(float val);
	double valueToPxRatio(float val);
	float sliderValueBegin(int x, int width);
	float sliderValueSliding(int x, int width);
    }

    public static Slider createPercentageSlider(int toolUnit) {
	ValueConversionPolicy p = new ValueConversionPolicy() {
		@Override
		public String valueToLabel(float value) {
		    // Truncates rather than rounds, e.g. 0.457 becomes 45 and shows as "45 %".
		    return String.valueOf((int)(value * 100)) + " %";
		}

		@Override
		public double valueToPxRatio(float value) {
		    return value;
		}

		@Override
		public float sliderValueBegin(int x, int width) {
		    return sliderValue(x, width, 0.01f, 1.0f);
		}

		@Override
		public float sliderValueSliding(int x, int width) {
		    return sliderValue(x, width, 0.01f, 1.0f);
		}

		float sliderValue(int x, int width, float min, float max) {
		    // Example: x=50 in width 200 gives 0.25; x=1 gives 0.005, raised to 0.01; x past the
		    // right edge is capped at 1.0.
		    float v = (float)x / width;
		    if (v < min) v = min;
		    if (v > max) v = max;
		    return v;
		}
	    };
	return new Slider(toolUnit, p);
    }

    public static Slider createLogarithmSlider(int toolUnit) {
	ValueConversionPolicy p = new ValueConversionPolicy() {
		@Override
		public String valueToLabel(float value) {
		    // Keeps one decimal by truncation, e.g. 7.38 becomes 7.3; above 10 the fraction is
		    // dropped too, so 23.47 shows as "23.0".
		    value = (int)(value * 10) / 10.0f;
		    if (value > 10.0f) {
			value = (int)value;
		    }
		    return String.valueOf(value);
		}

		@Override
		public double valueToPxRatio(float value) {
		    final double BO = 0.01;	// 最小比率
		    // 0.01〜1を0〜1にマップ
		    double v = (value / 100.0);
		    if (v > 1.0) {
			return v;
		    }
		    return Math.min(1.0, 
				    Math.max(BO, 
					     (Math.log((v-BO)*20.2+0.2)+1.6)*1/4.60517));
		}

		// Inverse of the curve in valueToPxRatio. A ratio of 0 gives about 0.0101 and 1 gives
		// about 0.9996. Ratios above 1 pass through, so dragging past the right edge keeps growing
		// linearly.
		double pxRatioToValue(float v) {
		    if (v > 1.0f) {
			return v;
		    }
		    return Math.min(1,
				    Math.max(0,
					     (Math.exp(v*4.60517-1.6)-0.2)/20.2+0.01));
		}

		@Override
		public float sliderValueBegin(int x, int width) {
		    return sliderValue(x, width, 0.01f, 1.0f);
		}

		@Override
		public float sliderValueSliding(int x, int width) {
		    // While dragging the cap is 2.0, so moving past the right edge can reach 200, but a
		    // touch down is capped at 100.
		    return sliderValue(x, width, 0.01f, 2.0f);
		}

		float sliderValue(int x, int width, float min, float max) {
		    float v = (float)pxRatioToValue((float)x / width);
		    if (v < min) v = min;
		    if (v > max) v = max;
		    // Example: x=100 in width 200 gives ratio 0.5, then (exp(0.7026)-0.2)/20.2+0.01 ≈
		    // 0.100, returned as about 10.
		    return v * 100;
		}
	    };
	return new Slider(toolUnit, p);
    }

    public Slider(int toolUnit, ValueConversionPolicy p) {
	setToolUnit(toolUnit);
	mPolicy = p;
    }

    public int getWidth() { return mSliderBmp.getWidth(); }
    public int getHeight() { return mSliderBmp.getHeight(); }

    public void resize(int w, int h) {
	mSliderBmp = Bitmap.createBitmap(
		w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * The bar's right edge is the bitmap width times the policy ratio, less a 2 px inset, so a
     * ratio above 1 reaches past the bitmap. The label is drawn over the bar.
     */
    public void updateSlider(Paint p, float sliderValue) {
	mCurrentValue = sliderValue;
	mSliderBmp.eraseColor(UILP.SliderBG);

	Canvas c = new Canvas(mSliderBmp);

	final int w = (int)(
	    mSliderBmp.getWidth() * mPolicy.valueToPxRatio(sliderValue));
	Rect r = new Rect(2, 2, w - 2, mSliderBmp.getHeight() - 2);
	c.drawRect(r, p);

	// Example: height 60 gives text size 20 and padding 10, so y is 20 and drawText puts the
	// baseline at 40.
	final int textSize = getHeight() / 3;
	final int textPadding = textSize / 2;
	UILP.drawText(
	    c, textSize, textPadding,
	    ((getHeight()/2) - textPadding), mPolicy.valueToLabel(sliderValue));
    }

    public void draw(Canvas c, int x, int y) {
	c.drawBitmap(mSliderBmp, x, y, null);
    }
    
    //
    // 入力
    //
    public boolean isSliding() { return mSliding; }
    /**
     * Converts with the Begin rule and marks sliding until onTouchUp; y is ignored.
     */
    public void onTouchDown(int x, int y) {
	mCurrentValue = mPolicy.sliderValueBegin(
	    x, mSliderBmp.getWidth());
	mSliding = true;
    }
    public void onTouchMove(int x, int y) {
	// Uses the Sliding rule, which may allow a wider range; it does not check that a touch down
	// came first.
	mCurrentValue = mPolicy.sliderValueSliding(
	    x, mSliderBmp.getWidth());
    }
    public float currentValue() {
	return mCurrentValue;
    }
    public void onTouchUp() {
	mSliding = false;
    }

    public void setToolUnit(int toolUnit) {  mToolUnit = toolUnit; }
}
