/*
 * Connects the Java UI to the native painting engine in the layerpaint-jni library. Most members
 * are native declarations. The Java methods pass coordinates, pixels, dialog requests and timing
 * indexes on to listener objects and a PerformanceCounter. The update listener, the primitive
 * listener and the counter come from the constructor, but the dialog listener is set only through
 * setDialogListener, so it must be set before either dialog method runs. The brush property dialog
 * is built across three calls that share m_builder: begin, then any number of adds, then start.
 */
package org.talvavan.www.layerpaint;

import android.graphics.Bitmap;

public class NativeMangaView {
	private OnScreenUpdateListener m_updateListener;
	private OnDrawPrimitiveListener m_primitiveListener;
	private PerformanceCounter m_perfCounter;
	private OnDialogListener m_dialogListener;
	/**
	 * Holds the brush property items between beginProperyDialogBuilderFromJNI and
	 * startPropertyDialogFromJNI, and stays null until the first begin call.
	 */
	private BrushPropertyDialogBuilder m_builder;

	/**
	 * Replaces the counter given to the constructor, so later watch calls go to the new counter
	 * while times already recorded stay in the old one.
	 */
	public void setPerformanceCounter(PerformanceCounter perfCounter) {
		m_perfCounter = perfCounter;
	}
	
	public NativeMangaView(OnScreenUpdateListener updateListener, OnDrawPrimitiveListener primitiveListener, PerformanceCounter  perfCounter) {
		m_updateListener = updateListener;
		m_primitiveListener = primitiveListener;
		m_perfCounter = perfCounter;
	}
	public void setDialogListener(OnDialogListener dialogListener) {
		m_dialogListener = dialogListener;
	}
	
	/**
	 * Converts the native zoom factor to a whole percentage by truncation: a zoom of 1.5 gives
	 * 150, and 0.999 gives 99 rather than 100.
	 */
	public int zoomPercent() {
		return (int)(getZoom() * 100);
	}

	public void renderCallbackFromJNI(int x, int y, int width, int height) {
		m_updateListener.onScreenUpdate(x, y, width, height);
	}
	
	/**
	 * The kind arrives first but is passed last to match the listener's parameter order; the two
	 * points pass through unchanged.
	 */
	public void drawPrimitiveCallbackFromJNI(int kind, int x1, int y1, int x2, int y2) {
		m_primitiveListener.onDrawPrimitive(x1, y1, x2, y2, kind);
	}
	
	public void drawPixelCallbackFromJNI(int x, int y, int color) {
		m_primitiveListener.onDrawPixel(x, y, color);
	}

	public void showBrushDialogCallbackFromJNI() {
		m_dialogListener.onShowBrushDialog();
	}

	/**
	 * Starts a fresh builder and drops the items of any earlier dialog. It must run before
	 * addPropertyItemFromJNI or startPropertyDialogFromJNI, which both use m_builder and throw
	 * NullPointerException while it is still null.
	 */
	public void beginProperyDialogBuilderFromJNI() {
		m_builder = new BrushPropertyDialogBuilder();
	}

	/**
	 * Adds one item with its label and its min to max range to the current builder.
	 */
	public void addPropertyItemFromJNI(String name, int min, int max) {
		m_builder.addItem(name, min, max);
	}

	public void startPropertyDialogFromJNI() {
		// Shows the items collected since the last begin call. The builder is not cleared here, so
		// a second start without a new begin shows the same items again.
		m_dialogListener.showBrushPropertyDialog(m_builder.getItems());
	}

