// Stand-in for Google Mobile Ads' MobileAds: initialising does nothing but report that it is done; no network.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public interface OnInitializationCompleteListener {
        void onInitializationComplete(Object status);
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Calls back at once with null; the SDK calls back later with a status.
        listener.onInitializationComplete(null);
    }
}
