/*
 * Robolectric tests of the ad library running inside the app: the banner and interstitial chain,
 * the house network's campaign list and its rotation, the reports it sends, the privacy page and
 * the rate-us prompt. A URL stream handler, set once for the JVM, answers every https request
 * in-process. The campaign service's host returns listaServida, or fails as unresolved when that
 * is null; any other request is recorded in pedidas and answered empty. Each test starts the app
 * from its launcher. Tests that need campaigns serve the list, restart the app, wait for the list
 * to arrive, then set listaServida back to null.
 */
package com.ads.server.toptrendingapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.obronix.santadub.ElegirVideo;
import com.obronix.santadub.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.os.Looper.getMainLooper;
import static com.obronix.santadub.Dispositivo.abierta;
import static com.obronix.santadub.Dispositivo.abrir;
import static com.obronix.santadub.Dispositivo.arrancar;
import static com.obronix.santadub.Dispositivo.esperar;
import static com.obronix.santadub.Dispositivo.imagen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// Robolectric's default graphics measure the rate-us texts long: autosize shrinks them to 10 px
public class AnunciosTest {
    /**
     * Two campaigns: c1 has only an interstitial, r1, and c2 (app 22) has only banners, r2 and r3.
     * The rotation and report tests depend on that split.
     */
    private static final String DOS_CAMPANAS = "["
            + "{\"_id\":\"c1\",\"user\":\"u\",\"id_app\":11,\"version_app\":\"1\",\"nombre\":\"uno\",\"plataforma\":\"Android\","
            + "\"prioridad\":1,\"objetivo\":2,\"activa\":\"si\",\"paises\":[\"ES\"],\"idiomas\":[\"ES\"],"
            + "\"recursos\":[{\"id\":\"r1\",\"url\":\"https://a.example/i1\",\"tipo\":\"Interstitial\"}]},"
            + "{\"_id\":\"c2\",\"user\":\"u\",\"id_app\":22,\"version_app\":\"1\",\"nombre\":\"dos\",\"plataforma\":\"Android\","
            + "\"prioridad\":1,\"objetivo\":2,\"activa\":\"si\",\"paises\":[],\"idiomas\":[],"
            + "\"recursos\":[{\"id\":\"r2\",\"url\":\"https://a.example/b2\",\"tipo\":\"Banner\"},"
            + "{\"id\":\"r3\",\"url\":\"https://a.example/b3\",\"tipo\":\"Banner\"}]}]";

    /** What this machine's campaign service answers; null: its host does not resolve. */
    static String listaServida;
    /** Every other https request the ad library sends: the reports, as a server receives them. */
    static final List<String> pedidas = new CopyOnWriteArrayList<>();

