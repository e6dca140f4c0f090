/*
 * Shows a list of LPMenuItem entries in a focusable popup window and passes the tapped item to a
 * subclass. The constructor resolves the theme's primary and secondary text colors, builds an
 * ArrayAdapter whose rows report and paint their enabled state, wraps it in a ListView, and sizes
 * the window from that list's measured height. Subclasses implement onItemSelected to act on a
 * choice.
 */
package org.talvavan.www.layerpaint;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

public abstract class LPPopupMenu extends PopupWindow {
    ListView listView;
    ArrayAdapter<LPMenuItem> adapter;
    Context mContext;
    ArrayList<LPMenuItem> items;
    int primaryColor;
    int secondaryColor;

    /**
     * Resolves each text color attribute through the theme, then passes the resolved data to
     * obtainStyledAttributes and reads index 0; if no color is found, getColor returns -1, which
     * as ARGB is opaque white. Each TypedArray is recycled right after it is read.
     */
    void setupColors() {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = mContext.getTheme();

        theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        TypedArray arr = mContext
                .obtainStyledAttributes(typedValue.data, new int[] { android.R.attr.textColorPrimary });
        primaryColor = arr.getColor(0, -1);
        arr.recycle();

        theme.resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);
        arr = mContext.obtainStyledAttributes(typedValue.data,
                new int[] { android.R.attr.textColorSecondary });
        secondaryColor = arr.getColor(0, -1);
        arr.recycle();
    }

    public LPPopupMenu(Context context, ArrayList<LPMenuItem> menuList, int popupWidth,
            int popupMax) {
        super(context);

        mContext = context;
        items = menuList;

        // Must run before the list draws any row, since getView reads both color fields.
        setupColors();

        adapter = new ArrayAdapter<LPMenuItem>(context,
                android.R.layout.simple_dropdown_item_1line, menuList) {

            @Override
            public boolean isEnabled(int pos) {
                LPMenuItem item = getItem(pos);
                return item.isEnabled;
            }

            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                View view = super.getView(pos, convertView, parent);

                TextView tv = view.findViewById(android.R.id.text1);

                // Disabled items are drawn in the secondary text color
                if (isEnabled(pos)) {
                    tv.setTextColor(primaryColor);
                } else {
                    tv.setTextColor(secondaryColor);
                }

                return view;
            }
        };

        listView = new ListView(context, null,
                android.R.attr.dropDownListViewStyle);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemSelected(adapter.getItem(position));
            }
        });

        // The width spec is UNSPECIFIED and the height is capped at popupMax, so the window is as
        // tall as the list up to popupMax, plus 10 pixels; a list needing 300 with popupMax 200
        // gives a window at most 210 high.
        listView.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.makeMeasureSpec(popupMax, View.MeasureSpec.AT_MOST));
        setWidth(popupWidth);
        setHeight(listView.getMeasuredHeight() + 10);

        setContentView(listView);
        setFocusable(true);
    }

    abstract void onItemSelected(LPMenuItem item);
}
