/*
 * A plist date holding a java.util.Date. Text is parsed and written in one fixed UTC pattern, so
 * the stored instant does not depend on the device time zone. setValue must succeed before
 * getPListString is called.
 */
package com.cynovik.plist.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A plist date, written as UTC "yyyy-MM-dd'T'HH:mm:ss'Z'".
 */
public class PListDate extends PListObject {
    private static final long serialVersionUID = 1L;

    private Date mValue;

    public PListDate() {
        setType(PListObjectType.DATE);
    }

    /**
     * A new formatter is built on every call so no SimpleDateFormat instance is shared between
     * threads; that class is not thread-safe.
     */
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public void setValue(String value) throws ParseException {
        // Surrounding whitespace is trimmed first. Text that does not match the pattern throws
        // ParseException and leaves the previous value in place.
        mValue = format().parse(value.trim());
    }

    public Date getValue() {
        return mValue;
    }

    @Override
    public String getPListString() {
        return "<date>" + format().format(mValue) + "</date>";
    }
}
