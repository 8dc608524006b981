/*
 * Performs the two Validate_Subscription calls behind TWLoginHelper's background tasks and writes
 * their outcome into TWLoginHelper's preferences. validateUser sends the email, the password and
 * the client subscription type; validateInAppSubscription sends the stored subscription ID with
 * type GOOGLE. Both accept a Status of "success" or "succes" in any letter case, store the
 * returned profile and return true. Any other status becomes a TWApiException, and some error
 * codes also log the user out. A null reply or a JSONException gives false with no exception.
 */
package com.ixtazo.twpublishing.api.parser;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWLoginHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class TWLoginHelperParser {

    private static final String TAG = "TWLoginHelperParser";
    private final Context mContext;

    public TWLoginHelperParser(Context context) {
        mContext = context;
    }

    public boolean validateUser(String email, String password) throws TWApiException {
        // The credentials are saved before the request, so they stay stored when validation fails,
        // unless an E7 or E21 error triggers logoutUser.
        TWLoginHelper.storeUserEmailAndPassword(mContext, password, email);

        TWApiClient apiClient = new TWApiClient(mContext);

        try {
            JSONObject jsonPostObject = apiClient.getDefaultJsonPostObject();
            jsonPostObject.put("Email", email);
            jsonPostObject.put("Password", password);
            jsonPostObject.put("SubscriptionType", TWAppManager.getSubscriptionClientType(mContext));
            Log.e(TAG, "jsonPostObject created");
            JSONObject jsonResult = apiClient.execute(TWApiClient.getApiUrl(mContext),
                    "Session/SessionService.svc/json/Validate_Subscription", jsonPostObject);

            Log.e(TAG, "jsonResult " + jsonResult);

            // Check if response is valid
            if (jsonResult != null) {
                if (jsonResult.getString("Status").equalsIgnoreCase("success")
                        || jsonResult.getString("Status").equalsIgnoreCase("succes")) {
                    // These four keys are required. If one is missing, a JSONException is thrown
                    // and caught below, so the call returns false and nothing is stored.
                    int subscriptionID = jsonResult.getInt("SubscriptionID");
                    String firstName = jsonResult.getString("SubscriptionFirstName");
                    String lastName = jsonResult.getString("SubscriptionLastName");
                    String subscriptionType = jsonResult.getString("SubscriptionType");
                    String subscriptionReference = null;
                    if (jsonResult.has("SubscriptionReference"))
                        subscriptionReference = jsonResult.getString("SubscriptionReference");
                    // When TWAppManager reports that one subscription type makes everything
                    // available, the server's type is replaced by "all" before it is stored.
                    if (TWAppManager.oneSubscriptionTypeAllAvailable(mContext))
                        subscriptionType = "all";
                    TWLoginHelper.storeUserCredentials(mContext, subscriptionID,
                            firstName, lastName, subscriptionType, subscriptionReference);
                    return true;
                } else {
                    String errorCode = jsonResult.getString("StatusMessage");
                    
                    // E7 and E21 clear all stored credentials, including the ones just saved;
                    // other codes leave them. Every non-success status is thrown with just the
                    // StatusMessage as its message.
                    if(errorCode.equalsIgnoreCase("E7") || (errorCode.equalsIgnoreCase("E21"))) {
                    	TWLoginHelper.logoutUser(mContext);
                    }
                    
                    throw new TWApiException(errorCode);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean validateInAppSubscription() throws TWApiException {

        TWApiClient apiClient = new TWApiClient(mContext);

        try {
            JSONObject jsonPostObject = apiClient.getDefaultJsonPostObject();
            // Sends the ID saved by storeInAppSubscriptionCredentials or storeUserCredentials, or
            // 0 when none is stored.
            jsonPostObject.put("SubscriptionId", TWLoginHelper.getSubscriptionID(mContext));
            jsonPostObject.put("SubscriptionType", TWLoginHelper.SUBSCRIPTIONTYPE_GOOGLE);
            Log.e(TAG, "validateInAppSubscription!! jsonPostObject " + jsonPostObject);
            JSONObject jsonResult = apiClient.execute(TWApiClient.getApiUrl(mContext),
                    "Session/SessionService.svc/json/Validate_Subscription", jsonPostObject);

            Log.e(TAG, "validateInAppSubscription!! jsonResult " + jsonResult);

            // Check if response is valid
            if (jsonResult != null) {
                if (jsonResult.getString("Status").equalsIgnoreCase("success")
                        || jsonResult.getString("Status").equalsIgnoreCase("succes")) {
                    int subscriptionID = jsonResult.getInt("SubscriptionID");
                    String subscriptionType = jsonResult.getString("SubscriptionType");

                    // Stores the server's type as returned, without the "all" override that
                    // validateUser applies.
                    TWLoginHelper.storeInAppSubscriptionCredentials(mContext, subscriptionID, subscriptionType);
                    return true;
                } else {
                    String errorCode = jsonResult.getString("StatusMessage");
                    if(errorCode != null && (errorCode.equalsIgnoreCase("E21"))) {
                        // on error E21 the stored user credentials are reset
                    	TWLoginHelper.logoutUser(mContext);
                    }

                    // The message is StatusMessage, " - ", then Status; for example E21 with
                    // Status failed gives "E21 - failed".
                    throw new TWApiException(jsonResult.getString("StatusMessage") + " - " +
                    		jsonResult.getString("Status"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }
}
