/*
 * An alert dialog where the user picks a canvas width and height in two NumberComboBox views,
 * starting from the values given to the constructor. Pressing OK dismisses the dialog and passes
 * the current values to the OnSizeDecideListener, while Cancel only dismisses it. The values are
 * saved to and restored from the instance-state bundle so they survive the dialog being recreated.
 */
package org.talvavan.www.layerpaint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

public class SizeDialog extends AlertDialog
{
	OnSizeDecideListener mListener;
	
	@Override
	public Bundle onSaveInstanceState() {
		Bundle savedInstanceState = super.onSaveInstanceState();
		// These keys must match the ones read in onRestoreInstanceState.
		savedInstanceState.putInt("canvas_size_dialog_width", getWidth());
		savedInstanceState.putInt("canvas_size_dialog_height", getHeight());
		return savedInstanceState;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// A missing key reads as 0 from getInt, so the combo boxes would be set to 0.
		super.onRestoreInstanceState(savedInstanceState);
		((NumberComboBox) findViewById(R.id.width_combo_box)).setValue(savedInstanceState.getInt("canvas_size_dialog_width"));
		((NumberComboBox) findViewById(R.id.height_combo_box)).setValue(savedInstanceState.getInt("canvas_size_dialog_height"));
	}

	private int getWidth() {
		return ((NumberComboBox) findViewById(R.id.width_combo_box)).getValue();
	}

	private int getHeight() {
		return ((NumberComboBox) findViewById(R.id.height_combo_box)).getValue();
	}

	protected SizeDialog(Context context, CharSequence title, int initialWidth, int initialHeight, OnSizeDecideListener listener) {
		super(context);
		
		setCancelable(true);
		
		mListener = listener;
		
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.new_dialog, null);
		setView(view);
		
		((NumberComboBox)view.findViewById(R.id.width_combo_box)).setValue(initialWidth);
		((NumberComboBox)view.findViewById(R.id.height_combo_box)).setValue(initialHeight);
		
        setTitle(title);

		setButton(BUTTON_POSITIVE, context.getText(R.string.ok_label), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				// The sizes are read from the combo boxes after dismissal and passed to mListener,
				// which must not be null.
				dialog.dismiss();
				final int width = getWidth();
				final int height = getHeight();
				mListener.onSizeDecide(width, height);
			}
		});
		// A null listener makes Cancel simply dismiss the dialog without calling back.
		setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel_label), (OnClickListener) null);
	}
	
	public interface OnSizeDecideListener {
		void onSizeDecide(int width, int height);
	}

	/**
	 * Replaces both shown values, so an existing dialog can be reused with a new starting size.
	 */
	public void setSize(int width, int height) {
		((NumberComboBox)findViewById(R.id.width_combo_box)).setValue(width);
		((NumberComboBox)findViewById(R.id.height_combo_box)).setValue(height);
	}

}
