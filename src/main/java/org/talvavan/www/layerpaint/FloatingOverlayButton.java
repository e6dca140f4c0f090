/*
 * Draws one square menu button over the view and reports presses to the activity. Its x comes from
 * the UI's floating left position, and its y is below the spoit button when the spoit button sits
 * at that same x, otherwise at the top. Each overlay call records the drawn rectangle that
 * onTouchDown hit-tests, so hits follow the last drawn position, and the rectangle stays empty
 * until the first draw. In toggle mode each press swaps between the open and close images.
 */
package org.talvavan.www.layerpaint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class FloatingOverlayButton {
    private int mToolH = 50;

    private Rect mLayoutRect  = null;
    private Bitmap mToggleOn = null;
    private Bitmap mToggleOff = null;

    private LayerPaint mAct = null;

    // 本体アクティビティフロートメニューボタン
    private boolean mIsToggle = false;
    private boolean mIsToggleOn = true;

    public FloatingOverlayButton(LayerPaint act, int unit) {
        mAct = act;
        mToolH = unit;
        mLayoutRect = new Rect();
    }

    public static void highQualityStretch(Bitmap src, Bitmap dst) {
        FloatingOverlay.highQualityStretch(src, dst);
    }
    /**
     * Both images are stretched to mToolH squares so that they match the other floating controls.
     */
    public void initImages() {
        // 本体アクティビティメニューボタン
        mToggleOn = Bitmap.createBitmap(mToolH, mToolH, Bitmap.Config.ARGB_8888);
        highQualityStretch(BitmapFactory.decodeResource(mAct.getResources(),
                        R.drawable.float_title_open), mToggleOn);
        mToggleOff = Bitmap.createBitmap(mToolH, mToolH, Bitmap.Config.ARGB_8888);
        highQualityStretch(BitmapFactory.decodeResource(mAct.getResources(),
                        R.drawable.float_title_close), mToggleOff);
    }

    // スポイトボタンの位置を基準にメニューボタンを配置する
    public void overlay(Canvas canvas, int spoitBtnX, int spoitBtnHeight) {
        // 同じX位置にボタン配置
        int x = mAct.mangaView().m_ui.leftPosForFloating();
        // When the spoit button occupies the same x, the menu button is shifted down by the spoit
        // button's height to avoid overlapping it.
        int y = menuButtonY((spoitBtnX == x), spoitBtnHeight);

        Paint paint = new Paint();
        Bitmap img = mToggleOn;
        if (!mIsToggleOn) {
            img = mToggleOff;
        }
        canvas.drawBitmap(img, x, y, paint);

        // タッチ処理用に場所を登録しておく
        int w = img.getWidth();
        int h = img.getHeight();
        mLayoutRect.set(x, y, x + w, y + h);
    }
    public void toToggleButton() {
        mIsToggle = true;
        mIsToggleOn = true;
    }

    /**
     * Every press inside the last drawn rectangle notifies the activity. The on/off image flips
     * only in toggle mode.
     */
    public boolean onTouchDown(int x, int y) {
        if (mLayoutRect.contains(x, y)) {
            mAct.notifyFloatingButtonPressed();
            if (mIsToggle) {
                mIsToggleOn = !mIsToggleOn;
            }
            return true;
        }
        return false;
    }
    private int menuButtonY(boolean belowSpoit, int spoitBtnHeight) {
        if (belowSpoit) {
            return spoitBtnHeight;
        }
        return 0;
    }
}
