/*
 * Supplies archive grid cells, one per content package in the list given at construction. Each
 * cell shows a small cover thumbnail, a badge for packages not yet downloaded, and a caption. The
 * list is held by reference, so callers that change it must call notifyDataSetChanged, which
 * enableEditModus also does. getView reuses a passed-in cell and its ViewHolder, then refills
 * every field from that position's package and from app-wide settings read through TWAppManager on
 * each call.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.utils.Typefaces;
import com.ixtazo.twpublishing.view.CustomGridCellLayout;

import java.io.File;
import java.util.List;

public class CustomArchiveGridAdapter extends BaseAdapter {

    private static final String TAG = CustomArchiveGridAdapter.class.getSimpleName();
    private final Context mContext;
    /**
     * Held by reference, not copied; getCount and getItem read it directly.
     */
    private final List<ContentPackage> mContentPackages;

    public CustomArchiveGridAdapter(Context context, List<ContentPackage> contentPackages) {
        mContext = context;
        mContentPackages = contentPackages;
    }

    public int getCount() {
        return mContentPackages.size();
    }

    /**
     * Only requests a redraw; no edit state is stored here.
     */
    public void enableEditModus() {
        notifyDataSetChanged();

    }

    @Override
    public ContentPackage getItem(int position) {
        return mContentPackages.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        CustomGridCellLayout gridcell;
        ViewHolder holder;
        // A new cell caches its child views in a ViewHolder tag, so recycled cells skip the
        // findViewById lookups.
        if (convertView == null) {
            gridcell = new CustomGridCellLayout(this.mContext);
            holder = new ViewHolder();
            holder.imageview = (ImageView) gridcell.findViewById(R.id.imgPublication);
            holder.txtDate = (TextView) gridcell.findViewById(R.id.txtDate);
            holder.imgDownloadBadge = (ImageView) gridcell.findViewById(R.id.imgDownloadBadge);
            gridcell.setTag(holder);

        } else {
            gridcell = (CustomGridCellLayout) convertView;
            holder = (ViewHolder) gridcell.getTag();
        }
        AQuery aq = new AQuery(gridcell);
        ContentPackage contentPackage = getItem(position);

        // The thumbnail path is derived from the package ID narrowed to int.
        File croppedFileTarget = TWDownloadFileManager.getContentPackageCoverThumbSmallPathWithID((int) contentPackage.getContentPackageID(), mContext);
        aq.id(holder.imageview).image(croppedFileTarget, 0);

        // Both branches set visibility because a recycled cell may still carry the previous
        // package's badge state.
        if (contentPackage.getContentPackageDownloaded()) {
            holder.imgDownloadBadge.setVisibility(View.GONE);
        } else {
            holder.imgDownloadBadge.setVisibility(View.VISIBLE);
        }

        String dateText;
        // The caption is either the package name or its formatted publication date; the uppercase
        // setting then applies to whichever was chosen.
        if (TWAppManager.isArchiveDateChangedToLabel(mContext)) {
            dateText = contentPackage.getContentPackageName();
        } else {
            dateText = ContentPackageHelper.getFormattedPubicationDate(mContext, contentPackage.getContentPackagePublicationDate(), false);
        }

        if (TWAppManager.isArchiveDateUppercase(mContext)){
            dateText = dateText.toUpperCase();
        }

        String font = TWAppManager.getArchiveDateFont(mContext);
        // A null or empty font setting leaves the cell's current typeface unchanged.
        if (font!=null && !font.isEmpty()) {
                // custom font
                Typeface tf = Typefaces.get(mContext, font);
                holder.txtDate.setTypeface(tf);
        }
        holder.txtDate.setText(dateText);

        return gridcell;
    }




    /**
     * Caches the child views of one cell and is stored as that cell's tag.
     */
    private class ViewHolder {
        ImageView imageview;
        ImageView imgDownloadBadge;
        TextView txtDate;
    }
}
