/*
 * Shows the privacy policy full screen in a WebView with JavaScript off. When CommonAds.isOnline
 * reports no connection and CommonAds.urlPrivacyAssets is set, it loads that file from the app's
 * assets, and otherwise it loads CommonAds.privacy. The close button finishes the activity.
 */
package com.ads.server.toptrendingapps;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

public class Privacity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.privacity);

        ((WebView)findViewById(R.id.wv)).getSettings().setJavaScriptEnabled(false);
        if(!CommonAds.isOnline(this) && CommonAds.urlPrivacyAssets != null) {
            ((WebView) findViewById(R.id.wv)).loadUrl("file:///android_asset/"+CommonAds.urlPrivacyAssets);
        }else{
            ((WebView) findViewById(R.id.wv)).loadUrl(CommonAds.privacy);
        }
        this.findViewById(R.id.cerrar).setOnClickListener(v ->
                Privacity.this.finish()
        );
    }
}
