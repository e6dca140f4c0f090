/*
 * Starts LayerPaint on a 360 by 640 dp xhdpi screen, which is 720 by 1280 px, and leaves output a
 * person can check: the whole window drawn to a PNG whose path is printed, then the activity title
 * and each options-menu title.
 */
package org.talvavan.www.layerpaint;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start of LayerPaint: the launcher activity on a phone-sized screen, drawn to a PNG
 * whose path it prints, with its title and its options menu's titles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartLayerPaint {
    @Test
    public void start() throws Exception {
        show(Robolectric.buildActivity(LayerPaint.class).setup().get(), "layerpaint");
    }

    public static void show(Activity activity, String name) throws Exception {
        // Idling the main looper first lets posted layout work finish, so the decor view has a
        // size; a zero width would make createBitmap throw.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws.
        File png = new File("target", name + "-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
        System.out.println("title: " + activity.getTitle());
        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(activity, screen).getMenu();
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("menu: " + menu.getItem(i).getTitle());
        }
    }
}
