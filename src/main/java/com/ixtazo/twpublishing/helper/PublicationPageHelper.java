/*
 * Static lookups over the DAO session held by the application object: load a publication page by
 * id, list its content blocks, find the block under a point, and follow page content items through
 * mapping rows to content items. Each database method casts the context's application context to
 * TWApplication and takes its DAO from daoSession, so callers must pass a context from that
 * application. Two path helpers build files under the base directory from FileLocationHelper.
 * mapPageCategory turns a category into a display label that depends on the app id.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.dao.ContentItemMapping;
import com.ixtazo.twpublishing.dao.ContentItemMappingDao;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.dao.PublicationPageContentDao;
import com.ixtazo.twpublishing.dao.PublicationPageContentItem;
import com.ixtazo.twpublishing.dao.PublicationPageContentItemDao;
import com.ixtazo.twpublishing.dao.PublicationPageDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PublicationPageHelper {

    private static final String TAG = "PublicationPageHelper";

    /**
     * Returns the page whose PublicationPageID equals the id, or null when no row matches or the
     * query throws. The exception is swallowed, so callers cannot tell a failure from a missing
     * page.
     */
    public static PublicationPage getPublicationPageForId(long publicationPageId, Context context) {
        PublicationPage publicationPage = null;
        try {
            TWApplication app = (TWApplication) context.getApplicationContext();
            PublicationPageDao publicationPageDao = app.daoSession.getPublicationPageDao();
            publicationPage = publicationPageDao.queryBuilder()
                            .where(PublicationPageDao.Properties.PublicationPageID.eq(publicationPageId))
                            .unique();
        } catch (Exception e) {
        }
        return publicationPage;
    }

    /**
     * Builds base/publication_<publicationID>/preview_<publicationPageID>.png, so ids 12 and 34
     * give publication_12/preview_34.png. Only the path is built; the file may not exist.
     */
    public static File previewFilePathForPublicationPageID(int publicationID, int publicationPageID,Context c)
    {
        File twipeBaseDirectory = FileLocationHelper.twipeBaseDirectory(c);
        return new File(twipeBaseDirectory, "publication_"+publicationID+"/preview_"+publicationPageID+".png");
    }

    /**
     * Folder that holds a publication's files, the same folder previewFilePathForPublicationPageID
     * puts previews in; for example, 12 gives base/publication_12.
     */
    public static File publicationPath(int publicationID,Context c)
    {
        File twipeBaseDirectory = FileLocationHelper.twipeBaseDirectory(c);
        return new File(twipeBaseDirectory, "publication_"+publicationID);
    }

    /**
     * Lists every content block of the page, ordered by ContentID ascending, and copies them into
     * a new ArrayList so callers get a mutable list. p must be non-null.
     */
    public static ArrayList<PublicationPageContent> getArticlesForPage(PublicationPage p, Context c) {
        TWApplication app = (TWApplication) c.getApplicationContext();
        PublicationPageContentDao pageContentdao = app.daoSession.getPublicationPageContentDao();
        List<PublicationPageContent> contentList = pageContentdao.queryBuilder()
                                                                .where(PublicationPageContentDao.Properties.PublicationPageID.eq(p.getPublicationPageID()))
                                                                .orderAsc(PublicationPageContentDao.Properties.ContentID)
                                                                .list();
        return new ArrayList<PublicationPageContent>(contentList);
    }

    /**
     * Returns the content block whose rectangle holds the point, or null when context is null,
     * nothing matches or the query raises SQLiteException. x and y are compared directly with the
     * stored START_X, START_Y, WIDTH and HEIGHT, so they must use the same units.
     */
    public static PublicationPageContent getArticleAtCoordinates(double x, double y,PublicationPage p, Context c) {
        if(c == null) {
            return null;
        }

        double rescaledX = x;
        double rescaledY = y;

        int newspaperWidth = TWAppManager.getNewspaperWidth(c);
        int newspaperHeight = TWAppManager.getNewspaperHeight(c);

        Log.e(TAG, "newspaperWidth " + newspaperWidth + " rescaledX " + rescaledX);
        Log.e(TAG, "newspaperHeight " + newspaperHeight + " rescaledY " + rescaledY);

        TWApplication app = (TWApplication) c.getApplicationContext();

        PublicationPageContentDao pageContentdao = app.daoSession.getPublicationPageContentDao();
        // Selects the page contents whose rectangle contains the given point
        String sql = "WHERE PUBLICATION_ID = " + p.getPublicationID() +
                " AND PUBLICATION_PAGE_ID = " + p.getPublicationPageID() +
                " AND START_X < " + rescaledX +
                " AND START_Y < " + rescaledY +
                " AND " + rescaledX + " < (START_X + WIDTH) AND " + rescaledY + " < (START_Y + HEIGHT)";


        // The where-clause uses strict bounds, so a point exactly on an edge matches nothing. A
        // block with START_X 100 and WIDTH 200 matches x only strictly between 100 and 300.
        try {
            List<PublicationPageContent> pageContentList = pageContentdao.
                    queryRaw(sql, (String[]) null);

            Log.e(TAG, "articles found for coordinates --> "  + pageContentList.size());
            for(PublicationPageContent content : pageContentList) {
                Log.d(TAG, "x " + content.getStartX() + " y " + content.getStartY() + " width " +
                        content.getWidth() + " height " + content.getHeight());
            }

            if (pageContentList != null && pageContentList.size() > 0) {
                // When exactly two blocks overlap the point, the narrower one is returned: widths
                // 300 and 120 give the 120 one, and equal widths keep the first. With three or
                // more matches, the first row returned is used.
                if (pageContentList.size() == 2) {
                    PublicationPageContent content1 = pageContentList.get(0);
                    PublicationPageContent content2 = pageContentList.get(1);
                    PublicationPageContent returnContent = content1;
                    if (content1.getWidth() > content2.getWidth()) {
                        returnContent = content2;
                    }

                    return returnContent;
                }

                return pageContentList.get(0);
            }
        } catch (SQLiteException e) {
            new TWApiException(e.getMessage(), true);
        }
        return null;
    }

    /**
     * Maps a category name to a display name for the current app id. Any other app id returns the
     * category unchanged. category must be non-null in the "ds" and "nrc" branches.
     * contentPackage is only read for "Cultuur" under "ds".
     */
    public static String mapPageCategory(Context context, String category, ContentPackage contentPackage)
    {

        if(TWAppManager.getAppId(context).equals("ds")) {
            if(category.equals("Binnen- en buitenland")) {
                category = "Nieuws";
            } else if(category.equals("Regionaal")) {
                category = "Regio";
            }
            else if(category.equals("Cultuur") && contentPackage.getContentPackageFormat().equalsIgnoreCase("daily"))
            {
                category = "DS2";
            }
        } else if(TWAppManager.getAppId(context).equals("nrc")) {
            // For this app id the category becomes a string resource name. "Sport & Media" goes to
            // "Sport_&_Media", then "Sport_and_Media", then "sport_and_media". getIdentifier
            // returns 0 when no such resource exists, and the category is then kept unchanged.
            String key = category.replace(" ","_");

            if (key.contains("&")) key = key.replace("&","and");
            int stringId = context.getResources().getIdentifier(key.toLowerCase(), "string", context.getPackageName());
            if (stringId != 0)
                category = context.getResources().getString(stringId);
        }
        return category;
    }

    /**
     * Returns the page content items attached to one content block, possibly an empty list. It
     * returns null only when context is null.
     */
    public static List<PublicationPageContentItem> getAllDrawableExtraContentForContentId(long contentId, Context context) {
        if(context == null) {
            return null;
        }

        TWApplication app = (TWApplication) context.getApplicationContext();
        PublicationPageContentItemDao contentItemDao = app.daoSession.getPublicationPageContentItemDao();

        return contentItemDao.queryBuilder()
                .where(PublicationPageContentItemDao.Properties.ContentID.eq(contentId))
                .list();
    }

    /**
     * Follows every mapping row for the page content item to its ContentItem by primary key.
     * Mappings that point at a missing item are skipped, and an item mapped twice appears twice.
     * The result is an empty list, not null, when nothing maps.
     */
    public static List<ContentItem> getExtraContentItemsForPublicationPageContentItemId(long publicationPageContentItemId, Context context) {
        if(context == null) {
            return null;
        }

        TWApplication app = (TWApplication) context.getApplicationContext();
        ContentItemMappingDao contentMappingDao = app.daoSession.getContentItemMappingDao();
        ArrayList<ContentItem> contentItemsArray = new ArrayList();

        List<ContentItemMapping> contentItemsMappingsList =  contentMappingDao.queryBuilder()
                .where(ContentItemMappingDao.Properties.PublicationPageContentItemID.eq(publicationPageContentItemId))
                .list();

        if(contentItemsMappingsList != null) {
            ContentItemDao contentItemDao = app.daoSession.getContentItemDao();
            for(ContentItemMapping contentMapping : contentItemsMappingsList) {
                long contentItemId = contentMapping.getContentItemID();
                ContentItem contentItem = contentItemDao.load(contentItemId);
                if(contentItem != null) {
                    contentItemsArray.add(contentItem);
                }
            }
        }

        return contentItemsArray;
    }

    /**
     * Two-hop lookup: first every page content item of the content, then every mapping of those
     * items, then the ContentItem with that id and the given contentType. Items of another type
     * are left out. The order follows the page content items, then their mappings. context must be
     * non-null.
     */
    public static List<ContentItem> getExtraContentItemsForContentID(int contentId,String contentType, Context context) {
        TWApplication app = (TWApplication) context.getApplicationContext();
        PublicationPageContentItemDao publicationPageContentItemDao = app.daoSession.getPublicationPageContentItemDao();
        ContentItemMappingDao contentItemMappingDao = app.daoSession.getContentItemMappingDao();
        ContentItemDao contentItemDao = app.daoSession.getContentItemDao();

        List<PublicationPageContentItem> publicationPageContentItemList = publicationPageContentItemDao.queryBuilder()
                .where(PublicationPageContentItemDao.Properties.ContentID.eq(contentId))
                .list();

        ArrayList<ContentItem> contentItemsArray = new ArrayList();
        if(publicationPageContentItemList != null) {

            ArrayList<ContentItemMapping> contentMappings = new ArrayList();

            for(PublicationPageContentItem pageContentItem : publicationPageContentItemList) {
                long publicationPageContentItemId = pageContentItem.getPublicationPageContentItemID();
                List<ContentItemMapping> contentItemsMappingsList =  contentItemMappingDao.queryBuilder()
                        .where(ContentItemMappingDao.Properties.PublicationPageContentItemID.eq(publicationPageContentItemId))
                        .list();

                if(contentItemsMappingsList != null && contentItemsMappingsList.size() > 0) {
                    contentMappings.addAll(contentItemsMappingsList);
                }
            }

            if(contentMappings != null && contentMappings.size() > 0) {
                for(ContentItemMapping contentMapping : contentMappings) {
                    long contentItemId = contentMapping.getContentItemID();
                    ContentItem contentItem = contentItemDao.queryBuilder()
                            .where(ContentItemDao.Properties.ContentItemId.eq(contentItemId),
                                    ContentItemDao.Properties.ContentType.eq(contentType))
                            .unique();
                    if(contentItem != null) {
                        contentItemsArray.add(contentItem);
                    }
                }
            }
        }

        return contentItemsArray;
    }
  }
