/*
 * Exercises the main screen against the WeatherServer that ServerTest starts. Each test starts
 * MainActivity, waits for the first reading from the sample data, then posts further readings and
 * waits until the screen reflects them. The tests cover the shown values and trend arrows, the
 * archive, temperature and DWD warnings with their hourly notification limit, refresh by swipe and
 * menu, sockets across lifecycle changes, and an offline start. Moving the MiddelTemp_TempWarn and
 * MiddelTemp_DwdWarn timestamps in UserSettings one hour back simulates an hour passing.
 */
package de.obdenix.middeltemp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.obdenix.middeltemp.units.TempUnit;
import de.obdenix.middeltemp.update.AppData;

import org.java_websocket.WebSocket;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTest {

    /**
     * Left without its closing brace so a test can append more fields, such as INSTRUCTION, before
     * closing the object.
     */
    private static final String GLAETTE = "{\"HEADLINE\":\"Glätte\",\"DESCRIPTION\":\"Glatt.\","
            + "\"ONSET\":\"2026-12-17 06:00:00\",\"EXPIRES\":\"2026-12-17 11:30:00\","
            + "\"CONTACT\":\"DWD\",\"SENDERNAME\":\"Offenbach\"";

    private MainActivity start() throws InterruptedException {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty temperature text means no reading has arrived yet, so waiting for any text
        // waits for the first reading.
        waitFor(() -> text(activity, R.id.temp_text).length() > 0);
        return activity;
    }

    private void post(String reading) throws Exception {
        // The reading reaches the screen asynchronously, which is why callers wait for its effect
        // afterwards.
        server.addReading("sg_katternberg", new JSONObject(reading));
    }

    private static int icon(MainActivity activity) {
        // Gives the resource id the drawable was created from, so the result can be compared with
        // R.drawable constants.
        return shadowOf(((ImageView) activity.findViewById(R.id.temp_symbol)).getDrawable()).getCreatedFromResId();
    }

    private static Notification notification(int id) {
        final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the notification last posted under that id. In these tests id 1 is the
        // temperature warning and id 2 the DWD notice.
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void showsTheLiveReadingAndStoresItForTheNextStart() throws Exception {
        final MainActivity activity = start();
        // These values come from the first reading in stubs/sample.json.
        assertEquals("-1,5°C", text(activity, R.id.temp_text));
        assertEquals("93,4 %", text(activity, R.id.hum_text));
        assertEquals("1010,2 hPa", text(activity, R.id.press_text));
        assertEquals("Gemessen am 16.12.2026 07:00 in Solingen, Beispielstraße (200 m ü. NN)",
                text(activity, R.id.ort_text));
        // Trends: temp -4100 / 50 = -82 gives 172; hum 7200 / 50 = 144 is clamped to 90, giving 0.
        assertEquals(172f, activity.findViewById(R.id.trend_arrow_temp).getRotation(), 0.01);
        assertEquals(0f, activity.findViewById(R.id.trend_arrow_hum).getRotation(), 0.01);
        assertEquals(135f, activity.findViewById(R.id.trend_arrow_press).getRotation(), 0.01);

        // A reading with an unreadable date is dropped, and the last good one stays stored.
        post("{\"date\":\"2026-12-16 abends\",\"temp\":9000,\"hum\":40000,\"press\":985000}");
        // The reading is still shown even though its date cannot be parsed. Only storing it is
        // skipped.
        waitFor(() -> text(activity, R.id.temp_text).equals("9,0°C"));
        // With the server stopped, the next screen cannot fetch and must show the stored reading.
        server.stop();
        AppData.setTempUnit(TempUnit.FAHRENHEIT);
        AppData.onSettingsChanged();
        // Fahrenheit is now only in UserSettings, so the next screen must take the unit from
        // there. 29,3°F is the stored -1,5°C, since -1.5 × 9/5 + 32 = 29.3, which shows the 9,0°C
        // reading was not stored.
        AppData.setTempUnit(TempUnit.CELSIUS); // as in a new process
        final MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("29,3°F", text(next, R.id.temp_text));
        // Keeps stopServer from stopping the server a second time.
        server = null;
    }

    @Test
    public void showsTheArchiveDays() throws Exception {
        final LinearLayout archive = start().findViewById(R.id.archive_layout);
        // Rows 5 to 9 form the second day's block: the date, high, low, average and mean.
        assertEquals(10, archive.getChildCount());
        final String[] day = new String[5];
        for (int i = 0; i < 5; i++) day[i] = ((TextView) archive.getChildAt(5 + i)).getText().toString();
        assertEquals("15.12.2026", day[0]);
        assertEquals("Höchstwert: 4,8°C um 14:00 Uhr", day[1]);
        assertEquals("Tiefstwert: 1,2°C um 08:00 Uhr", day[2]);
        assertEquals("Durchschnitt: 2,9°C", day[3]);
        assertEquals("Mittelwert: 3,0°C", day[4]);
    }

    @Test
    public void temperatureWarningSetsTheIconOpensTheDialogAndNotifiesOnceAnHour() throws Exception {
        final MainActivity activity = start();
        // The sample's first reading carries a low-temperature warning.
        assertEquals(R.drawable.low_temp_symbol, icon(activity));
        activity.findViewById(R.id.temp_symbol).performClick();
        final ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Niedrige Temperatur", dialog.getTitle().toString());
        assertEquals("Die Temperatur liegt 80 % unter dem Grenzwert von 0,0°C. Es kann glatt werden.",
                dialog.getMessage().toString());
        assertEquals("Niedrige Temperatur", notification(1).extras.getString(Notification.EXTRA_TITLE));

        // Within the hour a new warning changes the icon but not the notification.
        post("{\"date\":\"2026-12-16 13:00:00\",\"temp\":36000,\"hum\":40000,\"press\":985000,"
                + "\"warn\":{\"id\":4,\"percent\":90,\"temp\":35000}}");
        waitFor(() -> icon(activity) == R.drawable.very_high_temp_symbol);
        // The MiddelTemp_TempWarn timestamp from the first notification is still under an hour
        // old, so only the icon follows the new warning.
        assertEquals("Niedrige Temperatur", notification(1).extras.getString(Notification.EXTRA_TITLE));

        // An hour later it notifies again.
        activity.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit()
                .putLong("MiddelTemp_TempWarn", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)).apply();
        // With the stored timestamp moved one hour back, this warning is allowed to notify again.
        post("{\"date\":\"2026-12-16 14:00:00\",\"temp\":30000,\"hum\":40000,\"press\":985000,"
                + "\"warn\":{\"id\":3,\"percent\":70,\"temp\":30000}}");
        waitFor(() -> icon(activity) == R.drawable.high_temp_symbol);
        assertEquals("Hohe Temperatur", notification(1).extras.getString(Notification.EXTRA_TITLE));

        // warn: null restores the plain icon, and a tap opens nothing.
        post("{\"date\":\"2026-12-16 15:00:00\",\"temp\":20000,\"hum\":40000,\"press\":985000}");
        waitFor(() -> icon(activity) == R.drawable.temp_symbol);
        // Clears the earlier dialog so the null below proves the tap opened none.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.temp_symbol).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void warnIdsOutsideOneToFourKeepThePlainIconAndTheBaseText() throws Exception {
        final MainActivity activity = start();
        // Id 7 matches no warning, so the icon stays plain and the title is empty. The message
        // keeps its trailing space with nothing after it, unlike the sentence id 1 adds.
        post("{\"date\":\"2026-12-16 13:00:00\",\"temp\":36000,\"hum\":40000,\"press\":985000,"
                + "\"warn\":{\"id\":7,\"percent\":50,\"temp\":35000}}");
        waitFor(() -> icon(activity) == R.drawable.temp_symbol);
        activity.findViewById(R.id.temp_symbol).performClick();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("", shadowOf(dialog).getTitle().toString());
        assertEquals("Die Temperatur liegt 50 % über dem Grenzwert von 35,0°C. ",
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void dwdWarningsShowTheButtonAndTheirScreen() throws Exception {
        final MainActivity activity = start();
        // Two warnings: the first GLAETTE is closed at once, and the second gets an INSTRUCTION
        // before its brace.
        post("{\"date\":\"2026-12-17 07:00:00\",\"temp\":-8000,\"hum\":90000,\"press\":990000,\"dwd\":["
                + GLAETTE + "}," + GLAETTE + ",\"INSTRUCTION\":\"Vorsicht.\"}]}");
        final TextView button = activity.findViewById(R.id.more_info_button);
        // The button count changes only once the posted reading is applied, so waiting for the
        // leading 2 waits for that reading.
        waitFor(() -> button.getText().toString().startsWith("2"));
        assertEquals("2 Warnung(en) des DWD", button.getText().toString());
        assertEquals("Für den Standort liegen 1 Warnung(en) vor.",
                notification(2).extras.getString(Notification.EXTRA_TEXT));
        // Trend rules: temp -6500 / 50 = -130 is clamped to -90, giving 180.
        assertEquals(180f, activity.findViewById(R.id.trend_arrow_temp).getRotation(), 0.01);

        button.performClick();
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        // The started intent is used to build the info screen, as the system would when launching
        // it.
        final DwdInfoActivity dwd = Robolectric.buildActivity(DwdInfoActivity.class, intent).setup().get();
        final LinearLayout rows = dwd.findViewById(R.id.dwd_info_layout);
        assertEquals(11, rows.getChildCount());
        assertEquals("Glätte", ((TextView) rows.getChildAt(0)).getText().toString());
        // Server timestamps are parsed with DateFormats.input and shown in DateFormats.output,
        // without seconds.
        assertEquals("Beginn: 17.12.2026 06:00", ((TextView) rows.getChildAt(2)).getText().toString());
        assertEquals("Ende: 17.12.2026 11:30", ((TextView) rows.getChildAt(3)).getText().toString());
        assertEquals("Quelle: DWD\nOffenbach", ((TextView) rows.getChildAt(4)).getText().toString());
        assertEquals("Vorsicht.", ((TextView) rows.getChildAt(9)).getText().toString());

        ((Toolbar) dwd.findViewById(R.id.toolbar)).getChildAt(1).performClick();
        // Both the toolbar's second child and the back key must start MainActivity, not merely
        // finish this screen.
        assertEquals(MainActivity.class.getName(),
                shadowOf(dwd).getNextStartedActivity().getComponent().getClassName());
        dwd.onBackPressed();
        assertEquals(MainActivity.class.getName(),
                shadowOf(dwd).getNextStartedActivity().getComponent().getClassName());

        // An hour later it opens the newest warnings.
        activity.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit()
                .putLong("MiddelTemp_DwdWarn", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)).apply();
        // Moving MiddelTemp_DwdWarn one hour back allows this reading to post a new DWD
        // notification.
        post("{\"date\":\"2026-12-17 07:30:00\",\"temp\":-8000,\"hum\":90000,\"press\":990000,\"dwd\":["
                + GLAETTE + ",\"INSTRUCTION\":\"Streuen.\"}]}");
        waitFor(() -> button.getText().toString().startsWith("1"));
        // The notification's content intent must carry the newest warnings in DWD_DATA, so tapping
        // it opens those rather than the earlier pair.
        assertTrue(shadowOf(notification(2).contentIntent).getSavedIntent().getStringExtra("DWD_DATA").contains("Streuen."));

        post("{\"date\":\"2026-12-17 08:00:00\",\"temp\":-8000,\"hum\":90000,\"press\":990000,\"dwd\":null}");
        // A null dwd list hides the button entirely.
        waitFor(() -> button.getVisibility() == View.GONE);
    }

    /**
     * Reads SwipeRefreshLayout's private mListener by reflection and calls onRefresh directly, the
     * callback a completed swipe triggers. If the support library renames the field, this throws
     * NoSuchFieldException.
     */
    private static void swipe(MainActivity activity) throws ReflectiveOperationException {
        final Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_refresh))).onRefresh();
    }

    @Test
    public void swipeAndMenuRefreshReconnect() throws Exception {
        final MainActivity activity = start();
        final TextView temp = activity.findViewById(R.id.temp_text);
        // Clearing the text first means the wait below passes only on a reading delivered after
        // the refresh.
        temp.setText("");
        swipe(activity);
        waitFor(() -> temp.length() > 0);
        temp.setText("");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        waitFor(() -> temp.length() > 0);
    }

    @Test
    public void restartReconnectsAClosedSocketAndANewScreenClosesTheOldOne() throws Exception {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final TextView temp = controller.get().findViewById(R.id.temp_text);
        waitFor(() -> temp.length() > 0);
        // Closing every connection from the server side and waiting for the client threads to end
        // leaves the screen with a dead socket.
        server.getConnections().forEach(WebSocket::close);
        waitForClosedClients();
        temp.setText("");
        // A stop and restart must open a new connection, and the temperature text reappearing
        // proves a reading arrived.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> temp.length() > 0);

        // A restart with an open socket, and then a recreated screen, leave one connection.
        temp.setText("");
        controller.pause().stop().restart().start().resume();
        // Exactly one connection after restarting with an open socket shows the old socket was
        // reused or closed, not left open beside a new one.
        waitFor(() -> temp.length() > 0 && server.getConnections().size() == 1);
        // recreate destroys the old screen and builds a new one, whose connection must replace the
        // old one rather than add to it.
        controller.recreate();
        final TextView next = controller.get().findViewById(R.id.temp_text);
        waitFor(() -> next.length() > 0 && server.getConnections().size() == 1);
    }

    @Test
    public void offlineShowsTheNoticeAndASwipeConnectsOnceOnline() throws Exception {
        final ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored later in the test.
        final NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the screen treats itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_internet_text).getVisibility());
        // Gives any connection attempt time to post its results before checking that nothing was
        // shown or stored.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("", text(activity, R.id.temp_text));
        assertTrue(activity.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getAll().isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        swipe(activity);
        waitFor(() -> text(activity, R.id.temp_text).length() > 0);
    }
}
