/*
 * Shows three sliders for red, green and blue at the bottom of the screen, without dimming the
 * content behind them. Each slider move is stored in a field and marks a change as pending. A tick
 * that reposts itself every 500 ms sends the pending values to the listener as a preview, but only
 * once the sliders have been still for over half a second. The apply and cancel buttons, and a
 * system cancel, each stop the tick before reporting the final values or a cancel.
 */
package org.talvavan.www.layerpaint;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

public class BalanceFilterDialog extends Dialog {
    public interface OnColorChangedListener {
        void colorChanged(int red, int green, int blue);
        void cancel();
        void apply(int red, int green, int blue);
    }

    /**
     * Receives debounced previews while the dialog is open, then exactly one apply or cancel call
     * when it closes.
     */
    private OnColorChangedListener m_listener;
    /**
     * Each channel starts at 0 and changes only in onProgressChanged, so pressing apply without
     * touching a slider reports 0 for that channel.
     */
    private int m_red = 0;
    private int m_green = 0;
    private int m_blue = 0;
    
    /**
     * Set by every slider move and cleared once onTick has sent a preview; m_ticks holds the time
     * of the last move or preview.
     */
    private boolean m_balanceChanged;
    private long m_ticks;
    /**
     * A no-argument Handler is bound to the looper of the thread that builds the dialog, so onTick
     * runs on that thread.
     */
    private Handler m_handler = new Handler();
    Runnable m_runnable;

    public BalanceFilterDialog(Context context, OnColorChangedListener listener) {
        super(context);
        m_listener = listener;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_filter);

        setupSeekBar(R.id.balance_filter_red, R.id.balance_filter_red_progress);
        setupSeekBar(R.id.balance_filter_green, R.id.balance_filter_green_progress);
        setupSeekBar(R.id.balance_filter_blue, R.id.balance_filter_blue_progress);

        findViewById(R.id.cancel_button)
            .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // dismiss() does not fire the OnCancelListener, so listener.cancel is
                        // called once here and not again by onCancel.
                        m_handler.removeCallbacks(m_runnable);
                        dismiss();
                        m_listener.cancel();
                    }
                });

        findViewById(R.id.apply_button)
            .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        m_handler.removeCallbacks(m_runnable);
                        dismiss();
                        m_listener.apply(m_red, m_green, m_blue);
                    }
                });

        // The back key and a touch outside the dialog cancel as the cancel button does.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    m_handler.removeCallbacks(m_runnable);
                    m_listener.cancel();
                }
            });

        // Posts itself again after every tick, so the loop runs until one of the three exit paths
        // removes it.
        m_runnable = new Runnable() {
            public void run() {
                onTick();
                m_handler.postDelayed(this, 500);
            }
        };

        m_handler.postDelayed(m_runnable, 500);
        m_ticks = System.currentTimeMillis();

        makeBackgroundVisible(this);
    }

    /**
     * Sends a preview only when no slider has moved for more than 500 ms. For example, with a last
     * move at t=1000, the tick at 1500 skips (500 is not over 500) and the tick at 2000 sends the
     * preview.
     */
    public void onTick() {
        long now = System.currentTimeMillis();
        if (now - m_ticks > 500 && m_balanceChanged) {
            m_listener.colorChanged(m_red, m_green, m_blue);
            m_balanceChanged = false;
            m_ticks = now;
        }
    }

    private void setupSeekBar(int seekBarId, int labelId) {
        SeekBar seekBar = findViewById(seekBarId);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Looked up once in the instance initializer, so each slider's listener updates
                // its own label.
                private TextView m_progress;
                {
                    m_progress = findViewById(labelId);
                }
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    m_progress.setText(Integer.toString(progress) + " ");
                    m_balanceChanged = true;
                    m_ticks = System.currentTimeMillis();
                    // The shared listener code finds its channel from the id of the reporting
                    // slider.
                    switch (seekBar.getId()) {
                    case R.id.balance_filter_red:
                        m_red = progress;
                        break;
                    case R.id.balance_filter_green:
                        m_green = progress;
                        break;
                    case R.id.balance_filter_blue:
                        m_blue = progress;
                        break;
                    default:
                        throw new RuntimeException("never happened");
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {}
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
    }

    /*
     * Launch this dialog on the bottom of the screen
     */
    public static void makeBackgroundVisible(Dialog dialog) {
        // A dimAmount of 0 keeps the canvas behind the dialog at full brightness, so previews can
        // be judged while the dialog is open.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.dimAmount = 0f;
        params.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(params);
    }
}
