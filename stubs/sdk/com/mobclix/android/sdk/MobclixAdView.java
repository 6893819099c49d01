// A plain stand-in for the Mobclix ads SDK's MobclixAdView, written for this app.
package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** An ad view that loads no ads: it stays empty and its listeners are never called. */
public class MobclixAdView extends View {
    private final List<MobclixAdViewListener> mListeners = new ArrayList<MobclixAdViewListener>();
    private boolean mRichMediaRequiresUserInteraction;

    public MobclixAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRichMediaRequiresUserInteraction(boolean requires) {
        mRichMediaRequiresUserInteraction = requires;
    }

    public boolean addMobclixAdViewListener(MobclixAdViewListener listener) {
        return mListeners.add(listener);
    }
}
