/*
 * Two callbacks: one opens the brush dialog, the other a property dialog built from a list of
 * items.
 */
package org.talvavan.www.layerpaint;

import java.util.ArrayList;

/**
 * Opens the dialogs that native code asks for through NativeMangaView.
 */
public interface OnDialogListener {
    void onShowBrushDialog();

    void showBrushPropertyDialog(ArrayList<BrushPropertyDialogBuilder.Item> items);
}
