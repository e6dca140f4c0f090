/*
 * Draws a tool palette into an off-screen buffer and maps touches on it to tool changes. The
 * buffer holds a two-row grid of five buttons (indices 0 to 9, row*5+column) plus a column of two
 * zoom buttons (indices 10 and 11). resize must run before anything that reads the buffer. It
 * allocates the buffer, scales the icons and calls updatePanel; overlay then copies the buffer
 * onto a canvas at the panel's layout position. onTouchDown tells the native view about the chosen
 * tool, redraws the palette, refreshes the bottom menu icon and updates the option panel for
 * drawing tools.
 */
package org.talvavan.www.layerpaint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class UILPTool {
	
	public static final int TOOL_BRUSH  = 0;	//ブラシツール
	public static final int TOOL_ERASER = 1;	//消しゴムツール
	public static final int TOOL_LINE   = 2;	//直線ツール
	public static final int TOOL_RECT   = 3;	//矩形ツール
	public static final int TOOL_SELECT = 4;	//選択ツール
	public static final int TOOL_SPOIT  = 5;	//スポイトツール
	public static final int TOOL_MOVE   = 6;	//移動ツール
	public static final int TOOL_BUCKET = 7;	//バケツツール
	public static final int TOOL_GRAD   = 8;	//グラデーションツール
	public static final int TOOL_HAND   = 9;	//ハンドツール
	public static final int TOOL_ZOOMIN = 10;	//ズームイン
	public static final int TOOL_ZOOMOUT= 11;	//ズームアウト
		
	/**
	 * Only grid touches set this, so it stays 0 to 9; it indexes toolIconSrc and toolIcon, whose
	 * order matches the TOOL_ constants.
	 */
	private int		mActiveTool		= 0;	//現在のアクティブツール
	
	/**
	 * Side of one square button in pixels, reread from the parent on each resize.
	 */
	private int		mToolUnit		= 10;	//ツールパレットの大きさ
	/**
	 * Null until resize runs, so width, height, updatePanel and overlay need resize first.
	 */
	private Bitmap	mView			= null;	//描画バッファ

	private Bitmap	mIconBrush		= null;
	private Bitmap	mIconEraser		= null;
	private Bitmap 	mIconLine		= null;
	private Bitmap	mIconRect		= null;
	private Bitmap 	mIconSelect		= null;
	private Bitmap	mIconSpoit		= null;
	private Bitmap	mIconMove		= null;
	private Bitmap	mIconBucket		= null;
	private Bitmap 	mIconGrad		= null;
	private Bitmap  mIconHand		= null;
	private Bitmap  mIconZoomIn		= null;
	private Bitmap  mIconZoomOut	= null;
	
	UILPPanel		mPanel			= new UILPPanel();
	
	private UILP	mParent;
	public UILPTool(UILP p){
		mParent 	= p;
		mToolUnit 	= mParent.toolUnit();
	}
	public int activeTool(){return mActiveTool;}
	
	public boolean brushOrEraser(){
		if(mActiveTool == TOOL_BRUSH ) return true;	//ブラシ
		if(mActiveTool == TOOL_ERASER) return true;	//消しゴム
		return false;
	}

	int width(){
		return mView.getWidth();
	}
	int height(){
		return mView.getHeight();
	}
	public Rect getLayoutRect(){
		return mPanel.getLayoutRect();
	}
	public UILPPanel getLayoutPanel(){
		return mPanel;
	}
	private NativeMangaView ndk(){
		return mParent.act().getNative();
	}
	
	/**
	 * Decodes a new full-size bitmap on every call; an index outside 0 to 11 gives null.
	 */
	public Bitmap toolIconSrc(int i){

		LayerPaint 	act = mParent.act();
		Bitmap		dst = null;
		
		if(i == 0) dst = BitmapFactory.decodeResource(act.getResources(), R.drawable.tool_brush);
		if(i == 1) dst = BitmapFactory.decodeResource(act.getResources(), R.drawable.tool_eraser);
		if(i == 2) dst = BitmapFactory.decodeResource(act.getResources(), R.drawable.tool_line);
		if(i == 3) dst = BitmapFactory.decodeResource(act.getResources(), R.drawable.tool_fillrect);
		if(i == 4) dst = BitmapFactory.decodeResource(act.getResources(), R.drawable.tool_selectrect);
		if(i == 5) dst = BitmapFactory.decodeResource(act.getResources(), R.drawable.tool_spoit);
		if(i == 6) dst = BitmapFactory.decodeResource(act.getResources(), R.drawable.tool_move);
		if(i == 7) dst = BitmapFactory.decodeResource(act.getResources(), R.drawable.tool_bucket);
		if(i == 8) dst = BitmapFactory.decodeResource(act.getResources(), R.drawable.tool_gradient);
		if(i == 9) dst = BitmapFactory.decodeResource(act.getResources(), R.drawable.tool_hand);
		if(i == 10)dst = BitmapFactory.decodeResource(act.getResources(), R.drawable.tool_zoomin);
		if(i == 11)dst = BitmapFactory.decodeResource(act.getResources(), R.drawable.tool_zoomout);

		return dst;
	}
	//描画バッファのリサイズ
	public boolean resize(int wd,int ht){

		mToolUnit 		= mParent.toolUnit();
	
		// Rereading the unit before this check means a changed unit still forces a rebuild even
		// when the width is unchanged.
		if(mView != null && mView.getWidth() == wd && mView.getHeight() == mToolUnit*3) return false;

		// Three units tall: a half-unit margin, two button rows, then another half-unit.
		mView			= mPanel.initBitmap(wd, mToolUnit * 3);

		// Icons are scaled to 80% of the cell, e.g. 80 px in a 100 px cell.
		mIconBrush		= UILP.fitHeight(toolIconSrc(0), (int)(mToolUnit*0.8));
		mIconEraser		= UILP.fitHeight(toolIconSrc(1), (int)(mToolUnit*0.8));
		mIconLine		= UILP.fitHeight(toolIconSrc(2), (int)(mToolUnit*0.8));
		mIconRect		= UILP.fitHeight(toolIconSrc(3), (int)(mToolUnit*0.8));
		mIconSelect		= UILP.fitHeight(toolIconSrc(4), (int)(mToolUnit*0.8));
		mIconSpoit		= UILP.fitHeight(toolIconSrc(5), (int)(mToolUnit*0.8));
		mIconMove		= UILP.fitHeight(toolIconSrc(6), (int)(mToolUnit*0.8));
		mIconBucket		= UILP.fitHeight(toolIconSrc(7), (int)(mToolUnit*0.8));
		mIconGrad		= UILP.fitHeight(toolIconSrc(8), (int)(mToolUnit*0.8));
		mIconHand		= UILP.fitHeight(toolIconSrc(9), (int)(mToolUnit*0.8));
		mIconZoomIn		= UILP.fitHeight(toolIconSrc(10), (int)(mToolUnit*0.8));
		mIconZoomOut	= UILP.fitHeight(toolIconSrc(11), (int)(mToolUnit*0.8));
		
		updatePanel();
		return true;
	}

	private Bitmap toolIcon(int i){
		if(i == 0) return mIconBrush;
		if(i == 1) return mIconEraser;
		if(i == 2) return mIconLine;
		if(i == 3) return mIconRect;
		if(i == 4) return mIconSelect;
		if(i == 5) return mIconSpoit;
		if(i == 6) return mIconMove;
		if(i == 7) return mIconBucket;
		if(i == 8) return mIconGrad;
		if(i == 9) return mIconHand;
		if(i == 10)return mIconZoomIn;
		if(i == 11)return mIconZoomOut;
		return null;
	}

	//ツールパレットを中央に配置するためのX座標
	private int toolOfsCenter(){

		// Palette width is five grid columns, a half-unit gap and one zoom column; with width 700
		// and unit 100 the offset is 350 - 325 = 25.
		int wd = (int)(6.5*mToolUnit);

		return width()/2-wd/2;
	}
	private Rect toolRect(int x,int y){

		// Example: unit 100 and offset 25 give cell (2,1) the span x 225..325, y 150..250.
		int x1 		= toolOfsCenter() + x * mToolUnit;
		int y1		= mToolUnit/2+mToolUnit*y;

		return new Rect(x1, y1, x1+mToolUnit, y1+mToolUnit);
	}
	private Rect toolRect2(int i){

		// Zoom buttons sit 5.5 units right of the palette start, so i=1 with offset 25 spans x
		// 575..675, y 150..250.
		int x 	= (int)(5.5*mToolUnit);
		int y	= mToolUnit/2 + (mToolUnit * i);

		return new Rect(toolOfsCenter()+x, y, toolOfsCenter()+x+mToolUnit,y+mToolUnit);
	}
	//ツールパネルを更新
	public void updatePanel(){

		int 	x,y;
		Paint 	p 		= new Paint();

		mView.eraseColor(0xff404040);
		Canvas	cs	= new Canvas(mView);

		// setColor also sets the paint's alpha from the theme color, which is why alpha is forced
		// to 255 before each button.
		p.setColor(mParent.colorTheme());

		for(y = 0; y < 2;y++) for(x = 0; x < 5;x++){

			p.setAlpha(255);

			int 	i 	= y * 5 + x;
			Bitmap	icon= toolIcon(i);
			Rect	rc	= toolRect(x,y);

			// Shrinking each side by one pixel leaves a line of background between neighbouring
			// cells.
			rc.left++;
			rc.top++;
			rc.right--;
			rc.bottom--;

			cs.drawRect(rc, p);

			// Centres the icon in its cell: an 80 px icon in a 100 px cell starts 10 px in.
			int ax = mToolUnit/2-icon.getWidth()/2;
			int ay = mToolUnit/2-icon.getHeight()/2;

			Rect rc2= toolRect(x,y);

			// Only the active tool's icon is drawn faded; alpha goes back to 255 at the next cell.
			if(i == mActiveTool) p.setAlpha(64);

			cs.drawBitmap(icon, ax + rc2.left, ay + rc2.top, p);
		}

		// Zoom buttons are never the active tool, so they are all drawn opaque.
		p.setAlpha(255);

		for(x = 0;x < 2;x++){
			Rect	rc	= toolRect2(x);

			rc.left++;
			rc.top++;
			rc.right--;
			rc.bottom--;

			cs.drawRect(rc, p);

			Bitmap	icon= toolIcon(10+x);

			int ax = mToolUnit/2-icon.getWidth()/2;
			int ay = mToolUnit/2-icon.getHeight()/2;

			Rect rc2= toolRect2(x);

			cs.drawBitmap(icon, ax + rc2.left, ay + rc2.top, p);
		}
	}

	public void overlay(Canvas dc){

		Rect rc = this.getLayoutRect();

		dc.drawBitmap(mView, rc.left, rc.top, null);
	}

	public void refreshBottomTool(){

		// Sends the freshly decoded full-size icon, not the cached scaled one.
		Bitmap 	b = toolIconSrc(mActiveTool);

		mParent.menu().updateToolIcon(b);
	}
	public void onTouchDown(int x,int y){

		int 		i,k;

		for(i = 0; i < 2;i++) for(k = 0; k < 5;k++){

			// Touch points are tested against rectangles in buffer coordinates; Rect.contains
			// excludes the right and bottom edges, so adjacent cells never both match.
			if(toolRect(k,i).contains(x, y)){

				int s = i * 5 + k;	//ツール番号取得

				// The native side is updated first, then the palette and bottom icon are redrawn
				// to match.
				ndk().nSetTool(s);
				mActiveTool = s;	//アクティブツールのセット

				updatePanel();
				refreshBottomTool();

				if(mActiveTool == TOOL_BRUSH){
					mParent.option().setBrush();
					mParent.option().updateAllSpring();
				}
				// The line tool uses the same brush option settings as the brush.
				if(mActiveTool == TOOL_LINE){
					mParent.option().setBrush();
					mParent.option().updateAllSpring();
				}
				if(mActiveTool == TOOL_ERASER){
					mParent.option().setEraser();
					mParent.option().updateAllSpring();
				}
			}
		}
		// Zoom buttons only call the native zoom and leave the active tool unchanged.
		for(i = 0;i < 2;i++){
			if(toolRect2(i).contains(x, y)){
				if(i == 0){
					ndk().onZoomIn();
				}
				if(i == 1){
					ndk().onZoomOut();
				}
			}
		}
	}
}
