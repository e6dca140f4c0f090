/*
 * Prints what the add-on does at launch on a 360 by 640 dp xhdpi screen. It shows whether the
 * activity is finishing and which activity it opened. It then builds that page from the same
 * intent, so its extras match, and prints the URL the page's WebView loaded. Last, the page goes
 * to StartLayerPaint.show under the label "landscapeaddon". Nothing is asserted.
 */
package com.galrirex.karino2.layerpaint.landscapeaddon;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.talvavan.www.layerpaint.StartLayerPaint;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start of the landscape add-on, as its own app on a phone-sized screen: its
 * launcher activity, then the page it opens, drawn to a PNG with its title and menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartLandscapeAddon {
    @Test
    public void start() throws Exception {
        LandscapeActivity addon = Robolectric.buildActivity(LandscapeActivity.class).setup().get();
        // The intent the refused licence fired; it must be read before any other activity is
        // started.
        Intent next = shadowOf(addon).getNextStartedActivity();
        System.out.println("LandscapeActivity finishing: " + addon.isFinishing() + ", opened " + next.getComponent().getShortClassName());
        LayerPaintNotInstalledActivity page = Robolectric.buildActivity(LayerPaintNotInstalledActivity.class, next)
                .setup().get();
        System.out.println("page: " + shadowOf(page.mWebView).getLastLoadedUrl());
        StartLayerPaint.show(page, "landscapeaddon");
    }
}
