/*
 * Builds and drives an option panel that keeps two separate lists of brush settings, one for brush
 * mode and one for eraser mode, each with its own selected index. resize creates a panel bitmap
 * and a scrollable list bitmap; updateSlider, updateScroll and updatePanel redraw the sliders, the
 * list and the buttons into them, and overlay paints the result onto the screen canvas. Touch
 * down, move and up events are routed to the list scroller, the size and opacity sliders, and four
 * buttons that edit the current mode's list. setCurrentBrush pushes the selected brush to the
 * native engine. saveBrush and loadBrush store both lists in the default shared preferences.
 */
package org.talvavan.www.layerpaint;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import java.util.ArrayList;

// オプションパネル

public class UILPOption
{
	/**
	 * Width in pixels of the scrollbar drawn at the right edge of the list bitmap.
	 */
	static final int SCR_M = 8; // スクロールバーの幅
	private UILP mParent;
	// メインアクティビティ

	// ■テクスチャサイズ
	private int mFullWidth = 100;
	/**
	 * Full screen size; overlay centres the brush size preview circle on it.
	 */
	private int mFullHeight = 100;
	// 画面サイズ

	// ■基本サイズ
	private int mToolUnit = 10;
	// ブラシ関係のアイコン一辺の長さ、その他パーツ類サイズ

	// ■現在のモード
	static final int MODE_BRUSH  = 0;
	static final int MODE_ERASER = 1;
	/**
	 * Selects which list (mBrushList or mEraserList) and which index every current-brush accessor
	 * reads.
	 */
	private int mMode = MODE_BRUSH;

	// ■要素
	private SpringScroll mSpring = null; // スクロール処理
	/**
	 * Both bitmaps are created in resize, so width(), height() and every rectangle helper need
	 * resize to have run first.
	 */
	private Bitmap mView = null; // 総合ビュー。オプションパネル全体サイズ
	private Bitmap mViewBrushList = null; // ブラシ一覧の表示ウィンドウのみ。スクロールに使用

	// ■リスト操作用
	private int mDownX = 0; // タッチ開始座標
	private int mDownY = 0;
	private boolean mTouching = false; // タッチ中フラグ
	private boolean mScrolling = false; // スクロール中フラグ
	/**
	 * Set once the finger travels at least a third of mToolUnit from the down point; a release
	 * without it counts as a tap on a list item.
	 */
	private boolean mMoved = false; // タッチ開始から一定距離以上移動した（移動していなければブラシの選択に相当）

	// ■選択状態
	private int mHilightIndex = -1;
	/**
	 * Each mode keeps its own index, so switching modes restores that mode's last selection.
	 */
	private int mBrushIndex = 0; // 自分の所有するブラシ一覧におけるカレントインデックス
	private int mEraserIndex = 0;

	// ■ブラシ一覧
	private ArrayList<BrushProperty> mBrushList = null; // 自身で所有しているブラシ一覧
	private ArrayList<BrushProperty> mEraserList = null;

	// ■ブラシ操作ボタン（追加・削除・上へ・下へ）
	private Bitmap mIconAdd = null;
	private Bitmap mIconRemove = null;
	private Bitmap mIconUpper = null;
	private Bitmap mIconLower = null;

	// ■ブラシ関連のスライダ
	//   スライダは選択中のブラシの状態を反映し、スライダの動作は選択中のブラシに行う
	private Slider mSliderWidth = null; // ブラシサイズ
	private Slider mSliderOpaque = null; // 透明度
	// ブラシの詳細な設定はポップアップウィンドウに設けるが、使用頻度の高い変数をここでコントロールする

	private Bitmap mProp = null; // プロパティボタン

	/**
	 * Owns the panel's layout rectangle and the bitmap created in resize.
	 */
	UILPPanel mPanel = new UILPPanel();

	Paint paintForBrushPreview = new Paint();


	// コンストラクタ
	public UILPOption(UILP parent)
	{
		mParent = parent;
		mSpring = new SpringScroll();
		// loadBrush runs after initBrush, so any lists saved in preferences replace the built-in
		// defaults. No bitmaps exist yet, so resize must run before drawing or touch handling.
		mToolUnit = mParent.toolUnit();

		mBrushList = new ArrayList<BrushProperty>();
		mEraserList = new ArrayList<BrushProperty>();

		mSliderWidth = Slider.createLogarithmSlider(mToolUnit);
		mSliderOpaque = Slider.createPercentageSlider(mToolUnit);

		initBrush();
		loadBrush();
	}

	// ■■■ ブラシ一覧 機能

	// 項目の高さ
	public int brushListHeight()
	{
		// Integer result, e.g. mToolUnit 100 gives 66 pixels per list row.
		return mToolUnit * 2 / 3;
	}

