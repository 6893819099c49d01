/*
 * Builds form-encoded reports about exceptions and operation timings and hands them to
 * LogServicePost, which posts them to a fixed log server URL. Each public log method builds a
 * parameter string, appends a service name to the base URL, and submits the post to the shared
 * thread pool, so the caller returns before the network call ends. Free-text values such as the
 * message, notes, stack trace and operation name are URL-encoded.
 */
package mywx.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LogUtils {
	private static String app_id = "APP_ID_PLACEHOLDER";
	public static String version = "1.2.6";
	private static String logServiceURL = "http://logserver.example/logserver/";
	private static String responseTimesService="logResponseTime.svc";
	private static String exceptionLogService="logException.svc";
	
	/**
	 * Report fields are the exception class name, the message, the full stack trace and the notes,
	 * plus app and device identifiers.
	 */
	public static void logSystemException(Throwable t, String message,String notes,String udid) {
		String params = buildExceptionLogParams(t, message, notes, udid);
	String url = logServiceURL + exceptionLogService;
		LogServicePost post = new LogServicePost(url, params);
		postToService(post);
	}

	private static String buildExceptionLogParams(Throwable t, String message,String notes,String udid) {
		StringBuilder params = new StringBuilder();
		 // addKeyVal adds no separator, so each key after the first carries its own leading "&",
		 // giving for example "app_id=...&app_version=1.2.6&...".
		 addKeyVal(params,"app_id", app_id);
		 addKeyVal(params,"&app_version", version);
		 addKeyVal(params,"&device_udid", udid);
		 addKeyVal(params,"&exception_name", t.getClass().getName());
		 addKeyVal(params,"&exception_reason", escape(message));
		 addKeyVal(params,"&callstack", escape(getStackTrace(t)));
		 addKeyVal(params,"&connection_type", "cell");
		 addKeyVal(params,"&notes", escape(notes));
		return params.toString();
	}

	/**
	 * A null text is encoded as an empty string. If UTF-8 were unsupported, null would be returned
	 * and appended as the text "null".
	 */
	private static String escape(String text) {
		String encoded = null;
		try {
			encoded = URLEncoder.encode(text == null ? "" : text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.w("LogUtils", "escape", e);
		}
		return encoded;
	}

	private static String getStackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	//\\============================SERVER RESPONSE TIMES================================================/
	public static void logResponseTime(String operationName, long start, long end,
			boolean timedOut,String notes,String udid) {
		// Converts a millisecond span to seconds, for example start 1000 and end 2500 give 1.5.
		double seconds = (end - start) / 1000.0;
		String params = buildTimingLogParameters(operationName, seconds, timedOut,notes,udid);
		String url = logServiceURL + responseTimesService;
		LogServicePost post = new LogServicePost(url, params);
		postToService(post);
	}

	private static String buildTimingLogParameters(String operationName, double seconds, boolean timedOut,String notes,String udid) {
		StringBuilder params = new StringBuilder();
		addKeyVal(params,"app_id", app_id);
		 addKeyVal(params,"&app_version", version);
		 addKeyVal(params,"&device_udid", udid);
		 addKeyVal(params,"&timed_operation", escape(operationName));
		 addKeyVal(params,"&time_seconds", Double.toString(seconds));
		 addKeyVal(params,"&timed_out", Boolean.toString(timedOut));
         addKeyVal(params,"&connection_type","cell");
         addKeyVal(params,"&notes",escape(notes));
		return params.toString();
	}

	/**
	 * Runs on the cached thread pool, so the calling thread does not wait for the post.
	 */
	protected static void postToService(LogServicePost post) {
		Threads.getInstance().nameSearch(post);
	}

	/**
	 * Writes key=value exactly as given, without encoding or separators; callers escape values and
	 * prefix keys with "&".
	 */
	public static void addKeyVal(StringBuilder data, String key, String value) {
		data.append(key).append("=").append(value);
	}

}
