/*
 * Robolectric shadow whose getPSDThumbnail reads a ShadowNativeMangaView document, scales its
 * composite into pixels, and returns false when reading fails.
 */
package nativeengine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.talvavan.www.layerpaint.PsdGallery;

import java.io.IOException;

/**
 * The stand-in for the native painting engine's thumbnail reader (layerpaint-jni, not part of
 * this repository): reads a file that ShadowNativeMangaView wrote and fills the pixels with its
 * composite, scaled to w by h.
 */
@Implements(PsdGallery.class)
public class ShadowPsdGallery extends ShadowActivity {
    @Implementation
    protected static void __staticInitializer__() {
        // libz and layerpaint-jni are not loaded: this shadow stands in for them
    }

    @Implementation
    protected boolean getPSDThumbnail(String path, int[] pixels, int w, int h) {
        try {
            ShadowNativeMangaView.Doc d = ShadowNativeMangaView.read(path);
            int[] scaled = ShadowNativeMangaView.scale(d.composite(0xffffffff), d.w, d.h, w, h);
            System.arraycopy(scaled, 0, pixels, 0, scaled.length);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
