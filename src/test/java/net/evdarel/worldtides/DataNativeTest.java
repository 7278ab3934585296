/*
 * Exercises the native tide module through Data's static methods and compares the results with
 * fixed reference values. The checks cover port lookup, area searches, tide predictions, and sun
 * and moon times. Each test first loads MainActivity's class so the natives can be called without
 * launching any screen. Times are handled as UTC epoch seconds built by t. Computed events are
 * allowed tolerances of a few minutes.
 */
package net.evdarel.worldtides;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The native module tide-lib through Data's natives, against ../shared's reference values.
@RunWith(RobolectricTestRunner.class)
public class DataNativeTest {

    @Before
    public void loadModule() throws Exception {
        // MainActivity loads the module.
        Class.forName("net.evdarel.worldtides.MainActivity");
    }

    /**
     * Turns an ISO-8601 UTC instant such as 2026-12-16T00:00:00Z into whole seconds since the
     * epoch, the same unit that getTideData takes and returns.
     */
    static long t(String utc) {
        return Instant.parse(utc).getEpochSecond();
    }

    static String[] ids(PortInfo[] ports) {
        return Arrays.stream(ports).map(p -> p.portId).toArray(String[]::new);
    }

    @Test
    public void looksUpPorts() {
        // An unknown id and a null id both yield null rather than throwing.
        assertNull(Data.getPortInfo("9999"));
        assertNull(Data.getPortInfo(null));
        PortInfo dover = Data.getPortInfo("0089");
        assertEquals("Dover", dover.name);
        assertEquals("Europe/London", dover.timezone);
        assertTrue(dover.enabled);

        // Matches come back in this order. A text with no match gives an empty array, not null.
        assertArrayEquals(new String[] { "0065", "0503", "60370" }, ids(Data.findPorts("ON")));
        assertEquals(0, Data.findPorts("Atlantis").length);

        // Of all ports, the website-only ones too.
        assertEquals("1780", Data.getClosestPort(50.9f, 1.9f).portId);
    }

    @Test
    public void findsStationsInAnArea() {
        // The enabled flag picks the enabled (true) or the website-only (false) UKHO ports.
        float[] websiteOnly = Data.getUkhoLocationsInArea(false, 49f, -5f, 52f, 3f);
        // Results are flat latitude, longitude pairs, so 6 floats are three website-only ports
        // inside the box from 49N 5W to 52N 3E.
        assertEquals(6, websiteOnly.length);
        float[] enabled = Data.getUkhoLocationsInArea(true, 49f, -5f, 52f, 3f);
        // Two enabled ports, with Dover's position first, each checked to 1e-4 degrees.
        assertArrayEquals(new float[] { 51.1144f, 1.3225f, 50.8839f, -1.3931f }, enabled, 1e-4f);
        assertEquals(0, Data.getBwLocationsInArea(49f, -5f, 52f, 3f).length);

        // A box past 180 degrees east holds Seattle and San Francisco at their own longitudes.
        float[] pacific = Data.getBwLocationsInArea(-40f, 150f, 50f, 250f);
        // The box reaches 250 degrees east, yet the West Coast ports come back near -122. That
        // shows longitudes are returned in the usual signed range.
        assertArrayEquals(new float[] { 37.8063f, -122.4659f, 47.6026f, -122.3393f,
                -33.8547f, 151.2258f }, pacific, 1e-4f);
    }

    @Test
    public void offersTidesOnlyForTheIssuedYears() {
        // Only a start inside the issued years is accepted: mid-December 2026 is, while the end of
        // 2025 and late 2030 are not.
        assertTrue(Data.isTideDataAvailable(t("2026-12-16T00:00:00Z"), 7));
        assertFalse(Data.isTideDataAvailable(t("2025-12-31T00:00:00Z"), 1));
        assertFalse(Data.isTideDataAvailable(t("2030-12-28T00:00:00Z"), 7));
    }

