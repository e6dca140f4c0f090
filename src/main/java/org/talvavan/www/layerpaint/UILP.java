/*
 * Owns the paint app's UI panels (menu, layer, color, option, tool) and routes drawing, layout and
 * touches to them. The menu's visibility flags decide which of the other panels take part. Panel
 * rects come from the layouter, rebuilt by resize or resizeUI, and touches are converted to each
 * panel's local space by subtracting its rect's top-left. It keeps the frame color theme, read
 * from shared preferences at construction and saved on change. Static bitmap-scaling and text
 * helpers also serve other widgets such as Slider. Hiding the UI turns off drawing and touch
 * routing and makes every point count as canvas.
 */
package org.talvavan.www.layerpaint;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;

public class UILP {
    public static final int OpBG = 0xff606060;
    public static final int SliderBG = 0xffa0a0a0;
    public static final int PanelBG = 0xf0c0c0c0;
    public static final int Hilight = 0x300095ff;   // 濃い
    public static final int Hilight2 = 0x180095ff;  // 薄い
    // BlendModeボタンを押したとき無効近い色表現
    static public final int DisableOpaque = 0x20; 

    // フチ色
    private int mColorTheme = 0xfff46e33;
    static public final int THEME_DEFAULT = 0xfff46e33;

    private LayerPaint mAct;
    private UILPLayouter mLayouter;
    private UILPMenu mMenu;
    private UILPLayer mLayer;
    private UILPColor mColor;
    private UILPOption mOption;
    private UILPTool mTool;
    private boolean mVisible = true;
    private boolean mTouching = false;	// UI上でタッチ開始ならtrue

    //
    // AccessParts
    //
    public int colorTheme() { return mColorTheme; }
    public LayerPaint act() { return mAct; }
    public int toolUnit() { return mLayouter.mToolUnit; }
    public boolean sideMode() { return mLayouter.isLandscape(); }
    private boolean isVisible() { return mVisible; }
    public void setVisibility(boolean b) { 
	mVisible = b; 
    }
    public UILPMenu menu() { return mMenu; }
    public UILPLayer layer() { return mLayer; }
    public UILPColor color() { return mColor; }
    public UILPOption option() { return mOption; }
    public UILPTool tool() { return mTool; }
    public boolean touching() { return mTouching; }

    //
    // Util
    //

    public static void drawText(
	Canvas c, int size, int x, int y, String text) {
        // Treats y as the top of the text: the baseline is placed size pixels lower, and the color
        // is fixed to opaque black.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(size);
	int color = 0xff000000;
	p.setColor(color);
        c.drawText(text, x, y + size, p);
    }

    /**
     * Returns a new filtered bitmap scaled by m, with truncated size, e.g. a 100x60 source at m
     * 0.5 gives 50x30.
     */
    public static Bitmap fitM(Bitmap src, float m) {
        Bitmap dst = Bitmap.createBitmap(
            (int)(src.getWidth() * m),
            (int)(src.getHeight() * m),
            Bitmap.Config.ARGB_8888);
        dst.eraseColor(0);
	Canvas c = new Canvas(dst);
	Paint paint = new Paint();
	paint.setFilterBitmap(true); //ソースイメージのアンチエイリアス効果有効化
        Matrix m2 = new Matrix();
        m2.postScale(m, m);
	c.drawBitmap(src, m2, paint);
	return dst;
    }

    public static Bitmap fitHeight(Bitmap src, int height) {
        // One factor for both axes keeps the aspect ratio, e.g. a 200x100 source fitted to height
        // 50 gives m 0.5 and a 100x50 result.
        float m = (float)height / src.getHeight();
	return fitM(src, m);
    }
    public static Bitmap fitWidth(Bitmap src, int width) {
        float m = (float)width / src.getWidth();
	return fitM(src, m);
    }
    public static void highQualityStretch(Bitmap src, Bitmap dst) {
        // Unlike fitM, draws into an existing bitmap and scales each axis separately, so the shape
        // follows dst.
        dst.eraseColor(0);
	Canvas c = new Canvas(dst);
	Paint paint = new Paint();
	paint.setFilterBitmap(true); //ソースイメージのアンチエイリアス効果有効化
        Matrix m2 = new Matrix();
        m2.postScale((float)dst.getWidth() / src.getWidth(),
                     (float)dst.getHeight() / src.getHeight());
	c.drawBitmap(src, m2, paint);
    }
    public static void highQualityStretch(
	Activity a, int id, Bitmap dst) {
	Bitmap src = BitmapFactory.decodeResource(a.getResources(), id);
	highQualityStretch(src, dst);
    }

