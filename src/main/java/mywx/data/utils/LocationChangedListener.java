/*
 * Callback that receives a location name and coordinates as strings.
 */
package mywx.data.utils;

public interface LocationChangedListener {
    public void locationChanged(String name, String lat, String lon);
}
