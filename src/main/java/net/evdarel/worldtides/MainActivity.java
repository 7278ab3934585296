package net.evdarel.worldtides;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Main activity.
 *
 */
public class MainActivity extends AppCompatActivity {

    private DrawerLayout _drawerLayout;

    static {
        System.loadLibrary("tide-lib");
    }

    /**
     * Get activity from context.
     *
     * @param context   Application context.
     * @return the activity, null if not there.
     */
    public static Activity activity(Context context) {
        while (context instanceof ContextWrapper) {
            // Found?
            if (context instanceof Activity) {
                return (Activity)context;
            }
            // Next.
            context = ((ContextWrapper)context).getBaseContext();
        }
        // Return null, not found.
        return null;
    }

    /**
     * On resume activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On configuration has changed.
     *
     * @param newConfig     New configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reload the graph screen if it is showing.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f instanceof GraphFragment) {
                loadView(R.id.nav_graph);
            }
        }
    }

    /**
     * On Create.
     *
     * @param savedInstanceState    Restore state information.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // For density dependent graphical adjustments.
        Data.instance().screenDensity = getResources().getDisplayMetrics().density;

        // Load user preferences manager.
        Data.instance().preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Relax strict mode so that network requests made on the main thread are allowed.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        ArrayList<String> favorites = Data.instance().getFavorites();
        Data.instance().portId = "0089"; // Default.
        // If favorites then restore from favorites.
        if (favorites.size() > 0) {
            String portId = favorites.get(0);
            PortInfo portInfo = Data.getPortInfo(portId);
            if (portInfo != null) {
                Data.instance().portId = portId;
            }
        }

        SharedPreferences sharedPref = Data.instance().preferences;
        SharedPreferences.Editor editor = sharedPref.edit();
        String hour24 = sharedPref.getString("Hour24", null);
        if (hour24 == null) {
            editor.putString("Hour24", "Off");
            editor.apply();
        }
        String units = sharedPref.getString("Units", null);
        if (units == null) {
            editor.putString("Units", "Meters");
            editor.apply();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable drawable = getResources().getDrawable(R.drawable.ic_menu);
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(drawable);
        }

        // Load tide graph.
        loadTideGraph();

        // Setup drawer views.
        _drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        // Setup drawer view when a navigation item is selected.
        navigationView.setNavigationItemSelectedListener(
            new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {
                    // Close drawer.
                    _drawerLayout.closeDrawers();

                    // Load view.
                    loadView(menuItem.getItemId());
                    return true;
                }
            });
    }

    /**
     * Handle options menu item selection.
     *
     * @param item  Menu item selected.
     * @return true if handled, false if not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                _drawerLayout.openDrawer(GravityCompat.START);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Load specified view,
     *
     * @param viewId    View id.
     */
    public void loadView(int viewId) {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        MenuItem menu = navigationView.getMenu().findItem(viewId);
        menu.setChecked(true);

        MyFragment fragment = null;
        switch (viewId) {
            case R.id.nav_favorites:
                fragment = FavoritesFragment.newInstance(this);
                break;
            case R.id.nav_graph:
                fragment = GraphFragment.newInstance(this);
                break;
            case R.id.nav_map:
                fragment = MapFragment.newInstance(this);
                break;
            case R.id.nav_details:
                fragment = DetailsFragment.newInstance(this);
                break;
            case R.id.nav_prefs:
                fragment = PrefsFragment.newInstance(this);
                break;
            case R.id.nav_help:
                fragment = HelpFragment.newInstance();
                break;
        }
        getSupportFragmentManager().beginTransaction().replace(
                R.id.content_frame, fragment).commit();
    }

    /**
     * Load the tide graph.
     */
    public void loadTideGraph() {
        loadView(R.id.nav_graph);
        Data.calculateTide();
    }
}
