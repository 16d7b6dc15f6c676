/*
 * Robolectric tests of the screens before the editor: Splash's start button and ElegirVideo's back
 * button, the ElegirVideo grid whose locked clips unlock once a purchase is recorded, the Preview
 * lock popup, and the Tienda store, whose buy button fails here because billing was never set up.
 * Purchases are faked with comprado before the screens that check them are opened or bound.
 */
package com.obronix.santadub;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.obronix.santadub.Dispositivo.abierta;
import static com.obronix.santadub.Dispositivo.abrir;
import static com.obronix.santadub.Dispositivo.arrancar;
import static com.obronix.santadub.Dispositivo.comprado;
import static com.obronix.santadub.Dispositivo.imagen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTiendaTest {

    @Test
    public void startOpensTheChooserAndItsBackReturns() throws Exception {
        Activity splash = arrancar();
        // The activity arrancar launches must be Splash.
        assertTrue(splash instanceof Splash);
        splash.findViewById(R.id.empezar).performClick();
        Intent i = abierta(splash, ElegirVideo.class);
        assertNotNull(i);

        ElegirVideo chooser = abrir(ElegirVideo.class, i);
        chooser.findViewById(R.id.atras).performClick();
        assertNotNull(abierta(chooser, Splash.class));
    }

    @Test
    public void gridShowsLocksUntilBoughtAndOpensPreview() throws Exception {
        arrancar();
        ElegirVideo chooser = abrir(ElegirVideo.class, new Intent());
        RecyclerView rv = chooser.findViewById(R.id.rv);
        RecyclerView.Adapter adapter = rv.getAdapter();
        // The grid lists 24 clips.
        assertEquals(24, adapter.getItemCount());

        // video_7 is locked, video_1 is free
        RecyclerView.ViewHolder h = adapter.createViewHolder(rv, 0);
        // Positions start at 0, so position 6 shows clip 7; child 0 is the thumbnail and child 1
        // the overlay, a premium lock or a preview mark.
        adapter.bindViewHolder(h, 6);
        assertEquals(R.drawable.mini_7, imagen(((FrameLayout) h.itemView).getChildAt(0)));
        assertEquals(R.drawable.galeria_premium, imagen(((FrameLayout) h.itemView).getChildAt(1)));
        adapter.bindViewHolder(h, 0);
        assertEquals(R.drawable.galeria_preview, imagen(((FrameLayout) h.itemView).getChildAt(1)));

        // Recording the resources purchase and binding again changes clip 7's overlay to the
        // preview mark.
        comprado("com.obronix.santadub.resources");
        adapter.bindViewHolder(h, 6);
        assertEquals(R.drawable.galeria_preview, imagen(((FrameLayout) h.itemView).getChildAt(1)));

        ((FrameLayout) h.itemView).getChildAt(0).performClick();
        Intent preview = abierta(chooser, Preview.class);
        // Tapping the thumbnail opens Preview with the clip number, position 6 plus 1.
        assertEquals(7, preview.getIntExtra("indice", 0));
    }

    @Test
    public void useOnALockedClipShowsTheStoreUntilBought() throws Exception {
        arrancar();
        Preview locked = abrir(Preview.class, new Intent().putExtra("indice", 7));
        locked.findViewById(R.id.usar_video).performClick();
        // A locked clip shows the store popup, opens no editor and keeps the preview open.
        assertEquals(android.view.View.VISIBLE, locked.findViewById(R.id.popup_tienda).getVisibility());
        assertNull(abierta(locked, EditorVideo.class));
        assertFalse(locked.isFinishing());
        locked.findViewById(R.id.abrir_tienda).performClick();
        assertNotNull(abierta(locked, Tienda.class));
        locked.findViewById(R.id.cerrar_popup_tienda).performClick();
        assertEquals(android.view.View.GONE, locked.findViewById(R.id.popup_tienda).getVisibility());

        Preview free = abrir(Preview.class, new Intent().putExtra("indice", 2));
        free.findViewById(R.id.usar_video).performClick();
        assertEquals(2, abierta(free, EditorVideo.class).getIntExtra("indice", 0));

        // The full purchase also unlocks clip 7, so the same press now opens the editor.
        comprado("com.obronix.santadub.full");
        Preview bought = abrir(Preview.class, new Intent().putExtra("indice", 7));
        bought.findViewById(R.id.usar_video).performClick();
        assertEquals(7, abierta(bought, EditorVideo.class).getIntExtra("indice", 0));
    }

    @Test
    public void storeBuysNothingHereAndPaidNoAdsStopsBanners() throws Exception {
        arrancar();
        Tienda tienda = abrir(Tienda.class, new Intent());
        tienda.findViewById(R.id.tienda_comprar_full).performClick();
        // Without billing set up, buying only shows this toast and records nothing.
        assertEquals("InApp Manager not initialized.", ShadowToast.getTextOfLatestToast());
        assertFalse(In_InappManager.isComprado("com.obronix.santadub.full", tienda));

        comprado("com.obronix.santadub.noads");
        // The launch is repeated after the no-ads purchase, and the banner container must stay
        // empty.
        arrancar();
        ElegirVideo chooser = abrir(ElegirVideo.class, new Intent());
        assertEquals(0, ((ViewGroup) chooser.findViewById(R.id.banner)).getChildCount());
    }
}
