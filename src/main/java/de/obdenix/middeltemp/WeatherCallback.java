/*
 * Turns one JSON reading from the server into widget content on OkHttp's callback thread.
 * onResponse reads the body and stops if there is no "temp" entry. Otherwise it formats the
 * timestamp, temperature, humidity and pressure using the units currently held by AppData, and
 * picks a temperature symbol from the optional "warn" id. It then pushes one RemoteViews to all
 * stored widget ids at once. Parsing errors and network failures are only logged.
 */
package de.obdenix.middeltemp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import de.obdenix.middeltemp.units.HumidityUnit;
import de.obdenix.middeltemp.update.AppData;
import de.obdenix.middeltemp.update.DateFormats;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies one server reading to every widget id it was created with; nothing changes unless
 * response.isSuccessful() is true.
 */
public final class WeatherCallback implements Callback {

    final Context appContext;
    final AppWidgetManager appWidgetManager;
    /**
     * This is the id array the provider looked up; every id receives the same views.
     */
    final int[] widgetIds;

    WeatherCallback(Context context,
                    AppWidgetManager appWidgetManager,
                    int[] widgetIds) {

        this.appContext = context;
        this.appWidgetManager = appWidgetManager;
        this.widgetIds = widgetIds;
    }

    @Override
    public void onResponse(Call call,
                           Response response) {

        if (response.isSuccessful()) {
            try {
                // ResponseBody.string() reads the whole body and closes it, so this branch needs
                // no separate close.
                final String data = response.body().string();
                final JSONObject json = new JSONObject(data);

                // A reply without "temp" leaves the widgets as they are, whereas a missing
                // "datetime", "hum" or "press" raises JSONException below.
                if (!json.has("temp")) {
                    return;
                }

                // Converts the server timestamp into display form; an unparseable value raises
                // ParseException, which is logged below.
                final String datetime =
                        DateFormats.output.format(
                                DateFormats.input.parse(json.getString("datetime")));

                // The integer "val" is formatted by whichever unit AppData holds at reply time, so
                // a settings change shows on the next reply.
                final String temp =
                        AppData.getTempUnit().format(json.getJSONObject("temp").getInt("val"));

                // Humidity always uses RELPERCENT, whatever the settings say.
                final String hum =
                        HumidityUnit.RELPERCENT.format(json.getJSONObject("hum").getInt("val"));

                final String press =
                        AppData.getPressureUnit().format(json.getJSONObject("press").getInt("val"));

                // The measured_on format takes four arguments in this order: time, location name,
                // zone, altitude.
                final String ort = String.format(
                        appContext.getResources().getString(R.string.measured_on),
                        datetime,
                        AppData.getLocation().getName(),
                        AppData.getLocation().getZone(),
                        AppData.getLocation().getAltitude());

                final String packageName = appContext.getPackageName();
                final RemoteViews views = new RemoteViews(packageName, R.layout.middel_temp_widget);

                // "warn" may be absent or JSON null; both cases take the else branch with the
                // default symbol.
                if (json.has("warn") && !json.isNull("warn")) {
                    final int warn = json.getJSONObject("warn").getInt("id");
                    // Ids outside 1 to 4 keep this default; for example, an id of 3 switches to
                    // high_temp_symbol.
                    int warnIcon = R.drawable.temp_symbol;

                    switch (warn) {
                        case 1:
                            warnIcon = R.drawable.low_temp_symbol;
                            break;
                        case 2:
                            warnIcon = R.drawable.very_low_temp_symbol;
                            break;
                        case 3:
                            warnIcon = R.drawable.high_temp_symbol;
                            break;
                        case 4:
                            warnIcon = R.drawable.very_high_temp_symbol;
                            break;
                    }

                    views.setImageViewResource(R.id.widget_temp_symbol, warnIcon);

                    // Only when a warning is present does tapping the symbol open MainActivity;
                    // the RemoteViews is built fresh, so without a warning no click handler is
                    // set.
                    views.setOnClickPendingIntent(R.id.widget_temp_symbol, PendingIntent.getActivity(
                            appContext,
                            0,
                            new Intent(appContext, MainActivity.class),
                            0)
                    );

                } else {
                    views.setImageViewResource(R.id.widget_temp_symbol, R.drawable.temp_symbol);
                }

                views.setTextViewText(R.id.temp_text, temp);
                views.setTextViewText(R.id.hum_text, hum);
                views.setTextViewText(R.id.press_text, press);
                views.setTextViewText(R.id.ort_text, ort);

                // A single call applies the identical views to every id, and each text and the
                // icon have been set above.
                appWidgetManager.updateAppWidget(widgetIds, views);
            } catch (IOException e) {
                Log.e("Request", e.getLocalizedMessage());
            } catch (JSONException | ParseException e) {
                // Malformed JSON or timestamps are only logged too; the widgets keep their old content.
                Log.e("Request", e.getLocalizedMessage());
            }
        } else {
            // Unsuccessful responses are closed so their connection is released, and the widgets
            // stay unchanged.
            response.close();
        }
    }

    @Override
    public void onFailure(Call call,
                          IOException e) {
        // Connection failures are only logged, and the widgets keep their current content.
        Log.e("Request", e.getLocalizedMessage());
    }
}
