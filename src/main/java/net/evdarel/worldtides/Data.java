package net.evdarel.worldtides;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/*
    This is a singleton containing all of the data required for the application to operate. There will
    only be a single instance of this class which can be accessed from within any method via the
    instance() method.
 */

class Data {

    // Static variable reference of this object (this is called the singleton design pattern).
    // We'll use this constructor to create our singleton so the rest of the app can call the
    // instance() method to get a pointer to this class.
    private final static Data singleton = new Data();

    /**
     * After calculateTide this list is sorted by timestamp. Each calculation replaces it with a
     * new list rather than clearing the old one.
     */
    public ArrayList<SunMoonEvent> sunMoonEvents;

    // The SharedPreferences variable provides access to preference data for read and write
    // operations.
    public SharedPreferences preferences;

    // The portInfo contains information about the currently selected port.
    public PortInfo portInfo;

    // Data for the tide graph.
    public TideData tideData;

    // Keeps track of the current port id between activities.
    public String portId = "";

    // Value used to adjust from dp to pixels for the device in use.
    public float screenDensity = 1.0f;

    // Private constructor prevents instantiation by any other class.
    private Data() {
        super();
        sunMoonEvents = new ArrayList<>();
    }

    // Used to get the only instance allowed of this class.
    static Data instance() {
        return singleton;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // The following methods access the shared preference data and are used to more easily get
    // or update preference values.
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public ArrayList<String> getFavorites() {
        // The stored type is checked first, because getString throws ClassCastException when the
        // key holds a non-string value.
        boolean contains = preferences.getAll().get("Favorites") instanceof String;
        String value = null;
        if (contains)
            value = preferences.getString("Favorites", null);
        ArrayList<String> items = new ArrayList<>();
        // A missing or empty value gives an empty list. Port ids are stored comma-separated, so an
        // id containing a comma would read back as several ids.
        if (value != null && !value.isEmpty()) {
            List<String> strings = Arrays.asList(value.split(","));
            // The result is copied because the list from Arrays.asList has a fixed size.
            items = new ArrayList<>(strings);
        }
        return items;
    }

    // Saves the favorites to the shared preferences.
    public static void saveFavorites(List<String> items) {
        // An empty list is stored as "", which getFavorites reads back as an empty list.
        String csv = TextUtils.join(",", items);
        Data data = Data.instance();
        SharedPreferences.Editor editor = data.preferences.edit();
        editor.putString("Favorites", csv);
        // apply() writes to disk in the background, but the new value is visible to getFavorites
        // at once.
        editor.apply();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // The following methods may be used in many locations.
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static Calendar beginningOfDay() {
        // Requires portInfo to be set. The result is midnight today in the port's time zone, with
        // milliseconds left as they are; callers dividing by 1000 drop them.
        String tz = instance().portInfo.timezone;
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone(tz));
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar;
    }

    // Calculates the tide and sun/moon data.
    public static void calculateTide() {
        Data data = Data.instance();
        // If the port id is unknown, portInfo becomes null and the method returns, leaving
        // tideData and sunMoonEvents as they were.
        data.portInfo = getPortInfo(data.portId);
        if (data.portInfo == null)
            return;
        Calendar c = beginningOfDay();
        long startTimestamp = c.getTime().getTime() / 1000;
        // Add seven days to move to the end in the calendar.
        c.add(Calendar.DATE, 7);
        long endTimestamp = c.getTime().getTime() / 1000;
        // Number of days between the start and the end.
        int numberOfDays = 7;
        // Move back to the start to simplify the logic below.
        c.add(Calendar.DATE, -numberOfDays);
        // This default object, holding only startTimestamp, is kept when no prediction is
        // available or the port is disabled. getTideData replaces it entirely.
        data.tideData = new TideData();
        data.tideData.startTimestamp = startTimestamp;
        if (!data.isTideDataAvailable(startTimestamp, numberOfDays)) {
            // No tide prediction is available for this period.
            data.tideData.expired = true;
        } else if (data.portInfo.enabled) {
            // Tides only apply to ports that are enabled.
            data.tideData = data.getTideData(data.portId, startTimestamp, endTimestamp);
        }
        // Now that we have the tide data, calculate the sun and moon data.
        // Erase any old data first.
        data.sunMoonEvents = new ArrayList<>();
        // Collect the events for numberOfDays + 2 consecutive days, starting with today.
        for (int loop = -1; loop < numberOfDays + 1; loop++) {
            // Pull the year, month and date from the calendar.
            int year = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based; adding 1 gives 1–12.
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Get the sunrise, sunset, moonrise and moonset for this date and port.
            long[] sun = data.calcSun(data.portInfo.lat, data.portInfo.lon, year, month, day);
            long[] moon = data.calcMoon(data.portInfo.lat, data.portInfo.lon, year, month, day);
            // Add each event to our list for this port.
            if (sun[0] > 0)
                data.sunMoonEvents.add(new SunMoonEvent("Sunrise", sun[0]));
            if (sun[1] > 0)
                data.sunMoonEvents.add(new SunMoonEvent("Sunset", sun[1]));
            if (moon[0] > 0)
                data.sunMoonEvents.add(new SunMoonEvent("Moonrise", moon[0]));
            if (moon[1] > 0)
                data.sunMoonEvents.add(new SunMoonEvent("Moonset", moon[1]));
            // Now advance to the next date before repeating the loop.
            c.add(Calendar.DATE, 1);
        }
        // Sort the values.
        Collections.sort(data.sunMoonEvents, new Comparator<SunMoonEvent>() {
            @Override
            public int compare(SunMoonEvent t0, SunMoonEvent t1) {
                // All events fall within nine days, so the difference in seconds (at most about
                // 777600) fits in an int.
                return (int)(t0.timestamp - t1.timestamp);
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // The following methods are declared in this file but are actually implemented in the native
    // module.
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // Gets the moon phase for a timestamp.
    public static native float calcMoonPhase(long timestamp);

    // Calculates the time for sunrise/sunset or moonrise/moonset for a given latitude and
    // longitude at the specified year, month and day. Return value is a timestamp in seconds.
    public static native long[] calcSun(float lat, float lon, int yr, int mon, int day);
    public static native long[] calcMoon(float lat, float lon, int yr, int mon, int day);

    // Gets a list of UKHO station locations in the given area.
    public static native float[] getUkhoLocationsInArea(boolean enabled, float latMin, float lonMin,
                                                        float latMax, float lonMax);
    // Gets a list of Evdarel station locations in the given area.
    public static native float[] getBwLocationsInArea(float latMin, float lonMin,
                                                        float latMax, float lonMax);
    // Finds the closest port to the specified location.
    public static native PortInfo getClosestPort(float lat, float lon);

    // Searches for ports given a search term.
    public static native PortInfo[] findPorts(String searchArg);

    // Checks for and calculates the tide events.
    public static native boolean isTideDataAvailable(long beginTimestamp, int days);
    public static native TideData getTideData(String portId, long beginTimestamp, long endTimestamp);

    // Gets information about a specific port.
    public static native PortInfo getPortInfo(String portId);
}
