/*
 * Reads articles (Content rows) and their text and image items from the TWApplication greenDAO
 * session, and builds file locations for stored content-item images. getAllArticlesForPage asks
 * PublicationPageHelper for a page's article links and resolves each link to its Content row.
 * Image files sit in a per-publication folder under the base directory from FileLocationHelper.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentDao;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ContentHelper {

    private static final String TAG = "ContentHelper";

    /**
     * Returns the content's text item, or null if it has none; limit(1) keeps unique() from
     * failing when several items match.
     */
    public static ContentItem getTextContentItem(int contentID, Context context) {

        TWApplication application = (TWApplication) context.getApplicationContext();
        return application.daoSession.getContentItemDao().queryBuilder()
                .where(ContentItemDao.Properties.ContentID.eq(contentID),
                        ContentItemDao.Properties.ContentType.eq("ContentItemText")).limit(1).unique();

    }

    /**
     * Returns null when the context is null, and otherwise a list of image items that may be
     * empty.
     */
    public static List<ContentItem> getImageContentItems(int contentID, Context context) {

        List<ContentItem> contentItemImagesArray = null;

        if (context != null) {
            TWApplication application = (TWApplication) context.getApplicationContext();
            contentItemImagesArray = application.daoSession.getContentItemDao().queryBuilder()
                    .where(ContentItemDao.Properties.ContentID.eq(contentID),
                            ContentItemDao.Properties.ContentType.eq("ContentItemImage")).list();
        }
        return contentItemImagesArray;
    }



    public static Content getContentForContentID(int contentID, Context context) {


        TWApplication application = (TWApplication) context.getApplicationContext();
        return application.daoSession.getContentDao().queryBuilder()
                .where(ContentDao.Properties.ContentID.eq(contentID)).limit(1).unique();
    }

    public static List<Content> getAllArticlesForPage(PublicationPage page, Context context) {

        ArrayList<PublicationPageContent> publicationPageArticlesArray = PublicationPageHelper.getArticlesForPage(page, context);

        Log.e(TAG,"articles for page " + page.getPublicationPageID() + " articles " + publicationPageArticlesArray.size());
        ArrayList<Content> contentArray = new ArrayList<Content>();

        if (publicationPageArticlesArray != null && publicationPageArticlesArray.size() > 0) {

            for (PublicationPageContent articleForPage : publicationPageArticlesArray) {
                // A missing Content row gives null, which is still added, so the list holds one
                // entry per page article, in the order of the links.
                Content content = getContentForContentID(articleForPage.getContentID(), context);
                contentArray.add(content);
            }
        }
        return contentArray;
    }

    /*
    *
    * Content images and text are stored independently of the exstracted content files.
    * Therefore two methods are implemented to retrieve content item files:
    *
    * 1) One method for getting a content items file (based on the contentitem id)
    * 2) One method for getting the directory of a publication
    */


    public static File contentItemsDirectory(Context context, int publicationID) {
        File directory = FileLocationHelper.twipeBaseDirectory(context);

        // For example, publication 42 maps to a folder named publication_42 under the base
        // directory.
        return new File(directory,"publication_" + publicationID);
    }


    public static File filePathForContentItemId(int publicationID, int contentItemId, Context context) {


        File directory = contentItemsDirectory(context,publicationID);
        // Every item gets a .jpeg name whatever its type: item 7 of publication 42 becomes
        // publication_42/contentImage_7.jpeg.
        return new File(directory, "contentImage_" + contentItemId + ".jpeg");
    }



}
