/*
 * Draws a layer panel into an offscreen bitmap and handles touches on it. The top section shows
 * the active layer's opacity bar, blend-mode key, and clipping and alpha-lock toggles. The middle
 * section is a scrollable list of layer rows with visibility dots and thumbnails. The bottom row
 * holds four layer operation buttons. Layer state is read from the native view through ndk() and
 * cached in mList, which is ordered bottom to top, while rows are drawn top to bottom. resize only
 * records a candidate size; ensureDelayedResizeHandled rebuilds the bitmaps on the next draw, so
 * resize must run before the first draw. Touches run down, move, then up, sharing the drag fields,
 * and each edit re-reads the list and repaints.
 */
package org.talvavan.www.layerpaint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

public class UILPLayer {
    /**
     * Blend codes as returned by nGetLayerBlend; the blend key cycles 0, 1, 2 and then back to 0.
     */
    static final int BLEND_NORMAL = 0;
    static final int BLEND_MUL = 1;
    static final int BLEND_ADD = 2;
    /**
     * Pixel width of the scrollbar strip at the right edge of the scroll area.
     */
    static final int SCR_M = 8; /* スクロールインジケータの幅 */

    private UILP mParent;
    /**
     * Base size in pixels; every panel dimension is a multiple of it, and resize replaces it.
     */
    private int mToolUnit = 100;
    /**
     * mView is the whole panel; mScrollArea holds only the layer list, which is painted separately
     * and then copied below the top panel.
     */
    private Bitmap mView = null;
    private Bitmap mScrollArea = null;
    private SpringScroll mSpring = null;
    /**
     * Touch-down point in panel coordinates, used to tell a tap from a drag.
     */
    private int mDownX = 0;
    private int mDownY = 0;
    /**
     * Set when a touch starts on a row outside the visibility column; together with mMoved staying
     * false at touch up, it selects that layer.
     */
    private boolean mLayerDown = false;
    private boolean mMoved = false;
    /**
     * Layer index under a pressed row, or -1 when there is none.
     */
    private int mHilightIndex = -1;
    private boolean mTouching = false;
    /**
     * True while dragging the opacity bar; mDragOpaque holds the previewed 0..255 value, which is
     * sent to native only at touch up.
     */
    private boolean mOpaqueChanging = false;
    private int mDragOpaque = 255;
    /**
     * Icons decoded once; mClipping is scaled to row height and the others to one tool unit.
     */
    private Bitmap mClipping = null;
    private Bitmap mClippingBase = null;
    private Bitmap mClippingCheck = null;
    private Bitmap mLockAlphaBase = null;
    private Bitmap mLayerOpAdd = null;
    private Bitmap mLayerOpRemove = null;
    private Bitmap mLayerOpUpper = null;
    private Bitmap mLayerOpLower = null;

    /**
     * One entry per layer, where index 0 is the bottom layer, matching native indices.
     */
    private ArrayList<LayerProperty> mList = null;

    // リサイズは次の描画時まで遅延して反映する
    UILPPanel mPanel = new UILPPanel();
    /**
     * Pending size that the next draw will apply.
     */
    boolean mNeedResize = false;
    int newWidthCandidate;
    int newHeightCandidate;

    /**
     * The tool unit comes from the parent, but no bitmaps exist until resize has been called and a
     * draw has applied it.
     */
    public UILPLayer(UILP parent) {
        mParent = parent;
        mSpring = new SpringScroll();
        mToolUnit = mParent.toolUnit();
    }

    /** 幅を取得 **/
    public int width() {
        // Valid only after a pending resize has been applied, since mView starts as null.
        return mView.getWidth();
    }

    /** 高さを取得 **/
    public int height() {
        return mView.getHeight();
    }

    /** レイヤ1段の高さ **/
    public int layerHeight() {
        // One and a half units, e.g. a unit of 100 gives rows 150 pixels high.
        return (int) (mToolUnit * 1.5f);
    }

    /** 高さ: レイヤの不透明度や合成モードキーを表示する上部(ユニット3) **/
    public int topPanelHeight() {
        return mToolUnit * 3;
    }

    /** 高さ: レイヤ操作ボタンを表示する下部(ユニット1) **/
    public int bottomPanelHeight() {
        return mToolUnit;
    }

    /** 幅: レイヤの表示/非表示を切り替える部分の幅(ユニット1) **/
    public int visibleWidth() {
        return mToolUnit;
    }

