/*
 * Delivers a SharingTemplate to the listener given at construction. That listener is used without
 * a null check, so it must be set. A stored template is handed over synchronously, before
 * getSharingTemplate returns. Otherwise the template is fetched from "GetSharingTemplate/" with
 * the session ids on a background task, stored, and delivered later from onPostExecute on the main
 * thread.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.model.SharingTemplate;

/**
 * Gives the sharing template: the stored one, else the server's, which is then stored.
 */
public class TWSharingTemplateHelper {
    private static final String TAG = "TWSharingTemplateHelper";
    private final Context mContext;
    private final OnSharingTemplateListener listener;

    public TWSharingTemplateHelper(Context context, OnSharingTemplateListener listener) {
        mContext = context;
        this.listener = listener;
    }

    /**
     * forceRefresh fetches the server's template even when one is stored. The listener is not
     * called when the template cannot be had.
     */
    public void getSharingTemplate(boolean forceRefresh) {
        // With forceRefresh, restore is skipped entirely, and nothing new is stored until a fetch
        // gets as far as template.store.
        SharingTemplate stored = forceRefresh ? null : new SharingTemplate().restore(mContext);
        if (stored != null) {
            listener.onSharingTemplateFetched(stored);
            return;
        }
        new AsyncTask<Void, Void, SharingTemplate>() {
            @Override
            protected SharingTemplate doInBackground(Void... params) {
                // The session ids are appended straight after the path, so the URL depends on
                // sessionIds giving its own separators.
                String url = TWApiClient.getDataServiceUrl(mContext) + "GetSharingTemplate/" + TWApiClient.sessionIds(mContext);
                try {
                    SharingTemplate template = new Gson().fromJson(new TWApiClient(mContext).execute(url, String.class), SharingTemplate.class);
                    // stored before use: getReturnMessage fills in the placeholders in place
                    template.store(mContext);
                    return template;
                } catch (Exception e) {
                    Log.e(TAG, "no sharing template: " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(SharingTemplate template) {
                if (template != null) {
                    listener.onSharingTemplateFetched(template);
                }
            }
        }.execute();
    }

    public interface OnSharingTemplateListener {

        void onSharingTemplateFetched(SharingTemplate sharingTemplate);

    }
}
