/*
 * End-to-end Robolectric cases for the main painting activity, driven through Driver. They check
 * the initial canvas and recovery after a launch that failed. They cover strokes with undo and
 * redo by the volume keys, pinch zoom, the back confirmation, and the bottom menu's panels. They
 * also cover the tool grid and the eyedropper, the floating menu popups, and the auto-save and
 * restore across a destroyed activity. Last come stylus button events that make the engine open
 * dialogs. Preferences are written before start(), because the activity reads them while it is
 * being created.
 */
package org.talvavan.www.layerpaint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.talvavan.www.layerpaint.Driver.*;

/**
 * The painting screen: start, touch, the bottom menu, the tool panel, the floating buttons, the
 * auto-save and the dialogs the engine asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class LayerPaintTest {
    /**
     * commit() is used on these preferences so that writes are on disk before the activity is
     * built.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startsWithABlankCanvasUnderThePanels() {
        LayerPaint act = start().get();
        MangaView view = act.getMangaView();
        assertTrue(view.isInitialized());
        assertEquals(1, act.getNative().nGetLayerNum());
        int[] size = new int[2];
        act.getNative().getCanvasSize(size);
        assertEquals(MangaView.CANVAS_WIDTH, size[0]);
        assertEquals(MangaView.CANVAS_HEIGHT, size[1]);
        // The bottom menu ends exactly at the view's lower edge.
        assertEquals(view.getHeight(), view.m_ui.menu().getLayoutRect().bottom);
        assertEquals(0, paintedPixels(act.getNative()));
    }

    @Test
    public void aLaunchThatFailedWhileRestoringShowsAnErrorAndForgetsTheFile() {
        // This fakes a previous launch that died while it was restoring the given file.
        prefs().edit().putBoolean("last_launch_fail", true).putString("last_path", "/nowhere.psd").commit();
        start();
        assertTrue(latestDialog().isShowing());
        // The default of true means this passes only if the flag was stored as false. A removed
        // key would fail. The path, by contrast, must be gone.
        assertFalse(prefs().getBoolean("last_launch_fail", true));
        assertNull(prefs().getString("last_path", null));
    }

    @Test
    public void aStrokePaintsAndTheVolumeKeysUndoAndRedoIt() {
        // The volume keys undo and redo only with this preference on.
        prefs().edit().putBoolean("volumekey_undo_checkbox", true).commit();
        LayerPaint act = start().get();
        MangaView view = act.getMangaView();
        stroke(view, view.getWidth() / 3f, view.getHeight() / 3f, view.getWidth() / 2f, view.getHeight() / 2f);
        int painted = paintedPixels(act.getNative());
        assertTrue(painted > 0);

        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, paintedPixels(act.getNative()));
        // A key-up alone is enough for redo, which shows the action fires on the up event.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(painted, paintedPixels(act.getNative()));
    }

    @Test
    public void twoFingersMovingApartZoomIn() {
        LayerPaint act = start().get();
        MangaView view = act.getMangaView();
        double zoom = act.getNative().getZoom();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        // One finger goes down, then a two-finger move with the fingers 40 px apart, then one 120
        // px apart. The ratio is 120 / 40 = 3, so the zoom must triple within 1%, and the pinch
        // must not paint.
        touch(view, MotionEvent.ACTION_DOWN, cx - 20, cy);
        twoFingers(view, cx - 20, cx + 20, cy);
        twoFingers(view, cx - 60, cx + 60, cy);
        touch(view, MotionEvent.ACTION_UP, cx - 60, cy);
        assertEquals(zoom * 3, act.getNative().getZoom(), zoom * 0.01);
        assertEquals(0, paintedPixels(act.getNative()));
    }

    /**
     * A two-pointer MOVE with ids 0 and 1. No ACTION_POINTER_DOWN comes before it. The trailing
     * arguments are meta state, button state, x and y precision of 1, device id, edge flags,
     * source and flags, all zero apart from the precisions.
     */
    static void twoFingers(MangaView view, float x1, float x2, float y) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x1 : x2;
            coords[i].y = y;
            coords[i].pressure = 1;
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void backAsksBeforeQuitting() {
        LayerPaint act = start().get();
        // Only a key-down is sent. The activity stays open until the positive button of the
        // confirmation dialog is clicked.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(act.isFinishing());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(act.isFinishing());
    }

    @Test
    public void theBottomMenuUndoesRedoesFlipsAndOpensOnePanelAtATime() {
        LayerPaint act = start().get();
        MangaView view = act.getMangaView();
        stroke(view, view.getWidth() / 3f, view.getHeight() / 3f, view.getWidth() / 2f, view.getHeight() / 3f);
        tapMenuButton(view, UILPMenu.INDEX_UNDO);
        assertEquals(0, paintedPixels(act.getNative()));
        tapMenuButton(view, UILPMenu.INDEX_REDO);
        assertTrue(paintedPixels(act.getNative()) > 0);
        tapMenuButton(view, UILPMenu.INDEX_FLIP);
        assertTrue(act.getNative().nFlipping());

        UILPMenu menu = view.m_ui.menu();
        // a pressed button shows its new state before the finger lifts
        Rect r = menu.getLayoutRect();
        for (int i : new int[] {UILPMenu.INDEX_FLIP, UILPMenu.INDEX_COLOR}) {
            float x = r.left + r.width() * (i * 2 + 1) / 14f;
            touch(view, MotionEvent.ACTION_DOWN, x, r.centerY());
            Bitmap pressed = menu.mPanel.mView.copy(Bitmap.Config.ARGB_8888, false);
            touch(view, MotionEvent.ACTION_UP, x, r.centerY());
            // The copy taken right after the down matches the bitmap after the lift, so the panel
            // was already redrawn on the down and the lift changes nothing.
            assertTrue(pressed.sameAs(menu.mPanel.mView));
        }
        // The press inside the loop already toggled the colour panel, so after two more taps,
        // three in all, it is open.
        tapMenuButton(view, UILPMenu.INDEX_COLOR);
        tapMenuButton(view, UILPMenu.INDEX_COLOR);
        assertTrue(menu.colorVisible());
        tapMenuButton(view, UILPMenu.INDEX_LAYER);
        // The layer panel opens next to the colour panel. The option panel then replaces colour,
        // and the tool panel replaces option.
        assertTrue(menu.layerVisible() && menu.colorVisible());
        tapMenuButton(view, UILPMenu.INDEX_OPTION);
        assertTrue(menu.optionVisible() && !menu.colorVisible());
        tapMenuButton(view, UILPMenu.INDEX_TOOL);
        assertTrue(menu.toolVisible() && !menu.optionVisible());
        tapMenuButton(view, UILPMenu.INDEX_TOOL);
        tapMenuButton(view, UILPMenu.INDEX_LAYER);
        // The second taps on tool and on layer close them, leaving no panel open.
        assertFalse(view.m_ui.panelOpening());
    }

    /** Taps tool cell k of row i in the open tool panel. */
    static void tapTool(MangaView view, int k, int i) {
        // The grid is 6.5 units wide and centred in the panel. With a panel width of 720 and unit
        // 48, left is 360 - 156 = 204, and cell k = 4 is tapped at x 204 + 192 + 24 = 420, y 48
        // for row 0.
        int unit = view.m_ui.toolUnit();
        int left = view.m_ui.tool().width() / 2 - (int) (6.5 * unit) / 2;
        tapIn(view, view.m_ui.tool().getLayoutRect(), left + k * unit + unit / 2f, unit + i * unit);
    }

    @Test
    public void theToolPanelChoosesToolsAndTheEyedropperButtonPicksAColor() {
        prefs().edit().putBoolean("pro_checkbox", true).commit();
        LayerPaint act = start().get();
        MangaView view = act.getMangaView();
        tapMenuButton(view, UILPMenu.INDEX_TOOL);
        tapTool(view, 4, 0); // select
        assertEquals(UILPTool.TOOL_SELECT, view.m_ui.tool().activeTool());
        // Choosing select also switches the engine's floating toolbar mode.
        assertEquals(FloatingOverlayToolbar.FLOAT_SELECT, act.getNative().floatingToolbarMode());
        tapTool(view, 1, 0); // eraser
        assertTrue(view.m_ui.option().isEraser());
        tapTool(view, 0, 0); // brush
        double zoom = act.getNative().getZoom();
        // This taps six units into the grid, in row 0, and the zoom must double.
        tapIn(view, view.m_ui.tool().getLayoutRect(),
                view.m_ui.tool().width() / 2 - (int) (6.5 * view.m_ui.toolUnit()) / 2 + 6 * view.m_ui.toolUnit(),
                view.m_ui.toolUnit());
        assertEquals(zoom * 2, act.getNative().getZoom(), 0.001);
        tapMenuButton(view, UILPMenu.INDEX_TOOL);

        view.m_ui.color().setColor(0xffff0000);
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        stroke(view, cx - 10, cy, cx + 10, cy);
        view.m_ui.color().setColor(0xff0000ff);
        int unit = view.m_fo.toolUnit();
        // The drag starts half a unit inside the top-right corner and ends one unit below the red
        // stroke's centre. It picks red even though blue was current, and the engine, the colour
        // panel, the menu swatch and the picker all agree.
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() - unit / 2f, unit / 2f);
        touch(view, MotionEvent.ACTION_MOVE, cx, cy + unit);
        touch(view, MotionEvent.ACTION_UP, cx, cy + unit);
        // The engine reports red without alpha, unlike the UI values below.
        assertEquals(0xff0000, act.getNative().nGetColor());
        assertEquals(0xffff0000, view.m_ui.color().currentColor());
        assertEquals(0xffff0000, view.m_ui.menu().mForeColor);
        assertEquals(0xffff0000, view.m_ui.color().mColorPicker.getChosenColor());

        view.m_ui.color().setColor(0xff0000ff);
        tapMenuButton(view, UILPMenu.INDEX_TOOL);
        // Cell 0 of row 1; the panel is closed again before tapping the canvas.
        tapTool(view, 0, 1); // the eyedropper tool
        tapMenuButton(view, UILPMenu.INDEX_TOOL);
        // With this tool a plain tap on the red stroke replaces the blue colour.
        tap(view, cx, cy);
        assertEquals(0xffff0000, view.m_ui.color().currentColor());
    }

    @Test
    public void theFloatingMenuButtonOpensTheMainMenuAndItsSubMenus() {
        LayerPaint act = start().get();
        MangaView view = act.getMangaView();
        int unit = view.m_fo.toolUnit();
        // The floating menu button sits in the top-left corner, so the tap goes half a unit in.
        tap(view, unit / 2f, unit / 2f);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        chooseInPopup(popup, act.getString(R.string.menu_layer));
        PopupWindow layerMenu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Choosing the layer entry opens a second popup instead of reusing the first.
        assertNotEquals(popup, layerMenu);
        chooseInPopup(layerMenu, act.getString(R.string.menu_layer_duplicate_label));
        assertEquals(2, act.getNative().nGetLayerNum());
        // Duplicate adds one layer and closes the submenu.
        assertFalse(layerMenu.isShowing());
    }

    static void chooseInPopup(PopupWindow popup, String title) {
        // Items are matched by their toString() against the visible title. The position doubles as
        // the id, and idling lets the click's work run.
        ListView list = (ListView) popup.getContentView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(title)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // If no item matches, the calling case fails here.
        throw new AssertionError("no " + title);
    }

    @Test
    public void leavingAutoSavesTheCanvasAndTheNextStartRestoresIt() {
        ActivityController<LayerPaint> controller = start();
        MangaView view = controller.get().getMangaView();
        stroke(view, view.getWidth() / 3f, view.getHeight() / 3f, view.getWidth() / 2f, view.getHeight() / 2f);
        // Saving to a new PSD sets the current path. Only the first stroke is in that file.
        shadowOf(controller.get()).clickMenuItem(R.id.menu_save_psd_new);
        String path = view.getCurrentPath();
        int saved = paintedPixels(controller.get().getNative());
        stroke(view, view.getWidth() / 3f, view.getHeight() * 2 / 3f, view.getWidth() / 2f, view.getHeight() * 2 / 3f);
        int painted = paintedPixels(controller.get().getNative());
        // Destroying the activity with unsaved work sets the tmp_saved flag.
        controller.pause().stop().destroy();
        assertTrue(prefs().getBoolean("tmp_saved", false));

        controller = start();
        LayerPaint again = controller.get();
        // The restart restores both strokes, not just the saved file, and shows the regenerate
        // toast.
        assertEquals(painted, paintedPixels(again.getNative()));
        assertEquals(again.getString(R.string.notification_regenerate_text), ShadowToast.getTextOfLatestToast());

        // an opened PSD replaces the auto-save: the next start opens that file
        shadowOf(again).clickMenuItem(R.id.menu_pick_psd);
        Intent gallery = shadowOf(again).getNextStartedActivityForResult().intent;
        // The gallery's result names the file through a "path" extra.
        shadowOf(again).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("path", path));
        controller.pause().stop().destroy();
        // The third start opens the picked PSD, so only the first stroke's pixels come back.
        assertEquals(saved, paintedPixels(start().get().getNative()));
    }

    static void hoverExitWithButton(MangaView view, int buttonState) {
        // A single stylus pointer at the origin. The button state and a stylus source are passed
        // into obtain, and the event goes through dispatchGenericMotionEvent, not the touch path.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        props[0].toolType = MotionEvent.TOOL_TYPE_STYLUS;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        long now = SystemClock.uptimeMillis();
        view.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_EXIT, 1, props,
                coords, 0, buttonState, 1, 1, 0, 0, android.view.InputDevice.SOURCE_STYLUS, 0));
        idle();
    }

    @Test
    public void aStylusButtonTapOpensTheDialogsTheEngineAsksFor() {
        LayerPaint act = start().get();
        MangaView view = act.getMangaView();
        // The secondary button brings up the brush property dialog, whose table has two rows.
        hoverExitWithButton(view, MotionEvent.BUTTON_SECONDARY);
        AlertDialog dialog = (AlertDialog) latestDialog();
        TableLayout table = (TableLayout) dialog.findViewById(R.id.brush_property_table);
        assertEquals(2, table.getChildCount());
        ((SeekBar) ((TableRow) table.getChildAt(0)).getChildAt(1)).setProgress(40);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals((int) (40 * act.getNative().getZoom()), act.getNative().getBrushSizeForCursor(1, 1, 0));

        view.m_lastTapTime = -1;
        hoverExitWithButton(view, MotionEvent.BUTTON_STYLUS_PRIMARY);
        // The primary button brings up the brush dialog with its list.
        assertTrue(latestDialog().findViewById(R.id.brush_dialog_listview).isShown());
    }
}
