/*
 * Holds one offscreen bitmap and the rectangle where it is drawn. Callers either measure the
 * bitmap into the rectangle and then offset it with layout, or set it directly with setLayout.
 * getLayoutRect hands out the live Rect, which later layout calls change.
 */
package org.talvavan.www.layerpaint;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class UILPPanel {
    Bitmap mView = null;
    Rect mLayoutRect = new Rect();

    public Bitmap initBitmap(int width, int height) {
        if (mView != null)
            mView.recycle();
        mView = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return mView;
    }

    public Rect measureSize() {
        mLayoutRect.set(0, 0, mView.getWidth(), mView.getHeight());
        return mLayoutRect;
    }

    public void layout(int left, int top) {
        mLayoutRect.set(left, top, mLayoutRect.right + left, mLayoutRect.bottom + top);
    }

    public Rect getLayoutRect() {
        return mLayoutRect;
    }

    public void setLayout(int x1, int y1, int x2, int y2) {
        mLayoutRect.set(x1, y1, x2, y2);
    }
}
