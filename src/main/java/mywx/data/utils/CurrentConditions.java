/*
 * Turns current conditions XML documents into CC objects, stores one per UserLocation, and fills
 * list rows and detail screens from that store. Update is the entry point: parseCurrentConditions
 * takes the text of the first node for each tag in elements into a string table, maps those
 * strings onto CC fields, resolves icon drawables through a shared cache and works out the report
 * time and age. LayoutPartial and layoutDetailView then read the stored CC for a location, so a
 * location with no successful Update shows only its label.
 */
package mywx.data.utils;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mywx.mobile.R;
import mywx.utils.NumberUtils;
import mywx.utils.UserLocation;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses current conditions documents and keeps the results per location,
 * laying them out into views on request.
 */
public class CurrentConditions {
    /**
     * Latest parsed conditions per location; an entry is replaced on each successful Update and
     * left as it was when parsing throws.
     */
    private Hashtable<UserLocation, CC> obs;

    private static final String TAG = "CurrentConditionsInfo";

    private static final String TEMPERATURE = "temperature";
    private static final String CITY = "city";
    private static final String SKY_CONDITIONS = "sky-conditions";
    private static final String DAYLIGHT = "daylight";
    private static final String ICON_SELECT = "icon-select";
    private static final String TIME = "time"; // observation time not local time
    private static final String FEELS_LIKE = "feels-like";
    private static final String ALTIMETER = "altimeter";
    private static final String WIND_SPEED = "wind-speed";
    private static final String WIND_DIRECTION = "wind-direction";
    private static final String WIND_DIRECTION_DEGREES = "wind-direction-degrees";
    private static final String HIGH_TODAY = "high-today";
    private static final String LOW_TODAY = "low-today";
    private static final String RELATIVE_HUMIDITY = "relative-humidity";
    private static final String VISIBILITY = "visibility";
    private static final String PRECIP_TODAY = "precip-today";
    private static final String SUNRISE = "sunrise";
    private static final String SUNSET = "sunset";
    private static final String PRESSURE_TENDENCY = "pressure-tendency";
    private static final String DEW_POINT = "dew-point";
    private static final String DATEABBR = "dateabbr";
    private static final String ATTRIBUTION = "attribution";
    private static final String WCI_ICON_NAME = "wci-icon-name";


    /**
     * Tags read from the document; a tag that is absent or has no child node leaves its CC field
     * null.
     */
    private static final String[] elements = {
        TEMPERATURE,
        CITY,
        SKY_CONDITIONS,
        DAYLIGHT,
        ICON_SELECT,
        TIME,
        DATEABBR,
        FEELS_LIKE,
        ALTIMETER,
        WIND_SPEED,
        WIND_DIRECTION,
        WIND_DIRECTION_DEGREES,
        RELATIVE_HUMIDITY,
        PRECIP_TODAY,
        PRESSURE_TENDENCY,
        DEW_POINT,
        ATTRIBUTION,
        HIGH_TODAY,
        LOW_TODAY,
        SUNRISE,
        SUNSET,
        VISIBILITY,
        WCI_ICON_NAME
    };

    /**
     * Maps wind direction codes to localized string ids; only these eight codes produce a
     * winddirection.
     */
    private static Hashtable<String, Integer> compass = new Hashtable<String, Integer>();

    /** Cache of drawable ids found by resource name, to avoid repeated lookups. */
    private static Map<String, Integer> drawableCache = new Hashtable<String, Integer>();

    /**
     * Fills the shared static compass table; building another instance puts the same eight pairs
     * again, which only overwrites them.
     */
    public CurrentConditions() {
        obs = new Hashtable<UserLocation, CC>();
        compass.put("N", R.string.north);
        compass.put("S", R.string.south);
        compass.put("E", R.string.east);
        compass.put("W", R.string.west);
        compass.put("NW", R.string.northwest);
        compass.put("NE", R.string.northeast);
        compass.put("SW", R.string.southwest);
        compass.put("SE", R.string.southeast);
    }

