/*
 * Checks that Prefs stores strings, booleans, longs and ints under their keys and reads each one
 * back. Keys that were never written must give the supplied default, or an empty string or zero
 * when no default is passed. The boolean is stored as false and read with a true default, so a
 * value that was not saved fails the check.
 */
package us.zaltemex.common.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrefsTest {
    @Test
    public void storedValuesReadBackAndMissingKeysGiveDefaults() {
        assertTrue(Prefs.putString("search_engine", "abc"));
        Prefs.putBoolean("MMKV_KEY_VPN_AUTO", false);
        Prefs.putLong("last_time", 1234567890123L);
        Prefs.putInt("count", 7);

        assertEquals("abc", Prefs.getString("search_engine", "x"));
        assertFalse(Prefs.getBoolean("MMKV_KEY_VPN_AUTO", true));
        assertEquals(1234567890123L, Prefs.getLong("last_time"));
        assertEquals(7, Prefs.getInt("count", 0));

        assertEquals("", Prefs.getString("missing"));
        assertTrue(Prefs.getBoolean("missing_bool", true));
        assertEquals(0, Prefs.getInt("missing_int"));
    }
}
