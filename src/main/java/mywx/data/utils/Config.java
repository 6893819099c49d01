/*
 * Central constants and URL builders for the app's web services and screens. Page lists the main
 * tabs and their activity classes. SectorVars maps map-layer type codes to service variable names
 * and builds overlay image, legend and point-data URLs; some of these derive a viewport from the
 * MapView projection. The top-level static methods take a base address from a string resource and
 * append query parameters directly, with no separator, so each resource must end ready for a
 * parameter name. Mutable static flags such as isMetricDataSource are shared by the whole app.
 */
package mywx.data.utils;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.Calendar;

import mywx.mobile.MainTabActivity;
import mywx.mobile.R;

public class Config {
	
	public static final String TAG = "Configuration";
	
	/**
	 * One main tab: its label and the package and class of the activity it opens. The constructor
	 * leaves mListener and textView null.
	 */
	public static class Page {
		
		public static final String LABEL_CURRENT = "Current";
		public static final String LABEL_MAP = "Map";
		public static final String LABEL_HOURLY = "Hourly";
		public static final String LABEL_TEN_DAY = "10 Day";
		public static final String LABEL_NEWS = "News";
		public static final String LABEL_ALERT = "Alerts";

		/**
		 * These indexes match the order of getMainTabPages, from Current at 0 to Alerts at 5.
		 * Reordering that list means changing these values too.
		 */
		public static final int CURRENT_INDEX = 0;
		public static final int MAPS_INDEX = 1;		
		public static final int HOURLY_INDEX = 2;
		public static final int TEN_DAY_INDEX = 3;
		public static final int NEWS_INDEX = 4;
		public static final int ALERT_INDEX = 5;
		
		public String label;		
		public String packageName;
		public String className;
		public MainTabActivity.PageSelectListener mListener;
		public TextView textView;
		
		public Page(String label, String packagename, String classname) {		
			this.label = label;
			this.packageName = packagename;
			this.className = classname;
		}
				
		@Override
		public String toString(){
			return "label = " + label + " package = " + packageName + " className = " + className;			
		}
		
		/**
		 * Builds a new list on every call, so callers may change it. All six pages use PACKAGE as
		 * their package name.
		 */
		public static ArrayList<Page> getMainTabPages(){
			ArrayList<Page> ret = new ArrayList<Config.Page>();
			ret.add(new Page(LABEL_CURRENT, PACKAGE, "mywx.mobile.MainCityActivity"));
			ret.add(new Page(LABEL_MAP, PACKAGE, "mywx.mobile.MapWeatherActivity"));
			ret.add(new Page(LABEL_HOURLY, PACKAGE, "mywx.mobile.HourlyWebActivity"));

			ret.add(new Page(LABEL_TEN_DAY, PACKAGE, "mywx.mobile.NDays10Activity"));
			ret.add(new Page(LABEL_NEWS, PACKAGE, "mywx.mobile.NewsPage"));
			ret.add(new Page(LABEL_ALERT, PACKAGE, "mywx.mobile.AlertActivity"));
			return ret;
		}
	} 
	
	/**
	 * One map layer. The constructor stores its type code and resolves the service variable name
	 * once into var, which the instance URL builders append.
	 */
	public static class SectorVars{
		public static final String TYPE_SKYCONDITION = "sky";
		public static final String TYPE_RAIN = "AccumRainTotal";
		public static final String TYPE_SNOW = "AccumSnowTotal";
		public static final String TYPE_ICE = "AccumIceTotal";
		public static final String TYPE_TEMP = "temperature";
		public static final String TYPE_HUMIDITY = "RelativeHumidity";
		public static final String TYPE_WIND = "windspeed";
		public static final String TYPE_CLOUD = "IRPlus"; 
		public static final String TYPE_NWS = "nws";
		public static final String TYPE_FEELSLIKE = "feelslike";
		public static final String TYPE_LIGHTING = "lighting";
		public static final String TYPE_STROM = "stormcell";
		public static final String TYPE_RADAR = "radar";
			
		/**
		 * Cloud and radar use negative codes so they never collide with the forecast and
		 * point-layer codes 0 to 10.
		 */
		public static final int CLOUD_VARS = -1;
		public static final int RADAR_VARS = -2;
		public static final int FORECAST_SKY = 0;
		public static final int FORECAST_RAIN = 1;
		public static final int FORECAST_SNOW = 2;
		public static final int FORECAST_ICE = 3;
		public static final int FORECAST_Temperature = 4;
		public static final int FORECAST_Feelslike = 5;
		public static final int FORECAST_HUMIDITY = 6;	
		public static final int FORECAST_Windgust = 7;		
		public static final int NWS = 8;
		public static final int LIGHTING = 9;
		public static final int STORM_CELL = 10;
		
