/*
 * A plist dict mapping string keys to plist objects. The typed getters look a key up and cast the
 * value to the class the caller expects. getPListString writes each key as an escaped key tag
 * followed by that value's own XML.
 */
package com.cynovik.plist.util;

import android.text.TextUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plist dict. Keys keep their document order.
 */
public class PListDict extends PListObject {
    private static final long serialVersionUID = 1L;

    /**
     * A LinkedHashMap keeps insertion order. Putting an existing key replaces its value but keeps
     * the key's first position.
     */
    private final LinkedHashMap<String, PListObject> mValues = new LinkedHashMap<>();

    public PListDict() {
        setType(PListObjectType.DICT);
    }

    public void put(String key, PListObject value) {
        mValues.put(key, value);
    }

    public boolean containsKey(String key) {
        return mValues.containsKey(key);
    }

    public int size() {
        return mValues.size();
    }

    public Collection<PListObject> values() {
        return mValues.values();
    }

    public PListObject getConfigurationObject(String key) {
        // Returns null when the key is absent.
        return mValues.get(key);
    }

    public PListString getConfiguration(String key) {
        // Returns null for an absent key. It throws ClassCastException when the value is another
        // plist type, for example an integer.
        return (PListString) mValues.get(key);
    }

    public PListString getConfigurationWithDefault(String key, PListString defaultValue) {
        // The default is used only when the key is absent or maps to null. A value of another type
        // still throws ClassCastException.
        PListString value = getConfiguration(key);
        return value != null ? value : defaultValue;
    }

    public PListInteger getConfigurationInteger(String key) {
        // Returns null for an absent key. It throws ClassCastException for a value that is not a
        // PListInteger.
        return (PListInteger) mValues.get(key);
    }

    public PListArray getConfigurationArray(String key) {
        return (PListArray) mValues.get(key);
    }

    @Override
    public String getPListString() {
        StringBuilder sb = new StringBuilder("<dict>");
        for (Map.Entry<String, PListObject> entry : mValues.entrySet()) {
            // Keys are HTML-escaped, so a key "a&b" is written as "<key>a&amp;b</key>". Values
            // escape themselves.
            sb.append("<key>").append(TextUtils.htmlEncode(entry.getKey())).append("</key>")
                    .append(entry.getValue().getPListString());
        }
        return sb.append("</dict>").toString();
    }
}
