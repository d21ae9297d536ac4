/*
 * Stand-in for the ad SDK's AdRequest and its Builder (Google Mobile Ads), which is not rebuilt
 * here; see InterstitialAd. Since the stand-in serves no ads, a request's test devices and network
 * extras change nothing and are not kept.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
