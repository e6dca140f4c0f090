/*
 * Draws a floating toolbar over a view and turns touches on it into tool settings on the
 * NativeMangaView. The toolbar is a strip of square slots whose layout depends on the native
 * floatingToolbarMode: brush, bucket, select or gradient. initImages builds every bitmap once, and
 * the update*Image methods repaint the strips and pulldown popups whenever a chosen index or
 * highlighted row changes. During a gesture, onTouchDown picks the slot and opens a popup, overlay
 * draws the popup and records mPopupRect, onTouchMove maps the finger to a row in mSubIndex, and
 * onTouchUp pushes that row to the native side and closes the popup. Slot 0 drags the strip, and
 * forceToolPos keeps it inside the size given by resize.
 */
package org.talvavan.www.layerpaint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

/**
 * The update*Image methods and overlay all draw bitmaps that initImages creates, so initImages
 * must run before any draw or touch call.
 */
public class FloatingOverlayToolbar {
// -------------------- static --------------------
    final static int FLOAT_NONE = 0;
    final static int FLOAT_BRUSH = 1;
    final static int FLOAT_BUCKET = 2;
    final static int FLOAT_SELECT = 3;
    final static int FLOAT_GRAD = 4;
    /**
     * Every image loader here uses this to draw a decoded resource into a destination bitmap that
     * is already sized in multiples of mToolH.
     */
    public static void highQualityStretch(Bitmap src, Bitmap dst) {
        FloatingOverlay.highQualityStretch(src, dst);
    }

// -------------------- Brush panel --------------------
    final static int BRUSH_HANDLE = 0;
    // subindex 0-3
    final static int BRUSH_SNAP   = 1;
    /**
     * This slot has no popup. Tapping it enters snap-setting mode, but only while the native snap
     * mode is SNAP_PARA or SNAP_RADIAL.
     */
    final static int BRUSH_SNAPSETTING = 2;
    // subindex 0-1
    final static int BRUSH_AA     = 3;
    // subindex 0-5
    final static int BRUSH_CORRECT= 4;
// -------------------- Bucket panel --------------------
    final static int BUCKET_HANDLE = 0;
    /**
     * Bucket AA shares the mToolAA popup, the mToolAAIcon list and the mAADown flag with the brush
     * strip. overlay picks the column from the current mode.
     */
    final static int BUCKET_AA     = 1;
    // subindex 0-2
    final static int BUCKET_EXTEND= 2;
// -------------------- Select panel --------------------
    final static int SELECT_HANDLE    = 0;
    /**
     * The edit icon spans two slots (mToolH*2 wide), so a touch on either SELECT_EDIT or
     * SELECT_EDIT2 opens the same edit popup.
     */
    final static int SELECT_MODE      = 1;   // subindex 0-1 RECT LASSO
    final static int SELECT_CLEAR     = 2;
    final static int SELECT_EDIT      = 3;   // 2 BUTTON 0-3 CUT COPY PASTE TRANSFORM
    final static int SELECT_EDIT2     = 4;
// -------------------- Grad panel --------------------
    final static int GRAD_HANDLE      = 0;
    /**
     * The gradient strip is mToolH*3 wide: the handle, then mode, then fill.
     */
    final static int GRAD_MODE        = 1;   // subindex 0-1 LINEAR CIRCULAR
    // subindex 0-1 PRIMARYBG PRIMARY
    final static int GRAD_FILL        = 2;

// -------------------- visual parameter --------------------
    private int mWidth    = 32;
    /**
     * mWidth and mHeight hold the view size; they stay at 32 until resize is called. forceToolPos
     * clamps the strip against them, and overlay compares mToolY with mHeight/2 to decide whether
     * popups open above or below.
     */
    private int mHeight   = 32;
    /**
     * The constructor replaces this default, and every slot, row and bitmap size is a multiple of
     * it.
     */
    private int mToolH    = 50;
    /**
     * This is the top-left corner of the strip in view pixels. Drag, restoreXY and forceToolPos
     * change it, and getX and getY read it.
     */
    public  int mToolX    = 4;
    public  int mToolY    = 4;
    /**
     * These hold the offset of the finger from the strip corner at touch-down, so a drag keeps the
     * grabbed point under the finger instead of snapping the corner to it.
     */
    private int mTouchOfsX = 0;
    private int mTouchOfsY = 0;
    /**
     * A value of -1 means no popup row is highlighted. Otherwise it is the row under the finger in
     * the open popup. Every popup repaint and onTouchUp reads this one shared value.
     */
    private int mSubIndex = -1;
    /**
     * This is true while the user is placing a snap guide. overlay then dims the view, and
     * onTouchMove consumes moves for the guide.
     */
    private boolean mSnapSetting = false;
    /**
     * This marks the gesture that started snap setting. The up of that same tap clears only this
     * flag, so the guide moves on later gestures and the next up after that ends the mode.
     */
    private boolean mSnapSettingFirst = false;
    /**
     * This is the guide's start point, set by handleSnapSetting. mSnapSettingX2 and mSnapSettingY2
     * hold the current end, which onTouchMove updates and overlay draws.
     */
    private float  mSnapSettingX;
    private float  mSnapSettingY;
    private float  mSnapSettingX2;
    private float  mSnapSettingY2;

    /**
     * These values are compared with getSnapMode. They also index mToolSnapIcon and are the popup
     * row numbers that onTouchUp passes straight to setSnapMode, so the order of the four snap
     * icons must match them.
     */
    final static int SNAP_NONE = 0;
    final static int SNAP_PARA = 1;
    final static int SNAP_XY   = 2;
    final static int SNAP_RADIAL = 3;

