/*
 * Parses doubles leniently, falling back to 0.0 for null or unparsable text, and gives a US-locale
 * decimal format.
 */
package mywx.utils;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class NumberUtils {
	
	public static Double parseDouble(String number){
		if (number==null) return 0.0;
		try {
			return Double.parseDouble(number);
		} catch (NumberFormatException e) {
			Log.i("NumberUtils", "parseDouble",e);
			return 0.0;
		}
	}
	
	public static DecimalFormat defaultFormat(){
		  Locale loc = Locale.US;
		  NumberFormat nf = NumberFormat.getNumberInstance(loc);
		  DecimalFormat decim = (DecimalFormat) nf;
		  // The pattern always shows two decimals and at least one integer digit, so 3.14159
		  // formats as "3.14" and 0.5 as "0.50", with "." as separator because of Locale.US.
		  decim.applyPattern("##0.00");
		  return decim;
	}
}
