/*
 * Parses lightning flash reports for each UserLocation, keeps a summary per location, and can show
 * or hide the lightning display and gather every flash as a map point. Update builds a
 * LightningSummary from the lat, lon and count attributes of each "flash" element. Layout and
 * getLightningLocations read the stored summaries, and clear removes them all.
 */
package mywx.data.utils;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Hashtable;

import mywx.mobile.R;
import mywx.utils.UserLocation;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Lightning {
    static final String[] elements = { "flash" };
    static final String[] attributes = { "lat", "lon", "count" };
    private Hashtable<UserLocation, LightningSummary> obs;

    public Lightning() {
        obs = new Hashtable<UserLocation, LightningSummary>();
    }

    /**
     * A flash without one of the three attributes, or with a value that is not a number, throws
     * before put, so the whole summary for this update is dropped and the previous one is kept.
     */
    public void Update(UserLocation loc, Object response) {
        Document doc = (Document) response;
        try {
            LightningSummary ls = new LightningSummary();
            {
                NodeList nl = doc.getElementsByTagName(elements[0]);
                for(int i = 0; i < nl.getLength(); i++) {
                    Node n = nl.item(i);
                    NamedNodeMap nnm = n.getAttributes();
                    Hashtable<String,String> ht = new Hashtable<String, String>();
                    for(int j = 0; j < attributes.length; j++) {
                        String s = nnm.getNamedItem(attributes[j]).getNodeValue();
                        ht.put(attributes[j], s);
                    }
                    ls.addReport(new LightningReport(Double.parseDouble(ht.get(attributes[0])),
                                                     Double.parseDouble(ht.get(attributes[1])),
                                                     Integer.parseInt(ht.get(attributes[2]))));
                }
            }
            obs.put(loc, ls);
        } catch (Exception e) {
            Log.e("exception", String.valueOf(e.getMessage()));
        }
    }

    public boolean containLocation(UserLocation loc) {
        return obs.containsKey(loc);
    }

    /**
     * The display is shown only for a location with a stored summary; the summary's own Layout
     * then hides it again when the flash counts add up to 0.
     */
    public void Layout(View v, UserLocation loc) {
        if(loc != null) {
            if(obs.containsKey(loc)) {
                v.findViewById(R.id.lightningdisplay).setVisibility(View.VISIBLE);
                obs.get(loc).Layout(v);
            }
            else {
                v.findViewById(R.id.lightningdisplay).setVisibility(View.GONE);
            }
        }
    }

    class LightningReport {
        double lat;
        double lon;
        int count;

        public LightningReport(double lat, double lon, int count) {
            this.lat = lat;
            this.lon = lon;
            this.count = count;
        }
    }

    class LightningSummary extends ArrayList<LightningReport> {
        /**
         * Sum of the count attribute over all added reports, for example 3 and 4 give 7, which is
         * not the same as the list size.
         */
        private int totalReports = 0;

        private static final long serialVersionUID = 1L;

        public LightningSummary() {
            super();
        }

        public void Layout(View v) {
            View display = v.findViewById(R.id.lightningdisplay);
            if(display != null) {
                display.setVisibility(totalReports > 0 ? View.VISIBLE : View.GONE);
            }
            TextView tv = (TextView)v.findViewById(R.id.lightningstatus);
            if(tv != null) {
                tv.setText(v.getContext().getString(R.string.lightningreported));
            }
        }

        public void addReport(LightningReport lightningReport) {

            this.add(lightningReport);
            this.totalReports += lightningReport.count;
        }
    }

    /**
     * Collects the reports of every location into one list with no removal of duplicates; for
     * example, lat 38.5 becomes 38500000 microdegrees.
     */
    public ArrayList<GeoPoint> getLightningLocations() {
        ArrayList<GeoPoint> ret =new ArrayList<GeoPoint>();
        for(LightningSummary s : obs.values()){
            for(int i=0; i<s.size(); i++){
                LightningReport rpt = s.get(i);
                GeoPoint pt = new GeoPoint((int)(rpt.lat * 1e6), (int)(rpt.lon * 1e6));
                ret.add(pt);
            }
        }
        return ret;
    }

    public void clear() {
        obs.clear();
    }
}