    /**
     * These are local mirrors of settings pushed to the native side, used only to choose which
     * icon each strip slot shows. They start at 0 whatever the native state is.
     */
    private int mBrushSnapIndex = 0;
    private int mBrushAAIndex   = 0;
    private int mBrushCorrectionIndex = 0;
    private int mBucketAAIndex  = 0;
    private int mGradModeIndex   = 0;
    private int mGradFillIndex   = 0;
    private int mSelectModeIndex = 0;
    private int mBucketExtendIndex = 0;
// mode
    private Rect mPopupRect = null;
    /**
     * overlay sets mPopupRect for each open popup it draws, and onTouchMove reads it to find the
     * row. The rect is reused, so the last popup drawn wins, and a popup must be drawn once before
     * moves can highlight it. mOkRect and mCancelRect are set only while a selection transform is
     * shown.
     */
    private Rect mOkRect = null;
    private Rect mCancelRect = null;
    /**
     * This is true when the current touch landed on the strip or on the OK/Cancel buttons, and
     * isTouching reports it.
     */
    private boolean mTouching = false;
    private boolean mDragging = false;
    /**
     * A select-clear on touch-down sets this, which defers onUpdateView until onTouchUp.
     */
    private boolean mUpdateViewOnUp = false;
    /**
     * Each *Down flag means a popup is open. It is set in onTouchDown when the matching slot is
     * hit and cleared in onTouchUp.
     */
    private boolean mSnapDown = false;
    private boolean mAADown = false;
    private boolean mCorrectionDown = false;
    private boolean mExtendDown = false;
    private boolean mSelectModeDown = false;
    private boolean mSelectEditDown = false;
    private boolean mGradModeDown = false;
    private boolean mGradFillDown = false;
// image
    private Bitmap mToolOk = null;
    /**
     * Popup rows are drawn on mToolPulldownBG and mToolPulldownHilight, which are one slot wide,
     * or on the "2" variants, which are two slots wide and used by the select edit popup and the
     * transform OK/Cancel buttons.
     */
    private Bitmap mToolCancel = null;
    private Bitmap mToolPulldownBG = null;
    private Bitmap mToolPulldownBG2 = null;
    private Bitmap mToolPulldownHilight = null;
    private Bitmap mToolPulldownHilight2 = null;
    private Bitmap mToolBrush = null;
    private Bitmap mToolBrushPanel = null;
    private Bitmap mToolSnap = null;
    /**
     * Each icon list is indexed by popup row. The chosen entry is also drawn onto the strip slot.
     */
    private ArrayList<Bitmap> mToolSnapIcon = null;
    private Bitmap mToolSnapButton = null;
    private Bitmap mToolAA = null;
    private ArrayList<Bitmap> mToolAAIcon = null;
    private Bitmap mToolCorrection = null;
    private ArrayList<Bitmap> mToolCorrectionIcon = null;
    private Bitmap mToolBucket = null;
    private Bitmap mToolBucketPanel = null;
    private Bitmap mToolExtend = null;
    private ArrayList<Bitmap> mToolExtendIcon = null;
    private Bitmap mToolSelect = null;
    private Bitmap mToolSelectPanel = null;
    private Bitmap mToolSelectMode = null;
    private ArrayList<Bitmap> mToolSelectModeIcon = null;
    private Bitmap mToolSelectClear = null;
    private Bitmap mToolSelectEdit = null;
    private ArrayList<Bitmap> mToolSelectEditIcon = null;
    private Bitmap mToolGrad = null;
    private Bitmap mToolGradPanel = null;
    private Bitmap mToolGradMode = null;
    private ArrayList<Bitmap> mToolGradModeIcon = null;
    private Bitmap mToolGradFill = null;
    private ArrayList<Bitmap> mToolGradFillIcon = null;
// global objects
    private LayerPaint   mAct = null;
    /**
     * mAct is used only for getResources. mNative holds all tool state and receives every setting
     * change.
     */
    private NativeMangaView mNative = null;
    /**
     * toolH is the pixel size of one slot and of one popup row.
     */
    public FloatingOverlayToolbar(LayerPaint act, NativeMangaView nat, int toolH) {
        // Only the hit rects are allocated here. No bitmap exists until initImages runs.
        mAct = act;
        mNative = nat;
        mToolH = toolH;
        mPopupRect = new Rect();
        mOkRect = new Rect();
        mCancelRect = new Rect();
    }

    /**
     * This decodes resource id and draws it into a new ww×hh ARGB_8888 bitmap. The decoded source
     * is not kept.
     */
    private Bitmap floatResource(int id, int ww, int hh) {
        Bitmap b = Bitmap.createBitmap(ww, hh, Bitmap.Config.ARGB_8888);
        Bitmap rsrc = BitmapFactory.decodeResource(mAct.getResources(), id);
        highQualityStretch(rsrc, b);
        return b;
    }

    // only once
    public void initBrushImage() {
        // mToolBrush is the composite that overlay draws. mToolBrushPanel keeps the static
        // five-slot background that updateBrushImage starts from on each repaint.
        mToolBrush = Bitmap.createBitmap(mToolH*5, mToolH, Bitmap.Config.ARGB_8888);
        mToolBrushPanel = Bitmap.createBitmap(mToolH*5, mToolH, Bitmap.Config.ARGB_8888);
        Bitmap rsrc = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_brush);
        highQualityStretch(rsrc, mToolBrushPanel);

        // Each popup bitmap is one slot wide with one row per option: four rows here, in
        // SNAP_NONE..SNAP_RADIAL order.
        mToolSnap = Bitmap.createBitmap(mToolH, mToolH*4, Bitmap.Config.ARGB_8888);
        mToolSnapIcon = new ArrayList<>();
        mToolSnapIcon.add( floatResource(R.drawable.snap_off, mToolH, mToolH) );
        mToolSnapIcon.add( floatResource(R.drawable.snap_para, mToolH, mToolH) );
        mToolSnapIcon.add( floatResource(R.drawable.snap_grid, mToolH, mToolH) );
        mToolSnapIcon.add( floatResource(R.drawable.snap_radial, mToolH, mToolH) );
        mToolSnapButton = floatResource(R.drawable.snap_button, mToolH, mToolH);

        // Row 0 is the "on" icon and row 1 the "off" icon, matching onTouchUp, where row 0 calls
        // setBrushAA(true).
        mToolAA = Bitmap.createBitmap(mToolH, mToolH*2, Bitmap.Config.ARGB_8888);
        mToolAAIcon = new ArrayList<>();
        mToolAAIcon.add( floatResource(R.drawable.aa_on, mToolH, mToolH) );
        mToolAAIcon.add( floatResource(R.drawable.aa_off, mToolH, mToolH) );

