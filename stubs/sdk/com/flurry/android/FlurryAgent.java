// A plain stand-in for the Flurry analytics SDK's FlurryAgent, written for this app.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

/** Analytics calls that record and send nothing. */
public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void setReportLocation(boolean reportLocation) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
    }
}
