/*
 * Drives LayerPaint's color, layer and option panels by tapping points computed from each panel's
 * layout rect, then checks the result in three places: the panel objects (UILPColor, UILPLayer,
 * UILPOption), the engine state read back through NativeMangaView, and the stored preferences.
 * Button positions come from toolUnit, the panel height or the brush list row height, so each test
 * opens its panel with tapMenuButton and reads the rect before it taps. A restart at the end of
 * the last test shows the brush list is persisted. One test checks SpringScroll alone under a
 * controlled clock.
 */
package org.talvavan.www.layerpaint;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.talvavan.www.layerpaint.Driver.*;
import static org.talvavan.www.layerpaint.LayerPaintTest.prefs;

/**
 * The color, layer and option panels, opened from the bottom menu and used by touch.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest {
    @Test
    public void thePickerChoosesTheColorThatPaintsAndSwapKeepsEachColorsPickerState() {
        LayerPaint act = start().get();
        MangaView view = act.getMangaView();
        tapMenuButton(view, UILPMenu.INDEX_COLOR);
        UILPColor color = view.m_ui.color();
        Rect r = color.getLayoutRect();
        // h and m fix the picker square's top right corner, and m is never under 4 px; with h =
        // 320, m = 20 and the corner tap goes to x = 320 - 40 - 40 - 2 = 238, y = 21.
        int h = r.height(), m = Math.max(4, h / 16);
        // the square's top right corner: full saturation and value of the first hue, red
        tapIn(view, r, h - 2 * m - h / 8 - 2, m + 1);
        int red = color.currentColor();
        // Only the high nibble of each channel is compared, so the engine's color may stray
        // slightly from pure red: red from 0xf0 to 0xff, green and blue under 0x10.
        assertEquals(0xf00000, act.getNative().nGetColor() & 0xf0f0f0);
        // The menu's foreground swatch must hold exactly the value UILPColor reports, alpha
        // included.
        assertEquals(red, view.m_ui.menu().mForeColor);

        tapMenuButton(view, UILPMenu.INDEX_COLOR);
        stroke(view, view.getWidth() / 2f - 10, view.getHeight() / 2f, view.getWidth() / 2f + 10, view.getHeight() / 2f);
        // onSave puts width and height in slots 0 and 1, then the flattened canvas over white,
        // which is why the scan starts at 2; an exact match to red needs at least one fully
        // covered, fully opaque pixel.
        int[] saved = act.getNative().onSave(false);
        boolean paintedRed = false;
        for (int i = 2; i < saved.length; i++) paintedRed |= saved[i] == red;
        assertTrue(paintedRed);

        tapMenuButton(view, UILPMenu.INDEX_COLOR);
        // The swap button is the first cell of the column just right of the square, one toolUnit
        // wide, hence x = h + unit / 2 and y = unit / 2.
        int unit = view.m_ui.toolUnit();
        tapIn(view, r, h + unit / 2f, unit / 2f); // swap
        // After one swap the foreground is the former background, opaque white, and the picker
        // shows it; the second swap must bring red back into the picker, so each color keeps its
        // own picker state.
        assertEquals(0xffffffff, color.currentColor());
        assertEquals(red, color.bgColor());
        assertEquals(0xffffffff, color.mColorPicker.getChosenColor());
        tapIn(view, r, h + unit / 2f, unit / 2f);
        assertEquals(red, color.mColorPicker.getChosenColor());
    }

    @Test
    public void thePaletteAddsPicksAndRemovesColorsKeptInPreferences() {
        LayerPaint act = start().get();
        MangaView view = act.getMangaView();
        tapMenuButton(view, UILPMenu.INDEX_COLOR);
        UILPColor color = view.m_ui.color();
        Rect r = color.getLayoutRect();
        // pal is the swatch size, three quarters of a toolUnit; the buttons stack one unit apart
        // in the column right of the square: add at unit * 1.5, remove at 2.5, theme at 3.5.
        int h = r.height(), unit = view.m_ui.toolUnit(), pal = unit * 3 / 4;
        color.setColor(0xff123456);
        tapIn(view, r, h + unit / 2f, unit * 1.5f); // add
        // Two colors were stored before, so the added one becomes entry Pal2 and PalNum rises to
        // 3.
        assertEquals(3, prefs().getInt("PalNum", 0));
        assertEquals(0xff123456, prefs().getInt("Pal2", 0));

        // The swatches start in the next column, at h + unit, a quarter swatch down; with unit =
        // 48, pal = 36 and the tap is at x = h + 66, y = 27, the centre of the first swatch.
        tapIn(view, r, h + unit + pal / 2f, pal / 4 + pal / 2f); // the first swatch, black
        assertEquals(0xff000000, color.currentColor());
        // nGetColor drops the alpha byte, so black reads as 0.
        assertEquals(0, act.getNative().nGetColor());
        // Removing the chosen first swatch shifts the rest down: the next entry, white, is now
        // Pal0 and the count falls to 2.
        tapIn(view, r, h + unit / 2f, unit * 2.5f); // remove it
        assertEquals(2, prefs().getInt("PalNum", 0));
        assertEquals(0xffffffff, prefs().getInt("Pal0", 0));

        color.setColor(0xff00ff00);
        tapIn(view, r, h + unit / 2f, unit * 3.5f); // theme
        // The theme takes the current color both in the live UI and in the ColorTheme preference.
        assertEquals(0xff00ff00, view.m_ui.colorTheme());
        assertEquals(0xff00ff00, prefs().getInt("ColorTheme", 0));
    }

    @Test
    public void theLayerPanelAddsMovesHidesSetsAndRemovesLayersWithThumbnails() {
        LayerPaint act = start().get();
        MangaView view = act.getMangaView();
        NativeMangaView ndk = act.getNative();
        view.m_ui.color().setColor(0xffff0000);
        // An 80 px brush keeps the red area large enough to stay visible once the layer is shrunk
        // to its thumbnail.
        ndk.nSetBrushSize(80);
        stroke(view, view.getWidth() / 4f, view.getHeight() / 4f, view.getWidth() / 3f, view.getHeight() / 4f);
        tapMenuButton(view, UILPMenu.INDEX_LAYER);
        UILPLayer layer = view.m_ui.layer();
        Rect r = layer.getLayoutRect();
        int unit = view.m_ui.toolUnit();
        // bottom is the centre of the button row at the panel's foot and row is the height of one
        // layer row; the layer rows start 3 units down, the topmost layer first.
        float bottom = r.height() - unit / 2f, row = unit * 1.5f;

        Bitmap panel = layer.mPanel.mView;
        int[] px = new int[panel.getWidth() * panel.getHeight()];
        panel.getPixels(px, 0, panel.getWidth(), 0, 0, panel.getWidth(), panel.getHeight());
        boolean thumbRed = false;
        // A thumbnail pixel counts as red when its red byte is above 0xc0 and its green and blue
        // bytes, read together as one 16-bit value, stay below 0x4040, which mostly means green
        // under 0x40.
        for (int c : px) thumbRed |= (c & 0xff0000) > 0xc00000 && (c & 0xffff) < 0x4040;
        assertTrue(thumbRed);

        // The bottom buttons sit one unit apart: add, remove, upper, lower. Add puts the new layer
        // above the active one and selects it, hence count 2 and active 1.
        tapIn(view, r, unit / 2f, bottom); // add
        assertEquals(2, ndk.nGetLayerNum());
        assertEquals(1, ndk.nGetActiveLayer());
        tapIn(view, r, unit * 3.5f, bottom); // lower
        assertEquals(0, ndk.nGetActiveLayer());
        tapIn(view, r, unit * 2.5f, bottom); // upper
        assertEquals(1, ndk.nGetActiveLayer());

        // With two layers the second row shows index 0; x = 2 units hits the row body, not the
        // visibility box at x = unit / 2.
        tapIn(view, r, unit * 2, unit * 3 + row * 1.5f); // the second row, the bottom layer
        assertEquals(0, ndk.nGetActiveLayer());
        tapIn(view, r, unit / 2f, unit * 3 + row * 1.5f); // its visibility
        assertFalse(ndk.nGetLayerVisible(0));
        // The new top layer is empty, so hiding the painted bottom layer must leave no painted
        // pixel; the next tap shows it again.
        assertEquals(0, paintedPixels(ndk));
        tapIn(view, r, unit / 2f, unit * 3 + row * 1.5f);

        tapIn(view, r, unit * 2, unit * 3 + row / 2); // the top layer
        tapIn(view, r, r.width() * 0.4f, unit / 2f); // opacity
        // A tap at 40% of the panel's width sets the opacity to half of 255, within 2 for the
        // slider's rounding.
        assertEquals(127, ndk.nGetLayerAlpha(1), 2);
        tapIn(view, r, unit, unit * 1.5f); // blend
        assertEquals(1, ndk.nGetLayerBlend(1));
        // The clipping and lock-alpha icons share one row, 2.5 units down. middleOf finds each
        // icon by its drawn color instead of a fixed x, and the two asserts after each tap check
        // that the flags change independently.
        int iconRow = unit * 5 / 2;
        tapIn(view, r, middleOf(layer.mPanel.mView, iconRow, 0xcc33cc), iconRow); // the clipping icon
        assertTrue(ndk.nGetLayerClipping(1));
        assertFalse(ndk.nGetLayerLockAlpha(1));
        tapIn(view, r, middleOf(layer.mPanel.mView, iconRow, 0x3399cc), iconRow); // the lock-alpha icon
        assertTrue(ndk.nGetLayerLockAlpha(1));
        assertTrue(ndk.nGetLayerClipping(1));

        // Remove deletes the active layer, the top one, leaving 1.
        tapIn(view, r, unit * 1.5f, bottom); // remove
        assertEquals(1, ndk.nGetLayerNum());
    }

    /** The middle x of where a color is drawn along row y of a panel. */
    static float middleOf(Bitmap panel, int y, int rgb) {
        // Keeps the first and last x in row y whose RGB, alpha ignored, equals rgb exactly. The
        // midpoint is right for one solid shape but falls between two shapes if the color appears
        // twice in the row; the assert fails when the color is absent.
        int first = -1, last = -1;
        for (int x = 0; x < panel.getWidth(); x++) {
            if ((panel.getPixel(x, y) & 0xffffff) != rgb) continue;
            if (first < 0) first = x;
            last = x;
        }
        assertTrue(first >= 0);
        return (first + last) / 2f;
    }

    @Test
    public void aNewTouchOnAListForgetsTheLastFling() {
        // ShadowSystemClock.advanceBy moves Android's SystemClock under Robolectric, so each pause
        // below is exactly 200 ms.
        SpringScroll list = new SpringScroll();
        list.onResize(100, 100);
        list.setItemSize(50, 10);
        list.onDown(10, 90);
        list.onMove(10, 10, true); // a fast fling
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        list.onUp(10, 10);
        list.onDown(10, 50);
        list.onMove(10, 49, true); // one slow move
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        list.onUp(10, 49);
        list.onTimer();
        // The expected offset is only the sum of the two drags, -(90 - 10) - (50 - 49) = -81: the
        // first gesture's fast motion adds nothing once a second touch has come down and gone up.
        assertEquals(-81, list.ofsy());
    }

    /** Taps button k (add, remove, up, down) under the option panel's brush list. */
    static void tapBrushButton(MangaView view, int k) {
        Rect r = view.m_ui.option().getLayoutRect();
        int unit = view.m_ui.toolUnit();
        // The four buttons fill the last four units of the panel's bottom row; with width 720 and
        // unit 48, k = 3 taps x = 720 - 192 + 144 + 24 = 696.
        tapIn(view, r, r.width() - unit * 4 + k * unit + unit / 2f, r.height() - unit / 2f);
    }

    @Test
    public void theOptionPanelAddsEditsReordersAndRemovesBrushesKeptAfterARestart() {
        ActivityController<LayerPaint> controller = start();
        LayerPaint act = controller.get();
        MangaView view = act.getMangaView();
        tapMenuButton(view, UILPMenu.INDEX_OPTION);
        UILPOption option = view.m_ui.option();
        Rect r = option.getLayoutRect();
        int unit = view.m_ui.toolUnit(), rowH = option.brushListHeight();
        int brushes = option.currentBrushList().size();

        // The property button is the last square of the first brush row: rowH wide, with an 8 px
        // margin from the panel's right edge.
        tapIn(view, r, r.width() - 8 - rowH / 2f, rowH / 2f); // the current brush's property button
        EditText name = (EditText) latestDialog().findViewById(R.id.editTextPenName);
        name.setText("Mine");
        ((CheckBox) latestDialog().findViewById(R.id.checkBoxPenIri)).setChecked(true);
        // The positive button applies the dialog, so the new name and the checked box must reach
        // the current BrushProperty.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Mine", option.currentBrush().mName);
        assertTrue(option.currentBrush().mIriNuki);

        // The slider drag uses raw touches at view positions: y is one unit below the panel's top,
        // and x starts 2 px right of sliderX and ends 3 units further on.
        float sliderX = (r.width() - unit * 4) / 2f - unit * 3.5f / 2, sliderY = r.top + unit;
        touch(view, MotionEvent.ACTION_DOWN, sliderX + 2, sliderY);
        touch(view, MotionEvent.ACTION_MOVE, sliderX + unit * 3, sliderY);
        touch(view, MotionEvent.ACTION_UP, sliderX + unit * 3, sliderY);
        float width = option.currentBrush().mR;
        assertNotEquals(8f, width, 0.01);
        // The width must reach the engine as well: its cursor size is the brush width times the
        // zoom, truncated.
        assertEquals((int) (width * act.getNative().getZoom()), act.getNative().getBrushSizeForCursor(1, 1, 0));

        tapBrushButton(view, 3); // down
        // Down moves the current brush from index 0 to 1, and the selection follows it.
        assertEquals(1, option.currentBrushIndex());
        assertEquals("Mine", option.currentBrushList().get(1).mName);

        tapBrushButton(view, 0); // add, through the chooser
        ListView list = (ListView) latestDialog().findViewById(R.id.brush_dialog_listview);
        // Item 1 of the chooser adds a watercolor brush, which becomes the current one.
        list.performItemClick(null, 1, 1);
        idle();
        assertEquals(brushes + 1, option.currentBrushList().size());
        assertEquals(BrushProperty.TYPE_WATERCOLOR, option.currentBrush().mType);

        tapBrushButton(view, 1); // remove, after the caution
        // Remove asks for confirmation first; only the positive button deletes the brush, bringing
        // the count back to where it started.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(brushes, option.currentBrushList().size());

        // Destroying the activity and starting a new one shows that the list, its order, the name
        // and the slider's width were stored, not only held in memory.
        controller.pause().stop().destroy();
        ArrayList<BrushProperty> kept = start().get().getMangaView().m_ui.option().currentBrushList();
        assertEquals(brushes, kept.size());
        assertEquals("Mine", kept.get(1).mName);
        assertEquals(width, kept.get(1).mR, 0.001);
    }
}
