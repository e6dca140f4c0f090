/*
 * Robolectric cases that choose options-menu items on a started LayerPaint and check the engine's
 * state afterwards. Each case answers the dialogs and pickers the item opens: size combos, image
 * and PSD results, filter sliders and benchmark lists. Canvas contents are read through onSave,
 * where pixels start at index 2. canvasSize, sizeDialog, paint, pickImage, hasPixel and table are
 * shared steps. The benchmark case drives the run by drawing and idling in loops with fixed caps.
 */
package org.talvavan.www.layerpaint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.talvavan.www.layerpaint.Driver.*;

/**
 * The options menu's items and the debug menu, chosen in the running app.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    static int[] canvasSize(LayerPaint act) {
        // getCanvasSize fills the array as width, then height.
        int[] size = new int[2];
        act.getNative().getCanvasSize(size);
        return size;
    }

    /**
     * Expects the size dialog of the last chosen item to be the latest dialog, and confirms it
     * with the positive button.
     */
    static void sizeDialog(int width, int height) {
        ((NumberComboBox) latestDialog().findViewById(R.id.width_combo_box)).setValue(width);
        ((NumberComboBox) latestDialog().findViewById(R.id.height_combo_box)).setValue(height);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    static void paint(LayerPaint act) {
        MangaView view = act.getMangaView();
        // A short horizontal stroke, from a quarter to a third of the width, at a third of the
        // height.
        stroke(view, view.getWidth() / 4f, view.getHeight() / 3f, view.getWidth() / 3f, view.getHeight() / 3f);
    }

    @Test
    public void canvasItemsMakeResizeCropAndFlipTheCanvas() {
        LayerPaint act = start().get();
        ShadowActivity menu = shadowOf(act);
        menu.clickMenuItem(R.id.menu_new);
        sizeDialog(200, 300);
        assertEquals(200, canvasSize(act)[0]);
        assertEquals(300, canvasSize(act)[1]);

        menu.clickMenuItem(R.id.menu_canvas_resize);
        // The resize dialog opens with the current width already filled in.
        assertEquals(200, ((NumberComboBox) latestDialog().findViewById(R.id.width_combo_box)).getValue());
        sizeDialog(100, 150);
        assertEquals(100, canvasSize(act)[0]);

        paint(act);
        int[] before = act.getNative().onSave(false);
        menu.clickMenuItem(R.id.menu_flip);
        int[] after = act.getNative().onSave(false);
        // The flip mirrors x to width - 1 - x. On the 100-wide canvas, in row 10, x 20 ends up at
        // 100 - 1 - 20 = 79.
        assertEquals(before[2 + 10 * 100 + 20], after[2 + 10 * 100 + 79]);

        MangaView view = act.getMangaView();
        tapMenuButton(view, UILPMenu.INDEX_TOOL);
        LayerPaintTest.tapTool(view, 4, 0); // select
        tapMenuButton(view, UILPMenu.INDEX_TOOL);
        stroke(view, view.getWidth() / 3f, view.getHeight() / 3f, view.getWidth() / 2f, view.getHeight() / 2f);
        // This stroke with the select tool drags a selection, read back as left, top, right,
        // bottom. The crop then sizes the canvas to it.
        int[] sel = act.getNative().getSelectedRect();
        menu.clickMenuItem(R.id.menu_canvas_crop);
        assertEquals(sel[2] - sel[0], canvasSize(act)[0]);
        assertEquals(sel[3] - sel[1], canvasSize(act)[1]);
    }

    @Test
    public void layerItemsDuplicateMergeAndClearAndMergeDownNeedsALayerBelow() {
        LayerPaint act = start().get();
        // The options menu is built into a PopupMenu's menu so that its enabled states can be read
        // directly.
        Menu options = new PopupMenu(act, act.getMangaView()).getMenu();
        act.onCreateOptionsMenu(options);
        act.onPrepareOptionsMenu(options);
        assertFalse(options.findItem(R.id.menu_layer_mergedown).isEnabled());

        paint(act);
        int painted = paintedPixels(act.getNative());
        shadowOf(act).clickMenuItem(R.id.menu_layer_duplicate);
        assertEquals(2, act.getNative().nGetLayerNum());
        // onPrepareOptionsMenu must run again before the enabled state reflects the second layer.
        act.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.menu_layer_mergedown).isEnabled());
        shadowOf(act).clickMenuItem(R.id.menu_layer_mergedown);
        assertEquals(1, act.getNative().nGetLayerNum());
        // The duplicate lies exactly over the original, so merging it down leaves the same painted
        // count.
        assertEquals(painted, paintedPixels(act.getNative()));
        shadowOf(act).clickMenuItem(R.id.menu_layer_clear);
        // Clear empties the only layer, so the composite is all white.
        assertEquals(0, paintedPixels(act.getNative()));
    }

    static File imageFile(int width, int height) throws Exception {
        // A solid opaque green image. The same file name is used on every call, so each call
        // overwrites the last.
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xff00ff00);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Chooses the menu item, answers the image picker with the file and confirms the size. */
    static void pickImage(LayerPaint act, int item, File file) {
        shadowOf(act).clickMenuItem(item);
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Idling lets the result be handled and the size dialog appear, and its positive button
        // accepts the proposed size.
        idle();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void imagesOpenAndImportAsALayerOrAsATiledFill() throws Exception {
        LayerPaint act = start().get();
        File file = imageFile(60, 40);
        pickImage(act, R.id.menu_pick, file);
        // The 60 by 40 image opens at the proposed half size, 30 wide, and its first pixel is the
        // green.
        assertEquals(30, canvasSize(act)[0]); // the dialog proposes half size
        assertEquals(0xff00ff00, act.getNative().onSave(false)[2]);

        shadowOf(act).clickMenuItem(R.id.menu_new);
        sizeDialog(200, 200);
        pickImage(act, R.id.menu_layer_import_normal, file);
        assertEquals(2, act.getNative().nGetLayerNum());
        // A normal import covers the half-size area only: 30 × 20 = 600 pixels of the 200 × 200
        // canvas.
        assertEquals(30 * 20, paintedPixels(act.getNative()));
        pickImage(act, R.id.menu_layer_import_like_texture, file);
        assertEquals(3, act.getNative().nGetLayerNum());
        // The texture import fills every one of the 200 × 200 = 40000 pixels.
        assertEquals(200 * 200, paintedPixels(act.getNative()));
    }

    @Test
    public void anImageThatDoesNotDecodeShowsAnErrorAndChangesNothing() throws Exception {
        LayerPaint act = start().get();
        File file = new File(act.getCacheDir(), "notes.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not an image".getBytes());
        }
        pickImage(act, R.id.menu_layer_import_normal, file);
        // The failed decode adds no layer and leaves a dialog with a message showing.
        assertEquals(1, act.getNative().nGetLayerNum());
        assertTrue(latestDialog().isShowing());
        assertNotNull(latestDialog().findViewById(android.R.id.message));
    }

    @Test
    public void theBalanceFilterPreviewsAndAppliesAsOneUndoStep() {
        LayerPaint act = start().get();
        paint(act);
        int painted = paintedPixels(act.getNative());
        shadowOf(act).clickMenuItem(R.id.menu_filter_balance);
        ((SeekBar) latestDialog().findViewById(R.id.balance_filter_red)).setProgress(60);
        // The slider's change shows only after 1.5 s of looper time, when the preview has been
        // drawn. The expected red channel 0x3c is 60, the value the slider was set to.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(hasPixel(act, 0xff3c0000));
        latestDialog().findViewById(R.id.apply_button).performClick();
        idle();
        assertTrue(hasPixel(act, 0xff3c0000));
        // A single undo removes the applied filter entirely, so it was one step.
        act.getNative().undo();
        assertEquals(painted, paintedPixels(act.getNative()));
        assertFalse(hasPixel(act, 0xff3c0000));

        // the back key cancels: the preview is undone and the dialog's tick stops
        shadowOf(act).clickMenuItem(R.id.menu_filter_balance);
        ((SeekBar) latestDialog().findViewById(R.id.balance_filter_red)).setProgress(60);
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        latestDialog().onBackPressed();
        idle();
        assertFalse(hasPixel(act, 0xff3c0000));
        assertEquals(painted, paintedPixels(act.getNative()));
        // A zero next-task time means no task is queued on the main looper, so the repeating
        // preview no longer runs.
        assertEquals(Duration.ZERO, shadowOf(android.os.Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    static boolean hasPixel(LayerPaint act, int color) {
        int[] saved = act.getNative().onSave(false);
        // Matches one exact ARGB value among the pixel entries, skipping the two that come before
        // them.
        for (int i = 2; i < saved.length; i++) if (saved[i] == color) return true;
        return false;
    }

    @Test
    public void savesWritePngAndPsdFilesThatReadBack() throws Exception {
        LayerPaint act = start().get();
        paint(act);
        File dir = new File(Environment.getExternalStorageDirectory(), "LayerPaint");
        // A transparent PNG export: one file, full canvas width, and a corner alpha of 0.
        shadowOf(act).clickMenuItem(R.id.menu_save_transparent);
        File[] pngs = dir.listFiles((d, name) -> name.endsWith(".png"));
        assertEquals(1, pngs.length);
        Bitmap png = BitmapFactory.decodeStream(new FileInputStream(pngs[0]));
        assertEquals(MangaView.CANVAS_WIDTH, png.getWidth());
        assertEquals(0, png.getPixel(0, 0) >>> 24);
        assertEquals(act.getString(R.string.export_done_label), ShadowToast.getTextOfLatestToast());

        shadowOf(act).clickMenuItem(R.id.menu_layer_duplicate);
        int painted = paintedPixels(act.getNative());
        shadowOf(act).clickMenuItem(R.id.menu_save_psd);
        String path = act.getMangaView().getCurrentPath();
        // Saving the PSD sets a current path that exists on disk.
        assertTrue(new File(path).exists());
        shadowOf(act).clickMenuItem(R.id.menu_new);
        sizeDialog(100, 100);

        shadowOf(act).clickMenuItem(R.id.menu_pick_psd);
        Intent gallery = shadowOf(act).getNextStartedActivityForResult().intent;
        // PSDs are picked through PsdGallery, which answers with a "path" extra.
        assertEquals(PsdGallery.class.getName(), gallery.getComponent().getClassName());
        shadowOf(act).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("path", path));
        // Reopening brings back both layers, the pixels, the width and the current path, all of
        // which the 100 by 100 canvas had replaced.
        assertEquals(painted, paintedPixels(act.getNative()));
        assertEquals(2, act.getNative().nGetLayerNum());
        assertEquals(MangaView.CANVAS_WIDTH, canvasSize(act)[0]);
        assertEquals(path, act.getMangaView().getCurrentPath());
    }

    @Test
    public void aLastFileThatIsNotThereIsReportedAtStart() {
        // A last path to a file that is not there gives a dialog at start and a canvas with one
        // layer.
        LayerPaintTest.prefs().edit().putString("last_path", "/sdcard/gone.psd").commit();
        LayerPaint act = start().get();
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(1, act.getNative().nGetLayerNum());
    }

    @Test
    public void shareSendsTheSavedFileThroughAChooserOrSaysNothingCanTakeIt() {
        LayerPaint act = start().get();
        shadowOf(act).clickMenuItem(R.id.menu_share_png);
        // With nothing resolving the share intent, only a toast appears.
        assertEquals(act.getString(R.string.no_way_to_share_image), ShadowToast.getTextOfLatestToast());

        Intent send = new Intent(Intent.ACTION_SEND).setType("application/octet-stream");
        ResolveInfo taker = new ResolveInfo();
        taker.activityInfo = new android.content.pm.ActivityInfo();
        taker.activityInfo.packageName = "some.app";
        taker.activityInfo.name = "Taker";
        // One fake receiver is registered for SEND with octet-stream. After that, sharing the PSD
        // goes through a chooser whose inner intent streams an existing temp.psd.
        shadowOf(act.getPackageManager()).addResolveInfoForIntent(send, taker);
        shadowOf(act).clickMenuItem(R.id.menu_share_psd);
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = inner.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(stream.getPath()).getName().equals("temp.psd") && new File(stream.getPath()).exists());
    }

    @Test
    public void settingsCalibrationAndExitItems() {
        LayerPaint act = start().get();
        shadowOf(act).clickMenuItem(R.id.menu_settings);
        assertEquals(Settings.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        shadowOf(act).clickMenuItem(R.id.menu_calibration);
        assertEquals(Calibration.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        shadowOf(act).clickMenuItem(R.id.menu_exit);
        assertTrue(act.isFinishing());
    }

    static TableLayout table(View view) {
        // A depth-first search that returns the first TableLayout found, or null if there is none.
        if (view instanceof TableLayout) return (TableLayout) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TableLayout found = table(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theBenchmarkRunsOnTheChosenCanvasSizeAndShowsItsResults() {
        LayerPaint act = start().get();
        MangaView view = act.getMangaView();
        shadowOf(act).clickMenuItem(R.id.menu_bench_canvas_size);
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        shadowOf(act).clickMenuItem(R.id.menu_bench);
        AlertDialog before = (AlertDialog) latestDialog();
        // The benchmark moves forward as the view draws. The loop draws and idles up to 2000
        // times, until a new dialog replaces the one shown at the start.
        for (int i = 0; i < 2000 && latestDialog() == before; i++) {
            draw(view);
            idle();
        }
        assertTrue(latestDialog() != before);
        TableLayout results = table(latestDialog().getWindow().getDecorView());
        // After the run the canvas is 1500 wide and holds 16 layers.
        assertEquals(1 + 6, results.getChildCount()); // the title row and each scenario's
        assertEquals(1500, canvasSize(act)[0]);
        assertEquals(16, act.getNative().nGetLayerNum());

        shadowOf(act).clickMenuItem(R.id.menu_reset_perf);
        // after the benchmark the activity's counter times draws again; the clock moves as the view draws
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                super.drawBitmap(bitmap, src, dst, paint);
                // Each bitmap drawn moves the fake clock by 5 ms, so the timed draw reads more
                // than zero.
                ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            }
        });
        shadowOf(act).clickMenuItem(R.id.menu_show_perf);
        TableRow counters = (TableRow) table(latestDialog().getWindow().getDecorView()).getChildAt(1);
        // The counters row holds one cell for each PERF_KEYS entry, plus one more.
        assertEquals(PerformanceCounter.PERF_KEYS.length + 1, counters.getChildCount());
        assertNotEquals("0", ((TextView) counters.getChildAt(1)).getText().toString());

        // started again on the same object, a benchmark runs each scenario once more, not twice
        int[] finished = {0}, rounds = {0, 0};
        // The override only counts finishes. The third constructor argument is passed as given.
        BenchMark bench = new BenchMark(act, view, 0) {
            @Override
            public void doFinishScenario() {
                finished[0]++;
            }
        };
        for (int run = 0; run < 2; run++) {
            bench.start();
            // Each pass draws and idles until the finish count goes past the run index, with a cap
            // of 4000 rounds. Equal round counts show the second start repeats the same work.
            for (; finished[0] == run && rounds[run] < 4000; rounds[run]++) {
                draw(view);
                idle();
            }
        }
        assertEquals(rounds[0], rounds[1]);
    }
}
