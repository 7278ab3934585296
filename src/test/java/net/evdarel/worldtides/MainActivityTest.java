/*
 * Checks navigation in MainActivity. The app opens on Dover's graph by default, or on the first
 * stored favorite. The home button opens the drawer. Each drawer item puts its fragment in the
 * content frame and checks its own menu entry. A rotation replaces the graph fragment within the
 * same activity.
 */
package net.evdarel.worldtides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Launch and navigate.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void opensOnDoverAndLoadsEachDrawerItem() {
        launch();
        assertTrue(screen() instanceof GraphFragment);
        assertEquals("Dover", text(R.id.station));

        // The toolbar's home item opens the drawer. draw runs frames so the slide-in can finish.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        draw();
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout))
                .isDrawerOpen(GravityCompat.START));

        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        int[] items = { R.id.nav_favorites, R.id.nav_map, R.id.nav_details, R.id.nav_prefs,
                R.id.nav_help, R.id.nav_graph };
        Class<?>[] screens = { FavoritesFragment.class, MapFragment.class, DetailsFragment.class,
                PrefsFragment.class, HelpFragment.class, GraphFragment.class };
        for (int i = 0; i < items.length; i++) {
            // Each item is triggered as a tap would trigger it, then the looper is drained so the
            // fragment transaction commits.
            menu.performIdentifierAction(items[i], 0);
            idle();
            // The check compares exact classes, so a subclass of the expected fragment would fail
            // it.
            assertEquals(screens[i], screen().getClass());
            assertTrue(menu.findItem(items[i]).isChecked());
        }

        // A rotation reloads the graph in the same activity.
        Fragment graph = screen();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric keeps the activity only when it handles the change itself. assertSame checks
        // that case, and assertNotSame confirms the graph fragment was still rebuilt.
        controller.configurationChange(landscape);
        idle();
        assertSame(activity, controller.get());
        assertNotSame(graph, screen());
        assertTrue(screen() instanceof GraphFragment);
    }

    @Test
    public void opensOnTheFirstFavorite() {
        // Committed before launch. The first id, 60370, decides the opening port.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("Favorites", "60370,0089").commit();
        launch();
        assertEquals("Sydney (Fort Denison)", text(R.id.station));
    }
}
