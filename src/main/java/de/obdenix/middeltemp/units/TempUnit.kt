/*
 * Formats a temperature held in thousandths of a degree Celsius in one of five scales, with one
 * decimal and a comma separator from the German locale. Each constant applies its own formula, and
 * descriptions() lists the labels in values() order.
 */
package de.obdenix.middeltemp.units

import java.util.Locale

enum class TempUnit {
    CELSIUS {
        private val symbol = "°C"
        private val label = "Grad Celsius"
        override fun format(value: Int) =
                String.format(Locale.GERMANY,"%.1f", (value / 1e3)) + symbol
        override fun description() = label
    },
    FAHRENHEIT {
        private val symbol = "°F"
        private val label = "Grad Fahrenheit"
        override fun format(value: Int) =
                String.format(Locale.GERMANY,"%.1f", (value * 1.8 + 32e3) / 1e3) + symbol
        override fun description() = label
    },
    KELVIN {
        private val symbol = "K"
        private val label = "Kelvin"
        override fun format(value: Int) =
                String.format(Locale.GERMANY,"%.1f", (value + 273.15e3) / 1e3) + symbol
        override fun description() = label
    },
    RANKINE {
        private val symbol = "°R"
        private val label = "Grad Rankine"
        override fun format(value: Int) =
                String.format(Locale.GERMANY,"%.1f", (value + 273.15e3) * 1.8 / 1e3) + symbol
        override fun description() = label
    },
    REAUMUR {
        private val symbol = "°Ré"
        private val label = "Grad Réaumur"
        override fun format(value: Int) =
                String.format(Locale.GERMANY,"%.1f", value * 0.8 / 1e3) + symbol
        override fun description() = label
    };

    // The value is given in thousandths of a degree Celsius.
    abstract fun format(value: Int): String
    abstract fun description(): String

    companion object {
        fun descriptions() = values().map { it.description() }.toTypedArray()
    }
}
