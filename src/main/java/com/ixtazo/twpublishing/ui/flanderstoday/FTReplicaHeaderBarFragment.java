/*
 * Styles each header bar tab of the replica reader. Empty tabs are left bare. Otherwise the tab
 * text is shown in upper case, a background drawable is picked from the category name, with a
 * generic fallback when that drawable is missing, and the tab width is fitted to the text.
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

import android.text.TextPaint;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtazo.twpublishing.ui.hybrid.TWHeaderDynamicFragment;
import com.ixtazo.twpublishing.utils.TWUtils;

public class FTReplicaHeaderBarFragment extends TWHeaderDynamicFragment {

    private static final String TAG = "FTReplicaHeaderBarFragment";

    @Override
    protected void setupBackground(TextView tv, boolean hasFocus) {
        if (tv.getText().length() == 0) {
            return; // empty cells should not have a background drawn
        }
        String tvIdentifier = tv.getText().toString();
        // Only the shown text is uppercased; the lookup below uses the original text.
        tv.setText(tvIdentifier.toUpperCase());
        // A known display name is swapped for its identifier; otherwise the raw text is used. For
        // example, unmapped "Business" gives header_business and header_business_active.
        String mappedIdentifier = FTTileCategoryMapper.getIdentiferForDisplayName(tvIdentifier);
        if (mappedIdentifier != null) {
            tvIdentifier = mappedIdentifier.toLowerCase();
        }
        final String backgroundName = "header_" + tvIdentifier.toLowerCase();
        final int activeBackgroundId = getResources().getIdentifier(backgroundName + "_active", "drawable", getActivity().getPackageName());
        final int backgroundId = getResources().getIdentifier(backgroundName, "drawable", getActivity().getPackageName());

        int selected;
        int unselected;
        // Only the plain drawable's existence decides the fallback; otherwise the active variant's
        // id is used as found.
        if (backgroundId == 0) {
            // category image does not exist, use default category image
            selected = getResources().getIdentifier("header_categoryunknown_active", "drawable", getActivity().getPackageName());
            unselected = getResources().getIdentifier("header_categoryunknown", "drawable", getActivity().getPackageName());
        } else {
            selected = activeBackgroundId;
            unselected = backgroundId;
        }
        // setBackground exists from Jelly Bean on; older versions use setBackgroundDrawable.
        if (TWUtils.hasJellyBean()) {
            if (hasFocus) {
                tv.setBackground(getResources().getDrawable(selected));
            } else {
                tv.setBackground(getResources().getDrawable(unselected));
            }
        } else {
            if (hasFocus) {
                tv.setBackgroundDrawable(getResources().getDrawable(selected));
            } else {
                tv.setBackgroundDrawable(getResources().getDrawable(unselected));
            }
        }

        TextPaint paint = tv.getPaint();
        float width = paint.measureText(tv.getText().toString());
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();

        // The width is the measured text width plus 20 px, and the height is taken from the
        // existing params. For example, text measuring 80.4 px gives (int) 80.4 + 20 = 100 px. The
        // cast requires the tab to sit in a LinearLayout.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) width + 20, params.height);
        tv.setLayoutParams(lp);
        tv.setPadding(0, 0, 0, 5);
    }

}
