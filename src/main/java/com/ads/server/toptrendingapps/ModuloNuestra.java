/*
 * Serves in-house ad campaigns as banners and interstitials, with fixed HTML pages as fallback.
 * Initialization reads the locale and app categories and starts DownloadJsonFile, whose result
 * either sets failMode or fills campanasNuestras through readJsonAppData. mostrarBanner loads a
 * chosen resource into a WebView sized to 6.4:1, while mostrarInterstitial and masApps pass the
 * choice to InInterstitial as intent extras. Two counters pick campaigns round-robin, and the
 * print-report tasks advance them once their request ends. Print and click reports are GET
 * requests whose responses are ignored. mostrarBanner, masApps and the banner reports use the
 * activity field, which only inicializarAct sets.
 */
package com.ads.server.toptrendingapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;

public class ModuloNuestra implements IRedAnuncios {
    /**
     * Set only in inicializarAct; the banner path, masApps and the banner report tasks need it to
     * build views, start activities and read the device id.
     */
    Activity activity;
    Context context;
    /**
     * Holds the last interstitial intent; PreSenderInter reads its extras from this field when its
     * background step runs, not from its own arguments.
     */
    Intent intent;
    /**
     * Stays null until a download returns a JSON array; DownloadJsonFile.onPostExecute then
     * replaces it on the UI thread. An empty array leaves it non-null but empty.
     */
    ArrayList<AuxiliarCampana> campanasNuestras;
    /**
     * Defaults kept only until an init method reads the device locale.
     */
    String languageCode = "EN";
    String countryCode = "US";
    ArrayList<String> categorias = new ArrayList<>();
    /**
     * The chain place of the last banner or interstitial, so a delayed redraw can reuse it.
     */
    int siguiente = 0;
    /**
     * Index of the next interstitial campaign, always used modulo the list size, so it may grow
     * without bound: with 3 campaigns a value of 7 selects campaign 1. urlToLoad and _idToLoad
     * skip it forward, and PreSenderInter.onPostExecute adds one after each interstitial report.
     */
    int contadorDeAnuncios = 0;
    /**
     * Banner counterpart of contadorDeAnuncios, advanced by skips in urlToLoad and _idToLoad and
     * by PreSenderBanner.onPostExecute after each banner print report, default banners included.
     */
    int contadorDeBanners = 0;
    /**
     * Set when the campaign download fails; masApps clears it at its start and sets it again only
     * when campaigns are still null.
     */
    boolean failMode = false;

    /**
     * Fallback pages shown when no campaign resource is chosen; the report tasks compare URLs
     * against them to decide whether to send default identifiers.
     */
    String defaultBannerWeb = "https://static-content.example/publi/htmls/defaultBannerAndroid.html";
    String defaultInterWeb = "https://static-content.example/publi/htmls/defaultInterAndroid.html";

    /**
     * Saved by mostrarBanner so esperarAInicializacion can redraw the same slot; urlActual and
     * _idActual hold the last resource picked by a selector and are shared by banners and
     * interstitials.
     */
    ViewGroup viewActual;
    String urlActual, _idActual, id_banner_cargado;

    Boolean errorId = false, errorUrl = false;
    int errorIdCount = 0, errorUrlCount=0;
    String app_id;

    public ModuloNuestra(){}

    @Override
    public void inicializar(Context neoContext, String placementIdForBanner, String placementIdForInterstitial, String placementIdForLogging) {
        // Uppercased so the query carries codes like "EN"; a locale with no country gives an empty
        // countryCode.
        languageCode = Locale.getDefault().getLanguage().toUpperCase();
        countryCode = neoContext.getResources().getConfiguration().locale.getCountry().toUpperCase();
        // CommonAds.app_data must already be set, or this line throws before the download starts.
        categorias = CommonAds.app_data.getCategories();
        // Returns as soon as the download task is queued; campaigns are not available until its
        // onPostExecute runs.
        getJsonAppData();
    }

    /**
     * Same as inicializar, but also stores the activity and context that the display and report
     * code depend on.
     */
    public void inicializarAct(Activity act, Context neoContext) {
        this.context = neoContext;
        this.activity = act;
        languageCode = Locale.getDefault().getLanguage().toUpperCase();
        countryCode = neoContext.getResources().getConfiguration().locale.getCountry().toUpperCase();
        categorias = CommonAds.app_data.getCategories();
        Log.d("SDK_INFO_N", languageCode);
        Log.d("SDK_INFO_N", countryCode);
        Log.d("SDK_INFO_N", categorias.toString());

        getJsonAppData();
    }

