/*
 * Shows a horizontally scrollable tide graph for the current port, with a lens marker, level,
 * date, clock and moon phase matching the time under the centre of the screen. onCreateView wires
 * the scroll view, clock, and two buttons, then posts a runnable that sets the graph margins once
 * the view has a width and calls refresh. refresh chooses the expired, no-data or graph layout,
 * draws a new Plot bitmap, and resetTime scrolls to the port's current time of day. Scroll changes
 * go through setNeedsUpdate, which throttles updates with a timer thread sharing _needsUpdate,
 * updateTimer and idleUpdateTimerCount under the fragment's lock. Each update is handed to the UI
 * thread, where update converts the scroll offset through the Plot into the displayed values.
 */
package net.evdarel.worldtides;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Graph Fragment.
 *
 */
public class GraphFragment extends MyFragment {

    /**
     * Activity given to newInstance; used for runOnUiThread and resources, and refresh does
     * nothing while it is null.
     */
    private MainActivity _mainActivity;
    /**
     * Last horizontal scroll position in pixels; update turns it into seconds through the current
     * Plot.
     */
    private float _scrollOffset;
    /**
     * Seconds of day last scrolled to by resetTime; update snaps the shown offset to it when
     * within one pixel, so scroll rounding does not show a time a few seconds off.
     */
    private int resetTime;

    // Plot.
    private Plot _plot = null;

    /**
     * On create new instance.
     *
     * @param mainActivity  The main activity.
     * @return a new GraphFragment.
     */
    public static GraphFragment newInstance(MainActivity mainActivity) {
        GraphFragment fragment = new GraphFragment();
        fragment._mainActivity = mainActivity;
        return fragment;
    }

    /**
     * On Create.
     *
     * @param savedInstanceState    State info.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * On create view.
     *
     * @param inflater              Inflater.
     * @param container             Container.
     * @param savedInstanceState    State info.
     * @return the view.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the view.
        final View view = inflater.inflate(R.layout.fragment_graph, container, false);

        // Screen density converts the Plot margin constants to pixels.
        final float scale = Data.instance().screenDensity;
        // Posting defers the work until after layout, so view.getWidth() is the real width rather
        // than 0.
        view.post(new Runnable() {
            @Override
            public void run() {
                // Adjust margins of graph view to be half the scroll view. This will enable
                // the scroll extents to allow going from end to end.
                ImageView graphView = (ImageView) view.findViewById(R.id.graph_view);
                // Each side gets half the view width, less the plot's own margin. With a
                // 1080-pixel view, halfWidth is 540, so scroll 0 puts the plot's first time at the
                // screen centre and full scroll puts its last time there.
                int halfWidth = view.getWidth()/2;
                setMargins(graphView, halfWidth - (int)(Plot.LEFT_MARGIN*scale), 0,
                        halfWidth - (int)(Plot.RIGHT_MARGIN*scale), 0);

                // The graph view now has a measured size for Plot.draw to use.
                refresh();
            }
        });

        MyHorizontalScrollView scrollview =
                (MyHorizontalScrollView) view.findViewById(R.id.graph_scrollview);
        scrollview.setOnScrollChangedListener(
            new MyHorizontalScrollView.OnScrollChangedListener() {
                @Override
                public void onScrollChanged(int l, int t, int oldl, int oldt) {
                    // l is the new horizontal scroll position in pixels.
                    _scrollOffset = l;
                    // Routed through the throttle rather than calling update, so rapid scroll
                    // events are coalesced.
                    setNeedsUpdate();
                }
            });

        ClockView clockView = (ClockView)view.findViewById(R.id.clock);
        clockView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the clock scrolls back to the port's current time.
                resetTime();
            }
        });

        Button websiteOnlyButton = (Button) view.findViewById(R.id.website_only_button);
        websiteOnlyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getRawOffset excludes daylight saving and is in milliseconds; for UTC+1 it gives
                // 3600000 / 60000 = 60.
                int timezoneOffsetInMinutes =
                    TimeZone.getTimeZone(Data.instance().portInfo.timezone).getRawOffset()/60000;
                // The service reply is read as JSON and its "url" field is opened; the width sent
                // is the fragment view's pixel width.
                String url = String.format(
                    "http://service.example/webservice/ukho_link.php?port=%s&offset=%d&width=%d",
                    Data.instance().portId.toUpperCase(), timezoneOffsetInMinutes, view.getWidth());

                BufferedReader reader;
                try {
                    StringBuilder builder = new StringBuilder();
                    URL linkUrl = new URL(url);
                    // This read runs on the UI thread and relies on the permissive StrictMode
                    // policy set in MainActivity.onCreate.
                    reader = new BufferedReader(new InputStreamReader(linkUrl.openStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();
                    String actualUrl = new JSONObject(builder.toString()).getString("url");
                    Uri actualUri = Uri.parse(actualUrl);
                    String scheme = actualUri.getScheme();
                    // Only http and https URLs are opened; any other scheme is ignored without a
                    // message.
                    if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                        Intent launchBrowserIntent = new Intent(Intent.ACTION_VIEW, actualUri);
                        launchBrowserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        startActivity(launchBrowserIntent);
                    }
                } catch (MalformedURLException e) {
                    // Failures are only printed, so the button then does nothing visible.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        Button expiredButton = (Button) view.findViewById(R.id.expired_button);
        expiredButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the upgrade page offered in the expired layout.
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.vendor.example/upgradeandroid"));
                startActivity(i);
            }
        });

        return view;
    }

    /**
     * Set under the lock when an update is requested while the timer runs; the next tick clears it
     * and updates.
     */
    boolean _needsUpdate = false;
    /**
     * Non-null while throttling is active; the timer task nulls it when it stops itself.
     */
    private Timer updateTimer;
    /**
     * Counts ticks with nothing to do; it is reset only when the timer is cancelled.
     */
    private int idleUpdateTimerCount;

