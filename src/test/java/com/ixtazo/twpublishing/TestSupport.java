/*
 * ShadowPageWebView and page() work as a pair: the shadow must be listed in a test's Config for
 * page() to work. startServer and copyOfSampleData give each test its own data folder. waitUntil
 * and settle both alternate idling the main looper with short sleeps, waitUntil until a condition
 * holds and settle for a fixed time.
 */
package com.ixtazo.twpublishing;

import android.webkit.WebView;

import com.ixtazo.twpublishing.stub.StubServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * Shared test steps: the stub server on the app's port, a private copy of its sample data, and
 * waiting for background work while the main looper runs.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Keeps the last page a web view loaded (javascript: calls also count as loads in Robolectric). */
    @Implements(WebView.class)
    public static class ShadowPageWebView extends ShadowWebView {
        /**
         * Package-private and read through page(); null until a URL that is not a script call is
         * loaded.
         */
        String page;

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            if (!url.startsWith("javascript:")) {
                page = url;
            }
            super.loadUrl(url, headers);
        }
    }

    /** The last page webView loaded, with ShadowPageWebView in the test's shadows. */
    public static String page(WebView webView) {
        // Without ShadowPageWebView in the test's Config, the extracted shadow is a different
        // class and this cast throws ClassCastException.
        return ((ShadowPageWebView) Shadow.extract(webView)).page;
    }

    /** Starts the stub server on the app's port with a fresh copy of the sample data. */
    public static StubServer startServer() throws IOException {
        // Each call copies the data again, so edits one test makes never reach the shared sample
        // folder or another test.
        return StubServer.start(copyOfSampleData(), StubServer.DEFAULT_PORT);
    }

    /** A copy of the sample data in a new temporary folder, for a test to edit. */
    public static File copyOfSampleData() throws IOException {
        Path source = StubServer.sampleData().toPath();
        Path target = Files.createTempDirectory("stubdata");
        try (Stream<Path> paths = Files.walk(source)) {
            // Files.walk lists a directory before its contents, so each folder exists before files
            // are copied into it; the root itself maps to the target folder.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path copy = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return target.toFile();
    }

    /** Runs the main looper until condition holds; fails after ten seconds. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        // The condition is checked before each round, so one that already holds returns at once
        // without idling.
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Idling runs everything queued on the main thread, and the 10 ms sleep gives
            // background threads time to post more.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper and background work for about ms milliseconds. */
    public static void settle(long ms) throws InterruptedException {
        // Unlike waitUntil, this runs for the whole time even when nothing is pending, and it
        // never fails.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
