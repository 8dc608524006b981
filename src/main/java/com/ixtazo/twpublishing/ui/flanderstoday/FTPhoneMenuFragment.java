/*
 * Builds the slide-out menu list for the phone home screen and passes clicks on it to the host
 * activity. The adapter is filled in a fixed order, and onMenuItemClicked relies on that order
 * when it maps a list position to one of the host's OnMenuSelectedListener methods, logging an
 * analytics event each time. Clicks arrive both through onListItemClick and through the adapter's
 * own callback, and both go to the same handler. The host activity must implement the listener;
 * onAttach enforces this.
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.adapter.FTMenuAdapter;
import com.ixtazo.twpublishing.api.model.FTLiveNewsPackage;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;

public class FTPhoneMenuFragment extends SherlockListFragment {

    private static final String TAG = "FTPhoneMenuFragment";

    public void fireTrackerEvent(String label) {
        // Logs under the category "PhoneMenu" with the action "Click" and a value of 0.
        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("PhoneMenu", "Click", label, 0);
    }

    /**
     * Set in onAttach and used for every menu click.
     */
    OnMenuSelectedListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnMenuSelectedListener) activity;
        } catch (ClassCastException e) {
            // A host that lacks the interface fails on attach, with the activity named in the
            // message.
            throw new ClassCastException(
                    activity.toString() + " must implement OnMenuSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = new ContextThemeWrapper(getActivity(), R.style.Theme_TWPublishing_Dark);
        // clone the inflater using the ContextThemeWrapper
        LayoutInflater localInflater = inflater.cloneInContext(context);
        return localInflater.inflate(R.layout.list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FTMenuAdapter adapter = new FTMenuAdapter(getActivity());
        // Clicks reported by the adapter itself go through the same position mapping as list
        // clicks.
        adapter.setOnMenuAdapterListener(new FTMenuAdapter.OnMenuAdapterListener() {
            @Override
            public void onPositionClicked(int position) {
                onMenuItemClicked(position);
            }
        });

        // This order fixes the positions: 0 is home, 1 a divider, 2 to 7 the six categories, 8 a
        // divider, 9 to 11 the three buttons and 12 the footer. Any change here needs matching
        // ranges in onMenuItemClicked.
        adapter.addHomeItem();
        adapter.addDividerItem();
        adapter.addCategoryItem(new FTLiveNewsPackage(getActivity(), "POLITICS"));
        adapter.addCategoryItem(new FTLiveNewsPackage(getActivity(), "BUSINESS"));
        adapter.addCategoryItem(new FTLiveNewsPackage(getActivity(), "CURRENT AFFAIRS"));
        adapter.addCategoryItem(new FTLiveNewsPackage(getActivity(), "ART & LIVING"));
        adapter.addCategoryItem(new FTLiveNewsPackage(getActivity(), "INNOVATION"));
        adapter.addCategoryItem(new FTLiveNewsPackage(getActivity(), "EDUCATION"));
        adapter.addDividerItem();
        adapter.addButtonItem("NEWSPAPER");
        adapter.addButtonItem("ARCHIVE");
        adapter.addButtonItem("SETTINGS");
        adapter.addEmptyFooter();
        setListAdapter(adapter);

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        onMenuItemClicked(position);
    }

    private void onMenuItemClicked(int position) {

        Log.e(TAG, "list click " + position);

        // Positions 1, 8 and 12 (the dividers and the footer) match no branch and do nothing.
        if (position == 0) {
            fireTrackerEvent("Home");
            mListener.openLiveNewsHomeFragment();
        } else if (position >= 2 && position <= 7) {
            // The adapter returns the category at that position, and its package name becomes the
            // analytics label.
            FTLiveNewsPackage item = ((FTMenuAdapter) getListAdapter()).getCategoryForPosition(position);
            fireTrackerEvent(item.getPackageName());
            mListener.openLiveNewsCategory(item);
        } else if (position == 9) {
            fireTrackerEvent("Newspaper");
            mListener.openReplicaReader();
        } else if (position == 10) {
            fireTrackerEvent("Archive");
            mListener.openArchive();
        } else if (position == 11) {
            fireTrackerEvent("Settings");
            mListener.openSettings();
        }
    }

    /**
     * The host activity implements this; each method replaces or opens the main content.
     */
    public interface OnMenuSelectedListener {

        void openLiveNewsHomeFragment();

        void openLiveNewsCategory(FTLiveNewsPackage category);

        void openReplicaReader();

        void openArchive();

        void openSettings();
    }
}
