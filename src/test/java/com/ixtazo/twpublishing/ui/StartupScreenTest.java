/*
 * Checks what the launcher shows at once on a phone and on a large screen. The executor override
 * collects async tasks in a list without running them, so the startup stays waiting for its
 * session request and the loading views can be read.
 */
package com.ixtazo.twpublishing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.ui.flanderstoday.FTStartupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupScreenTest {

    /**
     * Work collected here is never run; the list only holds it.
     */
    private final List<Runnable> pendingBackgroundWork = new ArrayList<Runnable>();

    @Before
    public void holdBackgroundWork() {
        // The session request stays pending, so the screen is seen while the startup waits for it.
        ShadowPausedAsyncTask.overrideExecutor(pendingBackgroundWork::add);
    }

    @After
    public void releaseBackgroundWork() {
        // Removes the executor override that is set before each test.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    private void assertStartupScreen() {
        FTStartupActivity activity = Robolectric.buildActivity(FTStartupActivity.class).setup().get();
        // The activity is still open, with the startup layout and progress visible, the advert
        // layout gone and the loading text shown.
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutStartup).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgProgressStartup).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutAdvertise).getVisibility());
        assertEquals(activity.getString(R.string.loading), ((TextView) activity.findViewById(R.id.txtStartup)).getText().toString());
    }

    @Test
    public void launcherShowsStartupScreenOnPhone() {
        assertStartupScreen();
    }

    @Test
    @Config(qualifiers = "large")
    public void launcherShowsStartupScreenOnTablet() {
        assertStartupScreen();
    }
}
