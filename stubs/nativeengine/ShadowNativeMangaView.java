/*
 * Takes the place of NativeMangaView's native methods under Robolectric. One Doc of ARGB int
 * layers stays in memory, and every edit first pushes a copy of it onto an undo list capped at
 * MAX_UNDO. Every change repaints the Bitmap given at initialisation and reports the changed
 * rectangle through renderCallbackFromJNI. Doc.copy shares each layer's pixel array and marks it
 * shared, so a write must go through writable or assign a fresh array; otherwise the undo snapshot
 * would change along with the layer.
 */
package nativeengine;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.talvavan.www.layerpaint.NativeMangaView;

/**
 * The stand-in for the native painting engine (libz and layerpaint-jni, which are not part of
 * this repository): a Robolectric shadow of NativeMangaView that keeps one document in memory and
 * does the plainest real work on it: layers, strokes, selection, undo, filters and files. It is
 * not a painting engine: round dabs, normal blending only, nearest-neighbour scaling, and its own
 * file format in place of Photoshop's. Natives that no Java code calls keep Robolectric's default
 * answer.
 */
@Implements(NativeMangaView.class)
public class ShadowNativeMangaView {
    static final int MAGIC = 0x4c50534e; // the stand-in's own file format, not PSD
    static final int MAX_LAYERS = 32;
    static final int MAX_UNDO = 8;
    static final int SURROUND = 0xff808080;
    static final int TOOL_BRUSH = 0, TOOL_ERASER = 1, TOOL_SELECT = 4, TOOL_SPOIT = 5, TOOL_HAND = 9;

    static class Layer {
        int[] px;
        boolean visible = true, lockAlpha, clipping;
        int alpha = 255, blend;
        // set while a snapshot may hold px; the next write copies it first
        boolean shared;

        Layer(int[] px) {
            this.px = px;
        }

        Layer copy() {
            Layer l = new Layer(px);
            l.visible = visible;
            l.alpha = alpha;
            l.blend = blend;
            l.lockAlpha = lockAlpha;
            l.clipping = clipping;
            return l;
        }
    }

    static class Doc {
        int w, h, active;
        ArrayList<Layer> layers = new ArrayList<>();
        int[] sel; // left, top, right, bottom, or null

        Doc(int w, int h) {
            this.w = w;
            this.h = h;
        }

        Doc copy() {
            Doc d = new Doc(w, h);
            d.active = active;
            d.sel = sel == null ? null : sel.clone();
            for (Layer l : layers) {
                d.layers.add(l.copy());
                l.shared = true;
            }
            return d;
        }

        /** The visible layers over base (0 for transparent), as alpha-blended ARGB. */
        int compose(int x, int y, int base) {
            int out = base;
            for (Layer l : layers) {
                if (!l.visible) continue;
                int src = l.px[y * w + x];
                // Every visible layer is laid on with normal alpha blending at its opacity. The
                // blend mode and clipping flag stored by nSetLayerBlend and nSetLayerClipping
                // never enter compositing here, unlike the engine, where both change how the layer
                // is drawn.
                out = over(out, src, (src >>> 24) * l.alpha / 255);
            }
            return out;
        }