    public Rect getLayoutRect() {
        return mPanel.getLayoutRect();
    }

    public UILPPanel getLayoutPanel() {
        return mPanel;
    }

    public Rect scrollAreaRect() {
        final int y = topPanelHeight();
        // Panel coordinates starting below the top panel; e.g. unit 100 and a scroll area 800 high
        // give (0, 300, width, 1100).
        return new Rect(0, y, mScrollArea.getWidth() + 0, mScrollArea.getHeight() + y);
    }

    /** タッチY座標から位置を求める **/
    private int activeIndex(int touchY) {
        // 上から下に並ぶ現在位置(画面上の順)
        final int downIndex =(touchY - mSpring.ofsy()) / layerHeight();
        // インデックスを反転して返す
        return ndk().nGetLayerNum() - downIndex - 1;
    }

    /** インデックスが範囲内か **/
    private boolean isLayerIndex(int index) {
        if (index < 0) { return false; }
        return index < ndk().nGetLayerNum();
    }

    /**
     * Looked up through the parent's activity on each call.
     */
    private NativeMangaView ndk() {
        return mParent.act().getNative();
    }

    /* 各レイヤの情報を読み込む */
    public void updateList() {
        // Old thumbnails are released before the list is replaced.
        if (mList != null) {
            // mListを作り直す前に、サムネイルを解放する
            for (int i = 0; i < mList.size(); i++) {
                mList.get(i).clearThumb();
            }
        }
        // 配列をつくる
        mList = new ArrayList<LayerProperty>();
        // レイヤ数を取得
        final int LayerNum = ndk().nGetLayerNum();
        // レイヤ情報を読み込む前に、全管理オブジェクトを作る
        for (int i = 0; i < LayerNum; i++) {
            mList.add(new LayerProperty());
        }
        // レイヤの内容を読み込んで反映
        for (int i = 0; i < mList.size(); i++) {
            updateList(i);
        }
        // スクロールの項目数を更新
        mSpring.setItemSize(layerHeight(), mList.size());
    }

    /* 各レイヤの情報を読み込む */
    public void updateList(int index) {
        // Indexes outside the current list return without effect.
        if (index < 0) { return; }
        if (index >= mList.size()) { return; }
        LayerProperty item = mList.get(index);
        item.updateThumb(ndk(), index);
        item.mVisible = ndk().nGetLayerVisible(index);
        item.mAlpha = ndk().nGetLayerAlpha(index);
        item.mClipping = ndk().nGetLayerClipping(index);
    }

    public void initSpring() {
        // Applies any pending size first, so the spring is initialised with the current scroll
        // area and list.
        ensureDelayedResizeHandled();
        mSpring.setItemSize(layerHeight(), mList.size());
        mSpring.init();
    }

    /** 保留中のリサイズを反映してレイヤリストをリフレッシュ **/
    private void ensureDelayedResizeHandled() {
        if (!mNeedResize) { return; }
        // Cleared before rebuilding because updateList and updatePanel below call back into this
        // method and would otherwise repeat the rebuild.
        mNeedResize = false;
        mView = mPanel.initBitmap(newWidthCandidate, newHeightCandidate);
        // 上下のパネルの高さ分を除いた高さをスクロール領域にする
        int scrollAreaHeight = mView.getHeight() - topPanelHeight() - bottomPanelHeight();
        // Keeps the bitmap height positive when the panel is shorter than both panels together,
        // e.g. height 350 at unit 100 gives -50, which becomes 10.
        if (scrollAreaHeight < 10) { scrollAreaHeight = 10; }
        if (mScrollArea != null) { mScrollArea.recycle(); }
        mScrollArea = Bitmap.createBitmap(mView.getWidth(), scrollAreaHeight, Bitmap.Config.ARGB_8888);
        mSpring.onResize(mScrollArea.getWidth(), mScrollArea.getHeight());
        updateList();
        updatePanel();
    }

    /** このパネルの幅と高さを更新 **/
    private void applyNewSize(int forceW, int forceH) {
        newWidthCandidate = forceW;
        newHeightCandidate = forceH;
        // Without a bitmap the resize is always flagged; with one, an unchanged size returns
        // without flagging. The candidates are stored in both cases.
        if (mView == null) {
            // 問答無用
        } else if (mView.getWidth() == forceW && mView.getHeight() == forceH) {
            return;
        }
        mNeedResize = true;
    }

