/*
 * Shows a full-screen WebView with the page given in the "url" extra, with JavaScript on and file
 * access off. When the page follows a link, the click handler copies the ad's ids from the
 * launching intent into fields. It then starts PostSender to report the click in the background
 * and opens the link in another app with ACTION_VIEW. The close button and back both end in
 * onBackPressed, which records the ad time in CommonAds unless the "ignorarTiempos" extra is true,
 * and then finishes.
 */
package com.ads.server.toptrendingapps;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

public class InInterstitial extends Activity {


    //Esta clase abre el interstitial propio en un WebView.
    // Cada clic se registra y el enlace se abre fuera de la app.

    String idUbicacion,idCampana,idRecurso,country,language,device,version;
    /**
     * These ints and the strings above are filled in the click handler just before PostSender
     * starts, and PostSender reads them from its background thread, so they must be set first.
     */
    int app,id_app;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.webview);

        Log.d("InterInter","Estoy in");

        WebView webView = findViewById(R.id.wb);
        webView.getSettings().setAllowFileAccess(false);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.getUrl().split("/");
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }catch (ActivityNotFoundException anfe) {
                }
                return true;
            }
        });
        // getExtras() is null when the intent carries no extras, so this line needs the caller to
        // pass them.
        String linkI = getIntent().getExtras().getString("url");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(linkI);
        linkI.split("/");
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    Log.d("SDK_INFO", "CLICK" );
                    idUbicacion = getIntent().getExtras().getString("id_block");
                    idCampana = getIntent().getExtras().getString("id_camp");
                    idRecurso = getIntent().getExtras().getString("id_res");
                    id_app = getIntent().getExtras().getInt("id_app");
                    app = getIntent().getExtras().getInt("app");
                    country = getIntent().getExtras().getString("country");
                    language = getIntent().getExtras().getString("language");
                    device = getIntent().getExtras().getString("device");
                    version = getIntent().getExtras().getString("version");
                    // The clicked URL goes to the task as its only parameter, and the request runs
                    // off the main thread, where Android forbids network calls.
                    new PostSender().execute(url);
                    // Returning true stops the WebView from loading the link itself, so it only
                    // opens outside the app.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }catch (Exception e){
                    e.printStackTrace();
                    // Returning false lets the WebView load the link itself when anything above
                    // throws.
                    return false;
                }
            }
        });
        this.findViewById(R.id.cerrar).setOnClickListener(v ->
                InInterstitial.this.onBackPressed()
        );
    }

    @Override
    public void onBackPressed() {
        // A missing flag counts as false, so the time is recorded by default.
        if(!getIntent().getExtras().getBoolean("ignorarTiempos",false)){
            CommonAds.setLastTime();
        }
        finish();
    }

    /**
     * Reports one click by requesting the analytics endpoint with the ad's ids as query
     * parameters. The response body is never read.
     */
    private class PostSender extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... url) {
            try {
                Log.d("SDK_INFO_KEY", "ID---: " + device);
                // resource_id falls back to "default" when null, and only the clicked URL is
                // URL-encoded. The other values go in raw, and any spaces are then turned into
                // %20. Opening and closing the stream is enough to send the GET request.
                new URL(("https://analytics.example/analytic-click?block_id="+idUbicacion+"&campaign_id="+idCampana+"&resource_id="+( idRecurso == null?"default":idRecurso)+"&app_r="+id_app+"&url_link="+URLEncoder.encode(url[0], "UTF-8")+"&app="+app+"&country="+country+"&language="+language+"&version="+version+"&device="+device).replace(" ", "%20")).openStream().close();
                return url[0];

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                // The finally block returns the clicked URL whether or not the request succeeded.
                return url[0];
            }

        }

        @Override
        protected void onPostExecute(String result) {
            try {

                Log.d("SDK_INFO", "Post realizado" );

            } catch (IllegalStateException e) {
                Log.d("SDK_INFO", "Fallo al realizar el post" );
            }
        }


    }
}