        // There are six correction rows. onTouchUp sends row*5 to the native side, so the rows
        // stand for 0, 5, 10, 15, 20 and 25.
        mToolCorrection = Bitmap.createBitmap(mToolH, mToolH*6, Bitmap.Config.ARGB_8888);
        mToolCorrectionIcon = new ArrayList<>();
        mToolCorrectionIcon.add( floatResource(R.drawable.snap_correction, mToolH, mToolH) );
        mToolCorrectionIcon.add( floatResource(R.drawable.snap_correction1, mToolH, mToolH) );
        mToolCorrectionIcon.add( floatResource(R.drawable.snap_correction2, mToolH, mToolH) );
        mToolCorrectionIcon.add( floatResource(R.drawable.snap_correction3, mToolH, mToolH) );
        mToolCorrectionIcon.add( floatResource(R.drawable.snap_correction4, mToolH, mToolH) );
        mToolCorrectionIcon.add( floatResource(R.drawable.snap_correction5, mToolH, mToolH) );
        // update using static images
        updateBrushImage();
    }

    /**
     * This composes the strip from the panel plus the current snap, snap-button, AA and correction
     * icons at column*mToolH. It then repaints all three popups, overlaying the highlight on row
     * mSubIndex. The snap button is drawn at alpha 32 under SNAP_NONE and SNAP_XY, because a tap
     * on it starts nothing in those modes.
     */
    public void updateBrushImage() {
        Paint p = new Paint();
        Paint px = new Paint();
        if (mBrushSnapIndex == SNAP_NONE) {
            px.setAlpha(32);
        }
        if (mBrushSnapIndex == SNAP_XY) {
            px.setAlpha(32);
        }
        // The strip is cleared to transparent before compositing, so the old icons never show
        // through the panel's transparent areas.
        mToolBrush.eraseColor(0);
        Canvas c = new Canvas(mToolBrush);
        c.drawBitmap(mToolBrushPanel, 0, 0, null);
        c.drawBitmap(mToolSnapIcon.get(mBrushSnapIndex), mToolH*BRUSH_SNAP, 0, null);
        c.drawBitmap(mToolSnapButton, mToolH*BRUSH_SNAPSETTING, 0, px);
        c.drawBitmap(mToolAAIcon.get(mBrushAAIndex), mToolH*BRUSH_AA, 0, null);
        c.drawBitmap(mToolCorrectionIcon.get(mBrushCorrectionIndex), mToolH*BRUSH_CORRECT, 0, null);

        c = new Canvas(mToolSnap);
        for (int i = 0; i < 4; i++) {
            c.drawBitmap(mToolPulldownBG, 0, mToolH*i, p);
            c.drawBitmap(mToolSnapIcon.get(i), 0, mToolH*i, p);
            if (mSubIndex == i) {
                c.drawBitmap(mToolPulldownHilight, 0, mToolH*i, p);
            }
        }

        c = new Canvas(mToolAA);
        for (int i = 0; i < 2; i++) {
            c.drawBitmap(mToolPulldownBG, 0, mToolH*i, p);
            c.drawBitmap(mToolAAIcon.get(i), 0, mToolH*i, p);
            if (mSubIndex == i) {
                c.drawBitmap(mToolPulldownHilight, 0, mToolH*i, p);
            }
        }

        c = new Canvas(mToolCorrection);
        for (int i = 0; i < 6; i++) {
            c.drawBitmap(mToolPulldownBG, 0, mToolH*i, p);
            c.drawBitmap(mToolCorrectionIcon.get(i), 0, mToolH*i, p);
            if (mSubIndex == i) {
                c.drawBitmap(mToolPulldownHilight, 0, mToolH*i, p);
            }
        }
    }

    /**
     * The bucket strip is three slots wide. updateBucketImage draws mToolAAIcon from the brush
     * setup, so initBrushImage must run before this.
     */
    private void initBucketImage() {
        mToolBucket = Bitmap.createBitmap(mToolH*3, mToolH, Bitmap.Config.ARGB_8888);
        mToolBucketPanel = Bitmap.createBitmap(mToolH*3, mToolH, Bitmap.Config.ARGB_8888);
        Bitmap rsrc = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_bucket);
        highQualityStretch(rsrc, mToolBucketPanel);

        mToolExtend = Bitmap.createBitmap(mToolH, mToolH*3, Bitmap.Config.ARGB_8888);
        mToolExtendIcon = new ArrayList<>();
        mToolExtendIcon  .add (floatResource(R.drawable.bucket_extend0, mToolH, mToolH));
        mToolExtendIcon  .add (floatResource(R.drawable.bucket_extend1, mToolH, mToolH));
        mToolExtendIcon  .add (floatResource(R.drawable.bucket_extend2, mToolH, mToolH));
        updateBucketImage();
    }

    private void updateBucketImage() {
        Paint p = new Paint();
        mToolBucket.eraseColor(0);
        // The extend popup is filled with an opaque colour before its three rows are drawn over
        // it.
        mToolExtend.eraseColor(0xff0000ff);
        Canvas c = new Canvas(mToolBucket);
        c.drawBitmap(mToolBucketPanel, 0, 0, null);
        c.drawBitmap(mToolAAIcon    .get(mBucketAAIndex), mToolH*BUCKET_AA, 0, null);
        c.drawBitmap(mToolExtendIcon.get(mBucketExtendIndex), mToolH*BUCKET_EXTEND, 0, null);

        c = new Canvas(mToolExtend);
        for (int i = 0; i < 3; i++) {
            c.drawBitmap(mToolPulldownBG, 0, mToolH*i, p);
            c.drawBitmap(mToolExtendIcon.get(i), 0, mToolH*i, p);
            if (mSubIndex == i) {
                c.drawBitmap(mToolPulldownHilight, 0, mToolH*i, p);
            }
        }
    }

    /**
     * The select strip is five slots wide. The edit popup is two slots wide with four rows. The
     * edit icon list holds five entries: rows 0–3 for the popup, and entry 4 for the two-slot icon
     * on the strip.
     */
    private void initSelectImage() {
        mToolSelect = Bitmap.createBitmap(mToolH*5, mToolH, Bitmap.Config.ARGB_8888);
        mToolSelectPanel = Bitmap.createBitmap(mToolH*5, mToolH, Bitmap.Config.ARGB_8888);
        Bitmap rsrc = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_select);
        highQualityStretch(rsrc, mToolSelectPanel);

        mToolSelectMode = Bitmap.createBitmap(mToolH, mToolH*2, Bitmap.Config.ARGB_8888);
        mToolSelectModeIcon = new ArrayList<>();
        mToolSelectModeIcon.add( floatResource(R.drawable.select_rect, mToolH, mToolH) );
        mToolSelectModeIcon.add( floatResource(R.drawable.select_lasso, mToolH, mToolH) );
        mToolSelectClear = floatResource(R.drawable.select_clear, mToolH, mToolH);

        // Popup rows follow the order cut, copy, paste, transform, which matches the row numbers
        // that onTouchUp dispatches.
        mToolSelectEdit = Bitmap.createBitmap(mToolH*2, mToolH*4, Bitmap.Config.ARGB_8888);
        mToolSelectEditIcon = new ArrayList<>();
        mToolSelectEditIcon.add( floatResource(R.drawable.select_edit_cut, mToolH*2, mToolH) );
        mToolSelectEditIcon.add( floatResource(R.drawable.select_edit_copy, mToolH*2, mToolH) );
        mToolSelectEditIcon.add( floatResource(R.drawable.select_edit_paste, mToolH*2, mToolH) );
        mToolSelectEditIcon.add( floatResource(R.drawable.select_edit_transform, mToolH*2, mToolH) );
        mToolSelectEditIcon.add( floatResource(R.drawable.select_edit_edit, mToolH*2, mToolH) );
        // update using static images
        updateSelectImage();
    }

    /**
     * The clear button is drawn at alpha 32 when no selection exists. Each edit row is drawn at
     * alpha 48 when selectCutCopyPasteEnabled(i) is false. Because these states are read from
     * mNative on every call, the method is called again after native changes.
     */
    private void updateSelectImage() {
        Paint p = new Paint();
        Paint px = new Paint();
        if (mNative.selectExists() == false) {
            px.setAlpha(32);
        }
        mToolSelect.eraseColor(0);
        Canvas c = new Canvas(mToolSelect);
        c.drawBitmap(mToolSelectPanel, 0, 0, null);
        c.drawBitmap(mToolSelectModeIcon.get(mSelectModeIndex), mToolH*SELECT_MODE, 0, null);
        c.drawBitmap(mToolSelectClear, mToolH*SELECT_CLEAR, 0, px);
        c.drawBitmap(mToolSelectEditIcon.get(4), mToolH*SELECT_EDIT, 0, null);

        c = new Canvas(mToolSelectMode);
        for (int i = 0; i < 2; i++) {
            c.drawBitmap(mToolPulldownBG, 0, mToolH*i, p);
            c.drawBitmap(mToolSelectModeIcon.get(i), 0, mToolH*i, p);
            if (mSubIndex == i) {
                c.drawBitmap(mToolPulldownHilight, 0, mToolH*i, p);
            }
        }
        c = new Canvas(mToolSelectEdit);
        for (int i = 0; i < 4; i++) {
            c.drawBitmap(mToolPulldownBG2, 0, mToolH*i, p);
            // Alpha is reset before the enabled check, so a dimmed previous row does not carry its
            // alpha into this one.
            p.setAlpha(0xff);
            if (mNative.selectCutCopyPasteEnabled(i) == false) {
                p.setAlpha(48);
            }
            c.drawBitmap(mToolSelectEditIcon.get(i), 0, mToolH*i, p);
            // Alpha is reset again so the next row's background is drawn opaque with the shared
            // paint.
            p.setAlpha(0xff);
            if (mSubIndex == i) {
                c.drawBitmap(mToolPulldownHilight2, 0, mToolH*i, null);
            }
        }
    }

    /**
     * The gradient strip is three slots wide. Mode rows 0 and 1 and fill rows 0 and 1 are the
     * values onTouchUp passes to setGradMode and setGradFill.
     */
    private void initGradImage() {
        mToolGrad = Bitmap.createBitmap(mToolH*3, mToolH, Bitmap.Config.ARGB_8888);
        mToolGradPanel = Bitmap.createBitmap(mToolH*3, mToolH, Bitmap.Config.ARGB_8888);
        Bitmap rsrc = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_grad);
        highQualityStretch(rsrc, mToolGradPanel);

        mToolGradMode = Bitmap.createBitmap(mToolH, mToolH*2, Bitmap.Config.ARGB_8888);
        mToolGradModeIcon = new ArrayList<>();
        mToolGradModeIcon.add( floatResource(R.drawable.grad_linear, mToolH, mToolH) );
        mToolGradModeIcon.add( floatResource(R.drawable.grad_circular, mToolH, mToolH) );

        mToolGradFill = Bitmap.createBitmap(mToolH, mToolH*2, Bitmap.Config.ARGB_8888);
        mToolGradFillIcon = new ArrayList<>();
        mToolGradFillIcon.add( floatResource(R.drawable.grad_forebg, mToolH, mToolH) );
        mToolGradFillIcon.add( floatResource(R.drawable.grad_fore, mToolH, mToolH) );
        // update using static images
        updateGradImage();
    }

    /**
     * This has the same compose-then-repaint pattern as updateBrushImage: the mode and fill icons
     * go at their columns, then both two-row popups are repainted with the mSubIndex highlight.
     */
    private void updateGradImage() {
        Paint p = new Paint();
        mToolGrad.eraseColor(0);
        Canvas c = new Canvas(mToolGrad);
        c.drawBitmap(mToolGradPanel, 0, 0, null);
        c.drawBitmap(mToolGradModeIcon.get(mGradModeIndex), mToolH*GRAD_MODE, 0, null);
        c.drawBitmap(mToolGradFillIcon.get(mGradFillIndex), mToolH*GRAD_FILL, 0, null);

        c = new Canvas(mToolGradMode);
        for (int i = 0; i < 2; i++) {
            c.drawBitmap(mToolPulldownBG, 0, mToolH*i, p);
            c.drawBitmap(mToolGradModeIcon.get(i), 0, mToolH*i, p);
            if (mSubIndex == i) {
                c.drawBitmap(mToolPulldownHilight, 0, mToolH*i, p);
            }
        }

        c = new Canvas(mToolGradFill);
        for (int i = 0; i < 2; i++) {
            c.drawBitmap(mToolPulldownBG, 0, mToolH*i, p);
            c.drawBitmap(mToolGradFillIcon.get(i), 0, mToolH*i, p);
            if (mSubIndex == i) {
                c.drawBitmap(mToolPulldownHilight, 0, mToolH*i, p);
            }
        }
    }

    /**
     * This builds the shared assets: OK and Cancel are two slots wide, and the pulldown
     * backgrounds and highlights are one or two slots wide. Every update*Image method draws these,
     * so this must run before any of them.
     */
    public void initEtcImage() {
        mToolOk = Bitmap.createBitmap(mToolH*2, mToolH, Bitmap.Config.ARGB_8888);
        Bitmap rsrc = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_ok);
        highQualityStretch(rsrc, mToolOk);

        mToolCancel = Bitmap.createBitmap(mToolH*2, mToolH, Bitmap.Config.ARGB_8888);
        rsrc = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_cancel);
        highQualityStretch(rsrc, mToolCancel);

        mToolPulldownBG = Bitmap.createBitmap(mToolH, mToolH, Bitmap.Config.ARGB_8888);
        rsrc = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.pd_bg);
        highQualityStretch(rsrc, mToolPulldownBG);

        mToolPulldownBG2 = Bitmap.createBitmap(mToolH*2, mToolH, Bitmap.Config.ARGB_8888);
        rsrc = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.pd_bg2);
        highQualityStretch(rsrc, mToolPulldownBG2);

        mToolPulldownHilight = Bitmap.createBitmap(mToolH, mToolH, Bitmap.Config.ARGB_8888);
        rsrc = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.pd_hilight);
        highQualityStretch(rsrc, mToolPulldownHilight);

        mToolPulldownHilight2 = Bitmap.createBitmap(mToolH*2, mToolH, Bitmap.Config.ARGB_8888);
        rsrc = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.pd_hilight2);
        highQualityStretch(rsrc, mToolPulldownHilight2);
    }

    /**
     * The order matters. initEtcImage supplies the pulldown assets that every update call draws,
     * and initBrushImage creates mToolAAIcon, which updateBucketImage uses.
     */
    public void initImages() {
        initEtcImage();
        initBrushImage();
        initBucketImage();
        initSelectImage();
        initGradImage();
    }

