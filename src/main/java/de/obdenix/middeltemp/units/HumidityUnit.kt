/*
 * Turns raw humidity readings into display text, and each constant carries its own format.
 */
package de.obdenix.middeltemp.units

import java.util.Locale

/**
 * Rounds to one decimal with a comma separator (Locale.GERMANY).
 */
enum class HumidityUnit {
    RELPERCENT {
        private val symbol = " %"
        // Dividing by 1e3 yields a double, so 93400 becomes 93.4 and prints as "93,4 %".
        override fun format(value: Int) =
                String.format(Locale.GERMANY,"%.1f", (value / 1e3)) + symbol
    };

    // The value is given in thousandths of a percent of relative humidity.
    abstract fun format(value: Int): String
}