		public int type;
		public String var;
		public SectorVars(int type){
			this.type = type;
			var = getVarByType(type);
		}		
			
		/**
		 * Any code without a case keeps the literal "UNKNOW". For example, FORECAST_Windgust (7)
		 * maps to "windspeed".
		 */
		private static String getVarByType(int type){
			String var = "UNKNOW";
			switch(type){			
			case FORECAST_SKY: var = TYPE_SKYCONDITION; break;
			case FORECAST_RAIN: var = TYPE_RAIN; break;
			case FORECAST_SNOW: var = TYPE_SNOW; break;
			case FORECAST_ICE: var = TYPE_ICE; break;
			case FORECAST_Temperature: var = TYPE_TEMP; break;
			case FORECAST_Feelslike: var = TYPE_FEELSLIKE; break;
			case FORECAST_HUMIDITY: var = TYPE_HUMIDITY;break;
			case FORECAST_Windgust: var = TYPE_WIND; break;
			case NWS: var = TYPE_NWS;break;
			case CLOUD_VARS: var = TYPE_CLOUD; break;
			case RADAR_VARS: var = TYPE_RADAR; break;
			case LIGHTING: var = TYPE_LIGHTING; break;
			case STORM_CELL: var = TYPE_STROM;  break;
			
			default: break;
			}
			
			return var;
		}
		
		/**
		 * The type argument picks the branch, but the forecast branch appends this instance's var.
		 * The argument should therefore match the type given to the constructor. NWS, LIGHTING,
		 * STORM_CELL and any unknown code return null.
		 */
		public final String getOverLayIndexUrl(Context context, int type){
			String url = null;
			switch(type){					
			case FORECAST_Feelslike:
			case FORECAST_Temperature:
			case FORECAST_HUMIDITY:
			case FORECAST_Windgust:
			case FORECAST_SKY:
			case FORECAST_SNOW:
			case FORECAST_RAIN:
			case FORECAST_ICE:{
					url = context.getString(R.string.URL_futurecast_overlay);	
					url += "YOUR_ACCESS_TOKEN" + "&var=" + var;
				}
				break;
				
			case CLOUD_VARS:{
					url = context.getString(R.string.URL_cloud_overlay);
					url += "YOUR_ACCESS_TOKEN";
				}
				break;
			case RADAR_VARS:{
					url = context.getString(R.string.URL_radar_overlay);
					url += "at=YOUR_ACCESS_TOKEN";
					
				}
				break;
			}
			
			return url;
		}
		
