/*
 * One callback that gives the changed region as an origin plus a width and height, not a right and
 * bottom.
 */
package org.talvavan.www.layerpaint;

/**
 * Told by NativeMangaView which screen rectangle native rendering changed.
 */
public interface OnScreenUpdateListener {
    void onScreenUpdate(int left, int top, int width, int height);
}
