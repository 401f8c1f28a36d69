// Stand-in for the AMap web map SDK's view hook: the app hands the map the web view it draws in.
package com.amap.api.maps;

import android.webkit.WebView;

public interface WebViewHost {
    WebView getWebView();
}
