/*
 * Looks up a package's TabletOptimized publication id through ContentPackageHelper, and turns
 * publication ids into folders under FileLocationHelper's twipe base.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;

import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;

import java.io.File;

public class PublicationHelper {

    private static final String TAG = "PublicationHelper";

    /**
     * The id of the package's "TabletOptimized" publication, 0 when it has none.
     */
    public static int getTabletOptimizedPublicationIdForContentPackage(Context context, int contentPackageId) {
        ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId,
                TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, context);
        // 0 doubles as "no publication", so callers cannot tell it apart from a real id of 0.
        if (publication == null) {
            return 0;
        }
        // The long id is narrowed to int; an id beyond the int range would wrap.
        return (int) publication.getPublicationID();
    }

    /**
     * <files>/twipe/publication_<id>: the publication's folder (pages, previews, content images).
     */
    public static File publicationFilePathForPublicationID(int publicationId, Context context) {
        // Example: id 7 gives <files>/twipe/publication_7.
        return new File(FileLocationHelper.twipeBaseDirectory(context), "publication_" + publicationId);
    }
}
