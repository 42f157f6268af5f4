// Stand-in for the ad service's AdRequest (the ads SDK is not served here): only the members
// this app calls. A request carries nothing, since there is no ad network to send it to.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
