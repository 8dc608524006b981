/*
 * Sends "Report_Open_Newspaper" calls for opened editions and keeps unsent ones in preferences as
 * a JSON array under KEY_PENDING_REPORTS. Each call reads that array, appends the new report and,
 * on a background task, sends entries from the front, removing each one only after its call
 * returns. The first failure stops the loop. Whatever remains, the failed report and every report
 * after it, is written back, and the next call sends those first.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports to the server that an edition was opened. A report that fails is kept and sent, in
 * order, before the next one.
 */
public class TWGuaranteedHttpRequest {
    private static final String TAG = "TWGuaranteedHttpRequest";
    private static final String KEY_PENDING_REPORTS = "pending_open_newspaper_reports";
    private final Context mContext;

    public TWGuaranteedHttpRequest(Context context) {
        // The background task outlives this call, so it keeps the application's context rather
        // than the caller's.
        mContext = context.getApplicationContext();
    }

    public void reportOpenNewspaper(TWDownloadHelper.DownloadMode mode, int contentPackageId) {
        // Every mode other than DownloadModePDF is reported as "TabletOptimized".
        final String readerType = mode == TWDownloadHelper.DownloadMode.DownloadModePDF ? "PDF" : "TabletOptimized";
        // AsyncTasks run one after another, so two reports never read the pending list at once.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                JSONArray pending = new JSONArray();
                try {
                    String stored = TWPreferencesHelper.getStringValue(mContext, KEY_PENDING_REPORTS);
                    if (stored != null) {
                        pending = new JSONArray(stored);
                    }
                    // The new report goes last, so older pending reports are sent before it.
                    pending.put(new JSONObject().put("ContentPackageId", contentPackageId).put("ReaderType", readerType));
                    TWApiClient client = new TWApiClient(mContext);
                    while (pending.length() > 0) {
                        // Each report gets a fresh default body, and the two stored fields are
                        // added to it.
                        JSONObject body = client.getDefaultJsonPostObject();
                        JSONObject report = pending.getJSONObject(0);
                        body.put("ContentPackageId", report.getInt("ContentPackageId"));
                        body.put("ReaderType", report.getString("ReaderType"));
                        client.executeSessionCall("Report_Open_Newspaper", body);
                        // An entry is removed only after its call returns without throwing. For
                        // example, with three entries and a failure on the second, the first is
                        // gone and two are saved.
                        pending.remove(0);
                    }
                } catch (TWApiException e) {
                    Log.w(TAG, "report kept for later: " + e.getMessage());
                } catch (JSONException e) {
                    Log.w(TAG, "report kept for later: " + e.getMessage());
                }
                // An emptied list saves null rather than "[]".
                TWPreferencesHelper.saveStringValue(mContext, pending.length() > 0 ? pending.toString() : null, KEY_PENDING_REPORTS);
                return null;
            }
        }.execute();
    }
}
