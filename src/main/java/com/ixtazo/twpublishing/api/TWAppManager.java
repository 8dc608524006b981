/*
 * Static accessors for per-build configuration kept as Android resources, so each flavour or
 * screen size changes behaviour through resource values alone. Every call reads the resource
 * afresh through the given context. The resource system picks the qualifier folder, such as
 * values-large, that matches the device's configuration at that moment. Nothing is cached and no
 * method has side effects.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.ixtazo.twpublishing.R;

/**
 * App and flavour configuration. Each method reads one resource of res/values/app_config.xml;
 * tablets override some of them in res/values-large/app_config.xml.
 */
public class TWAppManager {

    private static final String TAG = "TWAppManager";

    public static boolean analyticsV2Available(Context context) {
        // getBoolean, getInteger and getString throw Resources.NotFoundException when no values
        // folder matching the device defines the resource, for example one defined only under
        // values-large.
        return context.getResources().getBoolean(R.bool.analytics_v2_available);
    }

    public static boolean forgetPasswordAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.forget_password_available);
    }

    public static String getAppId(Context context) {
        // getString returns the text for the current configuration, so a qualified values folder
        // can override any of these strings.
        return context.getString(R.string.app_id);
    }

    /**
     * Asset path of the archive date font; empty keeps the default typeface.
     */
    public static String getArchiveDateFont(Context context) {
        return context.getString(R.string.archive_date_font);
    }

    public static int getChannelId(Context context) {
        return context.getResources().getInteger(R.integer.channel_id);
    }

    public static String getFacebookId(Context context) {
        return context.getString(R.string.facebook_id);
    }

    public static String getGCMProjectId(Context context) {
        return context.getString(R.string.gcm_project_id);
    }

    /**
     * 0 TWHomeActivity, 1 TWHomeNewsPaperActivity, 2 TWHomeArchiveSplitActivity, 3 DSAMainActivity,
     * 4 SideMenuMainActivity, 5 FTHomeActivity (tablet) or FTPhoneHomeActivity (phone).
     */
    public static int getHomeStyle(Context context) {
        // Value 5 is one setting for both form factors; the screen size decides which activity it
        // opens.
        return context.getResources().getInteger(R.integer.home_style);
    }

    public static int getNewspaperHeight(Context context) {
        // Height and width are separate integers in the same unit; callers derive the page's
        // aspect ratio from the pair.
        return context.getResources().getInteger(R.integer.newspaper_height);
    }

    public static int getNewspaperWidth(Context context) {
        return context.getResources().getInteger(R.integer.newspaper_width);
    }

    /**
     * Empty means the in-app forgotten-password dialog is used.
     */
    public static String getPasswordRecoveryUrl(Context context) {
        return context.getString(R.string.password_recovery_url);
    }

    public static String getSubscriptionClientType(Context context) {
        return context.getString(R.string.subscription_client_type);
    }

    public static boolean getUseDefaultDownloadToken(Context context) {
        return context.getResources().getBoolean(R.bool.use_default_download_token);
    }

    /**
     * Ends with "/".
     */
    public static String getWebReaderUrl(Context context) {
        // The trailing slash lets callers append a path directly.
        return context.getString(R.string.web_reader_url);
    }

    public static boolean hasArchiveInDays(Context context) {
        return context.getResources().getBoolean(R.bool.archive_in_days);
    }

    public static boolean hasCustomImageDisplayOrientation(Context context) {
        // Like every boolean here, a tablet folder can give it a different value from phones.
        return context.getResources().getBoolean(R.bool.custom_image_display_orientation);
    }

    public static boolean isArchiveDateChangedToLabel(Context context) {
        return context.getResources().getBoolean(R.bool.archive_date_changed_to_label);
    }

    public static boolean isArchiveDateUppercase(Context context) {
        return context.getResources().getBoolean(R.bool.archive_date_uppercase);
    }

    public static boolean isGCMAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.gcm_available);
    }

    public static boolean isNightEdition(Context context) {
        return context.getResources().getBoolean(R.bool.night_edition);
    }

    public static boolean isSubscriptionValidateEmail(Context context) {
        return context.getResources().getBoolean(R.bool.subscription_validate_email);
    }

    public static boolean oneSubscriptionTypeAllAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.one_subscription_type_all_available);
    }

    public static boolean showRegionAfterFirstStartup(Context context) {
        return context.getResources().getBoolean(R.bool.show_region_after_first_startup);
    }
}
