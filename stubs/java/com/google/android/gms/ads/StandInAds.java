// Stand-in for the Google Mobile Ads SDK (not served): how every stand-in ad answers a load. The
// answer comes on the main thread after the request, like the SDK's: a load with an ad unit id
// succeeds, one without fails with ERROR_CODE_INVALID_REQUEST.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

final class StandInAds {
    interface Answer {
        void done(boolean loaded);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandInAds() {
    }

    static void post(Runnable r) {
        MAIN.post(r);
    }

    static void answer(final String adUnitId, final Answer answer) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                answer.done(!TextUtils.isEmpty(adUnitId));
            }
        });
    }

    static void reportFailure(AdListener listener) {
        if (listener != null) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request: no ad unit id"));
        }
    }
}
