package com.zenvarex.roadqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenvarex.roadqu.core.FormFile;
import com.zenvarex.roadqu.core.Parser;
import com.zenvarex.roadqu.utils.Tools;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules in core/ and utils/ that the screens' jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    @Test
    public void parserGettersFallBackWhenAValueIsMissingOrBlank() throws Exception {
        JSONObject o = new JSONObject("{\"n\":\"7\",\"blank\":\" \",\"nil\":null,\"flag\":\"TRUE\",\"word\":\"yes\"}");
        assertEquals(7, Parser.getInt("n", o));
        assertEquals(-1, Parser.getInt("missing", o));
        assertEquals(-1, Parser.getInt("blank", o));
        assertEquals(0L, (long) Parser.getLong("nil", o));
        assertEquals(0d, Parser.getDouble("missing", o), 0);
        assertEquals(1d, Parser.getFloat("missing", o), 0);
        assertTrue(Parser.getBoolean("flag", o));
        assertFalse(Parser.getBoolean("word", o));
        assertEquals("", Parser.getRawString("missing", o));
        assertNull(Parser.getDate("missing", o));
    }

    @Test(expected = NumberFormatException.class)
    public void parserRefusesANumberThatIsNotOne() throws Exception {
        Parser.getInt("word", new JSONObject("{\"word\":\"yes\"}"));
    }

    @Test
    public void parserTurnsAServerNoticeOrBrokenTextIntoNull() {
        assertNull(Parser.asJSONObject("Notice: Undefined index: uid {\"success\":true}"));
        assertNull(Parser.asJSONObject("<html>"));
        assertEquals(2, Parser.asJSONArray("[1,2]").length());
    }

    @Test
    public void formFileTakesItsContentTypeFromTheExtension() {
        assertEquals("image/jpeg", new FormFile("/sdcard/RoadQu/a.jpg", "pic_file").contentType);
        assertEquals("a.jpg", new FormFile("/sdcard/RoadQu/a.jpg", "pic_file").fileName);
        assertEquals("application/zip", new FormFile("/sdcard/RoadQu/a.JPG", "pic_file").contentType);
        assertEquals("application/zip", new FormFile("/sdcard/RoadQu/a.qqq", "pic_file").contentType);
    }

    @Test
    public void registrationChecksAcceptOnlyWhatTheyShould() {
        assertTrue(Tools.isPassWord("abc_123"));
        assertTrue(Tools.isPassWord("路趣abc"));
        assertFalse(Tools.isPassWord("abc 123"));
        assertFalse(Tools.isPassWord("abc!123"));
        assertTrue(Tools.isEmail("li.ming@example.com"));
        assertFalse(Tools.isEmail("li.ming@example"));
    }

    @Test
    public void gpsDistanceIsInMetres() {
        // one degree of latitude along a meridian: about 111.3 km on the equatorial radius
        assertEquals(111319, Tools.getGPSDistince(116.0, 39.0, 116.0, 40.0), 5);
        assertEquals(0, Tools.getGPSDistince(116.4, 39.9, 116.4, 39.9), 1);
        assertEquals("1公里", Tools.getDistance(1500.7));
        assertEquals("999米", Tools.getDistance(999.9));
    }
}
