/*
 * Each public method parses the text, passes the number to convert with its factor and formats the
 * result in Locale.US, so the decimal separator is always a dot. convert returns the number
 * unchanged when source and output systems agree. Otherwise it multiplies when going to metric and
 * divides when going to US. Degrees uses its own offset formula instead of a factor.
 */
package mywx.utils;

import java.util.Locale;

/**
 * Converts weather values between US units (F, inHg, inches, mph or miles) and metric units
 * (C, hPa, mm, km/h or km) when the source and the output differ. Degrees and Speed give bare
 * numbers (the callers add the unit); Barom and Precip carry their unit.
 */
public class UnitConvert {
	private static final double HPA_PER_INHG = 33.8639;
	private static final double MM_PER_INCH = 25.4;
	private static final double KM_PER_MILE = 1.609344;

	/** A whole number; text that is not a number comes back as given. */
	public static String Degrees(String value, boolean metricSource, boolean metricOutput) {
		Double d = parse(value);
		if (d == null) return value;
		// For example, 20 C gives 20*9/5+32 = 68, and 50 F gives (50-32)*5/9 = 10.
		if (metricSource && !metricOutput) d = d * 9 / 5 + 32;
		else if (!metricSource && metricOutput) d = (d - 32) * 5 / 9;
		return Long.toString(Math.round(d));
	}

	/** "1020 hPa" or "30.12 in"; text that is not a number comes back as given. */
	public static String Barom(String value, boolean metricSource, boolean metricOutput) {
		Double d = parse(value);
		if (d == null) return value;
		d = convert(d, metricSource, metricOutput, HPA_PER_INHG);
		// For example, 30.12 inHg to metric is 30.12*33.8639 ≈ 1019.98, which prints as "1020
		// hPa".
		return metricOutput ? String.format(Locale.US, "%.0f hPa", d) : String.format(Locale.US, "%.2f in", d);
	}

	/** "3.0 mm" or "0.12 in"; throws on text that is not a number (CC shows N/A then). */
	public static String Precip(String value, boolean metricSource, boolean metricOutput) {
		// There is no parse fallback here, so a NumberFormatException from parseDouble reaches the
		// caller.
		double d = convert(Double.parseDouble(value.trim()), metricSource, metricOutput, MM_PER_INCH);
		return metricOutput ? String.format(Locale.US, "%.1f mm", d) : String.format(Locale.US, "%.2f in", d);
	}

	/** Speed or distance, at most one decimal; text that is not a number comes back as given. */
	public static String Speed(String value, boolean metricSource, boolean metricOutput) {
		Double d = parse(value);
		if (d == null) return value;
		d = convert(d, metricSource, metricOutput, KM_PER_MILE);
		String s = String.format(Locale.US, "%.1f", d);
		// A trailing ".0" is dropped. For example, 8.0467 km to US is 5.0 and gives "5", while 10
		// miles to metric is 16.09 and gives "16.1".
		return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
	}

	private static double convert(double d, boolean metricSource, boolean metricOutput, double factor) {
		if (metricSource == metricOutput) return d;
		return metricOutput ? d * factor : d / factor;
	}

	private static Double parse(String value) {
		try {
			return Double.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
