/*
 * Keeps subscription login state in a private SharedPreferences file and runs the network checks
 * that fill it. authenticate and authenticateLoggedInUser start ValidateTask, which calls
 * TWLoginHelperParser.validateUser on a background thread and reports back on the main thread
 * through the single registered listener. authenticateInAppSubscription does the same with
 * ValidateInAppSubscriptionTask. sendPassword builds a GET URL and reports its XML reply through
 * that same listener. The static getters and store methods read and write the shared keys, and
 * isLoggedIn combines them; the listener must be set before any asynchronous method runs, since
 * every result path calls it.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.androidquery.util.XmlDom;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.parser.TWLoginHelperParser;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.net.URLEncoder;

public class TWLoginHelper {

    private static final String TAG = "TWLoginHelper";

    /**
     * Values stored under the SubscriptionType key; in this file only SUBSCRIPTIONTYPE_GOOGLE is
     * compared, in isLoggedIn, and it is also the type
     * TWLoginHelperParser.validateInAppSubscription sends.
     */
    public static final String SUBSCRIPTIONTYPE_DIGITAL = "DIGITAL";
    public static final String SUBSCRIPTIONTYPE_PAPER = "PAPER";
    public static final String SUBSCRIPTIONTYPE_GOOGLE = "GOOGLE";

    /**
     * Action of the broadcast sent only after a successful email/password validation, not after an
     * in-app or password-reset result.
     */
    public static final String INTENT_ACTION_USER_LOGGED_IN = "userLoggedIn";

    /**
     * Single receiver for the results of all three asynchronous operations;
     * setOnSubscriptionsHelperListener replaces it rather than adding another.
     */
    private onSubscriptionsHelperListener listener;
    private final Context mContext;

    /**
     * Every static getter and store method opens this same file in MODE_PRIVATE, so they all see
     * each other's committed writes.
     */
    private static final String PREFS_NAME = "login_prefs";

    public TWLoginHelper(Context context) {
        this.mContext = context;
    }

    public void setOnSubscriptionsHelperListener(onSubscriptionsHelperListener listener) {
        this.listener = listener;
    }

    /**
     * Reads params[0] as the email and params[1] as the password. A TWApiException is kept in
     * mException instead of being thrown, so onPostExecute can pass it to the listener on the main
     * thread.
     */
    private class ValidateTask extends AsyncTask<String, Void, Boolean> {
        TWApiException mException;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String email = params[0];
                String password = params[1];
                TWLoginHelperParser parser = new TWLoginHelperParser(mContext);
                return parser.validateUser(email, password);
            } catch (TWApiException e) {
                mException = e;
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Success needs both a true result and no caught exception. validateUser can also
            // return false with no exception (a null reply or a JSONException), and in that case
            // onApiException receives null.
            if (result && mException == null) {
                // Broadcast that the user logged in so that interested views can update
                Intent in = new Intent(INTENT_ACTION_USER_LOGGED_IN);
                mContext.sendBroadcast(in);

                listener.onLoginResult();
            } else {
                listener.onApiException(mException);
            }
        }

    }

    public void authenticate(String email, String password) {
        // Arguments are passed as email, then password, matching the order in which doInBackground
        // reads params.
        new ValidateTask().execute(email, password);
    }

    /**
     * Follows the same flow as ValidateTask, but it re-validates the stored Google subscription,
     * takes no parameters and sends no login broadcast.
     */
    private class ValidateInAppSubscriptionTask extends AsyncTask<String, Void, Boolean> {
        TWApiException mException;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                TWLoginHelperParser parser = new TWLoginHelperParser(mContext);
                return parser.validateInAppSubscription();
            } catch (TWApiException e) {
                mException = e;
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result && mException == null) {
                listener.onLoginResult();
            } else {
                listener.onApiException(mException);
            }

        }

    }

    public void authenticateLoggedInUser() {
        // Replays the credentials saved by an earlier validateUser. If either one is missing, the
        // listener gets onApiException(null) immediately and no task is started.
        if (getEmail(mContext) != null && getPassword(mContext) != null) {
            new ValidateTask().execute(getEmail(mContext), getPassword(mContext));
        } else {
            listener.onApiException(null);
        }
    }

    public void authenticateInAppSubscription() {
        new ValidateInAppSubscriptionTask().execute();
    }

    public void sendPassword(String email) {
        try {
            String appVersion = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0).versionName;
            // The URL is made of the API base, the stored user and session IDs, the URL-encoded
            // email, the app versionName and the download token. A null email is appended as the
            // text "null" by string concatenation.
            String url = TWApiClient.getApiUrl(mContext)
                    + "SendPassword.xhtml?UserID="
                    + TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID")
                    + "&SessionID="
                    + TWPreferencesHelper.getIntvalue(mContext, "UD_SESSION_ID")
                    + "&email="
                    + (email != null ? URLEncoder.encode(email, "UTF-8") : null)
                    + "&Device=Android&version=" + appVersion + "&downloadToken=" + TWPreferencesHelper.getDownloadToken(mContext);
            // This local is also named listener and shadows the field, so the callbacks below
            // reach the helper's listener through TWLoginHelper.this.listener.
            RecurrentAndroidQuery.RecurrentQueryListener<XmlDom> listener = new RecurrentAndroidQuery.RecurrentQueryListener<XmlDom>() {

                @Override
                public void onQuerySuccess(XmlDom xml) {
                    // Any non-empty Status text in the XML reply counts as an error, and its
                    // StatusMessage becomes the exception message; only an empty Status text
                    // counts as success.
                    if (xml.text("Status").length() > 0) {
                        TWLoginHelper.this.listener.onApiException(new TWApiException(xml.text("StatusMessage")));
                    } else {
                        TWLoginHelper.this.listener.onLoginResult();
                    }
                }

                @Override
                public void onQueryFailure() {
                    // A failed query is reported with the localized lost_password_fail message
                    // rather than any server text.
                    TWLoginHelper.this.listener.onApiException(new TWApiException(mContext.getString(R.string.lost_password_fail)));
                }
            };
            TWApiClient client = new TWApiClient(mContext);
            client.executeAsync(url, XmlDom.class, listener);
        } catch (Exception e1) {
            // Here listener refers to the field, because the local one is out of scope; this
            // branch catches getPackageInfo and URL-encoding failures raised while building the
            // request.
            if (mContext != null) {
                listener.onApiException(new TWApiException(mContext.getString(R.string.lost_password_fail)));
            }
        }
    }

    /**
     * The callback pair used by every operation: onLoginResult on success, and onApiException on
     * failure, whose argument may be null as described above.
     */
    public static abstract class onSubscriptionsHelperListener {
        public abstract void onLoginResult();

        public abstract void onApiException(TWApiException e);
    }

    /**
     * Returns null when context is null or no email is stored; getPassword follows the same rule
     * for the password key.
     */
    public static String getEmail(Context context) {
        String email = null;
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            email = settings.getString("SubscriptionEmail", null);
        }
        return email;
    }

    public static String getPassword(Context context) {
        String password = null;
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            password = settings.getString("SubscriptionPassword", null);
        }
        return password;
    }

    /**
     * Returns null until storeUserCredentials or storeInAppSubscriptionCredentials writes a type,
     * and again after logoutUser.
     */
    public static String getSubscriptionType(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("SubscriptionType", null);
    }

    public static String getSubscriptionReference(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("SubscriptionReference", null);
    }

    /**
     * 0 is the default when the key is unset and the value resetUserCredentials writes; isLoggedIn
     * treats 0 as not a Google login.
     */
    public static int getSubscriptionID(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt("SubscriptionID", 0);
    }

    public static boolean getBooleanForKey(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(key, false);
    }

    /**
     * Note that the parameter order is password, then email. TWLoginHelperParser.validateUser
     * calls this before contacting the server, so authenticateLoggedInUser can resend the values
     * later.
     */
    public static void storeUserEmailAndPassword(Context context, String password,
                                                 String email) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("SubscriptionPassword", password);
        editor.putString("SubscriptionEmail", email);
        // commit writes synchronously before returning, unlike apply.
        editor.commit();
    }

    /**
     * Saves the profile from a successful validation and sets LoggedIn to true. A null
     * subscriptionReference leaves any earlier stored reference in place instead of clearing it.
     */
    public static void storeUserCredentials(Context context, int subscriptionId, String firstName,
                                            String lastName, String type, String subscriptionReference) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("SubscriptionID", subscriptionId);
        editor.putString("SubscriptionFirstName", firstName);
        editor.putString("SubscriptionLastName", lastName);
        editor.putString("SubscriptionType", type);
        editor.putBoolean("LoggedIn", true);
        if (subscriptionReference != null) {
            editor.putString("SubscriptionReference", subscriptionReference);
        }
        editor.commit();
    }

    /**
     * Rewrites only the ID, type and LoggedIn flag; names, email, password and reference keep
     * their earlier values.
     */
    public static void storeInAppSubscriptionCredentials(Context context, int subscriptionId, String type) {
        Log.w(TAG, "storeInAppSubscriptionCredentials " + subscriptionId + " type " + type);

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("SubscriptionID", subscriptionId);
        editor.putString("SubscriptionType", type);
        editor.putBoolean("LoggedIn", true);
        editor.commit();
    }


    public static void setLoggedIn(boolean loggedIn, Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("LoggedIn", loggedIn);
        editor.commit();
    }

    /**
     * Puts every key this class writes back to the default its getter returns (0, null, false). In
     * SharedPreferences, putString with null is the same as removing the key.
     */
    private static void resetUserCredentials(Context context) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("SubscriptionID", 0);
        editor.putString("SubscriptionFirstName", null);
        editor.putString("SubscriptionLastName", null);
        editor.putString("SubscriptionType", null);
        editor.putString("SubscriptionPassword", null);
        editor.putString("SubscriptionEmail", null);
        editor.putString("SubscriptionReference", null);
        editor.putBoolean("LoggedIn", false);
        editor.commit();
    }


    /**
     * Checks whether the user is logged in, either with a Google in-app subscription
     * or with stored email and password.
     * @param context
     * @return true if the user is logged in otherwise false
     */
    public static boolean isLoggedIn(Context context) {
        boolean isUserLoggedIn = false;

        if (context != null) {
            // Evaluation short-circuits: the type is read only once LoggedIn is true and the ID is
            // non-zero. Example: LoggedIn true, ID 42 and type GOOGLE give true even with no
            // stored email.
            boolean isUserAGoogleUser = getBooleanForKey(context, "LoggedIn") && getSubscriptionID(context) != 0 && 
                    getSubscriptionType(context).equals(SUBSCRIPTIONTYPE_GOOGLE);
            
            // Stored credentials alone are not enough, because storeUserEmailAndPassword runs
            // before validation. A failed first login leaves the email and password saved, while
            // LoggedIn stays false unless it was set earlier.
            if (isUserAGoogleUser) {
                isUserLoggedIn = true;
            } else {
                // here we check if the email and password are stored and the user is logged in
                isUserLoggedIn = getEmail(context) != null &&
                        getPassword(context) != null && getBooleanForKey(context, "LoggedIn");
            }
        }
        return isUserLoggedIn;
    }

    public static void logoutUser(Context context) {
        // Only clears the stored preferences; no broadcast is sent and no server call is made
        // here.
        resetUserCredentials(context);
    }

}
