/*
 * Drives the home-screen widget. Enabling it schedules an AlarmScheduler alarm, and disabling it
 * cancels that alarm once no instance of the widget is left. Every broadcast first loads
 * config_release.properties into config and calls AppData.init. An "AUTO_UPDATE" or boot broadcast
 * then refreshes every instance of this provider, while other actions go to the base class, which
 * dispatches to onUpdate and the other callbacks. A refresh sends an asynchronous HTTP request for
 * the current location and hands the reply to WeatherCallback, which draws the widgets.
 */
package de.obdenix.middeltemp;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import de.obdenix.middeltemp.update.AlarmScheduler;
import de.obdenix.middeltemp.update.AppData;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class MiddelTempWidget extends AppWidgetProvider {

    /**
     * Filled by onReceive before any request is built; requestUpdate reads "api.server" from it,
     * so it must be loaded before requestUpdate runs.
     */
    private final Properties config = new Properties();

    /**
     * Asks the manager for every id currently bound to this provider class, so all placed widgets
     * get the same reading.
     */
    private void updateWidgets(Context context) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, MiddelTempWidget.class));
        requestUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void requestUpdate(Context context,
                               final AppWidgetManager appWidgetManager,
                               final int[] appWidgetIds) {

        Log.i("Widget", "Updated");

        final OkHttpClient client = new OkHttpClient();
        final Request.Builder builder = new Request.Builder();

        // The location id goes into the query; for a location whose getId is 7, the URL ends in
        // "/api/tempdata?light&ort=7".
        builder.url(config.getProperty("api.server")
                + "/api/tempdata?light&ort=" + AppData.getLocation().getId());

        final Request request = builder.build();

        // enqueue returns at once and runs the call on OkHttp's own threads; the widgets change
        // only later, inside WeatherCallback.
        client.newCall(request).enqueue(
                new WeatherCallback(context, appWidgetManager, appWidgetIds));
    }

    @Override
    public void onDisabled(Context context) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final ComponentName name = new ComponentName(
                context.getPackageName(),
                this.getClass().getName());
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(name);

        // The alarm is cancelled only when no widget ids of this provider remain.
        if (appWidgetIds.length == 0) {
            final AlarmScheduler scheduler =
                    new AlarmScheduler(context.getApplicationContext());
            scheduler.cancel();
        }

        Log.i("Widget", "Removed AppWidgetAlarm");
    }

    @Override
    public void onEnabled(Context context) {
        // The scheduler gets the application context rather than the receiver's short-lived
        // context.
        final AlarmScheduler scheduler = new AlarmScheduler(context.getApplicationContext());
        scheduler.schedule();

        Log.i("Widget", "Added AppWidgetAlarm");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Widget", "Received -> " + intent.getAction());

        // The config is loaded on every broadcast, before anything reads it; onUpdate depends on
        // this because it runs from super.onReceive below.
        try {
            final InputStream input =
                    context.getAssets().open("config_release.properties");
            config.load(input);
            input.close();
            AppData.init(context);

            // The own alarm action and boot completion both refresh all instances directly; any
            // other action is dispatched by the base class.
            if ("AUTO_UPDATE".equals(intent.getAction())
                    || Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                updateWidgets(context);
            } else {
                super.onReceive(context, intent);
            }
        } catch (IOException e) {
            // An IOException from opening or reading the asset is rethrown unchecked, so the
            // broadcast fails instead of continuing without a server address.
            throw rethrow(e);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // config has already been loaded here, because this method is reached through
        // super.onReceive.
        AppData.init(context);
        requestUpdate(context, appWidgetManager, appWidgetIds);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception propagates
        // unchanged; the RuntimeException return type only lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }
}
