// Stand-in for the AMap web map SDK's AMapWrapper: hands a text map to the app's web view; no network.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class AMapWrapper {
    private final WebViewHost host;
    private AMap map;

    public AMapWrapper(Context context, WebViewHost host) {
        this.host = host;
    }

    public void onCreate() {
        map = new AMap(host.getWebView());
    }

    /** Like the web map, the listener is called later on the main thread. */
    public void getMapAsyn(final AMap.OnMapReadyListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onMapReady(map));
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
