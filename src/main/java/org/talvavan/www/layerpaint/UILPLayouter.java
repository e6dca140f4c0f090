/*
 * Lays out the menu bar and the layer, color, option and tool panels for the current screen size.
 * Each public layout call goes to the landscape or portrait strategy that matches the current
 * size. Both strategies read the outer size fields, the clamped tool unit and the parent's menu
 * and panels. In landscape the other panels hang off the menu's right edge. In portrait they stack
 * above the menu at the bottom.
 */
package org.talvavan.www.layerpaint;

import android.graphics.Rect;

public class UILPLayouter {
    int mWidth = 100; // 画面の幅
    int mHeight = 100; // 画面の高さ
    /**
     * Unclamped base unit, fixed at construction; mToolUnit is rebuilt from it on every setSize,
     * so the unit can shrink and later grow back.
     */
    private int mToolUnitSrc = 10; // パネルの基本長さ
    public int mToolUnit = 10; // パネルの基本長さ

    private LandscapeLayouter mLandLayouter = new LandscapeLayouter();
    private PortraitLayouter mPortLayouter = new PortraitLayouter();

    private UILP mParent;

    public UILPLayouter(UILP parent, int toolUnitSrc) {
        mParent = parent;
        // The cast truncates: an argument of 11 gives 13 (13.2), and 25 gives 30.
        mToolUnitSrc = (int) (toolUnitSrc * 1.2);
        mToolUnit = mToolUnitSrc;
    }

    /**
     * Call this before any layout call, since orientation, the tool unit and every position come
     * from these values; until then the 100x100 defaults apply.
     */
    public void setSize(int width, int height) {
        mWidth = width; // 画面の幅
        mHeight = height; // 画面の高さ
        updateToolUnit();
    }

    /**
     * Caps the unit at one eighth of the shorter edge. Example: source 30 on 1080x1920 gives a cap
     * of 135, so it stays 30; on 200x320 the cap is 25, so the unit becomes 25.
     */
    void updateToolUnit() {
        int shorter = smallerEdge();
        mToolUnit = mToolUnitSrc;
        if (mToolUnit > shorter / 8) {
            mToolUnit = shorter / 8;
        }
    }

    private int smallerEdge() {
        if (mHeight < mWidth)
            return mHeight;
        return mWidth;
    }

    /**
     * A square screen counts as portrait.
     */
    public boolean isLandscape() {
        return mWidth > mHeight;
    }

    interface Layouter {
        public void layoutMenu(UILPMenu menu);

        public void layoutLayer(UILPLayer op);

        public void layoutTool(UILPTool tool);

        public void layoutOption(UILPOption op);

        public void layoutColor(UILPColor op);
    }

    /**
     * Picked on every call, so a rotation reported through setSize applies from the next layout
     * call onward.
     */
    private Layouter getLayouter() {
        if (isLandscape()) {
            return mLandLayouter;
        } else {
            return mPortLayouter;
        }
    }

    public void layoutLayer(UILPLayer menu) {
        getLayouter().layoutLayer(menu);
    }

    public void layoutTool(UILPTool menu) {
        getLayouter().layoutTool(menu);
    }

    public void layoutOption(UILPOption op) {
        getLayouter().layoutOption(op);
    }

    public void layoutColor(UILPColor op) {
        getLayouter().layoutColor(op);
    }

    public void layoutMenu(UILPMenu menu) {
        getLayouter().layoutMenu(menu);
    }

    class LandscapeLayouter implements Layouter {
        @Override
        public void layoutMenu(UILPMenu menu) {
            // On a landscape screen the menu's own rule (horizontal only when taller than wide)
            // makes it a vertical strip at the top-left.
            menu.resize(mWidth, mHeight);
            UILPPanel panel = menu.getLayoutPanel();
            panel.measureSize();
            panel.layout(0, 0);
        }

        @Override
        public void layoutLayer(UILPLayer layer) {
            // Four units wide and full height, flush right: unit 30 on a 1920-wide screen gives
            // width 120 at x 1800.
            int width = mToolUnit * 4;
            int height = mHeight;
            layer.resize(width, height, mToolUnit);
            UILPPanel panel = layer.getLayoutPanel();
            int x = mWidth - width;
            int y = 0;
            // setLayout writes the rectangle outright, unlike the other panels, which measure
            // their bitmap and then shift it.
            panel.setLayout(x, y, x + width, y + height);
        }