    /**
     * Draws two overlapping squares, each 0.55 of unit, with grey outlines. The background square
     * is shifted a third of a unit right and down and drawn first, so the foreground covers its
     * corner. Example: unit 60 gives 33 px squares and a 20 px offset.
     */
    public static void drawForeBG(
	int forecolor, int bgcolor, Canvas dst, int x, int y, int unit) {
        Paint p1 = new Paint();
        Paint p2 = new Paint();
	p2.setStyle(Paint.Style.STROKE);

	int size = (int)(unit*0.55);
	int ofs = unit / 3;
	Rect r = new Rect(x+ofs, y+ofs, x+ofs+size, y+ofs+size);

	p1.setStyle(Paint.Style.FILL);
	p1.setColor(bgcolor);
	dst.drawRect(r, p1);
	p2.setColor(0xff404040);
	dst.drawRect(r, p2);

	r = new Rect(x, y, x+size, y+size);
	p1.setColor(forecolor);
	dst.drawRect(r, p1);
	p2.setColor(0xff404040);
	dst.drawRect(r, p2);
    }

    public void setColorTheme(int c) {
	// Menu and tool panels are refreshed before saving, so this needs both panels to exist.
	mColorTheme = c;
	menu().updatePanel();
	tool().updatePanel();
	savePref();
    }

    public UILP(LayerPaint act, int toolUnit) {
	mAct = act;
	mLayouter = new UILPLayouter(this, toolUnit);

	mMenu = new UILPMenu(this);
	mLayer = new UILPLayer(this);
	mColor = new UILPColor(this);
	mOption = new UILPOption(this);
	mTool = new UILPTool(this);
	// Runs after the panels are built, so any theme they read in their constructors is the field's
	// default value.
	openPref();
    }

