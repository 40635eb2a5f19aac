package com.cynovik.plist.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class PListData extends PListObject {
    private static final long serialVersionUID = 1L;

    private byte[] mValue;

    public PListData() {
        setType(PListObjectType.DATA);
    }

    /**
     * @param isBase64 whether value is base64 text (as in a plist &lt;data&gt; tag) or the raw text
     */
    public void setValue(String value, boolean isBase64) {
        mValue = isBase64 ? Base64.decode(value, Base64.DEFAULT) : value.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getPListString() {
        return "<data>" + Base64.encodeToString(mValue, Base64.NO_WRAP) + "</data>";
    }
}
