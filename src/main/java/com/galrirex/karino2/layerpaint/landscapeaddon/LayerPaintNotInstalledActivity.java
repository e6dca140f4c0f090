/*
 * Shown when the required package is missing: a full-screen WebView displays a bundled HTML
 * notice. Any link tapped on it opens the store listing for that package through a market: URI
 * instead of loading in the view.
 */
package com.galrirex.karino2.layerpaint.landscapeaddon;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LayerPaintNotInstalledActivity extends Activity {

	WebView mWebView;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mWebView = new WebView(this);
        String path = getString(R.string.locale_part);
        // The locale_part string resource is inserted before .html, so each locale's resources can
        // pick their own page.
        mWebView.loadUrl("file:///android_asset/layerpaint_not_installed" + path + ".html");
        
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,String uri){
                // Market アプリを起動して、LayerPaintのダウンロードページへ飛ばす。
        		Intent intent = new Intent(Intent.ACTION_VIEW);
        		intent.setData(Uri.parse("market://details?id=org.talvavan.www.layerpaint"));
        		startActivity(intent);
                // Returning true stops the WebView from loading the tapped link itself.
                return true;//このときtrueを返す
            }
        });
        
        setContentView(mWebView);
    }
}
