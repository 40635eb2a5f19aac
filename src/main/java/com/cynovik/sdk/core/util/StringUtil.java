package com.cynovik.sdk.core.util;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

    /**
     * Case-insensitive order in which null comes first.
     */
    public static int compareIgnoreCase(String left, String right) {
        return StringUtils.compareIgnoreCase(left, right);
    }
}
