/*
 * Tracks the vertical scroll offset of a list of equal-height items, with drag following,
 * rubber-band resistance past the ends and a decaying fling. The offset is 0 at the top and
 * negative as content moves up, with its lower bound at -(listHeight - view height). A touch runs
 * onDown, onMove, onUp. After that, onTimer, called per frame by the owner, applies the velocity
 * with friction until it falls to 0.1. setItemSize and onResize set the sizes that every bound
 * uses.
 */
package org.talvavan.www.layerpaint;

import java.util.ArrayList;

public class SpringScroll {
    // リサイズで変化
    private int mItemNum = 1;		// 全アイテム数
    private int mItemHeight = 10;	// 1アイテムの高さ(px)

    // ユーザードラッグで変化
    private float mOfsY = 0;	// 表示オフセット座標(px)
    private int mLastY = 0; 	// 最後のドラッグ座標

    // 毎フレーム変化
    private float mVelocity = 0; // スクロール速度

    // タッチ開始時、終了時、強制終了時に初期化
    private float mViscosity = 1; // スクロール抵抗の粘性(0〜1)→範囲外で減少(バネ表現)
    private boolean mTouching = false; // タッチ中か
    private long mTouchTime = 0; // タッチ開始時間
    private ArrayList<Float> mVelocityList = new ArrayList<Float>(); // 速度急変対策


    // スクロール領域の大きさ
    private int mWidth = 10;
    private int mHeight = 10;

    // サイズ更新
    public void setItemSize(int itemHeight, int itemNum) {
	mItemHeight = itemHeight;
	mItemNum = itemNum;
    }
    public void onResize(int width, int height) {
	mWidth = width;
	mHeight = height;
    }

    public int ofsy() { return (int)mOfsY; }
    /**
     * Resets only offset and velocity; viscosity, touch state and the velocity history are left as
     * they are.
     */
    public void init() {mOfsY = 0; mVelocity = 0;}

    public boolean autoScrolling() {
	return Math.abs(mVelocity) > 0.1;
    }

    /*
     * 速度更新(タッチ・自動移動共通)
     */
    public void updateVelocity(int y, int lastY) {
	// Keeps the last three move deltas and uses the one with the largest magnitude, so a small
	// final step before release does not kill the fling. Example: deltas 12, -3, 4 give velocity
	// 12, and ties keep the earlier one.
	mVelocityList.add((y - lastY) * 1.0f);
	if (mVelocityList.size() > 3) mVelocityList.remove(0);

	// 絶対値最大を選択
	mVelocity = mVelocityList.get(0);
	for (int i = 1; i < mVelocityList.size(); ++i) {
	    float v = mVelocityList.get(i);
	    if (Math.abs(v) > Math.abs(mVelocity)) {
		mVelocity = v;
	    }
	}
    }

    /*
     * オフセット補正
     */
    public void forceOfs() {
	if (!canScroll()) {
	    mOfsY = 0; return;	// スクロールしない場合は位置固定
	}

	if (mOfsY > 0)
	    mOfsY = 0;

	// Example: 20 items of 50 px in a 400 px view give max 600, so the offset stays within
	// -600..0.
	int max = listHeight() - mHeight;
	if (mOfsY < -max)
	    mOfsY = -max;
    }

    /*
     * はみだしスクロール判定 : -1=上にはみ出し, 1=下にはみ出し, 0=問題なし
     */
    public int outOfScroll() {
	if (mOfsY > 0) return -1;

	int max = listHeight() - mHeight;
	if (mOfsY < -max) return 1;
 
	return 0;
    }

    public boolean canScroll() {
	return listHeight() > mHeight;
    }

    // スクロールバー位置
    public float scrollPosRatio() {
	// Fraction of the list above the view, e.g. offset -300 in a 1000 px list gives 0.3.
	return -mOfsY / listHeight();
    }

    // スクロールバー大きさ
    public float scrollAreaRatio() {
	return (float)mHeight / listHeight();
    }

    //
    // 入力
    //
    public int listHeight() { return mItemHeight * mItemNum; }
    public void clearVelocity() {
	mVelocity = 0;
    }
    public void onDown(int x, int y) {
	// スクロールエリア外判定(暫定)
	if (y < 0) return;
	// A touch outside 0..mHeight is ignored, so after an earlier onUp mTouching stays false and
	// later moves don't scroll.
	if (y > mHeight) return;

	mVelocity = 0;	// 速度ゼロ
	mVelocityList.clear();
	mLastY = y;
	mTouching = true;
	mTouchTime = System.currentTimeMillis(); 
    }

    public void onMove(int x, int y, boolean updating) {
	// Velocity is recorded before the checks, so moves with updating false still feed the fling
	// history. It is measured against mLastY, which only advances on a scrolled move.
	updateVelocity(y, mLastY);

	if (!updating) { return; }
	if (!mTouching) { mVelocity = 0; return; } 
	// Each move made while out of range multiplies viscosity by 0.8, so resistance grows with the
	// drag: 1, 0.8, 0.64 and so on.
	if (outOfScroll() != 0) { mViscosity *= 0.8f; } 

	int dy = y - mLastY;

	// フックの法則(適当バネ実装)
	if (mViscosity != 1) {
	    // Once viscosity has dropped, each step is capped at a tenth of an item height before
	    // scaling, e.g. 5 px for 50 px items.
	    int maxMove = mItemHeight / 10;
	    if (dy > maxMove) { dy = maxMove; }
	    if (dy < -maxMove) { dy = -maxMove; }
	} 

	mOfsY += dy * mViscosity;

	// 表示範囲外になったら強制リセット可能
	if (mViscosity < 1) {
	    // Dragging back toward the valid range while past an end snaps to the nearest bound and
	    // restores full viscosity.
	    int os = outOfScroll();
	    if (os == -1 && dy < 0) {
		forceOfs();
		mViscosity = 1;
	    }
	    if (os == 1 && dy > 0) {
		forceOfs();
		mViscosity = 1;
	    }
	}
	mLastY = y;
    }

    public void onUp(int x, int y) {
	// 連打対策
	if (x < 0) { mVelocity = 0; }
	if (x >= mWidth) { mVelocity = 0; }
	if (!mTouching) { mVelocity = 0; }
	// 短時間フリック無視
	if (System.currentTimeMillis() - mTouchTime < 100) {
	    mVelocity = 0;
	}

	// The offset is clamped on every release, so rubber-band overshoot never outlasts onUp.
	forceOfs();
	mViscosity = 1;
	mTouching = false;
    }

    public boolean onTimer() {
	// タッチ中は、更新しない
	if (mTouching) { return false; }

	// スクロール要素が無ければ、更新しない
	if (!canScroll()) { return false; }

	// Returns true when the offset moved, so the caller can redraw. Example: velocity 20 becomes
	// 18, 16.2 and so on, stopping after about 50 frames. forceOfs clamps each step but does not
	// clear the velocity at a bound.
	if (autoScrolling()) {
	    // 摩擦・減衰
	    mVelocity = (float)(mVelocity*0.9);
	    mOfsY += mVelocity;
	    // 強制スクロール量補正
	    forceOfs();
	    return true;
	}
	return false;
    }
}
