package com.ixtazo.twpublishing.ui;

import android.support.v4.app.DialogFragment;

/**
 * Dialog that asks for an email address to send a forgotten password to.
 */
public class TWForgetPasswordDialogFragment extends DialogFragment {
    private static final String TAG = "TWForgetPasswordDialogFragment";
}
