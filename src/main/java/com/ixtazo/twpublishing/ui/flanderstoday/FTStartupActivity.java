/*
 * Shows the startup screen, with a custom typeface on the startup text and an endlessly spinning
 * loader. The base class's startup sequence calls doNextStepAfterContentPackageList; this class
 * inserts a live news check there, and only the check's completion callback moves on to the
 * inherited showAdvertise step.
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.FTLiveNewsUpdateHelper;
import com.ixtazo.twpublishing.ui.TWStartupActivity;
import com.ixtazo.twpublishing.utils.Typefaces;

public class FTStartupActivity extends TWStartupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ft_startup_layout);

        setupViews();
    }

    public void setupViews() {
        TextView txtStartup = (TextView) findViewById(R.id.txtStartup);
        if (txtStartup != null) {
            // The font is applied only if the layout contains the text view.
            Typeface tf = Typefaces.get(this, "fonts/Trade_Gothic_Condensed_No_18.otf");
            txtStartup.setTypeface(tf);
        }
        rotateLoadingSpinner();
    }

    @Override
    public void doNextStepAfterContentPackageList() {
        Log.e(TAG, "do next step after CP list!");
        checkLatestTeaserList();
    }

    private void checkLatestTeaserList() {
        FTLiveNewsUpdateHelper liveNewsUpdateHelper = new FTLiveNewsUpdateHelper(this);
        liveNewsUpdateHelper.setOnLiveNewsUpdateHelperListener(new FTLiveNewsUpdateHelper.onLiveNewsUpdateHelperListener() {
            @Override
            public void onLiveNewsCheckFinished() {
                Log.d(TAG, "onLiveNewsCheckFinished");
                // The advert step waits for the check to finish rather than running in parallel
                // with it.
                showAdvertise();
            }
        });
        liveNewsUpdateHelper.checkLatestLiveNews();
    }

    /**
     * Rotate the startup spinner
     */
    private void rotateLoadingSpinner() {
        // Rotates 0 to 360 degrees around the view's centre (0.5 of its own size on each axis),
        // with linear speed and infinite repeats, and 1000 ms per turn gives a steady one turn per
        // second.
        final RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                .5f, Animation.RELATIVE_TO_SELF, .5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(1000);
        final ImageView splash = (ImageView) findViewById(R.id.imgProgressStartup);
        splash.startAnimation(anim);
    }

}