    @Override
    public void cargarInterstitial(Activity act) {

    }

    /**
     * Replaces the slot's content with a WebView showing one banner and reports its print; the
     * paths below differ in the page loaded and the click data sent.
     */
    @Override
    public void mostrarBanner(ViewGroup v, int i, final String id_bloque) {
        Log.d("SDK_INFO_N", "Cargando nuestro banner "+i+"   "+id_bloque);
        // Stored so a delayed redraw and the banner report tasks use the same chain place and
        // block id.
        siguiente = i;
        id_banner_cargado = id_bloque;
        viewActual = v;
        // Drops any previous banner in the slot before the new container is added at the end.
        v.removeAllViews();
        final WebView browser = new WebView(this.activity);
        browser.getSettings().setAllowFileAccess(false);

        // Full size is a placeholder until the layout listener below knows the container's height.
        final FrameLayout.LayoutParams myBParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        browser.setLayoutParams(myBParams);
        final FrameLayout container = new FrameLayout(this.activity);
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        container.addView(browser);


        // The listener runs on the first layout pass, removes itself so later passes keep the
        // size, then makes the WebView height*6.4 wide and centres it. With a container 50 px tall
        // and 400 px wide the banner is 320 px wide at x = (400 - 320) / 2 = 40; in a 300 px wide
        // container x becomes -10, so the banner overflows both edges equally.
        ViewTreeObserver vto = container.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            FrameLayout vg;
            WebView wv;
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists only from API 16; older systems need the
                // older name of the same call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    vg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    vg.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                //Banner con proporción 6.4:1 centrado horizontalmente
                FrameLayout.LayoutParams myBParams = new FrameLayout.LayoutParams((int) (vg.getHeight()*6.4f), vg.getHeight());
                wv.setLayoutParams(myBParams);
                wv.setX((vg.getWidth()-(int) (vg.getHeight()*6.4f))/2);
            }
            // Hands the container and WebView to this anonymous listener, which has no
            // constructor, and returns it so it can be registered in one expression.
            public ViewTreeObserver.OnGlobalLayoutListener setView(FrameLayout vgNeo,WebView _wv)
            {
                vg = vgNeo;
                wv = _wv;
                return this;
            }
        }.setView(container,browser));

        // Campaign pages run scripts.
        browser.getSettings().setJavaScriptEnabled(true);
        try
        {
            // A failed download (failMode) sends every banner to the default page in the last else
            // branch.
            if(!failMode && campanasNuestras.size()!=0)//Se tienen los datos
            {
                if(campanasNuestras==null)//No se tienen datos
                {
                    new esperarAInicializacion().execute("Banner");
                    browser.loadUrl(defaultBannerWeb);
                    new PreSenderBanner().execute(defaultBannerWeb);

                    browser.setWebViewClient(new android.webkit.WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            try {
                                Log.d("SDK_INFO", "CLICK");
                                new PostSenderBanner().execute(url);
                                Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse( url ));
                                activity.startActivity(intent);
                                return true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        }
                    });
                }
                else if(campanasDisponibles())//Se tienen campañas
                {
                    // Both lookups start from contadorDeBanners; urlToLoad moves it past campaigns
                    // without Banner resources, so _idToLoad starts on the campaign already found
                    // and the two lists line up index by index for the selector. With 3 campaigns
                    // and the counter at 4, campaign 1 is tried first; if it has no banners, the
                    // counter goes to 5 and campaign 2 is used.
                    urlActual = selectorDeRecursosBanner(urlToLoad("Banner",0), _idToLoad("Banner",0));
                    // The click reports the campaign and resource shown here: by then the print
                    // has moved the counter on, and an interstitial may have changed _idActual.
                    final AuxiliarCampana campanaMostrada = campanasNuestras.get(contadorDeBanners%campanasNuestras.size());
                    final String recursoMostrado = _idActual;
                    browser.loadUrl(urlActual);
                    // Its onPostExecute advances contadorDeBanners, so the next banner starts with
                    // the following campaign.
                    new PreSenderBanner().execute(urlActual);
                    browser.setWebViewClient(new android.webkit.WebViewClient() {
                        // Any navigation from inside the ad counts as a click: it is reported,
                        // opened outside through ACTION_VIEW, and true stops the WebView from
                        // loading it. If the intent cannot be started, false lets the WebView load
                        // the link itself.
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            try {
                                Log.d("SDK_INFO", "CLICK");
                                // Passes the clicked URL, campaign id, app id and resource id in
                                // the positions 0 to 3 that PostSenderBanner reads.
                                new PostSenderBanner().execute(url, campanaMostrada.get_id(), String.valueOf(campanaMostrada.getId_app()), recursoMostrado);
                                Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse( url ));
                                activity.startActivity(intent);
                                return true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        }
                    });
                }
                else//No se tienen campañas
                {
                    // Reached when the download returned an empty array.
                    Log.d("SDK_INFO", "Error, no campañas");
                    browser.loadUrl(defaultBannerWeb);
                    new PreSenderBanner().execute(defaultBannerWeb);

                    browser.setWebViewClient(new android.webkit.WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            try {
                                Log.d("SDK_INFO", "CLICK");
                                // With only the URL, PostSenderBanner sends the default campaign
                                // and resource identifiers.
                                new PostSenderBanner().execute(url);
                                Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse( url ));
                                activity.startActivity(intent);
                                return true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        }
                    });
                }
            }
            else//Modo uso web
            {
                // The download failed, so the default page is shown and reported without campaign
                // data.
                browser.loadUrl(defaultBannerWeb);
                new PreSenderBanner().execute(defaultBannerWeb);

                browser.setWebViewClient(new android.webkit.WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        try {
                            Log.d("SDK_INFO", "CLICK");
                            new PostSenderBanner().execute(url);
                            Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse( url ));
                            activity.startActivity(intent);
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                });
            }
        }
        catch(Exception e)//error al cargar las campañas
        {
            // Also reached when campanasNuestras is still null, since the size check above
            // dereferences it, and whenever a lookup throws; the default banner is then shown.
            e.printStackTrace(System.out);
            Log.d("SDK_INFO_ERROR", "Error banner "+e.getStackTrace());
            Log.d("SDK_INFO_ERROR", "Error absoluto, cargando el por defecto");

            browser.loadUrl(defaultBannerWeb);
            new PreSenderBanner().execute(defaultBannerWeb);

            browser.setWebViewClient(new android.webkit.WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        Log.d("SDK_INFO", "CLICK");
                        new PostSenderBanner().execute(url);
                        Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse( url ));
                        activity.startActivity(intent);
                        return true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return false;
                }
            });
        }
        // Runs on every path, after the WebView has its page and click handler.
        v.addView(container);
    }

    /**
     * Throws if the list is still null; mostrarInterstitial and masApps check for null before
     * calling it.
     */
    public boolean campanasDisponibles()
    {
        return campanasNuestras.size()!=0;
    }

    /**
     * Returns the URLs of the given type from the campaign at the matching counter, recursing to
     * the next campaign when it has none; error counts the skips. With 3 campaigns and none of the
     * type, the calls with error 0 to 3 each advance the counter and error 4 returns an empty
     * list, so the counter moves by 4. An empty list makes the selector return the default page.
     */
    public ArrayList<String> urlToLoad(String tipo, int error)
    {
        ArrayList<String> devolver = new ArrayList<String>();
        // The list must be non-empty: with size 0 this guard passes for error 0 and the modulo
        // below divides by zero.
        if(error>campanasNuestras.size())
            return devolver;
        if(tipo.compareTo("Banner")==0)
        {
            devolver.addAll(campanasNuestras.get(contadorDeBanners%campanasNuestras.size()).getUrlsByType(tipo));
            if(devolver.size()==0)//no se tienen urls de ese tipo
            {
                contadorDeBanners++;
                devolver = urlToLoad(tipo,error+1);
            }
        }
        else if(tipo.compareTo("Interstitial")==0)
        {
            devolver.addAll(campanasNuestras.get(contadorDeAnuncios%campanasNuestras.size()).getUrlsByType(tipo));
            if(devolver.size()==0)//no se tienen urls de ese tipo
            {
                contadorDeAnuncios++;
                devolver = urlToLoad(tipo, error+1);
            }
        }
        else
        {
            // Any type other than Banner and Interstitial uses the interstitial counter.
            devolver.addAll(campanasNuestras.get(contadorDeAnuncios%campanasNuestras.size()).getUrlsByType(tipo));
            if(devolver.size()==0)//no se tienen urls de ese tipo
            {
                contadorDeAnuncios++;
                devolver = urlToLoad(tipo, error+1);
            }
        }
        return devolver;
    }
    /**
     * Mirrors urlToLoad for resource ids, with the same counters and stop rule. Its result lines
     * up with the URL list only if a campaign's ids and URLs of a type are empty or non-empty
     * together, so both calls stop on the same campaign.
     */
    public ArrayList<String> _idToLoad(String tipo, int error)
    {
        ArrayList<String> devolver = new ArrayList<String>();
        if(error>campanasNuestras.size())
            return devolver;
        if(tipo.compareTo("Banner")==0)
        {
            devolver.addAll(campanasNuestras.get(contadorDeBanners%campanasNuestras.size()).get_idByType(tipo));
            if(devolver.size()==0)//no se tienen urls de ese tipo
            {
                contadorDeBanners++;
                devolver = _idToLoad(tipo, error+1);
            }
        }
        else if(tipo.compareTo("Interstitial")==0)
        {
            devolver.addAll(campanasNuestras.get(contadorDeAnuncios%campanasNuestras.size()).get_idByType(tipo));
            if(devolver.size()==0)//no se tienen urls de ese tipo
            {
                contadorDeAnuncios++;
                devolver = _idToLoad(tipo, error+1);
            }
        }
        else
        {
            devolver.addAll(campanasNuestras.get(contadorDeAnuncios%campanasNuestras.size()).get_idByType(tipo));
            if(devolver.size()==0)//no se tienen urls de ese tipo
            {
                contadorDeAnuncios++;
                devolver = _idToLoad(tipo, error+1);
            }
        }
        return devolver;
    }

    /**
     * Picks one index uniformly: Math.random() is in [0, 1), so with 3 URLs a draw of 0.7 gives
     * floor(2.1) = 2. The id list must be at least as long as the URL list. The chosen id and URL
     * are also stored in _idActual and urlActual for the report tasks.
     */
    public String selectorDeRecursosBanner(ArrayList<String> urlASeleccionar, ArrayList<String> _idASeleccionar)
    {
        // The default page is returned without touching _idActual, which keeps the id of the last
        // resource picked.
        if(urlASeleccionar.size()==0)//No se tienen recursos para mostrar
        {
            return defaultBannerWeb;
        }
        else
        {
            int n = (int) Math.floor(Math.random()*urlASeleccionar.size());
            _idActual = _idASeleccionar.get(n);
            return urlActual = urlASeleccionar.get(n);
        }
    }

    /**
     * Same selection as the banner version, but with the interstitial default page when nothing is
     * available.
     */
    public String selectorDeRecursosInterstitial(ArrayList<String> urlASeleccionar, ArrayList<String> _idASeleccionar)
    {
        if(urlASeleccionar.size()==0)//No se tienen recursos para mostrar
        {
            return defaultInterWeb;
        }
        else
        {
            int n = (int) Math.floor(Math.random()*urlASeleccionar.size());
            _idActual = _idASeleccionar.get(n);
            return urlActual = urlASeleccionar.get(n);
        }
    }

    @Override
    public void mostrarInterstitial(int i, String id_bloque, boolean ignorarTiempos, Activity activity)
    {
        // The activity argument hides the field of the same name for the whole method, so this
        // path does not need inicializarAct.
        siguiente = i;
        String urlAMostrar="";
        Log.d("asd-asd-asd-asd", "asdasd-asd-asd-asd");
        try
        {
            if(campanasNuestras==null)
            {
                urlAMostrar = defaultInterWeb;
            }
            else
            {
                if(campanasDisponibles())//Se tienen campañas
                {
                    // This logging call runs the lookup too and may already advance
                    // contadorDeAnuncios past campaigns without interstitials; the next lookups
                    // then start on the campaign it found.
                    Log.d("SDK_INFO", urlToLoad("Interstitial", 0).toString());
                    urlAMostrar = selectorDeRecursosInterstitial(urlToLoad("Interstitial",0), _idToLoad("Interstitial", 0));
                }
                else//No se tienen campañas
                {
                    urlAMostrar = defaultInterWeb;
                    Log.d("SDK_INFO", "Error, no campañas, default");
                }
            }
        }
        catch(Exception e)//error al cargar las campañas
        {
            e.printStackTrace();
            urlAMostrar = defaultInterWeb;
            Log.d("SDK_INFO", "Error absoluto, cargando el por defecto");
        }

        Log.d("SDK_INFO", "Enviar impresion");
        Log.d("InterInter", "Enviar impresion "+urlAMostrar);
        intent = new Intent(activity.getApplicationContext(),InInterstitial.class);
        // Default extras are sent when the download failed, nothing was available or the selector
        // fell back to the default page. Otherwise the campaign extras are read at
        // contadorDeAnuncios, which still points at the selected campaign because PreSenderInter
        // only advances it after its request.
        if(failMode || urlAMostrar.compareTo(defaultInterWeb)==0 || campanasNuestras == null || campanasNuestras.size()==0)
        {
            intent.putExtra("url",defaultInterWeb);
            intent.putExtra("id_camp","default");
            intent.putExtra("id_app",0);
            intent.putExtra("id_block",-1);
            intent.putExtra("version",CommonAds.version_app);
            intent.putExtra("app",CommonAds.id_app);
        }
        else
        {
            intent.putExtra("url",urlAMostrar);
            intent.putExtra("id_camp",campanasNuestras.get(contadorDeAnuncios%campanasNuestras.size()).get_id());
            intent.putExtra("id_app",campanasNuestras.get(contadorDeAnuncios%campanasNuestras.size()).getId_app());
            intent.putExtra("id_block",CommonAds.app_data.getIdUbicacion("Interstitial", id_bloque));
            intent.putExtra("version", CommonAds.app_data.getVersion());
            intent.putExtra("app", CommonAds.app_data.getId());
        }
        // _idActual is sent on both paths, whatever the last selector left in it.
        intent.putExtra("id_res",_idActual);
        intent.putExtra("country",countryCode);
        intent.putExtra("language",languageCode);
        // The device's ANDROID_ID travels in the extras; PreSenderInter sends it as the device
        // parameter.
        intent.putExtra("device", Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID));
        Log.d("InterInter", "Sending impresion "+urlAMostrar);
        // Started before the activity; it reads its values from the intent field, not from this
        // argument.
        new PreSenderInter().execute(intent.getStringExtra("url"));
        activity.startActivity(intent);
        Log.d("InterInter", "Sended impresion "+urlAMostrar);
    }

    /**
     * Shows an interstitial like mostrarInterstitial, but for a block given by the caller, through
     * the activity field and expecting a result. Its default extras send -1 for version and app.
     */
    public void masApps(String id_bloque_force) {
        String urlAMostrar="";
        // Clearing the flag here means a failed download no longer forces default banners once
        // this runs; it is set again only when campaigns are still null.
        failMode = false;
        try
        {
            if(campanasNuestras==null)
            {
                failMode = true;
            }
            else
            {
                if(campanasDisponibles())//Se tienen campañas
                {
                    Log.d("SDK_INFO", urlToLoad("Interstitial", 0).toString());
                    urlAMostrar = selectorDeRecursosInterstitial(urlToLoad("Interstitial",0), _idToLoad("Interstitial", 0));
                }
                else//No se tienen campañas
                {
                    Log.d("SDK_INFO", "Error, no campañas, default");
                }
            }
        }
        catch(Exception e)//error al cargar las campañas
        {
            e.printStackTrace();
            Log.d("SDK_INFO", "Error absoluto, cargando el por defecto");
        }

        Log.d("SDK_INFO", "Enviar impresion");
        intent = new Intent(activity,InInterstitial.class);

        // The order of the tests matters: failMode is true whenever campanasNuestras is null, so
        // size() is only reached on a list.
        if(failMode || campanasNuestras.size()==0 || urlAMostrar.compareTo(defaultInterWeb)==0)
        {
            intent.putExtra("url",defaultInterWeb);
            intent.putExtra("id_camp","default");
            intent.putExtra("id_app",0);
            intent.putExtra("id_block",-1);
            intent.putExtra("version",-1);
            intent.putExtra("app",-1);
        }
        else
        {
            intent.putExtra("url",urlAMostrar);
            intent.putExtra("id_camp",campanasNuestras.get(contadorDeAnuncios%campanasNuestras.size()).get_id());
            intent.putExtra("id_app",campanasNuestras.get(contadorDeAnuncios%campanasNuestras.size()).getId_app());
            intent.putExtra("id_block",CommonAds.app_data.getIdUbicacion("Interstitial", id_bloque_force));
            intent.putExtra("version", CommonAds.app_data.getVersion());
            intent.putExtra("app", CommonAds.app_data.getId());
        }
        intent.putExtra("id_res",_idActual);
        intent.putExtra("country",countryCode);
        intent.putExtra("language",languageCode);
        intent.putExtra("device", Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID));
        new PreSenderInter().execute(intent.getStringExtra("url"));
        // Request code 1 lets the calling activity recognise InInterstitial's result in
        // onActivityResult.
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Builds the campaign query and downloads it in the background. With country US, language EN
     * and categories games and tools, the query carries
     * pais=US&idioma=EN&categorias[]=games&categorias[]=tools before the platform part. Values are
     * not URL-encoded; only spaces are escaped later.
     */
    public void getJsonAppData()
    {
        String urlToAsk = "https://campaign-service.example/get_campanas_cliente?pais="+countryCode+"&idioma="+languageCode;
        for(String cat:categorias)
        {
            urlToAsk += "&categorias[]="+cat;
        }
        // If reading the app id or version throws, the query is sent without id and version.
        try{
            urlToAsk += "&plataforma=Android&user=admin&id="+CommonAds.id_app+"&version="+ CommonAds.version_app;
        }
        catch (Exception e)
        {
            urlToAsk += "&plataforma=Android&user=admin";
        }

        Log.d("SDK_INFO_N",urlToAsk);
        new DownloadJsonFile().execute(urlToAsk);
    }
    /**
     * Turns the downloaded JSON array into campaigns; each element must have every key read below,
     * because JsonObject.get returns null for a missing one and the chained call then throws,
     * aborting the whole parse. Each resource keeps its id, URL and type, which the campaign later
     * filters by type.
     */
    public ArrayList<AuxiliarCampana> readJsonAppData(String JSON_APP)
    {
        Log.d("SDK_INFO_N", JSON_APP);
        ArrayList<AuxiliarCampana> resultado = new ArrayList<>();
        JsonParser parser = new JsonParser();
        JsonArray array = parser.parse(JSON_APP).getAsJsonArray();

        for(JsonElement elemento:array)
        {
            String _id = elemento.getAsJsonObject().get("_id").getAsString();
            String user = elemento.getAsJsonObject().get("user").getAsString();
            int id_app = elemento.getAsJsonObject().get("id_app").getAsInt();
            String version_app = elemento.getAsJsonObject().get("version_app").getAsString();
            String nombre = elemento.getAsJsonObject().get("nombre").getAsString();
            String plataforma = elemento.getAsJsonObject().get("plataforma").getAsString();
            int prioridad = elemento.getAsJsonObject().get("prioridad").getAsInt();
            int objetivo = elemento.getAsJsonObject().get("objetivo").getAsInt();
            String activa = elemento.getAsJsonObject().get("activa").getAsString();
            ArrayList<String> paises = new ArrayList<>();
            for(JsonElement elemento_pais:elemento.getAsJsonObject().get("paises").getAsJsonArray())
            {
                paises.add(elemento_pais.getAsString());
            }
            ArrayList<String> idiomas = new ArrayList<>();
            for(JsonElement elemento_idioma:elemento.getAsJsonObject().get("idiomas").getAsJsonArray())
            {
                idiomas.add(elemento_idioma.getAsString());
            }
            ArrayList<AuxiliarRecurso> recursos = new ArrayList<>();
            for(JsonElement elemento_recurso:elemento.getAsJsonObject().get("recursos").getAsJsonArray())
            {
                String idRecurso = elemento_recurso.getAsJsonObject().get("id").getAsString();
                String url = elemento_recurso.getAsJsonObject().get("url").getAsString();
                String tipo = elemento_recurso.getAsJsonObject().get("tipo").getAsString();
                recursos.add(new AuxiliarRecurso(idRecurso, url, tipo));
            }

            // Each campaign receives this app's category list rather than categories from the
            // response.
            resultado.add(new AuxiliarCampana(_id,id_app,nombre,user, version_app,plataforma,objetivo,activa,paises, idiomas, categorias, recursos));
        }
        return resultado;
    }

    /**
     * Fetches the campaign JSON off the UI thread and hands back either the JSON array text or the
     * marker "-1", which is never a JSON array, so the two cannot be confused.
     */
    private class DownloadJsonFile extends AsyncTask<String, Void, String>
    {

        @Override
        protected String doInBackground(String... strings)
        {
            String respuesta = "";
            try {
                URL url = new URL(strings[0].replace(" ", "%20"));
                Scanner s = new Scanner(url.openStream(),"UTF8");
                //Lee la respuesta completa
                s.useDelimiter("\\A");
                // With the \A delimiter the whole stream is one token; an empty body leaves
                // respuesta as "".
                if(s.hasNext()){
                    respuesta = s.next();
                }
                s.close();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                // This return in finally runs after any caught error, so an unreachable server or
                // a body that is not a JSON array, including "", yields "-1".
                try
                {
                    new JSONArray(respuesta);
                    return respuesta;
                }
                catch (JSONException e)
                {
                    Log.d("SDK_INFO", "-1 mandando");
                    return "-1";
                }
            }
        }

        @Override
        protected void onPostExecute(String res) {
            // Runs on the UI thread, so display methods called there see the new state; if
            // readJsonAppData throws, the assignment does not happen.
            if(res.compareTo("-1")==0)//Modo fallo
            {
                failMode = true;
            }
            else
            {
                campanasNuestras = readJsonAppData(res);
            }
        }
    }

    /**
     * Reports a banner click. Argument 0 is the clicked URL; campaign banners add campaign id, app
     * id and resource id at 1 to 3.
     */
    private class PostSenderBanner extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            URL url = null;
            try {
                // A default banner hands in only the clicked link; a campaign banner also its
                // campaign, app and resource.
                if(strings.length==1 || strings[0].compareTo(defaultBannerWeb)==0 || CommonAds.app_data==null)
                {
                    // Only url_link is encoded; the other values go in as they are, and every
                    // space in the final string becomes %20.
                    url = new URL(("https://metrics-service.example/analytic-click?block_id="+(CommonAds.app_data==null ? "-1" : CommonAds.app_data.getIdUbicacion("Banner", id_banner_cargado))+"&campaign_id=default&resource_id=default&app_r=default&url_link="+URLEncoder.encode(strings[0], "UTF-8")+"&app="+(CommonAds.app_data==null ? CommonAds.id_app : CommonAds.app_data.getId())+"&country="+countryCode+"&language="+languageCode+"&version="+(CommonAds.app_data==null ? CommonAds.version_app : CommonAds.app_data.getVersion())+"&device="+ Settings.Secure.getString(activity.getContentResolver(),
                            Settings.Secure.ANDROID_ID)).replace(" ", "%20"));
                }
                else
                {
                    url = new URL(("https://metrics-service.example/analytic-click?block_id=" + (CommonAds.app_data==null ? "-1" : CommonAds.app_data.getIdUbicacion("Banner", id_banner_cargado)) + "&campaign_id=" + (CommonAds.app_data==null ? "-1" : strings[1]) + "&resource_id=" + (strings[3] == null ? "-1" : strings[3]) + "&app_r="+ (CommonAds.app_data==null ? "-1" : strings[2]) + "&url_link=" + URLEncoder.encode(strings[0], "UTF-8") + "&app=" + (CommonAds.app_data!=null ? CommonAds.app_data.getId() : "-1") + "&country=" + countryCode + "&language=" + languageCode + "&version=" + (CommonAds.app_data!=null ? CommonAds.app_data.getVersion() : "-1")+"&device="+ Settings.Secure.getString(activity.getContentResolver(),
                            Settings.Secure.ANDROID_ID)).replace(" ", "%20"));
                }
                Log.d("SDK_INFO",url.toString());
                // Opening the stream sends the GET. The response is not read, and the stream is
                // closed at once.
                url.openStream().close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Returning in finally ends the task normally even when the request failed.
                return strings[0];
            }
        }

        @Override
        protected void onPostExecute(String s) {
            try
            {
                // Only logs; the report result is not checked.
                Log.d("SDK_INFO","Post realizado");
            }
            catch(IllegalStateException e)
            {
                Log.d("SDK_INFO","Fallo al realizar el post");
            }
        }
    }

    /**
     * Reports a banner print. The default page is reported with default ids; any other URL with
     * the campaign at contadorDeBanners and with _idActual as they are when the background step
     * runs.
     */
    private class PreSenderBanner extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            URL url = null;
            try {
                if(strings[0].compareTo(defaultBannerWeb)==0)
                {
                    url = new URL(("https://metrics-service.example/analytic-print?block_id="+(CommonAds.app_data==null ? "-1" : CommonAds.app_data.getIdUbicacion("Banner", id_banner_cargado))+"&campaign_id=default&resource_id=default&url_link="+URLEncoder.encode(strings[0], "UTF-8")+"&app="+(CommonAds.app_data==null ? CommonAds.id_app : CommonAds.app_data.getId())+"&country="+countryCode+"&language="+languageCode+"&version="+(CommonAds.app_data==null ? CommonAds.version_app : CommonAds.app_data.getVersion())+"&device="+ Settings.Secure.getString(activity.getContentResolver(),
                            Settings.Secure.ANDROID_ID)).replace(" ", "%20"));
                }
                else
                {
                    // The counter and _idActual are read before onPostExecute advances the
                    // counter, so they still name the banner just chosen unless another selection
                    // runs in between.
                    url = new URL(("https://metrics-service.example/analytic-print?block_id=" + CommonAds.app_data.getIdUbicacion("Banner", id_banner_cargado) + "&campaign_id=" + campanasNuestras.get(contadorDeBanners%campanasNuestras.size()).get_id() + "&resource_id=" + _idActual + "&url_link=" + URLEncoder.encode(strings[0], "UTF-8") + "&app=" + CommonAds.app_data.getId() + "&country=" + countryCode + "&language=" + languageCode + "&version=" + CommonAds.app_data.getVersion()+"&device="+ Settings.Secure.getString(activity.getContentResolver(),
                            Settings.Secure.ANDROID_ID)).replace(" ", "%20"));
                }
                Log.d("SDK_INFO",url.toString());
                url.openStream().close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }  finally {
                return strings[0];
            }
        }

        @Override
        protected void onPostExecute(String s) {
            try
            {
                // Advances after every print attempt, successful or not, since doInBackground
                // always returns.
                contadorDeBanners++;
                Log.d("SDK_INFO","Post realizado");
            }
            catch(IllegalStateException e)
            {
                Log.d("SDK_INFO","Fallo al realizar el post");
            }
        }
    }

    /**
     * Reports an interstitial print from the extras of the intent field; the argument is only
     * returned.
     */
    private class PreSenderInter extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            URL url = null;
            try {
                // A missing id_res is sent as "default"; app is read as an int, with -1 when
                // absent.
                url = new URL(("https://metrics-service.example/analytic-print?block_id="+ intent.getStringExtra("id_block") +"&campaign_id="+ intent.getStringExtra("id_camp")+"&resource_id="+(intent.getStringExtra("id_res")==null ? "default" : intent.getStringExtra("id_res"))+"&url_link="+ URLEncoder.encode(intent.getStringExtra("url"), "UTF-8")+"&app="+intent.getIntExtra("app",-1)+"&country="+intent.getStringExtra("country")+"&language="+intent.getStringExtra("language")+"&version="+intent.getStringExtra("version")+"&device="+intent.getStringExtra("device")).replace(" ", "%20"));
                Log.d("StringString", url+"");
                url.openStream().close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }  finally {
                return strings[0];
            }
        }

        @Override
        protected void onPostExecute(String s) {
            try
            {
                // Advancing only after the report keeps contadorDeAnuncios on the shown campaign
                // while its extras and report are built.
                contadorDeAnuncios++;
                Log.d("SDK_INFO","Post realizado");
            }
            catch(IllegalStateException e)
            {
                Log.d("SDK_INFO","Fallo al realizar el post");
            }
        }
    }

    /**
     * Polls for campaign data: each run waits 5 seconds in the background, then on the UI thread
     * either queues another wait or redraws the banner with the saved view, chain place and block
     * id. On the default serial AsyncTask executor, the sleep also holds back tasks queued after
     * it.
     */
    private class esperarAInicializacion extends AsyncTask<String, Void, String[]>
    {
        @Override
        protected String[] doInBackground(String... strings) {
            Log.d("SDK_INFO","esperando");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d("SDK_INFO","esperando 2");

            return strings;
        }

        @Override
        protected void onPostExecute(String[] tipoBanner) {
            // mostrarBanner gets the values saved by the last banner request, so a newer banner
            // request changes which slot is redrawn.
            if(campanasNuestras==null)//No se tienen datos
            {
                new esperarAInicializacion().execute("Banner");
            }
            else
                mostrarBanner(viewActual,siguiente,id_banner_cargado);
        }
    }
}
