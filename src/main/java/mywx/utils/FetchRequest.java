/*
 * Holds one fetch for FetchAgent: the URL, a response type selecting the parsing branch in doWork,
 * a caller-chosen context code, the FetchClient that receives the result, and an optional opaque
 * object or form-field map sent as the POST body. Each public constructor sets either the opaque
 * object or the map, never both. The package-private flags and httpRquest fields let FetchAgent
 * read the cancel bit and let InternetUtils record the live HTTP request. The token is carried
 * only so failures can be logged against it.
 */
package mywx.utils;

import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;

public class FetchRequest {

	private String mUrl;

	private int mResponseType;

	private int mContext;

	private FetchClient mTarget;

	private Map<String, String> mUploadContextMap;

	private Object mOpaque;

	private String token;

	/**
	 * Bit tested in flags by FetchAgent before and after the network call.
	 */
	public static final int FLAG_CANCEL = 0x01;

	/**
	 * Set by InternetUtils to the HttpGet or HttpPost being executed, before the request is sent.
	 */
	HttpRequestBase httpRquest;

	/**
	 * Package-private so FetchAgent can test FLAG_CANCEL directly; set only through setFlag within
	 * this class.
	 */
	int flags;

	/**
	 * Context codes are only stored, returned and printed here; their meaning lies with the
	 * caller.
	 */
	public static final int CONTEXT_CC = 0;

	public static final int CONTEXT_DOWNLOAD_LOCATIONS = -1;

	public static final int CONTEXT_LOCATION_ADD_TO_SERVER = -2;

	public static final int CONTEXT_LOCATION_REMOVE_FROM_SERVER = -3;

	public static final int CONTEXT_LOCATION_LIGHTING = -4;

	public static final int CONTEXT_MAP_LOOPADD = -7;

	public static final int CONTEXT_LOGIN = -8;

	public static final int CONTEXT_LOCATION_ALERT = -9;

	public static final int CONTEXT_RADAR = -11;

	public static final int CONTEXT_CLOUD = -12;

	public static final int CONTEXT_LIGHTING = -13;

	public static final int CONTEXT_FORECAST = -14;

	public static final int CONTEXT_HURRICANE = -15;

	public static final int CONTEXT_STORM = -16;

	public static final int CONTEXT_NWS = -17;

	public static final int CONTEXT_STORM_INFO = -18;

	public static final int CONTEXT_NWS_FLAG = -19;

	public static final int CONTEXT_SEARCH_LOCATION = -20;

	private FetchRequest(String url, int responseType, int context,
			FetchClient target, String token) {
		mUrl = url;
		mResponseType = responseType;
		mContext = context;
		mTarget = target;
		this.token = token;
	}

	public FetchRequest(String url, int responsetype, int context,
			Object opaque, FetchClient target, String token) {
		this(url, responsetype, context, target, token);
		mOpaque = opaque;
	}

	public FetchRequest(String url, int responseType, int context,
			Map<String, String> uploadContextMap, FetchClient target,
			String token) {
		this(url, responseType, context, target, token);
		mUploadContextMap = uploadContextMap;
	}

	public FetchRequest(String url, int responseType,
			Map<String, String> uploadContextMap, FetchClient target,
			String token) {
		// With no context given, the request defaults to CONTEXT_DOWNLOAD_LOCATIONS.
		this(url, responseType, CONTEXT_DOWNLOAD_LOCATIONS, uploadContextMap,
				target, token);
	}

	/**
	 * FetchAgent reports each processed request through one of these, called on the thread running
	 * the Fetcher.
	 */
	public interface FetchClient {

		public void onFetchSuccess(FetchRequest fr, Object obj);

		public void onFetchError(FetchRequest fr, String errMsg);
	}

	/**
	 * Response types choose the branch in FetchAgent.doWork; a value with no matching case there
	 * gets no callback.
	 */
	public static final int XMLRESPONSE = 1;

	public static final int IMGRESPONSE = 2;

	public static final int JSON_RESPONSE = 3;

	public static final int DOWNLOAD_LOCATIONS = 4;

	public static final int LOCATION_ADD_TO_SERVER = 5;

	public static final int LOCATION_REMOVE_FROM_SERVER = 6;

	public static final int LOCAL_XML_RESPONSE = 7;

	public static final int LIGHTING_XML_RESPONSE = 8;

	public static final int STREAM_RESPONSE = 10;

	public static final int IMAGE_LENGEND = 11;

	public String toString() {
		// Unknown response types print as "null" because getTypeNameById has no default.
		return "Request : Url = " + mUrl + "\nType = "
				+ getTypeNameById(mResponseType) + "\nContext = " + mContext;
	}

	public String getToken() {
		return token;
	}

	/**
	 * Maps a response type constant back to its name, or null when no constant matches.
	 */
	private String getTypeNameById(int id) {
		String temp = null;
		switch (id) {
		case XMLRESPONSE:
			temp = "XMLRESPONSE";
			break;
		case IMGRESPONSE:
			temp = "IMGRESPONSE";
			break;
		case JSON_RESPONSE:
			temp = "JSON_RESPONSE";
			break;
		case DOWNLOAD_LOCATIONS:
			temp = "DOWNLOAD_LOCATIONS";
			break;
		case LOCATION_ADD_TO_SERVER:
			temp = "LOCATION_ADD_TO_SERVER";
			break;
		case LOCATION_REMOVE_FROM_SERVER:
			temp = "LOCATION_REMOVE_FROM_SERVER";
			break;
		case LOCAL_XML_RESPONSE:
			temp = "LOCAL_XML_RESPONSE";
			break;
		case LIGHTING_XML_RESPONSE:
			temp = "LIGHTING_XML_RESPONSE";
			break;
		case STREAM_RESPONSE:
			temp = "STREAM_RESPONSE";
			break;
		case IMAGE_LENGEND:
			temp = "IMAGE_LENGEND";
			break;
		}
		return temp;
	}

	/**
	 * Replaces the whole flags value instead of OR-ing in a bit, so setFlag(FLAG_CANCEL) cancels
	 * and setFlag(0) clears.
	 */
	public void setFlag(int flag) {
		flags = flag;
	}

	public String getUrl() {
		return mUrl;
	}

	public Object getOpaque() {
		return mOpaque;
	}

	public int getContext() {
		return mContext;
	}

	/**
	 * Lets a caller relabel the request after it is built.
	 */
	public void changeContext(int context) {
		mContext = context;
	}

	public int getResponseType() {
		return mResponseType;
	}

	public FetchClient getFetchClient() {
		return mTarget;
	}

	public Map<String, String> getBody() {
		return mUploadContextMap;
	}
}
