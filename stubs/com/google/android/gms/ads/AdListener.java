// Stand-in for Google Mobile Ads' AdListener: InterstitialAd tells it when an ad is loaded.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }
}
