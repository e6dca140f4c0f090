/*
 * Robolectric tests that build LandscapeActivity with no LayerPaint present. The first follows the
 * chain of activities that starts when the licence is refused. The activity finishes and opens
 * LayerPaintNotInstalledActivity. That page loads a bundled HTML asset, and its WebViewClient
 * turns a market link into a store VIEW intent. The second presses the floating button to enter
 * landscape mode, and then uses the colour picker and a slider. Their positions are derived from
 * the overlay's tool unit. Every case starts through start(), which must idle and draw before any
 * touch.
 */
package com.galrirex.karino2.layerpaint.landscapeaddon;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.talvavan.www.layerpaint.MangaView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.talvavan.www.layerpaint.Driver.*;

/**
 * The add-on as its own app, where LayerPaint is not installed: its licence check refuses, and
 * landscape mode is tried behind it, on the LandscapeActivity that onCreate built.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeAddonTest {
    /**
     * setup() runs create, start and resume. idle() runs the tasks those steps posted. draw() is
     * needed before any touch, or the floating buttons have no place to be found.
     */
    static LandscapeActivity start() {
        LandscapeActivity act = Robolectric.buildActivity(LandscapeActivity.class).setup().get();
        idle();
        draw(act.getMangaView());
        return act;
    }

    @Test
    public void withoutLayerPaintTheAddonShowsTheNotInstalledPageWhoseLinkAsksTheStore() throws Exception {
        LandscapeActivity act = start();
        // The licence refusal both finishes the add-on and starts the not-installed page, so the
        // page is built from that exact intent.
        assertTrue(act.isFinishing());
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(LayerPaintNotInstalledActivity.class.getName(), next.getComponent().getClassName());

        LayerPaintNotInstalledActivity page = Robolectric.buildActivity(LayerPaintNotInstalledActivity.class, next)
                .setup().get();
        assertEquals(page.getString(R.string.layerpaint_not_install_title), page.getTitle());
        WebView web = page.mWebView;
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("file:///android_asset/layerpaint_not_installed.html", url);
        try (InputStream in = page.getAssets().open("layerpaint_not_installed.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<a href="));
        }
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://anything"));
        Intent store = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=org.talvavan.www.layerpaint"), store.getData());
    }

    @Test
    public void theFloatingButtonTogglesLandscapeModeWhosePickerAndSlidersAct() {
        LandscapeActivity act = start();
        MangaView view = act.getMangaView();
        FloatingOverlayLandscape overlay = (FloatingOverlayLandscape) view.m_fo;
        // All landscape geometry below is derived from this one unit.
        int unit = overlay.toolUnit();
        // the floating button's press; in pro mode the floating toolbar lies over the button
        act.notifyFloatingButtonPressed();
        idle();
        assertTrue(overlay.isLandscapeMode);
        assertFalse(act.getActionBar().isShowing());
        // The bottom-left pixel counting as canvas shows that no panel covers the bottom edge in
        // landscape mode.
        assertTrue(view.m_ui.insideCanvas(0, view.getHeight() - 1)); // the panels are hidden
        draw(view);

        // The picker fills the bottom three and a half units. With unit 48 on a height of 800,
        // pickerTop is 800 - 168 = 632, and the tap lands at x 48, y 632 + 84 = 716, its vertical
        // middle.
        int pickerTop = view.getHeight() - unit * 7 / 2;
        tap(view, unit, pickerTop + unit * 7 / 4f);
        int color = act.getNative().nGetColor();
        assertNotEquals(0, color);
        // The engine's colour carries no alpha, so it is ORed with opaque alpha before it is
        // compared with the UI colour.
        assertEquals(color | 0xff000000, view.m_ui.color().currentColor());

        float before = view.m_ui.option().currentBrush().mR;
        Rect slider = new Rect();
        // The slider sits just right of the picker and starts two rows, each a height plus a
        // margin, above the bottom. With unit 48: margin 12, height 32, left 168 + 12 = 180, top =
        // height - 88.
        int margin = unit / 4, height = unit * 2 / 3;
        slider.left = unit * 7 / 2 + margin;
        slider.top = view.getHeight() - 2 * (height + margin);
        touch(view, MotionEvent.ACTION_DOWN, slider.left + 2, slider.top + height / 2f);
        touch(view, MotionEvent.ACTION_MOVE, slider.left + unit * 2, slider.top + height / 2f);
        float dragged = view.m_ui.option().currentBrush().mR;
        // The radius changes during the drag, before the finger lifts.
        assertNotEquals(before, dragged, 0.01);
        touch(view, MotionEvent.ACTION_UP, slider.left + unit * 2, slider.top + height / 2f);
        // After the lift the engine's cursor size is the new radius times the zoom, truncated,
        // which shows the value reached the native side.
        assertEquals((int) (dragged * act.getNative().getZoom()), act.getNative().getBrushSizeForCursor(1, 1, 0));

        // A second press leaves landscape mode and brings back the action bar and the bottom
        // panels.
        act.notifyFloatingButtonPressed();
        idle();
        assertFalse(overlay.isLandscapeMode);
        assertTrue(act.getActionBar().isShowing());
        assertFalse(view.m_ui.insideCanvas(0, view.getHeight() - 1));
    }
}
