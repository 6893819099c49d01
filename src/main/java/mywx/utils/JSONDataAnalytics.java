/*
 * Reads JSON replies whose top-level object holds a "root" array, and pulls out a status check, a
 * session token, a description, a location id or a list of locations. Each method parses the raw
 * string again on its own, so the methods can be called in any order and share no state.
 * Single-value lookups read only the first element of "root", while the location list walks every
 * element. A JSONException is printed and turned into a fallback value: false, an empty string, -1
 * or null.
 */
package mywx.utils;

import java.util.ArrayList;
import java.util.List;

import mywx.data.utils.MyWxMobileApp.LocationInfoFromServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONDataAnalytics {
	
	private static final String STATUSCODE="statusCode";
	private static final String ROOT="root";
	private static final String DESCRIPTION="description";
	private static final String DB100="DB100";
	public static final String SESSIONTOKEN_LOGIN="sessionToken";
	public static final String DISPLAYORDER="displayOrder";
	public static final String LABELID_RECEIVE="locationID";
	public static final String LABELID_SEND="locationid";
	public static final String LABEL="label";
	public static final String LONTITUDE="longitude";
	public static final String LATITUDE="latitude";
	public static final String TOKEN="sessiontoken";
	public static final String ADD="add";
	public static final String REMOVE="remove";
	public static final String ACTION="action";
	public static final String ISDEFAULT="isDefaultLocation";
	public static final String ISALERTCONF="isAlertConfigured";
	
	/**
	 * True only when the first element of "root" has statusCode equal to "DB100". A missing key,
	 * an empty array or malformed text all give false.
	 */
	public static boolean checkJSONData(String rawJSONStrin){
		JSONArray jsonArray;
		try {
			jsonArray = (JSONArray)(new JSONObject(rawJSONStrin)).get(ROOT);
			if(jsonArray!=null && jsonArray.getJSONObject(0).getString(STATUSCODE).equals(DB100))
				return true; 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns the first element's sessionToken, or "" when parsing fails or the field is absent.
	 */
	public static String getJSONDataToken(String rawJSONStrin){
		  JSONArray jsonArray;
		try {
			jsonArray = (JSONArray)(new JSONObject(rawJSONStrin)).get(ROOT);
			if(jsonArray!=null)
			  return jsonArray.getJSONObject(0).getString(SESSIONTOKEN_LOGIN);	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
    /**
     * Builds one location per element of "root" whose statusCode is "DB100" and silently skips the
     * other elements. An empty array gives an empty list.
     */
    public static List<LocationInfoFromServer> getJSONDataLocations(String rawJSONStrin){
	  JSONArray jsonArray;

	try {
		jsonArray = (JSONArray)(new JSONObject(rawJSONStrin)).get(ROOT);
		if(jsonArray!=null){
			List<LocationInfoFromServer> locationsList=new ArrayList<LocationInfoFromServer>();
			for (int i = 0; i < jsonArray.length(); i++) {
			  JSONObject itemInfoJsonObject = jsonArray.getJSONObject(i);
			  // Every field read below is required. If one is missing or has the wrong type, the
			  // call throws and the whole method returns null, dropping any locations already
			  // parsed.
			  if (itemInfoJsonObject!=null && itemInfoJsonObject.getString(STATUSCODE).equals(DB100)){
			   	LocationInfoFromServer location=new LocationInfoFromServer();
		        location.labelId=itemInfoJsonObject.getInt(LABELID_RECEIVE);
			    location.label=itemInfoJsonObject.getString(LABEL);
			    location.latitude=itemInfoJsonObject.getDouble(LATITUDE);
			    location.longtitude=itemInfoJsonObject.getDouble(LONTITUDE);	
			    location.displayOrder=itemInfoJsonObject.getInt(DISPLAYORDER);	
			    location.isDefault=itemInfoJsonObject.getInt(ISDEFAULT);	
			    location.isAlertConfigured=itemInfoJsonObject.getInt(ISALERTCONF);	
			   locationsList.add(location);
			  }
			}
			return locationsList;
		}
	} catch (JSONException e) {
		e.printStackTrace();
	}
	
	// Reached only after a JSONException, so callers must tell null (failure) apart from an empty
	// list (no matching entries).
	return null;
	}
	
	public static String getJSONDataDescription(String rawJSONStrin){
		  JSONArray jsonArray;
		try {
			jsonArray = (JSONArray)(new JSONObject(rawJSONStrin)).get(ROOT);
			if(jsonArray!=null)
			  return jsonArray.getJSONObject(0).getString(DESCRIPTION);	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Reads the id from the same "locationID" key that the location list uses for each entry.
	 */
	public static Integer getJSONDataLabelID(String rawJSONStrin){
		  JSONArray jsonArray;
		  try {
			jsonArray = (JSONArray)(new JSONObject(rawJSONStrin)).get(ROOT);
			if(jsonArray!=null)
			  return jsonArray.getJSONObject(0).getInt(LABELID_RECEIVE);	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	  // -1 marks failure; a real id read from the reply is returned unchanged.
	  return -1;
	}
	
}