	/**
	 * Uses reflection to read the static int field of R.string whose name matches exactly;
	 * getInt(null) works because resource fields are static. Any of the four caught exceptions,
	 * for example NoSuchFieldException for an unknown name, prints a stack trace and yields 0,
	 * which Android never assigns as a resource id.
	 */
	public  static int getStringResourceId(String name) {
		try {
			return R.string.class.getField(name).getInt(null);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Maps an index to its key in PerformanceCounter.PERF_KEYS, so index 0 times "draw" and index
	 * 5 times "total". Indexes outside 0 to 13 throw ArrayIndexOutOfBoundsException.
	 */
	public void startWatch(int index) {
		m_perfCounter.start(PerformanceCounter.PERF_KEYS[index]);
	}

	public void stopWatch(int index) {
		m_perfCounter.stop(PerformanceCounter.PERF_KEYS[index]);
	}

	/**
	 * Adds a duration in milliseconds that was measured elsewhere to the key's watch, instead of
	 * timing it here with start and stop.
	 */
	public void addWatch(int index, long msec) {
		m_perfCounter.add(PerformanceCounter.PERF_KEYS[index], msec);
	}

	/**
	 * Every native method below binds to the libraries loaded in the static block at the end of
	 * the class; calling one whose symbol the library lacks throws UnsatisfiedLinkError.
	 */
	public native boolean initializeMobileViewFirst(int width, int height, Bitmap result);
	public native boolean initializeMobileViewSecond(int width, int height);
	public native void finalizeMobileView();
	
	public native void onLayerClear();
	public native void onLayerMergeDown();
	public native void onLayerDuplicate();
	public native void onResizeCanvas(int width, int height);
	public native void onResize(int width, int height, Bitmap output);
	public native void onNew(int width, int height, Bitmap output);
	public native void onOpen(String srcPath, Bitmap image, Bitmap output);
	
	public native int[] onSave(boolean transparent);
	public native void onSavePSD(String path);
	
	public native void onBalanceFilterUpdate(int cyanRed, int magentaGreen, int yellowBlue);
	public native void onBalanceFilterApply(int cyanRed, int magentaGreen, int yellowBlue);
	public native void onFilterCancel();
	
	public native void undo();
	public native void redo();

	public native void onUpdateView();
	public native void onZoom(float ratio);
	public native void onMouseDown(int x, int y, float pressure, int shift);
	public native void onMouseMove(int x, int y, float pressure, int shift);
	public native void onMouseUp(int x, int y, int shift);
	public native void cancelCurrentTrack(int x, int y);
	public native void onTapWithButton(int button);
	public native boolean isChanged();

	public native void onZoomIn();
	public native void onZoomOut();

	public native void onAddLayer(Bitmap image);
	public native void onAddLayerLikeTexture(Bitmap image);
	public native void onUpdateLayerPanel();
	public native void addNewLayer();
	public native void setActiveLayer(int index);

	public native void setSelectedBrush(int index);
	public native void setBrushProperty(int properties[]);
	public native void setBitmapBrush(Bitmap bitmap);

	public native void setMultiTouched(boolean multiTouched);
	public native boolean canHandleMultiTouch();
	public native void setViewQuality(int qualityPercent);
	public native void setPerfCounterEnabled(boolean enable);
	
	public native void setHDMode(boolean hdMode);
	public native void setHDViewQualityShowGrid(boolean hdMode, int qualityPercent, boolean showGrid);
	public native void setGradMode(int mode);
	public native void setGradFill(int fill);
	public native void showGrid(boolean enable);

	public native void setSelectMode(int mode);
	public native void setSnapMode(int mode);

	public native int getBrushCorrection();
	public native void setBrushCorrection(int correction);

	public native void setBrushCorrectionPara(float brushCorrectionP1, 
			float brushCorrectionP2, float brushCorrectionP3, float brushCorrectionP4);
	public native void setBrushCorrectionRadial(float brushCorrectionR, float brushCorrectionS);
	
	public native int getBucketExtend();
	public native void setBucketExtend(int extend);
	public native void setBucketAA(boolean aa);
	
	public native int getBrushSizeForCursor(float x, float y, int toolType);
	public native void checkeredBG(boolean enable);
	
	public native boolean layerPanelVisible();
	public native int layerPanelWidth();
	
	public native boolean canMergeDown();
	
	public native void flip();
	
	public native boolean needAntsTimer();
	public native void onAnts();
	public native void onCrop();
	public native void selectCutCopyPaste(int mode);
	public native boolean selectCutCopyPasteEnabled(int mode);
	public native int floatingToolbarMode();
	public native void beginSelectTransform();
	public native boolean selectTransforming();
	public native void doneSelectTransform();
	public native void cancelSelectTransform();

	public native void selectClear();
	public native boolean selectExists();
	
	public native int getBrushCount();

	public native void onOpenPSD(String path);

	public native int nGetColor();
	public native void nSetColor(int red, int green, int blue);
	public native void nSetColorBG(int red, int green, int blue);
	public native int getSelectMode();
	public native int getSnapMode();
	public native void nSetTool(int tool);
	public native boolean onTrackball(float x, float y);

	public native void onTranslate(float x, float y);

	public native void onSpoit(int x, int y);
	public native int[] spoitColor(int x, int y);
	
	// brush
	public native void nSetBrushMode (int mode);
	public native void nSetBrushSize(float size);
	public native void nSetBrushOpaque(float opaque);
	public native void nSetBrushPressWidth(boolean on);
	public native void nSetBrushPressTrans(boolean on);
	public native void nSetBrushMinR(float min);
	public native void nSetBrushIriNuki(boolean on);
	public native void nSetBrushSoftEdge(boolean on);
	public  native boolean getBrushAA();
	public native void setBrushAA(boolean aa);
	
	// transform
	public native void nZoomInView();
	public native void nZoomOutView();

    public native boolean getBucketAA();

    public native int[] getSelectedRect();

    public native int[] getDisplayRect();

    public native void getCanvasSize(int[] ret);

	public native int setZoomPercent( int percent);
	public native double getZoom();


	public native void setAnchorRange(float mm);
	public native  void nSetBrushOption (int option, int value);
    public native void nFlipView();
	public native boolean nFlipping();

	public native boolean nCanRedo();

	public native boolean nCanUndo();

    public native void nAddLayer();

    public native boolean nLayerClippable(int layerIndex);
	public native boolean nGetLayerVisible( int i);
	public native int nGetLayerAlpha( int i);
	public native boolean nGetLayerLockAlpha( int i );
	public native boolean nGetLayerClipping ( int i );
	public native int nGetLayerBlend ( int i );

	public native int nGetLayerNum ();
	public native int nGetActiveLayer ();
	public native void nSetLayerVisible ( int i , boolean onoff);
	public native void nSetLayerAlpha ( int  i, int value );
	public native void nSetLayerLockAlpha ( int i , boolean onoff);
	public native  void nSetLayerClipping   ( int i, boolean onoff );
	public native void nSetLayerBlend ( int i , int blend );


	public native void nLayerUpper();
	public native void nLayerLower();
	public native void nSetActiveLayer(int i);
	public native void nDeleteLayer();
	public native  boolean nCanLayerUpper();
	public native  boolean nCanLayerLower();
	public native boolean nCanLayerRemove();
	public native boolean nCanLayerAdd();
	public native void nGetLayerThumb (int layer, Bitmap bmp);
	public native int[] nGetLayerThumbSize(int layer);
	
	static {
		// The library named z is loaded ahead of layerpaint-jni, so it is already present when
		// layerpaint-jni loads. The block runs once when the class is initialized, before any
		// native method can be called.
		System.loadLibrary("z");
		System.loadLibrary("layerpaint-jni");
	}

}
