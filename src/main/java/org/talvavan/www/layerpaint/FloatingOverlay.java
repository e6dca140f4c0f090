/*
 * Sizes, draws and routes touches for three floating controls painted over the drawing view: a
 * toolbar, a color-picking (spoit) button and a menu button. The constructor turns the display's
 * dpi into one square icon size in pixels and hands it to each control before their images are
 * built. overlay draws the spoit button first, then the menu button placed relative to it, then
 * the toolbar. Touch-downs go to the toolbar first, and the spoit and menu buttons only see them
 * when the toolbar did not take the touch. The toolbar only draws and receives touch-down, move
 * and up forwarding while the flag set by setProfessional is on.
 */
package org.talvavan.www.layerpaint;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.DisplayMetrics;

public class FloatingOverlay {
    private boolean mPro = false;

    private float mDpi = 150.0f;
    protected int mToolH = 50;

    private FloatingOverlayToolbar mToolbar = null;
    private FloatingOverlaySpoit mSpoit = null;
    private FloatingOverlayButton mMenuButton = null;

    boolean mMenuButtonEnabled = false;

    public FloatingOverlay(LayerPaint act, NativeMangaView native_, float toolbar_size) {
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Averaging both axes gives one dpi value. The floor of 10 keeps the inch arithmetic below
        // from dividing by a near-zero value.
        mDpi  = (dm.xdpi + dm.ydpi) / 2.0f;
        if (mDpi < 10.0f) {
            mDpi = 10.0f;
        }
        // toolbar_size is in centimetres, because the result is divided by 2.54 to get inches. A
        // non-positive value picks 0.65 cm, or 0.8 cm when the screen diagonal is at least 7
        // inches.
        if (toolbar_size <= 0.0f) {
            toolbar_size = 0.65f;
            float wi = dm.widthPixels  / mDpi;
            float hi = dm.heightPixels / mDpi;
            if (Math.sqrt(wi * wi + hi * hi) >= 7) {
                // タブレットは大きめのアイコンで
                toolbar_size = 0.8f;
            }
        }
        // 大体のインチに
        mToolH = (int)(mDpi * toolbar_size / 2.54f) + 1;

        // 最低サイズは 10x10
        if (mToolH < 10) {
            mToolH = 10;
        }
        // 最大サイズは 512x512
        if (mToolH > 512) {
            mToolH = 512;
        }

        // All three controls share the same unit size. initImages must run after construction
        // because each control builds its bitmaps as mToolH-square images.
        mToolbar = new FloatingOverlayToolbar(act, native_, mToolH);
        mSpoit = new FloatingOverlaySpoit(act, native_, mToolH);
        mMenuButton = new FloatingOverlayButton(act, mToolH);

        mMenuButton.initImages();

        mToolbar.initImages();
        mSpoit.initImages();
    }
    public int toolUnit() { return mToolH; }

    /**
     * Clears dst to transparent, then scales src to exactly dst's size with bilinear filtering.
     * The aspect ratio is not kept when the shapes differ, so a 256x256 source drawn into an 82x82
     * target is scaled by 0.32 on both axes.
     */
    public static void highQualityStretch(Bitmap src, Bitmap dst) {
        dst.eraseColor(0);
        Canvas canvas = new Canvas(dst);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        Matrix m = new Matrix();
        m.postScale(dst.getWidth() / (float)src.getWidth(),
                dst.getHeight() / (float)src.getHeight());
        canvas.drawBitmap(src, m, paint);
    }

    public void setProfessional(boolean pro) { mPro = pro; }
    protected boolean isToolbarEnabled() { return mPro; }

    /**
     * Returns 0 while the toolbar is off, which leaves the spoit button at its right-hand default
     * position.
     */
    private int getToolbarCenterPos() {
        return isToolbarEnabled() ? mToolbar.getCenterPos() : 0;
    }
    protected int spoitButtonX() {
        return mSpoit.spoitButtonX(getToolbarCenterPos());
    }

