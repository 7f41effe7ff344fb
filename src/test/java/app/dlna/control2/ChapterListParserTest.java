package app.dlna.control2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The recorder's chapter reply, as the player reads it for chapter skips. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChapterListParserTest {

    @Test
    public void readsChapterListAndServerObject() {
        ChapterListParser parser = new ChapterListParser();
        assertTrue(parser.parse("<root><serverInputObject>0/1/23</serverInputObject>"
                + "<RES chapterlist=\"x\" ChapterList=\"0,60000,120000\"/></root>"));
        assertEquals("0/1/23", parser.getServerInputObject());
        assertEquals("0,60000,120000", parser.getChapterList());
    }

    @Test
    public void refusesMissingOrBrokenXml() {
        ChapterListParser parser = new ChapterListParser();
        assertFalse(parser.parse(null));
        assertFalse(parser.parse("<root><res ChapterList=\"1\""));
    }
}
