// Stand-in for the ad service's InterstitialAd (the ads SDK is not served here): only the members
// this app calls. There is no ad network, so no ad ever loads: isLoaded() is false, show() shows
// nothing, and every lesson shows its result at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }

    public void setAdListener(AdListener listener) {
    }
}
