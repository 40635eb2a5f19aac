/*
 * A plist string whose text is HTML-escaped when written back as XML.
 */
package com.cynovik.plist.util;

import android.text.TextUtils;

public class PListString extends PListObject {
    private static final long serialVersionUID = 1L;

    /**
     * Starts empty, so getPListString works before any value is set.
     */
    private String mValue = "";

    public PListString() {
        setType(PListObjectType.STRING);
    }

    public PListString(String value) {
        // Delegates to the no-argument constructor so the type is set.
        this();
        mValue = value;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public String getPListString() {
        // Escapes markup characters, so "a<b" is written as "<string>a&lt;b</string>".
        return "<string>" + TextUtils.htmlEncode(mValue) + "</string>";
    }
}
