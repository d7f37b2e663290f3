/*
 * Builds SetLanguageActivity with Robolectric and checks it through its views and the stored
 * language preference.
 */
package com.calmeto.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.calmeto.main.util2.LocaleUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import free.speedvpn.video.downloader.R;
import us.zaltemex.common.cache.Prefs;

/** Language screen: tapping a language stores it, saves it as the app locale and closes. */
@RunWith(RobolectricTestRunner.class)
public class SetLanguageActivityTest {
    @Test
    public void pickingHindiStoresItAndSwitchesTheLocale() {
        SetLanguageActivity activity = Robolectric.buildActivity(SetLanguageActivity.class).setup().get();
        LanguageView hindi = activity.findViewById(R.id.hindi);
        hindi.performClick();

        // The default "en" means a missing write reads back as English and fails the check.
        assertEquals("hi", Prefs.getString("mmkv_key_language_user_selected", "en"));
        assertEquals("hi", LocaleUtil.getLanguageCode(RuntimeEnvironment.getApplication()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSelectedLanguageIsFramedOnWhite() {
        // Stored before the activity is built, so the screen starts with English as the current
        // choice.
        Prefs.putString("mmkv_key_language_user_selected", "en");
        SetLanguageActivity activity = Robolectric.buildActivity(SetLanguageActivity.class).setup().get();
        // The frame is the viewSelect child of the English entry; its fill is a color state list,
        // whose default color is compared.
        GradientDrawable frame = (GradientDrawable) activity.findViewById(R.id.english).findViewById(R.id.viewSelect).getBackground();

        assertEquals(Color.WHITE, frame.getColor().getDefaultColor());
    }
}
