/*
 * Keeps the Location list loaded from a JSON array and answers lookups by id, falling back to a
 * built-in default location when nothing matches or the list is empty.
 */
package de.obdenix.middeltemp.update

import android.util.Log
import de.obdenix.middeltemp.model.Location
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LocationStore() {
    val locations = mutableListOf<Location>()
    val defaultLocation = Location("sg_katternberg", "Solingen", "Beispielstraße", 8,200, 51.1617F, 7.06151F)

    fun findLocation(id: String): Location {
        // Never returns null: an unknown id yields defaultLocation.
        return locations.find { it.id == id } ?: defaultLocation
    }

    @Throws(JSONException::class)
    fun loadLocations(jsonArray: JSONArray) {
        // Clears this instance's list but fills AppData.locationStore, so this refills its own
        // list only on that instance; a missing key throws midway, keeping entries already added.
        locations.clear()
        Log.i("JSON-Array", jsonArray.toString())
        if (jsonArray.length() > 0) {
            for (i in 0 until jsonArray.length()) {
                val location: JSONObject = jsonArray.getJSONObject(i)
                // Parsed entries go into the shared store instance
                AppData.locationStore.locations.add(Location(
                    location.getString("id"),
                    location.getString("stadt"),
                    location.getString("strasse"),
                    location.getInt("height_g"),
                    location.getInt("height_nn"),
                    location.getDouble("lat").toFloat(),
                    location.getDouble("lng").toFloat(),
                ))
            }
        }
    }
    fun getLocationNames(): Array<String> {
        if (locations.size < 1) {
            // Stores the default in the list itself, so the returned array always has at least one
            // name.
            locations.add(defaultLocation)
        }
        return locations.map { it.name }.toTypedArray()
    }
}
