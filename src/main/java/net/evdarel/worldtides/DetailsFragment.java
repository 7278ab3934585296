/*
 * Builds the details list for the current port from the shared state in Data: portInfo, tideData
 * and sunMoonEvents must already be filled, as Data.calculateTide does. Sun and moon events inside
 * a seven-day window and every tide event become labelled rows, with times formatted in the port's
 * time zone. One header row is then added per distinct port-local day, and everything is sorted by
 * timestamp so each day's events follow its header. Preferences choose feet or metres and 12- or
 * 24-hour times.
 */
package net.evdarel.worldtides;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

// Displays the tide details.
public class DetailsFragment extends MyFragment {

    public static DetailsFragment newInstance(MainActivity activity) {
        DetailsFragment fragment = new DetailsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        View view = inflater.inflate(R.layout.fragment_details, container, false);

        SharedPreferences preferences = Data.instance().preferences;
        // Only the exact string "Feet" selects feet; any other value, including the empty default
        // when Units is unset, shows metres.
        String unit = preferences.getString("Units", "");
        boolean isFeet = unit.equals("Feet");

        // Setup the data used to populate the list view.
        ArrayList<DetailsListItem> events = new ArrayList<>();

        // Get the timezone offset for the port in use.
        TimeZone tz = TimeZone.getTimeZone(Data.instance().portInfo.timezone);

        // Get the locale in use by the user.
        Locale locale = Locale.getDefault();

        // Starts with the sun and moon events.
        SimpleDateFormat formatTime;
        // Only the exact value "On" gives 24-hour times such as 15:05; anything else, including an
        // unset preference, gives the 12-hour form such as 3:05 PM.
        String hour24 = preferences.getString("Hour24", "");
        if (!hour24.equals("On"))
            formatTime = new SimpleDateFormat("h:mm a", locale);
        else
            formatTime = new SimpleDateFormat("HH:mm", locale);
        // Without this the formatter would use the device's zone, and times would not read as
        // local port time.
        formatTime.setTimeZone(tz);
        Date date = new Date();
        long startTimestamp = Data.instance().tideData.startTimestamp;
        // The window spans 86400 * 7 = 604800 seconds from the start of the day; both ends are
        // inclusive, so an event exactly at the end is kept.
        long endTimestamp = startTimestamp + 86400 * 7;
        for (SunMoonEvent sunMoonEvent : Data.instance().sunMoonEvents) {
            if (sunMoonEvent.timestamp >= startTimestamp && sunMoonEvent.timestamp <= endTimestamp) {
                // Timestamps are in seconds, so they are multiplied by 1000 for Date's
                // milliseconds; this one Date object is reused for all formatting below.
                date.setTime(sunMoonEvent.timestamp * 1000);
                String dateStr = formatTime.format(date);
                String type = "";
                String value = "";
                int image = 0;
                // A type not matched here still adds a row, with an empty label and image resource
                // 0.
                switch(sunMoonEvent.type) {
                    case "Sunrise":
                        type = getResources().getString(R.string.sunrise);
                        value = "";
                        image = R.drawable.sunrise;
                        break;
                    case "Sunset":
                        type = getResources().getString(R.string.sunset);
                        value = "";
                        image = R.drawable.sunset;
                        break;
                    case "Moonrise":
                        type = getResources().getString(R.string.moonrise);
                        value = "";
                        image = R.drawable.moonrise;
                        break;
                    case "Moonset":
                        type = getResources().getString(R.string.moonset);
                        value = "";
                        image = R.drawable.moonset;
                        break;
                }
                events.add(new DetailsListItem(type, dateStr, value, sunMoonEvent.timestamp, image));
            }
        }
        // Skip if no events available.
        if (Data.instance().tideData.events != null) {
            // Tide events are not checked against the window; all of them are listed.
            for (TideEvent tideEvent : Data.instance().tideData.events) {
                String value = "";
                float tideLevel = tideEvent.level;
                // Levels are held in metres and converted only for display; either way one decimal
                // is shown with the locale's decimal mark, e.g. 2.4 prints as "2.4m" or "2,4m".
                if (isFeet) {
                    tideLevel = (tideLevel * Utils.METERS_TO_FEET);
                    value = String.format(locale, "%.1f'", tideLevel);
                } else {
                    value = String.format(locale, "%.1fm", tideLevel);
                }
                date.setTime(tideEvent.timestamp * 1000);
                String dateStr = formatTime.format(date);
                String type = "";
                int image = 0;
                // An unmatched tide type gives an empty label and image 0 but keeps its level
                // text.
                switch (tideEvent.type) {
                    case "High Tide":
                        type = getResources().getString(R.string.hightide);
                        image = R.drawable.hightide;
                        break;
                    case "Low Tide":
                        type = getResources().getString(R.string.lowtide);
                        image = R.drawable.lowtide;
                        break;
                }
                events.add(new DetailsListItem(type, dateStr, value, tideEvent.timestamp, image));
            }
        }

        // Get unique dates for the headers.
        ArrayList<String> dates = new ArrayList<>();
        GregorianCalendar c2 = new GregorianCalendar();
        c2.setTimeZone(tz);
        SimpleDateFormat formatDate = new SimpleDateFormat("EEEE MMM d, yyyy", locale);
        formatDate.setTimeZone(tz);
        // Headers are gathered separately because adding to events while iterating over it would
        // throw ConcurrentModificationException.
        ArrayList<DetailsListItem> headers = new ArrayList<>();
        // Each distinct formatted date gets one header stamped at that day's midnight in the port
        // zone, so it sorts ahead of that day's events; an event at 09:30 on a Monday yields a
        // header stamped 00:00 that Monday.
        for (DetailsListItem detailsListItem : events) {
            date.setTime(detailsListItem.timestamp*1000);
            String dateText = formatDate.format(date);
            if (!dates.contains(dateText)) {
                dates.add(dateText);
                c2.setTime(date);
                c2.set(Calendar.HOUR_OF_DAY, 0);
                c2.set(Calendar.MINUTE, 0);
                c2.set(Calendar.SECOND, 0);
                c2.set(Calendar.MILLISECOND, 0);
                long timestamp = c2.getTimeInMillis()/1000;
                headers.add(new DetailsListItem(dateText, timestamp));
            }
        }
        // Add the unique header dates to the event list.
        events.addAll(headers);

        // Sort the values including headers.
        Collections.sort(events, new Comparator<DetailsListItem>() {
            @Override
            public int compare(DetailsListItem t0, DetailsListItem t1) {
                // When timestamps are equal, the header sorts before the event, so an event exactly
                // at 00:00 appears under its own day's header. Differences stay well within int
                // range.
                int diff = (int)(t0.timestamp - t1.timestamp);
                if (diff == 0) {
                    if (t0.isHeader && !t1.isHeader)
                        return -1;
                    else if (!t0.isHeader && t1.isHeader)
                        return 1;
                }
                // Otherwise the earlier timestamp sorts first; equal pairs of the same kind
                // compare as 0 and keep their insertion order, since Collections.sort is stable.
                return diff;
            }
        });

        DetailsAdapter adapter = new DetailsAdapter(getContext(), events);
        ((ListView)view.findViewById(R.id.list)).setAdapter(adapter);

        return view;
    }
}
