// A plain stand-in for the Mobclix ads SDK's MobclixAdView, written for this app.
package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** An ad view that loads no ads: it stays empty and its listeners are never called. */
public class MobclixAdView extends View {
    public MobclixAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRichMediaRequiresUserInteraction(boolean requires) {
    }

    public void addMobclixAdViewListener(MobclixAdViewListener listener) {
    }
}
