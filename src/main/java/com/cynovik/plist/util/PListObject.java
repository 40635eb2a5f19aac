package com.cynovik.plist.util;

import java.io.Serializable;

/**
 * A general object for the PList
 * files. This class is to be overridden
 * by any PListObject to define that type.
 * @see PListArray
 * @see PListDate
 * @see PListDict
 * @see PListInteger
 * @see PListObject
 * @see PListReal
 * @see PListString
 *
 */
public abstract class PListObject implements Cloneable, Serializable {

    /**
     * Changing this value makes previously serialized PListObject instances fail to deserialize
     * with an InvalidClassException.
     */
    private static final long serialVersionUID = -5258056855425643835L;

    /**
     * A Type-safe enumeration of the PList data
     * types.
     */
    public static enum PListObjectType {
        ARRAY, DATA, DATE, DICT, REAL, INTEGER, STRING, TRUE, FALSE
    }
    private PListObjectType mType;

    /**
     * Get the <code>PListObjectType</code> that
     * is associated with this <code>PListObject</code>.
     * @return The <code>PListObjectType</code>.
     */
    public PListObjectType getType() {
        return mType;
    }

    /**
     * Set the <code>PListObjectType</code> for
     * this class.
     * @param type The <code>PListObjectType</code>.
     */
    public void setType(PListObjectType type) {
        mType = type;
    }

    /**
     * Get a formated <code>java.lang.String</code> representation
     * of this <code>PListObject</code>'s data.
     * @return The data as a <code>java.lang.String</code>
     */
    public abstract String getPListString();

    /**
     * Get a newly created <code>PListObject</code> that is represented
     * by the given tag name and text value. If the tag does not represent
     * a valid <code>PListObject</code> type then a <code>null</code>
     * value is returned. If the given type is <code>true</code> or
     * <code>false</code> then the given value is silently ignored and
     * can be <code>null</code>.
     * @param type The tag name for the <code>PListObject</code>.
     * @param value The text value (if any) for the tag.
     * @return The generated <code>PListObject</code> or <code>null</code>.
     * @throws Exception If the given tag is <code>null</code>.
     */
    public static PListObject newObject(String type, String value) throws Exception {
        PListObject ret;

        // A null tag throws, but an unknown tag only yields null, so callers must check the
        // result.
        if (type == null) {
            throw new Exception("Cannot add a child with a null tag to a PList.");
        } else if (type.equalsIgnoreCase("integer")) {
            ret = new PListInteger();
            ((PListInteger) ret).setValue(value);
        } else if (type.equalsIgnoreCase("string")) {
            ret = new PListString();
            ((PListString) ret).setValue(value);
        } else if (type.equalsIgnoreCase("real")) {
            ret = new PListReal();
            ((PListReal) ret).setValue(value);
        } else if (type.equalsIgnoreCase("date")) {
            ret = new PListDate();
            ((PListDate) ret).setValue(value);
        } else if (type.equalsIgnoreCase("false")) {
            // True and false carry no payload, and the value argument is ignored.
            ret = new False();
        } else if (type.equalsIgnoreCase("true")) {
            ret = new True();
        } else if (type.equalsIgnoreCase("data")) {
            ret = new PListData();
            ((PListData) ret).setValue(value.trim(), true);
        } else if (type.equalsIgnoreCase("dict")) {
            // Dict and array are returned empty, and the value argument is ignored.
            ret = new PListDict();
        } else if (type.equalsIgnoreCase("array")) {
            ret = new PListArray();
        } else {
            ret = null;
        }

        return ret;
    }
}
