/*
 * Drives the map screen with real touch and toolbar events. Dragging brings a port to the centre
 * and selects it, and the view and add buttons act on the selection. The search dialog filters and
 * centres on enabled ports. The position button goes through the permission request and the
 * location services check. Selection is read from MapView.selectedPortId after a draw. Dots are
 * read as pixel colours at positions worked out from Dover at 128 pixels per degree. Position
 * comes from a shadowed last known GPS fix in Seattle, which leads to 9447130.
 */
package net.evdarel.worldtides;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

// The map, its search and my position.
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest extends AppTest {

    /**
     * Set by openMap and replaced each time the map is reopened.
     */
    MapView map;

    // Opens the map from the drawer.
    void openMap() {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_map, 0);
        idle();
        assertTrue(screen() instanceof MapFragment);
        map = (MapView) activity.findViewById(R.id.map);
    }

    // The port highlighted at the map's centre.
    String selected() {
        // draw advances any scroll or animation left after a drag before the selection is read.
        draw();
        return map.selectedPortId();
    }

    void tapToolbar(int id) {
        // performIdentifierAction returns false when no item has the id, so a missing toolbar
        // action fails here.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(id, 0));
        idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    // A finger drag across the map by (dx, dy) pixels, starting at its centre.
    void drag(float dx, float dy) {
        int[] at = new int[2];
        map.getLocationInWindow(at);
        // The map's centre in window coordinates, where every drag starts.
        float x = at[0] + map.getWidth() / 2f, y = at[1] + map.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down event, then four moves 20 ms apart, each a further quarter of (dx, dy), then an
        // up at 100 ms.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i,
                    MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP,
                x + dx, y + dy, 0));
    }

    // The colour at a port's dot, with the map dragged by (dx, dy) from Dover at zoom 128 (pixels
    // per degree).
    int dot(Bitmap screen, float lat, float lon, int dx, int dy) {
        int[] at = new int[2];
        map.getLocationInWindow(at);
        // East is +x and north is -y. Calais lies (1.8677 - 1.3225) × 128 ≈ 70 px right of Dover
        // and (50.9694 - 51.1144) × 128 ≈ -19, that is 19 px lower.
        return screen.getPixel(at[0] + map.getWidth() / 2 + dx + Math.round((lon - 1.3225f) * 128),
                at[1] + map.getHeight() / 2 + dy - Math.round((lat - 51.1144f) * 128));
    }

    @Test
    public void opensOnTheCurrentPortAndViewsTheDraggedToPort() {
        launch();
        openMap();
        assertEquals("0089", selected());
        // Website-only Calais is a yellow dot.
        assertEquals(Color.YELLOW, dot(draw(), 50.9694f, 1.8677f, 0, 0));

        // Dragging Sheerness to the centre selects it; Dover is a white dot now.
        drag(73, 43);
        // Moving the map by (73, 43) centres the point 73 / 128 ≈ 0.57° west and 43 / 128 ≈ 0.34°
        // north of Dover.
        assertEquals("0032", selected());
        // Dover's dot has moved with the drag, so dot gets the same (73, 43).
        assertEquals(Color.WHITE, dot(draw(), 51.1144f, 1.3225f, 73, 43));
        // The view button opens the graph for the selected port.
        click(R.id.view);
        assertTrue(screen() instanceof GraphFragment);
        assertEquals("Sheerness", text(R.id.station));
    }

    @Test
    public void addsTheSelectedPortToFavoritesOnce() {
        launch();
        openMap();
        drag(-70, -19);
        // (-70, -19) reverses Calais's offset from Dover worked out in dot, so Calais comes to the
        // centre.
        assertEquals("1780", selected());
        click(R.id.add_to_favorites);
        // Adding also switches to that port's graph.
        assertEquals(asList("1780"), Data.instance().getFavorites());
        assertTrue(screen() instanceof GraphFragment);
        assertEquals("Calais", text(R.id.station));

        // The map reopens on Calais; adding it again keeps one entry.
        openMap();
        assertEquals("1780", selected());
        click(R.id.add_to_favorites);
        // A second add keeps a single entry.
        assertEquals(asList("1780"), Data.instance().getFavorites());
    }

    /**
     * Returns the dialog of the fragment that the search action added under the tag
     * NoticeDialogFragment.
     */
    Dialog search() {
        tapToolbar(R.id.action_search);
        return ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("NoticeDialogFragment")).getDialog();
    }

    // Types the query and returns the listed port names.
    List<String> type(Dialog dialog, String query) {
        ((EditText) dialog.findViewById(R.id.name)).setText(query);
        // Draining the looper lets the list refilter after the text change. Only laid-out children
        // are read, not the whole adapter.
        idle();
        ListView list = dialog.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return names;
    }

    @Test
    public void searchListsEnabledPortsAndCentresOnTheTappedOne() {
        launch();
        openMap();
        Dialog dialog = search();
        assertTrue(dialog.isShowing());
        // Website-only Calais and Sheerness are left out.
        assertEquals(asList(), type(dialog, "ca"));
        assertEquals(asList("Dover", "Liverpool (Gladstone Dock)", "New York (The Battery)"),
                type(dialog, "er"));
        // The one-letter query e lists nothing although er does, so a single letter is not enough
        // to search.
        assertEquals(asList(), type(dialog, "e"));

        type(dialog, "er");
        ((ListView) dialog.findViewById(R.id.list)).getChildAt(1).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Row 1, Liverpool, is centred, which selects 0503.
        assertEquals("0503", selected());
    }

    @Test
    public void enterCentresOnTheFirstEnabledMatchAndCloseKeepsTheMap() {
        launch();
        openMap();
        Dialog dialog = search();
        // Website-only Newhaven comes first.
        assertEquals(asList("San Francisco (Golden Gate)", "Sydney (Fort Denison)"),
                type(dialog, "en"));
        ((EditText) dialog.findViewById(R.id.name)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertFalse(dialog.isShowing());
        // Done centres on the first listed match, San Francisco, 9414290.
        assertEquals("9414290", selected());

        dialog = search();
        type(dialog, "er");
        // Close dismisses the dialog without moving the map, so the selection holds.
        dialog.findViewById(R.id.close).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("9414290", selected());
    }

    @Test
    public void aSearchRestoredInARecreatedActivityClosesOnAPick() {
        launch();
        openMap();
        search();
        // recreate rebuilds the activity and the fragment manager restores the dialog. activity is
        // reassigned because later lookups and shadows must use the new instance.
        controller.recreate();
        activity = controller.get();
        idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("NoticeDialogFragment")).getDialog();
        type(dialog, "er");
        ((ListView) dialog.findViewById(R.id.list)).getChildAt(0).performClick();
        idle();
        // A pick in the restored dialog still dismisses it.
        assertFalse(dialog.isShowing());
    }

    // Location services with the GPS on or off; the last known position is in Seattle.
    void locationServices(boolean gps) {
        // Both providers are set on every call, with the network one always off, so any fix can
        // only come from GPS.
        ShadowLocationManager manager = shadowOf((LocationManager) activity.getSystemService(
                Context.LOCATION_SERVICE));
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        Location seattle = new Location(LocationManager.GPS_PROVIDER);
        seattle.setLatitude(47.61);
        seattle.setLongitude(-122.33);
        // The last known GPS fix that a location request hands on at once.
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, seattle);
    }

    // Answers the permission request as the system's dialog does: its result comes back to the
    // activity, which hands it to the fragment.
    void answer(int result) {
        // Only fine location is expected in the request.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { ACCESS_FINE_LOCATION }, request.requestedPermissions);
        if (result == PERMISSION_GRANTED) {
            // The permission is granted only for a granted answer, so the app's own permission
            // check agrees with the result.
            shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        }
        // Answers the request that was started for a result with RESULT_OK and extras pairing each
        // requested name with the chosen result.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                                request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                                new int[] { result }));
        idle();
    }

    void assertError(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The displayed message is compared with the string resource's text.
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void myPositionAsksForThePermission() {
        launch();
        openMap();
        locationServices(true);
        tapToolbar(R.id.action_gps);
        // A denial shows the error and leaves the map on Dover.
        answer(PERMISSION_DENIED);
        assertError(R.string.permission_denied);
        assertEquals("0089", selected());

        tapToolbar(R.id.action_gps);
        // A second tap raises a new request. Once it is granted, the Seattle fix centres the map
        // on 9447130.
        answer(PERMISSION_GRANTED);
        assertEquals("9447130", selected());
    }

    @Test
    public void myPositionNeedsLocationServices() {
        launch();
        openMap();
        // Granted up front, so no request is made and only the services check applies.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        locationServices(false);
        tapToolbar(R.id.action_gps);
        // With both providers off, the location services error shows and the map stays on Dover.
        assertError(R.string.location_services_not_enabled);
        assertEquals("0089", selected());

        locationServices(true);
        tapToolbar(R.id.action_gps);
        // With GPS back on, the same tap reaches the Seattle fix.
        assertEquals("9447130", selected());
    }
}