    /** 使う画像素材を読み込み、サイズを更新 **/
    public void resize(int w, int h, int toolunit) {
        // The unit is set before the icons are decoded, and icons are decoded only while mClipping
        // is null, so only the first call sets their scale.
        mToolUnit = toolunit;
        ensureBitmapInitialize();
        applyNewSize(w, h);
    }

    private void ensureBitmapInitialize() {
        if (mClipping == null) {
            LayerPaint act = mParent.act();
            mClipping = UILP.fitHeight(
                    BitmapFactory.decodeResource(act.getResources(), R.drawable.clipping), layerHeight());
            mClippingBase = UILP.fitHeight(
                    BitmapFactory.decodeResource(act.getResources(), R.drawable.clipping_base), mToolUnit);
            mClippingCheck = UILP.fitHeight(
                    BitmapFactory.decodeResource(act.getResources(), R.drawable.clipping_check), mToolUnit);
            mLockAlphaBase = UILP.fitHeight(
                    BitmapFactory.decodeResource(act.getResources(), R.drawable.lockapha_base), mToolUnit);
            mLayerOpAdd = UILP.fitHeight(
                    BitmapFactory.decodeResource(act.getResources(), R.drawable.layer_op_add), mToolUnit);
            mLayerOpRemove = UILP.fitHeight(
                    BitmapFactory.decodeResource(act.getResources(), R.drawable.layer_op_remove), mToolUnit);
            mLayerOpUpper = UILP.fitHeight(
                    BitmapFactory.decodeResource(act.getResources(), R.drawable.layer_op_upper), mToolUnit);
            mLayerOpLower = UILP.fitHeight(
                    BitmapFactory.decodeResource(act.getResources(), R.drawable.layer_op_lower), mToolUnit);
        }
    }

    /** スクロールエリア(レイヤ一覧)を描画 **/
    private void updateScrollArea() {
        ensureDelayedResizeHandled();
        // Clears to fully transparent so gaps between rows show the panel background.
        mScrollArea.eraseColor(0);

        Paint pt = new Paint();
        Canvas cs = new Canvas(mScrollArea);
        Paint black = new Paint();
        black.setColor(0xff606060); /* 線の色 */
        black.setStyle(Paint.Style.STROKE);

        final int ActiveLayerIndex = ndk().nGetActiveLayer();
        // mListは下から上の順番で、現在のレイヤ情報が入っているので、逆順でループ
        for (int i = 0; i < mList.size(); i++) {
            // 逆順にインデックスを作る
            int layerIndex = mList.size() - i - 1;
            LayerProperty item = mList.get(layerIndex);
            // i番目のy座標。xは原点に固定
            final int y = layerHeight() * i + mSpring.ofsy();
            int x = 0;
            // まず背景
            Rect rc = new Rect(x + 1,
                    y + 1,
                    mScrollArea.getWidth() + x - 1,
                    layerHeight() + y - 1);
            pt.setColor(0xffffffff);
            cs.drawRect(rc, pt);
            // 次に、描き込み中のレイヤはハイライト色で上塗り
            if (layerIndex == ActiveLayerIndex) {
                pt.setColor(0x300095FF);
                cs.drawRect(rc, pt);
            }
            // マウスオーバーの色
            if (layerIndex != ActiveLayerIndex && layerIndex == mHilightIndex && ! mMoved) {
                pt.setColor(0x180095FF);
                cs.drawRect(rc, pt);
            }
            // 次に、レイヤの表示フラグ
            pt.setColor(0xffffffff);
            pt.setAntiAlias(true);
            // A white circle of radius unit/6 is always drawn, and a grey dot of radius unit/8 is
            // drawn inside it when the layer is visible; visibleWidth()/2 equals mToolUnit/2.
            cs.drawCircle(x + visibleWidth() / 2, y + layerHeight() / 2, mToolUnit / 6, pt);
            if (item.mVisible) {
                pt.setColor(0xffc0c0c0);
                cs.drawCircle(x + mToolUnit / 2, y + layerHeight() / 2, mToolUnit / 8, pt);
            }
            // サムネイル書き込み
            if (item.mThumb != null) {
                // 幅はレイヤ高さの1.5倍、高さはレイヤ高さに収まるよう、0.9を掛けて余白を取る
                float magW = ((float) layerHeight() * 1.5f) / item.mThumb.getWidth();
                magW *= 0.9f;
                float magH = ((float) layerHeight()) / item.mThumb.getHeight();
                magH *= 0.9f;
                // 小さいほうの倍率を使う
                float magFact = magW;
                if (magH < magW) { magFact = magH; }
                int w = (int) (item.mThumb.getWidth() * magFact);
                int h = (int) (item.mThumb.getHeight() * magFact);
                int offsetX = x + mToolUnit;
                int offsetY = y + layerHeight() / 2 - h / 2;

                // クリッピングアイコンを描いて、その分右にずらす
                if (item.mClipping) {
                    cs.drawBitmap(mClipping, offsetX, offsetY, null);
                    offsetX += mClipping.getWidth();
                }
                // そのあとに中身を表示
                Matrix mx = new Matrix();
                // Scaling before translating keeps the offset in unscaled pixels.
                mx.postScale(magFact, magFact);
                // 描画位置へ移動
                mx.postTranslate(offsetX, offsetY);
                Paint ptx = new Paint();
                ptx.setFilterBitmap(true);
                cs.drawBitmap(item.mThumb, mx, ptx);
                // The border uses the truncated w and h, so it can be up to a pixel smaller than
                // the scaled image.
                cs.drawRect(new Rect(offsetX, offsetY, w + offsetX, h + offsetY), black);
            }
        }
        // スクロールバーを描画
        if (mSpring.canScroll()) {
            Rect rc = new Rect(
                    mScrollArea.getWidth() - SCR_M,
                    0,
                    mScrollArea.getWidth(),
                    mScrollArea.getHeight());
            Rect rcInd = new Rect(rc.left + 1,
                    (int) (rc.height() * mSpring.scrollPosRatio()),
                    rc.right - 1,
                    (int) (rc.height() * mSpring.scrollPosRatio()) + (int) (rc.height() * mSpring.scrollAreaRatio()));
            Paint ptx = new Paint();
            ptx.setColor(0xff808080);
            cs.drawRect(rc, ptx);
            ptx.setColor(0xffd0d0d0);
            cs.drawRect(rcInd, ptx);
        }
    }

