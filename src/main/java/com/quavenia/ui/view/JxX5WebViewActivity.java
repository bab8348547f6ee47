/*
 * Shows a web page in an embedded web view, titled for location navigation or for sending a
 * location depending on the "EXTRA_AMAP_URL" extra. onCreate styles the title bar, asks for
 * storage and location permissions, and reads the page address and target coordinates from the
 * intent. It then installs the page clients and loads the page. In navigation mode, a page request
 * that matches either map marker string reloads the starting page and passes the coordinates to a
 * native map app. Page scripts can return a chosen location as the activity result or close the
 * screen.
 */
package com.quavenia.ui.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavenia.im.util.log.JXLog;
import com.quavenia.ui.JXUiHelper;
import com.quavenia.ui.R;
import com.quavenia.ui.utils.JXCommonUtils;
import com.quavenia.ui.utils.JXMapUtil;
import com.quavenia.ui.utils.JXPermissionUtil;
import com.quavenia.ui.widget.JxX5webview;
import com.tencent.smtt.export.external.interfaces.PermissionRequest;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * Description: web页面
 **/
public class JxX5WebViewActivity extends Activity implements View.OnClickListener, JXPermissionUtil.OnPermissionCallback{

    private JxX5webview x5webview;
    private ImageView ivFinish;
    private Handler handler;
    /**
     * Starting page, read from "EXTRA_WEBVIEW_URL"; it stays empty until initData reads it, which
     * is what onGranted checks.
     */
    private String url = "";
    private boolean isAmap;
    /**
     * Navigation target read from the intent; if any of the three is empty, the native map
     * hand-off is disabled.
     */
    private String latitude = "", longitude = "", locationLabel = "";
    //向本地地图发起的路径规划请求到原来的页面后再发的loadingURL
    private final String loadingMapUrl = "https://wap.amap.com/?from=m&type=m";
    /**
     * Second marker string tested against requested URLs; a match on either marker triggers the
     * native map hand-off.
     */
    private final String rongyaoGdUrl = "pkgname=com.autonavi.minimap";
    private JXPermissionUtil permissionUtil;
    private String[] permissions = null;
    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        JXCommonUtils.setStatusBarcolor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jx_activity_x5webview);
        initView();
        initData();
        // finish only schedules the close, so the web setup below still runs with the empty
        // address.
        if(TextUtils.isEmpty(url)){
            JXLog.e("x5webview url is null ");
            finish();
        }
        initHardwareAccelerate();
        initWeb();
       }

       private void initView(){
           x5webview = findViewById(R.id.x5wv);
           x5webview.setLayerType(View.LAYER_TYPE_HARDWARE,null);
           ivFinish = findViewById(R.id.iv_left);
           ivFinish.setOnClickListener(this);
           tvTitle = findViewById(R.id.tv_actionTitle);
           // Each title-bar customization from JXUiHelper is applied only when its value is not
           // -1.
           if (JXUiHelper.getInstance().getmTitleBgColorId() != -1) {
               findViewById(R.id.rl_root).setBackgroundColor(JXUiHelper.getInstance().getmTitleBgColorId());
           }
           if (JXUiHelper.getInstance().getmTitleTextColorResId() != -1) {
               ((TextView) findViewById(R.id.tv_actionTitle)).setTextColor(JXUiHelper.getInstance().getmTitleTextColorResId());
           }
           if (JXUiHelper.getInstance().getmTitleLeftImgResId() != -1) {
               ((ImageView) findViewById(R.id.iv_left)).setImageResource(JXUiHelper.getInstance().getmTitleLeftImgResId());
           }

       }

       private void initData() {
           permissionUtil = new JXPermissionUtil();
           handler = new Handler();
           permissions = new String[]{
                   Manifest.permission.WRITE_EXTERNAL_STORAGE,
                   Manifest.permission.READ_EXTERNAL_STORAGE,
                   Manifest.permission.ACCESS_COARSE_LOCATION,
                   Manifest.permission.ACCESS_FINE_LOCATION};
           // Permissions are requested before the extras are read; this activity is passed as the
           // callback, so the outcome comes back through onGranted or onDenied.
           permissionUtil.requestPermissions(JxX5WebViewActivity.this, 1, permissions, this);
           url =  getIntent().getStringExtra("EXTRA_WEBVIEW_URL");
           isAmap = getIntent().getBooleanExtra("EXTRA_AMAP_URL",false);
           latitude = getIntent().getStringExtra("EXTRA_AMAP_LAT");
           longitude = getIntent().getStringExtra("EXTRA_AMAP_LOG");
           locationLabel = getIntent().getStringExtra("EXTRA_AMAP_LABEL");
           // The title depends on the mode: navigation when the map flag is set, sending a
           // location otherwise.
           if (isAmap) {
               tvTitle.setText(getString(R.string.jx_location_navigation));
           } else {
               tvTitle.setText(getString(R.string.jx_send_location));
           }

       }

        private void initWeb() {
            x5webview.setWebChromeClient(new WebChromeClient(){

                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    // The page is not given the camera or microphone: this screen asks the user for
                    // neither.
                    request.deny();
                }

            });
            x5webview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String overrideurl){
                    JXLog.e("[JxX5WebViewActivity.shouldOverrideUrlLoading] overrideurl = "+overrideurl);
                    try {
                        // Schemes other than http and https return false, so the web view handles
                        // them itself.
                        if (!overrideurl.startsWith("http") && !overrideurl.startsWith("https")) {
                            return false;
                        }
                        // Outside navigation mode, or with any target field empty, the request
                        // also goes back to the web view unchanged.
                        if (!isAmap || TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude) || TextUtils.isEmpty(locationLabel)) {
                            return false;
                        }
                        // On a marker match the starting page is reloaded instead of the link, and
                        // a native map app is opened when JXMapUtil finds one, otherwise a toast
                        // is shown. Returning true keeps the web view from loading the matched
                        // URL.
                        if (overrideurl.contains(loadingMapUrl) || overrideurl.contains(rongyaoGdUrl)) {
                            x5webview.loadUrl(url);
                            if (JXMapUtil.is30HasMap(JxX5WebViewActivity.this)) {
                                JXMapUtil.openMapNavi(JxX5WebViewActivity.this, latitude, longitude, locationLabel);
                            } else {
                                JXCommonUtils.showToast(JxX5WebViewActivity.this, getString(R.string.jx_no_mapapp));
                            }
                            return true;
                        }
                    }catch(Exception e){
                        // On any exception the request is consumed with true, so nothing is loaded
                        // for it.
                        JXLog.e("[JxX5WebViewActivity.shouldOverrideUrlLoading] over ride exception", e);
                        return true;
                    }
                    // Any other http or https request in navigation mode is loaded explicitly into
                    // the same web view.
                    x5webview.loadUrl(overrideurl);
                    return true;
                }

            });
            // The two objects are exposed to page scripts under the names "amap" and "finish".
            x5webview.addJavascriptInterface(new Amap(), "amap");
            x5webview.addJavascriptInterface(new Finish(), "finish");
            x5webview.loadUrl(url);
        }

        private void initHardwareAccelerate(){
            try {
                // Build.VERSION.SDK is a string, so it is parsed here and any parse failure is
                // caught below. From Honeycomb up, the window is flagged for hardware
                // acceleration.
                if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                }
            }catch (Exception e){
                JXLog.e("JxX5WebViewActivity initHardwareAccelerate error = "+e.toString());
            }

        }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyWebView();
    }

    private void destroyWebView(){
        if(x5webview != null){
            x5webview.destroy();
        }

        if(handler != null){
            // A null token removes every pending callback and message on this handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v){
           if(v.getId() == R.id.iv_left){
               // The back arrow destroys the web view before finish, ahead of onDestroy.
               destroyWebView();
               finish();
           }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionUtil != null) {
            // The result is forwarded to permissionUtil, which initData gave this activity as its
            // callback object.
            permissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onGranted() {
        JXLog.e("[JxX5WebViewActivity.onGranted] succeses initWeb");
        // Granted at once from initData the url is not read yet; onCreate then loads the page.
        if (!TextUtils.isEmpty(url)) {
            // Once the address is known, initWeb reinstalls the clients and reloads the starting
            // page.
            initWeb();
        }
    }

    @Override
    public void onDenied() {
        JXLog.e("[JxX5WebViewActivity.onDenied] fail ");
    }

    public class Amap {

        @JavascriptInterface
        public void sendLoaction(String lat, String log,String label) {
            JXLog.d("[JxX5WebViewActivity.sendLoaction] sendloaction ," +
                    "lat = " + lat + " , log = " + log + " , label = "+label);
            if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(log)  && !TextUtils.isEmpty(label)) {
                Intent intent = new Intent();
                intent.putExtra("lat", lat);
                intent.putExtra("log", log);
                intent.putExtra("label", label);
                setResult(RESULT_OK, intent);
            }
            finish();
        }
    }

    public class Finish{
        @JavascriptInterface
        public void close() {
            // Called on the JavaScript bridge thread; the web view is touched on the UI thread only.
            runOnUiThread(() -> {
                // finish is called first; in the same main-thread task the web view's children are
                // removed and the view is destroyed.
                finish();
                if (x5webview != null) {
                    x5webview.removeAllViews();
                    x5webview.destroy();
                }
            });
        }
    }

}