	// 項目スクロールパネル（右上、ブラシ一覧）
	private Rect brushListRect()
	{
		// The list sits flush with the panel's right edge, is four tool units wide and is one tool
		// unit shorter than the panel; the button row fills the space below it.
		int x = width() - mViewBrushList.getWidth();
		int y = 0;
		return new Rect(x, y, x + mViewBrushList.getWidth(), y + mViewBrushList.getHeight());
	}

	// スライダ（幅）
	private Rect widthSliderRect()
	{
		// Centres the slider in the area left of the list. Example with width 1000 and mToolUnit
		// 100: (1000-400)/2 - 350/2 = 125, y = 50, so the slider covers 125..475 by 50..150.
		int x = (width() - mToolUnit * 4) / 2 - mSliderWidth.getWidth() / 2;// 正規化
		int y = mToolUnit / 2;
		return new Rect(x, y, x + mSliderWidth.getWidth(), y + mSliderOpaque.getHeight());
	}

	// スライダ（透明度）
	private Rect opaqueSliderRect()
	{
		int x = (width() - mToolUnit * 4) / 2 - mSliderWidth.getWidth() / 2;// 正規化
		// Same x as the width slider; with mToolUnit 100 this row spans y 200..300 of the
		// 400-pixel panel.
		int y = mToolUnit * 1 * 2;
		return new Rect(x, y, x + mSliderOpaque.getWidth(), y + mSliderOpaque.getHeight());
	}

	// ブラシ操作ボタン（index番目）の矩形
	private Rect brushButtonRect(int index)
	{
		// Buttons sit side by side under the list. Example with width 1000 and mToolUnit 100:
		// index 2 gives x 800..900 and y 300..400.
		int x = width() - mViewBrushList.getWidth() + mToolUnit * index;
		int y = height() - mToolUnit;
		return new Rect(x, y, x + mToolUnit, y + mToolUnit);
	}

	// ボタン（その１） 追加ボタン
	private Rect brushAddRect()
	{
		return brushButtonRect(0);
	}

	// ボタン（その２） 削除ボタン
	private Rect brushRemoveRect()
	{
		return brushButtonRect(1);
	}

	// ボタン（その３） 上へ移動ボタン
	private Rect brushUpperRect()
	{
		return brushButtonRect(2);
	}

	// ボタン（その４） 下へ移動ボタン
	private Rect brushLowerRect()
	{
		return brushButtonRect(3);
	}

	// ■■■ ブラシ操作

	public void setBrush()
	{
		mMode = MODE_BRUSH;
		// Pushes the selected brush of the new mode to the native engine before the panel is
		// redrawn.
		setCurrentBrush();
		updateAll();
	}
	public void setEraser()
	{
		mMode = MODE_ERASER;
		setCurrentBrush();
		updateAll();
	}
	public void setCurrentBrush()
	{
		BrushProperty prop = currentBrush();
	    // Hands the brush settings to the native drawing engine; every change of selection or list
	    // order calls this so that the engine matches the highlighted row.
	    prop.setNative(ndk());
	}
	public boolean isBrush()
	{
		return mMode == MODE_BRUSH;
	}
	public boolean isEraser()
	{
		return mMode == MODE_ERASER;
	}
	public BrushProperty currentBrush()
	{
		// Assumes the mode's index is inside its list; removeBrush and loadBrush keep each list
		// non-empty, and forceBrushIndex clamps the index after a removal.
		if (isEraser()) return mEraserList.get(mEraserIndex);
		return mBrushList.get(mBrushIndex);
	}

	public ArrayList<BrushProperty> currentBrushList()
	{
		ArrayList<BrushProperty> brushes = mBrushList;
		if (isEraser()) brushes = mEraserList;
		return brushes;
	}
	public int currentBrushIndex()
	{
		int index = mBrushIndex;
		if (isEraser()) index = mEraserIndex;
		return index;
	}
	public int currentBrushNum()
	{
		if (isEraser()) return mEraserList.size();
		return mBrushList.size();
	}

	// ■■■ オブジェクト

	// パネルの大きさ
	int width()
	{
		return mView.getWidth();
	}
	int height()
	{
		return mView.getHeight();
	}

	public Rect getLayoutRect()
	{
		return mPanel.getLayoutRect();
	}
	public UILPPanel getLayoutPanel()
	{
		return mPanel;
	}

	// ネイティブ
	private NativeMangaView ndk()
	{
		return mParent.act().getNative();
	}

	public void initSpring()
	{
		// The scroller must be told the viewport size and the row count again whenever either
		// changes: after resize, add or remove. Otherwise its offset and scrollbar ratios use
		// stale sizes.
		mSpring.onResize(mViewBrushList.getWidth(), mViewBrushList.getHeight());
		mSpring.setItemSize(brushListHeight(), currentBrushList().size());
		mSpring.init();
	}

