/*
 * Runs the color panel: it holds a foreground and a background color, a palette saved to the
 * default SharedPreferences, and a color picker, and draws them all into one offscreen bitmap.
 * resize must run before updatePanel, the size getters or any touch handler, because the bitmap
 * and icons are made there. The bitmap is 4 tool units tall. The picker fills the square on its
 * left, a column of four icons sits at x = height(), and the palette grid fills the rest. Every
 * color change goes to the native painter through nSetColor/nSetColorBG, and most also go to the
 * bottom menu through refrectForeBgToBottom.
 */
package org.talvavan.www.layerpaint;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class UILPColor {
	private int mToolUnit = 10;
	private Bitmap mView = null;
	
	private int mForeColor= 0xFF000000;
	private int mBGColor= 0xFFFFFFFF;
	
	private boolean mTouching = false;
	
	private ArrayList<Integer> mColors = null;
	// タッチした色
	public int mTouchColor = 0;
	
	/**
	 * Index of the selected palette entry, or -1 when none is selected.
	 */
	public int mActiveIndex = -1;
	
	ColorPicker mColorPicker = null;
	/**
	 * Holds the wheel state of the background color, which swapColor exchanges with the picker's
	 * current state.
	 */
	private ColorPicker.WheelParam mBgWheelParam = new ColorPicker.WheelParam();
	
	private Bitmap mIconColor = null;
	private Bitmap mIconAdd = null;
	private Bitmap mIconRemove = null;
	private Bitmap mIconTheme = null;
	
	// レイアウトパネル
	UILPPanel mPanel = new UILPPanel();
	
	private UILP mParent = null;
	
	public UILPColor(UILP p) {
		mParent = p;
		mToolUnit = mParent.toolUnit();
		mColors = new ArrayList<Integer>();
		mColors.add(0xFF000000);
		mColors.add(0xFFFFFFFF);
				
		mColorPicker = new ColorPicker();
		
		openPalette();
	}
	
	int width() {
		return mView.getWidth();
	}
	int height() {
		return mView.getHeight();
	}
	
	public Rect	getLayoutRect() {
		return mPanel.getLayoutRect();
	}
	public UILPPanel getLayoutPanel() {
		return mPanel;
	}
	
	/**
	 * The four icon cells are stacked one tool unit apart; with toolUnit 40 and height 160 this is
	 * (160,0,200,40), and addRect is (160,40,200,80).
	 */
	private Rect colorRect() {
		return new Rect(0 + height(), 0,
				mToolUnit + height(), 0 + mToolUnit);
	}
	private Rect addRect() {
		return new Rect(0 + height(), mToolUnit,
				mToolUnit + height(), mToolUnit + mToolUnit);
	}
	private Rect removeRect() {
		return new Rect(0 + height(), (2*mToolUnit),
				mToolUnit + height(), (2*mToolUnit) + mToolUnit);
	}
	private Rect themeRect() {
		return new Rect(0 + height(), (3*mToolUnit),
				mToolUnit + height(), (3*mToolUnit) + mToolUnit);
	}
	
	private NativeMangaView ndk() {
		return mParent.act().getNative();
	}
	
	/**
	 * A missing or zero "PalNum" keeps the default black and white palette; a missing "PalN" entry
	 * loads as 0.
	 */
	public void openPalette() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mParent.act());
		int num = preferences.getInt("PalNum", 0);
		if ( num == 0 ) return;
		mColors.clear();
		for ( int i=0; i<num; i++ ) {
			int c = preferences.getInt("Pal"+String.valueOf(i), 0);
			mColors.add(c);
		}
	}
	/**
	 * Writes the count and then each entry as "Pal0".."PalN-1", so openPalette reads back exactly
	 * this many entries.
	 */
	public void savePalette() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mParent.act());
		SharedPreferences.Editor ed = preferences.edit();
		ed.putInt("PalNum", mColors.size());
		for ( int i=0; i<mColors.size(); i++ ) {
			ed.putInt("Pal"+String.valueOf(i), mColors.get(i));
		}
		ed.commit();
	}
	
	public int currentColor() {
		return mForeColor;
	}
	public int currentR() {
		// Pulls one byte out of the ARGB int; for 0xFF336699 this gives R 51, G 102, B 153.
		return ((mForeColor >> 16) & 0xFF);
	}
	public int currentG() {
		return ((mForeColor >> 8) & 0xFF);
	}
	public int currentB() {
		return ((mForeColor >> 0) & 0xFF);
	}
	public int bgColor() {
		return mBGColor;
	}
	public int bgR() {
		return ((mBGColor >> 16) & 0xFF);
	}
	public int bgG() {
		return ((mBGColor >> 8) & 0xFF);
	}
	public int bgB() {
		return ((mBGColor >> 0) & 0xFF);
	}
	private void applyForeBG()
	{
		ndk().nSetColor(currentR(), currentG(), currentB());
		ndk().nSetColorBG(bgR(), bgG(), bgB());
	}
	
	public void swapColor()
	{
		int save = mForeColor;
		mForeColor = mBGColor;
		mBGColor = save;
		applyForeBG();
		// Swapping the wheel state keeps the picker showing the new foreground color and not the
		// old one.
		mBgWheelParam = mColorPicker.swapWheelParam(mBgWheelParam);
		mColorPicker.updateSV();
		updatePanel();
		ndk().nSetColor(currentR(), currentG(), currentB());
		ndk().nSetColorBG(bgR(), bgG(), bgB());
		refrectForeBgToBottom();
	}
	/**
	 * Does not update the bottom menu; the palette touch code calls refrectForeBgToBottom itself
	 * after this.
	 */
	public void setColor(int c) {
		mColorPicker.setColor(c);
		mForeColor = c;
		updatePanel();
		applyForeBG();
	}
	public void refrectForeBgToBottom() {
		UILPMenu menu = mParent.menu();
		menu.mForeColor = currentColor();
		menu.mBgColor = bgColor();
		menu.updatePanel();
	}
	
	private int palUnit() {
		// The result is truncated, so a tool unit of 40 gives 30.
		return (int)(mToolUnit*0.75);
	}
	private int palWidth() {
		return width() - height() - mToolUnit;
	}
	
	public void updatePanel() {
		// Clears to a translucent grey before each redraw.
		mView.eraseColor(0xC0E6E6E6);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Canvas canvas = new Canvas(mView);
		
		// 枠
		RectF outrc = new RectF( 4, 4, height()-4, height()-4 );
		paint.setColor( 0xffE0E0E0 );
		canvas.drawRect( outrc, paint );
		
		// 色空間
		mColorPicker.updatePanel(canvas, 0, 0, paint);
		
		int u = mToolUnit;
		// The first icon is redrawn on every update so that it shows the current foreground and
		// background pair.
		mIconColor.eraseColor(0xFFffffff);
		Canvas on = new Canvas(mIconColor);
		UILP.drawForeBG(currentColor(), bgColor(), on, 0, 0, u);
		
		// アイコンの枠
		paint.setColor( 0xFF606060 );
		// Frames are drawn only for the add, remove and theme rows; the color icon in row 0 has
		// none.
		canvas.drawRect( new Rect(2 + height()  , 2 + (1 * u), height() + u - 2,  (2 * u) - 2 ), paint );
		canvas.drawRect( new Rect(2 + height()  , 2 + (2 * u), height() + u - 2,  (3 * u) - 2 ), paint );
		canvas.drawRect( new Rect(2 + height()  , 2 + (3 * u), height() + u - 2,  (4 * u) - 2 ), paint );
		// アイコンの表示
		canvas.drawBitmap(mIconColor, height(), (0 * u) + 0, null);
		canvas.drawBitmap(mIconAdd, height(), (1 * u) + 0, null);
		canvas.drawBitmap(mIconRemove, height(), (2 * u) + 0, null);
		canvas.drawBitmap(mIconTheme, height(), (3 * u) + 0, null);
		
		int blank = palUnit()/8;
		int palunit = palUnit();
		int palwidth = palWidth();
		for ( int i=0; i<mColors.size(); i++ ) {
			// Entries wrap row by row; with palWidth 600 and palunit 30 there are 20 columns, so
			// entry 21 goes to column 1, row 1.
			int x = (i % (palwidth/palunit));
			int y = (i / (palwidth/palunit));
			// Each cell is offset palunit/4 down and inset by blank on each side; with toolUnit 40
			// this makes entry 21 the rect (233,40,257,64).
			Rect toolrc = new Rect(
					height()+mToolUnit+(x*palunit)+blank  , (y*palunit)+(palunit/4)+blank,
					height()+mToolUnit+((x*palunit)+palunit)-blank, (y*palunit)+(palunit/4)+palunit-blank);
			paint.setColor( mColors.get(i) );
			canvas.drawRect(toolrc, paint);
			
			// A selected cell gets a black outline with a white one inset by 1 pixel, so it shows
			// on both light and dark colors.
			if ( mActiveIndex == i) {
				Paint framePaint = new Paint();
				framePaint.setStyle(Paint.Style.STROKE);
				framePaint.setColor(Color.BLACK);
				canvas.drawRect(toolrc, framePaint);
				framePaint.setColor( Color.WHITE );
				canvas.drawRect(new Rect(
						1+toolrc.left, 1+toolrc.top,
						-1+toolrc.right, -1+toolrc.bottom
						),
						framePaint);
			}
			
		}
	}

	private void addPalette()
	{
		mColors.add( currentColor() );
		// 追加したものを選択
		mActiveIndex = mColors.size() - 1;
		savePalette();
		updatePanel();
	}
	private void removePalette()
	{
		if ( mActiveIndex < 0 ) return;
		if ( mActiveIndex >= mColors.size() ) return;
		// The selection is cleared afterwards because later entries shift down by one.
		mColors.remove( mActiveIndex );
		mActiveIndex = -1;
		savePalette();
		updatePanel();
	}

	public void resize(int w, int h) {
		// 更新
		mToolUnit = mParent.toolUnit();
		// The h argument is ignored; the height is always 4 tool units.
		h = mToolUnit * 4;
		if (mView != null) {
			// Returns early when the size is unchanged, so the icons are not rebuilt on every
			// call.
			if (mView.getWidth() == w && mView.getHeight() == h) {
				return;
			}
		}
		mView = mPanel.initBitmap( w, h );
		
		mColorPicker.resize(h);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		mIconColor = Bitmap.createBitmap(mToolUnit, mToolUnit, Bitmap.Config.ARGB_8888);
		LayerPaint act = mParent.act();
		Bitmap srcIconAdd = BitmapFactory.decodeResource(act.getResources(), R.drawable.op_add);
		mIconAdd = UILP.fitHeight(srcIconAdd, mToolUnit);
		Bitmap srcIconRemove = BitmapFactory.decodeResource(act.getResources(), R.drawable.op_remove);
		mIconRemove = UILP.fitHeight(srcIconRemove, mToolUnit);
		Bitmap srcIconTheme = BitmapFactory.decodeResource(act.getResources(), R.drawable.colortheme);
		mIconTheme = UILP.fitHeight(srcIconTheme, mToolUnit);

		mColorPicker.updateHue();
		mColorPicker.updateSV();
		
		updatePanel();
	}
	
	public void overlay( Canvas canvas ) {
		Rect layoutrc = getLayoutRect();
		canvas.drawBitmap( mView, layoutrc.left, layoutrc.top, null );
	}
	
	public void onTouchDown( int x, int y ) {
		mTouching = true;
		
		mColorPicker.onTouchDown(x, y);
		
		// Each region is tested on its own, so one tap runs at most the action of the cell it
		// hits.
		if ( colorRect().contains(x,y) ) swapColor();
		
		if ( addRect().contains(x,y) ) addPalette();
		if ( removeRect().contains(x,y) ) removePalette();
		
		if ( themeRect().contains(x,y) ) {
			int c = currentColor();
			int aver = ( currentR() + currentG() + currentB() )/3;
			// When the average channel is above 230 (white averages 255), the fixed color
			// 0xFFF46E33 replaces it.
			if ( aver > 230 ) c = 0xFFF46E33;
			mParent.setColorTheme(c);
		}
		
		// This rect starts at height()+toolUnit, which is where updatePanel draws the grid, and it
		// is offset palUnit/4 down in the same way.
		Rect palRect = new Rect(
				width()-palWidth(), palUnit()/4, 
				width(), height()
				);
		if ( palRect.contains(x,y) ) {
			// With palUnit 30 and 20 columns, a tap at (245,50) gives column 45/30=1 and row
			// 43/30=1, which is index 21.
			int palindexx = (x - palRect.left) / palUnit();
			int palindexy = (y - palRect.top) / palUnit();
			int palindex = palindexx + (palindexy *(palWidth() / palUnit()));
			// The grid can hold more cells than there are entries, so a tap on an empty cell
			// selects nothing but still repaints.
			if ( palindex >=0 && palindex < mColors.size() ) {
				mActiveIndex = palindex;
				setColor(mColors.get(palindex));
				refrectForeBgToBottom();
			}
			updatePanel();
		}
		
		// Passing the down point on as a move lets a single tap on the picker set the color at
		// once.
		onTouchMove(x,y);
	}
	

	public void onTouchMove( int x, int y ) {
		if ( !mTouching ) return;

		// The color is taken from the picker only when its onTouchMove returns true.
		if ( mColorPicker.onTouchMove(x,y) ) {
			mForeColor = mColorPicker.getChosenColor();
			applyForeBG();
			updatePanel();
			refrectForeBgToBottom();
		}
		ndk().nSetColor(currentR(), currentG(), currentB());
	}
	
	public void onTouchUp( int x, int y ) {
		mTouching = false;
		
		mColorPicker.onTouchUp(x, y );
	}
}
