/*
 * Wraps Google Play Billing behind static methods, with one BillingClient for one-time products
 * and a second for subscriptions, both set up by inicializar. Once ready, each connection fetches
 * SkuDetails for the given IDs and then the owned purchases, storing them in static lists. The
 * price, title, description and ownership lookups read those lists, and ComprasListener callbacks
 * tell the UI when they or a purchase change. Completed purchases are cached as booleans in
 * SharedPreferences and acknowledged. A test mode replaces billing with a separate preferences
 * file and opens a reset dialog on sharp jumps in the magnetic sensor readings.
 */
package com.obronix.santadub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class In_InappManager {
    /**
     * Separate clients: billingClient serves SkuType.INAPP products and billingClientSubs serves
     * SkuType.SUBS, each with its own update listener.
     */
    private static BillingClient billingClient,billingClientSubs;
    /**
     * Owned purchases from the last queryPurchasesAsync answer. They stay null until that first
     * answer arrives, and while null, isComprado and isSuscrito fall back to SharedPreferences.
     */
    private static List<Purchase> listaCompras,listaComprasSubs;
    /**
     * Details from querySkuDetailsAsync, null until answered. The price, title and description
     * lookups return an empty string while they are null.
     */
    private static List<SkuDetails> skuDetailList,skuDetailListSubs;
    private static PurchasesUpdatedListener purchasesUpdatedListener,purchasesUpdatedListenerSubs;
    /**
     * Set true by whichever client finishes setup with OK and set false by either disconnect, so
     * it follows the latest event of the two connections.
     */
    private static boolean inicializado;
    /**
     * sp caches real ownership under "producto_"/"sub_" keys; sp_test keeps test-mode purchases in
     * its own file, so clearing one leaves the other untouched.
     */
    private static SharedPreferences sp,sp_test;
    /**
     * The latest Activity passed to any public method; the test dialog is built on it, so it
     * appears over whichever screen called in last.
     */
    private static Activity activity;
    /**
     * ID lists sent to querySkuDetailsAsync. They only grow, and inicializar skips IDs already
     * present, so a repeated call adds no duplicates.
     */
    private static List<String> skuList = new ArrayList<>();
    private static List<String> skuListSubs = new ArrayList<>();
    private static ComprasListener cl,clSubs;
    /**
     * Once set by inicializarModoTest it stays true for the process, and every public method then
     * takes its test branch.
     */
    private static boolean modoTest=false;

    //Controla mediante un interfaz que se ha cerrado el proceso de la compra y se puede actualizar la interfaz de usuario.
    public interface ComprasListener {
        /**
         * Called after a purchase flow returns successfully, after owned purchases reload, and
         * after a test-mode purchase.
         */
        public void actualizarInterfaz();
    }

    //TEST MODE
    public static void inicializarModoTest(final Activity a, String[] productos, String[] suscripciones){
        // The Activity is stored before the inicializado check, so the dialog uses the newest
        // screen; if billing has already connected, it returns without enabling test mode.
        // Otherwise it turns test mode on, opens the test preferences, starts the sensor listener
        // and still connects the real clients so product details load.
        activity=a;
        if (inicializado)return;
        modoTest=true;
        sp_test = a.getSharedPreferences("In_InappManager_test", Context.MODE_PRIVATE);
        mostrarDialogoTest(a);
        inicializar(a,productos,suscripciones);
    }
    private static SensorManager sensorManager;
    /**
     * State for shake detection: the time of the last processed reading, the current and previous
     * axis values, and a running count of strong readings.
     */
    private static long lastUpdate = 0;
    private static float x = 0, y = 0, z = 0;
    private static float last_x = 0, last_y = 0, last_z = 0;
    private static int sacudidas=0;
    /**
     * Registers a listener on the default magnetic field sensor at game rate; the dialog it can
     * open is built on the static activity, not on a.
     */
    private static void mostrarDialogoTest(final Activity a) {
        sensorManager = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    long curTime = System.currentTimeMillis();
                    // Readings are processed at most once per 100 ms; those in between are dropped
                    // without updating last_x, last_y and last_z.
                    if ((curTime - lastUpdate) > 100) {
                        long diffTime = (curTime - lastUpdate);
                        lastUpdate = curTime;
                        x = sensorEvent.values[0];
                        y = sensorEvent.values[1];
                        z = sensorEvent.values[2];
                        // Change of the summed X+Y+Z reading per millisecond, scaled by 10000. For
                        // example, a sum moving by 12 over 120 ms gives 12 / 120 * 10000 = 1000,
                        // above 800, so it counts; a change of 8 over 120 ms gives about 667 and
                        // only decays the count. The first reading divides by the time since
                        // lastUpdate = 0, so its value is near zero.
                        float speed = Math.abs(x + y + z - last_x - last_y - last_z) / diffTime * 10000;
                        if (speed > 800) {
                            sacudidas++;
                            // The fifth counted reading opens the dialog and resets the count to
                            // -3, so the next dialog needs eight more counted readings. Weak
                            // readings decrement the count only while it is above 0.
                            if (sacudidas>4){
                                sacudidas=-3;
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.Theme_AppCompat_Dialog );
                                builder.setMessage("COMPRAS EN MODO TEST")
                                    .setPositiveButton("RESETEAR COMPRAS", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Clears every test purchase and subscription flag at
                                            // once, since both "producto_" and "sub_" keys live in
                                            // this file.
                                            sp_test.edit().clear().commit();
                                            Toast.makeText(activity, "Compras reseteadas, reinicia la app.", Toast.LENGTH_LONG).show();
                                        }
                                    })
                                    .setNegativeButton("CERRAR MENÚ", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // User cancelled the dialog
                                        }
                                    });
                                AlertDialog dialog = builder.create();
                                // show() is guarded because activity may be a screen that is no
                                // longer displayed when the sensor fires.
                                try {
                                    dialog.show();
                                }catch (Exception e){}
                            }
                        }else {
                            if (sacudidas>0)sacudidas--;
                        }
                        last_x = x;
                        last_y = y;
                        last_z = z;
                    }
                }
            }
            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {}
        }, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
    }

    //Inicializar.
    public static void inicializar(final Activity a, final String[] productos,final String[] suscripciones) {
        // Builds and connects both clients. When a connection reports OK, it adds the IDs to its
        // list, requests their details and then reloads owned items, so the UI callback runs after
        // the detail list is stored. All of this is asynchronous, so lookups made right after this
        // call see cached preferences or empty strings.
        activity=a;
        try {
            sp = a.getSharedPreferences("In_InappManager", Context.MODE_PRIVATE);
            //purchasesUpdatedListener
            purchasesUpdatedListener = new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
                    // Only a successful flow with purchases gets here; the user is asked to
                    // restart, cl is notified, and each purchase is cached and acknowledged.
                    // Cancelled or failed flows are ignored.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        try{
                            // The language name in the default locale decides the message, e.g.
                            // "español" starts with "es". A name shorter than two characters
                            // throws, and the catch skips the toast.
                            if (Locale.getDefault().getDisplayLanguage().substring(0, 2).toLowerCase().equals("es")) {
                                Toast.makeText(a, "Por favor, reinicia la aplicación finalizar la compra.", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(a, "Please restart the app to complete your purchase.", Toast.LENGTH_LONG).show();
                            }
                        }catch (Exception e){}
                        if (cl != null) cl.actualizarInterfaz();
                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase);
                        }
                    }
                }
            };
            //billingClient
            billingClient = BillingClient.newBuilder(a).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        inicializado = true;
                        for (int i = 0; i < productos.length; i++) {
                            if (!skuList.contains(productos[i])) {
                                skuList.add(productos[i]);
                            }
                        }
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                // Stored without checking the response code; owned purchases are
                                // then reloaded, so the UI callback sees both lists.
                                skuDetailList = skuDetailsList;
                                recargarCompras();
                            }
                        });
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    // No reconnection happens here; comprar and suscribirse refuse with a toast
                    // until a later setup succeeds.
                    inicializado = false;
                }
            });
        }catch (Exception e){
            Toast.makeText(a, "InAppManager Error 1 => inicializar()", Toast.LENGTH_LONG).show();
        }
        try {
            //purchasesUpdatedListener subs
            purchasesUpdatedListenerSubs = new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        try{
                            if (Locale.getDefault().getDisplayLanguage().substring(0, 2).toLowerCase().equals("es")) {
                                Toast.makeText(a, "Por favor, reinicia la aplicación finalizar la compra.", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(a, "Please restart the app to complete your purchase.", Toast.LENGTH_LONG).show();
                            }
                        }catch (Exception e){}
                        if (clSubs != null) clSubs.actualizarInterfaz();
                        for (Purchase purchase : purchases) {
                            handleSubs(purchase);
                        }
                    }
                }
            };
            //billingClient SUBS
            billingClientSubs = BillingClient.newBuilder(a).setListener(purchasesUpdatedListenerSubs).enablePendingPurchases().build();
            billingClientSubs.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Shares the flag with the product client, so either connection succeeding
                        // marks the manager ready.
                        inicializado = true;
                        for (int i = 0; i < suscripciones.length; i++) {
                            if (!skuListSubs.contains(suscripciones[i])) {
                                skuListSubs.add(suscripciones[i]);
                            }
                        }
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuListSubs).setType(BillingClient.SkuType.SUBS);
                        billingClientSubs.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                skuDetailListSubs = skuDetailsList;
                                recargarSuscripciones();
                            }
                        });
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    inicializado = false;
                }
            });

        }catch (Exception e){
            Toast.makeText(a, "InAppManager Error 2 => inicializar()", Toast.LENGTH_LONG).show();
        }
    }

    //Provoca que cuando se cierre la compra avise mediante el interfaz para poder actualizar la interfaz de usuario.
    public static void setComprasListener(In_InappManager.ComprasListener comprasListener){
        // Only one listener per kind is kept; setting another replaces the previous one, and null
        // silences the callbacks.
        cl=comprasListener;
    }
    public static void setSubsListener(In_InappManager.ComprasListener comprasListener){
        clSubs=comprasListener;
    }

    /**
     * Only purchases in state PURCHASED are recorded: each of their SKUs is stored as
     * "producto_<id>" = true. The purchase is acknowledged on billingClient if Play has not yet
     * marked it acknowledged, and the acknowledgement result is only logged.
     */
    private static void handlePurchase(Purchase purchases) {
        try {
            Log.d("", "InAppController aaa: handlePurchase() purchase =>" + purchases.getSkus());
            if (purchases.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                try { //Guardando compra
                    SharedPreferences.Editor editor=sp.edit();
                    for (String id_producto:purchases.getSkus()){
                        editor.putBoolean("producto_"+id_producto,true);
                    }
                    // commit writes synchronously, so an isComprado call right after this sees the
                    // flag.
                    editor.commit();
                }catch (Exception e){}
                Log.d("", "InAppController aaa: handlePurchase() PURCHASED");
                if (!purchases.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchases.getPurchaseToken()).build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener -> {
                        int responseCode = acknowledgePurchaseResponseListener.getResponseCode();
                        String debugMessage = acknowledgePurchaseResponseListener.getDebugMessage();
                        Log.v("TAG_INAPP", "response code: " + responseCode);
                        Log.v("TAG_INAPP", "debugMessage : " + debugMessage);
                    });
                }
            }
        }catch (Exception e){
            Log.e("","InAppController aaa: handlePurchase() exception =>"+e.toString());
        }
    }
    /**
     * Same steps as handlePurchase, but it acknowledges with billingClientSubs, the client that
     * received the subscription token.
     */
    private static void handleSubs(Purchase purchases) {
        try {
            Log.d("", "InAppController aaa: handlePurchase() purchase =>" + purchases.getSkus());
            if (purchases.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                try { //Guardando compra
                    SharedPreferences.Editor editor=sp.edit();
                    for (String id_producto:purchases.getSkus()){
                        editor.putBoolean("producto_"+id_producto,true);
                    }
                    editor.commit();
                }catch (Exception e){}
                Log.d("", "InAppController aaa: handlePurchase() PURCHASED");
                if (!purchases.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchases.getPurchaseToken()).build();
                    billingClientSubs.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener -> {
                        int responseCode = acknowledgePurchaseResponseListener.getResponseCode();
                        String debugMessage = acknowledgePurchaseResponseListener.getDebugMessage();
                        Log.v("TAG_INAPP", "response code: " + responseCode);
                        Log.v("TAG_INAPP", "debugMessage : " + debugMessage);
                    });
                }
            }
        }catch (Exception e){
            Log.e("","InAppController aaa: handlePurchase() exception =>"+e.toString());
        }
    }

    //COMPRA.
    private static void recargarCompras(){
        // Asks Play for currently owned one-time products, replaces listaCompras with the answer
        // and notifies cl. It does nothing before inicializar has created the client.
        if (billingClient==null)return;
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                        listaCompras = purchasesList;
                        if (cl!=null) cl.actualizarInterfaz();
                    }
                }
        );
    }
    private static void recargarSuscripciones(){
        if (billingClientSubs==null)return;
        billingClientSubs.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                        listaComprasSubs = purchasesList;
                        if (clSubs!=null) clSubs.actualizarInterfaz();
                    }
                }
        );
    }
    /**
     * In test mode only the test file answers. Otherwise the cached flag answers until owned
     * purchases have loaded; after that the live list decides, and a match re-caches the flag.
     * With one loaded purchase whose SKUs are ["pro"], isComprado("pro") stores producto_pro=true
     * and returns true, while isComprado("extra") returns false even if an older flag is cached.
     * Any exception gives false.
     */
    public static boolean isComprado(String id_producto,final Activity a) {
        activity=a;
        if (modoTest) {
            if (sp_test==null) sp_test = a.getSharedPreferences("In_InappManager_test", Context.MODE_PRIVATE);
            return sp_test.getBoolean("producto_"+id_producto,false);
        }
        try {
            if (listaCompras==null){
                if (sp==null) sp = a.getSharedPreferences("In_InappManager", Context.MODE_PRIVATE);
                return sp.getBoolean("producto_"+id_producto,false);
            }
            for (int i=0;i<listaCompras.size();i++){
                ArrayList<String> listaSkus = listaCompras.get(i).getSkus();
                for (int j=0;j<listaSkus.size();j++) {
                    if (listaSkus.get(j).equals(id_producto)) {
                        //Guardar compra.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("producto_" + id_producto, true);
                        editor.commit();
                        return true;
                    }
                }
            }
        }catch (Exception e){}
        return false;
    }

    /**
     * Subscription counterpart of isComprado: it uses "sub_" keys and listaComprasSubs, with the
     * same fallback to preferences before the first load.
     */
    public static boolean isSuscrito(String id_producto,final Activity a) {
        activity=a;
        if (modoTest) {
            if (sp_test==null) sp_test = a.getSharedPreferences("In_InappManager_test", Context.MODE_PRIVATE);
            return sp_test.getBoolean("sub_"+id_producto,false);
        }
        try {
            if (listaComprasSubs==null){
                if (sp==null) sp = a.getSharedPreferences("In_InappManager", Context.MODE_PRIVATE);
                return sp.getBoolean("sub_"+id_producto,false);
            }
            for (int i=0;i<listaComprasSubs.size();i++){
                ArrayList<String> listaSkus = listaComprasSubs.get(i).getSkus();
                for (int j=0;j<listaSkus.size();j++) {
                    if (listaSkus.get(j).equals(id_producto)) {
                        //Guardar compra.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("sub_" + id_producto, true);
                        editor.commit();
                        return true;
                    }
                }
            }
        }catch (Exception e){}
        return false;
    }

    /**
     * Returns the formatted price Play supplied for the ID, or "" when details have not loaded or
     * the ID is unknown; test mode returns a status word instead.
     */
    public static String getPrecio(String id_producto, final Activity a){
        activity=a;
        if (modoTest) return isComprado(id_producto,a)?"Comprado!":"Gratis!";
        if (skuDetailList==null) return "";
        for (int i=0;i<skuDetailList.size();i++){
            if (skuDetailList.get(i).getSku().equals(id_producto)) return skuDetailList.get(i).getPrice();
        }
        return "";
    }
    public static String getPrecioSub(String id_producto, final Activity a){
        activity=a;
        if (modoTest) return isSuscrito(id_producto,a)?"Suscrito!":"Gratis!";
        if (skuDetailListSubs==null) return "";
        for (int i=0;i<skuDetailListSubs.size();i++){
            if (skuDetailListSubs.get(i).getSku().equals(id_producto)) return skuDetailListSubs.get(i).getPrice();
        }
        return "";
    }

    public static String getTitulo(String id_producto){
        if (modoTest) return "Título "+id_producto;
        if (skuDetailList==null) return "";
        for (int i=0;i<skuDetailList.size();i++){
            // Keeps the text before the first "(", so a title "Pro (X)" becomes "Pro "; a title
            // without "(" is returned whole.
            if (skuDetailList.get(i).getSku().equals(id_producto)) return skuDetailList.get(i).getTitle().split("\\(")[0];
        }
        return "";
    }
    public static String getTituloSub(String id_producto){
        if (modoTest) return "Título "+id_producto;
        if (skuDetailListSubs==null) return "";
        for (int i=0;i<skuDetailListSubs.size();i++){
            if (skuDetailListSubs.get(i).getSku().equals(id_producto)) return skuDetailListSubs.get(i).getTitle().split("\\(")[0];
        }
        return "";
    }

    /**
     * Returns the Play description for the ID, or "" when it is unknown or details have not
     * loaded.
     */
    public static String getString(String id_producto){
        if (modoTest) return "Descripción "+id_producto;
        if (skuDetailList==null) return "";
        for (int i=0;i<skuDetailList.size();i++){
            if (skuDetailList.get(i).getSku().equals(id_producto)) return skuDetailList.get(i).getDescription();
        }
        return "";
    }
    public static String getStringSub(String id_producto){
        if (modoTest) return "Descripción "+id_producto;
        if (skuDetailListSubs==null) return "";
        for (int i=0;i<skuDetailListSubs.size();i++){
            if (skuDetailListSubs.get(i).getSku().equals(id_producto)) return skuDetailListSubs.get(i).getDescription();
        }
        return "";
    }

    /**
     * In test mode the purchase is stored at once in the test file and cl is notified. Otherwise
     * it needs a ready connection, refuses items already owned, finds the SkuDetails for the ID
     * and opens the Play purchase screen. The outcome arrives later through
     * purchasesUpdatedListener, and an exception, such as details not yet loaded, becomes an error
     * toast.
     */
    public static void comprar(Activity a, String id_producto) {
        activity=a;
        if (modoTest) {
            if (sp_test==null) sp_test = a.getSharedPreferences("In_InappManager_test", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp_test.edit();
            editor.putBoolean("producto_"+id_producto,true);
            editor.commit();
            Toast.makeText(a,"Producto comprado en MODO TEST",Toast.LENGTH_LONG).show();
            if (cl!=null) cl.actualizarInterfaz();
            return;
        }
        try {
            if (!inicializado) {
                Toast.makeText(a, "InApp Manager not initialized.", Toast.LENGTH_LONG).show();
                return;
            }
            if (isComprado(id_producto, a)) {
                Toast.makeText(a, "Product already bought", Toast.LENGTH_LONG).show();
                return;
            }
            if (modoTest) return;
            SkuDetails skuDetails = null;
            for (int i = 0; i < skuDetailList.size(); i++) {
                // The loop has no break, so with duplicate entries the last match is used.
                if (skuDetailList.get(i).getSku().equals(id_producto)) skuDetails = skuDetailList.get(i);
            }
            if (skuDetails == null) {
                Toast.makeText(a, "Invalid product ID", Toast.LENGTH_LONG).show();
                return;
            }
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
            // Success or cancellation is not read from this call; Play reports it to the update
            // listener.
            billingClient.launchBillingFlow(a, billingFlowParams).getResponseCode();
        }catch (Exception e){
            Toast.makeText(a, "InAppManager Error 2=> comprar()", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Subscription counterpart of comprar: test mode stores "sub_<id>" and notifies clSubs.
     * Otherwise it checks readiness and isSuscrito, looks the ID up in skuDetailListSubs and
     * launches the flow on billingClientSubs.
     */
    public static void suscribirse(Activity a, String id_suscripcion) {
        activity=a;
        if (modoTest) {
            if (sp_test==null) sp_test = a.getSharedPreferences("In_InappManager_test", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp_test.edit();
            editor.putBoolean("sub_"+id_suscripcion,true);
            editor.commit();
            if (clSubs!=null) clSubs.actualizarInterfaz();
            Toast.makeText(a,"Suscrito en MODO TEST",Toast.LENGTH_LONG).show();
            return;
        }
        try {
            if (!inicializado) {
                Toast.makeText(a, "InApp Manager not initialized.", Toast.LENGTH_LONG).show();
                return;
            }
            if (isSuscrito(id_suscripcion, a)) {
                Toast.makeText(a, "Product already bought", Toast.LENGTH_LONG).show();
                return;
            }
            SkuDetails skuDetails = null;
            for (int i = 0; i < skuDetailListSubs.size(); i++) {
                if (skuDetailListSubs.get(i).getSku().equals(id_suscripcion)) skuDetails = skuDetailListSubs.get(i);
            }
            if (skuDetails == null) {
                Toast.makeText(a, "Invalid product ID", Toast.LENGTH_LONG).show();
                return;
            }
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
            billingClientSubs.launchBillingFlow(a, billingFlowParams).getResponseCode();
        }catch (Exception e){
            Toast.makeText(a, "InAppManager Error 2=> comprar()", Toast.LENGTH_LONG).show();
        }
    }
}