	// ブラシ種別: 0=ペン, 1=水彩, 2=エアブラシ, 3=消しゴム, 4=エッジ
	private BrushProperty createDefaultPen()
	{
		String brush_name = mParent.act().getString(R.string.brush_label_1);
		return new BrushProperty(BrushProperty.TYPE_PEN, true, false, false, 8.0f, 0.0f, 1.0f, brush_name);
	}
	private BrushProperty createDefaultEraser()
	{
		String brush_name = mParent.act().getString(R.string.brush_label_7);
		return new BrushProperty(BrushProperty.TYPE_ERASER, true, true, true, 30.0f, 0.5f, 1.0f, brush_name);
	}
	private BrushProperty createDefaultAir()
	{
		String brush_name = mParent.act().getString(R.string.brush_label_4);
		return new BrushProperty(BrushProperty.TYPE_AIRBRUSH, true, true, true, 30.0f, 0.5f, 0.3f, brush_name);
	}
	private BrushProperty createDefaultWc()
	{
		String brush_name = mParent.act().getString(R.string.brush_label_5);
		return new BrushProperty(BrushProperty.TYPE_WATERCOLOR, true, true, false, 30.0f, 0.5f, 1.0f, brush_name);
	}
	private BrushProperty createDefaultEdge()
	{
		String brush_name = mParent.act().getString(R.string.brush_label_6);
		return new BrushProperty(BrushProperty.TYPE_EDGE, true, false, false, 8.0f, 0.0f, 1.0f, brush_name);
	}
	/**
	 * Built-in defaults: seven entries in the brush list, including an eraser-type brush, and a
	 * hard and a soft eraser in the eraser list. loadBrush may replace either list.
	 */
	private void initBrush()
	{
		LayerPaint act = mParent.act();
		String NAME_PEN = act.getString(R.string.brush_label_3);
		String NAME_FEL = act.getString(R.string.brush_label_2);
		String NAME_ERS = act.getString(R.string.brush_label_7);
		BrushProperty prop;

		// 通常ペン
		prop = createDefaultPen();
		mBrushList.add(prop);

		// 通常ペン(2)
		prop = new BrushProperty(BrushProperty.TYPE_PEN, true, true, false, 5.0f, 0.3f, 0.7f, NAME_PEN);
		mBrushList.add(prop);

		// フェルトペン
		prop = new BrushProperty(BrushProperty.TYPE_PEN, true, false, false, 8.0f, 0.0f, 1.0f, NAME_FEL);
		// The felt pen differs from the second pen by this flag and its size and opacity values.
		prop.mIriNuki = true;
		mBrushList.add(prop);

		// 消しゴムブラシ
		prop = createDefaultEraser();
		mBrushList.add(prop);

		// エアブラシ
		prop = createDefaultAir();
		mBrushList.add(prop);

		// 水彩
		prop = createDefaultWc();
		mBrushList.add(prop);

		// エッジ
		prop = createDefaultEdge();
		mBrushList.add(prop);

		// ハードな消しゴムブラシ
		prop = new BrushProperty(BrushProperty.TYPE_ERASER, true, false, true, 10.0f, 0.5f, 1.0f, NAME_ERS);
		prop.mSoftEdge = false;
		mEraserList.add(prop);

		// ソフトな消しゴムブラシ
		prop = new BrushProperty(BrushProperty.TYPE_ERASER, true, false, true, 50.0f, 0.5f, 1.0f, NAME_ERS);
		prop.mSoftEdge = true;
		mEraserList.add(prop);
	}

