/*
 * Runs LayerPaint's secondary activities beside a live LayerPaint and checks what they change in
 * it: a settings checkbox that turns volume-down into undo, calibration taps that shift where
 * later touches land on the canvas, and the gallery of saved documents, which returns the chosen
 * path and deletes on a context action. The main activity is paused while the other one works and
 * resumed afterwards, because the tests expect changes to take effect on resume. Painted results
 * are read back through NativeMangaView.onSave.
 */
package org.talvavan.www.layerpaint;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.CheckBoxPreference;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.talvavan.www.layerpaint.Driver.*;

/**
 * The screens LayerPaint opens: settings, calibration and the PSD gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void aSettingChangedInSettingsChangesTheCanvasOnReturn() {
        ActivityController<LayerPaint> controller = start();
        LayerPaint act = controller.get();
        MangaView view = act.getMangaView();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        CheckBoxPreference undo = (CheckBoxPreference) settings.findPreference("volumekey_undo_checkbox");
        assertTrue(settings.findPreference("toggle_action_bar_checkbox").isEnabled());
        // The undo option starts off, so the first key press below must leave the stroke in place.
        assertFalse(undo.isChecked());

        stroke(view, view.getWidth() / 3f, view.getHeight() / 3f, view.getWidth() / 2f, view.getHeight() / 3f);
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(paintedPixels(act.getNative()) > 0);

        controller.pause();
        // The checkbox changes while the canvas is paused, as it would be under Settings; the key
        // press after resume must undo the stroke.
        undo.setChecked(true);
        controller.resume();
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, paintedPixels(act.getNative()));
    }

    @Test
    public void fiveCalibrationTapsMoveWhereTheNextStrokeLands() {
        ActivityController<LayerPaint> controller = start();
        LayerPaint act = controller.get();
        MangaView view = act.getMangaView();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        tap(view, x, y);
        // The uncalibrated tap fixes the target, the centre of the pixels it painted; undo clears
        // it so the later centroid sees only the new dab.
        float[] expected = centroid(act.getNative());
        act.getNative().undo();

        controller.pause();
        Calibration calibration = Robolectric.buildActivity(Calibration.class).setup().get();
        CalibrationCanvas canvas = (CalibrationCanvas) calibration.findViewById(R.id.calibration_canvas);
        ((CheckBox) calibration.findViewById(R.id.calibration_enabled_check)).setChecked(true);
        calibration.findViewById(R.id.calibration_start_button).performClick();
        int w = canvas.getWidth(), h = canvas.getHeight();
        // The centre first, then the four corners, each 40 px in from the edges.
        float[][] crosses = {{w / 2f, h / 2f}, {40, 40}, {w - 40, 40}, {40, h - 40}, {w - 40, h - 40}};
        for (float[] cross : crosses) {
            // each tap lands 12 px right of and 8 px below the cross
            canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cross[0] + 12, cross[1] + 8, 0));
        }
        controller.resume();

        tap(view, x + 12.5f, y + 8.5f); // half a pixel more keeps the mapped point off a pixel edge
        float[] landed = centroid(act.getNative());
        // A calibration that learnt the (12, 8) shift maps the shifted tap back onto the first
        // tap's point, so both dabs centre within a pixel of each other.
        assertEquals(expected[0], landed[0], 1);
        assertEquals(expected[1], landed[1], 1);
    }

    /** The centre of the painted pixels, in canvas pixels. */
    static float[] centroid(NativeMangaView ndk) {
        int[] saved = ndk.onSave(false);
        float sx = 0, sy = 0, n = 0;
        // onSave(false) lays the canvas on white, so every non-white pixel counts as painted;
        // entry i maps to x = (i - 2) % width, y = (i - 2) / width. With no painted pixel n stays
        // 0 and both coordinates come out NaN.
        for (int i = 2; i < saved.length; i++) {
            if (saved[i] == 0xffffffff) continue;
            sx += (i - 2) % saved[0];
            sy += (i - 2) / saved[0];
            n++;
        }
        return new float[] {sx / n, sy / n};
    }

    @Test
    public void theGalleryListsSavedPsdsReturnsThePickedOneAndDeletesOnLongPress() throws Exception {
        LayerPaint act = start().get();
        MangaView view = act.getMangaView();
        stroke(view, view.getWidth() / 3f, view.getHeight() / 3f, view.getWidth() / 2f, view.getHeight() / 3f);
        shadowOf(act).clickMenuItem(R.id.menu_save_psd_new);
        String first = view.getCurrentPath();
        Thread.sleep(20); // the file names carry the time
        shadowOf(act).clickMenuItem(R.id.menu_save_psd_new);
        String second = view.getCurrentPath();
        // A modification time of 1000 ms after the epoch makes the first file the older one, so
        // the second must be the newest and listed at position 0.
        new File(first).setLastModified(1000);

        PsdGallery gallery = Robolectric.buildActivity(PsdGallery.class).setup().get();
        GridView grid = (GridView) gallery.findViewById(R.id.psd_grid);
        assertEquals(2, grid.getAdapter().getCount());
        ImageView newest = (ImageView) grid.getAdapter().getView(0, null, grid);
        int exactly = android.view.View.MeasureSpec.makeMeasureSpec(100, android.view.View.MeasureSpec.EXACTLY);
        newest.measure(exactly, exactly);
        int[] thumb = new int[10000];
        ((BitmapDrawable) newest.getDrawable()).getBitmap().getPixels(thumb, 0, 100, 0, 0, 100, 100);
        // The thumbnail must show the stroke: at least one of its first 100 by 100 pixels is not
        // white.
        assertTrue(Arrays.stream(thumb).anyMatch(c -> c != 0xffffffff));

        // Picking an item finishes the gallery with RESULT_OK and the file's path in the path
        // extra.
        grid.performItemClick(newest, 0, 0);
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        Intent result = shadowOf(gallery).getResultIntent();
        assertEquals(second, result.getStringExtra("path"));

        // The item given to onContextItemSelected carries an AdapterContextMenuInfo for position
        // 1, the older file; the action must delete that file and leave the adapter with one
        // entry.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                grid.getAdapter().getView(1, null, grid), 1, 1);
        gallery.onContextItemSelected(new RoboMenuItem() {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        assertFalse(new File(first).exists());
        assertEquals(1, grid.getAdapter().getCount());
    }
}
