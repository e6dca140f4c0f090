/*
 * Holds one layer's display settings: a blend mode from the BLEND_ constants, an opacity that
 * starts at 255, visibility and several flags, plus a thumbnail bitmap that this object recycles
 * when replacing it.
 */
package org.talvavan.www.layerpaint;

import android.graphics.Bitmap;

public class LayerProperty {
    public static final int BLEND_THROUGH = 0;
    public static final int BLEND_NORMAL = 1;
    public static final int BLEND_MUL = 2;
    public static final int BLEND_ADD = 3;
    public static final int BLEND_INVERSE = 4;
    public static final int BLEND_OVERLAY = 5;
    public static final int BLEND_SCREEN = 6;

    public int mBlend = BLEND_NORMAL;
    public int mAlpha = 255;
    public boolean mVisible = true;
    public boolean mDraft = false;
    public boolean mClipping = false;
    public boolean mLock = false;
    public boolean mProtect = false;
    public Bitmap mThumb = null;

    public void clearThumb() {
        if (mThumb != null)
            mThumb.recycle();
        mThumb = null;
    }

    /**
     * Clears the old thumbnail first, asks the native view for the layer's size as {width,
     * height}, allocates an ARGB_8888 bitmap of that size and lets the native side fill its
     * pixels.
     */
    public void updateThumb(NativeMangaView nativeMangaView, int index) {
        clearThumb();
        int[] sz = nativeMangaView.nGetLayerThumbSize(index);
        mThumb = Bitmap.createBitmap(sz[0], sz[1], Bitmap.Config.ARGB_8888);
        nativeMangaView.nGetLayerThumb(index, mThumb);
    }
}
