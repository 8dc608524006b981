/*
 * Sends the platform push-registration request as a service intent to the Google services package.
 * The registration result is not handled here; it arrives later as a broadcast.
 */
package com.ixtazo.twpublishing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Push registration through the platform's C2DM registration intent.
 */
public class C2DMessaging {

    private static final String TAG = "C2DMessaging";

    private static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
    private static final String GSF_PACKAGE = "com.google.android.gsf";
    private static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
    private static final String EXTRA_SENDER = "sender";

    /**
     * Asks the platform to register this app for push messages from senderId. The answer, if any,
     * comes back as a broadcast; nothing is returned here.
     */
    public static void register(Context context, String senderId) {
        Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
        // Restricting the intent to the services package keeps it from resolving to another app's
        // service.
        registrationIntent.setPackage(GSF_PACKAGE);
        // The registration service uses the "app" extra, a PendingIntent, to identify the calling
        // app. The empty broadcast intent only carries this app's identity.
        registrationIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT, PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        registrationIntent.putExtra(EXTRA_SENDER, senderId);
        try {
            ComponentName service = context.startService(registrationIntent);
            // startService returns null when no service matches, as on a device without the
            // services package; registration then does nothing apart from this log.
            if (service == null) {
                Log.w(TAG, "no C2DM registration service on this device");
            }
        } catch (RuntimeException e) {
            // SecurityException or IllegalStateException when the service cannot be started.
            Log.w(TAG, "C2DM registration not possible: " + e.getMessage());
        }
    }
}