    @Test
    public void predictsDoversHighAndLowWaters() {
        long begin = t("2026-12-16T00:00:00Z");
        // One day at Dover starting at midnight UTC.
        TideData data = Data.getTideData("0089", begin, begin + 86400);
        assertEquals(60, data.sampleTime);
        // A sample every 60 s from begin through begin + 86400 inclusive gives 86400 / 60 + 1 =
        // 1441 levels.
        assertEquals(1441, data.numLevels);
        assertEquals(begin, data.startTimestamp);

        String[] times = { "2026-12-16T03:21:01Z", "2026-12-16T10:30:43Z",
                "2026-12-16T15:50:45Z", "2026-12-16T22:50:43Z" };
        float[] levels = { 5.76f, 1.77f, 5.52f, 1.99f };
        assertEquals(4, data.numEvents);
        for (int i = 0; i < 4; i++) {
            TideEvent event = data.events[i];
            assertEquals(i % 2 == 0 ? "High Tide" : "Low Tide", event.type);
            // Event times may differ from the reference by up to 300 s, and levels by up to 0.05.
            assertEquals(t(times[i]), event.timestamp, 300);
            assertEquals(levels[i], event.level, 0.05f);
        }
        // The levels meet the events.
        assertEquals(5.76f, data.levels[(int) ((t(times[0]) - begin) / 60)], 0.05f);

        // Calais, the closest port found above, is website-only and gets null just like an unknown
        // id.
        assertNull(Data.getTideData("1780", begin, begin + 86400));
        assertNull(Data.getTideData("9999", begin, begin + 86400));
    }

    @Test
    public void computesSunAndMoon() {
        // Rise and set come back as epoch seconds for the given latitude, longitude and calendar
        // date (here Dover), checked to two minutes.
        long[] sun = Data.calcSun(51.1144f, 1.3225f, 2026, 12, 16);
        assertEquals(t("2026-12-16T07:52:40Z"), sun[0], 120);
        assertEquals(t("2026-12-16T15:47:51Z"), sun[1], 120);
        long[] moon = Data.calcMoon(51.1144f, 1.3225f, 2026, 12, 16);
        assertEquals(t("2026-12-16T11:37:52Z"), moon[0], 300);
        assertEquals(t("2026-12-16T23:34:17Z"), moon[1], 300);

        // Seattle's local day, from 08:09 UTC, has no moonset; Svalbard has polar night.
        moon = Data.calcMoon(47.6026f, -122.3393f, 2026, 12, 16);
        // Seattle's moonrise still falls within its local day.
        assertEquals(t("2026-12-16T19:55:33Z"), moon[0], 300);
        // 0 marks an event that does not happen on that date.
        assertEquals(0, moon[1]);
        // Polar night: both sunrise and sunset are 0.
        assertArrayEquals(new long[] { 0, 0 }, Data.calcSun(78.2232f, 15.6267f, 2026, 12, 16));
    }

    @Test
    public void givesTheMoonPhaseInMoonViewsConvention() {
        String[] quarters = { "2026-12-09T00:52:31Z", "2026-12-17T05:43:14Z",
                "2026-12-24T01:28:45Z", "2026-12-30T19:00:07Z" };
        float[] phases = { 0.5f, 0.75f, 0f, 0.25f };
        for (int i = 0; i < 4; i++) {
            // The reference instants are the month's four quarter moons. Their expected phases run
            // 0.5, 0.75, 0, 0.25.
            float phase = Data.calcMoonPhase(t(quarters[i]));
            // Full moon lies at 0, which is 1 too.
            float off = Math.abs(phase - phases[i]);
            // Distance is measured around the circle. A phase of 0.995 against 0 gives off = 0.995
            // and min(0.995, 0.005) = 0.005, which is within 0.01.
            assertEquals(0, Math.min(off, 1 - off), 0.01f);
        }
    }
}
