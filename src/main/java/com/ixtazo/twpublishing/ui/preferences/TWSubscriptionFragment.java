/*
 * Shows a subscription screen with a description picked from the "aboType" argument, a login form
 * and one confirm button that logs in or out depending on TWLoginHelper.isLoggedIn.
 * updateViewForUser switches between the logged-in and logged-out layouts, and it is called after
 * logout, after a successful login and once the activity is created. Login goes through a fresh
 * TWLoginHelper whose listener refreshes the view or shows an error toast. The view fields are
 * assigned in onCreateView, so updateViewForUser can only run after that.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.ui.TWForgetPasswordDialogFragment;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

/**
 * <p>
 *  Fragment to display the available subscriptions. The {@link #getArguments() arguments} of this fragment
 * may have a String parameter with name "aboType" with one of this values "paper", "digital" or "all".
 * </p>
 */
public class TWSubscriptionFragment extends SherlockFragment {

    /**
     * Its label and click action follow the login state: it shows the logout text and logs out
     * when logged in, and otherwise shows the confirm text and authenticates.
     */
    private Button btnConfirm;
    private EditText txtEmail;
    private EditText txtPassword;
    /**
     * Exactly one of these two layouts is visible at a time, as set by updateViewForUser.
     */
    private LinearLayout layoutLoggedIn;
    private LinearLayout layoutNotLoggedIn;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.subscription_layout, null);

        // getArguments() must not be null here. Only "paper", "digital" and "all" change the text,
        // ignoring case, so "Digital" picks subscription_digital and any other value keeps the
        // layout's default text.
        if(getArguments().getString("aboType") != null) {
            if (getArguments().getString("aboType").equalsIgnoreCase("paper")) {
                ((TextView) root.findViewById(R.id.txtDescriptionAbo)).setText(getString(R.string.subscription_paper));
            } else if (getArguments().getString("aboType").equalsIgnoreCase("digital")) {
                ((TextView) root.findViewById(R.id.txtDescriptionAbo)).setText(getString(R.string.subscription_digital));
            } else if (getArguments().getString("aboType").equalsIgnoreCase("all")) {
                ((TextView) root.findViewById(R.id.txtDescriptionAbo)).setText(getString(R.string.subscription_alltypes));
            }
        }

        txtEmail = (EditText) root.findViewById(R.id.txtEmail);
        txtPassword = (EditText) root.findViewById(R.id.txtPassword);
        layoutLoggedIn = (LinearLayout) root.findViewById(R.id.layoutLoggedIn);
        layoutNotLoggedIn = (LinearLayout) root.findViewById(R.id.layoutNotLoggedIn);

        txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId,KeyEvent event)
            {
                // The keyboard's Go action on the password field runs the same login as the
                // button. Returning false leaves the default editor handling in place.
                if( actionId == EditorInfo.IME_ACTION_GO)
                {
                    onAuthenticateClick();
                }
                return false;
            }
        });

        btnConfirm = (Button) root.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TWLoginHelper.isLoggedIn(getActivity())) {
                    TWLoginHelper.logoutUser(getActivity());
                    new TWToast(getActivity(), R.string.logged_out).show();
                    // Refreshing right after logout shows the form again with empty fields.
                    updateViewForUser();
                } else {
                    onAuthenticateClick();
                }
            }
        });

        TextView txtForgetPassword = (TextView) root.findViewById(R.id.txtForgetPassword);
        // A GONE view cannot be tapped, so the click listener below has no effect when recovery is
        // unavailable.
        if (!TWAppManager.forgetPasswordAvailable(getActivity())) {
            txtForgetPassword.setVisibility(View.GONE);
        }

        SpannableString content = new SpannableString(txtForgetPassword.getText().toString());
        // The underline covers the whole text so that it reads as a link.
        content.setSpan(new UnderlineSpan(),0, content.length(), 0);
        txtForgetPassword.setText(content);
        txtForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = TWAppManager.getPasswordRecoveryUrl(getActivity());
                // A non-empty recovery URL opens in a browser. A null or "" URL falls back to the
                // in-app dialog.
                if (url != null && url.length() > 0) {
                    // open browser to the password recovery url
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } else {
                    // open password recovery
                    if (getActivity() != null) {
                        // getActivity() is null once the fragment is detached, so in that case
                        // only an error is logged.
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                        // Create and show the dialog.
                        DialogFragment newFragment = new TWForgetPasswordDialogFragment();
                        newFragment.show(ft, "forgetpassword");
                    } else {
                        Log.e("SubscriptionFragment", "no activity");
                    }
                }
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // At this point the views exist and the activity is attached, which the login checks need.
        updateViewForUser();
    }

    private void updateViewForUser() {
        // When the fragment is detached, for example because a login callback arrived after it was
        // removed, nothing is updated.
        if(getActivity() != null) {
            boolean validUser = TWLoginHelper.isLoggedIn(getActivity());
            if(validUser) {
                btnConfirm.setText(getActivity().getString(R.string.subscription_logout));
                layoutLoggedIn.setVisibility(View.VISIBLE);
                layoutNotLoggedIn.setVisibility(View.GONE);
                TextView txtLoggedIn = (TextView)layoutLoggedIn.findViewById(R.id.txtLoggedInUsername);
                txtLoggedIn.setText(TWLoginHelper.getEmail(getActivity()));
            } else {
                if(getActivity() != null) {
                    btnConfirm.setText(getActivity().getString(R.string.subscription_confirm));
                }
                layoutLoggedIn.setVisibility(View.GONE);
                layoutNotLoggedIn.setVisibility(View.VISIBLE);
                // Clearing both fields means no credentials stay on screen after logout.
                txtEmail.setText("");
                txtPassword.setText("");
            }
        }
    }

    public final static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public void onAuthenticateClick() {
        // The email must be non-empty. Its format is checked only when the app requires email
        // validation, so "abc" passes when that check is off and fails when it is on.
        if (txtEmail.getText().length() != 0 &&
                (!TWAppManager.isSubscriptionValidateEmail(getActivity()) || isValidEmail(txtEmail.getText()))) {
            if (txtPassword.getText().length() == 0) {
                // An empty password only marks the field and sends no request.
                txtPassword.setError(getSherlockActivity().getString(R.string.login_password_validation_error));
            } else {
                TWLoginHelper loginManager = new TWLoginHelper(getActivity());
                // The listener must be set before authenticate so that both outcomes are reported
                // back to this fragment.
                loginManager.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {
                    @Override
                    public void onLoginResult() {
                        updateViewForUser();
                        // The success toast inserts the email stored by TWLoginHelper into the
                        // subscription_login_ok format.
                        if (getActivity() != null) {
                            new TWToast(getActivity(), String.format(getResources().getString(R.string.subscription_login_ok), TWLoginHelper.getEmail(getActivity()))).show();
                        }
                    }

                    @Override
                    public void onApiException(TWApiException exception) {
                        // Null exceptions and detached fragments are ignored. The generic
                        // login_failed text is used when no specific message maps to the
                        // exception.
                        if (exception != null && getActivity() != null) {
                            String errorMessage = TWUtils.getErrorMessageForException(exception, getActivity());
                            if (errorMessage == null) {
                                errorMessage = getResources().getString(R.string.login_failed);
                            }
                            new TWToast(getActivity(), errorMessage).show();
                        }
                    }
                });
                loginManager.authenticate(txtEmail.getText().toString(), txtPassword.getText().toString());
            }
        } else {
            // One error marks the email field for both an empty and a badly formed address.
            txtEmail.setError(getSherlockActivity().getString(R.string.login_email_validation_error));
        }
    }

    @Override
    public void onResume() {
        // State is not refreshed on resume. The view is brought up to date only in
        // onActivityCreated and after login or logout.
        super.onResume();
    }
}
