/*
 * A plist integer held as a Java int, parsed from trimmed text.
 */
package com.cynovik.plist.util;

public class PListInteger extends PListObject {
    private static final long serialVersionUID = 1L;

    private int mValue;

    public PListInteger() {
        setType(PListObjectType.INTEGER);
    }

    public void setValue(String value) {
        // Throws NumberFormatException for text that is not an int, including values beyond the
        // int range such as "3000000000".
        mValue = Integer.parseInt(value.trim());
    }

    public int getValue() {
        return mValue;
    }

    @Override
    public String getPListString() {
        return "<integer>" + mValue + "</integer>";
    }
}
