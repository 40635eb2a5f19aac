/*
 * A plist true value; it always writes itself as the empty true tag.
 */
package com.cynovik.plist.util;

public class True extends PListObject {
    private static final long serialVersionUID = 1L;

    public True() {
        setType(PListObjectType.TRUE);
    }

    @Override
    public String getPListString() {
        return "<true/>";
    }
}
