/*
 * An ordered plist array whose children are any plist objects. Values keep the order in which add
 * was called. getPListString writes each child's own XML in turn, with no whitespace. For example,
 * a True followed by an integer 5 gives "<array><true/><integer>5</integer></array>".
 */
package com.cynovik.plist.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PListArray extends PListObject implements Iterable<PListObject> {
    private static final long serialVersionUID = 1L;

    private final List<PListObject> mValues = new ArrayList<>();

    public PListArray() {
        setType(PListObjectType.ARRAY);
    }

    public void add(PListObject value) {
        mValues.add(value);
    }

    public int size() {
        return mValues.size();
    }

    /**
     * Throws IndexOutOfBoundsException when index is below 0 or not below size().
     */
    public PListObject get(int index) {
        return mValues.get(index);
    }

    @Override
    public Iterator<PListObject> iterator() {
        return mValues.iterator();
    }

    @Override
    public String getPListString() {
        StringBuilder sb = new StringBuilder("<array>");
        for (PListObject value : mValues) {
            sb.append(value.getPListString());
        }
        return sb.append("</array>").toString();
    }
}