	// ■■■ ロード
	// リサイズ
	public void resize(int fullw, int fullh)
	{
		mFullWidth = fullw;
		mFullHeight = fullh;

		mToolUnit = mParent.toolUnit();
		int toolUnit = mToolUnit;

		// ビットマップ初期化
		int tex_size = fullw;
		int panel_height = toolUnit * 4;

		// 描画パネル
		if (mView != null && mView.getWidth() == tex_size && mView.getHeight() == panel_height)
		{
			return;
		}
		mView = mPanel.initBitmap(tex_size, panel_height);

		// ブラシタブ用パネル
		int listh = height() - mToolUnit;
		// The list is one tool unit shorter than the panel to leave room for the button row, and
		// is at least 10 pixels tall.
		if (listh < 10)
			listh = 10;
		if (mViewBrushList != null)
		{
			mViewBrushList.recycle();
		}
		// The list bitmap is panel_height wide, i.e. four tool units, matching the four buttons
		// drawn beneath it.
		mViewBrushList = Bitmap.createBitmap(panel_height, listh, Bitmap.Config.ARGB_8888);

		// アイコン初期化
		LayerPaint act = mParent.act();
		mIconAdd = UILP.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.op_add), toolUnit);
		mIconRemove = UILP.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.op_remove), toolUnit);
		mIconUpper = UILP.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.op_upper), toolUnit);
		mIconLower = UILP.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.op_lower), toolUnit);

		// The property button is scaled to one list row so it fits at the right end of the
		// selected row.
		mProp = UILP.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.brush_prop), brushListHeight());

		// スライダ
		mSliderWidth.setToolUnit(toolUnit);
		mSliderWidth.resize((int)(toolUnit * 3.5), toolUnit);
		mSliderOpaque.setToolUnit(toolUnit);
		mSliderOpaque.resize((int)(toolUnit * 3.5), toolUnit);

		// Order matters: the scroller needs the list bitmap, updateScroll needs mProp and the
		// scroller offset, and updatePanel composites the list and sliders that the earlier calls
		// just drew.
		initSpring();
		updateSlider();
		updateScroll(); // スピングコントロールの更新
		updatePanel(); // 総合パネルグラフィック更新
		setCurrentBrush();
	}

	// ■■■ 更新

	// update scroll
	private void updateScroll()
	{
		ArrayList<BrushProperty> brushes = currentBrushList();
		int index = currentBrushIndex();
		Paint worker = new Paint(); // 汎用ブラシ
		mViewBrushList.eraseColor(0xFFA0A0A0);
		Canvas c = new Canvas(mViewBrushList);

		for (int i = 0; i < brushes.size(); i++)
		{
			worker.setColor(0xFFFFFFFF);

			BrushProperty prop = brushes.get(i);

			// ブラシ項目を描画
			int h = brushListHeight();
			int ofsy = i * h;
			// Rows are laid out at i * h and shifted by the scroller's current offset, which is
			// zero or negative once the list has scrolled down.
			ofsy += mSpring.ofsy();

			Rect itemrect = new Rect(0+1, ofsy+1, 0 + mView.getWidth() - 1, ofsy + h - 1);
			c.drawRect(itemrect, worker);

			if (i == index)
			{
				worker.setColor(0x300095FF); // アクティブ
				c.drawRect(itemrect, worker);
			}
			// Touch highlight is shown only for a non-selected row, and only until the finger has
			// moved far enough to count as a scroll.
			if (i != index && i == mHilightIndex && mMoved == false)
			{
				worker.setColor(0x180095FF); // タッチ中
				c.drawRect(itemrect, worker);
			}

			int xwi = h / 5 * 3;
			// Half the colour swatch side: with h 66, 66/5*3 = 39 and 39/2 = 19, so a 38-pixel
			// square centred in the row's left h pixels.
			xwi = xwi / 2;

			// ブラシのテクスチャアイコン、とりあえず色のアイコン
			Rect brushicon = new Rect(0 + h/2 - xwi , ofsy + h/2 - xwi, 0 + h/2 + xwi, ofsy + h/2 + xwi);
			worker.setColor(prop.viewColor());

			c.drawRect(brushicon, worker);

			worker.setColor(0xFF404040);
			worker.setStrokeWidth(1.0f);
			worker.setStyle(Paint.Style.STROKE);
			c.drawRect(brushicon, worker);
			worker.setStyle(Paint.Style.FILL);

			// 文字（サイズと名前を横に並べる）
			String name = prop.mName;
			int fs = mToolUnit;
			int mg = fs / 3;
			int texty = ofsy + h/2 - mg/2;
			// The integer brush size is drawn first, and the name follows three quarters of a tool
			// unit to the right.
			UILP.drawText(c, mg, 0 + h, texty, String.valueOf((int)prop.mR));
			UILP.drawText(c, mg, 0 + h + (int)(fs * 3.0 / 4.0), texty, name);

			if (i == index)
			{
				int mag = 8; // 右
				int ofx = mViewBrushList.getWidth() - mProp.getHeight() - mag;
				// Only the selected row shows the property button; onTouchDown treats taps in this
				// right-hand strip as opening the brush's settings.
				c.drawBitmap(mProp, ofx, ofsy, null);
			}
		}

		// 右にスクロールバーを表示する
		if (mSpring.canScroll())
		{
			int mag = SCR_M;

			// スクロールバー
			int x0 = mViewBrushList.getWidth() - mag;
			int y0 = 0;
			int x1 = mViewBrushList.getWidth();
			int y1 = mViewBrushList.getHeight();
			Rect scrbar = new Rect(x0, y0, x1, y1);

			float ofsratio = mSpring.scrollPosRatio();
			float areratio = mSpring.scrollAreaRatio();
			// Knob top is the scroll position ratio times the list height, and its length is the
			// visible-area ratio times the height. Example: height 300, ratios 0.5 and 0.25 give a
			// knob from 150 to 225.
			Rect scrknob = new Rect(x0+1, y0+(int)(ofsratio*y1), x1-1, y0+(int)(ofsratio*y1)+(int)(areratio*y1));
			Paint grey = new Paint();
			grey.setColor(0xFF808080);
			c.drawRect(scrbar, grey);
			grey.setColor(0xFFD0D0D0);
			c.drawRect(scrknob, grey);
		}
	}

	// スライダーを更新
	private void updateSlider()
	{
		Paint paint = new Paint();
		paint.setColor(0xFFFFFFFF);
		BrushProperty brush = currentBrush();
		// Slider positions reflect the current brush, so this must run after any change of
		// selection or mode.
		mSliderWidth.updateSlider(paint, brush.mR);
		mSliderOpaque.updateSlider(paint, brush.mOpaque);
	}

	// オプションパネル全体の更新
	public void updatePanel()
	{
		mView.eraseColor(0xF0C0C0C0);
		Paint seeth = new Paint();
		Paint iconpaint = new Paint();

		seeth.setColor(0xFF606060);

		Canvas c = new Canvas(mView);
		// sq * 4 equals the list width, so button k drawn below lands where brushButtonRect(k) tests
		// taps.
		int sq = mToolUnit;

		Rect wlr = widthSliderRect();
		mSliderWidth.draw(c, wlr.left, wlr.top);
		Rect olr = opaqueSliderRect();
		mSliderOpaque.draw(c, olr.left, olr.top);

		// スクロール領域
		c.drawBitmap(mViewBrushList, width() - mViewBrushList.getWidth(), 0, null);

		// ブラシ追加・削除・アップ・ダウン
		for(int k = 0; k < 4; k++)
		{
			// 枠
			int x0 = width() - sq * 4 + k * sq;
			int y0 = height() - sq;
			int x1 = x0 + mToolUnit;
			int y1 = y0 + mToolUnit;
			c.drawRect(new Rect(x0+2,y0+2,x1-2,y1-2), seeth);

			// アイコン
			iconpaint.setAlpha(255);

			Bitmap icon = null;
			if (k == 0)
				icon = mIconAdd;
			if (k == 1)
			{
				icon = mIconRemove;
				// Buttons whose action cannot run are drawn at alpha 48 instead of 255; the can*
				// checks match the guards inside the matching actions.
				if (!canBrushRemove()) iconpaint.setAlpha(48);
			}
			if (k == 2)
			{
				icon = mIconUpper;
				if (!canBrushUpper()) iconpaint.setAlpha(48);
			}
			if (k == 3)
			{
				icon = mIconLower;
				if (!canBrushLower()) iconpaint.setAlpha(48);
			}
			// 操作できないボタンは薄く表示する

			c.drawBitmap(icon, x0, y0, iconpaint);
		}
	}

	// 汎用ブラシ・プレビュー用
	static public void drawBrushPreview(Canvas c, Paint worker, BrushProperty prop, NativeMangaView ndk, int width, int height)
	{
		// ブラシ動作チェック用
		worker.setAntiAlias(true);
		worker.setStyle(Paint.Style.STROKE);
		// The circle's diameter equals the brush size scaled by the canvas zoom. A white ring one
		// pixel larger sits under the black one so the outline shows on both light and dark
		// pictures.
		float radius = prop.mR * (float)ndk.getZoom() / 2;
		worker.setColor(0xFFFFFFFF);
		c.drawCircle(width / 2, height / 2, radius + 1, worker);
		worker.setColor(0xFF000000);
		c.drawCircle(width / 2, height / 2, radius, worker);
	}

	// スライダスライド中のブラシイメージ表示
	public void overlay(Canvas canvas)
	{
		Rect panel = getLayoutRect();
		canvas.drawBitmap(mView, panel.left, panel.top, null);

		// The size preview appears only while the width slider is being dragged, centred on the
		// full screen area.
		if (mSliderWidth.isSliding())
		{
			drawBrushPreview(canvas, paintForBrushPreview, currentBrush(), ndk(), mFullWidth, mFullHeight);
		}
	}

	// ブラシ追加
	private void addBrush()
	{
		// 専用のブラシ選択ウィンドウを表示する
		mParent.act().selectBrush();
	}

	// 上記のイベントでブラシが選択された場合に呼び出す
	private void addBrush(BrushProperty prop)
	{
		// ブラシ追加
		currentBrushList().add(prop);
		// The new brush becomes the selection of whichever mode's list received it.
		if (isBrush())
			mBrushIndex = mBrushList.size() - 1;
		if (isEraser())
			mEraserIndex = mEraserList.size() - 1;
		// 新しく追加したブラシをアクティブのブラシとして設定
		setCurrentBrush();
		// The row count changed, so the scroller is reinitialised before redrawing.
		updateAllSpring();
	}

	// ペン
	public void addBrushPen()
	{
		addBrush(createDefaultPen());
	}

	public void addBrushEraser()
	{
		addBrush(createDefaultEraser());
	}

	// 水彩
	public void addBrushWc()
	{
		addBrush(createDefaultWc());
	}

	// エアブラシ
	public void addBrushAir()
	{
		addBrush(createDefaultAir());
	}

	// エッジ
	public void addBrushEdge()
	{
		addBrush(createDefaultEdge());
	}

	// ブラシ削除
	public void removeBrush()
	{
		// Always removes the selected brush of the current mode.
		int n = currentBrushIndex();
		int total = currentBrushList().size();

		// 選択状態のアイテムを改めて確認する
		if (n < 0) return;
		if (n >= total) return;
		// At least one brush is kept in each list so currentBrush always has something to return.
		if (total <= 1) return;

		// ブラシ削除
		currentBrushList().remove(n);
		// Clamps the index after removal. Example: three brushes with index 2 removed leave two,
		// so the index becomes 1. Removing index 0 keeps 0, which now points at the former second
		// brush.
		forceBrushIndex();
		setCurrentBrush();

		// スクロールパネル動作
		//   再設定が必要
		initSpring();

		// 全部書き換える
		updateAll();
	}

	// カレントブラシのインデックスを範囲内に収める
	private void forceBrushIndex()
	{
		if (mBrushIndex >= mBrushList.size())
			mBrushIndex = mBrushList.size() - 1;
		if (mEraserIndex >= mEraserList.size())
			mEraserIndex = mEraserList.size() - 1;
	}

	// ブラシを１段上にあげることができる
	private boolean canBrushUpper()
	{
		int total = currentBrushList().size();
		if (total <= 1) return false;
		int index = currentBrushIndex();
		if (index == 0) return false;
		return true;
	}

	// ブラシを１段下にさげることができる
	private boolean canBrushLower()
	{
		int total = currentBrushList().size();
		if (total <= 1) return false;
		int index = currentBrushIndex();
		if (index == total - 1) return false;
		return true;
	}

	// ブラシが削除できる
	private boolean canBrushRemove()
	{
		int total = currentBrushList().size();
		if (total <= 1) return false;
		return true;
	}

	// ブラシを１段上にあげる
	private void currentBrushUpper()
	{
		if (currentBrushNum() < 2) return; // 移動できない
		int n = currentBrushIndex();
		if (n == 0) return; // これ以上上に移動できない

		ArrayList<BrushProperty> brushes = currentBrushList(); // ブラシ一覧の取得
		BrushProperty swap = brushes.get(n - 1);
		// Swaps the selected brush with the one above it. Decrementing the index afterwards keeps
		// the selection on the moved brush, e.g. index 3 becomes 2.
		brushes.set(n - 1, brushes.get(n));
		brushes.set(n, swap);

		// 選択位置のインデックスも移動させる
		if (mMode == MODE_BRUSH)
			mBrushIndex--;
		if (mMode == MODE_ERASER)
			mEraserIndex--;

		setCurrentBrush();
		updateAll();
	}

	// ブラシを１段下にさげる
	private void currentBrushLower()
	{
		int total = currentBrushNum();
		if (total < 2) return; // 移動できない
		int n = currentBrushIndex();
		if (n >= total - 1) return; // これ以上下に移動できない

		// 選択中の要素とその一つ下の要素を入れ替える
		ArrayList<BrushProperty> brushes = currentBrushList(); // ブラシ一覧の取得
		BrushProperty swap = brushes.get(n + 1);
		// Mirror of currentBrushUpper: swaps with the row below and increments the index so the
		// selection follows the brush.
		brushes.set(n + 1, brushes.get(n));
		brushes.set(n, swap);

		// 選択位置のインデックスも移動させる
		if (mMode == MODE_BRUSH)
			mBrushIndex++;
		if (mMode == MODE_ERASER)
			mEraserIndex++;

		setCurrentBrush();
		updateAll();
	}

	// ■■■ タッチ操作
	// タッチ アクションダウン
	public void onTouchDown(int x, int y)
	{
		mDownX = x;
		mDownY = y;
		mTouching = true;
		if (isBrush() || isEraser())
		{
			Rect lr = brushListRect();
			if (lr.contains(x, y))
			{
				int ofx = x - lr.left;
				int ofy = y - lr.top;

				{
					// スクロールパネルタッチ処理
					int right = mViewBrushList.getWidth() - mProp.getWidth() - 8; // 右端はプロパティボタン
					// Taps left of the property-button strip start a scroll or tap in the list;
					// release in onTouchUp decides which one it was.
					if (ofx < right) // リスト部
					{
						mSpring.onDown(ofx, ofy);
						mScrolling = true;
						mHilightIndex = activeBrushIndex(ofy);
					}
					else
					{
						// アイテムタッチ
						int i = activeBrushIndex(ofy);
						// The property strip opens the settings of the selected brush only; in
						// other rows it does nothing until the release in onTouchUp.
						if (i == currentBrushIndex())
						{
							// カレントがタッチされた場合、種別ごとのプロパティを表示
							BrushProperty prop = currentBrush();
							if (prop.mType == BrushProperty.TYPE_PEN)
								mParent.act().showBrushPropertyPen();
							if (prop.mType == BrushProperty.TYPE_ERASER)
								mParent.act().showBrushPropertyEraser();
							if (prop.mType == BrushProperty.TYPE_AIRBRUSH)
								mParent.act().showBrushPropertyAir();
							if (prop.mType == BrushProperty.TYPE_WATERCOLOR)
								mParent.act().showBrushPropertyWC();
							if (prop.mType == BrushProperty.TYPE_EDGE)
								mParent.act().showBrushPropertyEdge();
						}
					}
					// Redraws after any list touch so the touch highlight appears at once.
					updateAll();
				}
			}

			// スライダ（幅）
			Rect wr = widthSliderRect();
			if (wr.contains(x, y))
			{
				mSliderWidth.onTouchDown(x - wr.left, y - wr.top);
				// The new value goes into the Java-side brush right away; the native engine is
				// updated only on release in onTouchUp.
				currentBrush().mR = mSliderWidth.currentValue();
				// A width change also updates the size number shown in the list row, so the list
				// is redrawn as well as the panel.
				updateAll();
			}

			// スライダ（透明度）
			Rect wro = opaqueSliderRect();
			if (wro.contains(x, y))
			{
				mSliderOpaque.onTouchDown(x - wro.left, y - wro.top);
				currentBrush().mOpaque = mSliderOpaque.currentValue();
				updatePanel();
			}

			Rect wa = brushAddRect();
			if (wa.contains(x, y))
			{
				// In brush mode the activity's selection window picks the brush type and then
				// calls one of the addBrush* methods; in eraser mode a default eraser is appended
				// at once.
				if (isBrush()) addBrush();
				if (isEraser()) addBrushEraser();
			}

			Rect wrm = brushRemoveRect();
			if (wrm.contains(x, y))
			{
				// 削除の確認を表示する
				mParent.act().removeBrushCaution();
			}

			Rect wu = brushUpperRect();
			if (wu.contains(x, y))
			{
				currentBrushUpper();
			}


			Rect wl = brushLowerRect();
			if (wl.contains(x, y))
			{
				currentBrushLower();
			}
		} // Brush / Eraser mode

	} // TouchDown()

	// ■■■ イベント処理用
	// 再描画
	public void updateAll()
	{
		updateSlider();
		updateScroll();
		updatePanel();
	}
	// 再描画
	public void updateAllSpring()
	{
		initSpring();
		updateAll();
	}
	// タッチ 移動
	public void onTouchMove(int x, int y)
	{
		if (isBrush() || isEraser())
		{

			// スピング処理
			Rect rect = brushListRect();
			int ofx = x - rect.left;
			int ofy = y - rect.top;
			// The scroller receives every move, including moves that started outside the list;
			// redrawing happens only while scrolling or sliding.
			mSpring.onMove(ofx, ofy, true);

			if (mScrolling || mSliderWidth.isSliding() || mSliderOpaque.isSliding())
			{
				if (mSliderWidth.isSliding())
				{
					Rect wr = widthSliderRect();
					mSliderWidth.onTouchMove(x - wr.left, y - wr.top);
					currentBrush().mR = mSliderWidth.currentValue();
				}
				if (mSliderOpaque.isSliding())
				{
					Rect wr = opaqueSliderRect();
					mSliderOpaque.onTouchMove(x - wr.left, y - wr.top);
					currentBrush().mOpaque = mSliderOpaque.currentValue();
				}
				updateSlider();
				updateScroll();
				updatePanel();
			} // スクロール中/スライダ移動中の場合

			double dist = moveDistance(x, y);
			// Integer threshold: mToolUnit 100 gives 33, so a move of (20, 30) at about 36 pixels
			// marks the gesture as moved.
			if (dist >= mToolUnit / 3)
				mMoved = true;

		}
	}

	// タッチ開始座標からの移動距離を計算
	public double moveDistance(int x, int y)
	{
		return Math.sqrt((x - mDownX) * (x - mDownX) + (y - mDownY) * (y - mDownY));
	}

	// 一覧内のy座標にあるアイテムのインデックスを返す（範囲外の値もあり得る）
	private int activeBrushIndex(int y)
	{
		// Converts a list-relative y to a row, e.g. offset -100, y 50 and row height 66 give
		// 150/66 = 2. Integer division truncates toward zero, and the result can lie outside the
		// list, so callers range-check it.
		return (y - mSpring.ofsy()) / brushListHeight();
	}

	// タッチ アクションアップ
	public void onTouchUp(int x, int y)
	{
		if (isBrush() || isEraser())
		{
			// 動いていたらスクロール、動いていなかったらアイテムのタッチ

			Rect rect = brushListRect();
			int ofx = x - rect.left;
			int ofy = y - rect.top;
			mSpring.onUp(ofx, ofy);

			if (mScrolling)
			{
				// 1.スクロール操作の場合
				if (mMoved == false)
				{
					// 2.1 タップの場合
					ArrayList<BrushProperty> prop = currentBrushList();
					int i = activeBrushIndex(y - rect.top);
					// A tap without movement selects the row under the finger; a tap below the
					// last row or above the first changes nothing.
					if (i >= 0 && i < prop.size())
					{
						// switch actual brush
						if (mMode == MODE_BRUSH)
							mBrushIndex = i;
						if (mMode == MODE_ERASER)
							mEraserIndex = i;
						setCurrentBrush();
					}
				}

				updateSlider();
				updateScroll();
				updatePanel();

				mScrolling = false;
			}

			// スライダ処理の終了処理
			if (mSliderWidth.isSliding())
			{
				// Ending a slider drag is where the changed size or opacity reaches the native
				// engine.
				currentBrush().setNative(ndk());
				mSliderWidth.onTouchUp();
			}
			if (mSliderOpaque.isSliding())
			{
				currentBrush().setNative(ndk());
				mSliderOpaque.onTouchUp();
			}


			mMoved = false;
			// Clears the tap state so the next touch starts fresh and no row stays highlighted.
			mHilightIndex = -1;
		}

		mTouching = false;
	}

	// ■■■ 初期化

	public void saveBrush()
	{
		LayerPaint act = mParent.act();

		// ブラシ
		for (int i = 0; i < mBrushList.size(); i++)
		{
			BrushProperty prop = mBrushList.get(i);
			// Each brush is stored under its list's key prefix and its position, so list order
			// survives a restart.
			prop.saveProperty(act, STR_BRUSH, i);
		}
		for (int i = 0; i < mEraserList.size(); i++)
		{
			BrushProperty prop = mEraserList.get(i);
			prop.saveProperty(act, STR_ERASER, i);
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(act);
		SharedPreferences.Editor edit = pref.edit();
		// The counts tell loadBrush how many indexed entries to read back.
		edit.putInt(STR_BRUSH_NUM,  mBrushList.size());
		edit.putInt(STR_ERASER_NUM, mEraserList.size());
		edit.commit();
	}

	static final String STR_BRUSH = "Brush";
	static final String STR_ERASER = "Eraser";
	static final String STR_BRUSH_NUM = "BrushNum";
	static final String STR_ERASER_NUM = "EraserNum";

	public void loadBrush()
	{
		LayerPaint act = mParent.act();

		int i, num;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(act);
		num = pref.getInt(STR_BRUSH_NUM, 0);
		// A saved count of zero or a missing count leaves the defaults from initBrush in place; a
		// positive count replaces that whole list.
		if (num > 0)
		{
			mBrushList.clear();
			for(i = 0; i < num; i++)
			{
				BrushProperty prop = new BrushProperty();
				prop.loadProperty(act, STR_BRUSH, i);
				mBrushList.add(prop);
			}
		}
		num = pref.getInt(STR_ERASER_NUM, 0);
		if (num > 0)
		{
			mEraserList.clear();
			for(i = 0; i < num; i++)
			{
				BrushProperty prop = new BrushProperty();
				prop.loadProperty(act, STR_ERASER, i);
				mEraserList.add(prop);
			}
		}
		// 一覧が空ならデフォルトのブラシを入れておく

		if (mBrushList.size() == 0)
		{
			// Fallback so the list is never empty; uses BrushProperty's no-argument settings.
			BrushProperty prop = new BrushProperty();
			mBrushList.add(prop);
		}
		if (mEraserList.size() == 0)
		{
			BrushProperty prop = new BrushProperty();
			mEraserList.add(prop);
		}
	}
}
