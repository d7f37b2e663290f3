/*
 * Checks that getUid returns 32 lowercase hex characters, the length of an MD5 digest in hex. The
 * same id must be saved as the value MidStore.getMid returns, and a second call must give the same
 * id.
 */
package us.zaltemex.common.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UidProviderTest {
    @Test
    public void newIdIsAnMd5SavedAsTheMidAndKept() {
        String uid = UidProvider.getUid(RuntimeEnvironment.getApplication());
        assertTrue(uid, uid.matches("[0-9a-f]{32}"));
        assertEquals(uid, MidStore.getMid());
        assertEquals(uid, UidProvider.getUid(RuntimeEnvironment.getApplication()));
    }
}
