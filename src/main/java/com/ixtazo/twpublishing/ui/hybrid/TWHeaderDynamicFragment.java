/*
 * Inflates one TextView cell per string of the CATEGORIES argument list into header_cells, in list
 * order, and lets a subclass paint each cell. The current cell is tracked as an index into that
 * same list, so the arguments must be set before the view is created and stay unchanged afterward.
 * setCurrentCategory may run before the view exists: the index is kept and applied when
 * onCreateView paints the cells.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;

/**
 * Header bar of category cells, one a name of the CATEGORIES argument; a subclass draws each
 * cell's background, focused for the current category.
 */
public abstract class TWHeaderDynamicFragment extends Fragment {
    private static final String TAG = "TWHeaderDynamicFragment";
    public static final String CATEGORIES = "categories";

    private LinearLayout mCells;
    /**
     * -1 means no cell is current; indexOf also gives -1 for a name not in the list, which leaves
     * every cell unfocused.
     */
    private int mCurrent = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.tw_header_dynamic, container, false);
        mCells = (LinearLayout) root.findViewById(R.id.header_cells);
        for (String category : getArguments().getStringArrayList(CATEGORIES)) {
            TextView cell = (TextView) inflater.inflate(R.layout.tw_header_cell, mCells, false);
            cell.setText(category);
            mCells.addView(cell);
        }
        setupBackgrounds();
        return root;
    }

    /**
     * Marks the cell of this category (one of CATEGORIES) as the current one.
     */
    public void setCurrentCategory(String category) {
        mCurrent = getArguments().getStringArrayList(CATEGORIES).indexOf(category);
        setupBackgrounds();
    }

    private void setupBackgrounds() {
        if (mCells == null) {
            return;
        }
        for (int i = 0; i < mCells.getChildCount(); i++) {
            setupBackground((TextView) mCells.getChildAt(i), i == mCurrent);
        }
    }

    /**
     * Draws the background of a header cell, a TextView in a LinearLayout, for its focus state.
     */
    protected abstract void setupBackground(TextView tv, boolean hasFocus);
}
