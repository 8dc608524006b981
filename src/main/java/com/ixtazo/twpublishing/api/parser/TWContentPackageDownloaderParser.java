/*
 * Fetches the list of content packages for a download token from the data service and mirrors it
 * into the local ContentPackage table. Both download methods build a GetContentPackageList URL,
 * run a TWApiClient request that returns the parsed array directly, and pass that array to
 * contentpackageListFinished. That method first marks every stored package of the token with
 * quality "0", then uses updateContentpackage to insert or update each listed package with quality
 * "1". The quality flag therefore shows which stored packages were still present in the latest
 * response.
 */
package com.ixtazo.twpublishing.api.parser;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TWContentPackageDownloaderParser {

    private static final String TAG = "TWContentPackageDownloaderParser";
    private final Context mContext;

    public TWContentPackageDownloaderParser(Context context) {
        mContext = context;
    }

    /**
     * Method to download content package list based on a given downloadToken
     * @param downloadToken
     * @return true or false whether was success or not
     * @throws TWApiException
     */
    public boolean downloadContentpackageList(final String downloadToken) throws TWApiException {

        // Stays false when the response cannot be parsed, because the JSONException is caught and
        // only logged; a TWApiException passes through to the caller.
        boolean contentpackageListFinished = false;
        try {
            final int userID = TWPreferencesHelper.getIntvalue(mContext.getApplicationContext(), "UD_USER_ID");

            // The last path segment is 30 here and 1 in downloadLiveNewsContentpackageList; the
            // token and the stored user ID come before it.
            String baseURL = TWApiClient.getApiUrl(mContext) + "Data/DataService.svc/GetContentPackageList/" + downloadToken + "/" + userID + "/30";

            TWApiClient client = new TWApiClient(mContext);
            JSONArray jsonArray = client.execute(baseURL, JSONArray.class);

            contentpackageListFinished = contentpackageListFinished(jsonArray, downloadToken);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contentpackageListFinished;
    }

    /**
     * Sends the same request as downloadContentpackageList, but the token comes from
     * getLiveNewsDownloadToken and the last segment is 1, so its packages are tracked under that
     * token.
     */
    public boolean downloadLiveNewsContentpackageList() throws TWApiException {
        String downloadToken;
        boolean contentpackageListFinished = false;
        try {
            final int userID = TWPreferencesHelper.getIntvalue(mContext.getApplicationContext(), "UD_USER_ID");
            downloadToken = TWPreferencesHelper.getLiveNewsDownloadToken(mContext);
            String baseURL = TWApiClient.getApiUrl(mContext) + "Data/DataService.svc/GetContentPackageList/" + downloadToken + "/" + userID + "/1";

            TWApiClient client = new TWApiClient(mContext);
            JSONArray jsonArray = client.execute(baseURL, JSONArray.class);

            contentpackageListFinished = contentpackageListFinished(jsonArray, downloadToken);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contentpackageListFinished;
    }

    /**
     * A null array skips all database work but still records the update time and returns true.
     * True is the only value returned; failures arrive as exceptions.
     */
    public boolean contentpackageListFinished(JSONArray jsonArray, final String downloadToken) throws TWApiException, JSONException {
        final TWApplication application = (TWApplication) mContext.getApplicationContext();
        final ContentPackageDao contentPackageDao = application.daoSession.getContentPackageDao();

        if (jsonArray != null) {
            // The list is loaded before the loop, so only packages stored under this token before
            // the response are reset; the publication-date ordering has no effect on the reset.
            final List<ContentPackage> contentPackages = contentPackageDao.queryBuilder().where(ContentPackageDao.Properties.DownloadToken.eq(downloadToken)).orderDesc(ContentPackageDao.Properties.ContentPackagePublicationDate).list();
            //Sets all the Content Packages of this token to quality 0. Packages present
            // in the response are set back to quality 1 below
            Runnable r = new Runnable() {
                @Override
                public void run() {


                    for(ContentPackage cp : contentPackages) {
                        cp.setQuality("0");
                        contentPackageDao.update(cp);
                    }
                }
            };

            //Run all the updates in a single transaction
            application.daoSession.runInTx(r);

            // Packages are matched by ContentPackageId. An existing row is updated in place and
            // moved to this token, even if it was stored under another one; a new row starts with
            // ContentPackageDownloaded set to false.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                long contentPackageID = Long.valueOf(jsonObject.getString("ContentPackageId"));

                // An IllegalArgumentException or an SQLite constraint error stops the loop and
                // surfaces as a TWApiException. Rows written in earlier iterations and the quality
                // reset remain, because only the reset runs inside a transaction.
                try {
                    if (contentPackageDao.load(contentPackageID) != null) {
                        ContentPackage packageToUpdate = contentPackageDao.load(contentPackageID);

                        packageToUpdate = updateContentpackage(packageToUpdate, jsonObject);
                        packageToUpdate.setDownloadToken(downloadToken);
                        contentPackageDao.update(packageToUpdate);

                    } else {
                        ContentPackage contentPackage = new ContentPackage(contentPackageID);

                        ContentPackage newPackage = updateContentpackage(contentPackage, jsonObject);
                        newPackage.setDownloadToken(downloadToken);
                        newPackage.setContentPackageDownloaded(false);
                        contentPackageDao.insert(newPackage);
                    }

                } catch (IllegalArgumentException e) {
                	throw new TWApiException(e.getMessage());
                } catch (SQLiteConstraintException e) {
                	throw new TWApiException(e.getMessage());
                }
            }
        }

        //After all parse is completed, we update a var hold in sharedPreferences
        // which holds this information
        TWPreferencesHelper.saveLastContentPackageUpdate(new Date(), mContext);

        return true;
    }

    /**
     * Always sets quality "1". ThumbnailId is optional, but a missing name, format, Status,
     * StoreProducts or date key throws a JSONException.
     */
    private ContentPackage updateContentpackage(ContentPackage contentPackage, JSONObject json) throws JSONException {
        // Fill the ContentPackage object with the JSON values

        if (json.has("ThumbnailId") && !json.isNull("ThumbnailId"))
            contentPackage.setThumbnailPublicationPageID(Integer.valueOf(json.getString("ThumbnailId")));

        contentPackage.setQuality("1");
        contentPackage.setContentPackageName(json.getString("ContentPackageName"));
        contentPackage.setContentPackageFormat(json.getString("ContentPackageFormat"));
        contentPackage.setContentPackageStatus(json.getString("Status"));

        JSONArray jsonStoreProducts = json.getJSONArray("StoreProducts");
        // Only products whose Channel equals this app's channel ID set the product reference and
        // price. If several match, the last one wins; if none match, the previous values stay.
        for (int i = 0; i < jsonStoreProducts.length(); i++) {
            JSONObject jsonProduct = jsonStoreProducts.getJSONObject(i);
            if (jsonProduct.getInt("Channel") == TWAppManager.getChannelId(mContext)) {
                contentPackage.setContentPackageiTunesID(jsonProduct.getString("ProductReference"));
                contentPackage.setContentPackagePrice(jsonProduct.getString("Price"));
            }
        }

        String contentPackagePublicationDate = json.getString("PublicationDate");
        String contentPackageExpirationDate = json.getString("ContentPackageExpirationDate");
        // The dates carry no offset, so they are parsed in the device's default time zone. A parse
        // failure is logged and leaves that date unchanged; a bad publication date also skips the
        // expiration date.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            contentPackage.setContentPackagePublicationDate(formatter.parse(contentPackagePublicationDate));
            contentPackage.setContentPackageExpirationDate(formatter.parse(contentPackageExpirationDate));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return contentPackage;
    }

}
