/*
 * Backs a grid of live-news category tiles. Each tile shows a category name in upper case, its
 * tile image and, when the content package's teaser list names an article for that category, the
 * article thumbnail. setSource must run before the grid draws, because it stores the packages and
 * parses the teaser-list JSON read from a file keyed by the content package ID. getView recycles
 * cells through a ViewHolder and, except on Honeycomb tablets, sizes each tile as a square from
 * the screen width.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.model.FTLiveNewsPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.ui.flanderstoday.data.TeaserList;
import com.ixtazo.twpublishing.ui.flanderstoday.data.TeaserPage;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.utils.Typefaces;

import java.io.File;
import java.util.ArrayList;

public class FTLiveNewsAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private ArrayList<FTLiveNewsPackage> mLiveNewsPackages;


    /**
     * Parsed teaser list; it may be null when the file yields no JSON, and getView then shows no
     * article image.
     */
    private TeaserList mTeaserList;

    public FTLiveNewsAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the packages and rereads the teaser list for cpId on each call; no notify is made
     * here, so the caller must refresh the grid afterwards.
     */
    public void setSource(ArrayList<FTLiveNewsPackage> packages, int cpId) {
        this.mLiveNewsPackages = packages;

        File file = ContentPackageHelper.teaserListFileForContentPackageId(cpId, mContext);

        Gson gson = new Gson();
        String teaserlistString = TWUtils.contentsFromFile(file);
        mTeaserList = gson.fromJson(teaserlistString, TeaserList.class);
    }


    /**
     * Fixed at six tiles regardless of the list, so the list passed to setSource needs at least
     * six entries or getItem throws.
     */
    public int getCount() {
        return 6;
    }


    public Object getItem(int pos) {
        return mLiveNewsPackages.get(pos);
    }


    public long getItemId(int position) {
        return 0;
    }

    private static final class ViewHolder {
        private TextView txtLivenewsCategory;
        private ImageView imgLiveNewsCategory;
        private RelativeLayout imgCellBackground;
        private ImageView imgArticle;

    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.ft_livenews_cell, null);
            holder.txtLivenewsCategory = (TextView) convertView.findViewById(R.id.txtLivenewsCategory);
            holder.imgLiveNewsCategory = (ImageView) convertView.findViewById(R.id.imgLiveNewsCategory);
            holder.imgCellBackground = (RelativeLayout) convertView.findViewById(R.id.imgCellBackground);
            holder.imgArticle = (ImageView) convertView.findViewById(R.id.imgArticle);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (!TWUtils.isHoneycombTablet(mContext)) {
            // Example: a 720-pixel-wide screen gives 720/2-10 = 350, so the tile is 350 by 350.
            int cellWidth = (TWUtils.getScreenWidth(mContext)/2)-10; //cell takes half the screen size
            holder.imgCellBackground.setLayoutParams(new RelativeLayout.LayoutParams(cellWidth, cellWidth));
        }


        final FTLiveNewsPackage liveNewsPackage = (FTLiveNewsPackage) getItem(position);

        Typeface tf = Typefaces.get(mContext, "fonts/Trade_Gothic_Condensed_No_18.otf");
        holder.txtLivenewsCategory.setTypeface(tf);
        holder.txtLivenewsCategory.setText(liveNewsPackage.getPackageName().toUpperCase());
        holder.imgLiveNewsCategory.setImageDrawable(liveNewsPackage.getImageForTile());

        // Cleared first so a recycled cell does not keep the previous category's picture when no
        // teaser page matches.
        holder.imgArticle.setImageDrawable(null);
        if (mTeaserList!=null) {
           String category = liveNewsPackage.getPackageName();
            // Every matching page is decoded and set in turn, so when several pages share a
            // category the last one wins; the category match ignores case.
            for (TeaserPage tp : mTeaserList.getTeaserPages()){
                if (tp.getCategory().equalsIgnoreCase(category)){
                    //we have a match!
                    File target = TWDownloadFileManager.getTeaserListThumbnailPathWithID(tp.getArticleImageID(), mContext);
                    // decodeFile returns null if the file is missing or cannot be decoded, which
                    // leaves the article image empty.
                    Bitmap bm = BitmapFactory.decodeFile(target.getAbsolutePath());
                    holder.imgArticle.setImageBitmap(bm);

                }
            }
        }

        return convertView;
    }
}
