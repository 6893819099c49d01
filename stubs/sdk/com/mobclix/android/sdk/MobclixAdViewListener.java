// A plain stand-in for the Mobclix ads SDK's MobclixAdViewListener, written for this app.
package com.mobclix.android.sdk;

/** Callbacks of a MobclixAdView. */
public interface MobclixAdViewListener {
    void onSuccessfulLoad(MobclixAdView view);

    void onFailedLoad(MobclixAdView view, int errorId);

    void onAdClick(MobclixAdView view);

    boolean onOpenAllocationLoad(MobclixAdView view, int openAllocationId);

    void onCustomAdTouchThrough(MobclixAdView view, String string);

    String keywords();

    String query();
}
