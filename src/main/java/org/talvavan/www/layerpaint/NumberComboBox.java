/*
 * A compound view that pairs a digit-only text field with a button, which opens a single-choice
 * dialog of preset sizes. Picking a preset writes it into the field and closes the dialog. The
 * field's text is the only stored value, so setValue and getValue both go through it.
 */
package org.talvavan.www.layerpaint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class NumberComboBox extends LinearLayout
        implements  DialogInterface.OnClickListener, View.OnClickListener {
    AlertDialog mPopup;
    EditText mText;

    /**
     * Preset values offered in the dialog; the position chosen in the dialog indexes this array
     * directly in setSelection.
     */
    final String[] mCandidates = {"320", "480", "640", "1024", "1536", "2048"};


    public NumberComboBox(Context context) {
        this(context, null);
    }

    public NumberComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the layout into this view and attaches it, so the button and field lookups
        // below find this view's own children.
        inflater.inflate(R.layout.number_combo_box, this, true);

        ImageButton button = findViewById(R.id.number_combo_expand_button);
        button.setOnClickListener(this);

        mText = findViewById(R.id.number_combo_edit);
        mText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        // The filter drops any typed or pasted character outside 0 to 9, so no sign or separator
        // can enter the field.
        mText.setFilters(new InputFilter[] { mNumberInputFilter });
    }
    
    public void onClick(View view) {
        // Builds a new dialog on every button press with no item checked (-1). This object is also
        // the dialog's click listener, so a choice arrives in the DialogInterface overload below.
        mPopup = new AlertDialog.Builder(getContext())
            .setSingleChoiceItems(
                    new ArrayAdapter(getContext(), R.layout.number_combo_item, mCandidates),
                    -1, this)
            .setCancelable(true)
            .create();
        mPopup.setCanceledOnTouchOutside(true);
        mPopup.show();
    }


    public void onClick(DialogInterface dialog, int which) {
        setSelection(which);
        dialog.dismiss();
    }

    private void setSelection(int pos) {
        setStringValue(mCandidates[pos]);
    }

    private void setStringValue(String value) {
        mText.setText(value);
        // Moves the cursor to the end of the new text, for example to position 4 after setting
        // "1024".
        mText.setSelection(value.length());
    }

    public void setValue(int value) {
        setStringValue(Integer.toString(value));
    }

    public int getValue() {
        // Parses the field's current text. An empty field, or a number above Integer.MAX_VALUE,
        // makes parseInt throw NumberFormatException, because the filter limits which characters
        // are allowed but not how many.
        return Integer.parseInt(String.valueOf(mText.getText()));
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The text field gets the same state because disabling the container alone does not
        // disable its children.
        mText.setEnabled(enabled);
    }
    
    private final static char[] DIGIT_CHARACTERS = new char[] {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
    };

    private final InputFilter mNumberInputFilter =
            new NumberKeyListener() {

        @Override
        protected char[] getAcceptedChars() {
            return DIGIT_CHARACTERS;
        }
        
        @Override
        public int getInputType() {
            return InputType.TYPE_CLASS_NUMBER;
        }
    };

}