    /** 各種描画 **/
    public void updateAll() {
        updateList();
        updatePanel();
    }

    /** 各種描画 **/
    public void updatePanel() {
        ensureDelayedResizeHandled();
        // Translucent grey background behind all sections.
        mView.eraseColor(0xF0C0C0C0);
        Canvas c = new Canvas(mView);
        Paint pt = new Paint();
        pt.setColor(0xffffffff);
        // 現在描き込み中のレイヤ情報を取得
        final int ActiveLayerIndex = ndk().nGetActiveLayer();
        // その情報を反映して描画
        int opacity = ndk().nGetLayerAlpha(ActiveLayerIndex);
        if (mOpaqueChanging) { opacity = mDragOpaque; } // ドラッグ中はその値を強制
        int textSize = (int) (mToolUnit * 0.4);  // ミニフォントサイズ
        // 不透明度のバー
        Rect rect = new Rect(0 + 2,
                0 + 2,
                (int) (opacity * 0.8f * mView.getWidth() / 255.0f) - 2,
                0 + mToolUnit - 2);
        c.drawRect(rect, pt);
        // 「〜%」表記に
        String str = String.valueOf(opacity * 100 / 255) + "%";
        final int textOfsX = rect.left + textSize / 4; // 左に少しあける
        final int textOfsY = rect.top + mToolUnit / 2 - textSize / 2; // 縦は中央に置きたい
        UILP.drawText(c, textSize, textOfsX, textOfsY, str);
        // 次の段: 合成モードボタン
        rect = new Rect(0 + 2,
                0 + mToolUnit + 2,
                0 + mToolUnit * 4 - 2,
                0 + mToolUnit + mToolUnit - 2);
        pt.setColor(0xffe0e0e0);
        c.drawRect(rect, pt);
        // 合成モードの名前を取得
        int blend = ndk().nGetLayerBlend(ActiveLayerIndex);
        // Any code other than BLEND_MUL or BLEND_ADD shows the normal label.
        str = mParent.act().getString(R.string.blend_normal);
        if (blend == BLEND_MUL) { str = mParent.act().getString(R.string.blend_mul); }
        if (blend == BLEND_ADD) { str = mParent.act().getString(R.string.blend_add); }
        final int modeOfsX = rect.left + textSize / 4; // 左に少しあける
        final int modeOfsY = 0 + mToolUnit + mToolUnit / 2 - textSize / 2; // 縦は中央にあわせる
        UILP.drawText(c, textSize, modeOfsX, modeOfsY, str);
        // 次の段: クリッピングと透明度ロックのボタン
        boolean clippable = ndk().nLayerClippable(ActiveLayerIndex);
        Paint ptx = new Paint();
        if (!clippable) {
            ptx.setAlpha(0x40);
        }
        int bmpDstY = 0 + mToolUnit * 2;
        int bmpDstX = mClippingBase.getWidth();
        c.drawBitmap(mClippingBase, 0, bmpDstY, ptx);
        c.drawBitmap(mLockAlphaBase, bmpDstX, bmpDstY, null);
        if (ndk().nGetLayerClipping(ActiveLayerIndex)) {
            c.drawBitmap(mClippingCheck, 0, bmpDstY, ptx);
        }
        if (ndk().nGetLayerLockAlpha(ActiveLayerIndex)) {
            c.drawBitmap(mClippingCheck, bmpDstX, bmpDstY, null);
        }

        // 最後にスクロールエリアも更新
        updateScrollArea();

        // スクロールエリアを貼り付け、下段のレイヤ操作ボタンを描画
        Canvas cs = new Canvas(mView);
        cs.drawBitmap(mScrollArea, 0, topPanelHeight(), null);
        // Four one-unit buttons at the bottom: add, remove, upper, lower, in the order onTouchDown
        // maps them; each is drawn at alpha 0x20 when native reports the operation unavailable.
        int oy = mView.getHeight() - mToolUnit;
        pt.setColor(0xff606060); /* 線の色 */
        for (int i = 0; i < 4; i++) {
            int x = mToolUnit * i;
            Rect rc = new Rect(x + 1,
                    oy + 1,
                    mToolUnit + x - 1,
                    mToolUnit + oy - 1);
            cs.drawRect(rc, pt);
            Bitmap bmp = mLayerOpAdd;
            if (i == 1) bmp = mLayerOpRemove;
            if (i == 2) bmp = mLayerOpUpper;
            if (i == 3) bmp = mLayerOpLower;
            Paint pt2 = new Paint();
            if (i == 0 && !ndk().nCanLayerAdd()) { pt2.setAlpha(0x20); }
            if (i == 1 && !ndk().nCanLayerRemove()) { pt2.setAlpha(0x20); }
            if (i == 2 && !ndk().nCanLayerUpper()) { pt2.setAlpha(0x20); }
            if (i == 3 && !ndk().nCanLayerLower()) { pt2.setAlpha(0x20); }
            cs.drawBitmap(bmp, x, oy, pt2);
        }
    }

