package com.ixtazo.twpublishing.ui.flanderstoday;

import android.support.v4.app.Fragment;

import com.ixtazo.twpublishing.api.model.FTLiveNewsPackage;

/**
 * Grid of the live-news categories; its host opens the category chosen.
 */
public class FTLiveNewsGridFragment extends Fragment {
    private static final String TAG = "FTLiveNewsGridFragment";

    public interface OnLiveNewsGridListener {

        void openLiveNewsCategory(FTLiveNewsPackage liveNewsPackage);

    }
}
