/*
 * Holds a labelled latitude/longitude pair as strings, with commas turned into dots at
 * construction, and compares locations by label, latitude and longitude.
 */
package mywx.utils;

/**
 * Wrapper for users locations.
 */
public class UserLocation {
    public String label;
    public String lat;
    public String lon;

    public UserLocation(String label, String lat, String lon) {
        this.label = label;

        // Turns a comma decimal separator into a dot, so "12,5" is stored as "12.5". lat and lon
        // must not be null here, or replace throws.
        this.lat = lat.replace(",",".");
        this.lon = lon.replace(",",".");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserLocation that = (UserLocation) o;

        // Because of that conversion, locations built from "1,5" and "1.5" compare equal and share
        // a hash code.
        if (label != null ? !label.equals(that.label) : that.label != null) return false;
        if (lat != null ? !lat.equals(that.lat) : that.lat != null) return false;
        if (lon != null ? !lon.equals(that.lon) : that.lon != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = label != null ? label.hashCode() : 0;
        result = 31 * result + (lat != null ? lat.hashCode() : 0);
        result = 31 * result + (lon != null ? lon.hashCode() : 0);
        return result;
    }


}
