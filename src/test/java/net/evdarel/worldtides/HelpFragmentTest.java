/*
 * Checks that the help item loads about.html from the app's assets into the WebView, and that this
 * asset contains a Map heading.
 */
package net.evdarel.worldtides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Help.
@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest extends AppTest {

    @Test
    public void loadsTheAboutPageFromTheAssets() throws Exception {
        launch();
        activity.loadView(R.id.nav_help);
        idle();
        WebView webView = activity.findViewById(R.id.webview);
        // The shadow records the loaded URL without rendering it, so the asset's content is read
        // directly below.
        assertEquals("file:///android_asset/about.html", shadowOf(webView).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("about.html")) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<h2>Map</h2>"));
        }
    }
}
