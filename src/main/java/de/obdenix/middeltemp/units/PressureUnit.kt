package de.obdenix.middeltemp.units

import de.obdenix.middeltemp.update.AppData
import java.util.Locale
import kotlin.math.pow

/**
 * Output uses Locale.GERMANY, so the decimal separator is a comma whatever the device locale.
 */
enum class PressureUnit {
    HEKTOPASCAL {
        private val symbol = " hPa"
        private val label = "Hektopascal / mbar"
        // Dividing tenths of a pascal by 1000 gives hPa. Example: pressureValue 810 and offset 0
        // give 810*1000/8 = 101250, shown as "101,3 hPa".
        override fun format(offset: Int) =
                String.format(Locale.GERMANY,"%.1f", (offset + AppData.location.altitude * 1000 / 8) / 1000.0) + symbol
        override fun description() = label
    },
    PASCAL {
        private val symbol = " Pa"
        private val label = "Pascal"
        override fun format(offset: Int) =
                String.format(Locale.GERMANY,"%.0f", (offset + AppData.location.altitude * 1000 / 8) / 10.0) + symbol
        override fun description() = label
    },
    BAR {
        private val symbol = " bar"
        private val label = "Bar"
        override fun format(offset: Int) =
                String.format(Locale.GERMANY,"%.2f", (offset + AppData.location.altitude * 1000 / 8) / 1000.0.pow(2)) + symbol
        override fun description() = label
    },
    MMHG {
        private val symbol = " mmHg"
        private val label = "Millimeter-Quecksilbersäule / Torr"
        override fun format(offset: Int) =
                String.format(Locale.GERMANY,"%.1f", (offset + AppData.location.altitude * 1000 / 8) / 1333.2200050354004) + symbol
        override fun description() = label
    },
    INHG {
        private val symbol = " inHg"
        private val label = "Inch-Quecksilbersäule"
        override fun format(offset: Int) =
                String.format(Locale.GERMANY,"%.2f", (offset + AppData.location.altitude * 1000 / 8) / 1333.2200050354004 / 25.4f) + symbol
        override fun description() = label
    },
    PSI {
        private val symbol = " psi"
        private val label = "Pfund pro Quadratzoll"
        override fun format(offset: Int) =
                String.format(Locale.GERMANY,"%.2f", (offset + AppData.location.altitude * 1000 / 8) / 1000.0.pow(2) * 14.504f) + symbol
        override fun description() = label
    };

    // Formats offset plus the scaled current reading, counted in tenths of a pascal.
    abstract fun format(offset: Int): String
    abstract fun description(): String

    companion object {
        /**
         * The array follows declaration order, so position i matches values()[i].
         */
        fun descriptions() = values().map { it.description() }.toTypedArray()
    }
}
