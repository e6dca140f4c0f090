/*
 * Implements the eyedropper: pressing its button starts spoiting, and dragging moves a cursor
 * drawn two units above the finger with a color swatch beside it. Releasing far enough from the
 * press point samples the color through the native view and applies it to the activity.
 * onTouchDown sets mSpoiting, and only cancelOperation clears it, which the owner calls after
 * every touch-up. resize supplies the view width used for placing the button.
 */
package org.talvavan.www.layerpaint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class FloatingOverlaySpoit {
    private int mToolH = 50;
    /**
     * View width, which holds a placeholder value until resize is called.
     */
    private int mWidth = 32;

    // スポイトツールバーボタン
    private Rect mSpoitRect  = null;
    private int mSpoitCursorX = 0;
    private int mSpoitCursorY = 0;
    private int mSpoitCursorDownX = 0;
    private int mSpoitCursorDownY = 0;
    private boolean mSpoiting = false;

    private Bitmap mToolSpoit = null;
    private Bitmap mToolSpoitCursor = null;
    private Bitmap mToolSpoitColor = null;

    private LayerPaint mAct = null;
    private NativeMangaView mNative = null;

    public FloatingOverlaySpoit(LayerPaint act, NativeMangaView native_, int unit) {
        mAct = act;
        mNative = native_;
        mToolH = unit;
        mSpoitRect = new Rect();
    }

    public static void highQualityStretch(Bitmap src, Bitmap dst) {
        FloatingOverlay.highQualityStretch(src, dst);
    }
    public void initImages() {
        mToolSpoit = Bitmap.createBitmap(mToolH, mToolH, Bitmap.Config.ARGB_8888);
        highQualityStretch(BitmapFactory.decodeResource(mAct.getResources(),
                        R.drawable.float_spoit), mToolSpoit);
        mToolSpoitCursor = Bitmap.createBitmap(mToolH, mToolH, Bitmap.Config.ARGB_8888);
        highQualityStretch(BitmapFactory.decodeResource(mAct.getResources(),
                        R.drawable.float_spoit_cursor), mToolSpoitCursor);
        // The swatch is 70% of the unit, so 82 gives 57 px.
        int color_size = (int)(mToolH * 0.7);
        mToolSpoitColor = Bitmap.createBitmap(color_size, color_size,
                        Bitmap.Config.ARGB_8888);
    }

    /**
     * The default spot is the right edge: width minus the button width, for example 1080 - 82 =
     * 998, moved further left by the layer panel width while that panel is open. When the toolbar
     * center lies in the right half, the button jumps to the UI's floating left position instead.
     */
    public int spoitButtonX(int toolbarCenterPos) {
        int x = mWidth - mToolSpoit.getWidth();
        if (mAct.mangaView().m_ui.layerPanelOpening()) {
            x -= mAct.mangaView().m_ui.layerPanelWidth();
        }
        if (toolbarCenterPos >= (mWidth / 2)) {
            x = mAct.mangaView().m_ui.leftPosForFloating();
        }
        return x;
    }
    public void resize(int w) {
        mWidth = w;
    }

    public int getHeight() {
        return mToolSpoit.getHeight();
    }
    public void overlay(Canvas canvas, int toolbarCenterPos) {
        int x = spoitButtonX(toolbarCenterPos);
        Paint paint = new Paint();
        // An alpha of 64 out of 255 is roughly a quarter opacity.
        if (mSpoiting) {
            // 上に隠してあるボタンが透けて見える
            paint.setAlpha(64);
        }
        canvas.drawBitmap(mToolSpoit, x, 0, paint);

        // タッチ処理用に場所を登録しておく
        int w = mToolSpoit.getWidth();
        int h = mToolSpoit.getHeight();
        mSpoitRect.set(x, 0, x + w, 0 + h);

        if (mSpoiting) {
            // スポイトカーソルはタッチしたところから２つ上
            int yadj = mSpoitCursorY - mToolH * 2;
            canvas.drawBitmap(mToolSpoitCursor, mSpoitCursorX, yadj, null);

            Canvas c = new Canvas(mToolSpoitColor);
            Paint pe = new Paint();

            // スポイトカーソルに隣接してスポイトカラーを表示
            int[] rgb = mNative.spoitColor(mSpoitCursorX, mSpoitCursorY - mToolH);
            // The inner rectangle is filled with the sampled color. The 2 px border uses the
            // shifted color, so the swatch stays visible against similar backgrounds.
            pe.setColor(getARGB(rgb[0], rgb[1], rgb[2]));

            int r = shiftColorValue(rgb[0]);
            int g = shiftColorValue(rgb[1]);
            int b = shiftColorValue(rgb[2]);
            Rect rc = new Rect(2, 2, mToolSpoitColor.getWidth() - 2,
                    mToolSpoitColor.getHeight() - 2);
            mToolSpoitColor.eraseColor(getARGB(r, g, b));
            c.drawRect(rc, pe);

            // The swatch sits one unit to the right of the cursor's x, aligned to the cursor's
            // top.
            canvas.drawBitmap(mToolSpoitColor,
                    mSpoitCursorX + mToolH, yadj, null);
        }
    }

    public boolean isSpoiting() { return mSpoiting; }

    public boolean onTouchDown(int x, int y) {
        if (mSpoitRect.contains(x, y)) {
            mSpoitCursorX = x;
            mSpoitCursorY = y;
            mSpoitCursorDownX = x;
            mSpoitCursorDownY = y;
            mSpoiting = true;
            return true;
        }
        return false;
    }
    /**
     * The distance is measured from the press point to the last move position, not to the up
     * coordinates, and it must be at least two units, for example 164 px for a unit of 82.
     * Sampling uses the up point raised by one unit to match the displayed cursor. mSpoiting is
     * left set here.
     */
    public boolean onTouchUp(int x, int y) {
        boolean ret = false;
        if (mSpoiting) {
            int rx = mSpoitCursorX - mSpoitCursorDownX;
            int ry = mSpoitCursorY - mSpoitCursorDownY;
            float rdiff = rx * rx + ry * ry;
            if (rdiff != 0.0f) {
                rdiff = (float)Math.sqrt(rdiff);
            }
            // ボタンから十分に離れたところで離した場合のみスポイトする
            if (rdiff >= mToolH * 2) {
                mNative.onSpoit(x, y - mToolH);
                int color = mNative.nGetColor();
                mAct.applyNewColorToUILP(color);
                ret = true;
            }
        }
        return ret;
    }
    public void cancelOperation() {
        mSpoiting = false;
    }

    public boolean onTouchMove(int x, int y) {
        if (mSpoiting) {
            mSpoitCursorX = x;
            mSpoitCursorY = y;
            return true;
        }
        return false;
    }

    /**
     * Packs an opaque ARGB value by addition, so each component must be in the range 0..255.
     */
    private int getARGB(int r, int g, int b) {
        return 0xFF000000 + (0x010000 * r) + (0x000100 * g) + b;
    }
    /**
     * Values in 0..127 become 48..175, and values in 128..255 become 80..207, so the result always
     * stays within 0..255 and moves toward mid-grey.
     */
    private int shiftColorValue(int c) {
        // 極端に黒または白の場合は見やすくするようにオフセットを足す
        int a = 48;     // 約 0x30, つまり 0xFF 階調の約20%
        if (c < 128) {
            c += a;
        } else {
            c -= a;
        }
        return c;
    }
}
