/*
 * Reads the test manifest's meta-data through XmlUtils: DL_APPID as the string "10001" and as the
 * int 10001, DL_GAME_CHANNEL_ID through getXmlTagWithKey, and, for a missing key, the given
 * default, false or an empty string.
 */
package com.evdelix.union.dl_base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlUtilsTest {

    @Test
    public void readsTheManifestsMetaData() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("10001", XmlUtils.getStringValue(context, "DL_APPID"));
        assertEquals(10001, XmlUtils.getIntValue(context, "DL_APPID", -1));
        assertEquals(-1, XmlUtils.getIntValue(context, "NO_SUCH_KEY", -1));
        assertFalse(XmlUtils.getBooleanValue(context, "NO_SUCH_KEY"));
        assertEquals("20001", XmlUtils.getXmlTagWithKey(context, "DL_GAME_CHANNEL_ID"));
        assertEquals("", XmlUtils.getXmlTagWithKey(context, "NO_SUCH_KEY"));
    }
}