		/**
		 * Get overlay image URL for the visible map area, widened by paddingPixels on every side.
		 * This method only returns the url; lightning and storm cells have no overlay image and give null.
		 * @param context
		 * @param vars
		 * @param mapView
		 */
		public final String getOverlayImageUrl(Context context, int vars, MapView mapView, int paddingPixels,  
				String time, int imageScaleDown) {
			// Builds the address in two steps. The switch picks the base URL and, for forecast
			// layers only, the var parameter. After that, the padded viewport bounds, image size,
			// token, optional time and var are appended.
			StringBuilder url = new StringBuilder();
			String varParam = null;
			
			switch(vars){
			case FORECAST_Feelslike:
			case FORECAST_Temperature:
			case FORECAST_HUMIDITY:
			case FORECAST_Windgust:
			case FORECAST_SKY:
			case FORECAST_SNOW:
			case FORECAST_RAIN:
			case FORECAST_ICE:{
					String baseUrl = context.getString(R.string.URL_futurecast_map);	
					url.append(baseUrl);	
					varParam = var;
				}
				break;
				
			case CLOUD_VARS:{
					String baseUrl = context.getString(R.string.URL_cloud_map);
					url.append(baseUrl);
				}
				break;
			case RADAR_VARS:{
					String baseUrl = context.getString(R.string.URL_radar_map);
					url.append(baseUrl);
					url.append("vs=0.9&passkey=YOUR_PASSKEY&datatype=radar&type=tile&mask=0&var=reflectivity_w_wintermask&");
				}
				break;
				
			// Lightning and storm cells return before the projection is read, so they never touch
			// mapView.
			case LIGHTING:
			case STORM_CELL:
				return null;
			case NWS:{						
					String baseUrl = context.getString(R.string.URL_news_map);
					url.append(baseUrl);					
				}
				break;
			}
			
			// Maps the pixel corners (-padding, -padding) and (width+padding, height+padding) to
			// geo points. The E6 microdegree values are divided by 1E6 to get degrees. The centre
			// longitude is the mean of the two edges; for example, -100000000 and -90000000 give
			// -95.0.
			Projection projection = mapView.getProjection();
			GeoPoint geoUL = projection.fromPixels(0 - paddingPixels, 0 - paddingPixels);
			GeoPoint geoLR = projection.fromPixels(mapView.getWidth() + paddingPixels, 
					mapView.getHeight() + paddingPixels);
			double latUpper = (geoUL.getLatitudeE6() / 1E6);
			double latLower = (geoLR.getLatitudeE6() / 1E6);
			double longtituede = ((geoUL.getLongitudeE6() + geoLR.getLongitudeE6()) / 2.0 / 1E6);						
													
				try{
					/* Image size is the padded map size divided by imageScaleDown. */
					int width = (mapView.getWidth() + paddingPixels * 2) / imageScaleDown;
					// Integer division truncates. For example, a 480x800 map with padding 32 and
					// scale 2 gives width (480+64)/2=272 and height (800+64)/2=432. An
					// imageScaleDown of 0 throws ArithmeticException, which the catch below logs,
					// and the URL is then returned without any viewport parameters.
					int height = (mapView.getHeight() + paddingPixels * 2) / imageScaleDown;
					url.append("loncenter=").append(longtituede).append("&latupper=")
						.append(latUpper).append("&latlower=").append(latLower).append("&width=").append(width)
						.append("&height=").append(height).append("&at=")
						.append("YOUR_ACCESS_TOKEN");					
					
					// Time is optional; when it is null the service gets no time parameter.
					if(time != null)
						url.append("&time=").append(time);
					
					// varParam is set only in the forecast branch, so cloud, radar and NWS image
					// URLs never carry var.
					if(varParam != null)
						url.append("&var=").append(varParam);
				}catch(Exception e){					
					Log.e("SectorVars", " build get image requirement url failed", e);
				}
						
			return url.toString();
		}
		
		/**
		 * mapView is read only in the NWS branch; the other types ignore it. Any type without a
		 * case, such as LIGHTING or STORM_CELL, returns null.
		 */
		public final String getOverlyaLegendUrl(Context context, int vars, MapView mapView){
			String url = null;
			switch(vars){
			case FORECAST_Feelslike:
			case FORECAST_Temperature:
			case FORECAST_HUMIDITY:
			case FORECAST_Windgust:
			case FORECAST_SKY:
			case FORECAST_SNOW:
			case FORECAST_RAIN:
			case FORECAST_ICE:
			// Cloud shares the futurecast legend base and appends its own var, here "IRPlus", as
			// the legend variable.
			case CLOUD_VARS:{
					url = context.getString(R.string.URL_futurecast_legend);
					url += "width=600&height=20&at=YOUR_ACCESS_TOKEN&var=" + var;
				}
				break;				
			case RADAR_VARS:{
					url = context.getString(R.string.URL_radar_legend);
					url += "width=1000&height=20&at=YOUR_ACCESS_TOKEN";
				}
				break;
				
			case NWS:{
					// The NWS legend is a fixed 500x500 image over the viewport padded by
					// MAP_IMAGE_PADDING. The bounds are computed the same way as in
					// getOverlayImageUrl.
					String imagesize = "500";
					int paddingPixels = MAP_IMAGE_PADDING;
					Projection projection = mapView.getProjection();
					GeoPoint geoUL = projection.fromPixels(0 - paddingPixels, 0 - paddingPixels);
					GeoPoint geoLR = projection.fromPixels(mapView.getWidth() + paddingPixels, 
							mapView.getHeight() + paddingPixels);
					double latUpper = (geoUL.getLatitudeE6() / 1E6);
					double latLower = (geoLR.getLatitudeE6() / 1E6);
					double longtituede = ((geoUL.getLongitudeE6() + geoLR.getLongitudeE6()) / 2.0 / 1E6);
										
					url = context.getString(R.string.URL_news_legend);
					url += "latupper=" + latUpper + "&latlower=" + latLower + "&loncenter=" + longtituede + "&height=" + imagesize +
						"&&width=" + imagesize + "&at=YOUR_ACCESS_TOKEN";
									
				}				
				break;
			}
			return url;
		}
		
