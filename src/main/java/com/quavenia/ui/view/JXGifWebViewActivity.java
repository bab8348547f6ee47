/*
 * Loads the address passed in the "gifUrl" extra into a WebView. Any value not starting with
 * "http" (which also matches https) gets a fixed media host prefixed, and an empty or missing
 * extra leaves the view blank.
 */
package com.quavenia.ui.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.quavenia.ui.R;
import com.quavenia.ui.utils.JXCommonUtils;

public class JXGifWebViewActivity extends JXBaseActivity {
    public WebView webView;
    public String url = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        JXCommonUtils.setStatusBarcolor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jx_activity_web_view);
        webView = (WebView) findViewById(R.id.wv_gif);

        url = getIntent().getStringExtra("gifUrl");
        if (!TextUtils.isEmpty(url)) {
            if (!url.startsWith("http")) {

                url = "http://media.example" + url;
            }
            webView.loadUrl(url);
        }

    }
}