// -------------------- end --------------------
    private Bitmap toolBitmap() {
        // Any mode other than bucket, select or gradient, including FLOAT_NONE, falls back to the
        // brush strip, so hit-testing and clamping always have a size.
        final int floatMode = mNative.floatingToolbarMode();
        Bitmap r = mToolBrush;
        if (floatMode == FLOAT_BUCKET) r = mToolBucket;
        if (floatMode == FLOAT_SELECT) r = mToolSelect;
        if (floatMode == FLOAT_GRAD) r = mToolGrad;
        return r;
    }

    /**
     * This returns the slot column under (x, y), or -1 outside the current strip. For example,
     * with mToolX=4 and mToolH=50, x=160 gives (160-4)/50 = 3, which is BRUSH_AA on the brush
     * strip.
     */
    private int insideIndex(float x, float y) {
        Bitmap bm = toolBitmap();

        if (x < mToolX) return -1;
        if (y < mToolY) return -1;
        if (mToolX + bm.getWidth() < x) return -1;
        if (mToolY + bm.getHeight() < y) return -1;
        return (int)((x-mToolX)/mToolH);
    }

    /**
     * The right and bottom edges are clamped first, then the left and top. For example, a 250-wide
     * strip in a 200-wide view first gets mToolX=-50, then 0, so the left edge wins when the strip
     * does not fit.
     */
    private void forceToolPos() {
        Bitmap bm = toolBitmap();

        if (mToolX + bm.getWidth() > mWidth) {
            mToolX = mWidth - bm.getWidth();
        }
        if (mToolY + bm.getHeight() > mHeight) {
            mToolY = mHeight - bm.getHeight();
        }
        if (mToolX < 0) {
            mToolX = 0;
        }
        if (mToolY < 0) {
            mToolY = 0;
        }
    }

    /**
     * This uses the brush strip width whatever the current mode is.
     */
    int getCenterPos() {
        return mToolX + mToolBrush.getWidth()/2;
    }
    /**
     * This is true only when the native floating toolbar mode is FLOAT_NONE.
     */
    public boolean isFloatNone()
    {
        final int floatMode = mNative.floatingToolbarMode();
        if (floatMode == FLOAT_NONE) {
            return true;
        }
        return false;
    }

    /**
     * This draws the current strip, then each open popup, the transform OK/Cancel pair and the
     * snap-setting shade, in that order. It also records the rects that touch handling reads, so
     * it must run before touches can hit popups or buttons.
     */
    public void overlay(Canvas gl) {
        final int floatMode = mNative.floatingToolbarMode();
        // keep the toolbar inside the view
        forceToolPos();

        if (floatMode == FLOAT_BRUSH) {
            gl.drawBitmap(mToolBrush, mToolX, mToolY, null);
        }
        if (floatMode == FLOAT_BUCKET) {
            gl.drawBitmap(mToolBucket, mToolX, mToolY, null);
        }
        if (floatMode == FLOAT_SELECT) {
            gl.drawBitmap(mToolSelect, mToolX, mToolY, null);
        }
        if (floatMode == FLOAT_GRAD) {
            gl.drawBitmap(mToolGrad, mToolX, mToolY, null);
        }
        // A popup opens above the strip unless the strip sits in the top half of the view. For
        // example, with mHeight=800, mToolY=100 and mToolH=50, the popup's top is at 150, just
        // below the strip.
        if (mSnapDown) {
            Bitmap popup = mToolSnap;
            int px = mToolX+mToolH*BRUSH_SNAP;
            int py = mToolY-popup.getHeight();
            if (mToolY < mHeight/2) {
                py = mToolY+mToolH;
            }
            gl.drawBitmap(popup, px, py, null);
            mPopupRect.set(px, py, px+popup.getWidth(), py+popup.getHeight());
        }

        if (mAADown) {
            // The AA popup column follows the mode: slot 1 on the bucket strip, slot 3 on the
            // brush strip.
            final int ix = floatMode == FLOAT_BUCKET ? BUCKET_AA : BRUSH_AA;
            Bitmap popup = mToolAA;
            int px = mToolX+mToolH*ix;
            int py = mToolY-popup.getHeight();
            if (mToolY < mHeight/2) {
                py = mToolY+mToolH;
            }
            gl.drawBitmap(popup, px, py, null);
            mPopupRect.set(px, py, px+popup.getWidth(), py+popup.getHeight());
        }

        if (mCorrectionDown) {
            Bitmap popup = mToolCorrection;
            int px = mToolX+mToolH*BRUSH_CORRECT;
            int py = mToolY-popup.getHeight();
            if (mToolY < mHeight/2) {
                py = mToolY+mToolH;
            }
            gl.drawBitmap(popup, px, py, null);
            mPopupRect.set(px, py, px+popup.getWidth(), py+popup.getHeight());
        }

        if (mExtendDown) {
            Bitmap popup = mToolExtend;
            int px = mToolX+mToolH*BUCKET_EXTEND;
            int py = mToolY-popup.getHeight();
            if (mToolY < mHeight/2) {
                py = mToolY+mToolH;
            }
            gl.drawBitmap(popup, px, py, null);
            mPopupRect.set(px, py, px+popup.getWidth(), py+popup.getHeight());
        }
        if (mSelectModeDown) {
            Bitmap popup = mToolSelectMode;
            int px = mToolX+mToolH*SELECT_MODE;
            int py = mToolY-popup.getHeight();
            if (mToolY < mHeight/2) {
                py = mToolY+mToolH;
            }
            gl.drawBitmap(popup, px, py, null);
            mPopupRect.set(px, py, px+popup.getWidth(), py+popup.getHeight());
        }
        if (mSelectEditDown) {
            Bitmap popup = mToolSelectEdit;
            int px = mToolX+mToolH*SELECT_EDIT;
            int py = mToolY-popup.getHeight();
            if (mToolY < mHeight/2) {
                py = mToolY+mToolH;
            }
            gl.drawBitmap(popup, px, py, null);
            mPopupRect.set(px, py, px+popup.getWidth(), py+popup.getHeight());
        }
        // While a selection transform is active, OK and Cancel are stacked as two rows at the edit
        // column. When opening upward, the top is mToolY minus twice the OK height (one mToolH
        // each).
        if (mNative.selectTransforming()) {
            int px = mToolX+mToolH*SELECT_EDIT;
            int py = mToolY-mToolOk.getHeight()*2;
            if (mToolY < mHeight/2) {
                py = mToolY+mToolH;
            }
            gl.drawBitmap(mToolPulldownBG2, px, py, null);
            gl.drawBitmap(mToolOk, px, py, null);
            mOkRect.set(px, py, px+mToolOk.getWidth(), py+mToolOk.getHeight());

            // cancel button sits right below the ok button
            py = py+mToolH;
            gl.drawBitmap(mToolPulldownBG2, px, py, null);
            gl.drawBitmap(mToolCancel, px, py, null);
            mCancelRect.set(px, py, px+mToolCancel.getWidth(), py+mToolCancel.getHeight());
        }
        if (mGradModeDown) {
            Bitmap popup = mToolGradMode;
            int px = mToolX+mToolH*GRAD_MODE;
            int py = mToolY-popup.getHeight();
            if (mToolY < mHeight/2) {
                py = mToolY+mToolH;
            }
            gl.drawBitmap(popup, px, py, null);
            mPopupRect.set(px, py, px+popup.getWidth(), py+popup.getHeight());
        }
        if (mGradFillDown) {
            Bitmap popup = mToolGradFill;
            int px = mToolX+mToolH*GRAD_FILL;
            int py = mToolY-popup.getHeight();
            if (mToolY < mHeight/2) {
                py = mToolY+mToolH;
            }
            gl.drawBitmap(popup, px, py, null);
            mPopupRect.set(px, py, px+popup.getWidth(), py+popup.getHeight());
        }
        // This shades the whole view with black at alpha 64. Under SNAP_PARA it draws a red
        // 5-pixel line from the guide start to its current end; under SNAP_RADIAL it draws a red
        // dot of radius 10 at the current end.
        if (mSnapSetting) {
            Rect rc = new Rect();
            rc.set(0,0,mWidth,mHeight);
            Paint p = new Paint();
            p.setColor(0xff000000);
            p.setAlpha(64);
            gl.drawRect(rc, p);
            int snapMode = mNative.getSnapMode();
            if (snapMode == SNAP_PARA) {
                p.setColor(0xffff0000);
                p.setStrokeWidth(5.0f);
                gl.drawLine(mSnapSettingX, mSnapSettingY, mSnapSettingX2, mSnapSettingY2, p);
            }
            if (snapMode == SNAP_RADIAL) {
                p.setColor(0xffff0000);
                gl.drawCircle(mSnapSettingX2, mSnapSettingY2, 10.0f, p);
            }
        }
    }

    /**
     * The strip is re-clamped immediately, so a shrinking view cannot leave it off-screen.
     */
    public void resize(int w, int h) {
        mWidth = w;
        mHeight = h;
        forceToolPos();
    }

    public boolean isSnapSetting() {
        return mSnapSetting;
    }

    /**
     * This resets both guide ends to the touch point. onTouchMove then moves only the end, so a
     * parallel guide runs from this point to the finger.
     */
    public void handleSnapSetting(float x, float y) {
        mSnapSettingX = x;
        mSnapSettingY = y;
        mSnapSettingX2 = x;
        mSnapSettingY2 = y;
    }

    /**
     * This hit-tests the strip and records the drag offset. Each popup flag is set to whether its
     * slot was hit, so a touch anywhere else closes it. The touched strip is repainted, and the
     * transform OK/Cancel rects are tested whatever the mode is. mSubIndex is reset so no stale
     * highlight survives into the new gesture.
     */
    public void onTouchDown(float xx, float yy) {
        final int floatMode = mNative.floatingToolbarMode();

        int x = (int)xx;
        int y = (int)yy;
        int index = insideIndex(xx, yy);
        // A touch counts as touching only when it lands on the strip. The OK/Cancel branch below
        // also sets this to true.
        mTouching = index != -1;
        if (mTouching) {
            mTouchOfsX = x - mToolX;
            mTouchOfsY = y - mToolY;
        }
        // Only the handle slot, column 0, starts a drag.
        mDragging = index == 0;
        mSubIndex = -1;
        if (floatMode == FLOAT_BRUSH) {
            mAADown = index == BRUSH_AA;
            mCorrectionDown = index == BRUSH_CORRECT;
            mSnapDown = index == BRUSH_SNAP;
            // Snap setting is entered only when the native snap mode is SNAP_PARA or SNAP_RADIAL.
            // Both flags are set so that this tap's own up does not end the mode.
            if (index == BRUSH_SNAPSETTING) {
                boolean okStart = false;
                if (mNative.getSnapMode() == SNAP_PARA) {
                    okStart = true;
                }
                if (mNative.getSnapMode() == SNAP_RADIAL) {
                    okStart = true;
                }
                if (okStart) {
                    mSnapSetting = true;
                    mSnapSettingFirst = true;
                }
            }
            updateBrushImage();
        }
        if (floatMode == FLOAT_BUCKET) {
            mAADown = index == BUCKET_AA;
            mExtendDown = index == BUCKET_EXTEND;
            updateBucketImage();
        }
        if (floatMode == FLOAT_SELECT) {
            // While a transform is active, taps on the select strip are ignored and only OK/Cancel
            // respond.
            if (mNative.selectTransforming() == false) {
                mSelectModeDown = index == SELECT_MODE;
                // The selection is cleared on touch-down, but the view refresh is deferred to
                // onTouchUp through mUpdateViewOnUp.
                if (index == SELECT_CLEAR) {
                    mUpdateViewOnUp = true;
                    mNative.selectClear();
                }
                if (index == SELECT_EDIT) {
                    mSelectEditDown = true;
                }
                if (index == SELECT_EDIT2) {
                    mSelectEditDown = true;
                }
                updateSelectImage();
            }
        }

        // mOkRect and mCancelRect are the rects from the last overlay call. Either hit ends the
        // transform and refreshes both the view and the layer panel.
        if (mNative.selectTransforming()) {
            if (mOkRect.contains(x, y)) {
                mNative.doneSelectTransform();
                mNative.onUpdateView();
                mNative.onUpdateLayerPanel();
                mTouching = true;
            }
            if (mCancelRect.contains(x, y)) {
                mNative.cancelSelectTransform();
                mNative.onUpdateView();
                mNative.onUpdateLayerPanel();
                mTouching = true;
            }
        }

        if (floatMode == FLOAT_GRAD) {
            mGradModeDown = index == GRAD_MODE;
            mGradFillDown = index == GRAD_FILL;
            updateGradImage();
        }
    }

    // refresh the select panel after the native side handled the touch
    public void onTouchUpAfterNativeUp()
    {
        final int floatMode = mNative.floatingToolbarMode();
        if (floatMode == FLOAT_SELECT) {
            updateSelectImage();
        }
    }

    /**
     * This applies the highlighted row of each open popup to the native side, updates the local
     * mirror index, repaints, and closes the popup flags for the current mode. A row of -1 means
     * the finger was lifted outside the popup, so nothing changes. mAADown and the deferred view
     * update are handled for every mode at the end.
     */
    public void onTouchUp(float xx, float yy) {
        final int floatMode = mNative.floatingToolbarMode();
        int index = 0;
        if (floatMode == FLOAT_BRUSH) {
            if (mSnapDown) {
                index = mSubIndex;
                // The snap mode is pushed only when the row differs from the native mode, which
                // avoids a redundant view update.
                if (index != -1 && index != mNative.getSnapMode()) {
                    mNative.setSnapMode(index);
                    mNative.onUpdateView();
                    mBrushSnapIndex = index;
                    updateBrushImage();
                }
            }
            if (mAADown) {
                index = mSubIndex;
                if (index != -1) {
                    if (index == 0) {
                        mNative.setBrushAA(true);
                    }
                    if (index == 1) {
                        mNative.setBrushAA(false);
                    }
                    mBrushAAIndex = index;
                    updateBrushImage();
                }
            }
            if (mCorrectionDown) {
                index = mSubIndex;
                if (index != -1) {
                    // Each row adds 5 to the correction strength. For example, row 3 sends 15.
                    mNative.setBrushCorrection(index*5);
                    mBrushCorrectionIndex = index;
                    updateBrushImage();
                }
            }
            mSnapDown = false;
            mCorrectionDown = false;
            // The up of the tap that entered snap setting only clears mSnapSettingFirst. A later
            // up ends the mode and refreshes the view to remove the shading.
            if (mSnapSetting && mSnapSettingFirst == false) {
                mSnapSetting = false;
                mNative.onUpdateView();
            }
            mSnapSettingFirst = false;
        }

        if (floatMode == FLOAT_BUCKET) {
            if (mAADown) {
                index = mSubIndex;
                if (index != -1) {
                    if (index == 0) {
                        mNative.setBucketAA(true);
                    }
                    if (index == 1) {
                        mNative.setBucketAA(false);
                    }
                    mBucketAAIndex = index;
                    updateBucketImage();
                }
            }
            if (mExtendDown) {
                index = mSubIndex;
                if (index != -1) {
                    mNative.setBucketExtend(index);
                    mBucketExtendIndex = index;
                    updateBucketImage();
                }
            }
            mExtendDown = false;
        }

        // No updateSelectImage runs here, so the select strip shows the new mode only at its next
        // repaint, such as from onTouchUpAfterNativeUp.
        if (floatMode == FLOAT_SELECT) {
            if (mSelectModeDown) {
                index = mSubIndex;
                if (index != -1) {
                    if (index == 0) {
                        mNative.setSelectMode(0);
                    }
                    if (index == 1) {
                        mNative.setSelectMode(1);
                    }
                    mSelectModeIndex = index;
                }
            }
            if (mSelectEditDown) {
                index = mSubIndex;
                if (index != -1) {
                    if (index == 0) {
                        // CUT
                        mNative.selectCutCopyPaste(0);
                        mNative.onUpdateView();
                        mNative.onUpdateLayerPanel();
                    }
                    if (index == 1) {
                        // COPY
                        mNative.selectCutCopyPaste(1);
                    }
                    if (index == 2) {
                        // PASTE
                        mNative.selectCutCopyPaste(2);
                        mNative.onUpdateView();
                        mNative.onUpdateLayerPanel();
                    }
                    if (index == 3) {
                        // TRANSFORM
                        mNative.beginSelectTransform();
                        mNative.onUpdateView();
                        // The native anchor range is set to half a slot; for example, 25 when
                        // mToolH is 50.
                        mNative.setAnchorRange(mToolH/2);
                    }
                }
            }
            mSelectModeDown = false;
            mSelectEditDown = false;
        }

        if (floatMode == FLOAT_GRAD) {
            if (mGradModeDown) {
                index = mSubIndex;
                if (index != -1) {
                    if (index == 0) {
                        mNative.setGradMode(0);
                    }
                    if (index == 1) {
                        mNative.setGradMode(1);
                    }
                    mGradModeIndex = index;
                    updateGradImage();
                }
            }
            if (mGradFillDown) {
                index = mSubIndex;
                if (index != -1) {
                    if (index == 0) {
                        mNative.setGradFill(0);
                    }
                    if (index == 1) {
                        mNative.setGradFill(1);
                    }
                    mGradFillIndex = index;
                    updateGradImage();
                }
            }
            mGradModeDown = false;
            mGradFillDown = false;
        }

        // This performs the view refresh deferred by a select-clear on touch-down, then clears the
        // request.
        if (mUpdateViewOnUp) {
            mNative.onUpdateView();
        }
        mUpdateViewOnUp = false;
        mAADown = false;
    }

    public boolean isTouching() {
        return mTouching;
    }

    /**
     * This stops touch tracking and dragging, but leaves any popup flags and snap-setting state as
     * they are.
     */
    public void cancelOperation() {
        mTouching = false;
        mDragging = false;
    }

    /**
     * This returns true only when snap setting consumed the move. In that case the select,
     * gradient and drag handling further down is skipped for that move.
     */
    public boolean onTouchMove(float xx, float yy) {
        int x = (int)xx;
        int y = (int)yy;
        final int floatMode = mNative.floatingToolbarMode();
        if (floatMode == FLOAT_NONE) {
            return false;
        }
        // The highlight is reset on every move, so a finger leaving the popup clears it. Each open
        // popup then recomputes its row and repaints its strip.
        mSubIndex = -1;
        if (mSnapDown) {
            if (mPopupRect.contains(x, y)) {
                // The row is the vertical offset into the popup divided by the row height. For
                // example, with top=150, y=260 and mToolH=50, the row is (260-150)/50 = 2.
                mSubIndex = (y-mPopupRect.top)/mToolH;
            }
            updateBrushImage();
        }
        if (mAADown) {
            if (mPopupRect.contains(x, y)) {
                mSubIndex = (y-mPopupRect.top)/mToolH;
            }
            updateBrushImage();
        }
        if (mCorrectionDown) {
            if (mPopupRect.contains(x, y)) {
                mSubIndex = (y-mPopupRect.top)/mToolH;
            }
            updateBrushImage();
        }
        if (mExtendDown) {
            if (mPopupRect.contains(x, y)) {
                mSubIndex = (y-mPopupRect.top)/mToolH;
            }
            updateBucketImage();
        }
        // Moves during the tap that entered snap setting are skipped, so the guide only changes on
        // later gestures. SNAP_PARA sends the fixed start plus the finger position; SNAP_RADIAL
        // sends the finger position only.
        if (mSnapSetting && mSnapSettingFirst == false) {
            int snapMode = mNative.getSnapMode();
            if (snapMode == SNAP_PARA) {
                mNative.setBrushCorrectionPara(mSnapSettingX, mSnapSettingY, xx, yy);
            }
            if (snapMode == SNAP_RADIAL) {
                mNative.setBrushCorrectionRadial(xx, yy);
            }
            mSnapSettingX2 = xx;
            mSnapSettingY2 = yy;
            // block by setting
            return true;
        }

        if (mSelectModeDown) {
            if (mPopupRect.contains(x, y)) {
                mSubIndex = (y-mPopupRect.top)/mToolH;
            }
            updateSelectImage();
        }
    
        if (mSelectEditDown) {
            if (mPopupRect.contains(x, y)) {
                mSubIndex = (y-mPopupRect.top)/mToolH;
            }
            updateSelectImage();
        }
        if (mGradModeDown) {
            if (mPopupRect.contains(x, y)) {
                mSubIndex = (y-mPopupRect.top)/mToolH;
            }
            updateGradImage();
        }
        if (mGradFillDown) {
            if (mPopupRect.contains(x, y)) {
                mSubIndex = (y-mPopupRect.top)/mToolH;
            }
            updateGradImage();
        }
        // The new corner is the finger minus the grab offset, clamped so the strip stays inside
        // the view.
        if (mDragging) {
            mToolX = x - mTouchOfsX;
            mToolY = y - mTouchOfsY;
            forceToolPos();
        }
        return false;
    }

    /**
     * This sets the position without clamping. The next overlay or resize call clamps it through
     * forceToolPos.
     */
    public void restoreXY(int x, int y)
    {
        mToolX = x;
        mToolY = y;
    }

    /**
     * getX and getY return the strip corner as last clamped or set. Together with restoreXY, they
     * let a caller save and restore the position.
     */
    public int getX()
    {
        return mToolX;
    }

    public int getY()
    {
        return mToolY;
    }
}
