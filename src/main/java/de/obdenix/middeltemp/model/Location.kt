package de.obdenix.middeltemp.model

/**
 * A weather station: zone is its street or district, height its height above ground and altitude
 * its height above sea level in metres.
 */
data class Location(
    val id: String,
    val name: String,
    val zone: String,
    val height: Int,
    val altitude: Int,
    val lat: Float,
    val lng: Float,
)
