/*
 * Draws a bar of command buttons (color, undo, redo, flip, layer, option, tool) into an offscreen
 * bitmap owned by a UILPPanel, and turns touches into commands. resize chooses a horizontal strip
 * when the area is taller than wide and a vertical strip otherwise; it rebuilds the bitmap and
 * icons only when the size really changes. A touch is mapped to a button slot, then to a command
 * index. Undo, redo and flip call the native view. The other buttons toggle visibility flags that
 * the layouter reads. Each state change redraws the bar so that highlights and dimmed buttons stay
 * current, and overlay copies the bitmap to the panel's laid-out position.
 */
package org.talvavan.www.layerpaint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class UILPMenu {
    /**
     * Fills the whole bitmap before the buttons are drawn over it.
     */
    public static final int BG_COLOR = 0xff404040;
    public static final int MODE_7 = 0; // 7ボタン
    public static final int MODE_5 = 1; // 5ボタン
    /**
     * Command indices; in seven-button mode they are also the on-screen slot order.
     */
    public static final int INDEX_COLOR = 0;
    public static final int INDEX_UNDO = 1;
    public static final int INDEX_REDO = 2;
    public static final int INDEX_FLIP = 3;
    public static final int INDEX_LAYER = 4;
    public static final int INDEX_OPTION = 5;
    public static final int INDEX_TOOL = 6;

    /**
     * Five-button slot to command: slot 2 gives INDEX_LAYER (4), and redo and flip have no slot.
     */
    static final int[] FIVE_TO_SEVEN_TABLE = {INDEX_COLOR, INDEX_UNDO,
            INDEX_LAYER, INDEX_OPTION, INDEX_TOOL,};

    private int mMode = MODE_7;
    private int mFullWidth = 100;
    private int mFullHeight = 100;

    /**
     * Null until the first resize; height, updatePanel and overlay use it unchecked, so resize
     * must run first.
     */
    private Bitmap mView = null;

    private Bitmap mIconTool = null;
    private Bitmap mIconColor;
    private Bitmap mIconUndo;
    private Bitmap mIconRedo;
    private Bitmap mIconFlip;
    private Bitmap mIconLayer;
    private Bitmap mIconOption;
    private Bitmap mIconHilight;

    private boolean mLayerVisible = false;
    private boolean mColorVisible = false;
    private boolean mOptionVisible = false;
    private boolean mToolVisible = false;
    UILPPanel mPanel = new UILPPanel();

    public int mForeColor = 0xff000000;
    public int mBgColor = 0xffffffff;

    private UILP mParent;

    public UILPMenu(UILP parent) {
        mParent = parent;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    /**
     * Right edge of the laid-out rectangle; the landscape layouter places the color, option and
     * tool panels from here.
     */
    public int right() {
        return getLayoutRect().right;
    }

    /**
     * Taken from the bitmap, not the layout rectangle, so it is valid as soon as resize has run.
     */
    public int height() {
        return mView.getHeight();
    }

    public boolean layerVisible() {
        return mLayerVisible;
    }

    public boolean colorVisible() {
        return mColorVisible;
    }

    public boolean optionVisible() {
        return mOptionVisible;
    }

    public boolean toolVisible() {
        return mToolVisible;
    }

    public void closePanel() {
        mLayerVisible = false;
        mColorVisible = false;
        mOptionVisible = false;
        mToolVisible = false;
        updatePanel();
    }

    /**
     * Scales the given icon to the button icon size and redraws. A later size change rebuilds all
     * icons through setupButtomIcon, which puts the placeholder back, so the icon must be supplied
     * again after that.
     */
    public void updateToolIcon(Bitmap bmp) {
        if (mIconTool != null)
            mIconTool.recycle();
        mIconTool = UILP.fitHeight(bmp, fitM());
        updatePanel();
    }

    private NativeMangaView ndk() {
        return mParent.act().getNative();
    }

    public Rect getLayoutRect() {
        return mPanel.getLayoutRect();
    }

    public UILPPanel getLayoutPanel() {
        return mPanel;
    }

    /**
     * Integer division spreads the width over the slots: 1080 wide with 7 buttons gives 154, with
     * 2 pixels left over, and a height of 115 (154 * 0.75 truncated).
     */
    private int buttonWidthHorizontal() {
        return mFullWidth / getButtonNum();
    }

    private int buttonHeightHorizontal() {
        return (int) (buttonWidthHorizontal() * 0.75);
    }

    /**
     * The vertical case mirrors this: 1080 tall gives 154-pixel slots 115 wide.
     */
    private int buttonHeightVertical() {
        return mFullHeight / getButtonNum();
    }

    private int buttonWidthVertical() {
        return (int) (buttonHeightVertical() * 0.75);
    }

    private int buttonHeight() {
        if (isHorizontal())
            return buttonHeightHorizontal();
        return buttonHeightVertical();
    }

    /**
     * Icons are 80% of the button height: a height of 115 gives 92.
     */
    private int fitM() {
        return (int) (buttonHeight() * 0.8);
    }

    /**
     * Horizontal means taller than wide, so a portrait screen gets a horizontal bar; a square
     * counts as vertical.
     */
    boolean isHorizontal() {
        return mFullWidth < mFullHeight;
    }

    public void resize(int width, int height) {
        mFullWidth = width;
        mFullHeight = height;
        if (isHorizontal()) {
            resizeHorizontal();
        } else {
            resizeVertical();
        }
    }

    public void resizeHorizontal() {
        applyNewSize(mFullWidth, buttonHeightHorizontal());
    }

    /**
     * The early return stops repeated layout passes from reallocating the bitmap and icons;
     * initBitmap recycles the previous bitmap.
     */
    public void applyNewSize(int width, int height) {
        if (mView != null && mView.getWidth() == width && mView.getHeight() == height)
            return;
        mView = mPanel.initBitmap(width, height);
        setupButtomIcon();
        updatePanel();
    }

    public void resizeVertical() {
        applyNewSize(buttonWidthVertical(), mFullHeight);
    }

    /**
     * Every icon is m by m except the tool icon, which stays a 10x10 filled placeholder until
     * updateToolIcon replaces it.
     */
    public void setupButtomIcon() {
        LayerPaint act = mParent.act();
        int m = fitM();

        mIconColor = Bitmap.createBitmap(m, m, Bitmap.Config.ARGB_8888);
        UILP.highQualityStretch(act, R.drawable.bottom_color, mIconColor);
        mIconUndo = Bitmap.createBitmap(m, m, Bitmap.Config.ARGB_8888);
        UILP.highQualityStretch(act, R.drawable.bottom_undo, mIconUndo);
        mIconRedo = Bitmap.createBitmap(m, m, Bitmap.Config.ARGB_8888);
        UILP.highQualityStretch(act, R.drawable.bottom_redo, mIconRedo);
        mIconFlip = Bitmap.createBitmap(m, m, Bitmap.Config.ARGB_8888);
        UILP.highQualityStretch(act, R.drawable.bottom_flip, mIconFlip);
        mIconLayer = Bitmap.createBitmap(m, m, Bitmap.Config.ARGB_8888);
        UILP.highQualityStretch(act, R.drawable.bottom_layer, mIconLayer);
        mIconOption = Bitmap.createBitmap(m, m, Bitmap.Config.ARGB_8888);
        UILP.highQualityStretch(act, R.drawable.bottom_option, mIconOption);
        mIconTool = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        mIconTool.eraseColor(0xff00ff00);
        mIconHilight = Bitmap.createBitmap(m, m, Bitmap.Config.ARGB_8888);
        UILP.highQualityStretch(act, R.drawable.bottom_hilight, mIconHilight);
    }

    /**
     * Each slot is bw wide; the button background is inset 2 pixels on every side and painted in
     * the theme color.
     */
    private void updateHorizontalPanel(Paint paint, Canvas canvas, int count) {
        int bw = mFullWidth / count;
        int bh = mView.getHeight();
        for (int i = 0; i < count; i++) {
            int left = bw * i;
            Rect rect = new Rect(left + 2, 2, left + bw - 2, bh - 2);
            canvas.drawRect(rect, paint);

            // All icons share mIconColor's size, so it centres each one: slot 154 and icon 92 give
            // a left offset of 31.
            rect.left += buttonWidthHorizontal() / 2 - mIconColor.getWidth() / 2;
            rect.top += buttonHeightHorizontal() / 2 - mIconColor.getHeight() / 2;

            int cmdidx = buttonIndexToCommandIndex(i);
            if (cmdidx == INDEX_COLOR) {
                int ibmpSize = mIconColor.getWidth();
                // The fore/background swatch is 85% of the icon and raised by an eighth of its
                // size: icon 92 gives fSize 78, x offset 46 - 39 = 7 and y offset 7 - 9 = -2.
                int fSize = (int) (mIconColor.getWidth() * 0.85);
                int fgCenterX = rect.left + ibmpSize / 2 - fSize / 2;
                int fgCenterY = rect.top + ibmpSize / 2 - fSize / 2 - (int) (fSize / 8);

                canvas.drawBitmap(mIconColor, rect.left, rect.top, null);
                if (colorVisible())
                    canvas.drawBitmap(mIconHilight, rect.left, rect.top, null);
                UILP.drawForeBG(mForeColor, mBgColor, canvas, fgCenterX, fgCenterY, fSize);
            }
            if (cmdidx == INDEX_UNDO) {
                Paint p = new Paint();
                // When the native view reports nothing to undo, the icon is drawn at alpha 64 of
                // 255, so it looks disabled.
                if (!ndk().nCanUndo())
                    p.setAlpha(64);
                canvas.drawBitmap(mIconUndo, rect.left, rect.top, p);
            }
            if (cmdidx == INDEX_REDO) {
                Paint p = new Paint();
                if (!ndk().nCanRedo())
                    p.setAlpha(64);
                canvas.drawBitmap(mIconRedo, rect.left, rect.top, p);
            }
            if (cmdidx == INDEX_FLIP) {
                canvas.drawBitmap(mIconFlip, rect.left, rect.top, null);
                // The highlight overlay shows while the native view reports it is flipped.
                if (ndk().nFlipping())
                    canvas.drawBitmap(mIconHilight, rect.left, rect.top, null);
            }
            if (cmdidx == INDEX_LAYER) {
                canvas.drawBitmap(mIconLayer, rect.left, rect.top, null);
                if (layerVisible())
                    canvas.drawBitmap(mIconHilight, rect.left, rect.top, null);
            }
            if (cmdidx == INDEX_OPTION) {
                canvas.drawBitmap(mIconOption, rect.left, rect.top, null);
                if (optionVisible())
                    canvas.drawBitmap(mIconHilight, rect.left, rect.top, null);
            }
            if (cmdidx == INDEX_TOOL) {
                canvas.drawBitmap(mIconTool, rect.left, rect.top, null);
                if (toolVisible())
                    canvas.drawBitmap(mIconHilight, rect.left, rect.top, null);
            }
        }
    }

    /**
     * Mirrors the horizontal drawing, with slots stacked by height and as wide as the bitmap.
     */
    private void updateVerticalPanel(Paint paint, Canvas canvas, int count) {
        int bh = mView.getHeight() / count;
        int bw = mView.getWidth();
        for (int i = 0; i < count; i++) {
            int top = bh * i;
            Rect rect = new Rect(2, top + 2, bw - 2, top + bh - 2);
            canvas.drawRect(rect, paint);

            rect.left += buttonWidthVertical() / 2 - mIconColor.getWidth() / 2;
            rect.top += buttonHeightVertical() / 2 - mIconColor.getHeight() / 2;

            int cmdidx = buttonIndexToCommandIndex(i);
            if (cmdidx == INDEX_COLOR) {
                int ibmpSize = mIconColor.getWidth();
                int fSize = (int) (mIconColor.getWidth() * 0.85);
                int fgCenterX = rect.left + ibmpSize / 2 - fSize / 2;
                int fgCenterY = rect.top + ibmpSize / 2 - fSize / 2 - (int) (fSize / 8);

                canvas.drawBitmap(mIconColor, rect.left, rect.top, null);
                if (colorVisible())
                    canvas.drawBitmap(mIconHilight, rect.left, rect.top, null);
                UILP.drawForeBG(mForeColor, mBgColor, canvas, fgCenterX, fgCenterY, fSize);
            }
            if (cmdidx == INDEX_UNDO) {
                Paint p = new Paint();
                if (!ndk().nCanUndo())
                    p.setAlpha(64);
                canvas.drawBitmap(mIconUndo, rect.left, rect.top, p);
            }
            if (cmdidx == INDEX_REDO) {
                Paint p = new Paint();
                if (!ndk().nCanRedo())
                    p.setAlpha(64);
                canvas.drawBitmap(mIconRedo, rect.left, rect.top, p);
            }
            if (cmdidx == INDEX_FLIP) {
                canvas.drawBitmap(mIconFlip, rect.left, rect.top, null);
                if (ndk().nFlipping())
                    canvas.drawBitmap(mIconHilight, rect.left, rect.top, null);
            }
            if (cmdidx == INDEX_LAYER) {
                canvas.drawBitmap(mIconLayer, rect.left, rect.top, null);
                if (layerVisible())
                    canvas.drawBitmap(mIconHilight, rect.left, rect.top, null);
            }
            if (cmdidx == INDEX_OPTION) {
                canvas.drawBitmap(mIconOption, rect.left, rect.top, null);
                if (optionVisible())
                    canvas.drawBitmap(mIconHilight, rect.left, rect.top, null);
            }
            if (cmdidx == INDEX_TOOL) {
                canvas.drawBitmap(mIconTool, rect.left, rect.top, null);
                if (toolVisible())
                    canvas.drawBitmap(mIconHilight, rect.left, rect.top, null);
            }
        }
    }

    /**
     * Redraws everything from scratch, so it may be called after any flag, color or native-state
     * change.
     */
    public void updatePanel() {
        mView.eraseColor(BG_COLOR);
        Canvas canvas = new Canvas(mView);
        Paint paint = new Paint();
        paint.setColor(mParent.colorTheme());
        int count = getButtonNum();
        if (isHorizontal()) {
            updateHorizontalPanel(paint, canvas, count);
        } else {
            updateVerticalPanel(paint, canvas, count);
        }
    }

    private int getButtonNum() {
        if (mMode == MODE_7)
            return 7;
        return 5;
    }

    /**
     * Uses the layout rectangle's top-left, so the layouter must have placed the panel first.
     */
    public void overlay(Canvas canvas) {
        Rect rect = getLayoutRect();
        canvas.drawBitmap(mView, rect.left, rect.top, null);
    }

    /**
     * Only the horizontal (portrait) bar relayouts the layer UI, because there the layer panel's
     * height depends on which panels are open.
     */
    private void onOpenExtPanel() {
        if (isHorizontal()) {
            mParent.resizeLayerUI();
        }
        // Redraws so the buttons' highlights show the new panel state.
        updatePanel();
    }

    private void onTouchDownByIdx(int idx) {
        if (idx == INDEX_UNDO) {
            mParent.act().getNative().undo();
            updatePanel();
        }
        if (idx == INDEX_REDO) {
            mParent.act().getNative().redo();
            updatePanel();
        }
        if (idx == INDEX_FLIP) {
            mParent.act().getNative().nFlipView();
            updatePanel();
        }
        if (idx == INDEX_LAYER) {
            // XOR toggles the flag; the layer panel opens independently of the others.
            mLayerVisible ^= true;
            onOpenExtPanel();
        }
        if (idx == INDEX_COLOR) {
            // Clearing the other two first keeps at most one of color, option and tool open.
            mOptionVisible = false;
            mToolVisible = false;
            mColorVisible ^= true;
            onOpenExtPanel();
        }
        if (idx == INDEX_OPTION) {
            mColorVisible = false;
            mToolVisible = false;
            mOptionVisible ^= true;
            onOpenExtPanel();
        }
        if (idx == INDEX_TOOL) {
            mColorVisible = false;
            mOptionVisible = false;
            mToolVisible ^= true;
            onOpenExtPanel();
        }
    }

    /**
     * The position is divided by the slot size along the bar. Example: 1080 wide, slot 154, x 1079
     * gives 7, which is clamped to 6.
     */
    private int posToIndex(int x, int y) {
        int idx;
        if (isHorizontal()) {
            idx = x / buttonWidthHorizontal();
        } else {
            idx = y / buttonHeightVertical();
        }
        // the leftover pixels past the last button belong to the last button
        if (idx >= getButtonNum())
            idx = getButtonNum() - 1;
        return buttonIndexToCommandIndex(idx);
    }

    /**
     * In five-button mode idx must be 0 to 4, or the table lookup throws.
     */
    private int buttonIndexToCommandIndex(int idx) {
        if (mMode == MODE_7)
            return idx;
        return FIVE_TO_SEVEN_TABLE[idx];
    }

    public void onTouchDown(int x, int y) {
        onTouchDownByIdx(posToIndex(x, y));
    }

    /**
     * Commands fire on touch down, so release needs no handling.
     */
    public void onTouchUp(int x, int y) {}
}
