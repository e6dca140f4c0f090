package org.talvavan.www.layerpaint;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * The calibration screen. The matrix of the last calibration and whether it is used are kept in
 * the default preferences, where LayerPaint reads them.
 */
public class Calibration extends Activity {
	static final String KEY_ENABLED = "calibration_enabled";
	static final String KEY_MATRIX = "calibration_matrix_";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calibration);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final CalibrationCanvas canvas = findViewById(R.id.calibration_canvas);
		CheckBox check = findViewById(R.id.calibration_enabled_check);

		boolean enabled = prefs.getBoolean(KEY_ENABLED, false);
		check.setChecked(enabled);
		canvas.setCalibrationEnabled(enabled);
		if (prefs.contains(KEY_MATRIX + 0)) {
			canvas.setTransformMatrixValues(readMatrix(prefs));
		}

		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				canvas.setCalibrationEnabled(isChecked);
				prefs.edit().putBoolean(KEY_ENABLED, isChecked).commit();
			}
		});
		findViewById(R.id.calibration_start_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				canvas.startCalibration();
			}
		});
		canvas.setNotifyCalibrationDoneLisetner(new CalibrationCanvas.NotifyCalibrationDoneLisetener() {
			public void done() {
				float[] values = new float[9];
				canvas.getTransformMatrixValues(values);
				SharedPreferences.Editor ed = prefs.edit();
				for (int i = 0; i < 9; i++) {
					ed.putFloat(KEY_MATRIX + i, values[i]);
				}
				ed.commit();
			}
		});
	}

	private static float[] readMatrix(SharedPreferences prefs) {
		float[] values = new float[9];
		for (int i = 0; i < 9; i++) {
			values[i] = prefs.getFloat(KEY_MATRIX + i, 0);
		}
		return values;
	}

	/**
	 * The kept matrix, or null when calibration is off or was never done.
	 */
	static float[] calibrationMatrix(SharedPreferences prefs) {
		if (!prefs.getBoolean(KEY_ENABLED, false) || !prefs.contains(KEY_MATRIX + 0)) {
			return null;
		}
		return readMatrix(prefs);
	}
}