    /** パネルをキャンバスに重ねて描画 **/
    public void overlay(Canvas c) {
        // Applies a pending size before drawing so the copy matches the current layout rect.
        ensureDelayedResizeHandled();
        Rect pos = getLayoutRect();
        c.drawBitmap(mView, pos.left, pos.top, null);
    }

    /**
     * Re-reads every layer and repaints; updateView also refreshes the native canvas view.
     */
    private void afterEdit(boolean updateView) {
        updateList();
        updatePanel();
        if (updateView) {
            mParent.act().getNative().onUpdateView();
        }
    }

    /**
     * The top panel, scroll area and bottom panel are tested one after another rather than
     * exclusively, and the panel is repainted at the end.
     */
    public void onTouchDown(int x, int y) {
        mDownX = x;
        mDownY = y;
        mTouching = true;
        if (mDownY < topPanelHeight()) {
            int line = mDownY / mToolUnit;
            if (line == 0) {
                mOpaqueChanging = true;
                // Runs the move handler at once, so a tap sets the previewed opacity from the down
                // x.
                onTouchMove(mDownX, mDownY);
            }
            if (line == 1) {
                int ActiveLayerIndex = ndk().nGetActiveLayer();
                int blend = ndk().nGetLayerBlend(ActiveLayerIndex) + 1;
                // E.g. BLEND_ADD + 1 = 3 wraps to BLEND_NORMAL.
                if (blend >= 3) { blend = 0; }
                ndk().nSetLayerBlend(ActiveLayerIndex, blend);
                ndk().onUpdateView();
            }
            if (line == 2) {
                int ActiveLayerIndex = ndk().nGetActiveLayer();
                // Columns are two units wide; e.g. at unit 100, x 150 is clipping and x 250 is
                // alpha lock. The alpha-lock toggle relies on the final updatePanel call to
                // redraw.
                int col = mDownX / (mToolUnit * 2);
                if (col == 0) {
                    if (ndk().nLayerClippable(ActiveLayerIndex)) {
                        boolean v = ndk().nGetLayerClipping(ActiveLayerIndex);
                        ndk().nSetLayerClipping(ActiveLayerIndex, ! v);
                        afterEdit(true);
                    }
                }
                if (col == 1) {
                    boolean v = ndk().nGetLayerLockAlpha(ActiveLayerIndex);
                    ndk().nSetLayerLockAlpha(ActiveLayerIndex, ! v);
                }
            }
        }
        Rect rc = scrollAreaRect();
        if (rc.contains(mDownX, mDownY)) {
            // Converts to scroll-area coordinates; mDownX stays in panel coordinates, which match
            // here because the area starts at x 0.
            x -= rc.left;
            y -= rc.top;
            // A tap in the visibility column toggles visibility immediately instead of starting a
            // scroll.
            if (mDownX < visibleWidth()) {
                int downIndex = activeIndex(y);
                if (isLayerIndex(downIndex)) {
                    ndk().nSetLayerVisible(downIndex, ! ndk().nGetLayerVisible(downIndex));
                    afterEdit(true);
                }
            } else {
                mLayerDown = true;
                mSpring.onDown(x, y);
                mHilightIndex = activeIndex(y);
            }
        }
        // Bottom panel: the unit column picks the operation. Adding passes false and skips the
        // native view refresh; any other column, including ones past the fourth, passes true.
        if (mDownY >= mView.getHeight() - bottomPanelHeight()) {
            int index = mDownX / mToolUnit;
            if (index == 0) ndk().nAddLayer();
            if (index == 1) ndk().nDeleteLayer();
            if (index == 2) ndk().nLayerUpper();
            if (index == 3) ndk().nLayerLower();
            afterEdit(index != 0);
        }
        updatePanel();
    }

