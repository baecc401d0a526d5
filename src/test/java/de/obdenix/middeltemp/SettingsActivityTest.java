/*
 * Covers the settings screen and the location list. The tests load locations from the server,
 * choose a location and units and see them used and restored, clear app data, and check the info
 * screen's navigation and that it is released after closing. They also check LocationStore's
 * fallback to its default. AppData is shared by the whole process, so tests clear or set its
 * fields before relying on them.
 */
package de.obdenix.middeltemp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import de.obdenix.middeltemp.units.PressureUnit;
import de.obdenix.middeltemp.units.TempUnit;
import de.obdenix.middeltemp.update.AppData;
import de.obdenix.middeltemp.update.LocationStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends ServerTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void menuLoadsTheLocationsAndAChoiceIsStoredAndUsed() throws Exception {
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> text(main.get(), R.id.temp_text).length() > 0);
        // Emptying the list first makes the wait for two entries prove that a fresh load happened.
        AppData.getLocationStore().getLocations().clear();
        ((Toolbar) main.get().findViewById(R.id.toolbar)).showOverflowMenu();
        // Opening the overflow menu has to trigger the location load, and the server offers two
        // locations.
        waitFor(() -> AppData.getLocationStore().getLocations().size() == 2);

        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        final Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The settings screen is built from the intent the menu started.
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        final Spinner locations = settings.findViewById(R.id.locations_spinner);
        final Spinner tempUnits = settings.findViewById(R.id.tempunits_spinner);
        final Spinner pressureUnits = settings.findViewById(R.id.pressureunits_spinner);
        assertEquals(2, locations.getCount());
        assertEquals("Solingen", locations.getSelectedItem());
        assertEquals("Grad Celsius", tempUnits.getSelectedItem());
        assertEquals("Hektopascal / mbar", pressureUnits.getSelectedItem());
        assertEquals("Version 2.2.10", text(settings, R.id.versiontext));
        assertTrue(text(settings, R.id.copyright).contains("" + Calendar.getInstance().get(Calendar.YEAR)));

        // Each selection is applied to AppData right away, which the waits confirm.
        locations.setSelection(1);
        waitFor(() -> AppData.getLocation().getId().equals("w_elberfeld"));
        tempUnits.setSelection(1);
        waitFor(() -> AppData.getTempUnit() == TempUnit.FAHRENHEIT);
        pressureUnits.setSelection(1);
        waitFor(() -> AppData.getPressureUnit() == PressureUnit.PASCAL);

        // Restarting the main screen makes it fetch again for the newly chosen location and units.
        main.pause().stop().restart().resume();
        waitFor(() -> text(main.get(), R.id.temp_text).equals("33,4°F"));
        // Pascal shows the whole number, so 101100 Pa equals 1011,0 hPa.
        assertEquals("101100 Pa", text(main.get(), R.id.press_text));
        assertTrue(text(main.get(), R.id.ort_text).endsWith("in Wuppertal, Elberfeld (160 m ü. NN)"));

        // A new process restores the choices from UserSettings.
        AppData.getLocationStore().getLocations().clear();
        // Resetting the in-memory state mimics a fresh process. With the list emptied, init can
        // only find Wuppertal through the list it restores from the stored locations preference.
        AppData.setLocation(AppData.getLocationStore().getDefaultLocation());
        AppData.setTempUnit(TempUnit.CELSIUS);
        AppData.setPressureUnit(PressureUnit.HEKTOPASCAL);
        AppData.init(app);
        assertEquals("Wuppertal", AppData.getLocation().getName());
        assertEquals(TempUnit.FAHRENHEIT, AppData.getTempUnit());
        assertEquals(PressureUnit.PASCAL, AppData.getPressureUnit());
    }

    @Test
    public void clearDataEmptiesUserSettingsAndTheNextStartShowsDefaults() throws Exception {
        // One started screen fetches a reading so that UserSettings holds data to clear.
        waitFor(() -> text(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.temp_text).length() > 0);
        AppData.setTempUnit(TempUnit.KELVIN);
        AppData.onSettingsChanged();
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The cache button must empty UserSettings entirely and confirm with a toast.
        settings.findViewById(R.id.cache).performClick();
        assertTrue(app.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals("App-Daten gelöscht.", ShadowToast.getTextOfLatestToast());

        // Offline, the next screen cannot fetch, so the empty text shows that no stored reading
        // survived.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("", text(next, R.id.temp_text));
        // The Kelvin choice is gone, so the unit is back at its default.
        assertEquals(TempUnit.CELSIUS, AppData.getTempUnit());
    }

    @Test
    public void infoButtonOpensTheInfoScreenWithAnUpArrow() throws InterruptedException {
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.info_button).performClick();
        final Intent intent = shadowOf(settings).getNextStartedActivity();
        final InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        // DISPLAY_HOME_AS_UP is a bit flag, so it is tested with a mask.
        assertTrue((info.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(SettingsActivity.class.getName(),
                info.getSupportParentActivityIntent().getComponent().getClassName());
        // The info text is the second child of the toolbar's parent layout.
        final TextView text = (TextView) ((ViewGroup) info.findViewById(R.id.toolbar).getParent()).getChildAt(1);
        assertEquals(info.getString(R.string.info_text), text.getText().toString());
        // A closed info screen must be collectable, so nothing may still hold it after destroy.
        assertTrue(collectedAfterClosing(intent));
    }

    // Opens and closes an info screen, then runs the garbage collector until it is gone.
    private static boolean collectedAfterClosing(Intent intent) throws InterruptedException {
        final WeakReference<InfoActivity> closed = new WeakReference<>(
                Robolectric.buildActivity(InfoActivity.class, intent).setup().pause().stop().destroy().get());
        // Up to 50 collections about 20 ms apart, roughly one second, since a single System.gc
        // call need not free it.
        for (int i = 0; i < 50 && closed.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        return closed.get() == null;
    }

    @Test
    public void locationStoreFallsBackToTheDefault() throws Exception {
        final LocationStore store = AppData.getLocationStore();
        // height_nn feeds altitude, as the 165 below shows.
        store.loadLocations(new JSONArray("[{\"id\":\"a\",\"stadt\":\"Haan\",\"strasse\":\"Markt\","
                + "\"height_g\":5,\"height_nn\":165,\"lat\":51.19,\"lng\":7.01}]"));
        assertEquals(165, store.findLocation("a").getAltitude());
        // An unknown id falls back to the default location instead of failing.
        assertEquals(store.getDefaultLocation(), store.findLocation("unknown"));

        store.loadLocations(new JSONArray());
        // An empty array leaves only the default's name.
        assertArrayEquals(new String[] {"Solingen"}, store.getLocationNames());

        try {
            // An entry with only an id lacks the other fields, so loading throws JSONException.
            store.loadLocations(new JSONArray("[{\"id\":\"b\"}]"));
            fail();
        } catch (JSONException expected) {
            // A malformed list leaves the app working with the default location.
        }
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Solingen", ((Spinner) settings.findViewById(R.id.locations_spinner)).getSelectedItem());
    }
}