        int[] composite(int base) {
            int[] out = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) out[y * w + x] = compose(x, y, base);
            return out;
        }
    }

    @RealObject NativeMangaView realView;

    Doc doc;
    ArrayList<Doc> undoSteps = new ArrayList<>(), redoSteps = new ArrayList<>();
    boolean changed;
    int[] clipboard; // width, height, pixels
    int[] filterBase;

    Bitmap view;
    int viewW, viewH;
    double zoom = 1, panX, panY;
    boolean flipped;

    int fore = 0xff000000, tool;
    int brushMode;
    float brushSize = 8, brushOpaque = 1;
    boolean checkered = true, perfEnabled, transforming, brushAA, bucketAA;
    int selectMode, snapMode, correction, bucketExtend;

    // the touch and the stroke in progress
    boolean pressed, stroking;
    double lastX, lastY;
    int[] dirty = new int[4];

    @Implementation
    protected static void __staticInitializer__() {
        // libz and layerpaint-jni are not loaded: this shadow stands in for them
    }

    // ---- pixels

    static int over(int dst, int src, int a) {
        if (a <= 0) return dst;
        int da = dst >>> 24;
        int outA = a + da * (255 - a) / 255;
        if (outA == 0) return 0;
        int out = outA << 24;
        for (int s = 0; s <= 16; s += 8) {
            int sc = (src >> s) & 0xff, dc = (dst >> s) & 0xff;
            out |= ((sc * a + dc * da * (255 - a) / 255) / outA) << s;
        }
        return out;
    }

    static int[] scale(int[] src, int sw, int sh, int dw, int dh) {
        int[] out = new int[dw * dh];
        for (int y = 0; y < dh; y++)
            for (int x = 0; x < dw; x++) out[y * dw + x] = src[(y * sh / dh) * sw + x * sw / dw];
        return out;
    }

    Layer active() {
        return doc.layers.get(doc.active);
    }

    static int[] writable(Layer l) {
        if (l.shared) {
            l.px = l.px.clone();
            l.shared = false;
        }
        return l.px;
    }

    void pushUndo() {
        undoSteps.add(doc.copy());
        if (undoSteps.size() > MAX_UNDO) undoSteps.remove(0);
        redoSteps.clear();
        changed = true;
    }

    void setDoc(Doc d) {
        doc = d;
        undoSteps.clear();
        redoSteps.clear();
        changed = false;
        stroking = false;
        fit();
        renderAll();
    }

    static Doc blankDoc(int w, int h) {
        Doc d = new Doc(w, h);
        d.layers.add(new Layer(new int[w * h]));
        return d;
    }

    /** The whole canvas fits the view, centred. */
    void fit() {
        if (doc == null || viewW == 0) return;
        zoom = Math.min((double) viewW / doc.w, (double) viewH / doc.h);
        panX = (viewW - doc.w * zoom) / 2;
        panY = (viewH - doc.h * zoom) / 2;
    }

    double canvasX(double vx) {
        double x = (vx - panX) / zoom;
        return flipped ? doc.w - x : x;
    }

    double canvasY(double vy) {
        return (vy - panY) / zoom;
    }

    // ---- rendering

    int viewPixel(int vx, int vy, boolean outline) {
        double cx = canvasX(vx + .5), cy = canvasY(vy + .5);
        if (cx < 0 || cy < 0 || cx >= doc.w || cy >= doc.h) return SURROUND;
        int x = (int) cx, y = (int) cy;
        int[] s = doc.sel;
        if (outline && s != null && x >= s[0] && x < s[2] && y >= s[1] && y < s[3]
                && (x == s[0] || x == s[2] - 1 || y == s[1] || y == s[3] - 1)) return 0xff000000;
        int paper = checkered && ((x / 8 + y / 8) & 1) == 1 ? 0xffcccccc : 0xffffffff;
        return doc.compose(x, y, paper);
    }

    void render(int l, int t, int r, int b) {
        if (view == null || doc == null) return;
        l = Math.max(l, 0);
        t = Math.max(t, 0);
        r = Math.min(r, viewW);
        b = Math.min(b, viewH);
        if (l >= r || t >= b) return;
        if (perfEnabled) realView.startWatch(9);
        int w = r - l;
        int[] row = new int[w];
        for (int y = t; y < b; y++) {
            for (int x = l; x < r; x++) row[x - l] = viewPixel(x, y, true);
            view.setPixels(row, 0, w, l, y, w, 1);
        }
        if (perfEnabled) realView.stopWatch(9);
        realView.renderCallbackFromJNI(l, t, w, b - t);
    }

    void renderAll() {
        render(0, 0, viewW, viewH);
    }

    /** Renders the view area over canvas pixels x0..x1, y0..y1. */
    void renderCanvasRect(int x0, int y0, int x1, int y1) {
        double a = flipped ? doc.w - x1 - 1 : x0, c = flipped ? doc.w - x0 : x1 + 1;
        render((int) Math.floor(panX + a * zoom) - 1, (int) Math.floor(panY + y0 * zoom) - 1,
                (int) Math.ceil(panX + c * zoom) + 1, (int) Math.ceil(panY + (y1 + 1) * zoom) + 1);
    }

    // ---- the view

    @Implementation
    protected boolean initializeMobileViewFirst(int width, int height, Bitmap result) {
        view = result;
        viewW = width;
        viewH = height;
        return true;
    }

    @Implementation
    protected boolean initializeMobileViewSecond(int width, int height) {
        setDoc(blankDoc(width, height));
        return true;
    }

    @Implementation
    protected void finalizeMobileView() {
        doc = null;
        view = null;
    }

    @Implementation
    protected void onResize(int width, int height, Bitmap output) {
        initializeMobileViewFirst(width, height, output);
        fit();
        renderAll();
    }

    @Implementation
    protected void onNew(int width, int height, Bitmap output) {
        view = output;
        setDoc(blankDoc(width, height));
    }

    @Implementation
    protected void onOpen(String srcPath, Bitmap image, Bitmap output) {
        int w = image.getWidth(), h = image.getHeight();
        Doc d = blankDoc(w, h);
        image.getPixels(d.layers.get(0).px, 0, w, 0, 0, w, h);
        view = output;
        setDoc(d);
    }

    @Implementation
    protected void onUpdateView() {
        renderAll();
    }

    @Implementation
    protected void onUpdateLayerPanel() {
        renderAll();
    }

    @Implementation
    protected int[] getDisplayRect() {
        return new int[] {0, 0, viewW, viewH};
    }

    @Implementation
    protected void getCanvasSize(int[] ret) {
        ret[0] = doc.w;
        ret[1] = doc.h;
    }

    @Implementation
    protected double getZoom() {
        return zoom;
    }

    /** Scales by ratio around the centre of the view. */
    @Implementation
    protected void onZoom(float ratio) {
        panX = viewW / 2.0 - (viewW / 2.0 - panX) * ratio;
        panY = viewH / 2.0 - (viewH / 2.0 - panY) * ratio;
        zoom *= ratio;
        renderAll();
    }

    @Implementation
    protected void onZoomIn() {
        onZoom(2);
    }

    @Implementation
    protected void onZoomOut() {
        onZoom(0.5f);
    }

    @Implementation
    protected int setZoomPercent(int percent) {
        int previous = (int) (zoom * 100);
        onZoom((float) (percent / 100.0 / zoom));
        return previous;
    }

    @Implementation
    protected void onTranslate(float x, float y) {
        panX += x;
        panY += y;
        renderAll();
    }

    @Implementation
    protected void nFlipView() {
        flipped = !flipped;
        renderAll();
    }

    @Implementation
    protected boolean nFlipping() {
        return flipped;
    }

    @Implementation
    protected boolean canHandleMultiTouch() {
        return true;
    }

    @Implementation
    protected boolean onTrackball(float x, float y) {
        return false;
    }

    // ---- settings

    @Implementation
    protected void nSetColor(int r, int g, int b) {
        fore = 0xff000000 | r << 16 | g << 8 | b;
    }

    @Implementation
    protected int nGetColor() {
        return fore & 0xffffff;
    }

    @Implementation
    protected void nSetTool(int t) {
        tool = t;
    }

    @Implementation
    protected int floatingToolbarMode() {
        switch (tool) {
        case 0: case 1: case 2: case 3: return 1;
        case 7: return 2;
        case 4: return 3;
        case 8: return 4;
        default: return 0;
        }
    }

    @Implementation
    protected void nSetBrushMode(int mode) {
        brushMode = mode;
    }

    @Implementation
    protected void nSetBrushSize(float size) {
        brushSize = size;
    }

    @Implementation
    protected void nSetBrushOpaque(float opaque) {
        brushOpaque = opaque;
    }

    @Implementation
    protected void setBrushProperty(int[] properties) {
        brushSize = properties[0];
        brushOpaque = properties[1] / 100f;
    }

    @Implementation
    protected int getBrushSizeForCursor(float x, float y, int toolType) {
        return (int) (brushSize * zoom);
    }

    @Implementation
    protected void checkeredBG(boolean enable) {
        checkered = enable;
        renderAll();
    }

    @Implementation
    protected void setPerfCounterEnabled(boolean enable) {
        perfEnabled = enable;
    }

    @Implementation
    protected void setSelectMode(int mode) {
        selectMode = mode;
    }

    @Implementation
    protected int getSelectMode() {
        return selectMode;
    }

    @Implementation
    protected void setSnapMode(int mode) {
        snapMode = mode;
    }

    @Implementation
    protected int getSnapMode() {
        return snapMode;
    }

    @Implementation
    protected void setBrushCorrection(int c) {
        correction = c;
    }

    @Implementation
    protected int getBrushCorrection() {
        return correction;
    }

    @Implementation
    protected void setBucketExtend(int extend) {
        bucketExtend = extend;
    }

    @Implementation
    protected int getBucketExtend() {
        return bucketExtend;
    }

    @Implementation
    protected void setBucketAA(boolean aa) {
        bucketAA = aa;
    }

    @Implementation
    protected boolean getBucketAA() {
        return bucketAA;
    }

    @Implementation
    protected void setBrushAA(boolean aa) {
        brushAA = aa;
    }

    @Implementation
    protected boolean getBrushAA() {
        return brushAA;
    }

    // ---- strokes

    @Implementation
    protected void onMouseDown(int x, int y, float pressure, int shift) {
        if (doc == null) return;
        pressed = true;
        lastX = x;
        lastY = y;
        if (tool == TOOL_SELECT) {
            doc.sel = null;
        } else if (tool == TOOL_SPOIT) {
            onSpoit(x, y);
        } else if (tool == TOOL_BRUSH || tool == TOOL_ERASER) {
            pushUndo();
            stroking = true;
            dab(x, y);
        }
    }

    @Implementation
    protected void onMouseMove(int x, int y, float pressure, int shift) {
        if (doc == null) return;
        if (tool == TOOL_HAND) {
            onTranslate((float) (x - lastX), (float) (y - lastY));
        } else if (tool == TOOL_SPOIT) {
            onSpoit(x, y);
        } else if (stroking) {
            double dist = Math.hypot(x - lastX, y - lastY);
            double step = Math.max(1, brushSize * zoom / 4);
            for (double d = step; d <= dist; d += step) {
                dab(lastX + (x - lastX) * d / dist, lastY + (y - lastY) * d / dist);
            }
            dab(x, y);
        } else {
            return;
        }
        lastX = x;
        lastY = y;
    }

    @Implementation
    protected void onMouseUp(int x, int y, int shift) {
        // MangaView also sends an up for a tap on a panel, with no down before it
        if (doc == null || !pressed) return;
        pressed = false;
        if (stroking) onMouseMove(x, y, 1, shift);
        if (tool == TOOL_SELECT) {
            int x0 = clampX(canvasX(lastX)), x1 = clampX(canvasX(x));
            int y0 = clampY(canvasY(lastY)), y1 = clampY(canvasY(y));
            doc.sel = x0 == x1 || y0 == y1 ? null
                    : new int[] {Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1)};
            renderAll();
        }
        stroking = false;
    }

    int clampX(double x) {
        return (int) Math.max(0, Math.min(doc.w, Math.round(x)));
    }

    int clampY(double y) {
        return (int) Math.max(0, Math.min(doc.h, Math.round(y)));
    }

    @Implementation
    protected void cancelCurrentTrack(int x, int y) {
        if (!stroking) return;
        stroking = false;
        doc = undoSteps.remove(undoSteps.size() - 1);
        for (Layer l : doc.layers) l.shared = true;
        renderAll();
    }

    /** One round dab of the brush at a view point on the active layer. */
    void dab(double vx, double vy) {
        double cx = canvasX(vx), cy = canvasY(vy), r = Math.max(0.5, brushSize / 2);
        int x0 = (int) Math.max(0, Math.floor(cx - r)), x1 = (int) Math.min(doc.w - 1, Math.ceil(cx + r));
        int y0 = (int) Math.max(0, Math.floor(cy - r)), y1 = (int) Math.min(doc.h - 1, Math.ceil(cy + r));
        if (x0 > x1 || y0 > y1) return;
        Layer layer = active();
        int[] px = writable(layer);
        boolean erase = tool == TOOL_ERASER || brushMode == 3;
        int a = Math.round(brushOpaque * 255);
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                if ((x + .5 - cx) * (x + .5 - cx) + (y + .5 - cy) * (y + .5 - cy) > r * r) continue;
                int i = y * doc.w + x, old = px[i];
                if (erase) {
                    px[i] = ((old >>> 24) * (255 - a) / 255) << 24 | (old & 0xffffff);
                } else if (layer.lockAlpha) {
                    if ((old >>> 24) != 0) px[i] = (over(old | 0xff000000, fore, a) & 0xffffff) | (old & 0xff000000);
                } else {
                    px[i] = over(old, fore, a);
                }
            }
        }
        renderCanvasRect(x0, y0, x1, y1);
    }

    @Implementation
    protected void onSpoit(int x, int y) {
        fore = viewPixel(x, y, false) | 0xff000000;
    }

    @Implementation
    protected int[] spoitColor(int x, int y) {
        int c = doc == null ? SURROUND : viewPixel(x, y, false);
        return new int[] {(c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff};
    }

    // ---- undo

    @Implementation
    protected void undo() {
        step(undoSteps, redoSteps);
    }

    @Implementation
    protected void redo() {
        step(redoSteps, undoSteps);
    }

    void step(ArrayList<Doc> from, ArrayList<Doc> to) {
        if (from.isEmpty()) return;
        to.add(doc);
        doc = from.remove(from.size() - 1);
        for (Layer l : doc.layers) l.shared = true;
        changed = true;
        fit();
        renderAll();
    }

    @Implementation
    protected boolean nCanUndo() {
        return !undoSteps.isEmpty();
    }

    @Implementation
    protected boolean nCanRedo() {
        return !redoSteps.isEmpty();
    }

    @Implementation
    protected boolean isChanged() {
        return changed;
    }

    // ---- layers

    void insertLayer(Layer l) {
        doc.layers.add(doc.active + 1, l);
        doc.active++;
        renderAll();
    }

    @Implementation
    protected void addNewLayer() {
        nAddLayer();
    }

    @Implementation
    protected void nAddLayer() {
        if (!nCanLayerAdd()) return;
        pushUndo();
        insertLayer(new Layer(new int[doc.w * doc.h]));
    }

    @Implementation
    protected boolean nCanLayerAdd() {
        return doc != null && doc.layers.size() < MAX_LAYERS;
    }

    @Implementation
    protected void nDeleteLayer() {
        if (!nCanLayerRemove()) return;
        pushUndo();
        doc.layers.remove(doc.active);
        doc.active = Math.max(0, doc.active - 1);
        renderAll();
    }

    @Implementation
    protected boolean nCanLayerRemove() {
        return doc != null && doc.layers.size() > 1;
    }

    @Implementation
    protected void nLayerUpper() {
        if (!nCanLayerUpper()) return;
        pushUndo();
        doc.layers.add(doc.active + 1, doc.layers.remove(doc.active));
        doc.active++;
        renderAll();
    }

    @Implementation
    protected boolean nCanLayerUpper() {
        return doc != null && doc.active < doc.layers.size() - 1;
    }

    @Implementation
    protected void nLayerLower() {
        if (!nCanLayerLower()) return;
        pushUndo();
        doc.layers.add(doc.active - 1, doc.layers.remove(doc.active));
        doc.active--;
        renderAll();
    }

    @Implementation
    protected boolean nCanLayerLower() {
        return doc != null && doc.active > 0;
    }

    @Implementation
    protected void setActiveLayer(int index) {
        nSetActiveLayer(index);
    }

    @Implementation
    protected void nSetActiveLayer(int i) {
        if (i >= 0 && i < doc.layers.size()) doc.active = i;
    }

    @Implementation
    protected int nGetActiveLayer() {
        return doc == null ? 0 : doc.active;
    }

    @Implementation
    protected int nGetLayerNum() {
        return doc == null ? 0 : doc.layers.size();
    }

    @Implementation
    protected boolean nGetLayerVisible(int i) {
        return doc.layers.get(i).visible;
    }

    @Implementation
    protected void nSetLayerVisible(int i, boolean on) {
        doc.layers.get(i).visible = on;
        renderAll();
    }

    @Implementation
    protected int nGetLayerAlpha(int i) {
        return doc.layers.get(i).alpha;
    }

    @Implementation
    protected void nSetLayerAlpha(int i, int value) {
        doc.layers.get(i).alpha = value;
        renderAll();
    }

    @Implementation
    protected boolean nGetLayerLockAlpha(int i) {
        return doc.layers.get(i).lockAlpha;
    }

    @Implementation
    protected void nSetLayerLockAlpha(int i, boolean on) {
        doc.layers.get(i).lockAlpha = on;
    }

    @Implementation
    protected boolean nGetLayerClipping(int i) {
        return doc.layers.get(i).clipping;
    }

    @Implementation
    protected void nSetLayerClipping(int i, boolean on) {
        doc.layers.get(i).clipping = on;
    }

    @Implementation
    protected int nGetLayerBlend(int i) {
        return doc.layers.get(i).blend;
    }

    @Implementation
    protected void nSetLayerBlend(int i, int blend) {
        doc.layers.get(i).blend = blend;
    }

    @Implementation
    protected boolean nLayerClippable(int i) {
        return i > 0;
    }

    /** Fits the canvas's aspect into 64 by 64. */
    @Implementation
    protected int[] nGetLayerThumbSize(int layer) {
        double s = Math.min(64.0 / doc.w, 64.0 / doc.h);
        return new int[] {Math.max(1, (int) (doc.w * s)), Math.max(1, (int) (doc.h * s))};
    }

    @Implementation
    protected void nGetLayerThumb(int layer, Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        bmp.setPixels(scale(doc.layers.get(layer).px, doc.w, doc.h, w, h), 0, w, 0, 0, w, h);
    }

    @Implementation
    protected void onLayerClear() {
        pushUndo();
        active().px = new int[doc.w * doc.h];
        active().shared = false;
        renderAll();
    }

    @Implementation
    protected void onLayerDuplicate() {
        if (!nCanLayerAdd()) return;
        pushUndo();
        Layer l = active().copy();
        l.shared = active().shared = true;
        insertLayer(l);
    }

    @Implementation
    protected boolean canMergeDown() {
        return doc != null && doc.active > 0;
    }

    @Implementation
    protected void onLayerMergeDown() {
        if (!canMergeDown()) return;
        pushUndo();
        Layer top = doc.layers.remove(doc.active), below = doc.layers.get(--doc.active);
        int[] px = writable(below);
        if (top.visible) {
            for (int i = 0; i < px.length; i++) px[i] = over(px[i], top.px[i], (top.px[i] >>> 24) * top.alpha / 255);
        }
        renderAll();
    }

    /** A new layer above the active one holding the image at the top left, or tiled. */
    void addImageLayer(Bitmap image, boolean tiled) {
        if (!nCanLayerAdd()) return;
        pushUndo();
        int iw = image.getWidth(), ih = image.getHeight();
        int[] src = new int[iw * ih];
        image.getPixels(src, 0, iw, 0, 0, iw, ih);
        int[] px = new int[doc.w * doc.h];
        for (int y = 0; y < doc.h; y++) {
            for (int x = 0; x < doc.w; x++) {
                if (tiled) px[y * doc.w + x] = src[(y % ih) * iw + x % iw];
                else if (x < iw && y < ih) px[y * doc.w + x] = src[y * iw + x];
            }
        }
        insertLayer(new Layer(px));
    }

    @Implementation
    protected void onAddLayer(Bitmap image) {
        addImageLayer(image, false);
    }

    @Implementation
    protected void onAddLayerLikeTexture(Bitmap image) {
        addImageLayer(image, true);
    }

    // ---- canvas

    @Implementation
    protected void onResizeCanvas(int width, int height) {
        pushUndo();
        for (Layer l : doc.layers) {
            l.px = scale(l.px, doc.w, doc.h, width, height);
            l.shared = false;
        }
        doc.w = width;
        doc.h = height;
        doc.sel = null;
        fit();
        renderAll();
    }

    @Implementation
    protected void onCrop() {
        int[] s = doc.sel;
        if (s == null) return;
        pushUndo();
        int w = s[2] - s[0], h = s[3] - s[1];
        for (Layer l : doc.layers) {
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++) System.arraycopy(l.px, (y + s[1]) * doc.w + s[0], px, y * w, w);
            l.px = px;
            l.shared = false;
        }
        doc.w = w;
        doc.h = h;
        doc.sel = null;
        fit();
        renderAll();
    }

    @Implementation
    protected void flip() {
        pushUndo();
        for (Layer l : doc.layers) {
            int[] px = new int[l.px.length];
            for (int y = 0; y < doc.h; y++)
                for (int x = 0; x < doc.w; x++) px[y * doc.w + x] = l.px[y * doc.w + doc.w - 1 - x];
            l.px = px;
            l.shared = false;
        }
        renderAll();
    }

    // ---- selection

    @Implementation
    protected boolean selectExists() {
        return doc != null && doc.sel != null;
    }

    @Implementation
    protected int[] getSelectedRect() {
        return doc.sel == null ? null : doc.sel.clone();
    }

    @Implementation
    protected void selectClear() {
        doc.sel = null;
        renderAll();
    }

    @Implementation
    protected boolean needAntsTimer() {
        return selectExists();
    }

    @Implementation
    protected void onAnts() {
        renderAll();
    }

    @Implementation
    protected boolean selectCutCopyPasteEnabled(int mode) {
        return mode == 2 ? clipboard != null : selectExists();
    }

    /** 0 cut, 1 copy, 2 paste as a new layer at the selection's corner or the top left. */
    @Implementation
    protected void selectCutCopyPaste(int mode) {
        if (!selectCutCopyPasteEnabled(mode)) return;
        int[] s = doc.sel;
        if (mode == 2) {
            if (!nCanLayerAdd()) return;
            pushUndo();
            int cw = clipboard[0], ch = clipboard[1], ox = s == null ? 0 : s[0], oy = s == null ? 0 : s[1];
            int[] px = new int[doc.w * doc.h];
            for (int y = 0; y < ch && y + oy < doc.h; y++)
                for (int x = 0; x < cw && x + ox < doc.w; x++) px[(y + oy) * doc.w + x + ox] = clipboard[2 + y * cw + x];
            insertLayer(new Layer(px));
            return;
        }
        int w = s[2] - s[0], h = s[3] - s[1];
        clipboard = new int[2 + w * h];
        clipboard[0] = w;
        clipboard[1] = h;
        for (int y = 0; y < h; y++) System.arraycopy(active().px, (y + s[1]) * doc.w + s[0], clipboard, 2 + y * w, w);
        if (mode == 0) {
            pushUndo();
            int[] px = writable(active());
            for (int y = s[1]; y < s[3]; y++) java.util.Arrays.fill(px, y * doc.w + s[0], y * doc.w + s[2], 0);
            renderAll();
        }
    }

    @Implementation
    protected void beginSelectTransform() {
        // Only a flag changes here: doneSelectTransform moves no pixels, whereas the engine
        // applies the transform to the selection.
        transforming = true;
    }

    @Implementation
    protected boolean selectTransforming() {
        return transforming;
    }

    @Implementation
    protected void doneSelectTransform() {
        transforming = false;
    }

    @Implementation
    protected void cancelSelectTransform() {
        transforming = false;
    }

    // ---- color balance

    int[] balanced(int[] src, int r, int g, int b) {
        int[] out = new int[src.length];
        for (int i = 0; i < src.length; i++) {
            int c = src[i];
            out[i] = (c & 0xff000000) | clamp(((c >> 16) & 0xff) + r) << 16
                    | clamp(((c >> 8) & 0xff) + g) << 8 | clamp((c & 0xff) + b);
        }
        return out;
    }

    static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    @Implementation
    protected void onBalanceFilterUpdate(int cyanRed, int magentaGreen, int yellowBlue) {
        if (filterBase == null) filterBase = active().px;
        active().px = balanced(filterBase, cyanRed, magentaGreen, yellowBlue);
        renderAll();
    }

    @Implementation
    protected void onBalanceFilterApply(int cyanRed, int magentaGreen, int yellowBlue) {
        restoreFilterBase();
        pushUndo();
        active().px = balanced(active().px, cyanRed, magentaGreen, yellowBlue);
        active().shared = false;
        renderAll();
    }

    @Implementation
    protected void onFilterCancel() {
        restoreFilterBase();
        renderAll();
    }

    /** Puts back the layer the preview started from. */
    void restoreFilterBase() {
        if (filterBase != null) active().px = filterBase;
        filterBase = null;
    }

    // ---- files

    @Implementation
    protected int[] onSave(boolean transparent) {
        int[] c = doc.composite(transparent ? 0 : 0xffffffff);
        int[] out = new int[2 + c.length];
        out[0] = doc.w;
        out[1] = doc.h;
        System.arraycopy(c, 0, out, 2, c.length);
        return out;
    }

    @Implementation
    protected void onSavePSD(String path) {
        try {
            write(doc, path);
            changed = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Implementation
    protected void onOpenPSD(String path) {
        try {
            setDoc(read(path));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static void write(Doc d, String path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(
                new BufferedOutputStream(new FileOutputStream(path))))) {
            out.writeInt(MAGIC);
            out.writeInt(d.w);
            out.writeInt(d.h);
            out.writeInt(d.layers.size());
            out.writeInt(d.active);
            ByteBuffer buf = ByteBuffer.allocate(d.w * d.h * 4);
            for (Layer l : d.layers) {
                out.writeBoolean(l.visible);
                out.writeInt(l.alpha);
                out.writeInt(l.blend);
                out.writeBoolean(l.lockAlpha);
                out.writeBoolean(l.clipping);
                buf.clear();
                buf.asIntBuffer().put(l.px);
                out.write(buf.array());
            }
        }
    }

    static Doc read(String path) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(
                new BufferedInputStream(new FileInputStream(path))))) {
            // Only files written by write above pass this check, so a real PSD is refused;
            // onOpenPSD then only prints the IOException and keeps the current document.
            if (in.readInt() != MAGIC) throw new IOException("not a file of the stand-in: " + path);
            Doc d = new Doc(in.readInt(), in.readInt());
            int n = in.readInt();
            d.active = in.readInt();
            byte[] bytes = new byte[d.w * d.h * 4];
            for (int i = 0; i < n; i++) {
                Layer l = new Layer(new int[d.w * d.h]);
                l.visible = in.readBoolean();
                l.alpha = in.readInt();
                l.blend = in.readInt();
                l.lockAlpha = in.readBoolean();
                l.clipping = in.readBoolean();
                in.readFully(bytes);
                ByteBuffer.wrap(bytes).asIntBuffer().get(l.px);
                d.layers.add(l);
            }
            return d;
        }
    }

    // ---- dialogs the engine asks for

    /** A secondary button asks for the brush property dialog, any other for the brush dialog. */
    @Implementation
    protected void onTapWithButton(int button) {
        if ((button & MotionEvent.BUTTON_SECONDARY) == 0) {
            realView.showBrushDialogCallbackFromJNI();
            return;
        }
        realView.beginProperyDialogBuilderFromJNI();
        realView.addPropertyItemFromJNI("brush_thickness_label", 1, 100);
        realView.addPropertyItemFromJNI("brush_opaque_label", 0, 100);
        realView.startPropertyDialogFromJNI();
    }
}
