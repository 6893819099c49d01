/*
 * Holds one current-conditions report as display-ready strings and writes it into an Android view.
 * layoutPartial fills the icon, temperature and sky text, and layoutRemainder fills every other
 * field. Both methods read the same fields and get the app instance from the view's context. Each
 * conversion passes Config.isMetricDataSource as the unit of the stored value and the app's
 * output-metric preference as the unit to show. Missing values show the n_a string instead of a
 * converted number.
 */
package mywx.data.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mywx.mobile.R;
import mywx.mobile.WindView;
import mywx.utils.NumberUtils;
import mywx.utils.UnitConvert;

public class CC {
	public int winddegrees = -1;
	/**
	 * iconResource is the drawable resource id that layoutPartial puts into the icon ImageView.
	 */
	public int iconResource, iconResourceLarge;
		
	public String temp;
	public String sky;		
	public String windspeed;
	public String winddirection;
	public String dewpoint;
	public String humidity;
	public String altimeter;	
	public String ptendency;
	public String preciptoday;
	public String reportingstation;
	public String reportTime;
	public String visibility;
	public String feelslike;
	public String lowtoday;
	public String hightoday;
	public String reportTimeHHMMSS;
	public String sunset;
	public String sunrise;
	
	public void layoutPartial(View v) {		
		MyWxMobileApp gAppInstance = MyWxMobileApp.getInstance(v.getContext());
		((ImageView)v.findViewById(R.id.icon)).setImageResource(iconResource);

		((TextView)v.findViewById(R.id.temperature)).setText(UnitConvert.Degrees(temp, 
					Config.isMetricDataSource, gAppInstance.isOutputMetric()) + Constants.DEGREE_SYMBOL);		
		((TextView)v.findViewById(R.id.conditions)).setText(sky);
	}

	public void layoutRemainder(View v) {		
		MyWxMobileApp gAppInstance = MyWxMobileApp.getInstance(v.getContext());
		// Defaults to " steady". Only a tendency code of exactly R or F, in either case, switches
		// it to rising or falling; null or any other code stays steady. The text is appended to
		// the barometer reading further down.
		String pt = " " + v.getContext().getString(R.string.steady);
	        if (ptendency != null) {
	        	if (ptendency.compareToIgnoreCase("R") == 0) 
	        		pt = " " + v.getContext().getString(R.string.rising);
	        	else if (ptendency.compareToIgnoreCase("F") == 0)
	        		pt = " " + v.getContext().getString(R.string.falling);
	        }	        
	        
		((TextView)v.findViewById(R.id.dewpoint)).setText(UnitConvert.Degrees(dewpoint, 
				Config.isMetricDataSource, gAppInstance.isOutputMetric()) + Constants.DEGREE_SYMBOL);				
		
		// Both null and an empty string show n_a, so the converter only gets non-blank text; the
		// high, humidity and barometer fields below use the same guard.
		if(lowtoday != null && !lowtoday.equals(""))
			((TextView)v.findViewById(R.id.lowtoday)).setText(UnitConvert.Degrees(lowtoday, 
					Config.isMetricDataSource, gAppInstance.isOutputMetric()) + Constants.DEGREE_SYMBOL);
		else 
			((TextView)v.findViewById(R.id.lowtoday)).setText(v.getContext().getString(R.string.n_a));

		if(hightoday != null && !hightoday.equals(""))
			((TextView)v.findViewById(R.id.hightoday)).setText(UnitConvert.Degrees(hightoday, 
					Config.isMetricDataSource, gAppInstance.isOutputMetric()) + Constants.DEGREE_SYMBOL);
		else
			((TextView)v.findViewById(R.id.hightoday)).setText(v.getContext().getString(R.string.n_a));				        

		
		if(humidity != null && !humidity.equals(""))
			((TextView)v.findViewById(R.id.humidity)).setText(humidity + "%");
		else
			((TextView)v.findViewById(R.id.humidity)).setText(v.getContext().getString(R.string.n_a));
		
		if(altimeter != null && !altimeter.equals("")){
			((TextView)v.findViewById(R.id.barometer)).setText(
						UnitConvert.Barom(altimeter, Config.isMetricDataSource, gAppInstance.isOutputMetric()) + pt);
		}
		else
			((TextView)v.findViewById(R.id.barometer)).setText(v.getContext().getString(R.string.n_a));

		// Any exception thrown while converting or setting preciptoday, including one raised for
		// unusable input, falls back to n_a rather than stopping the rest of the layout.
		try {
			((TextView)v.findViewById(R.id.preciptoday)).setText(
					UnitConvert.Precip(preciptoday, Config.isMetricDataSource, gAppInstance.isOutputMetric())
			);
		}
		catch (Exception e) {
			((TextView)v.findViewById(R.id.preciptoday)).setText(v.getContext().getString(R.string.n_a));
		}
		
		// The wind vane is always hidden here when the layout has one; a layout without it returns
		// null and is skipped.
		WindView wv = (WindView)v.findViewById(R.id.windvane);
		if(wv != null){
			wv.setVisibility(View.GONE);
		}
		
		// The direction becomes "variable" when the speed is null or exactly "0", or the direction
		// is null. For example, "NW" with "12" stays "NW", which gives "NW <converted 12> mph"
		// when the output is not metric.
		String windreport = winddirection;
		if(windspeed == null || windspeed.compareTo("0") == 0 || winddirection == null)
			windreport = v.getContext().getString(R.string.variable);

		// Speed text is shown only when it parses above zero, so a "0" speed ends as n_a even
		// though the direction was already set to "variable". The kph or mph label follows the
		// output preference alone.
		if(NumberUtils.parseDouble(windspeed) > 0) {
			((TextView)v.findViewById(R.id.windspeed)).setText(
					windreport + " " + UnitConvert.Speed(windspeed, Config.isMetricDataSource, gAppInstance.isOutputMetric())
					+ " " + v.getContext().getString(gAppInstance.isOutputMetric() ? R.string.kph : R.string.mph));
		} else {
			((TextView)v.findViewById(R.id.windspeed)).setText(v.getContext().getString(R.string.n_a));
		}
		
		// The suffix follows the output preference. A null visibility shows n_a; any other value
		// goes through UnitConvert.Speed with the same unit flags as the wind speed.
		String subfix = gAppInstance.isOutputMetric() ? " km" : " miles";				
		((TextView)v.findViewById(R.id.visibility)).setText(
				visibility == null ? v.getContext().getString(R.string.n_a) :
					  UnitConvert.Speed(visibility, Config.isMetricDataSource, gAppInstance.isOutputMetric()) 
					+ subfix			
		);
	}
}
