// Stand-in for the ad service's AdListener (the ads SDK is not served here): only the members
// this app calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
