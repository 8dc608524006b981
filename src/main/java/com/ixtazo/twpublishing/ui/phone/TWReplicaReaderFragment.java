/*
 * Loads the publication's pages in page-number order and maps each page's category through
 * PublicationPageHelper. mPageCategories holds one mapped category per page, index for index with
 * mPages, while a deduplicated list in first-seen order becomes the header bar's cells. A
 * ViewPager shows each page's preview image and moves the header's current category on page
 * changes. A tap becomes page coordinates for openArticleAt, which opens an image viewer or a text
 * dialog.
 */
package com.ixtazo.twpublishing.ui.phone;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.dao.PublicationPageDao;
import com.ixtazo.twpublishing.helper.ContentHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.flanderstoday.FTReplicaHeaderBarFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The replica reader: the page images of a downloaded replica publication under a header bar of
 * their categories. A tap on a page opens the images of the article under it, or its text.
 */
public class TWReplicaReaderFragment extends Fragment {
    private static final String TAG = "TWReplicaReaderFragment";
    private static final String CONTENT_PACKAGE_ID = "contentPackageId";
    private static final String PUBLICATION_ID = "publicationId";

    private List<PublicationPage> mPages;
    /**
     * Parallel to mPages: entry i is the mapped category of page i, read on every page change.
     */
    private final ArrayList<String> mPageCategories = new ArrayList<String>();
    private FTReplicaHeaderBarFragment mHeaderBar;

    public static TWReplicaReaderFragment newInstance(int contentPackageId, int publicationId) {
        Bundle bundle = new Bundle();
        bundle.putInt(CONTENT_PACKAGE_ID, contentPackageId);
        bundle.putInt(PUBLICATION_ID, publicationId);
        TWReplicaReaderFragment fragment = new TWReplicaReaderFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.tw_replica_reader, container, false);
        ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(getArguments().getInt(CONTENT_PACKAGE_ID), getActivity());
        ((SherlockFragmentActivity) getActivity()).getSupportActionBar().setTitle(
                ContentPackageHelper.getFormattedPubicationDate(getActivity(), contentPackage.getContentPackagePublicationDate(), true));

        // Selects the pages whose PublicationID is the argument, ascending by PageNumber, so pager
        // position i is mPages.get(i).
        mPages = ((TWApplication) getActivity().getApplication()).daoSession.getPublicationPageDao().queryBuilder()
                .where(PublicationPageDao.Properties.PublicationID.eq(getArguments().getInt(PUBLICATION_ID)))
                .orderAsc(PublicationPageDao.Properties.PageNumber).list();
        ArrayList<String> categories = new ArrayList<String>();
        for (PublicationPage page : mPages) {
            String category = PublicationPageHelper.mapPageCategory(getActivity(), page.getCategory(), contentPackage);
            mPageCategories.add(category);
            // Keeps only first occurrences, so categories appear in the order of their first page;
            // e.g. pages mapped to A, A, B, A give header cells A, B.
            if (!categories.contains(category)) {
                categories.add(category);
            }
        }
        mHeaderBar = new FTReplicaHeaderBarFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(FTReplicaHeaderBarFragment.CATEGORIES, categories);
        mHeaderBar.setArguments(bundle);
        // commit is asynchronous, so the header's view may not exist yet when setCurrentCategory
        // runs below; TWHeaderDynamicFragment keeps the index and applies it once its view is
        // created.
        getChildFragmentManager().beginTransaction().replace(R.id.replica_header, mHeaderBar).commit();

