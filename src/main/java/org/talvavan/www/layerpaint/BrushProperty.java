package org.talvavan.www.layerpaint;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * One brush of the option panel: its type, size, opacity and the settings its property dialog
 * edits. setNative sends it to the engine.
 */
public class BrushProperty {
	// ブラシ種別: 0=ペン, 1=水彩, 2=エアブラシ, 3=消しゴム, 4=エッジ
	public static final int TYPE_PEN = 0;
	public static final int TYPE_WATERCOLOR = 1;
	public static final int TYPE_AIRBRUSH = 2;
	public static final int TYPE_ERASER = 3;
	public static final int TYPE_EDGE = 4;
	// nSetBrushOption indices of the watercolor's settings
	static final int OPTION_LOAD = 0;
	static final int OPTION_MIX = 1;
	// The swatch color of each type, by mType.
	static final int[] TYPE_COLORS = {0x000000, 0x2060e0, 0x808080, 0xffffff, 0xc03020};

	public int mType = TYPE_PEN;
	public boolean mPressWidth = true;
	public boolean mPressOpaque = false;
	public boolean mSoftEdge = false;
	public boolean mIriNuki = false;
	public float mR = 8.0f;
	// The smallest radius under pressure, as a fraction of mR.
	public float mMinR = 0.0f;
	public float mOpaque = 1.0f;
	// Watercolor paint load and color mix, 0 to 100.
	public int mLoad = 50;
	public int mMix = 50;
	public String mName = "";

	public BrushProperty() {
	}

	public BrushProperty(int type, boolean pressWidth, boolean pressOpaque, boolean softEdge,
			float radius, float minR, float opacity, String name) {
		mType = type;
		mPressWidth = pressWidth;
		mPressOpaque = pressOpaque;
		mSoftEdge = softEdge;
		mR = radius;
		mMinR = minR;
		mOpaque = opacity;
		mName = name;
	}

	public void setNative(NativeMangaView ndk) {
		ndk.nSetBrushMode(mType);
		ndk.nSetBrushSize(mR);
		ndk.nSetBrushOpaque(mOpaque);
		ndk.nSetBrushPressWidth(mPressWidth);
		ndk.nSetBrushPressTrans(mPressOpaque);
		ndk.nSetBrushMinR(mMinR);
		ndk.nSetBrushIriNuki(mIriNuki);
		ndk.nSetBrushSoftEdge(mSoftEdge);
		if (mType == TYPE_WATERCOLOR) {
			ndk.nSetBrushOption(OPTION_LOAD, mLoad);
			ndk.nSetBrushOption(OPTION_MIX, mMix);
		}
	}

	/**
	 * The type's color, as opaque as the brush.
	 */
	public int viewColor() {
		return ((int) (mOpaque * 255) << 24) | TYPE_COLORS[mType];
	}

	/**
	 * Every batched touch point is sent, except for the airbrush, whose dabs follow their own
	 * spacing, and while the engine corrects the stroke itself.
	 */
	public boolean historicalBrush(NativeMangaView ndk) {
		return mType != TYPE_AIRBRUSH && ndk.getBrushCorrection() == 0;
	}

	public void saveProperty(Context context, String prefix, int index) {
		String key = prefix + index + "_";
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
		ed.putInt(key + "Type", mType);
		ed.putBoolean(key + "PressWidth", mPressWidth);
		ed.putBoolean(key + "PressOpaque", mPressOpaque);
		ed.putBoolean(key + "SoftEdge", mSoftEdge);
		ed.putBoolean(key + "IriNuki", mIriNuki);
		ed.putFloat(key + "R", mR);
		ed.putFloat(key + "MinR", mMinR);
		ed.putFloat(key + "Opaque", mOpaque);
		ed.putInt(key + "Load", mLoad);
		ed.putInt(key + "Mix", mMix);
		ed.putString(key + "Name", mName);
		ed.commit();
	}

	public void loadProperty(Context context, String prefix, int index) {
		String key = prefix + index + "_";
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		mType = pref.getInt(key + "Type", mType);
		mPressWidth = pref.getBoolean(key + "PressWidth", mPressWidth);
		mPressOpaque = pref.getBoolean(key + "PressOpaque", mPressOpaque);
		mSoftEdge = pref.getBoolean(key + "SoftEdge", mSoftEdge);
		mIriNuki = pref.getBoolean(key + "IriNuki", mIriNuki);
		mR = pref.getFloat(key + "R", mR);
		mMinR = pref.getFloat(key + "MinR", mMinR);
		mOpaque = pref.getFloat(key + "Opaque", mOpaque);
		mLoad = pref.getInt(key + "Load", mLoad);
		mMix = pref.getInt(key + "Mix", mMix);
		mName = pref.getString(key + "Name", mName);
	}
}
