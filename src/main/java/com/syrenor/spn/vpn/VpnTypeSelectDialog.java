/*
 * Shows a single-choice dialog of the two server modes with the stored choice preselected, and a
 * tap saves it and closes the dialog.
 */
package com.syrenor.spn.vpn;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import free.speedvpn.video.downloader.R;

import us.zaltemex.common.cache.Prefs;

/**
 * Chooses how VpnManager picks the server: automatically, or the last chosen one. The choice is
 * kept under MMKV_KEY_VPN_AUTO, which VpnManager.pickServer and the drawer read.
 */
public class VpnTypeSelectDialog {
    private final Context context;

    public VpnTypeSelectDialog(Context context) {
        this.context = context;
    }

    public void show() {
        // Defaults to true, so automatic is preselected when nothing is stored.
        boolean auto = Prefs.getBoolean("MMKV_KEY_VPN_AUTO", true);
        CharSequence[] types = {context.getString(R.string.vpn_type_auto), context.getString(R.string.vpn_type_chosen)};
        new AlertDialog.Builder(context)
                .setTitle(R.string.vpn_type_select_title)
                .setSingleChoiceItems(types, auto ? 0 : 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The static field and the stored value come from the same test, so they
                        // always agree.
                        VpnManager.isAutoLink = which == 0;
                        Prefs.putBoolean("MMKV_KEY_VPN_AUTO", which == 0);
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
