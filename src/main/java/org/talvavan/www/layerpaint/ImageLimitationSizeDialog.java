/*
 * Asks how much to downscale an image before loading it, offering a no-limit checkbox and a
 * spinner of factors 2, 4, 8 and 16 shown as percentages. prepare stores the image's URI, size,
 * load type and callback. The constructor calls prepare before any views exist, so the default
 * spinner choice is set in onCreate, and later prepare calls on a reused dialog reselect it once
 * the adapter exists. OK dismisses the dialog and passes factor 1 when no limit is checked,
 * otherwise the chosen factor, together with the URI and load type, to the listener. Dialog state
 * round-trips through a Bundle.
 */
package org.talvavan.www.layerpaint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

public class ImageLimitationSizeDialog extends AlertDialog {

    ArrayAdapter<String> mAdapter;

    int m_orgWidth;
    int m_orgHeight;
    Uri m_imgUrl;
    int m_loadType;
    OnLimitationDecideListener mListener;

    int m_defaultResizeFactor;

    /**
     * Each side is limited to 1536 px when picking the suggested factor.
     */
    final int DEFAULT_LIMIT_WIDTH = 1536;
    final int DEFAULT_LIMIT_HEIGHT = 1536;
    /**
     * Labels match DEFAULT_SCALES_MAP index by index, since each label is 1/factor as a rounded
     * percentage.
     */
    static final String[] DEFAULT_SCALES = new String[]{
        "50%", "25%", "13%", "6%"
    };
    static final int[] DEFAULT_SCALES_MAP = new int[] {
        2, 4, 8, 16
    };

    public interface OnLimitationDecideListener {
        public void onLimitationDecide(int resizeFactor, Uri url, int loadType);
    }
    protected ImageLimitationSizeDialog(Context context, Uri imgUrl,
                    int orgWidth, int orgHeight, int loadType,
                    OnLimitationDecideListener cb) {
        super(context);

        prepare(imgUrl, orgWidth, orgHeight, loadType, cb);

        setCancelable(true);
        setView(getLayoutInflater().inflate(R.layout.size_limitation_dialog, null));
        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ok_label),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // The dialog is dismissed before the listener runs.
                        int resizeFactor = (isNoLimitation() ? 1 : getSelectedResizeFactor());
                        mListener.onLimitationDecide(resizeFactor, m_imgUrl, m_loadType);
                    }
                });
        setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel_label),
                (DialogInterface.OnClickListener) null);
    }

    private int getSelectedResizeFactor() {
        Spinner spinner = getScaleSpinner();
        final int pos = spinner.getSelectedItemPosition();
        // When nothing is selected, the method falls back to the last and largest factor, 16.
        int i = pos != AdapterView.INVALID_POSITION ? pos : DEFAULT_SCALES_MAP.length - 1;
        return DEFAULT_SCALES_MAP[i];
    }
    private boolean isNoLimitation() {
        return getNoLimitationCheckBox().isChecked();
    }

    public CheckBox getNoLimitationCheckBox() {
        return findViewById(R.id.no_limitation_checkbox);
    }

    /**
     * Saves the spinner position, the checkbox state and the image details so that a recreated
     * dialog can rebuild its state. The saved URI string comes from m_imgUrl.toString(), so
     * m_imgUrl must be set.
     */
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt("image_limitation_scale_pos", getScaleSpinner().getSelectedItemPosition());
        state.putBoolean("image_limitation_dialog_nolimit", isNoLimitation());
        state.putString("image_limitation_dialog_imgurl", m_imgUrl.toString());
        state.putInt("image_limitation_dialog_orgWidth", m_orgWidth);
        state.putInt("image_limitation_dialog_orgHeight", m_orgHeight);
        state.putInt("image_limitation_dialog_loadType", m_loadType);
        return state;
    }
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        getNoLimitationCheckBox().setChecked(state.getBoolean("image_limitation_dialog_nolimit"));
        getScaleSpinner().setSelection(state.getInt("image_limitation_scale_pos"));
        m_imgUrl = Uri.parse(state.getString("image_limitation_dialog_imgurl"));
        m_orgWidth = state.getInt("image_limitation_dialog_orgWidth");
        m_orgHeight = state.getInt("image_limitation_dialog_orgHeight");
        m_loadType = state.getInt("image_limitation_dialog_loadType");
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The spinner is disabled while "no limitation" is checked, since its value is then
        // ignored.
        getNoLimitationCheckBox().setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                getScaleSpinner().setEnabled(!isChecked);
                            }
                        });

        Spinner spinner = getScaleSpinner();
        mAdapter = new ArrayAdapter<String>(getContext(),
                        android.R.layout.simple_spinner_item, DEFAULT_SCALES);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(mAdapter);

        // The default must be chosen here because the spinner exists only once the content view is
        // created.
        setupDefaultScale(m_orgWidth, m_orgHeight);
    }
    Spinner getScaleSpinner() {
        return findViewById(R.id.scale_spinner);
    }
    /**
     * The title is the size_limit_title text followed by the dimensions and a closing parenthesis,
     * for example " 4000x3000)".
     */
    private void updateCaption() {
        setTitle(getContext().getText(R.string.size_limit_title)
                        + " " + Integer.toString(m_orgWidth) + "x" + Integer.toString(m_orgHeight)
                        + ")");
    }
    public void setupDefaultScale(int orgWidth, int orgHeight) {
        // 単純に分析、2x2, 4x4, 8x8, 16x16だけ考察
        m_defaultResizeFactor = calculateResizeFactor(orgWidth, orgHeight,
                        DEFAULT_LIMIT_WIDTH, DEFAULT_LIMIT_HEIGHT);
        int j = findNearestScalePosition(m_defaultResizeFactor);
        Spinner spinner = getScaleSpinner();
        spinner.setSelection(j);
    }
    /**
     * Returns the first factor that is at least the requested one: 3 maps to index 1 (factor 4),
     * and anything above 16 maps to the last index.
     */
    private int findNearestScalePosition(int factor) {
        for (int i = 0; i < DEFAULT_SCALES_MAP.length; i++) {
            if (factor <= DEFAULT_SCALES_MAP[i]) {
                return i;
            }
        }
        return DEFAULT_SCALES_MAP.length - 1;
    }
    /**
     * Uses ceiling division per axis and keeps the larger factor, never less than 1. For 4000x3000
     * this gives 5535 / 1536 = 3 and 4535 / 1536 = 2, so the factor is 3, which selects 25%. A
     * factor of 1 still selects index 0 (50%).
     */
    private int calculateResizeFactor(final int imgWidth, final int imgHeight, final int limitWidth, final int limitHeight) {
        int widthFactor = (imgWidth + limitWidth -  1) / limitWidth;
        int heightFactor = (imgHeight + limitHeight - 1) / limitHeight;
        return Math.max(Math.max(1, widthFactor), Math.max(1, heightFactor));
    }
    public void prepare(Uri imgUrl, int orgWidth, int orgHeight, int loadType,
                    OnLimitationDecideListener cb)
    {
        m_imgUrl = imgUrl;
        m_orgWidth = orgWidth;
        m_orgHeight = orgHeight;
        m_loadType = loadType;
        mListener = cb;
        updateCaption();
        if (mAdapter != null) {
            setupDefaultScale(m_orgWidth, m_orgHeight);
        }
    }

}
