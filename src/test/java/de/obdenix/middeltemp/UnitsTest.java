/*
 * Checks the display strings of the temperature, humidity and pressure units for fixed raw
 * integers, including the sea-level reduction that pressure formatting applies from the station
 * altitude held in AppData.
 */
package de.obdenix.middeltemp;

import static org.junit.Assert.assertEquals;

import de.obdenix.middeltemp.model.Location;
import de.obdenix.middeltemp.units.HumidityUnit;
import de.obdenix.middeltemp.units.PressureUnit;
import de.obdenix.middeltemp.units.TempUnit;
import de.obdenix.middeltemp.update.AppData;

import org.junit.Test;

public class UnitsTest {

    @Test
    public void everyTemperatureUnitConvertsThousandthsOfADegreeCelsius() {
        // Input is thousandths of a degree Celsius, so 21500 is 21.5 °C; results show one decimal
        // with a comma, e.g. 294.65 K rounds to 294,7.
        assertEquals("21,5°C", TempUnit.CELSIUS.format(21500));
        assertEquals("70,7°F", TempUnit.FAHRENHEIT.format(21500));
        assertEquals("294,7K", TempUnit.KELVIN.format(21500));
        assertEquals("530,4°R", TempUnit.RANKINE.format(21500));
        assertEquals("17,2°Ré", TempUnit.REAUMUR.format(21500));
        assertEquals("65,4 %", HumidityUnit.RELPERCENT.format(65432));
    }

    @Test
    public void everyPressureUnitReducesTheStationPressureToSeaLevel() {
        // The station is shared app-wide state; restoring it in finally keeps the sea-level case
        // below from leaking into other tests even when an assertion fails.
        final Location station = AppData.getLocation();
        try {
            // 985200 tenths of a pascal at 200 m: + 200 * 1000 / 8 = 1010200.
            assertEquals(200, station.getAltitude());
            assertEquals("1010,2 hPa", PressureUnit.HEKTOPASCAL.format(985200));
            assertEquals("101020 Pa", PressureUnit.PASCAL.format(985200));
            assertEquals("1,01 bar", PressureUnit.BAR.format(985200));
            assertEquals("757,7 mmHg", PressureUnit.MMHG.format(985200));
            assertEquals("29,83 inHg", PressureUnit.INHG.format(985200));
            assertEquals("14,65 psi", PressureUnit.PSI.format(985200));
            // At altitude 0 nothing is added, so 985200 shows unchanged as 985,2 hPa.
            AppData.setLocation(new Location("sea", "Meer", "Strand", 0, 0, 0f, 0f));
            assertEquals("985,2 hPa", PressureUnit.HEKTOPASCAL.format(985200));
        } finally {
            AppData.setLocation(station);
        }
    }
}
