/*
 * Shows the preferences from R.xml.pref and disables the stylus and action-bar options when
 * LayerPaint reports that the device lacks those features.
 */
package org.talvavan.www.layerpaint;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Settings extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);
		
		if(!LayerPaint.isSupportStylus()) {
			findPreference("disable_singletouch_checkbox").setEnabled(false);
			findPreference("show_brushcursor_checkbox").setEnabled(false);
		}
		if(!LayerPaint.isSupportActionBar()) {
			findPreference("toggle_action_bar_checkbox").setEnabled(false);
		}
	}
}
