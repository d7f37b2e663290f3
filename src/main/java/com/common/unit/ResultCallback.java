/*
 * Single-method callback that receives a DefaultRequestCallback through onResult.
 */
package com.common.unit;

import com.common.unit.net.DefaultRequestCallback;

public interface ResultCallback {
    void onResult(DefaultRequestCallback requestCallback);
}
