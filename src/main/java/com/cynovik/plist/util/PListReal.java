/*
 * A plist real held as a Double, parsed from trimmed text.
 */
package com.cynovik.plist.util;

public class PListReal extends PListObject {
    private static final long serialVersionUID = 1L;

    private Double mValue;

    public PListReal() {
        setType(PListObjectType.REAL);
    }

    public void setValue(String value) {
        mValue = Double.valueOf(value.trim());
    }

    public Double getValue() {
        return mValue;
    }

    @Override
    public String getPListString() {
        // Uses Double's own text form, so 1.5 becomes "<real>1.5</real>" and 1e10 becomes
        // "1.0E10".
        return "<real>" + mValue + "</real>";
    }
}
