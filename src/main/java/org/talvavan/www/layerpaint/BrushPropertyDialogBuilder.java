package org.talvavan.www.layerpaint;

import java.util.ArrayList;

/**
 * Collects the items of a brush property dialog that native code builds: each a name and the
 * range of its value.
 */
public class BrushPropertyDialogBuilder {
    public static class Item {
        public final String mName;
        public final int mMin;
        public final int mMax;

        Item(String name, int min, int max) {
            mName = name;
            mMin = min;
            mMax = max;
        }
    }

    private ArrayList<Item> mItems = new ArrayList<Item>();

    public void addItem(String name, int min, int max) {
        mItems.add(new Item(name, min, max));
    }

    public ArrayList<Item> getItems() {
        return mItems;
    }
}
