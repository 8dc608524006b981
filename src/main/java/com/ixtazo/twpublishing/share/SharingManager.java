/*
 * Builds a share link for a publication page and offers it through the system chooser, with one
 * ACTION_SEND intent per matched app. share builds a query-string link on the API host from the
 * URL-encoded description and title, an image path under the web reader URL and the page id, and
 * falls back to message.url if that build throws. It asks getShareIntent for apps matching
 * "com.facebook.katana", "twitter", "gmail", "email" and "plus", tailoring the text for the first
 * two. cutEncoded keeps the link's description within 350 encoded characters.
 */
package com.ixtazo.twpublishing.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.model.SharingTemplate;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SharingManager {

    private static final String TAG = "SharingManager";
    /**
     * Used for the API and web reader URLs and for string resources, while share's context
     * argument is used for package lookup and to start the chooser.
     */
    private final Context mContext;

    public SharingManager(Context context) {
        mContext = context;
    }


    public void share(Context context, int contentPackageId, SharingTemplate.ReturnMessage message) {

        List<Intent> targetedShareIntents = new ArrayList<>();

        String url = null;
        try {

            // URLEncoder.encode throws on a null string; the catch below then leaves url null, so
            // the link falls back to message.url.
            String description = URLEncoder.encode(message.description, "utf-8");
            String title = URLEncoder.encode(message.title, "utf-8");
            String webReaderUrl = TWAppManager.getWebReaderUrl(mContext);
            String publicationPageId = message.publicationPageId;

            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(TWApiClient.getApiUrl(mContext) + "shared/?");

            // The 350-character cap counts the encoded text, so "é" (encoded as "%C3%A9") uses 6
            // of the 350; the cut never splits an escape or a character (see cutEncoded).
            if (description != null && description.length() > 0) {
                urlBuilder.append("description=" + cutEncoded(description, 350));
            } else {
                urlBuilder.append("description=%20");
            }

            if (title != null && title.length() > 0) {
                urlBuilder.append("&title=" + title);
            } else {
                urlBuilder.append("&title=%20");
            }

            if (webReaderUrl != null) {
                // The image is addressed as
                // <webReaderUrl>data/<contentPackageId>/NextGenData/<image>, so with package 12
                // and "p1.jpg" it ends in "data/12/NextGenData/p1.jpg".
                urlBuilder.append("&image=" + webReaderUrl + "data/" + contentPackageId + "/NextGenData/" + message.image);
            } else {
                urlBuilder.append("&image=%20");
            }

            if (publicationPageId != null) {
                urlBuilder.append("&publication_page_id=" + publicationPageId);
            } else {
                urlBuilder.append("&publication_page_id=%20");
            }

            url = urlBuilder.toString();


        } catch (Exception e) {
            e.printStackTrace();
        }

        if (url == null) url = message.url;


        // The plain-text body for Gmail, email and "plus" apps is the description with HTML
        // removed, then a space, a newline and the link.
        String description = Html.fromHtml(message.description).toString();
        description += " \n" + url;

        String title = Html.fromHtml(message.title).toString();

        // This intent's EXTRA_TEXT is replaced below by a freshly built link alone, so this app
        // gets no description text in its body.
        Intent shareIntent = getShareIntent("com.facebook.katana", title, description, contentPackageId, message.image, context);
        if (shareIntent != null) {

            try {

                String descriptionFacebook = URLEncoder.encode(message.description, "utf-8");
                String titleFacebook = URLEncoder.encode(message.title, "utf-8");
                String webReaderUrlFacebook = TWAppManager.getWebReaderUrl(mContext);
                String publicationPageIdFacebook = message.publicationPageId;

                StringBuilder urlBuilderFacebook = new StringBuilder();
                urlBuilderFacebook.append(TWApiClient.getApiUrl(mContext) + "shared/?");

                if (descriptionFacebook != null && descriptionFacebook.length() > 0) {
                    urlBuilderFacebook.append("description=" + cutEncoded(descriptionFacebook, 350));
                } else {
                    urlBuilderFacebook.append("description=%20");
                }

                if (titleFacebook != null && titleFacebook.length() > 0) {
                    urlBuilderFacebook.append("&title=" + titleFacebook);
                } else {
                    urlBuilderFacebook.append("&title=%20");
                }

                if (webReaderUrlFacebook != null) {
                    urlBuilderFacebook.append("&image=" + webReaderUrlFacebook + "data/" + contentPackageId + "/NextGenData/" + message.image);
                } else {
                    urlBuilderFacebook.append("&image=%20");
                }

                if (publicationPageIdFacebook != null) {
                    urlBuilderFacebook.append("&publication_page_id=" + publicationPageIdFacebook);
                } else {
                    urlBuilderFacebook.append("&publication_page_id=%20");
                }


                String urlFacebook = urlBuilderFacebook.toString();

                Log.e(TAG, "facebookShareUrl " + urlFacebook);

                shareIntent.putExtra(Intent.EXTRA_TEXT, urlFacebook);
                targetedShareIntents.add(shareIntent);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

        if (description != null && description.length() > 0) {

            String twitterText = Html.fromHtml(message.description).toString();
            // The description is cut to 68 characters when a link follows and 90 otherwise. A
            // 100-character description with a link becomes its first 68 characters plus "..." (71
            // characters), then the handle, a newline and the link.
            int limit = (url != null && url.length() > 0) ? 68 : 90;
            if (twitterText.length() > limit)
                twitterText = twitterText.substring(0, limit) + "...";
            twitterText += " " + mContext.getResources().getString(R.string.twitter_handle);
            if (url != null) twitterText += "\n" + url;

            Intent twitterIntent = getShareIntent("twitter", title, twitterText, contentPackageId, message.image, context);

            if (twitterIntent != null)
                targetedShareIntents.add(twitterIntent);
        }

        shareIntent = getShareIntent("gmail", title, description, contentPackageId, message.image, context);
        if (shareIntent != null)
            targetedShareIntents.add(shareIntent);

        shareIntent = getShareIntent("email", title, description, contentPackageId, message.image, context);
        if (shareIntent != null)
            targetedShareIntents.add(shareIntent);

        shareIntent = getShareIntent("plus", title, description, contentPackageId, message.image, context);
        if (shareIntent != null)
            targetedShareIntents.add(shareIntent);


        // Nothing is shown if no app matched. Otherwise the first matched intent, Facebook's if
        // found, becomes the chooser's target and the rest are offered as extra choices.
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an Activity.
        if (targetedShareIntents.size() > 0) {
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), context.getString(R.string.share));
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));

            context.startActivity(chooserIntent);
        }
    }

    /**
     * Cuts URL-encoded UTF-8 text to at most max characters, before any %XX escape the cut would
     * split and before the escapes of a character it would split, e.g. "ab%C3%A9" cut to 6 gives
     * "ab".
     */
    private static String cutEncoded(String encoded, int max) {
        // Text already within max is returned whole, so the 350 cap only acts on longer encodings.
        if (encoded.length() <= max) return encoded;
        int cut = max;
        // An escape that starts in the last two kept positions would be split, so the cut moves
        // back to its '%': "abcd%41" cut to 6 finds '%' at 4 and gives "abcd".
        int percent = encoded.lastIndexOf('%', cut - 1);
        if (percent > cut - 3) cut = percent;
        // %80 to %BF continue a character that started in an earlier escape
        while (cut >= 3 && encoded.charAt(cut) == '%' && "89AB".indexOf(encoded.charAt(cut + 1)) >= 0) cut -= 3;
        return encoded.substring(0, cut);
    }

    /**
     * Returns a text/plain ACTION_SEND intent bound to the first installed activity whose package
     * name or class name, lowercased, contains type, or null if none matches. Since "email" is
     * matched as a substring, any package or class with "email" in its name qualifies.
     */
    private Intent getShareIntent(String type, String title, String description, int contentPackageId, String imageName, Context context) {

        boolean found = false;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        // gets the list of intents that can be loaded.
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.toLowerCase().contains(type) || info.activityInfo.name.toLowerCase().contains(type)) {

                    share.putExtra(Intent.EXTRA_SUBJECT, title);
                    share.putExtra(Intent.EXTRA_TEXT, description);
                    share.setPackage(info.activityInfo.packageName);
                    try {
                        // The image is looked up in the package's local content directory and
                        // attached as a file Uri only if the file exists. A failure here still
                        // returns the intent, just without an attachment.
                        String imagePath = TWDownloadFileManager.getContentDirectoryForContentPackageId(context, contentPackageId).toString() + "/" + imageName;
                        File imageFileToShare = new File(imagePath);
                        Uri uri = Uri.fromFile(imageFileToShare);
                        if (imageFileToShare.exists())
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    found = true;
                    break;
                }
            }
            // found is set only by a match, so a list that is non-empty but has no matching app
            // gives null, the same as an empty list.
            if (!found)
                return null;

            return share;
        }
        return null;
    }

}
