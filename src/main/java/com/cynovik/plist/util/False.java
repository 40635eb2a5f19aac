/*
 * A plist false value; it always writes itself as the empty false tag.
 */
package com.cynovik.plist.util;

public class False extends PListObject {
    private static final long serialVersionUID = 1L;

    public False() {
        setType(PListObjectType.FALSE);
    }

    @Override
    public String getPListString() {
        return "<false/>";
    }
}
