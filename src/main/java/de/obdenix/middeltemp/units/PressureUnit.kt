/*
 * Turns a station pressure reading into display text in the unit the user chose. Each constant
 * adds the same altitude term from AppData.location, converts from tenths of a pascal with its own
 * divisor, and formats with the German locale, so the decimal separator is a comma. descriptions()
 * returns the labels in declaration order, so an index into that array matches values() at the
 * same index.
 */
package de.obdenix.middeltemp.units

import de.obdenix.middeltemp.update.AppData
import java.util.Locale
import kotlin.math.pow

enum class PressureUnit {
    HEKTOPASCAL {
        private val symbol = " hPa"
        private val label = "Hektopascal / mbar"
        // Dividing tenths of a pascal by 1000 gives hPa. Example: altitude 810 and value 0
        // give 810*1000/8 = 101250, shown as "101,3 hPa".
        override fun format(value: Int) =
                String.format(Locale.GERMANY,"%.1f", (value + AppData.location.altitude * 1000 / 8) / 1000.0) + symbol
        override fun description() = label
    },
    PASCAL {
        private val symbol = " Pa"
        private val label = "Pascal"
        override fun format(value: Int) =
                String.format(Locale.GERMANY,"%.0f", (value + AppData.location.altitude * 1000 / 8) / 10.0) + symbol
        override fun description() = label
    },
    BAR {
        private val symbol = " bar"
        private val label = "Bar"
        override fun format(value: Int) =
                String.format(Locale.GERMANY,"%.2f", (value + AppData.location.altitude * 1000 / 8) / 1000.0.pow(2)) + symbol
        override fun description() = label
    },
    MMHG {
        private val symbol = " mmHg"
        private val label = "Millimeter-Quecksilbersäule / Torr"
        override fun format(value: Int) =
                String.format(Locale.GERMANY,"%.1f", (value + AppData.location.altitude * 1000 / 8) / 1333.2200050354004) + symbol
        override fun description() = label
    },
    INHG {
        private val symbol = " inHg"
        private val label = "Inch-Quecksilbersäule"
        override fun format(value: Int) =
                String.format(Locale.GERMANY,"%.2f", (value + AppData.location.altitude * 1000 / 8) / 1333.2200050354004 / 25.4f) + symbol
        override fun description() = label
    },
    PSI {
        private val symbol = " psi"
        private val label = "Pfund pro Quadratzoll"
        override fun format(value: Int) =
                String.format(Locale.GERMANY,"%.2f", (value + AppData.location.altitude * 1000 / 8) / 1000.0.pow(2) * 14.504f) + symbol
        override fun description() = label
    };

    // Formats the value measured at the station plus altitude * 1000 / 8, in tenths of a pascal.
    abstract fun format(value: Int): String
    abstract fun description(): String

    companion object {
        fun descriptions() = values().map { it.description() }.toTypedArray()
    }
}
