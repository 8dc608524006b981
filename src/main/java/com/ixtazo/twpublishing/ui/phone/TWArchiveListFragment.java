package com.ixtazo.twpublishing.ui.phone;

import android.support.v4.app.Fragment;

/**
 * Archive list of the phone.
 */
public class TWArchiveListFragment extends Fragment {
    private static final String TAG = "TWArchiveListFragment";
}
