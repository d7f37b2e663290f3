/*
 * Reacts to connectivity broadcasts from the receiver that AppPreferences registers. It re-reads
 * the network type and acts only when that differs from the cached one: it stores the new type,
 * clears the prompt flag if a network is present, and dispatches a NetworkChangedEvent with the
 * old and new types.
 */
package com.syrenor.spn.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

import com.syrenor.util.NetworkUtils;
import com.syrenor.process.AppContextHolder;

public final class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Package-private, so it is created inside this package, as registerConnectivityReceiver does.
     */
    ConnectivityReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(intent, "intent");
        if (Intrinsics.areEqual("android.net.conn.CONNECTIVITY_CHANGE", intent.getAction())) {
            Context appContext = AppContextHolder.getAppContext();
            AppPreferences.NetType currentNetwork = NetworkUtils.getNetworkType(appContext);
            Intrinsics.checkExpressionValueIsNotNull(currentNetwork, "NetUtil.getSimpleNetType(appContext)");
            if (!Intrinsics.areEqual(AppPreferences.getNetType(AppPreferences.INSTANCE), currentNetwork)) {
                // Captured before setNetType overwrites it, so the event can carry the previous
                // type.
                AppPreferences.NetType lastNetwork = AppPreferences.getNetType(AppPreferences.INSTANCE);
                AppPreferences.setNetType(AppPreferences.INSTANCE, currentNetwork);
                // Switching to any type but NoNetwork resets networkPromptShown to false.
                if (!Intrinsics.areEqual(AppPreferences.getNetType(AppPreferences.INSTANCE), AppPreferences.NetType.NoNetwork.INSTANCE)) {
                    AppPreferences.INSTANCE.setNetworkPromptShown(false);
                }

                SettingObservable.INSTANCE.dispatchEvent(new SettingObservable.NetworkChangedEvent(lastNetwork, AppPreferences.getNetType(AppPreferences.INSTANCE)));
            }
        }
    }
}
