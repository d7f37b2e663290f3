/*
 * Stores the context given to the constructor and a dialog flag that starts false.
 */
package com.syrenor.spn.vpn;

import android.content.Context;

public class VpnContextHolder {
    private Context context;
    private boolean showConnectDialog = false;

    public VpnContextHolder(Context context) {
        this.context = context;
    }

}
