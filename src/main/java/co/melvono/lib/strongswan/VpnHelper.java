package co.melvono.lib.strongswan;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds package-scoped broadcast action names and writes the executable from assets.
 */
public class VpnHelper {

    // 广播前缀名
    private static final String ACTION_BIND_SERVICE = "openvpn_bind_service";
    private static final String BROADCAST_SERVICE_STATUS = "openvpn_broadcast_status";
    private static final String BROADCAST_ACTIVATE_STATUS = "openvpn_activate";
    private static final String BROADCAST_TIMER_TASK = "timer_task";
    private static final String BROADCAST_REPLACE_VALID_SERVER = "replace_valid_server";

    private static final String MININONPIEVPN = "nopie_openvpn";

    private static final String MINIPIEVPN = "pie_openvpn";

    private static final String CLIENT_CONFIG_FILE = "client.conf";

    private static String[] getSupportedABIsLollipop() {
        String abis[] = Build.SUPPORTED_ABIS;
        return abis;
    }

    private static String getMiniVPNExecutableName() {
        // SDK 16 and above gets MINIPIEVPN; older versions get MININONPIEVPN.
        if (Build.VERSION.SDK_INT >= 16) {
            return MINIPIEVPN; // 可执行文件名
        } else {
            return MININONPIEVPN;
        }
    }

    public static String[] replacePieWithNoPie(String[] argv) {
        // Changes only argv[0], in place, and returns the same array. An empty array throws.
        argv[0] = argv[0].replace(MINIPIEVPN, MININONPIEVPN);
        return argv;
    }

    private static boolean writeMiniVPNBinary(Context context, String abi, File mvpnout) {
        try {
            String mvpnfile = getMiniVPNExecutableName();
            // Asset name is the executable name, a dot, then the ABI.
            InputStream mvpn = context.getAssets().open(mvpnfile + "." + abi);
            try {
                FileOutputStream fout = new FileOutputStream(mvpnout);
                try {
                    byte buf[] = new byte[4096];
                    int lenread = mvpn.read(buf);

                    // read returns -1 at end of stream, which ends the loop.
                    while (lenread > 0) {
                        fout.write(buf, 0, lenread);
                        lenread = mvpn.read(buf);
                    }
                } finally {
                    fout.close();
                }
            } finally {
                mvpn.close();
            }

            // Returns false if the file cannot be marked executable.
            if (!mvpnout.setExecutable(true))
                return false;

        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public static String getConfigFilePath(Context context) {
        return context.getCacheDir().getAbsolutePath() + File.separator + CLIENT_CONFIG_FILE;
    }

    // 获取广播名
    public static String getVpnStatusBroadcastAction(Context c) {
        return getAction(c, BROADCAST_SERVICE_STATUS);
    }

    public static String getActivateStatusAction(Context c) {
        return getAction(c, BROADCAST_ACTIVATE_STATUS);
    }

    public static String getBindServiceAction(Context c) {
        return getAction(c, ACTION_BIND_SERVICE);
    }

    public static String getTimerTaskAction(Context c) {
        return getAction(c, BROADCAST_TIMER_TASK);
    }

    public static String getReplaceValidServerAction(Context c) {
        return getAction(c, BROADCAST_REPLACE_VALID_SERVER);
    }

    private static String getAction(Context c, String broadcastName) {
        // Actions are prefixed with the package name. For example, com.example gives
        // com.example.vpnsdk.openvpn_activate, so actions from different apps never match.
        String packageName = c == null ? "" : c.getPackageName();
        return packageName + ".vpnsdk." + broadcastName;
    }

}
