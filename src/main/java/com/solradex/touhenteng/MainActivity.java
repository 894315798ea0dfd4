/*
 * Shows the game page full screen in a WebView with JavaScript on, and gives page scripts the
 * rewarded-ad bridge under BRIDGE_NAME.
 */
package com.solradex.touhenteng;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * 游戏页面：WebView 加载 assets 中的页面，并挂上激励视频 JSBridge。
 */
public class MainActivity extends Activity {

    static final String BRIDGE_NAME = "DirichletAd";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        DirichletRewardedBridge bridge = new DirichletRewardedBridge(this);
        bridge.attach(webView);
        // Objects added this way reach the page on its next load, so this call has to come before
        // loadUrl.
        webView.addJavascriptInterface(bridge, BRIDGE_NAME);
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);
    }
}
