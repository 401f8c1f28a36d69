/*
 * Wraps one MyWebView, fixed at construction, and returns it unchanged whenever the map library's
 * WebViewHost asks for its WebView.
 */
package com.jalrino.RunnerSD;

import android.webkit.WebView;

import com.amap.api.maps.WebViewHost;

/**
 * Hands MyWebView to the AMap web map, which draws the map inside it.
 */
public class WebMapDelegate implements WebViewHost {
    private final MyWebView webView;

    public WebMapDelegate(MyWebView webView) {
        this.webView = webView;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }
}
