/*
 * Static helpers shared by the test classes to drive the app without a real device. Touches are
 * made with MotionEvent.obtain and sent through dispatchTouchEvent. Tap, stroke and dialog helpers
 * then idle the main looper, so work the app posted has run before a test asserts. start() builds
 * LayerPaint, idles and draws once, and that order must hold before touches. paintedPixels reads
 * the composite through NativeMangaView.onSave.
 */
package org.talvavan.www.layerpaint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives a running LayerPaint as a person would: touches on its MangaView, taps on its panels and
 * buttons of its dialogs.
 */
public class Driver {
    /**
     * The controller is returned rather than the activity, so a caller can pause, stop and destroy
     * it and then start again.
     */
    static ActivityController<LayerPaint> start() {
        ActivityController<LayerPaint> controller = Robolectric.buildActivity(LayerPaint.class).setup();
        idle();
        draw(controller.get().getMangaView());
        return controller;
    }

    /** Draws the view once, which places the floating buttons where touches find them. */
    public static void draw(View view) {
        // The bitmap matches the view's size. The view must be laid out first, because
        // createBitmap throws on a zero width or height.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void touch(MangaView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single pointer with meta state 0; the down time and the event time are the same
        // instant.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool only after dispatch has returned.
        event.recycle();
    }

    public static void tap(MangaView view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        // Idling after the lift lets handlers the tap posted run before the caller checks
        // anything.
        idle();
    }

    /** Taps a point given relative to a panel's rect. */
    static void tapIn(MangaView view, Rect panel, float x, float y) {
        tap(view, panel.left + x, panel.top + y);
    }

    static void stroke(MangaView view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        // The midpoint move gives the stroke at least one sample between its two ends.
        touch(view, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(view, MotionEvent.ACTION_MOVE, x1, y1);
        touch(view, MotionEvent.ACTION_UP, x1, y1);
        idle();
    }

    /** Taps button i of the bottom menu's seven. */
    static void tapMenuButton(MangaView view, int i) {
        Rect r = view.m_ui.menu().getLayoutRect();
        // The seven buttons share the width equally, so button i's centre lies at (2i + 1) / 14 of
        // it. With a width of 700 and i = 3 that is 350.
        tap(view, r.left + r.width() * (i * 2 + 1) / 14f, r.centerY());
    }

    static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** How many pixels of the composite, over white, are not white. */
    static int paintedPixels(NativeMangaView ndk) {
        int[] saved = ndk.onSave(false);
        int n = 0;
        // The first two entries of the saved array come before the pixels, which MenuTest indexes
        // as 2 + y * width + x. Only pixels that are exactly opaque white are left uncounted.
        for (int i = 2; i < saved.length; i++) if (saved[i] != 0xffffffff) n++;
        return n;
    }
}
