/*
 * The run loop in start settles the main looper for 200 ms, then checks three things in turn: a
 * newly started activity, a new toast, and changed text on the current screen. Any of the three
 * resets the quiet timer, and the run ends after six quiet seconds or sixty seconds in all,
 * whichever comes first. texts and collect turn the current view tree into one line of text, and
 * findList finds the list to tap on the region screen.
 */
package com.ixtazo.twpublishing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtazo.twpublishing.stub.StubServer;
import com.ixtazo.twpublishing.ui.TWRegioActivity;
import com.ixtazo.twpublishing.ui.flanderstoday.FTStartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README), not a test: runs the launcher against the stub server and its
 * sample data until the app rests on a home screen, printing each activity opened, the texts on
 * screen and the toasts, then saves target/start.png. A region screen is answered with a tap on
 * its first region. -Dstart.qualifiers=large starts it as a tablet.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestSupport.ShadowPageWebView.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // An empty string, the default, keeps Robolectric's default device configuration.
        RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers", ""));
        // Serves the sample folder itself rather than the temporary copy that
        // TestSupport.startServer makes.
        StubServer server = StubServer.start(StubServer.sampleData(), StubServer.DEFAULT_PORT);
        try {
            Activity current = open(FTStartupActivity.class, null);
            String lastScreen = "";
            String lastToast = null;
            long quietSince = System.currentTimeMillis();
            long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 6000) {
                TestSupport.settle(200);
                // Robolectric only records activities the app starts; each one is built and
                // resumed here, and the previous activity is left as it is.
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null) {
                    current = open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                    quietSince = System.currentTimeMillis();
                }
                // Only text that differs from the last toast printed counts, so the same text
                // shown again neither prints nor resets the timer.
                String toast = ShadowToast.getTextOfLatestToast();
                if (toast != null && !toast.equals(lastToast)) {
                    System.out.println("  toast: " + toast);
                    lastToast = toast;
                    quietSince = System.currentTimeMillis();
                }
                String screen = texts(current.getWindow().getDecorView());
                if (!screen.equals(lastScreen)) {
                    System.out.println("  on screen: " + screen);
                    lastScreen = screen;
                    quietSince = System.currentTimeMillis();
                }
                // The tap repeats on every pass while the region screen is current, and a tap
                // alone does not reset the quiet timer.
                if (current instanceof TWRegioActivity) {
                    ListView list = findList(current.getWindow().getDecorView());
                    if (list != null && list.getCount() > 0) {
                        System.out.println("  tap: " + list.getItemAtPosition(0));
                        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
                    }
                }
            }
            System.out.println("resting on " + current.getClass().getSimpleName() + (current.isFinishing() ? " (finished)" : ""));
            View root = current.getWindow().getDecorView();
            // createBitmap rejects a width or height of zero, so a window that was never laid out
            // still yields a 1x1 image.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/start.png");
        } finally {
            // The server stops even when the run throws, freeing its port for the next run.
            server.stop();
        }
    }

    private static Activity open(Class<? extends Activity> type, Intent intent) {
        System.out.println("opened " + type.getSimpleName());
        // setup runs create, start, resume and makes the window visible, so the returned activity
        // already has a view tree to read.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static ListView findList(View view) {
        // Depth-first, so the first ListView in child order wins; null when there is none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private static String texts(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, true, texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, boolean shown, List<String> texts) {
        // Visibility is inherited: a view under a hidden or gone parent counts as hidden even if
        // it is VISIBLE itself.
        shown = shown && view.getVisibility() == View.VISIBLE;
        if (view instanceof WebView) {
            // Robolectric draws no web page: the page loaded stands for it, shown or waiting.
            String page = TestSupport.page((WebView) view);
            texts.add("[" + (shown ? "page " : "page loading, hidden ") + (page == null ? "" : page.replaceAll("^file://.*/files/", "")) + "]");
        } else if (shown && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), shown, texts);
            }
        }
    }
}
