package com.common.unit.ui;

import android.app.Activity;

import androidx.fragment.app.Fragment;

/**
 * Base for helpers that work for a fragment and deliver results only while it is attached.
 */
public class FragmentHelper {
    private Fragment fragment;

    public FragmentHelper() {
    }

    public FragmentHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Without a fragment there is nothing to detach from, so the helper counts as attached.
     */
    public boolean isAttached() {
        return fragment == null || (fragment.isAdded() && fragment.getActivity() != null);
    }

    public Activity getActivity() {
        return fragment != null ? fragment.getActivity() : null;
    }
}
