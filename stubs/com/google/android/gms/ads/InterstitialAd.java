// Stand-in for Google Mobile Ads' InterstitialAd: no ad network here; loadAd reports onAdLoaded at once, show only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private static final String TAG = "InterstitialAd";
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adListener != null) adListener.onAdLoaded();
    }

    public void show() {
        Log.d(TAG, "show interstitial " + adUnitId);
    }
}