    public void onTouchMove(int x, int y) {
        if (mTouching) {
            if (mOpaqueChanging) {
                // X座標から不透明度を求める
                int opacity = (int) (((float) x / mView.getWidth()) / 0.8f * 255);
                if (opacity < 0) { opacity = 0; }
                if (opacity > 255) { opacity = 255; }
                mDragOpaque = opacity;
            }
            // The spring receives y in scroll-area coordinates on every drag, including opacity
            // drags.
            mSpring.onMove(x, y - topPanelHeight(), true);
            updatePanel();
        }
        // E.g. at unit 100 the threshold is 33 pixels; once crossed, the touch counts as a drag
        // until touch up.
        if (moveDistance(x, y) >= mToolUnit / 3) {
            mMoved = true;
        }
    }

    /**
     * Euclidean distance from the touch-down point.
     */
    private double moveDistance(int x, int y) {
        double dist = ((x - mDownX) * (x - mDownX)) + ((y - mDownY) * (y - mDownY));
        if (dist != 0) dist = Math.sqrt(dist);
        return dist;
    }

    public void onTouchUp(int x, int y) {
        mSpring.onUp(x, y - topPanelHeight());
        // Commits the previewed opacity to the active layer.
        if (mOpaqueChanging) {
            int ActiveLayerIndex = ndk().nGetActiveLayer();
            ndk().nSetLayerAlpha(ActiveLayerIndex, mDragOpaque);
            ndk().onUpdateView();
        }
        // Counts as a tap only if the touch never crossed the threshold and also ends within it; y
        // is converted to scroll-area coordinates before finding the row.
        if (mLayerDown && ! mMoved) {
            if (moveDistance(x, y) < mToolUnit / 3) {
                int downIndex = activeIndex(y - topPanelHeight());
                if (isLayerIndex(downIndex)) {
                    ndk().nSetActiveLayer(downIndex);
                }
            }
        }
        // Resets all drag state so the next touch starts clean.
        mTouching = false;
        mOpaqueChanging = false;
        mLayerDown = false;
        mMoved = false;
        mHilightIndex = -1;
        updatePanel();
    }

}