		/**
		 * This method is static, so it uses no instance var. The layer comes only from vars, and
		 * only LIGHTING and STORM_CELL give a URL; every other code returns null.
		 */
		public static String getOverlayPointUrl(Context context, int vars, MapView mapView, int paddingPixels, 
				String lat, String lon){
			String url = null;
			String baseUrl = null;
			
			// A position is computed only when both coordinates are null. It is the centre of the
			// padded viewport, with each axis averaged from the two corners. If only one
			// coordinate is null, both are used as given.
			if(lat == null && lon == null){
				//calculates latitude and longitude if not provided.
				Projection projection = mapView.getProjection();
				GeoPoint geoUL = projection.fromPixels(0 - paddingPixels, 0 - paddingPixels);
				GeoPoint geoLR = projection.fromPixels(mapView.getWidth() + paddingPixels, 
						mapView.getHeight() + paddingPixels);				
				double longtituede = ((geoUL.getLongitudeE6() + geoLR.getLongitudeE6()) / 2.0 / 1E6);
				double latitude = ((geoUL.getLatitudeE6() + geoLR.getLatitudeE6()) / 2.0 / 1E6);
				lon = String.valueOf(longtituede);
				lat = String.valueOf(latitude);
			}
					
	        StringBuilder sb=new StringBuilder();
			
			switch(vars){
			case LIGHTING:{
					baseUrl = context.getString(R.string.URL_lightning);
					
					// zoom level clamped to 4..14, 9 when there is no map
					int level = 9;
					// The fallback level 9 can apply only when mapView is null. Since the
					// projection step above reads mapView, that case needs lat and lon both
					// supplied.
					if(mapView != null)
						level = mapView.getZoomLevel();
					// Clamps the zoom to 4..14: a zoom of 17 sends 14, and 2 sends 4.
					level = Math.max(4, level);
					level = Math.min(14, level);
					sb.append(baseUrl).append("lat=").append(lat).append("&lon=").append(lon).append("&radius=3000").
						append("&level=").append(level).append("&at=YOUR_ACCESS_TOKEN");
					url = sb.toString();
				}
				break;
				
			case STORM_CELL:{
					baseUrl = context.getString(R.string.URL_stormcells_txt);
					// Storm cells always use a fixed 250-mile search around the point.
					sb.append(baseUrl).append("miles=250").append("&lat=").append(lat)
						.append("&lon=").append(lon).append("&at=YOUR_ACCESS_TOKEN");
					url = sb.toString();
				}
				break;
			}						
			
			return url;
		}
	}
	
	/**
	 * getCCDataUrl appends this constant; the other builders put the same literal inline.
	 */
	public static final String TOKEN = "YOUR_ACCESS_TOKEN";	
	public static final int MAX_OVERLAY_IMAGES = 12;  
	/**
	 * Tells CC which units the stored report values are in. It is static and mutable, so a change
	 * affects every later conversion.
	 */
	public static boolean isMetricDataSource = false;
	/**
	 * Pixels added on each side of the map for the NWS legend bounds.
	 */
	public static final int MAP_IMAGE_PADDING = 32; 
	public static final int MAX_LOCATION_SEARCH_MATCH = 8;
	public static boolean defaultMetricPolicy = false;
	public static boolean supportMapZoom = true;
	public static boolean showForecastAttribution = true;
	public static final String PACKAGE = "mywx.mobile";
	public static final String PACKAGE_SNS = "mywx.mobile.sms";
	public static final String SNS_TYPE="sns_type";
	public static final String SNS_LABEL_NAME="sns_label";
	public static final int SNS_TWITTER=1;
	public static final int SNS_FACEBOOK=2;
	  
	/** Keys used for storing user's info.*/
	public static final String APPVERSION="appversion";
	public static final String EMAIL="email";
	public static final String PASSWORD="password";
	public static final String IDTOKEN="idtoken";
	public static final String PROMOTOKEN="promotoken";
	public static final String CANPROMO="canpromo";
	public static final String FIRST_NAME="firstname";
	public static final String LAST_NAME="lastname";
	public static final String LOGOUT="logout";
	public static final String APPID="appid";
	public static final String HNADSETTOKEN="handsettoken";
	public static final String HANDSETMODEL="handsetmodel";
	
	public static final String LANG_CODES="langcodes";
	
	public static final String APPID_NAME="android-mywx";	
	
	/**
	 * Default help address. setWebHelpUrl can replace it at runtime, and the new value is shared
	 * across the app because the field is static.
	 */
	private static String webHelpUrl = "http://help.example/_cs/FindAnswers.aspx?COID=YOUR_COID";
	
