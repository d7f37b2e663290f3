/*
 * Connects the ResultCallback interface to the app's server call, passing the given callback to
 * ServerApi.getVpnInfo unchanged.
 */
package com.calmeto.main.provider;

import com.common.unit.ResultCallback;
import com.common.unit.net.DefaultRequestCallback;
import com.calmeto.main.request.ServerApi;

public class RequestForwarder implements ResultCallback {
    @Override
    public void onResult(DefaultRequestCallback callback) {
        ServerApi.getVpnInfo(callback);
    }
}
