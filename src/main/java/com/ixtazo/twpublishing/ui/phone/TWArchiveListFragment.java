/*
 * Reads the stored download token, loads all content packages for it and lists each with its name
 * and formatted publication date in a two-line row. A tap casts the host to TWPhoneBaseActivity
 * and asks it for the reader or download screen of that package, so this fragment works only
 * inside that activity.
 */
package com.ixtazo.twpublishing.ui.phone;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Archive list of the phone: the editions of the primary token, newest first, with their dates. A
 * tap opens the edition's replica reader, or its download screen.
 */
public class TWArchiveListFragment extends ListFragment {
    private static final String TAG = "TWArchiveListFragment";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((SherlockFragmentActivity) getActivity()).getSupportActionBar().setTitle(R.string.archive);
        String downloadToken = TWPreferencesHelper.getDownloadToken(getActivity());
        // Without a download token the list is simply empty, not an error.
        List<ContentPackage> editions = downloadToken == null ? new ArrayList<ContentPackage>()
                : ContentPackageHelper.getAllContentPackagesForDownloadToken(getActivity(), downloadToken);
        // text1 is given as the field id so ArrayAdapter can bind toString() there; getView then
        // overwrites it with the name and fills text2, which the base adapter leaves alone.
        setListAdapter(new ArrayAdapter<ContentPackage>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, editions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ContentPackage edition = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(edition.getContentPackageName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(ContentPackageHelper.getFormattedPubicationDate(getContext(),
                        edition.getContentPackagePublicationDate(), true));
                return view;
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The package id is narrowed from long to int for the activity call; true asks for the
        // download progress to be shown.
        ContentPackage edition = (ContentPackage) getListAdapter().getItem(position);
        ((TWPhoneBaseActivity) getActivity()).showReplicaReaderOrDownloadFragment((int) edition.getContentPackageID(), true);
    }
}