    static {
        // The factory can be set only once per JVM, hence the static initializer. Returning null
        // for other protocols leaves them to the default handlers.
        URL.setURLStreamHandlerFactory(protocolo -> !protocolo.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) {
                return new URLConnection(u) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public InputStream getInputStream() throws UnknownHostException {
                        if (u.getHost().equals("campaign-service.example")) {
                            // This is the exception an unresolved host gives, so the library takes
                            // its download-failed path.
                            if (listaServida == null) throw new UnknownHostException(u.getHost());
                            return new ByteArrayInputStream(listaServida.getBytes());
                        }
                        // The full url is kept, query included, so tests can match report
                        // parameters.
                        pedidas.add(u.toString());
                        return new ByteArrayInputStream(new byte[0]);
                    }
                };
            }
        });
    }

    Activity app;

    @Before
    public void arrancarApp() throws Exception {
        // lastTime is static and outlives each test. Without this reset, an interstitial closed in
        // an earlier test could block this test's first one.
        CommonAds.lastTime = -CommonAds.TIEMPO_ENTRE_INTERSTITIALS;
        // Splash runs CommonAds.inicializar again, which refills redes with fresh networks.
        app = arrancar();
    }

    private Activity pantalla() {
        // The chooser's own start-up intents are drained, so abierta sees only what the test
        // starts next.
        Activity a = abrir(ElegirVideo.class, new Intent());
        while (shadowOf(a).getNextStartedActivity() != null) ;
        return a;
    }

    private static void tocar(View v, float fraccion) {
        // Sends one ACTION_DOWN at that fraction of the width, halfway down; 1f is the right edge.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, v.getWidth() * fraccion, v.getHeight() / 2f, 0));
    }

    @Test
    public void houseBannerFillsTheContainerAfterAdmobFails() {
        Activity a = Robolectric.buildActivity(ElegirVideo.class).setup().get();
        ViewGroup banner = a.findViewById(R.id.banner);
        // Idling lets the first network fail and hand the request to index 1, the house network.
        shadowOf(getMainLooper()).idle();
        ViewGroup casa = (ViewGroup) banner.getChildAt(0);
        assertEquals(1, banner.getChildCount());
        assertTrue(casa.getChildAt(0) instanceof WebView);
        // With no campaign list served, the house banner's web view holds defaultBannerWeb.
        assertEquals(ModuloNuestra.class.cast(CommonAds.redes.get(1)).defaultBannerWeb,
                shadowOf((WebView) casa.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void interstitialOpensThenWaitsItsGapAndOpensLinksOutside() {
        Activity a = pantalla();
        // The @Before reset put lastTime a whole gap back, so this first request passes the time
        // check.
        CommonAds.mostrarInterstitial("1", a);
        Intent i = abierta(a, InInterstitial.class);
        assertNotNull(i);

        InInterstitial inter = Robolectric.buildActivity(InInterstitial.class, i).setup().get();
        WebView wb = inter.findViewById(R.id.wb);
        assertEquals(i.getStringExtra("url"), shadowOf(wb).getLastLoadedUrl());
        // True means the web view does not load the link itself; the link leaves through an
        // ACTION_VIEW intent instead.
        assertTrue(shadowOf(wb).getWebViewClient().shouldOverrideUrlLoading(wb, "https://store.example/app"));
        Intent fuera = shadowOf(inter).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fuera.getAction());
        assertEquals("https://store.example/app", fuera.getDataString());

        // Closing stamps lastTime, so a request a moment later falls inside the 60 s gap and opens
        // nothing.
        inter.findViewById(R.id.cerrar).performClick();
        assertTrue(inter.isFinishing());
        CommonAds.mostrarInterstitial("1", a);
        assertNull(abierta(a, InInterstitial.class));

        // Moving the stamp back one gap: with the close at t and now at t + 5 ms, now minus
        // lastTime is 60005 ms, which is not below the gap, so the interstitial opens.
        CommonAds.lastTime -= CommonAds.TIEMPO_ENTRE_INTERSTITIALS;
        CommonAds.mostrarInterstitial("1", a);
        assertNotNull(abierta(a, InInterstitial.class));
    }

    @Test
    public void moreAppsOpensTheHouseInterstitial() {
        Activity a = pantalla();
        // More apps goes straight to the house network, with no sinAnuncios check and no time
        // check.
        CommonAds.mostrarInterstitialMoreApps("2", a);
        Intent i = abierta(a, InInterstitial.class);
        assertEquals(ModuloNuestra.class.cast(CommonAds.redes.get(1)).defaultInterWeb, i.getStringExtra("url"));
    }

    @Test
    public void campaignsAreReadAndRotatedWithUrlsAndIdsPaired() {
        ModuloNuestra n = (ModuloNuestra) CommonAds.redes.get(1);
        // Parses the JSON array into AuxiliarCampana objects in array order.
        ArrayList<AuxiliarCampana> campanas = n.readJsonAppData(DOS_CAMPANAS);
        assertEquals(2, campanas.size());
        assertEquals("c1", campanas.get(0).get_id());
        assertEquals(22, campanas.get(1).getId_app());

        // The parsed list and the counter are set directly, with no download.
        n.campanasNuestras = campanas;
        n.contadorDeBanners = 0;
        // campaign c1 has no banner: both lists skip to c2, in the same order
        assertEquals(2, n.urlToLoad("Banner", 0).size());
        // The counter is left on c2, index 1.
        assertEquals(1, n.contadorDeBanners);
        n.contadorDeBanners = 0;
        ArrayList<String> urls = n.urlToLoad("Banner", 0);
        ArrayList<String> ids = n._idToLoad("Banner", 0);
        // Index 1 of both lists is the same resource: b3 pairs with r3.
        assertEquals("https://a.example/b3", urls.get(1));
        assertEquals("r3", ids.get(1));
        // The selector returns one of the urls and stores its id in _idActual; indexOf maps the
        // choice back to the paired id.
        String elegida = n.selectorDeRecursosBanner(urls, ids);
        assertEquals(ids.get(urls.indexOf(elegida)), n._idActual);

        n.contadorDeAnuncios = 1;
        assertEquals("r1", n._idToLoad("Interstitial", 0).get(0));
        // Counter 1 is c2, which has no interstitial, so the rotation goes on to c1 and leaves an
        // even count.
        assertEquals(0, n.contadorDeAnuncios % 2);
        // A type that no resource has gives an empty list, not an error.
        assertTrue(n.urlToLoad("Video", 0).isEmpty());
    }

    @Test
    public void failedDownloadShowsTheDefaultPages() throws Exception {
        ModuloNuestra n = (ModuloNuestra) CommonAds.redes.get(1);
        // The start-up download failed because listaServida is null, and the house network is in
        // its fail mode.
        esperar(() -> n.failMode);
        Activity a = pantalla();
        ViewGroup banner = a.findViewById(R.id.banner);
        // Called directly with index 1, skipping the chain.
        n.mostrarBanner(banner, 1, "1");
        WebView web = (WebView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
        assertEquals(n.defaultBannerWeb, shadowOf(web).getLastLoadedUrl());
        n.mostrarInterstitial(1, "1", false, a);
        assertEquals(n.defaultInterWeb, abierta(a, InInterstitial.class).getStringExtra("url"));
    }

    /** A banner shown and clicked, an interstitial shown and clicked: each sends its report. */
    private void anunciosPulsados() {
        ModuloNuestra n = CommonAds.nuestra;
        // A detached container is enough, since the banner is built inside it.
        FrameLayout banner = new FrameLayout(app);
        n.mostrarBanner(banner, 1, "1");
        WebView web = (WebView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://store.example/app");
        n.mostrarInterstitial(1, "1", false, app);
        // The intent the house network started is opened, so its web view exists and can be
        // clicked.
        WebView wb = abrir(InInterstitial.class, abierta(app, InInterstitial.class)).findViewById(R.id.wb);
        shadowOf(wb).getWebViewClient().shouldOverrideUrlLoading(wb, "https://store.example/app");
    }

    @Test
    public void reportsSendTheVersionWithItsSpaceEscaped() throws Exception {
        // pedidas is static, so reports from earlier tests are cleared.
        pedidas.clear();
        // default pages
        anunciosPulsados();
        // Waits for at least four requests from the default pages before the campaign round.
        esperar(() -> pedidas.size() >= 4);
        listaServida = DOS_CAMPANAS;
        app = arrancar();
        esperar(() -> CommonAds.nuestra.campanasNuestras != null);
        // Set back to null so later starts fail the download again.
        listaServida = null;
        anunciosPulsados();
        esperar(() -> pedidas.size() >= 8);
        // Each request must carry version=5831%20v3 with its space escaped. The ampersands on both
        // sides pin it as a whole parameter, not the prefix of a longer value.
        for (String pedida : pedidas) assertTrue(pedida, pedida.contains("&version=5831%20v3&"));
    }

    /**
     * The house banner until its print is sent, then an interstitial, then a click on the banner:
     * the click's report, and the banner's page.
     */
    private String[] clicTrasInterstitial() throws Exception {
        ModuloNuestra n = CommonAds.nuestra;
        FrameLayout banner = new FrameLayout(app);
        // The banner's print moves contadorDeBanners on; waiting for that change puts the print
        // before the interstitial.
        int contador = n.contadorDeBanners;
        n.mostrarBanner(banner, 1, "1");
        esperar(() -> n.contadorDeBanners > contador);
        // The interstitial may change the house network's current resource, yet the banner click
        // must still report the banner's own.
        n.mostrarInterstitial(1, "1", false, app);
        WebView web = (WebView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://store.example/app");
        // Reports arrive after the click, so the main looper runs until a click report shows up.
        esperar(() -> pedidas.stream().anyMatch(p -> p.contains("analytic-click")));
        String clic = pedidas.stream().filter(p -> p.contains("analytic-click")).findFirst().get();
        return new String[]{clic, shadowOf(web).getLastLoadedUrl()};
    }

    @Test
    public void bannerClickReportsTheBannerShown() throws Exception {
        pedidas.clear();
        // no campaign list: the default banner's click is reported as default
        assertTrue(clicTrasInterstitial()[0].contains("&campaign_id=default&resource_id=default&"));
        listaServida = DOS_CAMPANAS;
        app = arrancar();
        esperar(() -> CommonAds.nuestra.campanasNuestras != null);
        listaServida = null;
        // Cleared so the first click report found belongs to the campaign round.
        pedidas.clear();
        // only c2 has banners; its print moved the rotation on and the interstitial showed r1
        String[] clic = clicTrasInterstitial();
        // The selector may have shown either c2 banner, so the expected resource id follows from
        // the page that was loaded.
        String recurso = clic[1].endsWith("b2") ? "r2" : "r3";
        // app_r carries c2's id_app, 22.
        assertTrue(clic[0], clic[0].contains("&campaign_id=c2&resource_id=" + recurso + "&app_r=22&"));
    }

    @Test
    public void privacyPolicyLoadsItsUrl() {
        app.findViewById(R.id.privacidad).performClick();
        Intent i = abierta(app, Privacity.class);
        Privacity p = Robolectric.buildActivity(Privacity.class, i).setup().get();
        // Splash passed this url to CommonAds.inicializar.
        assertEquals(CommonAds.privacy, shadowOf((WebView) p.findViewById(R.id.wv)).getLastLoadedUrl());
        p.findViewById(R.id.cerrar).performClick();
        assertTrue(p.isFinishing());
    }

    private RateUs rateUsTrasInicios() throws Exception {
        // A stored count of 2: the restart's contarInicioRateUs makes it 3, INICIOS_RATE_US, and
        // lays RateUs over the screen.
        CommonAds.setContadorRateUs(app, CommonAds.INICIOS_RATE_US - 1);
        app = arrancar();
        assertTrue(CommonAds.rateUsView.isAttachedToWindow());
        return (RateUs) CommonAds.rateUsView;
    }

    @Test
    public void manyStarsOpenTheStoreListing() throws Exception {
        RateUs r = rateUsTrasInicios();
        // the right edge is five stars, all shown
        tocar(r.seekBar, 1f);
        assertEquals(R.drawable.fullstar, imagen(r.star5));
        // Rate with five stars calls CommonAds.rateUs, which sends the store intent and sets the
        // counter to Integer.MIN_VALUE.
        r.rate.performClick();
        Intent tienda = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tienda.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), tienda.getDataString());
        assertTrue(!r.isAttachedToWindow());
        // rated: it never comes back
        app = arrancar();
        // The restart counted MIN_VALUE + 1, far below 3, so no new RateUs replaced r.
        assertSame(r, CommonAds.rateUsView);
    }

    @Test
    public void fewStarsShowThanksAndCancelComesBackLater() throws Exception {
        RateUs r = rateUsTrasInicios();
        // 5% of the width is few stars, so rate shows the thanks view instead of opening the
        // store.
        tocar(r.seekBar, 0.05f);
        r.rate.performClick();
        assertTrue(!r.isAttachedToWindow());
        View gracias = CommonAds.thanksView;
        assertTrue(gracias.isAttachedToWindow());
        gracias.findViewById(R.id.aceptar).performClick();
        assertTrue(!gracias.isAttachedToWindow());

        // Setting the count back to 2 brings RateUs up again for the cancel path.
        r = rateUsTrasInicios();
        r.cancel.performClick();
        // Cancel stores -3, so later starts count -2, -1, 0, 1, 2, 3 and the prompt returns on the
        // sixth start.
        assertEquals(-3, app.getSharedPreferences("CommonAds", Context.MODE_PRIVATE).getInt("contadorRateUs", 0));
        assertTrue(!r.isAttachedToWindow());
    }
}
