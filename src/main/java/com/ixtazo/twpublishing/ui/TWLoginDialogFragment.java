package com.ixtazo.twpublishing.ui;

import android.support.v4.app.DialogFragment;

/**
 * Login dialog, shown under the tag "login"; its host forwards activity results to it.
 */
public class TWLoginDialogFragment extends DialogFragment {
    private static final String TAG = "TWLoginDialogFragment";
}
