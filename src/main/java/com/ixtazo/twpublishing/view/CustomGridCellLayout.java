/*
 * Its content is inflated from archive_grid_cell straight into itself, keeping the checkable
 * background of the parent class.
 */
package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.view.LayoutInflater;

import com.ixtazo.twpublishing.R;

/**
 * Archive grid cell: cover (imgPublication), date (txtDate) and download badge
 * (imgDownloadBadge), laid out by archive_grid_cell.
 */
public class CustomGridCellLayout extends CheckableCellLayout {

    private static final String TAG = "CustomGridCellLayout";

    public CustomGridCellLayout(Context context) {
        super(context);
        // With attachToRoot true, the layout's views become children of this cell, so the cell
        // itself is the grid item.
        LayoutInflater.from(context).inflate(R.layout.archive_grid_cell, this, true);
    }
}
