// A plain stand-in for the Mobclix ads SDK's MobclixMMABannerXLAdView, written for this app.
package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;

/** The banner-sized ad view, inflated from a layout; empty like MobclixAdView. */
public class MobclixMMABannerXLAdView extends MobclixAdView {
    public MobclixMMABannerXLAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
