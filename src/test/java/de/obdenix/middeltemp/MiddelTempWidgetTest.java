/*
 * Checks the home-screen widget. Update broadcasts must write the server's reading into every
 * bound instance, and the ENABLED and DISABLED broadcasts must manage one repeating alarm.
 * WeatherCallback, called directly with built responses, must pick the icon from the warning id
 * and leave the widgets unchanged on any bad response.
 */
package de.obdenix.middeltemp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.obdenix.middeltemp.update.AppData;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MiddelTempWidgetTest extends ServerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The shadow keeps the bound ids and their inflated views, so getViewFor shows what each
     * instance currently displays.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final ComponentName provider = new ComponentName(app, MiddelTempWidget.class);
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    private String text(int widgetId, int viewId) {
        final View view = widgets.getViewFor(widgetId);
        // getViewFor returns null before an instance's first update, which is read here as empty
        // text.
        return view == null ? "" : ((TextView) view.findViewById(viewId)).getText().toString();
    }

    private int icon(int widgetId) {
        final ImageView symbol = widgets.getViewFor(widgetId).findViewById(R.id.widget_temp_symbol);
        return shadowOf(symbol.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void updateWritesTheReadingToEveryInstance() throws Exception {
        widgets.bindAppWidgetId(1, provider);
        widgets.bindAppWidgetId(2, provider);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1, 2}));
        // Waits for both ids, since the broadcast carried both.
        waitFor(() -> text(1, R.id.temp_text).length() > 0 && text(2, R.id.temp_text).length() > 0);
        assertEquals("-1,5°C", text(2, R.id.temp_text));
        assertEquals("93,4 %", text(2, R.id.hum_text));
        assertEquals("1010,2 hPa", text(2, R.id.press_text));
        assertEquals("Gemessen am 16.12.2026 07:00 in Solingen, Beispielstraße (200 m ü. NN)",
                text(2, R.id.ort_text));
        assertEquals(R.drawable.low_temp_symbol, icon(1));
        assertTrue(widgets.getViewFor(1).findViewById(R.id.widget_temp_symbol).hasOnClickListeners());
    }

    @Test
    public void enablingSchedulesTheAutoUpdateAndDisablingTheLastCancelsIt() throws Exception {
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
        waitFor(() -> alarms.getScheduledAlarms().size() == 1);
        // 600_000 ms is a ten-minute repeat interval.
        assertEquals(600_000, alarms.peekNextScheduledAlarm().getIntervalMs());
        // No instance is bound here, so disabling removes the alarm.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
        waitFor(() -> alarms.getScheduledAlarms().isEmpty());

        // With an instance left the alarm stays, and when it goes off every instance is refreshed.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
        // Binding id 3 before DISABLED leaves an instance in place, so the alarm must survive the
        // broadcast.
        widgets.bindAppWidgetId(3, provider);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
        waitFor(() -> alarms.getScheduledAlarms().size() == 1);
        // Sends the alarm's PendingIntent directly, as if the interval had elapsed.
        alarms.peekNextScheduledAlarm().operation.send();
        waitFor(() -> text(3, R.id.temp_text).length() > 0);
    }

    /**
     * OkHttp's Response.Builder needs a request, protocol, code and message as well as a body
     * before build succeeds.
     */
    private static Response response(int code, String body) {
        return new Response.Builder().request(new Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("")
                .body(ResponseBody.create(MediaType.get("application/json"), body)).build();
    }

    /**
     * This response shape nests each value under val and uses datetime, unlike the readings posted
     * over the socket in the other tests.
     */
    private static String reading(String warn) {
        return "{\"datetime\":\"2026-12-16 07:00:00\",\"temp\":{\"val\":21500},\"hum\":{\"val\":65432},"
                + "\"press\":{\"val\":988000},\"warn\":" + warn + "}";
    }

    @Test
    public void warnIdsPickTheIconAndFailuresLeaveTheWidgetsAsTheyWere() {
        widgets.bindAppWidgetId(5, provider);
        // The callback is used here without any screen starting, so init sets up AppData first.
        AppData.init(app);
        // onResponse is called on the test thread, so each result can be checked at once without
        // waiting.
        final WeatherCallback callback = new WeatherCallback(app, AppWidgetManager.getInstance(app), new int[] {5});
        // Indexed by id minus one: ids 1 to 4 select a warning icon, and id 5 lies outside that
        // range and gives the plain icon.
        final int[] icons = {R.drawable.low_temp_symbol, R.drawable.very_low_temp_symbol,
                R.drawable.high_temp_symbol, R.drawable.very_high_temp_symbol, R.drawable.temp_symbol};
        for (int id = 1; id <= 5; id++) {
            callback.onResponse(null, response(200, reading("{\"id\":" + id + "}")));
            assertEquals(icons[id - 1], icon(5));
        }
        // Setting id 2 first makes the following null warning prove that it resets the icon, not
        // merely leaves it as it was.
        callback.onResponse(null, response(200, reading("{\"id\":2}")));
        callback.onResponse(null, response(200, reading("null")));
        assertEquals(R.drawable.temp_symbol, icon(5));
        assertEquals("21,5°C", text(5, R.id.temp_text));
        assertEquals("65,4 %", text(5, R.id.hum_text));
        assertEquals("1013,0 hPa", text(5, R.id.press_text));

        // Each of these must leave the last good values: a 500 status with otherwise valid data,
        // an empty object, a missing hum key, an unreadable date and a network failure.
        callback.onResponse(null, response(500, reading("{\"id\":4}").replace("21500", "30000")));
        callback.onResponse(null, response(200, "{}"));
        callback.onResponse(null, response(200, reading("null").replace("hum", "humidity")));
        callback.onResponse(null, response(200, reading("null").replace("2026-12-16 07:00:00", "gestern")));
        callback.onFailure(null, new IOException("no route"));
        assertEquals("21,5°C", text(5, R.id.temp_text));
        assertEquals(R.drawable.temp_symbol, icon(5));
    }
}
