/*
 * Caches the current process name after the first non-empty lookup through ProcessInfo. A null or
 * empty result is not kept, so the next call looks the name up again.
 */
package us.zaltemex.common.cache;

import android.content.Context;
import android.text.TextUtils;

public class ProcessUtil {
    private static volatile String processName;

    public static String getProcessName(Context context) {
        if (TextUtils.isEmpty(processName)) {
            processName = ProcessInfo.getCurrentProcessName(context);
        }
        return processName;
    }
}