    public void openPref() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(act());
	// Falls back to THEME_DEFAULT when nothing is stored; it sets the field only and does not
	// refresh panels.
	int c = pref.getInt("ColorTheme", THEME_DEFAULT);
	mColorTheme = c;
    }

    public void savePref() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(act());
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt("ColorTheme", mColorTheme);
        // commit writes synchronously, blocking until the value is stored.
        ed.commit();
    }

     public boolean panelOpening() {
	// True only while the UI is shown and the menu reports one of the four other panels open.
	if (!isVisible()) return false;
	if (mMenu.colorVisible()) return true;
	if (mMenu.layerVisible()) return true;
	if (mMenu.optionVisible()) return true;
	if (mMenu.toolVisible()) return true;
	return false;
    }

    public void closePanel() {
	mMenu.closePanel();
    }

    public boolean layerPanelOpening() {
	return isVisible() && mMenu.layerVisible();
    }

    public int leftPosForFloating() { 
	// X where floating content may start: 0 when hidden or in portrait, otherwise the menu's right
	// edge plus the color panel width when that panel is open.
	if (!isVisible()) return 0;
	if (!mLayouter.isLandscape()) return 0; 
	int x = menu().right();
	if (menu().colorVisible()) { x += mColor.width(); }
	return x;
    } 

    public int layerPanelWidth() { 
	return mLayer.width(); 
    } 

    public boolean insideCanvas(int x, int y) {
	// A point is canvas unless it hits the menu or an open panel; when the UI is hidden every
	// point is canvas.
	if (!isVisible()) return true;
	if (mMenu.getLayoutRect().contains(x, y)) { 
	    return false;
	}
	if (mMenu.layerVisible() &&
	    layerRect().contains(x, y)) { 
	    return false;
	}
	if (mMenu.colorVisible() &&
	    mColor.getLayoutRect().contains(x, y)) {
	    return false;
	}
	if (mMenu.optionVisible() &&
	    mOption.getLayoutRect().contains(x, y)) {
	    return false;
	}
	if (mMenu.toolVisible() &&
	    mTool.getLayoutRect().contains(x, y)) {
	    return false;
	}
	return true;
    }


    // UIエリアの更新
    public void resizeUI() {
	mLayouter.layoutMenu(mMenu);
	resizeLayerUI();
	mLayouter.layoutColor(mColor);
	mLayouter.layoutOption(mOption);
	mLayouter.layoutTool(mTool);
    }

    public void resizeLayerUI() {
	mLayouter.layoutLayer(mLayer); 
    }

    public Rect layerRect() {
	return mLayer.getLayoutRect();
    }

    public void changeBottomButtonNum() {
	resizeUI();
        mMenu.updatePanel();
	mTool.refreshBottomTool();
    }

    public void resize(int w, int h) {
	mLayouter.setSize(w, h);
	resizeUI();
    }

 
    // 各Panel描画
    public void overlay(Canvas canvas) {
	// Menu draws first, then layer, color, option and tool, so later panels cover earlier ones
	// where they overlap.
	if (!isVisible()) return;

        mMenu.overlay(canvas);
	if (mMenu.layerVisible()) {
	    mLayer.overlay(canvas);
	}
        if (mMenu.colorVisible()) {
            mColor.overlay(canvas);
        }
        if (mMenu.optionVisible()) {
            mOption.overlay(canvas);
        }
	if (mMenu.toolVisible()) {
	    mTool.overlay(canvas);
	}
    }

    // タッチイベント
    public void onTouchDown(int x, int y) {
	// Set before the visibility check; when hidden insideCanvas returns true, so touching() reads
	// false.
	mTouching = !insideCanvas(x, y);
	if (!isVisible()) return;

	// Every panel whose rect contains the point gets the down event in its own coordinates, so
	// overlapping panels can both receive it.
	Rect r = mMenu.getLayoutRect();
	if (r.contains(x, y)) {
	    mMenu.onTouchDown(x-r.left, y-r.top);
	}

	if (mMenu.layerVisible()) {
	    Rect r2 = layerRect();
	    if (r2.contains(x, y)) {
		mLayer.onTouchDown(x-r2.left, y-r2.top);
	    }
	}

	if (mMenu.colorVisible()) {
	    r = mColor.getLayoutRect();
	    if (r.contains(x, y)) {
		mColor.onTouchDown(x-r.left, y-r.top);
	    }
	}

	if (mMenu.toolVisible()) {
	    r = mTool.getLayoutRect();
	    if (r.contains(x, y)) {
		mTool.onTouchDown(x-r.left, y-r.top);
	    }
	}

	if (mMenu.optionVisible()) {
	    r = mOption.getLayoutRect();
	    if (r.contains(x, y)) {
		mOption.onTouchDown(x-r.left, y-r.top);
	    }
	}
    }

    public void onTouchMove(int x, int y) {
	if (!isVisible()) return;

	// Unlike touch down, moves skip the hit test: layer gets them only while open, color and
	// option always, menu and tool never.
	if (mMenu.layerVisible()) {
	    Rect r = layerRect();
	    mLayer.onTouchMove(x-r.left, y-r.top);
	}
	Rect r = mColor.getLayoutRect();
        mColor.onTouchMove(x-r.left, y-r.top);

	r = mOption.getLayoutRect();
	mOption.onTouchMove(x-r.left, y-r.top);
    }

    public void onTouchUp(int x, int y) {
	if (!isVisible()) return;

	// Up reaches menu, color and option always and layer while open, even with coordinates outside
	// their rects; tool gets none.
	Rect r = mMenu.getLayoutRect();
	mMenu.onTouchUp(x-r.left, y-r.top);

	// レイヤー領域のタッチ
	if (mMenu.layerVisible()) {
	    Rect r2 = layerRect();
	    mLayer.onTouchUp(x-r2.left, y-r2.top);
	}
	r = mColor.getLayoutRect();
        mColor.onTouchUp(x-r.left, y-r.top);

	r = mOption.getLayoutRect();
	mOption.onTouchUp(x-r.left, y-r.top);
    }

    // ネイティブ側のタッチ終了後の更新
    public void onTouchUpAfterNativeUp() {
        mMenu.updatePanel();

	//レイヤーボタンアップデート
	mLayer.updateList();
	mLayer.updatePanel();

	if (mTool.activeTool() == UILPTool.TOOL_GRAD) {
	    // 描画データ更新
	    mAct.getNative().onUpdateView();
	}
	if (mTool.activeTool() == UILPTool.TOOL_SPOIT) {
            // 吸い取り直後の色を、ネイティブのモデル色から取得し、
	    // フチ色に反映する
	    int c = mAct.getNative().nGetColor()
		| 0xff000000;
	    mColor.setColor(c);
	    mColor.refrectForeBgToBottom();
	}
    }

    public void updateAll() {
	mLayer.initSpring();
	mLayer.updateAll();
	mMenu.updatePanel();
    }
}
