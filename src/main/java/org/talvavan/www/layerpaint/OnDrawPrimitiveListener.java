/*
 * Two callbacks: one draws a shape inside a left, top, right, bottom box with a type code, and one
 * sets a single pixel's colour.
 */
package org.talvavan.www.layerpaint;

/**
 * Draws the shapes and pixels that native code asks for through NativeMangaView.
 */
public interface OnDrawPrimitiveListener {
    void onDrawPrimitive(int left, int top, int right, int bottom, int type);

    void onDrawPixel(int x, int y, int color);
}
