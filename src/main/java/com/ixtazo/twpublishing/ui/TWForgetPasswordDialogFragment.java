/*
 * Dialog fragment with one email field and a send button. Each click builds a fresh TWLoginHelper,
 * registers a listener, then calls sendPassword. Success shows a confirmation toast and closes the
 * dialog if it is still attached. Failure toasts the exception message and leaves the dialog open
 * for another try.
 */
package com.ixtazo.twpublishing.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.view.TWToast;

/**
 * Dialog that asks for an email address to send a forgotten password to.
 */
public class TWForgetPasswordDialogFragment extends DialogFragment {
    private static final String TAG = "TWForgetPasswordDialogFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when the fragment is not shown as a dialog, so this needs dialog
        // display.
        getDialog().setTitle(R.string.lost_password_title);
        View root = inflater.inflate(R.layout.forget_password_layout, container, false);
        // Declared final so the click listener can read it.
        final EditText txtEmail = (EditText) root.findViewById(R.id.txtForgetPasswordEmail);
        root.findViewById(R.id.btnSendPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer may come after the dialog is gone: toasts use the application.
                final Context context = getActivity().getApplicationContext();
                TWLoginHelper loginHelper = new TWLoginHelper(context);
                loginHelper.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {
                    @Override
                    public void onLoginResult() {
                        new TWToast(context, R.string.lost_password_sent).show();
                        // The answer may come after the fragment is detached, hence the isAdded
                        // check. dismissAllowingStateLoss avoids an IllegalStateException when the
                        // activity state is already saved.
                        if (isAdded()) {
                            dismissAllowingStateLoss();
                        }
                    }

                    @Override
                    public void onApiException(TWApiException e) {
                        // The server's StatusMessage, or lost_password_fail when it was not reached.
                        Log.w(TAG, "sendPassword failed: " + e.getMessage());
                        new TWToast(context, e.getMessage()).show();
                    }
                });
                // The field text is passed as typed, untrimmed.
                loginHelper.sendPassword(txtEmail.getText().toString());
            }
        });
        return root;
    }
}
