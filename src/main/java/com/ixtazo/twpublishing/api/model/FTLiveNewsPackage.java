/*
 * Links a live-news display name to its category identifier through FTTileCategoryMapper, and to
 * the tile drawable named after that identifier.
 */
package com.ixtazo.twpublishing.api.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ixtazo.twpublishing.ui.flanderstoday.FTTileCategoryMapper;

/**
 * A live-news category, named by its display name (e.g. "CURRENT AFFAIRS").
 */
public class FTLiveNewsPackage {

    private static final String TAG = "FTLiveNewsPackage";

    private final Context mContext;
    private final String mPackageName;

    public FTLiveNewsPackage(Context context, String packageName) {
        mContext = context;
        mPackageName = packageName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    /**
     * The category identifier (e.g. "current_affairs"), the stem of its drawables; null for an
     * unknown category.
     */
    public String getImageName() {
        return FTTileCategoryMapper.getIdentiferForDisplayName(mPackageName);
    }

    /**
     * The drawable ft_tile_<identifier>, null when there is none.
     */
    public Drawable getImageForTile() {
        String imageName = getImageName();
        // An unknown display name has no identifier, and so no tile.
        if (imageName == null) {
            return null;
        }
        // For "current_affairs" this looks up the drawable ft_tile_current_affairs in the app's
        // own package; getIdentifier returns 0 when no such resource exists.
        int resId = mContext.getResources().getIdentifier("ft_tile_" + imageName.toLowerCase(), "drawable", mContext.getPackageName());
        if (resId == 0) {
            return null;
        }
        return mContext.getResources().getDrawable(resId);
    }
}
