/*
 * Stores the mid string under "KEY_MID" in Prefs; getMid yields "" when none is stored.
 */
package us.zaltemex.common.cache;

public class MidStore {

    public static void saveMid(String mid) {
        Prefs.putString("KEY_MID", mid);
    }

    public static String getMid() {
        return Prefs.getString("KEY_MID", "");
    }
}
