/*
 * Checks the details list that MainActivity shows for nav_details. Rows are read from the list's
 * adapter. Each of the week's seven dates opens with a header, and every event sits under the
 * Europe/London date it falls on. A second test stores feet as the unit and replaces the shared
 * events with one high tide at the second day's start. It then checks that tide's converted value
 * and the header just above it.
 */
package net.evdarel.worldtides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.ListAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Details: the week's events under one header a day.
@RunWith(RobolectricTestRunner.class)
public class DetailsFragmentTest extends AppTest {

    /**
     * Loads the screen and drains the main looper so the list and its adapter exist. Rows are then
     * copied in adapter order.
     */
    List<DetailsListItem> openDetails() {
        activity.loadView(R.id.nav_details);
        idle();
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.list)).getAdapter();
        List<DetailsListItem> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add((DetailsListItem) adapter.getItem(i));
        }
        return rows;
    }

    /**
     * Formats seconds in Dover's zone the way a header reads, for example Wednesday Dec 16, 2026
     * in an English locale.
     */
    static String localDate(long timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("EEEE MMM d, yyyy", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        return format.format(new Date(timestamp * 1000));
    }

    @Test
    public void listsTheWeekUnderOneHeaderADate() {
        launch();
        List<DetailsListItem> rows = openDetails();

        assertTrue(rows.get(0).isHeader);
        Set<String> headers = new HashSet<>();
        Set<String> types = new HashSet<>();
        String date = null;
        long last = 0;
        for (DetailsListItem row : rows) {
            if (row.isHeader) {
                // add returns false for a repeated date, so each date heads only one group.
                assertTrue(headers.add(row.value));
                date = row.value;
            } else {
                // Every event row must fall on the date of the header above it.
                assertEquals(date, localDate(row.timestamp));
                types.add(row.type);
                if (row.image == R.drawable.hightide || row.image == R.drawable.lowtide) {
                    // Tide heights show one decimal and a metre sign, for example 5.8m.
                    assertTrue(row.value.matches("\\d+\\.\\dm"));
                }
            }
            // Headers carry timestamps too, and the whole list must be in non-decreasing time
            // order.
            assertTrue(row.timestamp >= last);
            last = row.timestamp;
        }
        assertEquals(7, headers.size());
        assertEquals(new HashSet<>(Arrays.asList("Sunrise", "Sunset", "Moonrise", "Moonset",
                "High tide", "Low tide")), types);
    }

    @Test
    public void listsAMidnightEventUnderItsOwnDateInFeet() {
        launch();
        // commit writes synchronously, so the feet setting is in place before the screen loads.
        Data.instance().preferences.edit().putString("Units", "Feet").commit();
        // A high water at local midnight of the second day.
        TideData tideData = Data.instance().tideData;
        // Changing the events on the shared TideData alters what the screen lists, with no
        // recalculation.
        long midnight = tideData.startTimestamp + 86400;
        tideData.events = new TideEvent[] { new TideEvent("High Tide", 1.5f, midnight) };
        List<DetailsListItem> rows = openDetails();

        for (int i = 0; i < rows.size(); i++) {
            if (!rows.get(i).isHeader && rows.get(i).timestamp == midnight) {
                // 1.5 m × 3.28084 = 4.92 ft, shown with one decimal and a prime as 4.9'.
                assertEquals("4.9'", rows.get(i).value);
                // The header comes directly before the row, so an event at midnight opens the new
                // date rather than closing the previous one.
                assertTrue(rows.get(i - 1).isHeader);
                assertEquals(localDate(midnight), rows.get(i - 1).value);
                return;
            }
        }
        fail("no midnight row");
    }
}