	/**
	 * Fields are not zero-padded, giving text like "14H 5M 9S 27ms" from the device's local
	 * calendar.
	 */
	public static String getCurrentTime(){
		java.util.Calendar cl = Calendar.getInstance();
		return cl.get(Calendar.HOUR_OF_DAY) + "H " + cl.get(Calendar.MINUTE) + "M " + 
			cl.get(Calendar.SECOND) + "S " + cl.get(Calendar.MILLISECOND) + "ms";
	}
	
	public static String getWebHelpUrl() {return webHelpUrl;}
	public static void setWebHelpUrl(String url) {webHelpUrl = url;}
	
	/**
	 * The version string is appended directly to the resource address with no parameter name
	 * added.
	 */
	public static String getAppConfigUrl(Context context, String version){
		String url = context.getString(R.string.URL_config_data);
		url += version;
		return url;
	}
	
	public static String getCCDataUrl(Context context, String lat, String lon){
		String baseURL = context.getString(R.string.URL_current_conditions);
		StringBuilder url = new StringBuilder(baseURL);
		url.append("lat=").append(lat).append("&lon=").append(lon).
			append("&at=").append(TOKEN);	
		return url.toString(); 
	}	
	
	/**
	 * Latitude and longitude are joined with a colon into one latlon value and text=true is added.
	 * This URL carries no access token.
	 */
	public static String getNWSDetailUrl(Context context, String lat, String lon){
		String baseURL = context.getString(R.string.URL_news_alerts);
		StringBuilder url = new StringBuilder(baseURL);
		url.append("latlon=").append(lat).append(":").append(lon)
			.append("&text=true");
		return url.toString();
	}
	
	/**
	 * metric is passed through as given, unlike getHourlyWebUrl, which derives it from
	 * preferences.
	 */
	public static String getNDay10DetailUrl(Context context, String lat, String lon, String metric){
		String baseURL = context.getString(R.string.URL_10_day_detail);
		StringBuilder url = new StringBuilder(baseURL);
		url.append("lat=").append(lat).append("&lon=").append(lon).
			append("&metric=").append(metric);
		return url.toString(); 
	}
	
	public static String getHourForecastDetailUrl(Context context, String lat, String lon, String metric){
		String baseURL = context.getString(R.string.URL_hourly_forecast);
		StringBuilder url = new StringBuilder(baseURL);
		// The comma-joined latitude and longitude form the value of the token parameter, followed
		// by format=xhour and the metric flag.
		url.append("token=");
		url.append(lat).append(",").append(lon).
			append("&format=xhour&metric=").append(metric);
		return url.toString(); 
	}
	
	/**
	 * subfix is appended verbatim, so the caller supplies all the remaining path or query text.
	 */
	public static String getStormCellDetailUrl(Context context, String subfix){		
		String baseUrl = context.getString(R.string.URL_storm_cell_detail);
		StringBuilder url = new StringBuilder(baseUrl);
		url.append(subfix);
		return url.toString();
	}
	
	public static String getRegisterUrl(Context context){
		return context.getString(R.string.URL_register);
	}
	
	public static String getLoginUrl(Context context){
		return context.getString(R.string.URL_verify_login);
	}
	
	public static String getRegistrantLocatonsListUrl(Context context){
		return context.getString(R.string.URL_get_location_list);
	}
	
	public static String getEditServerLocationsUrl(Context context){
		return context.getString(R.string.URL_edit_registration);
	}
	
	/**
	 * Compose a URL for the hourly web page.
	 * @param context
	 * @param lat latitude of user favorate location
	 * @param lon longtitude of user favorate location.
	 * @return a url for the Hourly web-page. 
	 */
	public static String getHourlyWebUrl(Context context, String lat, String lon) {
		String baseUrl = context.getString(R.string.URL_hourly_web);
		// The preference is read on every call, so the metric flag, sent as 1 or 0, follows the
		// user's current setting.
		boolean metric = PreferenceCache.getInstance(context).isOutputMetric();
		
		StringBuilder url = new StringBuilder();
		url.append(baseUrl).append("lat=").append(lat).append("&lon=").append(lon).append("&metric=").append(metric ? "1" : "0");
		
		return url.toString();
	}	
	
	/**
	 * Only latitude and longitude are appended; this URL carries no access token.
	 */
	public static String getSearchLocationUrl(Context context, String lat, String lon){
		String baseUrl = context.getString(R.string.URL_search_location);		
		StringBuilder url = new StringBuilder(baseUrl);
		url.append("lat=").append(lat).append("&lon=").append(lon);
		return url.toString();
	}
}
