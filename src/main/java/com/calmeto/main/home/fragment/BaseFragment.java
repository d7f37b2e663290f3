package com.calmeto.main.home.fragment;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Null is checked first so the later calls never run on a missing fragment.
 */
public class BaseFragment extends Fragment {

    /**
     * Checks that the fragment is present, not detached and still has a context.
     */
    public static boolean isFragmentUsable(@Nullable Fragment fragment) {
        return fragment != null
                && !fragment.isDetached()
                && fragment.getActivity() != null
                && fragment.getContext() != null;
    }
}
