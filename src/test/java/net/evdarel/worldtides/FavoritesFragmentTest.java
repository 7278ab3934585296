/*
 * Drives the favorites list. A comma-separated Favorites preference is written before launch, the
 * list is drawn, and rows are tapped or ticked. Ids that name no port get no row but stay in the
 * stored list after a delete.
 */
package net.evdarel.worldtides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Favorites.
@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest extends AppTest {

    /**
     * The preference is committed before launch so that startup reads it. draw lays the list out
     * so its row views exist.
     */
    ListView openFavorites(String favorites) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("Favorites", favorites).commit();
        launch();
        activity.loadView(R.id.nav_favorites);
        draw();
        return activity.findViewById(R.id.list);
    }

    // The row view of a list position, scrolled onto the screen.
    View row(ListView list, int position) {
        // setSelection scrolls the position into view. The list keeps views only for visible rows,
        // so the child index is counted from the first visible position.
        list.setSelection(position);
        draw();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void tapShowsThePortsGraph() {
        // 9999 is no port, so it has no row.
        ListView list = openFavorites("9999,60370,0089");
        // Three ids, one of them unknown, give two rows. Row 1 is 0089.
        assertEquals(2, list.getCount());
        row(list, 1).performClick();
        idle();
        assertTrue(screen() instanceof GraphFragment);
        assertEquals("Dover", text(R.id.station));
    }

    @Test
    public void deletesTheTickedPortsOfAListLongerThanTheScreen() {
        String[] ids = { "9999", "0089", "0065", "0503", "0087", "0032", "1780", "8518750",
                "9414290", "9447130", "60370", "822" };
        ListView list = openFavorites(String.join(",", ids));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Fewer children than the 11 valid rows means the list runs past the screen, so reaching
        // row 10 needs a scroll.
        assertTrue(list.getChildCount() < ids.length - 1);
        // The delete action appears only while some row is ticked.
        assertNull(toolbar.getMenu().findItem(R.id.action_delete));

        row(list, 1).findViewById(R.id.checkbox).performClick();
        // With 9999 skipped, rows 1 and 10 hold 0065 and 822, the two ids missing from the
        // expected list below.
        row(list, 10).findViewById(R.id.checkbox).performClick();
        draw();
        assertNotNull(toolbar.getMenu().findItem(R.id.action_delete));

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        idle();
        assertEquals(Arrays.asList("9999", "0089", "0503", "0087", "0032", "1780", "8518750",
                "9414290", "9447130", "60370"), Data.instance().getFavorites());
        // 11 rows minus the 2 deleted leaves 9.
        assertEquals(9, ((ListView) activity.findViewById(R.id.list)).getCount());
    }
}
