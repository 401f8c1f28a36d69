/*
 * A WebView that configures itself when inflated from a layout. It enables JavaScript, DOM storage
 * and Web SQL, uses UTF-8 and compatibility mixed-content mode, and allows file and content access
 * while stopping file-URL pages from reaching other files or other origins. It enables remote
 * debugging only in debuggable builds and attaches a default WebChromeClient.
 */
package com.jalrino.RunnerSD;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class MyWebView extends WebView {

 /**
  * This is the only constructor and it requires attributes, so the view is meant to be created
  * from XML.
  */
 public MyWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    configureWebView(context, attrs);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(Context context, AttributeSet attrs) {
        // 获取 WebSettings 对象
        WebSettings webSettings = this.getSettings();
        // 启用 JavaScript
        webSettings.setJavaScriptEnabled(true);

        // 启用 DOM 存储
        webSettings.setDomStorageEnabled(true);

        // 混合内容按兼容模式加载
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // 设置默认编码为 UTF-8
        webSettings.setDefaultTextEncodingName("utf-8");

        // Enable debugging for remote web contents in debuggable builds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // This setting is static, so it applies to every WebView in the process.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // file 页面不可访问任意来源
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        // Pages may load file URLs, but the settings below stop file pages from reading other
        // files.
        webSettings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);

        }
        webSettings.setAllowContentAccess(true);
        // 启用 Web SQL 数据库
        webSettings.setDatabaseEnabled(true);

        // 不允许 file 页面跨域访问
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // 设置 WebChromeClient（用于处理 JavaScript 对话框、网站图标、网站标题等）
        this.setWebChromeClient(new WebChromeClient());

    }

}
