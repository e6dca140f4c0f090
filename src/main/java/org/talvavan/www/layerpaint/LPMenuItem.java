/*
 * Reads an Android menu XML resource into a tree of LPMenuItem nodes, each holding an id, a title
 * and an optional list of children. parse creates a root node, and parseMenuResource first
 * advances to the opening menu tag, then walks events until the matching closing menu tag. Each
 * item tag becomes a child of the current parent, a nested menu recurses into the most recently
 * added item, group tags are passed through, and unknown tags are skipped together with their
 * contents. parse returns the root's child list, which is null when the menu had no items.
 */
package org.talvavan.www.layerpaint;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class LPMenuItem {
    private final static int NO_ID = 0;
    private static final String XML_MENU = "menu";
    private static final String XML_GROUP = "group";
    private static final String XML_ITEM = "item";

    Context mContext;

    int itemId;
    CharSequence title;
    boolean isEnabled = true;

    ArrayList<LPMenuItem> subMenu = null;

    LPMenuItem(Context context) {
        mContext = context;
    }
    /**
     * The parser is closed in the finally block even when parsing throws a RuntimeException.
     */
    public static ArrayList<LPMenuItem> parse(Context context, int resId) {
        LPMenuItem top = new LPMenuItem(context);
        XmlResourceParser parser = context.getResources().getLayout(resId);
        AttributeSet attrs = Xml.asAttributeSet(parser);

        try {
            parseMenuResource(parser, attrs, top);
        } finally {
            parser.close();
        }
        return top.subMenu;
    }
    static void parseMenuResource(XmlResourceParser parser, AttributeSet attrs, LPMenuItem top) {
        try {
            int eventType = parser.getEventType();
            String tagName;
            // Consumes events up to the first start tag, which must be menu, and steps one event
            // past it. Any other root tag throws.
            do {
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = parser.getName();
                    if (tagName.equals(XML_MENU)) {
                        // Go to next tag
                        eventType = parser.next();
                        break;
                    }
                    throw new RuntimeException("Expecting menu, got " + tagName);
                }
                eventType = parser.next();
            } while (eventType != XmlPullParser.END_DOCUMENT);

            boolean reachedEndOfMenu = false;
            boolean skipCurrentTag = false;
            String skipTagName = null;
            // While skipCurrentTag is set, start tags are ignored until the first end tag that
            // carries the skipped name.
            while (!reachedEndOfMenu) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (skipCurrentTag) {
                        break;
                    }
                    tagName = parser.getName();
                    if (tagName.equals(XML_GROUP)) {
                        // ignore group
                    } else if (tagName.equals(XML_ITEM)) {
                        top.addItem(attrs);
                    } else if (tagName.equals(XML_MENU)) {
                        // A nested menu becomes the submenu of the item added just before it, so
                        // getCurrent needs at least one item already added. The recursive call
                        // reads through the nested menu's closing tag.
                        parseMenuResource(parser, attrs, top.getCurrent());
                    } else {
                        // skip unknown tag
                        skipCurrentTag = true;
                        skipTagName = tagName;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tagName = parser.getName();
                    if (skipCurrentTag && tagName.equals(skipTagName)) {
                        skipCurrentTag = false;
                        skipTagName = null;
                    } else if (tagName.equals(XML_GROUP)) {
                        // ignore group
                    } else if (tagName.equals(XML_ITEM)) {
                        // ignore item
                    } else if (tagName.equals(XML_MENU)) {
                        // The closing menu tag ends this level. In a recursive call, that means
                        // only the nested menu.
                        reachedEndOfMenu = true;
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    throw new RuntimeException("Unexpected end of document");
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    boolean isSubMenu() {
        return subMenu != null;
    }
    void addItem(AttributeSet attrs) {
        ensureSubMenu();
        LPMenuItem item = new LPMenuItem(mContext);
        // The id comes from android:id, defaulting to NO_ID (0) when absent. The title is looked
        // up as a string resource reference from android:title.
        item.itemId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", NO_ID);
        item.title = mContext.getString(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "title", 0));
        subMenu.add(item);
    }
    private void ensureSubMenu() {
        if (subMenu == null) {
            subMenu = new ArrayList<LPMenuItem>();
        }
    }
    /**
     * Returns the last added child, which becomes the parent for a nested menu.
     */
    LPMenuItem getCurrent() {
        return subMenu.get(subMenu.size() - 1);
    }

    @Override
    public String toString() {
        return title.toString();
    }
}
