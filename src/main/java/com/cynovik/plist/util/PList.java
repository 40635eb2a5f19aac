/*
 * Holds the root object of a parsed plist so callers can walk the tree from one place.
 */
package com.cynovik.plist.util;

/**
 * A parsed plist document.
 */
public class PList {
    private final PListObject mRootElement;

    public PList(PListObject rootElement) {
        mRootElement = rootElement;
    }

    public PListObject getRootElement() {
        return mRootElement;
    }
}
