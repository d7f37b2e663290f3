package us.zaltemex.common.cache;

import java.util.UUID;

public class SystemUtils {
    /**
     * A random UUID without dashes.
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
