package mywx.data.utils;

import mywx.utils.UserLocation;

/**
 * The view (in MVC terms), when something changes in the model that is in
 * some way locationSpecific, then we want the view to be triggered by the
 * model, so that things outside of the view can trigger refreshes.
 */
public interface LocationStatusListener {
    void onGetLocationConditionFromServer(int ind);

    void onGetAllLocationsConditionFromServer();
    
    /**
     * failLocID is an Integer and may be null.
     */
    void onAddLocation(UserLocation location, Integer failLocID);
    
    boolean onDownloadLocation(String url);
}
