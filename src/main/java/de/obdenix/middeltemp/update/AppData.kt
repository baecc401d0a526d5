/*
 * Holds the app-wide choices in memory and mirrors them to shared preferences. init must run
 * before anything touches preferences or refresh, because both reach the lateinit context and
 * throw until it is set. init reads back what refresh and onSettingsChanged wrote earlier, so
 * values survive a process start. onSettingsChanged has to be called after changing location or
 * units, because the setters alone write nothing.
 */
package de.obdenix.middeltemp.update

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import de.obdenix.middeltemp.units.PressureUnit
import de.obdenix.middeltemp.units.TempUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import java.io.IOException
import java.util.Properties

/**
 * The chosen location and units, kept in the "UserSettings" preferences, and the one location list.
 */
object AppData {
    @JvmStatic val locationStore = LocationStore()
    /**
     * Starts as the default so callers see a valid location even before init runs.
     */
    @JvmStatic var location = locationStore.defaultLocation
    @JvmStatic var tempUnit = TempUnit.CELSIUS
    @JvmStatic var pressureUnit = PressureUnit.HEKTOPASCAL
    private lateinit var context: Context

    private val preferences: SharedPreferences
        get() = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)

    // Restores the stored list and choices; what is not stored gets its default.
    @JvmStatic
    fun init(context: Context) {
        this.context = context.applicationContext
        // The stored list is loaded first so the stored location id on the next line can resolve
        // to an entry from it, and not only to the default.
        preferences.getString("locations", null)?.let { locationStore.loadLocations(JSONArray(it)) }
        location = locationStore.findLocation(preferences.getString("location", locationStore.defaultLocation.id)!!)
        // The stored name must match a constant exactly, or valueOf throws
        // IllegalArgumentException.
        tempUnit = TempUnit.valueOf(preferences.getString("tempUnit", TempUnit.CELSIUS.name)!!)
        pressureUnit = PressureUnit.valueOf(preferences.getString("pressureUnit", PressureUnit.HEKTOPASCAL.name)!!)
    }

    @JvmStatic
    fun onSettingsChanged() {
        preferences.edit()
            .putString("location", location.id)
            .putString("tempUnit", tempUnit.name)
            .putString("pressureUnit", pressureUnit.name)
            .apply()
    }

    // Loads the location list from the server in the background and keeps it for init.
    @JvmStatic
    fun refresh() {
        val config = Properties()
        context.assets.open("config_release.properties").use { config.load(it) }
        val request = Request.Builder().url(config.getProperty("api.server") + "/api/locations").build()
        // The callback runs on an OkHttp worker thread, so the list is replaced off the main
        // thread. The current location itself is not re-resolved here.
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                try {
                    val body = response.body()!!.string()
                    locationStore.loadLocations(JSONArray(body))
                    // Saved only after loadLocations accepted the body, so a body that throws
                    // JSONException is never persisted.
                    preferences.edit().putString("locations", body).apply()
                } catch (e: JSONException) {
                    Log.e("Locations", e.toString())
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                Log.e("Locations", e.toString())
            }
        })
    }
}
