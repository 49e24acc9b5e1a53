// Stand-in for the ad service's banner, which no registry here serves: a loaded request shows the
// word "Ad", and a paused banner is disabled.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Here the request is ignored and nothing is fetched, unlike the real banner, which loads an
     * ad.
     */
    public void loadAd(AdRequest request) {
        setText("Ad");
    }

    public void pause() {
        setEnabled(false);
    }

    public void resume() {
        setEnabled(true);
    }
}
