// A plain stand-in for the AdX tracking SDK's AdXConnect, written for this app.
package com.AdX.tag;

import android.content.Context;

/** Install tracking that reports nothing. */
public final class AdXConnect {
    private static final AdXConnect INSTANCE = new AdXConnect();

    private AdXConnect() {
    }

    public static AdXConnect getAdXConnectInstance(Context context) {
        return INSTANCE;
    }

    /** Ends the tracking session. */
    @Override
    public void finalize() {
    }
}