    /**
     * Called when the view needs to be updated. We don't want to be updating too frequently
     * so we set a limit. The timer thread shares these fields, so both sides lock the fragment.
     */
    public synchronized void setNeedsUpdate() {
        if (updateTimer != null) {
            // Set that when the timer runs an update is needed. Only the last needs update is
            // actually performed.
            _needsUpdate = true;
        } else {
            // The first request updates at once, then the timer handles later ones.
            updateOnMainThread();
            updateTimer = new Timer();
            // Runs with no delay and a period of 1000/60 = 16 ms by integer division, so at most
            // one update per tick.
            updateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (GraphFragment.this) {
                        if (_needsUpdate) {
                            _needsUpdate = false;
                            updateOnMainThread();
                        } else {
                            // After 100 idle ticks, about 1.6 s at 16 ms, the timer stops; the
                            // next setNeedsUpdate starts a new one.
                            idleUpdateTimerCount++;
                            if (idleUpdateTimerCount > 100) {
                                updateTimer.cancel();
                                updateTimer = null;
                                idleUpdateTimerCount = 0;
                            }
                        }
                    }
                }
            }, 0, 1000/60);
        }
    }

    /**
     * On main thread, update the display. Some of the code must be run on the main thread.
     */
    public void updateOnMainThread() {
        // Timer ticks run on a background thread, and views may only be touched on the UI thread.
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    /**
     * Update graph view elements to reflect current state.
     */
    public void update()
    {
        // The view is null when the fragment has no view, which can happen when a posted update
        // arrives late.
        final View view = getView();
        if (view == null) {
            return;
        }

        final ImageView lensView = (ImageView)view.findViewById(R.id.lens);
        TextView level = (TextView)view.findViewById(R.id.level);
        TextView date = (TextView)view.findViewById(R.id.date);
        ClockView clockView = (ClockView)view.findViewById(R.id.clock);
        MoonView moonView = (MoonView)view.findViewById(R.id.moon);

        SharedPreferences preferences = Data.instance().preferences;
        // Preferences default to "", so any value but "Feet" means metres, and any Hour24 value
        // but "On" means 12-hour time.
        boolean units_feet = preferences.getString("Units", "").equals("Feet");
        boolean hour12 = !preferences.getString("Hour24", "").equals("On");

        float offsetInSeconds = 0.0f;
        if (_plot != null) {
            // Maps scroll pixels to seconds from the graph start.
            offsetInSeconds = _plot.getSecondsOffset(_scrollOffset);
            float secondsPerPixel = _plot.getSecondsOffset(1.0f);
            // One pixel's worth of seconds is the snap tolerance. If that is 120 s, an offset of
            // 36050 against a resetTime of 36000 differs by 50 and snaps to 36000.
            if (Math.abs(offsetInSeconds - resetTime) < secondsPerPixel) {
                offsetInSeconds = resetTime;
            }
        }

        // Calculate current time in ports timezone.
        TimeZone timeZone = TimeZone.getTimeZone(Data.instance().portInfo.timezone);
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeZone(timeZone);

        // Add the offset in days, hours, minutes, seconds.
        int days = ((int)offsetInSeconds)/(24*60*60);
        // Splits the offset; for example 90061 s becomes 1 day, 1 h, 1 min, 1 s.
        int hours = ((int)offsetInSeconds - days * (24*60*60))/(60*60);
        int minutes = ((int)offsetInSeconds - days*(24*60*60) - hours*(60*60))/60;
        int seconds = ((int)offsetInSeconds - days*(24*60*60) - hours*(60*60) - minutes*60);

        // The time of day is set, not added, so the start timestamp's own time of day is dropped
        // and the offset counts from that date's local midnight, matching resetTime's seconds of
        // day.
        gc.setTimeInMillis(Data.instance().tideData.startTimestamp*1000L);
        gc.add(Calendar.DATE, days);
        gc.set(Calendar.HOUR_OF_DAY, hours);
        gc.set(Calendar.MINUTE, minutes);
        gc.set(Calendar.SECOND, seconds);

        // t is Unix seconds for the shown moment.
        long t = gc.getTimeInMillis()/1000; // Convert to seconds from millis.

        if (Data.instance().tideData.numLevels == 0) {
            level.setText("");
        } else {
            // Find level index into sample data.
            int index = (int) ((t - Data.instance().tideData.startTimestamp) / Data.instance().tideData.sampleTime);
            // Clamp within bounds.
            index = Math.max(0, index);
            // The index is whole samples since the start, for example 10800 s / 600 s = 18;
            // clamping shows the first or last level when scrolled past the data.
            index = Math.min(index, Data.instance().tideData.numLevels - 1);

            float l = Data.instance().tideData.levels[index];
            if (units_feet) {
                // Levels are held in metres and converted only for display.
                l *= Utils.METERS_TO_FEET;
            }
            String labelText;
            if (units_feet) {
                labelText = String.format("%.1f'", l);
            } else {
                labelText = String.format("%.1fm", l);
            }
            level.setText(labelText);

            // Move lens icon to current level.
            lensView.setX(view.getWidth() / 2 - lensView.getWidth() / 2);
            if (_plot != null) {
                // The Plot maps the level (in display units) to a y pixel, and the lens is centred
                // on it.
                lensView.setY(_plot.getY(l) - lensView.getHeight() / 2);
            }
        }

        Locale locale = Locale.getDefault();
        // Update Date string.
        SimpleDateFormat sdf;
        if (hour12) {
            sdf = new SimpleDateFormat("EEEE\nMMM dd yyyy\nh:mm a\nz", locale);
        } else {
            sdf = new SimpleDateFormat("EEEE\nMMM dd yyyy\nHH:mm\nz", locale);
        }
        // Formats in the port's zone, not the device's.
        sdf.setTimeZone(timeZone);
        date.setText(sdf.format(gc.getTime()));

        // The clock takes the offset seconds rather than the calendar time.
        clockView.setTime(offsetInSeconds);
        clockView.invalidate();

        // Moon phase is computed from the Unix seconds of the shown moment.
        moonView.phase = Data.calcMoonPhase(t);
        moonView.invalidate();
    }

    /**
     * Refresh graph.
     */
    public void refresh() {

        final View view = getView();
        if (view == null || _mainActivity == null) {
            return;
        }

        MyHorizontalScrollView scrollView = (MyHorizontalScrollView)
            view.findViewById(R.id.graph_scrollview);
        ImageView lensView = (ImageView) view.findViewById(R.id.lens);
        View websiteOnlyLayout = view.findViewById(R.id.website_only);
        View expiredLayout = view.findViewById(R.id.expired);

        // Expired?
        if (Data.instance().tideData.expired) {
            // INVISIBLE rather than GONE keeps each layout's space, so switching states does not
            // reflow the screen.
            scrollView.setVisibility(View.INVISIBLE);
            lensView.setVisibility(View.INVISIBLE);
            expiredLayout.setVisibility(View.VISIBLE);
            websiteOnlyLayout.setVisibility(View.INVISIBLE);
        } else
        // Don't have any level data?
        if (Data.instance().tideData.numLevels == 0) {
            scrollView.setVisibility(View.INVISIBLE);
            lensView.setVisibility(View.INVISIBLE);
            expiredLayout.setVisibility(View.INVISIBLE);
            websiteOnlyLayout.setVisibility(View.VISIBLE);
        } else {
            scrollView.setVisibility(View.VISIBLE);
            lensView.setVisibility(View.VISIBLE);
            expiredLayout.setVisibility(View.INVISIBLE);
            websiteOnlyLayout.setVisibility(View.INVISIBLE);

            // Draw the graph.
            ImageView graphView = (ImageView) view.findViewById(R.id.graph_view);

            // A new Plot each refresh keeps the pixel-to-time mapping in step with the current
            // data and graph size.
            _plot = new Plot();

            SharedPreferences preferences = Data.instance().preferences;
            boolean units_feet = preferences.getString("Units", "").equals("Feet");
            boolean hour12 = !preferences.getString("Hour24", "").equals("On");

            Resources resources = _mainActivity.getResources();
            Bitmap bitmap = _plot.draw(resources, Data.instance().screenDensity,
                graphView.getWidth(), graphView.getHeight(), Data.instance().portInfo,
                Data.instance().tideData, units_feet, hour12);
            graphView.setImageBitmap(bitmap);
            // Must follow creating _plot, because resetTime returns early without one; each
            // refresh scrolls back to now.
            resetTime();
        }

        // Update station name display.
        TextView stationName = (TextView)getView().findViewById(R.id.station);
        // Set in all three states.
        stationName.setText(Data.instance().portInfo.name);

        // Update relevant text fields.
        update();
    }

    /**
     * Reset time to current time.
     */
    private void resetTime() {
        View view = getView();
        // Before the first successful refresh there is no Plot to map time to pixels.
        if (view == null || _plot == null) {
            return;
        }

        // Set the horizontal scroll position to the equivalent of the current seconds of the day.
        // Calculate current time for ports timezone.
        TimeZone timeZone = TimeZone.getTimeZone(Data.instance().portInfo.timezone);
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeZone(timeZone);

        // Seconds since local midnight in the port's zone; 10:30:15 gives 37815.
        int secondsOfDay = gc.get(Calendar.HOUR_OF_DAY) * 60*60 +
                gc.get(Calendar.MINUTE) * 60 +
                gc.get(Calendar.SECOND);

        MyHorizontalScrollView scrollView =
            (MyHorizontalScrollView) view.findViewById(R.id.graph_scrollview);
        // Because of the half-width margins, this scroll position places that time under the
        // centre lens.
        int x = (int)_plot.getXOffset(secondsOfDay);
        // Smooth scrolling fires scroll callbacks, which drive updates through setNeedsUpdate.
        scrollView.smoothScrollTo(x, 0);

        resetTime = secondsOfDay;
    }

    /**
     * Set margins of a view.
     *
     * @param view      The view.
     * @param left      Left margin.
     * @param top       Top margin.
     * @param right     Right margin.
     * @param bottom    Bottom margin.
     */
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        // Views without margin layout params are left unchanged.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layoutParams.setMargins(left, top, right, bottom);
            // Margins take effect only after a new layout pass.
            view.requestLayout();
        }
    }
}