    /**
     * Exceptions thrown while parsing are logged, and the location keeps whatever CC it had
     * before.
     */
    public void Update(Context context, UserLocation loc, Object response) {
        Document doc = (Document) response;
        try {
            CC cc = parseCurrentConditions(context, doc);
            obs.put(loc, cc);
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }
    
    /**
     * Parse the incoming XML stream of current conditions and
     * return a CC object.
     * 
     * @param context The context in which to retrieve resources
     * @param doc The document to parse
     * @return The current conditions
     */
    public static CC parseCurrentConditions(Context context, Document doc) {
        
        // Build a hashtable of the results
        Hashtable<String, String> ht = new Hashtable<String, String>();
        String res;
        // Only the text of the first child of the first matching element is kept; for example, a
        // temperature element holding "72" stores "72" under "temperature".
        for (String element : elements) {
            try {
                res = null;
                NodeList nl = doc.getElementsByTagName(element);
                if (nl != null) {
                    Node n = nl.item(0);
                    if (null != n) {
                        Node first = n.getFirstChild();
                        // An empty element has no child node, so it leaves no entry in the table.
                        if (null != first) {
                            res = first.getNodeValue();
                        }
                    }
                }
                if (null != res) {
                    ht.put(element, res);
                }
            } catch (Exception e) {
                Log.i("CurrentConditions", "Update-hashing", e);
            }
        }
        
        // convert the hash into a CC object
        CC cc = new CC();
        // The attribution text is preferred as the station name; city is used only when
        // attribution is missing.
        cc.reportingstation = ht.containsKey(ATTRIBUTION) ? ht.get(ATTRIBUTION) : ht.get(CITY);
        cc.temp = ht.get(TEMPERATURE);
        cc.hightoday = ht.get(HIGH_TODAY);
        cc.lowtoday = ht.get(LOW_TODAY);
        cc.sky = ht.get(SKY_CONDITIONS);
        String iconSelect = ht.get(ICON_SELECT);
        String isDaylight = ht.get(DAYLIGHT);
        String iconName = ht.get(WCI_ICON_NAME);

        // Mostly cloudy icons are used when the icon name is missing or empty, or when no drawable
        // matches it.
        Integer iconResource = R.drawable.small_mostly_cloudy_day;
        Integer iconResourceLarge = R.drawable.large_mostly_cloudy_day;
        if(iconName != null && !"".equals(iconName)){
           // The name is lowercased to match drawable names; for example, "Sunny" looks up
           // "small_sunny" and "large_sunny".
           iconName = iconName.toLowerCase();
           String iconNameSmall = "small_" + iconName;
           iconResource = getIconId(context, iconNameSmall);
           // getIconId returns -1 for an unknown name, so each size falls back to its own default
           // on its own.
           if (iconResource < 0) {
               iconResource = R.drawable.small_mostly_cloudy_day;
           }
           
           String iconNameLarge = "large_" + iconName;
           iconResourceLarge = getIconId(context, iconNameLarge);
           if (iconResourceLarge < 0) {
               iconResourceLarge = R.drawable.large_mostly_cloudy_day;
           }
        }
        cc.iconResource = iconResource;
        cc.iconResourceLarge = iconResourceLarge;

        cc.feelslike = ht.get(FEELS_LIKE);
        cc.altimeter = ht.get(ALTIMETER);
        
        try {
            String windDir = ht.get(WIND_DIRECTION);
            // Hashtable rejects null keys, so a missing wind-direction throws here, and the catch
            // then leaves windspeed unset as well.
            if(compass.containsKey(windDir)){
                cc.winddirection = context.getString(compass.get(windDir));
                // Degrees are read only for a known direction code; a missing or non-numeric value
                // throws and skips the windspeed assignment below.
                cc.winddegrees = Integer.parseInt(ht.get(WIND_DIRECTION_DEGREES));
            }

            cc.windspeed = ht.get(WIND_SPEED);
        } catch (Exception e) {
            Log.i("CurrentConditions", "Update.windDirection", e);
        }

        cc.humidity = ht.get(RELATIVE_HUMIDITY);
        cc.ptendency = ht.get(PRESSURE_TENDENCY);
        cc.preciptoday = ht.get(PRECIP_TODAY);
        cc.dewpoint = ht.get(DEW_POINT);
        
        // TIME is a time without GMT offset reference
        parseReportDateTime(context, ht, cc);

        cc.sunrise = ht.get(SUNRISE);
        cc.sunset = ht.get(SUNSET);

        // Cap visibility at 10.00
        cc.visibility = ht.get(VISIBILITY);
        // Values above 10 are stored as the text "10.00"; for example, "25" becomes "10.00" and
        // "7.5" is kept as is.
        Double value = NumberUtils.parseDouble(cc.visibility);
        if(value > 10){
            cc.visibility = "10.00";
        }
        
        return cc;
        
    }

    /** 
     * Parses the report date and time and stores the report clock time
     * and its age in minutes into the given CC object.
     * @param context
     * @param ht
     * @param cc
     */
    private static void parseReportDateTime(Context context, Hashtable<String, String> ht, CC cc){
        // Both strings can be null; matcher then throws, and the catch leaves the defaults, so the
        // time shown is now and the age is 0 minutes.
        String timeString = ht.get(TIME);
        String dateAbbreviation = ht.get(DATEABBR);
        int elapsed = 0;
        Date d = new Date();
        int iHour = 0;
        int iMin = 0;
        int iMonth = 1;
        int iDay = 1;
        int iYear = 0;
        try {
            // The first h:mm in the time text is used; for example, "14:05" gives hour 14 and
            // minute 5.
            Pattern p = Pattern.compile("\\d{1,2}:\\d{1,2}");
            Matcher m = p.matcher(timeString);
            if(m.find()){
                String sHHMM = m.group();
                String[] hhmmToks = sHHMM.split(":");
                iHour = Integer.parseInt(hhmmToks[0]);
                iMin = Integer.parseInt(hhmmToks[1]);
            }

            // date in m/d/yyyy form
            p = Pattern.compile("\\d{1,2}/\\d{1,2}/\\d{4}");
            // For example, "3/7/2015" gives month 3, day 7 and year 2015.
            m = p.matcher(dateAbbreviation);

            if(m.find()){
                String sDate = m.group();
                String[] dateToks = sDate.split("/");
                iMonth = Integer.parseInt(dateToks[0]);
                iDay = Integer.parseInt(dateToks[1]);
                iYear = Integer.parseInt(dateToks[2]);
            }


            // This constructor reads the fields in the device time zone, so the millisecond value
            // is shifted by that zone's offset.
            Date reportTime = new Date(iYear-1900, iMonth-1, iDay, iHour, iMin,0);
            GregorianCalendar gCal = new GregorianCalendar();
            int timeOffset = gCal.get(Calendar.DST_OFFSET) + 
            gCal.get(Calendar.ZONE_OFFSET);
            Date localDate = new Date();
            long currentUTCTime = localDate.getTime();
            long reportUTCTime = reportTime.getTime();
            
            // Taking away the zone plus DST offset undoes that shift, so adjDiff is the age when
            // the fields hold UTC clock time; for example, 14:05 read at 14:35 UTC gives 1,800,000
            // ms.
            long adjDiff = currentUTCTime - reportUTCTime - timeOffset;
            // When the report time is now or later, the age stays 0 and the time shown stays now.
            if(adjDiff > 0){

                // Whole minutes, rounded down; 1,800,000 ms gives 30.
                elapsed = (int) (adjDiff / (60*1000));
                // The report instant in device time, which the "h:mm a" format below prints, such
                // as "9:05 AM".
                d = new Date(System.currentTimeMillis() - adjDiff);
            }

        } catch (Exception e) {
            Log.e("CurrentConditions", "parseReportDateTime", e);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        cc.reportTimeHHMMSS = sdf.format(d);
        
        String agoString = context.getResources().getString(R.string.minutesago);
        // The minutesago resource is used as a format string and filled with the elapsed minutes.
        cc.reportTime = String.format(agoString, elapsed);
    }


    /**
     * This function provides a window over the getIdentifier function in
     * android. Found ids are cached to prevent the unnecessary
     * recalculation while refreshing.
     * 
     * @param context
     * @param iconName
     * @return the drawable id, or -1 if there is none
     */
    private static Integer getIconId(Context context, String iconName) {
        // The cache is static, so all instances share it, and it holds only names that were found.
        Integer ret = drawableCache.get(iconName);

        if (ret == null) {
            int resId = context.getResources().getIdentifier(iconName,
                    "drawable", context.getPackageName());
            // Misses are not cached, so a missing name calls getIdentifier again on every parse.
            if (resId <= 0) {
                ret = -1;
            } else {
                ret = resId;
                drawableCache.put(iconName, ret);
            }
        }

        return ret;
    }

    public CC getCCDataByLocation(UserLocation location){
        // Returns null here because Hashtable.get throws on a null key.
        if (location == null) {
            return null;
        } else {
            return obs.get(location);

        }
    }

    public void LayoutPartial(View v, UserLocation loc, int i) {
        try {
            // i chooses the row background: 0 is light and 1 is deep. Any other value throws, the
            // catch logs it, and the label and data are left unset.
            v.setBackgroundDrawable(v.getResources().getDrawable(
                    new int[] { R.drawable.city_list_item_bg_light,
                            R.drawable.city_list_item_bg_deep }[i]));
            TextView tt = (TextView)v.findViewById(R.id.label);
            if (tt != null) {
                tt.setText(loc.label);
            }
            // Without parsed data, the row shows only the label.
            if (obs.containsKey(loc)) {
                obs.get(loc).layoutPartial(v);
            }
        } catch (Exception e) {
            Log.i("CurrentConditions", "LayoutPartial", e);
        }
    }

    /**
     * Load the details view with the supplied location's weather
     * conditions.
     * 
     * @param v Root view of details screen
     * @param loc Location to be shown
     */
    public void layoutDetailView(View v, UserLocation loc) {
        try {
            TextView tt = (TextView)v.findViewById(R.id.label);
            if (tt != null) {
                tt.setText(loc.label);
            }

            if (obs.containsKey(loc)) {
                // Fills the fields shared with list rows first, then the fields that appear only
                // on the detail screen.
                obs.get(loc).layoutPartial(v);
                obs.get(loc).layoutRemainder(v);
            }
        } catch (Exception e) {
            Log.w("CurrentConditions", "layoutDetailView", e);
        }
    }

}
