/*
 * Because it implements Checkable, a list or grid in a choice mode can set its checked state
 * directly.
 */
package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * A grid cell that can be checked (multi-select in the archive); a checked cell has a
 * highlighted background.
 */
public class CheckableCellLayout extends RelativeLayout implements Checkable {

    private static final String TAG = "CheckableCellLayout";

    private static final int CHECKED_BACKGROUND_COLOR = 0x8033B5E5;

    private boolean mChecked;

    public CheckableCellLayout(Context context) {
        super(context);
    }

    @Override
    public void setChecked(boolean checked) {
        // The flag and the background change together, and toggle also goes through here, so the
        // background always matches isChecked.
        mChecked = checked;
        setBackgroundColor(checked ? CHECKED_BACKGROUND_COLOR : Color.TRANSPARENT);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
}
