/*
 * Checks that the preferences screen shows meters and a 12-hour clock by default, stores "Feet"
 * and "On" under the "Units" and "Hour24" keys when those buttons are clicked, shows them again
 * once the view is reloaded, and stores "Off" after a second clock click.
 */
package net.evdarel.worldtides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Preferences.
@RunWith(RobolectricTestRunner.class)
public class PrefsFragmentTest extends AppTest {

    /**
     * The cast lets one check read any checkable button by id.
     */
    boolean checked(int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void storesAndShowsUnitsAndClock() {
        launch();
        activity.loadView(R.id.nav_prefs);
        idle();
        assertTrue(checked(R.id.metersButton));
        assertFalse(checked(R.id.feetButton));
        assertFalse(checked(R.id.hour24Button));

        activity.findViewById(R.id.feetButton).performClick();
        activity.findViewById(R.id.hour24Button).performClick();
        assertEquals("Feet", Data.instance().preferences.getString("Units", ""));
        assertEquals("On", Data.instance().preferences.getString("Hour24", ""));

        // Reloading the view makes the later checks read the stored preferences, not the state
        // left on the clicked buttons.
        activity.loadView(R.id.nav_prefs);
        idle();
        assertFalse(checked(R.id.metersButton));
        assertTrue(checked(R.id.feetButton));
        assertTrue(checked(R.id.hour24Button));

        activity.findViewById(R.id.hour24Button).performClick();
        assertEquals("Off", Data.instance().preferences.getString("Hour24", ""));
    }
}
