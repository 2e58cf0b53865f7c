/*
 * Checks small rules that the screens depend on, calling core and utils classes directly and
 * opening no screen: Parser's fallback values, FormFile's content type and name, file names and
 * picture URLs, the downloader, reading a geocode reply, the registration checks, and GPS
 * distances. Only aDownloadIsKeptOnlyWhenComplete needs the server; it reads the server address
 * from the roadqu.server property.
 */
package com.zenvarex.roadqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zenvarex.roadqu.core.FormFile;
import com.zenvarex.roadqu.core.GeoCurrentLocation;
import com.zenvarex.roadqu.core.Parser;
import com.zenvarex.roadqu.utils.Constants;
import com.zenvarex.roadqu.utils.FileUtil;
import com.zenvarex.roadqu.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The rules in core/ and utils/ that the screens' jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    @Test
    public void parserGettersFallBackWhenAValueIsMissingOrBlank() throws Exception {
        // Fallbacks traced: getInt gives -1 when a value is missing or blank, getLong gives 0 for
        // null, getDouble 0 and getFloat 1 when missing. getBoolean is true for "TRUE" and false
        // for "yes"; getRawString gives "" and getDate null when missing.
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
        // Any text before the JSON, such as a server notice, gives null rather than a partly read
        // object. Non-JSON text gives null too.
        assertNull(Parser.asJSONObject("Notice: Undefined index: uid {\"success\":true}"));
        assertNull(Parser.asJSONObject("<html>"));
        assertEquals(2, Parser.asJSONArray("[1,2]").length());
    }

    @Test
    public void formFileTakesItsContentTypeFromTheExtension() {
        // Only a lower-case .jpg maps to image/jpeg. The name is the part after the last slash.
        assertEquals("image/jpeg", new FormFile("/sdcard/RoadQu/a.jpg", "pic_file").contentType);
        assertEquals("a.jpg", new FormFile("/sdcard/RoadQu/a.jpg", "pic_file").fileName);
        // An upper-case .JPG and an unknown extension both fall back to application/zip. A file
        // that does not exist has a send scale of 0.
        assertEquals("application/zip", new FormFile("/sdcard/RoadQu/a.JPG", "pic_file").contentType);
        assertEquals("application/zip", new FormFile("/sdcard/RoadQu/a.qqq", "pic_file").contentType);
        assertEquals(0, new FormFile("/sdcard/RoadQu/missing.jpg", "pic_file").getSendScale());
    }

    @Test
    public void namesOfPicturesWithoutAnExtensionAndBrokenUrlsCrashNothing() {
        // The name after the last slash is lower-cased. A URL or word with no slash or dot comes
        // back as it is.
        assertEquals("a.jpg", FileUtil.getFileName("https://img.example.com/p/a.JPG"));
        assertEquals("abc", FileUtil.getFileName("https://img.example.com/p/abc"));
        assertEquals("abc", FileUtil.getFileName("abc"));
        // A picture URL gets "_c" before a lower-cased extension; a.JPG becomes a_c.jpg. Text with
        // no extension is unchanged.
        assertEquals("https://img.example.com/p/a_c.jpg", Tools.replacePicUrl("https://img.example.com/p/a.JPG"));
        assertEquals("https://img.example.com/p/abc", Tools.replacePicUrl("https://img.example.com/p/abc"));
        assertEquals("abc", Tools.replacePicUrl("abc"));
        // A string that is not a URL gives null rather than throwing.
        assertNull(Tools.returnBitMap("not a url"));
    }

    @Test
    public void aDownloadIsKeptOnlyWhenComplete() throws Exception {
        TestSupport.startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String url = System.getProperty("roadqu.server") + "/img/avatar1.png";
        FileUtil files = new FileUtil();
        // Returns 0 when it fetched the file and 1 when the file is already there; the second call
        // shows the skip.
        assertEquals(0, files.downLoadFile(url, "icon/", "dl.png", false));
        assertTrue(new File(Constants.ICON_PATH + "dl.png").length() > 0);
        // 1 means the file from the first call was found and not fetched again.
        assertEquals(1, files.downLoadFile(url, "icon/", "dl.png", false));
        assertNotNull(files.getDrawableIcon("dl.png"));

        // the connection drops after 200 bytes: no file is reported or left
        InputStream dropped = new InputStream() {
            int n;
            @Override
            public int read() throws IOException {
                if (n++ < 200) {
                    return 'x';
                }
                throw new IOException("connection reset");
            }
        };
        String dir = Files.createTempDirectory("dl").toString() + "/";
        // A stream that fails partway gives null and leaves no partial file behind.
        assertNull(FileUtil.writeFileToSDCard(dir, "b.png", dropped));
        assertFalse(new File(dir + "b.png").exists());
    }

    @Test
    public void aGeocodeReplyIsReadResultByResult() throws Exception {
        GeoCurrentLocation geo = new GeoCurrentLocation(RuntimeEnvironment.getApplication());
        // The reply has two results. The first holds only a route and a country; the second holds
        // the locality and the first-level area.
        geo.resJSON("{\"status\":\"OK\",\"results\":["
                + "{\"address_components\":[{\"types\":[\"route\"],\"short_name\":\"西湖路\",\"long_name\":\"西湖路\"},"
                + "{\"types\":[\"country\"],\"short_name\":\"CN\",\"long_name\":\"中国\"}]},"
                + "{\"address_components\":[{\"types\":[\"locality\"],\"short_name\":\"杭州\",\"long_name\":\"杭州市\"},"
                + "{\"types\":[\"administrative_area_level_1\"],\"short_name\":\"浙江\",\"long_name\":\"浙江省\"}]}]}",
                RuntimeEnvironment.getApplication());
        // shortName comes from the locality's short name and longName from the first-level area's
        // long name, both found in the second result.
        assertEquals("杭州", ReflectionHelpers.getField(geo, "shortName"));
        assertEquals("浙江省", ReflectionHelpers.getField(geo, "longName"));
    }

    @Test
    public void registrationChecksAcceptOnlyWhatTheyShould() {
        // Letters, digits, underscore and Chinese characters pass; a space or "!" fails.
        assertTrue(Tools.isPassWord("abc_123"));
        assertTrue(Tools.isPassWord("路趣abc"));
        assertFalse(Tools.isPassWord("abc 123"));
        assertFalse(Tools.isPassWord("abc!123"));
        // A domain with no dotted suffix is refused.
        assertTrue(Tools.isEmail("li.ming@example.com"));
        assertFalse(Tools.isEmail("li.ming@example"));
    }

    @Test
    public void gpsDistanceIsInMetres() {
        // one degree of latitude along a meridian: about 111.3 km on the equatorial radius
        assertEquals(111319, Tools.getGPSDistance(116.0, 39.0, 116.0, 40.0), 5);
        assertEquals(0, Tools.getGPSDistance(116.4, 39.9, 116.4, 39.9), 1);
        // the same degree on the equator, across it, and in the south
        assertEquals(111319, Tools.getGPSDistance(0.0, 0.0, 1.0, 0.0), 5);
        // Across the equator.
        assertEquals(111319, Tools.getGPSDistance(116.0, -0.5, 116.0, 0.5), 5);
        assertEquals(111319, Tools.getGPSDistance(151.0, -34.0, 151.0, -33.0), 5);
        // Whole kilometres are truncated, so 1500.7 gives "1公里". Under 1000 whole metres are
        // truncated, so 999.9 gives "999米".
        assertEquals("1公里", Tools.getDistance(1500.7));
        assertEquals("999米", Tools.getDistance(999.9));
    }
}
