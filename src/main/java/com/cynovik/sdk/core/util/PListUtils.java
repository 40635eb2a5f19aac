/*
 * Reads XML property lists into the PList object tree and gives typed access to dict values.
 * getPListFromInputStream places a pull parser on the root element and hands it to readObject,
 * which recurses through dicts and arrays. The getters read single keys and return null or the
 * caller's default when the key is missing or holds another type.
 */
package com.cynovik.sdk.core.util;

import android.util.Log;
import android.util.Xml;

import com.cynovik.plist.util.False;
import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListInteger;
import com.cynovik.plist.util.PListObject;
import com.cynovik.plist.util.PListReal;
import com.cynovik.plist.util.PListString;
import com.cynovik.plist.util.True;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

public class PListUtils {
    private static final String TAG = PListUtils.class.getSimpleName();

    /**
     * Parses an XML plist. The root element may be wrapped in &lt;plist&gt; or not.
     *
     * @return the plist, or null when the stream is not a valid plist
     */
    public static PList getPListFromInputStream(InputStream in) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            // nextTag skips the XML declaration and whitespace and stops on the first element; the
            // second call, after a plist tag, moves on to the root value.
            parser.nextTag();
            if ("plist".equals(parser.getName())) {
                parser.nextTag();
            }
            return new PList(readObject(parser));
        } catch (Exception e) {
            Log.e(TAG, "parse plist failed", e);
            return null;
        }
    }

    /**
     * Reads the element at the current START_TAG and leaves the parser on its END_TAG.
     */
    private static PListObject readObject(XmlPullParser parser) throws Exception {
        String tag = parser.getName();
        if ("dict".equals(tag)) {
            PListDict dict = new PListDict();
            // Each round reads a key element, moves to its value's start tag and reads the value,
            // which leaves the parser on the value's end tag. The next nextTag then finds either
            // the next key or the dict's end tag, which stops the loop, so an empty dict gives no
            // entries.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String key = parser.nextText();
                parser.nextTag();
                dict.put(key, readObject(parser));
            }
            return dict;
        } else if ("array".equals(tag)) {
            PListArray array = new PListArray();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                array.add(readObject(parser));
            }
            return array;
        }
        // nextText returns the element's text, which is empty for elements such as true, and moves
        // to the element's end tag.
        PListObject object = PListObject.newObject(tag, parser.nextText());
        if (object == null) {
            throw new Exception("unknown plist tag: " + tag);
        }
        return object;
    }

    public static String getStringOrNull(PListDict dict, String key) {
        PListObject value = dict.getConfigurationObject(key);
        return value instanceof PListString ? ((PListString) value).getValue() : null;
    }

    public static int getIntWithDefault(PListDict dict, String key, int defaultValue) {
        PListObject value = dict.getConfigurationObject(key);
        // A real value stored under the key gives the default, not a truncated number.
        return value instanceof PListInteger ? ((PListInteger) value).getValue() : defaultValue;
    }

    public static boolean getBooleanWithDefault(PListDict dict, String key, boolean defaultValue) {
        PListObject value = dict.getConfigurationObject(key);
        if (value instanceof True) {
            return true;
        }
        return value instanceof False ? false : defaultValue;
    }

    public static double getDoubleWithDefault(PListDict dict, String key, double defaultValue) {
        PListObject value = dict.getConfigurationObject(key);
        if (value instanceof PListReal) {
            return ((PListReal) value).getValue();
        }
        // An integer value is widened, so 20 gives 20.0.
        return value instanceof PListInteger ? ((PListInteger) value).getValue() : defaultValue;
    }
}
