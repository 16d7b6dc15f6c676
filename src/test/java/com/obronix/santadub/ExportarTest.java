/*
 * Robolectric tests of the path a video takes through the app: picking one from the gallery (with
 * and without the read permission), exporting the editor's mix, and the Guardar screen's save,
 * share and store buttons, plus the In_utilidades_multimedia helpers they rest on. Bundled raw
 * clips are copied to real files by clip, and the host's ffmpeg and ffprobe, run through salida
 * and sondear, both build inputs and inspect what the app wrote. Before every test, medios() and
 * then arrancar() run, and app keeps the activity arrancar returns, which clip and the helper
 * tests use for resources and folders.
 */
package com.obronix.santadub;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import static android.os.Looper.getMainLooper;
import static com.obronix.santadub.Dispositivo.abierta;
import static com.obronix.santadub.Dispositivo.abrir;
import static com.obronix.santadub.Dispositivo.arrancar;
import static com.obronix.santadub.Dispositivo.esperar;
import static com.obronix.santadub.Dispositivo.medios;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportarTest {
    /**
     * Set anew before each test; clip reads its raw resources from it, and the last two tests pass
     * it as the Context to the helpers.
     */
    Activity app;

    @Before
    public void arrancarApp() throws Exception {
        medios();
        app = arrancar();
    }

    /** A bundled clip copied to a real file in dir. */
    private File clip(int n, File dir) throws Exception {
        // The folder may not exist yet on a fresh run, and Files.copy does not create parent
        // folders.
        dir.mkdirs();
        File f = new File(dir, "clip_" + n + ".mp4");
        // The clip is found by name, so n = 3 opens the raw resource video_3; an unknown name
        // gives identifier 0, and openRawResource then throws Resources.NotFoundException.
        try (InputStream in = app.getResources().openRawResource(app.getResources().getIdentifier("video_" + n, "raw", app.getPackageName()))) {
            // Without options Files.copy throws if f already exists, so within one test each
            // number can be copied into a given folder only once.
            Files.copy(in, f.toPath());
        }
        return f;
    }

    /** What a command prints, standard error included. */
    private static String salida(String... comando) {
        try {
            // Merging standard error matters because ffmpeg writes its log there; volumedetect's
            // result is read from that text.
            Process p = new ProcessBuilder(comando).redirectErrorStream(true).start();
            // The output is read to its end before waitFor, so a full pipe cannot hold the process
            // up.
            String salida = new BufferedReader(new InputStreamReader(p.getInputStream())).lines().collect(Collectors.joining("\n"));
            p.waitFor();
            return salida;
        } catch (Exception e) {
            // A command that cannot be started gives its exception text instead of throwing, so
            // the caller's assertion fails with that text in hand.
            return e.toString();
        }
    }

    /** What ffprobe says of a file's streams: "codec_type,width,height" a line. */
    private static String sondear(File f) {
        // csv=p=0 drops the section name, so each stream prints as a bare row such as
        // "video,320,180"; the assertions expect an audio stream to print as just "audio".
        return salida("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width,height", "-of", "csv=p=0", f.getPath());
    }

    @Test
    public void galleryVideoIsCopiedAndEdited() throws Exception {
        ElegirVideo chooser = abrir(ElegirVideo.class, new Intent());
        // Granting before the click lets the chooser open the editor directly;
        // deniedPermissionShowsTheToast covers the case without the grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        chooser.findViewById(R.id.galeria).performClick();
        Intent i = abierta(chooser, EditorVideo.class);
        // The default of 0 makes sure a -1 really comes from the extra.
        assertEquals(-1, i.getIntExtra("indice", 0));

        EditorVideo editor = abrir(EditorVideo.class, i);
        // Opening the editor with -1 starts a pick at once, and the gallery request is wrapped
        // inside it as EXTRA_INTENT.
        Intent pedido = shadowOf(editor).getNextStartedActivityForResult().intent;
        Intent galeria = pedido.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, galeria.getAction());
        assertEquals("video/*", galeria.getType());

        // The picked video is a file Uri to a real copy, so the editor's work on it reads an
        // actual MP4.
        Uri elegido = Uri.fromFile(clip(3, editor.getExternalFilesDir(null)));
        shadowOf(editor).receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(elegido));
        assertNotNull(editor.ium);
        assertEquals(elegido.toString(), shadowOf((VideoView) editor.findViewById(R.id.vv)).getVideoURIString());

        File generado = new File(editor.getDataDir(), "In_utilidades_multimedia/generado");
        // list() is null until the folder exists; the wait ends only when it holds exactly one
        // file whose first stream ffprobe reports as video.
        esperar(() -> generado.list() != null && generado.list().length == 1 && sondear(generado.listFiles()[0]).startsWith("video"));
    }

    @Test
    public void noPickReturnsToTheChooser() {
        EditorVideo editor = abrir(EditorVideo.class, new Intent().putExtra("indice", -1));
        Intent pedido = shadowOf(editor).getNextStartedActivityForResult().intent;
        // A cancelled pick with no data must send the user back to ElegirVideo and finish the
        // editor.
        shadowOf(editor).receiveResult(pedido, Activity.RESULT_CANCELED, null);
        assertNotNull(abierta(editor, ElegirVideo.class));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void deniedPermissionShowsTheToast() {
        ElegirVideo chooser = abrir(ElegirVideo.class, new Intent());
        chooser.findViewById(R.id.galeria).performClick();
        // Without the grant, the click asks for the permission instead of opening the editor, as
        // the null on the next line shows.
        String[] pedidos = shadowOf(chooser).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_VIDEO}, pedidos);
        assertEquals(null, abierta(chooser, EditorVideo.class));
        // The app's answer is driven by calling the callback directly with request code 1: denied
        // shows the toast, and granted then opens the editor with indice -1.
        chooser.onRequestPermissionsResult(1, pedidos, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permissions denied...", ShadowToast.getTextOfLatestToast());
        chooser.onRequestPermissionsResult(1, pedidos, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(-1, abierta(chooser, EditorVideo.class).getIntExtra("indice", 0));
    }

    @Test
    public void exportMixesTheEffectsIntoAnMp4AndOpensGuardar() throws Exception {
        EditorVideo editor = abrir(EditorVideo.class, new Intent().putExtra("indice", 2));
        MediaPlayer video = new MediaPlayer();
        video.setDataSource("video_2");
        video.prepare();
        // The VideoView's shadow is not prepared on its own, so a MediaPlayer prepared on video_2
        // is handed to the editor's listener, and the looper is idled so the work it posts runs.
        shadowOf((VideoView) editor.findViewById(R.id.vv)).getOnPreparedListener().onPrepared(video);
        shadowOf(getMainLooper()).idle();

        // video sound off; effects at 1.5 s and 2.1 s
        editor.findViewById(R.id.sonido_video).performClick();
        for (int sf : new int[]{R.id.sf1, R.id.sf2}) {
            editor.findViewById(R.id.play).performClick();
            // The first pass plays 1500 ms before sf1 is pressed; the second resumes for 600 ms
            // more, so sf2 lands at 1500 + 600 = 2100 ms.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(sf == R.id.sf1 ? 1500 : 600));
            editor.findViewById(R.id.play).performClick();
            editor.findViewById(sf).performClick();
            Thread.sleep(5);
        }

        editor.findViewById(R.id.siguente).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.popup_cargando).getVisibility());
        // A one-slot array, because the lambda cannot assign a local variable.
        Intent[] guardar = new Intent[1];
        esperar(() -> (guardar[0] = abierta(editor, Guardar.class)) != null);
        assertEquals(View.GONE, editor.findViewById(R.id.popup_cargando).getVisibility());
        File mp4 = new File(guardar[0].getStringExtra("ruta"));
        assertTrue(mp4.getName().endsWith(".mp4"));
        String[] pistas = sondear(mp4).split("\n");
        // Sorting removes any dependence on stream order; the video stream must be 320x180.
        assertEquals(Arrays.asList("audio", "video,320,180"), Arrays.stream(pistas).sorted().collect(Collectors.toList()));
        // nothing sounds before the first effect's time
        String log = salida("ffmpeg", "-t", "1.45", "-i", mp4.getPath(), "-af", "volumedetect", "-f", "null", "-");
        // Because -t comes before -i, ffmpeg reads only the first 1.45 s, just short of the effect
        // at 1.5 s; the 12 skips the length of "max_volume: " to reach the number before " dB".
        String maximo = log.substring(log.indexOf("max_volume: ") + 12, log.indexOf(" dB", log.indexOf("max_volume: ")));
        // Below -60 dB counts as silence here; passing the log as the message shows ffmpeg's full
        // report if this fails.
        assertTrue(log, Double.parseDouble(maximo) < -60);
    }

    @Test
    public void resultIsSavedSharedAndLeadsToTheStore() throws Exception {
        File video = clip(4, new File(app.getCacheDir(), "In_utilidades_multimedia/temp"));
        Guardar guardar = abrir(Guardar.class, new Intent().putExtra("ruta", video.getPath()));

        // The first click leaves the view stopped and the second makes it play, so the play button
        // toggles.
        guardar.findViewById(R.id.play).performClick();
        assertFalse(((VideoView) guardar.findViewById(R.id.vv)).isPlaying());
        guardar.findViewById(R.id.play).performClick();
        assertTrue(((VideoView) guardar.findViewById(R.id.vv)).isPlaying());

        guardar.findViewById(R.id.guardar).performClick();
        Intent pedido = shadowOf(guardar).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pedido.getAction());
        shadowOf(guardar).receiveResult(pedido, Activity.RESULT_CANCELED, null);
        // A cancelled save must show no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());

        guardar.findViewById(R.id.guardar).performClick();
        pedido = shadowOf(guardar).getNextStartedActivityForResult().intent;
        File destino = new File(guardar.getExternalFilesDir(null), "guardado.mp4");
        shadowOf(guardar).receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(destino)));
        // The toast is checked right after the result, while the copy itself is awaited next,
        // since the length may match only later.
        assertEquals(guardar.getString(R.string.video_guardado), ShadowToast.getTextOfLatestToast());
        esperar(() -> destino.length() == video.length());
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(destino.toPath()));

        guardar.findViewById(R.id.compartir).performClick();
        Intent chooser = shadowOf(guardar).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = shadowOf(guardar).getNextStartedActivity();
        Intent enviar = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, enviar.getAction());
        Uri compartido = enviar.getParcelableExtra(Intent.EXTRA_STREAM);
        // Sharing must give a content Uri from the app's provider, not a file Uri.
        assertEquals("content", compartido.getScheme());
        assertEquals("com.obronix.santadub.provider", compartido.getAuthority());

        guardar.findViewById(R.id.premium).performClick();
        assertNotNull(abierta(guardar, Tienda.class));
    }

    @Test
    public void sideBySideVideoAndTheListOfGeneratedOnes() throws Exception {
        File dir = app.getExternalFilesDir(null);
        File izq = clip(5, dir), der = new File(dir, "girado.mp4");
        // a 320x240 clip stored sideways: it shows 240x320
        salida("ffmpeg", "-f", "lavfi", "-i", "color=s=320x240:d=1", "-f", "lavfi", "-i", "sine=d=1",
                "-pix_fmt", "yuv420p", "-metadata:s:v:0", "rotate=90", der.getPath());
        // The shadow retriever does not read the files, so width, height and rotation are
        // registered for each path; der's 90-degree rotation is what makes it portrait.
        ShadowMediaMetadataRetriever.addMetadata(izq.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(izq.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "180");
        ShadowMediaMetadataRetriever.addMetadata(izq.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(der.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(der.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(der.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");

        String[] ruta = new String[1];
        // The callback receives the output path, which the wait below watches for.
        In_utilidades_multimedia.generarVideoPartido(app, izq.getPath(), der.getPath(), r -> ruta[0] = r);
        esperar(() -> ruta[0] != null);
        // 320x180 at 720 high is 1280 wide; 240x320 at 720 high is 540
        assertTrue(sondear(new File(ruta[0])).contains("video," + (1280 + 540) + ",720"));

        // A copy one minute older than the output is placed beside it; the list must be exactly
        // the output, then this copy, so it is ordered newest first and the folder holds nothing
        // else.
        File anterior = new File(new File(ruta[0]).getParentFile(), "0.mp4");
        Files.copy(izq.toPath(), anterior.toPath());
        anterior.setLastModified(new File(ruta[0]).lastModified() - 60000);
        ArrayList<File> generados = In_utilidades_multimedia.getArchivosGenerados(app);
        assertEquals(Arrays.asList(new File(ruta[0]), anterior), generados);
    }

    @Test
    public void galleryCopyShareAndTemporaryCopy() throws Exception {
        // as on a phone, the public folders are in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File video = clip(7, app.getExternalFilesDir(null));
        // The public folder set above lets the returned path be checked for Movies and the copied
        // bytes compared with the source.
        String enGaleria = In_utilidades_multimedia.guardarVideoEnGaleria(app, video);
        assertTrue(enGaleria.contains("Movies"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(enGaleria).toPath()));

        In_utilidades_multimedia.compartirVideo(app, video);
        // Here the first activity started is already the chooser, wrapping the send intent.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Uri compartido = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.obronix.santadub.provider", compartido.getAuthority());

        // A file Uri is enough to get a copy in the cache whose bytes match the source.
        String temporal = In_utilidades_multimedia.copiarEnTemporal(app, Uri.fromFile(video));
        assertTrue(temporal.startsWith(app.getCacheDir().getPath()));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(temporal).toPath()));
    }
}
