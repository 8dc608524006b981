/*
 * DialogFragment that carries a content-package id in its arguments. Confirm runs
 * TWLoginHelper.authenticate with the typed credentials. On success it dismisses itself and
 * returns the id through the host's onLoggedIn; on failure it shows a toast and stays open.
 * Cancel, by button or back key, reaches onLoginCancelled through onCancel. The host activity must
 * implement OnLoginDialogListener, or the casts throw ClassCastException.
 */
package com.ixtazo.twpublishing.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

/**
 * Paywall login dialog, shown under the tag "login"; its host (an OnLoginDialogListener) hears of
 * a login, with the edition to download, or of a cancel.
 */
public class TWLoginDialogFragment extends DialogFragment {
    private static final String TAG = "TWLoginDialogFragment";
    private static final String CONTENT_PACKAGE_ID = "contentPackageId";

    /**
     * The id goes into the arguments Bundle, which the framework restores when the fragment is
     * recreated, unlike a field.
     */
    public static TWLoginDialogFragment newInstance(int contentPackageId) {
        TWLoginDialogFragment fragment = new TWLoginDialogFragment();
        Bundle args = new Bundle();
        args.putInt(CONTENT_PACKAGE_ID, contentPackageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.subscription_confirm);
        View view = inflater.inflate(R.layout.dialog_login, container, false);
        final EditText txtEmail = (EditText) view.findViewById(R.id.txtEmail);
        final EditText txtPassword = (EditText) view.findViewById(R.id.txtPassword);
        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss(), so that onCancel runs and the host hears
                // onLoginCancelled.
                getDialog().cancel();
            }
        });
        view.findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(txtEmail.getText().toString(), txtPassword.getText().toString());
            }
        });
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // When the fragment is detached, no listener is told.
        if (getActivity() != null) {
            ((OnLoginDialogListener) getActivity()).onLoginCancelled();
        }
    }

    private void login(String email, String password) {
        // A new helper is made for each attempt.
        TWLoginHelper loginHelper = new TWLoginHelper(getActivity());
        loginHelper.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {
            @Override
            public void onLoginResult() {
                if (getActivity() != null) {
                    // The listener is taken before dismissing. dismiss() does not invoke onCancel,
                    // so a successful login never reports onLoginCancelled.
                    OnLoginDialogListener listener = (OnLoginDialogListener) getActivity();
                    dismiss();
                    listener.onLoggedIn(getArguments().getInt(CONTENT_PACKAGE_ID));
                }
            }

            @Override
            public void onApiException(TWApiException exception) {
                // the dialog stays open for another try
                if (getActivity() != null) {
                    // Falls back to login_failed when there is no exception or no message can be
                    // made from it.
                    String message = exception != null ? TWUtils.getErrorMessageForException(exception, getActivity()) : null;
                    new TWToast(getActivity(), message != null ? message : getString(R.string.login_failed)).show();
                }
            }
        });
        loginHelper.authenticate(email, password);
    }

    public interface OnLoginDialogListener {
        void onLoggedIn(int contentPackageId);

        void onLoginCancelled();
    }
}
