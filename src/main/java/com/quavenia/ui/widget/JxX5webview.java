/*
 * Extends the imported SDK's WebView. When built by the two-argument constructor, it has a
 * transparent background, JavaScript and DOM storage on, no caching, and links loaded in the same
 * view. The one- and three-argument constructors skip the client and the settings.
 */
package com.quavenia.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class JxX5webview extends WebView {


    public JxX5webview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public JxX5webview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The client field is initialized after super() returns and before this line runs, so a
        // non-null client is installed.
        setWebViewClient(client);
        initWebViewSettings();
        getView().setClickable(true);
        setBackgroundColor(ContextCompat.getColor(context,android.R.color.transparent));
        setBackgroundResource(android.R.color.transparent);
    }

    public JxX5webview(Context context) {
        super(context);
        setBackgroundColor(85621);
    }

    private void initWebViewSettings() {
        WebSettings webSetting = this.getSettings();
       webSetting.setJavaScriptEnabled(true);
       webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
       webSetting.setAllowFileAccess(true);
       webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
       webSetting.setSupportZoom(false);
       webSetting.setBuiltInZoomControls(false);
       webSetting.setUseWideViewPort(true);
       webSetting.setSupportMultipleWindows(true);
       webSetting.setAppCacheEnabled(false);
       webSetting.setDomStorageEnabled(true);
       webSetting.setDomStorageEnabled(true);
       webSetting.setGeolocationEnabled(true);
       // Later calls override earlier ones, so the wide viewport ends up false and overview mode
       // ends up false below.
       webSetting.setUseWideViewPort(false);
       webSetting.setLoadWithOverviewMode(true);
       webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
       webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);

       // 不使用缓存
       webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
       webSetting.setLoadsImagesAutomatically(true);
        webSetting.setLoadWithOverviewMode(false);

        // HTTPS 页面中仅允许从不安全的来源加载图片等被动内容，不加载脚本
        webSetting.setMixedContentMode(2);

    }

    private WebViewClient client = new WebViewClient(){

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            webView.loadUrl(url);
            return true;
        }
    };

}