        ViewPager pager = (ViewPager) root.findViewById(R.id.replica_pager);
        pager.setAdapter(new PageAdapter());
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The header looks the name up in its deduplicated list, so every page of a
                // category focuses that category's single cell.
                mHeaderBar.setCurrentCategory(mPageCategories.get(position));
            }
        });
        // With no pages the header has no current cell, since get(0) would fail on an empty list.
        if (!mPages.isEmpty()) {
            mHeaderBar.setCurrentCategory(mPageCategories.get(0));
        }
        return root;
    }

    /**
     * Opens the article at (x, y) in page units on page: its images in the image viewer, or its
     * text when it has none; nothing when no article is there.
     */
    void openArticleAt(PublicationPage page, double x, double y) {
        PublicationPageContent article = PublicationPageHelper.getArticleAtCoordinates(x, y, page, getActivity());
        if (article == null) {
            return;
        }
        Log.d(TAG, "article " + article.getContentID());
        // The text item is fetched even when images exist, since each image item then carries it
        // as HTML for the viewer.
        ContentItem text = ContentHelper.getTextContentItem(article.getContentID(), getActivity());
        List<ContentItem> images = ContentHelper.getImageContentItems(article.getContentID(), getActivity());
        // No images: a dialog shows the content's title and the text parsed as HTML; either may be
        // null, leaving that part empty.
        if (images.isEmpty()) {
            Content content = ContentHelper.getContentForContentID(article.getContentID(), getActivity());
            new AlertDialog.Builder(getActivity()).setTitle(content != null ? content.getTitle() : null)
                    .setMessage(text != null ? Html.fromHtml(text.getText()) : null)
                    .setPositiveButton(android.R.string.ok, null).show();
            return;
        }
        ArrayList<TWContentItem> items = new ArrayList<TWContentItem>();
        for (ContentItem image : images) {
            TWContentItem item = new TWContentItem(image.getContentItemId());
            item.setContentItemPath(ContentHelper.filePathForContentItemId(getArguments().getInt(PUBLICATION_ID),
                    (int) image.getContentItemId(), getActivity()).getAbsolutePath());
            item.setHtmlText(text != null ? text.getText() : null);
            items.add(item);
        }
        Intent intent = new Intent(getActivity(), TWImageViewerActivity.class);
        intent.putExtra(TWImageViewerActivity.IMAGES, items);
        intent.putExtra(TWImageViewerActivity.FROM_PDF, true);
        startActivity(intent);
    }

    private class PageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself, so identity comparison matches page to
            // view.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final PublicationPage page = mPages.get(position);
            ImageView image = new ImageView(getActivity());
            // Decoded from the preview file each time the pager instantiates the page; the bitmap
            // is not cached here.
            image.setImageBitmap(BitmapFactory.decodeFile(PublicationPageHelper.previewFilePathForPublicationPageID(
                    getArguments().getInt(PUBLICATION_ID), (int) page.getPublicationPageID(), getActivity()).getAbsolutePath()));
            image.setOnTouchListener(new View.OnTouchListener() {
                private float mDownX;
                private float mDownY;

                /**
                 * A touch that ends where it began is a tap; its point is taken back through the
                 * image matrix to the page image, then scaled to page units.
                 */
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int slop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mDownX = event.getX();
                        mDownY = event.getY();
                    } else if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - mDownX) < slop
                            && Math.abs(event.getY() - mDownY) < slop) {
                        ImageView imageView = (ImageView) v;
                        Drawable drawable = imageView.getDrawable();
                        Matrix inverse = new Matrix();
                        // The image matrix maps drawable pixels to view pixels, and its inverse
                        // takes the touch point back to the drawable; invert fails only for a
                        // singular matrix, and then nothing opens.
                        if (drawable != null && imageView.getImageMatrix().invert(inverse)) {
                            float[] point = {event.getX(), event.getY()};
                            inverse.mapPoints(point);
                            // Scales drawable pixels to page units; e.g. a preview 800 px wide for
                            // a page 1600 units wide maps x = 200 to 400.
                            openArticleAt(page, point[0] * TWAppManager.getNewspaperWidth(getActivity()) / drawable.getIntrinsicWidth(),
                                    point[1] * TWAppManager.getNewspaperHeight(getActivity()) / drawable.getIntrinsicHeight());
                        }
                    }
                    // Consuming every event keeps the ACTION_UP coming to this listener; the
                    // ViewPager can still intercept horizontal swipes.
                    return true;
                }
            });
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
