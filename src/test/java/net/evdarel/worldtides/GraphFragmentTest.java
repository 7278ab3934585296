/*
 * Checks the tide graph screen in several ways. It confirms the plotted curve covers the week and
 * that scrolling moves the level and date texts to the time scrolled to. It also checks that the
 * clock button returns to the opening position and that feet and 24-hour preferences change the
 * texts. A flattened week must keep the lens on screen. The website-only and expired states must
 * hide the graph and start a browser intent from their buttons. Texts are refreshed by an update
 * timer, so settle sleeps in real time between looper drains. One test starts a separate Java
 * process from stubs/LinkService.java and points this JVM's HTTP proxy at it. stopLinkService
 * undoes that after every test.
 */
package net.evdarel.worldtides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The tide graph, website-only ports and expired predictions.
@RunWith(RobolectricTestRunner.class)
public class GraphFragmentTest extends AppTest {

    /**
     * The child process of the link service, left null unless the website-only test started it.
     */
    private Process linkService;

    @After
    public void stopLinkService() {
        // Proxy properties apply to the whole JVM, so they are cleared after every test to keep
        // later tests from reaching a stopped process.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (linkService != null) {
            // Ends the child so it does not outlive the test run.
            linkService.destroy();
        }
    }

    @Test
    public void drawsTheWeekAndFollowsTheScrollAndTheClock() throws Exception {
        launch();
        draw();
        ImageView graph = (ImageView) activity.findViewById(R.id.graph_view);
        // The plot bitmap is as wide as the view, so its pixel columns map straight to time.
        Bitmap plot = ((BitmapDrawable) graph.getDrawable()).getBitmap();
        assertEquals(graph.getWidth(), plot.getWidth());

        // The curve (#81A9C5, which the grid's light grey tints) fills the week below the sky
        // bar, whose sunlight has the same colour.
        float dip = Data.instance().screenDensity;
        // Margins are in dp and are scaled to pixels by the screen density. The week is plotted
        // between the two margins.
        int left = (int) (Plot.LEFT_MARGIN * dip);
        int right = plot.getWidth() - (int) (Plot.RIGHT_MARGIN * dip);
        int columns = 0;
        for (int x = left; x < right; x++) {
            // Each column is searched downward from below the top margin, and a column counts once
            // at its first curve pixel.
            for (int y = (int) (Plot.TOP_MARGIN * dip); y < plot.getHeight(); y++) {
                if (isCurve(plot.getPixel(x, y))) {
                    columns++;
                    break;
                }
            }
        }
        // More than 90% of the columns must hold curve colour, which tolerates a few columns
        // without a match.
        assertTrue(columns > 0.9 * (right - left));

        // Scrolled to a high and to a low water, the texts read there.
        HorizontalScrollView scroll =
                (HorizontalScrollView) activity.findViewById(R.id.graph_scrollview);
        // Kept so the clock button's result can be compared with the opening position.
        int nowX = scroll.getScrollX();
        String nowDate = text(R.id.date);
        TideData tides = Data.instance().tideData;
        String[] dates = new String[2];
        for (int i = 0; i < 2; i++) {
            TideEvent water = tides.events[i];
            // Converts an event time to a scroll offset, with the plot width spanning 7 × 86400 s.
            // An event 3.5 days in on a 1400 px plot scrolls to 302400 × 1400 / 604800 = 700. The
            // multiplication is done in long before the division.
            scroll.scrollTo((int) ((water.timestamp - tides.startTimestamp)
                    * (right - left) / (7 * 86400L)), 0);
            settle();
            // The level text must match the event's level to within 0.5.
            assertEquals(water.level, level(), 0.5);
            dates[i] = text(R.id.date);
        }
        // The first two events differ by more than 1, so matching both shows the text follows the
        // scroll rather than staying fixed.
        assertTrue(Math.abs(tides.events[0].level - tides.events[1].level) > 1);
        assertNotEquals(dates[0], dates[1]);

        // The clock brings the graph back to now.
        scroll.scrollTo(nowX + 500, 0);
        settle();
        assertNotEquals(nowDate, text(R.id.date));
        // Same pattern and zone as the date text, so the clock's result can be compared with the
        // system time.
        SimpleDateFormat format = new SimpleDateFormat("EEEE\nMMM dd yyyy\nh:mm a\nz",
                Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        // Formatted both before and after the click, so a minute boundary in between still passes.
        String before = format.format(new Date());
        activity.findViewById(R.id.clock).performClick();
        draw();
        settle();
        String date = text(R.id.date);
        assertTrue(date, date.equals(before) || date.equals(format.format(new Date())));
        // Back to within a pixel of the opening scroll position.
        assertEquals(nowX, scroll.getScrollX(), 1);
    }

    @Test
    public void showsFeetAnd24HourTimesChosenInPreferences() throws Exception {
        launch();
        draw();
        settle();
        // Metres, kept for comparison once feet are chosen.
        float metres = level();
        assertTrue(text(R.id.level).endsWith("m"));
        // The date text's third line is the time, by default in 12-hour form with AM or PM.
        assertTrue(text(R.id.date).split("\n")[2].matches("\\d{1,2}:\\d\\d\\W+[AP]M"));

        activity.loadView(R.id.nav_prefs);
        idle();
        // Both buttons take effect on click. Reloading the graph then shows the new settings.
        activity.findViewById(R.id.feetButton).performClick();
        activity.findViewById(R.id.hour24Button).performClick();
        SimpleDateFormat hours24 = new SimpleDateFormat("HH:mm", Locale.getDefault());
        hours24.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        String before = hours24.format(new Date());
        activity.loadView(R.id.nav_graph);
        idle();
        draw();
        settle();
        assertTrue(text(R.id.level).endsWith("'"));
        // Feet equal metres × 3.28084. The tolerance covers the rounding of both displayed texts.
        assertEquals(metres * 3.28084f, level(), 0.35);
        String time = text(R.id.date).split("\n")[2];
        assertTrue(time, time.equals(before) || time.equals(hours24.format(new Date())));
    }

    @Test
    public void aWeekWithinOneMetreKeepsTheLensOnTheGraph() {
        launch();
        // Dover's week pressed into 3 to 3.5 m, as at a port with little tide.
        TideData tides = Data.instance().tideData;
        // Minimum and maximum of the week's levels, used for the linear rescale below.
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int i = 0; i < tides.numLevels; i++) {
            min = Math.min(min, tides.levels[i]);
            max = Math.max(max, tides.levels[i]);
        }
        for (int i = 0; i < tides.numLevels; i++) {
            // Maps the minimum to 3 and the maximum to 3.5, so a level halfway between them
            // becomes 3.25.
            tides.levels[i] = 3 + 0.5f * (tides.levels[i] - min) / (max - min);
        }
        // Reloading draws the graph from the altered shared TideData.
        activity.loadView(R.id.nav_graph);
        idle();
        draw();
        View lens = activity.findViewById(R.id.lens);
        // The lens must lie wholly inside the fragment's view, at both top and bottom.
        assertTrue(lens.getY() >= 0);
        assertTrue(lens.getY() + lens.getHeight() <= screen().getView().getHeight());
    }

    @Test
    public void websiteOnlyPortOpensItsPageFromTheLinkService() throws Exception {
        // Runs the stub as a single source file with this JDK's java launcher. The working
        // directory comes from basedir, or the current directory when that property is unset.
        linkService = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/LinkService.java", "0")
                .directory(new File(System.getProperty("basedir", ".")))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The service's first output line is taken as the proxy port. Null would mean it exited
        // before printing.
        String port = new BufferedReader(
                new InputStreamReader(linkService.getInputStream())).readLine();
        assertNotNull(port);
        // Plain HTTP requests made in this JVM then go through the local service.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);

        // Calais, a favourite, has no predictions here.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("Favorites", "1780").commit();
        // Calais is the only favorite, so the app opens on it.
        launch();
        assertEquals("Calais", text(R.id.station));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.website_only).getVisibility());
        // The graph scroller is hidden in favour of the website-only notice.
        assertNotEquals(View.VISIBLE,
                activity.findViewById(R.id.graph_scrollview).getVisibility());

        activity.findViewById(R.id.website_only_button).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The address carries the port id, an offset of 60 and the fragment view's width in
        // pixels.
        assertEquals(Uri.parse("http://service.example/tides/1780?offset=60&width="
                + screen().getView().getWidth()), browser.getData());
    }

    @Test
    public void expiredPredictionsOfferTheUpgrade() {
        launch();
        // What calculateTide leaves when no prediction covers the week (the next launch
        // calculates again).
        TideData none = new TideData();
        // Keeps the week's start but has no levels or events.
        none.startTimestamp = Data.instance().tideData.startTimestamp;
        none.expired = true;
        Data.instance().tideData = none;
        activity.loadView(R.id.nav_graph);
        idle();
        // Only the expired notice shows. Both the graph and the website-only notice stay hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.expired).getVisibility());
        assertNotEquals(View.VISIBLE,
                activity.findViewById(R.id.graph_scrollview).getVisibility());
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.website_only).getVisibility());

        activity.findViewById(R.id.expired_button).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://www.vendor.example/upgradeandroid"), browser.getData());
    }

    // Lets the graph's update timer post the last scroll's update, and runs it.
    private void settle() throws InterruptedException {
        // Ten rounds of a 30 ms real sleep followed by a looper drain, 300 ms in all. An update
        // posted at any point in that span runs soon after.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            idle();
        }
    }

    private float level() {
        String level = text(R.id.level);
        // Drops the one-character unit suffix, m or ', and parses what is left.
        return Float.parseFloat(level.substring(0, level.length() - 1));
    }

    private static boolean isCurve(int pixel) {
        // Each channel must lie within 32 of #81A9C5, so lightly tinted or anti-aliased curve
        // pixels still count.
        return Math.abs(Color.red(pixel) - 0x81) <= 32 && Math.abs(Color.green(pixel) - 0xA9) <= 32
                && Math.abs(Color.blue(pixel) - 0xC5) <= 32;
    }
}
