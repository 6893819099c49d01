/*
 * Checks UnitConvert's string conversions on sample readings; the expected values show that the
 * first flag marks the input as metric and the second asks for metric output.
 */
package mywx.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class UnitConvertTest {

	@Test
	public void degreesAreWholeNumbersBothWays() {
		// 72 °F is (72 − 32) × 5/9 = 22.2 °C, shown as 22; 22 °C is 22 × 9/5 + 32 = 71.6 °F, shown
		// as 72.
		assertEquals("22", UnitConvert.Degrees("72", false, true));
		assertEquals("72", UnitConvert.Degrees("22", true, false));
		assertEquals("73", UnitConvert.Degrees("72.6", false, false));
	}

	@Test
	public void baromAndPrecipCarryTheirUnit() {
		// 30.12 inHg × 33.86 ≈ 1020.0 hPa, and 1.00 in × 25.4 gives 25.4 mm.
		assertEquals("1020 hPa", UnitConvert.Barom("30.12", false, true));
		assertEquals("29.92 in", UnitConvert.Barom("1013.25", true, false));
		assertEquals("25.4 mm", UnitConvert.Precip("1.00", false, true));
		assertEquals("1.00 in", UnitConvert.Precip("25.4", true, false));
	}

	@Test
	public void speedKeepsOneDecimalUnlessWhole() {
		assertEquals("16.1", UnitConvert.Speed("10", false, true));
		assertEquals("10", UnitConvert.Speed("10.00", false, false));
	}

	@Test
	public void unparsableInput() {
		// Degrees, Barom and Speed hand it back; Precip throws, and CC shows N/A for it.
		assertEquals("N/A", UnitConvert.Degrees("N/A", false, true));
		assertEquals("N/A", UnitConvert.Barom("N/A", false, true));
		assertEquals("", UnitConvert.Speed("", true, false));
		try {
			UnitConvert.Precip("N/A", false, true);
			fail("no exception");
		} catch (NumberFormatException expected) {
		}
	}
}
