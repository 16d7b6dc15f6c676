/*
 * Robolectric tests of the video editor screen, driven as a user would drive it: dragging the
 * timeline bar, play, mute, the effect buttons and their markers, the edit submenu, voice
 * recording and the back key. Each test makes every media file 3 s long and starts the app from
 * its launcher. abrirEditor then opens bundled clip 1 and hands the VideoView's prepared listener
 * a MediaPlayer made here, so the test inspects the same player the editor drives. Purchases are
 * written with comprado before abrirEditor runs.
 */
package com.obronix.santadub;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static com.obronix.santadub.Dispositivo.abierta;
import static com.obronix.santadub.Dispositivo.arrancar;
import static com.obronix.santadub.Dispositivo.comprado;
import static com.obronix.santadub.Dispositivo.imagen;
import static com.obronix.santadub.Dispositivo.medios;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Kept so the last test can pause, stop and destroy the screen.
     */
    ActivityController<EditorVideo> pantalla;
    EditorVideo editor;
    /**
     * The player handed to the editor; the assertions read its position, state and volume.
     */
    MediaPlayer video;
    /**
     * The bar container: child 0 holds the moving strip and child 1 the fixed central cursor.
     */
    FrameLayout barra;

    @Before
    public void arrancarApp() throws Exception {
        // Set before anything plays, so every player, the video's included, reports 3000 ms.
        medios();
        arrancar();
    }

    /** The editor on bundled clip 1, once its video is prepared and the screen laid out. */
    private void abrirEditor() throws Exception {
        pantalla = Robolectric.buildActivity(EditorVideo.class, new Intent().putExtra("indice", 1)).setup();
        editor = pantalla.get();
        shadowOf(getMainLooper()).idle();
        // A player made and prepared here goes to the VideoView's prepared listener, so the editor
        // drives the object the test checks.
        video = new MediaPlayer();
        video.setDataSource("video_1");
        video.prepare();
        shadowOf((VideoView) editor.findViewById(R.id.vv)).getOnPreparedListener().onPrepared(video);
        // Idling lets the editor build the bar from the prepared duration.
        shadowOf(getMainLooper()).idle();
        barra = editor.findViewById(R.id.contenedor_barra);
    }

    private ViewGroup tira() {
        // The strip: child 0 is the video track and child 1 the markers.
        return (ViewGroup) ((ViewGroup) barra.getChildAt(0)).getChildAt(0);
    }

    private ViewGroup marcadores() {
        return (ViewGroup) tira().getChildAt(1);
    }

    private static void tocar(View v, int accion, float x) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), accion, x, v.getHeight() / 2f, 0));
    }

    /** Drags the bar by dx px, as a finger does. */
    private void arrastrar(float dx) {
        // Down at x 200, one move, and up at 200 + dx; a negative dx moves the time forward.
        tocar(barra, MotionEvent.ACTION_DOWN, 200);
        tocar(barra, MotionEvent.ACTION_MOVE, 200 + dx);
        tocar(barra, MotionEvent.ACTION_UP, 200 + dx);
        shadowOf(getMainLooper()).idle();
    }

    private void clic(int id) {
        editor.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void correr(int ms) {
        // idleFor advances the looper's clock and runs what was posted for that span, such as bar
        // updates and timed effect starts.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void barSeeksPlaysPausesAndMutes() throws Exception {
        abrirEditor();
        // Two children: the strip holder and the cursor, which is GROSOR_BARRA_CENTRAL wide.
        assertEquals(2, barra.getChildCount());
        assertEquals(In_utilidades_multimedia.GROSOR_BARRA_CENTRAL, barra.getChildAt(1).getWidth());
        // The track gets one px for each ZOOM_BARRA_VIDEO ms of video.
        assertEquals(video.getDuration() / In_utilidades_multimedia.ZOOM_BARRA_VIDEO, tira().getChildAt(0).getLayoutParams().width);

        // 50 px left brings 50 * ZOOM_BARRA_VIDEO ms under the cursor
        arrastrar(-50);
        assertEquals(50 * In_utilidades_multimedia.ZOOM_BARRA_VIDEO, video.getCurrentPosition());
        // past the start it stops at time zero
        arrastrar(2000);
        assertEquals(0, video.getCurrentPosition());

        // While playing, the button shows grabacion_play; when paused, it shows grabacion_pause.
        clic(R.id.play);
        assertTrue(video.isPlaying());
        assertEquals(R.drawable.grabacion_play, imagen(editor.findViewById(R.id.play)));
        clic(R.id.play);
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.grabacion_pause, imagen(editor.findViewById(R.id.play)));

        // Mute sets the player's volume to 0 and shows audio_off; a second click restores full
        // volume.
        clic(R.id.sonido_video);
        assertEquals(0f, shadowOf(video).getLeftVolume(), 0);
        assertEquals(R.drawable.grabacion_audio_off, imagen(editor.findViewById(R.id.sonido_video)));
        clic(R.id.sonido_video);
        assertEquals(1f, shadowOf(video).getLeftVolume(), 0);
    }

    @Test
    public void freeEffectsAddMarkersLockedOnesNeedFull() throws Exception {
        abrirEditor();
        // A free effect adds one marker under the cursor.
        clic(R.id.sf2);
        assertEquals(1, marcadores().getChildCount());
        View marcador = marcadores().getChildAt(0);
        assertEquals(R.drawable.marcador_1, imagen(marcador));
        // centred under the cursor
        assertEquals(barra.getWidth() / 2f - tira().getX(), marcador.getX() + marcador.getLayoutParams().width / 2f, 1);

        // A locked effect without a purchase opens the store popup, adds no marker and keeps its
        // premium badge.
        clic(R.id.sf7);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.popup_tienda).getVisibility());
        assertEquals(1, marcadores().getChildCount());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.premium_sf7).getVisibility());
    }

    @Test
    public void withFullLockedEffectsAddAndPlayAtTheirTime() throws Exception {
        // Written before the editor opens, so its locked effects start unlocked.
        comprado("com.obronix.santadub.full");
        abrirEditor();
        assertEquals(View.GONE, editor.findViewById(R.id.premium_sf18).getVisibility());

        // Plays for 1 s and pauses, so the effect lands near 1000 ms; the check below allows 100
        // ms less.
        clic(R.id.play);
        correr(1000);
        clic(R.id.play);
        clic(R.id.sf18);
        View marcador = marcadores().getChildAt(0);
        assertEquals(R.drawable.marcador_17, imagen(marcador));
        // Clicking the marker selects its effect in efecto_seleccionado.
        marcador.performClick();
        In_utilidades_multimedia.Efecto efecto = editor.efecto_seleccionado;
        assertTrue(efecto.ms >= 900);
        editor.onBackPressed();

        // Back to time zero, then play.
        arrastrar(2000);
        clic(R.id.play);
        // The effect's player stays silent until its time: with ms at 1000, it is checked at 800
        // ms and again at 1200 ms.
        correr(efecto.ms - 200);
        assertFalse(efecto.mp.isPlaying());
        correr(400);
        assertTrue(efecto.mp.isPlaying());
    }

    @Test
    public void markerOpensTheEditSubmenuForVolumeMuteAndDelete() throws Exception {
        abrirEditor();
        assertEquals(View.GONE, editor.findViewById(R.id.submenu_edicion).getVisibility());
        clic(R.id.sf1);
        clic(R.id.play);
        // Clicking a marker pauses the video and shows the edit submenu.
        marcadores().getChildAt(0).performClick();
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.submenu_edicion).getVisibility());
        In_utilidades_multimedia.Efecto efecto = editor.efecto_seleccionado;

        View volumen = editor.findViewById(R.id.contenedor_manejador_volumen);
        View manejador = editor.findViewById(R.id.manejador_volumen);
        // the handle's centre under the finger at the middle: half volume
        tocar(volumen, MotionEvent.ACTION_UP, volumen.getWidth() / 2f);
        assertEquals(0.5f, efecto.getVolumen(), 0.01);
        // The handle is centred on the touch, within half a px.
        assertEquals(volumen.getWidth() / 2f - manejador.getWidth() / 2f, manejador.getX(), 0.5);
        // the far left is silence
        tocar(volumen, MotionEvent.ACTION_UP, 0);
        assertEquals(0f, efecto.getVolumen(), 0);
        tocar(volumen, MotionEvent.ACTION_UP, volumen.getWidth());
        assertEquals(1f, efecto.getVolumen(), 0);

        // Mute zeroes the volume and moves the handle to the left edge.
        clic(R.id.mute_effect);
        assertEquals(0f, efecto.getVolumen(), 0);
        assertEquals(0f, manejador.getX(), 0);

        // Delete removes the marker and goes back to the effects submenu.
        clic(R.id.eliminar_efecto);
        assertEquals(0, marcadores().getChildCount());
        assertEquals(View.GONE, editor.findViewById(R.id.submenu_edicion).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.submenu_efectos).getVisibility());
    }

    @Test
    public void recordingBecomesAnEffectWhereItBegan() throws Exception {
        // Granted up front so the record button starts recording at once instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        abrirEditor();
        arrastrar(-50);
        // Recording should start here, 50 × ZOOM_BARRA_VIDEO ms in.
        int inicio = video.getCurrentPosition();
        // Recording plays the video, turns the button red and shows the animation fully opaque.
        clic(R.id.grabar);
        assertTrue(editor.ium.isRecording());
        assertTrue(video.isPlaying());
        assertEquals(R.drawable.grabacion_grabar_rojo, imagen(editor.findViewById(R.id.grabar)));
        assertEquals(1f, editor.findViewById(R.id.animacion_grabar).getAlpha(), 0);

        correr(1000);
        // Stopping pauses the video, turns the button blue and adds a voice marker.
        clic(R.id.grabar);
        assertFalse(editor.ium.isRecording());
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.grabacion_grabar_azul, imagen(editor.findViewById(R.id.grabar)));
        View marcador = marcadores().getChildAt(0);
        assertEquals(R.drawable.grabacion_marcador_voz, imagen(marcador));
        marcador.performClick();
        // The effect is placed where recording began, not where it stopped 1 s later.
        assertEquals(inicio, editor.efecto_seleccionado.ms);
        assertTrue(editor.efecto_seleccionado.getRuta().endsWith(".3gp"));
    }

    @Test
    public void withoutPermissionRecordingAsksAndDoesNotStart() throws Exception {
        // Without the permission, the button asks for RECORD_AUDIO and changes nothing else.
        abrirEditor();
        clic(R.id.grabar);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(editor).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(editor.ium.isRecording());
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.grabacion_grabar_azul, imagen(editor.findViewById(R.id.grabar)));
    }

    @Test
    public void backClosesTheStorePopupThenAsksToLeave() throws Exception {
        abrirEditor();
        clic(R.id.sf9);
        // sf9 opened the store popup, and the first back only closes it.
        editor.onBackPressed();
        assertEquals(View.GONE, editor.findViewById(R.id.popup_tienda).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.popup_salir).getVisibility());

        // With no popup open, back asks to leave.
        editor.onBackPressed();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.popup_salir).getVisibility());
        clic(R.id.cerrar_popup_salir);
        assertEquals(View.GONE, editor.findViewById(R.id.popup_salir).getVisibility());
        // left while playing
        clic(R.id.play);
        editor.onBackPressed();
        // Confirming opens the chooser and finishes the editor.
        clic(R.id.confirmar_popup_salir);
        assertNotNull(abierta(editor, ElegirVideo.class));
        assertTrue(editor.isFinishing());
        // gone, the screen's bar updater ends with it: the bar no longer follows the player
        pantalla.pause().stop().destroy();
        // After 500 ms the strip has not moved.
        float x = tira().getX();
        correr(500);
        assertEquals(x, tira().getX(), 0);
    }
}
