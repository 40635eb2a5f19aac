/*
 * Parses XML property lists from UTF-8 strings through PListUtils.getPListFromInputStream and
 * checks each value type and the typed getters. A getter returns the stored value only when the
 * type fits, and an integer can also be read as a double; otherwise the getter gives the default
 * or null. A malformed document, an unknown element or a non-numeric integer makes the parser
 * return null instead of throwing. A bare array or dict root needs no plist wrapper.
 */
package com.cynovik.sdk.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDate;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PListUtilsTest {

    @Test
    public void parsesEveryPListType() {
        // The document covers an escaped entity, an empty string, an integer padded with spaces,
        // base64 data split over lines, and empty containers nested in an array.
        PListDict dict = (PListDict) parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\">\n<dict>\n"
                + "  <key>string</key> <string>Tom &amp; Jerry</string>\n"
                + "  <key>empty</key> <string/>\n"
                + "  <key>integer</key> <integer> -42 </integer>\n"
                + "  <key>real</key> <real>2.5</real>\n"
                + "  <key>yes</key> <true/> <key>no</key> <false/>\n"
                + "  <key>date</key> <date>2024-03-01T12:00:00Z</date>\n"
                + "  <key>data</key> <data>\n    aGVs\n    bG8=\n  </data>\n"
                + "  <key>array</key> <array> <integer>1</integer> <dict/> <array/> </array>\n"
                + "</dict>\n</plist>\n").getRootElement();

        assertEquals("Tom & Jerry", PListUtils.getStringOrNull(dict, "string"));
        assertEquals("", PListUtils.getStringOrNull(dict, "empty"));
        // The spaces around -42 are trimmed before the integer is parsed.
        assertEquals(-42, PListUtils.getIntWithDefault(dict, "integer", 0));
        assertEquals(2.5, PListUtils.getDoubleWithDefault(dict, "real", 0), 0);
        // An integer value is accepted by the double getter.
        assertEquals(-42.0, PListUtils.getDoubleWithDefault(dict, "integer", 0), 0);
        assertTrue(PListUtils.getBooleanWithDefault(dict, "yes", false));
        assertFalse(PListUtils.getBooleanWithDefault(dict, "no", true));
        // The trailing Z is read as UTC when the date becomes epoch milliseconds.
        assertEquals(1709294400000L, ((PListDate) dict.getConfigurationObject("date")).getValue().getTime());
        // The line breaks and indentation inside the data element are dropped when it is written
        // back.
        assertEquals("<data>aGVsbG8=</data>", dict.getConfigurationObject("data").getPListString());
        PListArray array = dict.getConfigurationArray("array");
        assertEquals(3, array.size());
        // Array elements keep their document order.
        assertEquals(PListObject.PListObjectType.INTEGER, array.get(0).getType());
        assertEquals(0, ((PListDict) array.get(1)).size());
        assertEquals(0, ((PListArray) array.get(2)).size());
        // a value of another type, or none, gives the default
        assertNull(PListUtils.getStringOrNull(dict, "integer"));
        assertEquals(7, PListUtils.getIntWithDefault(dict, "string", 7));
        assertTrue(PListUtils.getBooleanWithDefault(dict, "missing", true));
    }

    @Test
    public void rootNeedsNoPListWrapperAndBadDocumentsGiveNull() {
        // A bare array root parses with its three elements of mixed type.
        assertEquals(3, ((PListArray) parse("<array><string>a</string><real>1</real><false/></array>").getRootElement()).size());
        // An unclosed string element makes the whole parse fail.
        assertNull(parse("<dict><key>a</key><string>unclosed</dict>"));
        // uuid is not a plist element, so the parse fails.
        assertNull(parse("<dict><key>a</key><uuid>1</uuid></dict>"));
        // One non-numeric integer fails the whole document, not just that value.
        assertNull(parse("<dict><key>a</key><integer>one</integer></dict>"));
    }

    /**
     * Every case goes through the stream parser, fed the string as UTF-8 bytes.
     */
    private static PList parse(String xml) {
        return PListUtils.getPListFromInputStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }
}
