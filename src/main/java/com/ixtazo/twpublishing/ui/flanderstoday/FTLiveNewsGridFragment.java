/*
 * Builds one FTLiveNewsPackage per fixed category name and shows them in a GridView through
 * FTLiveNewsAdapter, which is fed the id of the latest live-news content package. The host
 * activity must implement OnLiveNewsGridListener; onAttach enforces this, and a tapped tile's
 * package is handed to it. update() feeds the adapter that id again and redraws, but only while
 * the adapter exists and the fragment is added.
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.adapter.FTLiveNewsAdapter;
import com.ixtazo.twpublishing.api.model.FTLiveNewsPackage;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;

import java.util.ArrayList;

/**
 * Grid of the six live-news categories, each tile with the teaser image of the latest live-news
 * edition; its host opens the category chosen.
 */
public class FTLiveNewsGridFragment extends Fragment {
    private static final String TAG = "FTLiveNewsGridFragment";
    /**
     * Tile order: grid position i shows the package built from CATEGORIES[i], which the click
     * handler relies on.
     */
    private static final String[] CATEGORIES = {"POLITICS", "BUSINESS", "CURRENT AFFAIRS", "ART & LIVING", "INNOVATION", "EDUCATION"};

    private OnLiveNewsGridListener mListener;
    private FTLiveNewsAdapter mAdapter;
    private final ArrayList<FTLiveNewsPackage> mPackages = new ArrayList<FTLiveNewsPackage>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here, at attach time, with a message naming the
            // activity, not at the first tap.
            mListener = (OnLiveNewsGridListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnLiveNewsGridListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView grid = (GridView) inflater.inflate(R.layout.ft_livenews_grid, container, false);
        // Cleared first because onCreateView runs again each time the view is recreated; without
        // it each recreation would append the six categories once more.
        mPackages.clear();
        for (String category : CATEGORIES) {
            mPackages.add(new FTLiveNewsPackage(getActivity(), category));
        }
        mAdapter = new FTLiveNewsAdapter(getActivity());
        setSource();
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mPackages directly, the same list handed to the adapter, so
                // both stay in step.
                mListener.openLiveNewsCategory(mPackages.get(position));
            }
        });
        return grid;
    }

    /**
     * Shows the live news again after a live-news check; nothing while the grid is not shown (it
     * loads them when it is shown again).
     */
    public void update() {
        if (mAdapter != null && isAdded()) {
            setSource();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Without a live-news edition the tiles have no teaser images.
     */
    private void setSource() {
        ContentPackage latest = ContentPackageHelper.latestLiveNewsContentPackage(getActivity());
        // The long package id is narrowed to int; with no latest live-news package the adapter
        // receives 0.
        mAdapter.setSource(mPackages, latest != null ? (int) latest.getContentPackageID() : 0);
    }

    public interface OnLiveNewsGridListener {

        void openLiveNewsCategory(FTLiveNewsPackage liveNewsPackage);

    }
}