        @Override
        public void layoutColor(UILPColor color) {
            color.resize(mHeight, mHeight);
            UILPPanel panel = color.getLayoutPanel();
            panel.measureSize();
            // measureSize must come first, because layout adds the offset to the size it stored.
            layoutPanelBesideMenu(panel, 0);
        }

        public void layoutPanelBesideMenu(UILPPanel panel, int y) {
            // Uses the menu's laid-out right edge, so the menu must be laid out before these
            // panels.
            panel.layout(mParent.menu().right() + 0, y);
        }

        @Override
        public void layoutOption(UILPOption option) {
            option.resize(mHeight, mHeight);
            UILPPanel panel = option.getLayoutPanel();
            Rect measure = panel.measureSize();
            // Bottom-aligns the panel: height 1080 and measured height 400 give y 680.
            int y = mHeight - measure.height();
            layoutPanelBesideMenu(panel, y);
        }

        @Override
        public void layoutTool(UILPTool tool) {
            // The bottom tool is refreshed only when resize reports a size change, after the panel
            // is placed.
            boolean resized = tool.resize(mHeight, mHeight);
            UILPPanel panel = tool.getLayoutPanel();
            Rect measure = panel.measureSize();
            int y = mHeight - measure.height();
            layoutPanelBesideMenu(panel, y);
            if (resized) {
                tool.refreshBottomTool();
            }
        }
    }

    class PortraitLayouter implements Layouter {
        int calcNewLayerWidth() {
            return mToolUnit * 4;
        }

        /**
         * Screen height minus the menu and each visible panel plus half a unit of gap. Example:
         * 1920 tall, menu 160, only color visible at 600, unit 30 gives 1920 - 160 - 615 = 1145.
         * The other panels must be resized before the layer.
         */
        int calcNewLayerHeight() {
            int height = 0;
            height += mParent.menu().height();
            if (mParent.menu().colorVisible())
                height += mParent.color().height() + mToolUnit / 2;
            if (mParent.menu().optionVisible())
                height += mParent.option().height() + mToolUnit / 2;
            if (mParent.menu().toolVisible())
                height += mParent.tool().height() + mToolUnit / 2;
            return mHeight - height;
        }

        @Override
        public void layoutMenu(UILPMenu menu) {
            menu.resize(mWidth, mHeight);
            UILPPanel panel = menu.getLayoutPanel();
            Rect measure = panel.measureSize();
            // Bottom-aligns the bar, which is horizontal whenever the screen is taller than wide.
            int y = mHeight - measure.height();
            panel.layout(0, y);
        }

        @Override
        public void layoutLayer(UILPLayer layer) {
            int width = calcNewLayerWidth();
            int height = calcNewLayerHeight();
            layer.resize(width, height, mToolUnit);
            UILPPanel panel = layer.getLayoutPanel();
            int x = mWidth - width;
            int y = 0;
            panel.setLayout(x, y, x + width, y + height);
        }

        @Override
        public void layoutColor(UILPColor color) {
            color.resize(mWidth, mHeight);
            UILPPanel panel = color.getLayoutPanel();
            Rect measure = panel.measureSize();
            // Sits directly above the menu: 1920 tall, menu 160, panel 600 gives y 1160. Option
            // and tool use the same slot.
            int y = mHeight - mParent.menu().height() - measure.height();
            panel.layout(0, y);
        }

        @Override
        public void layoutOption(UILPOption option) {
            option.resize(mWidth, mHeight);

            UILPPanel panel = option.getLayoutPanel();
            Rect measure = panel.measureSize();
            int y = mHeight - mParent.menu().height() - measure.height();
            panel.layout(0, y);
        }

        @Override
        public void layoutTool(UILPTool tool) {
            boolean resized = tool.resize(mWidth, mHeight);
            UILPPanel panel = tool.getLayoutPanel();
            Rect measure = panel.measureSize();
            int y = mHeight - mParent.menu().height() - measure.height();
            panel.layout(0, y);
            if (resized) {
                tool.refreshBottomTool();
            }
        }

    }
}