    public void overlay(Canvas canvas) {
        // スポイトツールはレイヤーパネルの表示状態か、ツールバーの位置で右上にもフロート左上にも移動
        mSpoit.overlay(canvas, getToolbarCenterPos());
        // The menu button takes the spoit button's x and height so that it can stack below the
        // spoit button when both share a column.
        if (mMenuButtonEnabled) {
            mMenuButton.overlay(canvas, spoitButtonX(), mSpoit.getHeight());
        }
        // Even with the toolbar enabled, it is drawn only while spoiting or while it is floating.
        if (!isToolbarEnabled()) return;
        // スポイト中でなく、フロートもしていない場合はツールバーを描かない
        if (!mSpoit.isSpoiting() && mToolbar.isFloatNone()) {
            return;
        }
        mToolbar.overlay(canvas);
    }

    public void resize(int w, int h) {
        mSpoit.resize(w);
        mToolbar.resize(w, h);
    }

    /**
     * Snap-setting mode consumes the touch entirely. Otherwise the toolbar sees the touch first,
     * and the coordinates are truncated to ints for the spoit and menu buttons.
     */
    public boolean onTouchDown(float rx, float ry) {
        int x = (int)rx;
        int y = (int)ry;
        if (isToolbarEnabled()) {
            if (mToolbar.isSnapSetting()) {
                mToolbar.handleSnapSetting(rx, ry);
                return true;
            }
            mToolbar.onTouchDown(rx, ry);
        }

        boolean ret = mToolbar.isTouching();
        if (!ret) {
            // ツールバーがタッチされていなかった場合のみスポイトボタンの処理
            if (mSpoit.onTouchDown(x, y)) {
                // スポイトツールバーボタンの場合はスポイトツールバーのタッチに
                return true;
            }
            if (mMenuButtonEnabled && mMenuButton.onTouchDown(x, y)) {
                // 本体アクティビティメニューボタン
                return true;
            }
        }
        return ret;
    }
    public void onTouchUpAfterNativeUp() {
        if (!isToolbarEnabled()) return;
        mToolbar.onTouchUpAfterNativeUp();
    }
    /**
     * A spoit sample can happen even when the toolbar is not involved. The cancelOperation at the
     * end resets both the toolbar and the spoiting state, so every touch-up ends any drag.
     */
    public boolean onTouchUp(float rx, float ry) {
        int x = (int)rx;
        int y = (int)ry;
        boolean ret = mToolbar.isTouching();
        // ツールバーでなくてもスポイトは行われる
        if (mSpoit.onTouchUp(x, y)) {
            ret = true;
        }
        if (isToolbarEnabled()) {
            mToolbar.onTouchUp(rx, ry);
        }
        cancelOperation();
        return ret;
    }
    public void cancelOperation() {
        mToolbar.cancelOperation();
        mSpoit.cancelOperation();
    }
    /**
     * The spoit is checked first so that dragging the picker cursor is never taken over by the
     * toolbar.
     */
    public boolean onTouchMove(float x, float y) {
        // スポイトを先にする
        if (mSpoit.onTouchMove((int)x, (int)y)) {
            return true;
        }
        if (isToolbarEnabled() && mToolbar.onTouchMove(x, y)) {
            return true;
        }
        return mToolbar.isTouching();
    }

    /**
     * Turns the menu button into toggle mode and resets it to the "on" image. enableMenuButton
     * below only shows or hides it.
     */
    public void enableToggleActionBar(boolean enabled) {
        mMenuButtonEnabled = enabled;
        mMenuButton.toToggleButton();
    }
    public void enableMenuButton(boolean enabled) {
        mMenuButtonEnabled = enabled;
    }

    /**
     * Only the toolbar position is persisted. On restore, missing keys default to 4,4.
     */
    public void saveInstanceState(SharedPreferences.Editor out) {
        // ツールバーのXY保存
        out.putInt("toolbar_x", mToolbar.getX());
        out.putInt("toolbar_y", mToolbar.getY());
    }
    public void restoreInstanceState(SharedPreferences in) {
        // ツールバーのXY復帰
        restoreToolbarXY(in.getInt("toolbar_x", 4), in.getInt("toolbar_y", 4));
    }
    private void restoreToolbarXY(int tx, int ty) {
        mToolbar.restoreXY(tx, ty);
    }
}
