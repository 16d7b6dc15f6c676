/*
 * Records and plays back a soundtrack of sound effects and voice recordings over a video, then
 * exports the result with FFmpegKit. An instance loads one video into a VideoView and builds a
 * draggable timeline under a fixed centre cursor: thumbnails on top, effect markers below. A 50 ms
 * Handler loop moves the timeline with playback and starts each effect's MediaPlayer as its time
 * passes. generarComandoFFMPEG mixes the effects into the video's audio. Static helpers pick
 * videos from the gallery, build side-by-side videos, save, share, thumbnail and ask for
 * permissions. Temporary copies live in a cache folder that limpiarCache empties.
 */
package com.obronix.santadub;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.arthenica.ffmpegkit.ExecuteCallback;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Instance members need a constructed object whose VideoView has been prepared and whose timeline
 * has been built; the static helpers only need an Activity.
 */
public class In_utilidades_multimedia {
    /**
     * Request codes that the host Activity must pass back to onActivityResultVideo and
     * onActivityResultGuardar. The two result helpers compare against these values.
     */
    public static final int REQUEST_TAKE_GALERIA_VIDEO = 5521;
    public static final int REQUEST_AUDIO_PERMISSION_CODE = 1532;
    public static final int SAVE_REQUEST_CODE = 764;
    /**
     * Static, so it is shared by every instance. It is read by generarComandoFFMPEG as the FFmpeg
     * video input. The resource constructor sets it to a cache copy of the raw resource.
     * onActivityResultVideo sets it first to a SAF parameter and later to a remuxed copy. The Uri
     * constructor leaves it untouched.
     */
    private static String input_video_uri;

    /**
     * Inner class, so it reaches the outer Activity `a`. It keeps two copies of each effect's
     * audio: a MediaPlayer for live preview in the timeline loop, and a file path for the FFmpeg
     * export. ms is the effect's start position in the video, in milliseconds.
     */
    class Efecto implements Comparable<Efecto> {
        int ms;
        int id_marcador;
        String ruta_audio;
        ImageView marcador;
        MediaPlayer mp;
        float volumen = 1f;

        /**
         * Copies the raw sound resource to the cache so FFmpeg can read it as a plain path. The
         * preview player is created straight from the resource id.
         */
        public Efecto(int ms, int id_marcador, int id_audio, ImageView marcador) {
            this.ms = ms;
            this.id_marcador = id_marcador;
            this.ruta_audio = copyResourceToCache(a, id_audio, "mp3");
            this.marcador = marcador;
            this.mp = MediaPlayer.create(a, id_audio);
        }

        /**
         * Used for microphone recordings. The path is already a file, so it serves both the
         * preview player and the export. prepare() runs synchronously here.
         */
        public Efecto(int ms, int id_marcador, String ruta_audio, ImageView marcador) {
            this.ms = ms;
            this.id_marcador = id_marcador;
            this.ruta_audio = ruta_audio;
            this.marcador = marcador;
            this.mp = new MediaPlayer();
            try {
                mp.setDataSource(ruta_audio);
                mp.prepare();
            } catch (Exception e) {
                e.toString();
            }
        }

        public String getRuta() {
            return ruta_audio;
        }

        public float getVolumen() {
            return volumen;
        }

        /**
         * Sets both the preview volume and the value written into this effect's FFmpeg volume
         * filter, so what is heard matches what is exported.
         */
        public void setVolumen(float vol) {
            mp.setVolume(vol, vol);
            volumen = vol;
        }

        /**
         * Orders effects by start time alone. Two effects at the same millisecond compare as
         * equal. The timeline loop walks lista_efectos in this order.
         */
        @Override
        public int compareTo(Efecto e) {
            if (this.ms > e.ms) {
                return 1;
            } else if (this.ms < e.ms) {
                return -1;
            }
            return 0;
        }
    }

    private Activity a;
    /**
     * Duration in milliseconds, taken when the player is prepared. It determines how many
     * per-second thumbnails cargarMiniaturasBarra extracts.
     */
    private int duracion_video;
    /**
     * The scrolling strip: contenedor_minis (thumbnails) above contenedor_marcadores (effect
     * markers). Its X is what drag and playback move. zona_barra is the fixed outer container
     * whose horizontal centre is the cursor.
     */
    private LinearLayout contenedor_barra;
    private FrameLayout contenedor_marcadores;
    private FrameLayout contenedor_minis;
    private FrameLayout zona_barra;
    /**
     * Handler and Runnable of the 50 ms position loop. The old Runnable is removed before the
     * timeline is rebuilt, so two loops never overlap.
     */
    private Handler handler_posicion_barra;
    private Runnable actualizador_posicion_barra;
    private MediaPlayer mediaPlayer;
    private String path;
    private int id_video;
    /**
     * The timeline can be built only when both flags are true: the video is prepared and the
     * container has a layout size.
     */
    private boolean flag_video_preparado = false;
    private boolean flag_thumb_container_preparado = false;
    private MediaMetadataRetriever mediaMetadataRetriever = null;
    private PlayerListener pl;
    /**
     * Kept sorted by ms after every insertion. The loop's indice_array_efectos indexes into this
     * order.
     */
    private ArrayList<Efecto> lista_efectos = new ArrayList<>();

    //grabacion
    private EfectosListener efl;
    /**
     * Volume of the video's own audio. It is used for live playback and as the volume of input 0
     * in the FFmpeg mix.
     */
    private float volumen = 1f;
    private MediaRecorder mRecorder;
    private boolean recording = false;
    /**
     * Path of the last file produced by convertir_a_mp4. It is written from the FFmpeg callback
     * thread.
     */
    String ruta_ultimo_archivo_generado = "";
    /**
     * Playback time and timeline X where the current recording began. addGrabacion uses both to
     * place the recording's marker and effect.
     */
    private int ms_inicio_grabacion;
    private float pos_inicio_grabacion;
    private String nombre_archivo;
    private int id_res_marcador_grabacion;
    /**
     * The video volume saved when recording starts. Playback is muted during recording and this
     * value is restored afterwards.
     */
    private float volumen_antes_grabacion;
    private RecordListener rl;


    //drag
    private float
            ini_x = 0,
            ini_t_x = 0,
            offset_x = 0,
            x_min = 0;

    /**
     * Empty space on each side of the thumbnails inside contenedor_barra. The default is
     * overwritten with a tenth of the container width when the timeline is built.
     */
    private int margen_barra = 200;
    /**
     * Tick period of the position loop, in milliseconds.
     */
    private int delay = 50;//int milis
    /**
     * pos_ant is the playback position at the previous tick. indice_array_efectos is the first
     * effect not yet handled. play, pause and drag-seek reset both, so the scan restarts from the
     * new position.
     */
    private int pos_ant = 0;
    private int indice_array_efectos = 0;
    /**
     * Becomes true only after every thumbnail has been queued. Until then cargarSeekThumbBar can
     * rebuild the timeline.
     */
    private boolean barra_cargada = false;

    //estilos
    public static int COLOR_BARRA_CENTRAL = Color.BLACK;// alfa + rgb
    /**
     * Style values read once, when the timeline is built. ZOOM_BARRA_VIDEO is milliseconds per
     * pixel: with 10, one second spans 100 px, which matches the fixed 100 px thumbnail width.
     */
    public static int COLOR_FONDO = Color.WHITE;//alfa + rgb
    public static int GROSOR_BARRA_CENTRAL = 3;
    public static int ZOOM_BARRA_VIDEO = 10;

    /**
     * Notified once a recording stops, before the recorder is released.
     */
    public interface RecordListener {
        void OnStopListener();
    }

    /**
     * Receives the effect whose marker was tapped. Playback is paused first.
     */
    public interface EfectosListener {
        void onEfectoSeleccionado(Efecto e);
    }

    /**
     * Told about play and pause, including the pause caused by touching the timeline.
     */
    public interface PlayerListener {
        void onPlay();

        void onPause();
    }

    /**
     * Receives the output file path once FFmpeg finishes.
     */
    public interface VideoGeneratorListener {
        void onVideoGenerado(String ruta);
    }

    /**
     * Empties the temp cache before copying, so copies from earlier instances are deleted. The
     * android.resource path feeds the VideoView, and the cache copy feeds FFmpeg. A null container
     * leaves the instance without a player or timeline.
     */
    public In_utilidades_multimedia(Activity a, VideoView vv, int id_resource, FrameLayout seek_thumb_container) {
        limpiarCache(a);
        this.a = a;
        id_video = id_resource;
        rl = null;
        pl = null;
        efl = null;
        // The path is set only for a positive id. Otherwise it stays null.
        if (id_resource > 0)
            this.path = "android.resource://" + a.getPackageName() + "/" + id_resource;

        input_video_uri = copyResourceToCache(a, id_resource, "mp4");

        if (seek_thumb_container != null) {
            loadVideoFromResourcesToVideView(vv, seek_thumb_container);
        }
    }

    /**
     * Uses the Uri both for the VideoView and for thumbnail extraction. The FFmpeg input comes
     * from input_video_uri, which this constructor leaves unchanged.
     */
    public In_utilidades_multimedia(Activity a, VideoView vv, Uri video_uri, FrameLayout seek_thumb_container) {
        limpiarCache(a);
        this.a = a;
        id_video = 0;
        rl = null;
        pl = null;
        efl = null;
        this.path = video_uri.getPath();

        if (seek_thumb_container != null) {
            loadVideoFromUriToVideView(vv, seek_thumb_container, video_uri);
        }
    }

    /**
     * Plays a file in a VideoView without creating an instance. pista_audio is a MediaPlayer track
     * index and is applied only when it is above zero. ocl, when given, receives playback
     * completion.
     */
    public static void cargarVideoEnVideoView(VideoView vv, File archivo, boolean con_controles, boolean auto_start, int pista_audio, MediaPlayer.OnCompletionListener ocl) {
        final Context c = vv.getContext();
        vv.setVideoPath(archivo.getPath());
        if (ocl != null)
            vv.setOnCompletionListener(ocl);
        vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (pista_audio > 0) {
                    mp.selectTrack(pista_audio);
                }

                // The MediaController is created on the first size change after prepare, so it is
                // anchored to a view that already has its video size.
                if (con_controles) {
                    mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                        @Override
                        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                            MediaController mc = new MediaController(c);
                            vv.setMediaController(mc);
                            mc.setAnchorView(vv);
                        }
                    });
                }
            }
        });
        // start() is issued right after the path is set, before preparation.
        if (auto_start)
            vv.start();
    }

    /**
     * Same as the File overload, but the source is an android.resource URI built from the raw
     * resource id.
     */
    public static void cargarVideoEnVideoView(VideoView vv, int id_recurso, boolean con_controles, boolean auto_start, int pista_audio, MediaPlayer.OnCompletionListener ocl) {
        final Context c = vv.getContext();
        vv.setVideoPath("android.resource://" + c.getPackageName() + "/" + id_recurso);
        if (ocl != null)
            vv.setOnCompletionListener(ocl);
        vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (pista_audio > 0) {
                    mp.selectTrack(pista_audio);
                }

                if (con_controles) {
                    mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                        @Override
                        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                            MediaController mc = new MediaController(c);
                            vv.setMediaController(mc);
                            mc.setAnchorView(vv);
                        }
                    });
                }
            }
        });
        if (auto_start)
            vv.start();
    }

    /**
     * Defaults: no track selection and no completion listener.
     */
    public static void cargarVideoEnVideoView(VideoView vv, int id_recurso, boolean con_controles, boolean auto_start) {
        cargarVideoEnVideoView(vv, id_recurso, con_controles, auto_start, 0, null);
    }

    public void setEfectosListener(EfectosListener efl) {
        this.efl = efl;
    }

    public void setPlayerListener(PlayerListener pl) {
        this.pl = pl;
    }

    /**
     * Places a sound effect at the current playback time, under the cursor. This needs a prepared
     * player and a built timeline, because it reads mediaPlayer and the timeline views.
     */
    public Efecto addEfectoSonido(int id_marcador, int id_audio) {

        // Converts the screen-centre cursor into strip coordinates. With the strip at X -100 in a
        // 1000 px zone, the marker's centre goes at 600 inside the strip.
        float x = -contenedor_barra.getX() + zona_barra.getWidth() / 2;
        ImageView iv = new ImageView(contenedor_barra.getContext());
        Bitmap bi = BitmapFactory.decodeResource(a.getResources(), id_marcador);
        float proporcion = (float) bi.getWidth() / (float) bi.getHeight();
        // Scales the marker to the marker row's height while keeping the bitmap's aspect ratio. A
        // 200x100 bitmap in a 50 px row becomes 100x50.
        int width = (int) (contenedor_marcadores.getHeight() * proporcion);
        int height = contenedor_marcadores.getHeight();

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        iv.setLayoutParams(lp);
        iv.setImageResource(id_marcador);

        iv.setX(x - width / 2);

        contenedor_marcadores.addView(iv);

        // The effect takes the player's position, not the marker's X, so its timing stays exact
        // even between loop ticks.
        Efecto e = new Efecto(mediaPlayer.getCurrentPosition(), id_marcador, id_audio, iv);
        lista_efectos.add(e);

        // An anonymous listener cannot take constructor arguments, so setEfecto stores the effect
        // and returns the listener for chaining.
        iv.setOnClickListener(new View.OnClickListener() {
            Efecto efecto;

            @Override
            public void onClick(View view) {
                pause();
                if (efl != null) {
                    efl.onEfectoSeleccionado(efecto);
                }
            }

            public View.OnClickListener setEfecto(Efecto e) {
                this.efecto = e;
                return this;
            }
        }.setEfecto(e));

        // Sorting after insertion keeps the loop's forward scan valid.
        ordenarEfectosPorTiempo();
        return e;
    }

    /**
     * The preview player is released here, so the Efecto must not be used again afterwards.
     */
    public void eliminarEfectoSonido(Efecto e) {
        lista_efectos.remove(e);
        contenedor_marcadores.removeView(e.marcador);
        e.mp.release();
    }

    /**
     * Reproducir video
     */
    public void play() {
        try {
            // Play and pause are ignored while recording, so a recording always runs until
            // stopRecord.
            if (recording)
                return;
            if (this.mediaPlayer == null)
                return;
            if (pl != null)
                pl.onPlay();
            // Resetting the index and using the current position as pos_ant makes the loop skip
            // every effect before this point and fire only the later ones.
            this.indice_array_efectos = 0;
            this.pos_ant = this.mediaPlayer.getCurrentPosition();
            mediaPlayer.start();
        } catch (Exception e) {
        }
    }

    /**
     * Pausar video
     */
    public void pause() {
        if (recording) {
            return;
        }
        if (this.mediaPlayer == null)
            return;
        if (pl != null)
            pl.onPause();
        // Same reset as play, so after resuming, effects are matched from the paused position.
        this.indice_array_efectos = 0;
        this.pos_ant = this.mediaPlayer.getCurrentPosition();
        mediaPlayer.pause();
    }

    /**
     * Activar/desactivar el volumen del video (sin alterar el de la grabacion)
     */
    public void mute() {
        if (mediaPlayer == null)
            return;
        // Any nonzero volume toggles to 0, and 0 toggles back to full, 1.
        if (volumen == 0)
            volumen = 1f;
        else
            volumen = 0f;
        mediaPlayer.setVolume(volumen, volumen);
    }

    /**
     * Obtener volumen de reproduccion de video (sin alterar el de la grabacion)
     */
    public float getVolumen() {
        return volumen;
    }

    /**
     * Establecer volumen de reproduccion de video (sin alterar el de la grabacion)
     */
    public void setVolumen(float volumen) {
        try {
            if (mediaPlayer == null)
                return;
            this.volumen = volumen;
            mediaPlayer.setVolume(volumen, volumen);
        } catch (Exception e) {
        }
    }

    //***************************************************
    //**************     RECORDER       *****************
    //***************************************************

    public void startRecord(int id_res_marcador_grabacion) {
        startRecord(id_res_marcador_grabacion, null);
    }

    /**
     * Records the microphone while the video plays muted. If RECORD_AUDIO is missing, it only asks
     * for the permission and starts nothing, so the caller has to call again after it is granted.
     */
    public void startRecord(int id_res_marcador_grabacion, RecordListener rl) {
        try {
            if (CheckPermissions()) {
                this.rl = rl;
                this.id_res_marcador_grabacion = id_res_marcador_grabacion;
                // The current video volume is saved before muting, so stopRecord and the failure
                // path can restore it.
                this.volumen_antes_grabacion = this.volumen;
                setVolumen(0);

                // Each recording is a new timestamped 3GP file in the app's external files
                // directory. Its path becomes the effect's audio source.
                nombre_archivo = a.getExternalFilesDir(null).getAbsolutePath();
                nombre_archivo += "/record_" + System.currentTimeMillis() + ".3gp";

                mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                mRecorder.setOutputFile(nombre_archivo);

                try {
                    mRecorder.prepare();
                } catch (IOException e) {
                    Log.e(a.getPackageName(), "IN_UTILIDADES_MULTIMEDIA: prepare() failed");
                }
                // Start time and cursor X are captured before playback starts, so the marker lines
                // up with where the recording began.
                this.ms_inicio_grabacion = mediaPlayer.getCurrentPosition();
                this.pos_inicio_grabacion = -contenedor_barra.getX() + zona_barra.getWidth() / 2;
                mRecorder.start();
                play();
                // recording is set only after play(), because play() returns at once while
                // recording is true.
                recording = true;
            } else {
                ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION_CODE);
            }
        } catch (Exception e) {
            //no se pudo comenzar a grabar
            setVolumen(volumen_antes_grabacion);
        }
    }

    /**
     * Also called by the position loop when playback stops or the timeline reaches its clamp. The
     * recording flag makes extra calls do nothing.
     */
    public void stopRecord() {
        try {
            if (!recording) {
                return;
            }
            // The flag is cleared before pause(), because pause() does nothing while recording is
            // true.
            recording = false;

            if (this.rl != null) {
                this.rl.OnStopListener();
            }

            // The recorder is stopped and released before the file is turned into an effect, so
            // its preview player reads a finished file.
            mRecorder.stop();
            mRecorder.release();
            pause();

            addGrabacion(this.ms_inicio_grabacion, id_res_marcador_grabacion, nombre_archivo);
            setVolumen(volumen_antes_grabacion);
        } catch (Exception e) {
        }
    }

    public boolean isRecording() {
        return recording;
    }

    //===============================================================
    //=======                      EXPORTAR                   =======
    //===============================================================

    public static void cargarVideoDesdeGaleria(Activity actividad) {
        // The result arrives in the host's onActivityResult with REQUEST_TAKE_GALERIA_VIDEO, to be
        // handed to onActivityResultVideo.
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        actividad.startActivityForResult(Intent.createChooser(intent, "Select Video"), REQUEST_TAKE_GALERIA_VIDEO);
    }

    /**
     * Returns the chosen video's Uri for a successful gallery pick. Returns null for other request
     * codes, cancellation, missing data or a failed copy.
     */
    public static Uri onActivityResultVideo(int requestCode, int resultCode, Intent data, Activity actividad) {
        if (requestCode == REQUEST_TAKE_GALERIA_VIDEO) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri selectedImageUri = data.getData();
                    if (requestCode == 111) {
                        actividad.getContentResolver().takePersistableUriPermission(selectedImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        new AsyncTask(actividad) {
                            @Override
                            public void doInBackground() {
                                try {
                                    OutputStream out = actividad.getContentResolver().openOutputStream(selectedImageUri);

                                    InputStream in = new FileInputStream(input_video_uri);
                                    byte[] buf = new byte[1024];
                                    int len;
                                    while ((len = in.read(buf)) != -1) {
                                        out.write(buf, 0, len);
                                    }
                                    in.close();
                                    out.flush();
                                    out.close();
                                } catch (IOException e) {
                                    Log.d(actividad.getPackageName(), "IN_UTILIDADES_MULTIMEDIA: Error Occured" + e.getMessage());
                                }
                            }

                            @Override
                            public void onPostExecute() {

                            }
                        }.execute();
                    } else {
                        try {
                            // FFmpegKit cannot open a content Uri directly, so the Uri is turned
                            // into a SAF read parameter and used as the FFmpeg input at once.
                            input_video_uri = FFmpegKitConfig.getSafParameterForRead(actividad, selectedImageUri);
                            // Copies go to the data directory's generado folder, the same folder
                            // getArchivosGenerados lists, so the copy also shows up there.
                            final File out_file = new File(actividad.getDataDir().getAbsolutePath() + File.separator + "In_utilidades_multimedia" + File.separator + "generado");
                            if (!out_file.exists()) {
                                out_file.mkdirs();
                            }
                            final String copia = out_file + File.separator + System.currentTimeMillis() + ".mp4";
                            // -c:v copy -c:a copy remuxes both streams into an MP4 without
                            // re-encoding.
                            final String comando = "-i " + input_video_uri + " -c:v copy -c:a copy " + copia;
                            Log.d(actividad.getPackageName(), "IN_UTILIDADES_MULTIMEDIA: copiado archivo: " + copia);

                            // The copy runs asynchronously. Once it completes, input_video_uri
                            // switches from the SAF parameter to the local copy. Exports started
                            // earlier still read the SAF parameter.
                            FFmpegKit.executeAsync(comando, new ExecuteCallback() {

                                @Override
                                public void apply(Session session) {
                                    input_video_uri = copia;
                                }
                            });
                        } catch (Exception e) {
                            Log.d(actividad.getPackageName(), "IN_UTILIDADES_MULTIMEDIA: error copiando vídeo: " + e.toString());
                            Toast.makeText(actividad, e.toString(), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            return null;
                        }
                        // Returns before the copy has finished.
                        return selectedImageUri;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Shares a file path through a FileProvider. The authority is the package name plus
     * ".provider", so a provider with that authority is required.
     */
    public static void compartirVideo(Activity a, String ruta) {
        try {
            Intent it = new Intent(Intent.ACTION_SEND);
            it.setType("video/mp4");
            it.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(a, a.getPackageName() + ".provider", new File(ruta)));
            a.startActivity(Intent.createChooser(it, a.getString(R.string.app_name)));
        } catch (Exception e) {
            Log.d(a.getPackageName(), "IN_UTILIDADES_MULTIMEDIA: Error sharing->  " + e.toString());
        }
    }

    public static void guardarVideo(Activity act) {
        // Lets the user pick a destination document, with a timestamp as the suggested name. Pass
        // the result to onActivityResultGuardar with the path to copy.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_TITLE, System.currentTimeMillis() + ".mp4");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

        act.startActivityForResult(intent, SAVE_REQUEST_CODE);
    }

    public static void onActivityResultGuardar(int requestCode, int resultCode, Intent data, Activity actividad, String ruta) {
        // Copies the file at ruta into the chosen document. The copy runs on a background thread
        // and returns at once.
        if (requestCode == SAVE_REQUEST_CODE) {
            // sin datos cuando el usuario cancela el selector
            if (data == null) {
                return;
            }
            // A persistable grant is taken, so the destination stays writable after the picker
            // result has been handled.
            Uri selectedImageUri = data.getData();
            actividad.getContentResolver().takePersistableUriPermission(selectedImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            new AsyncTask(actividad) {
                @Override
                public void doInBackground() {
                    // try-with-resources closes both streams even when a write fails. The data
                    // goes through a 1 KB buffer.
                    try (OutputStream out = actividad.getContentResolver().openOutputStream(selectedImageUri);
                         InputStream in = new FileInputStream(ruta)) {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                        out.flush();
                    } catch (IOException e) {
                        Log.d(actividad.getPackageName(), "IN_UTILIDADES_MULTIMEDIA: Error Occured" + e.getMessage());
                    }
                }

                @Override
                public void onPostExecute() {

                }
            }.execute();
        }
    }

    /**
     * Exports the video mixed with every effect into the cache temp folder. That folder is emptied
     * when the next instance is constructed or when generarVideoPartido completes, so the caller
     * has to move or share the file before then.
     */
    public void convertir_a_mp4(Activity a, VideoGeneratorListener vgl) {
        final String nombre = System.currentTimeMillis() + ".mp4";
        File out_file = new File(a.getCacheDir().getAbsolutePath() + File.separator + "In_utilidades_multimedia" + File.separator + "temp");
        if (!out_file.exists()) {
            out_file.mkdirs();
        }
        // The command is built with the bare file name and then the name is swapped for the
        // absolute path. Both contain the same timestamp name, so the replacement targets the
        // output argument.
        String comando = generarComandoFFMPEG(nombre);
        File fil = new File(out_file, nombre);
        String ruta_archivo = fil.getAbsolutePath();

        String comando_ruta = comando.replace(nombre, ruta_archivo);

        Log.d(a.getPackageName(), "IN_UTILIDADES_MULTIMEDIA: running ffmpeg command: " + comando_ruta);

        // The FFmpeg callback runs off the UI thread. The listener is re-posted to the UI thread
        // and gets the path without the session's return code being checked.
        FFmpegKit.executeAsync(comando_ruta, new ExecuteCallback() {
            @Override
            public void apply(Session session) {
                Log.d(a.getPackageName(), "IN_UTILIDADES_MULTIMEDIA: FFMPEG Ejecutado:  " + session.getAllLogsAsString());
                ruta_ultimo_archivo_generado = ruta_archivo;
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        vgl.onVideoGenerado(ruta_archivo);
                    }
                });
            }
        });
    }

    /**
     * Builds a video with the left input and the right input side by side, both scaled to 720 px
     * tall, using only the right input's audio. The file goes to the generado folder, and the
     * listener is called on the FFmpeg callback thread.
     */
    public static void generarVideoPartido(Activity a, String video_izquierda, String video_derecha, VideoGeneratorListener vgl) {
        try {
            SharedPreferences preferences = a.getSharedPreferences("conf", Context.MODE_PRIVATE);
            MediaMetadataRetriever d = new MediaMetadataRetriever();
            // The left source is the path stored under "id" in the "conf" preferences when that
            // key exists, otherwise video_izquierda. Only the dimension probe uses it; the FFmpeg
            // command still uses video_izquierda.
            d.setDataSource(preferences.getString("id", video_izquierda));
            String altura_izq = d.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String anchura_izq = d.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String rotacion_izq = d.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            d.release();
            d = new MediaMetadataRetriever();
            d.setDataSource(video_derecha);
            String altura_der = d.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String anchura_der = d.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String rotacion_der = d.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            d.release();
            double ancho_izq;
            double alto_izq;
            double ancho_der;
            double alto_der;

            // For a 90 or 270 degree rotation the displayed width is the stored height, so width
            // and height are swapped before scaling.
            if (rotacion_izq.compareTo("90") != 0 && rotacion_izq.compareTo("270") != 0) {
                ancho_izq = Double.parseDouble(anchura_izq);
                alto_izq = Double.parseDouble(altura_izq);
                Log.i(a.getPackageName(), "IN_UTILIDADES_MULTIMEDIA: mediaInformation.getSize(); h " + altura_izq + " w " + anchura_izq + " r " + rotacion_izq);
            } else {
                ancho_izq = Double.parseDouble(altura_izq);
                alto_izq = Double.parseDouble(anchura_izq);
                Log.i(a.getPackageName(), "IN_UTILIDADES_MULTIMEDIA: mediaInformation.getSize(); h " + anchura_izq + " w " + altura_izq + " r " + rotacion_izq);
            }


            if (rotacion_der.compareTo("90") != 0 && rotacion_der.compareTo("270") != 0) {
                ancho_der = Double.parseDouble(anchura_der);
                alto_der = Double.parseDouble(altura_der);
                Log.i(a.getPackageName(), "IN_UTILIDADES_MULTIMEDIA: mediaInformation2.getSize(); h " + altura_der + " w " + anchura_der + " r " + rotacion_der);
            } else {
                ancho_der = Double.parseDouble(altura_der);
                alto_der = Double.parseDouble(anchura_der);
                Log.i(a.getPackageName(), "IN_UTILIDADES_MULTIMEDIA: mediaInformation2.getSize(); h " + anchura_der + " w " + altura_der + " r " + rotacion_der);
            }
            // Width after scaling to a 720 px height. For 1920x1080: 1080 / 720 = 1.5, and 1920 /
            // 1.5 = 1280. A 1080x1920 portrait gives 1920 / 720 ≈ 2.667, and 1080 / 2.667 = 405.
            final double escala_izq = ancho_izq / (alto_izq / 720d);
            final double escala_der = ancho_der / (alto_der / 720d);

            final String nombre = System.currentTimeMillis() + ".mp4";
            File out_file = new File(a.getDataDir().getAbsolutePath() + File.separator + "In_utilidades_multimedia" + File.separator + "generado");
            if (!out_file.exists()) {
                out_file.mkdirs();
            }
            File fil = new File(out_file, nombre);
            // The canvas width is the floored sum of both scaled widths, and the right video is
            // overlaid at the left width. With the examples above, the canvas is 1685x720 and the
            // right video sits at x = 1280. overlay=shortest=1 and -shortest end the output with
            // the shorter input.
            String ruta = fil.getAbsolutePath();

            //ffmpeg -ss 00:00:00.0000 -i left.mp4 -ss 00:00:00.0000 -i right.mp4 -filter_complex "[1:a]acopy[aud];nullsrc=size=3840x720 [background];[0:v] setpts=PTS-STARTPTS, scale=-1:720 [left];[1:v] setpts=PTS-STARTPTS, scale=-1:720 [right];[background][left] overlay=shortest=1 [background+left];[background+left][right] overlay=shortest=1:x=1920 [left+right]" -shortest -crf 0 -qscale 0 -muxdelay 1000 -muxpreload 1000 -map '[left+right]' -map '[aud]' zook.mp4
            final String comando = "-ss 00:00:00.0000 -i " + video_izquierda + " -ss 00:00:00.0000 -i " + video_derecha + " -filter_complex \"[1:a]acopy[aud];" +
                    "nullsrc=size=" + ((int) (Math.floor(escala_izq) + Math.floor(escala_der))) + "x" + 720 + " [background];" +
                    "[0:v] setpts=PTS-STARTPTS, scale=-1:" + 720 + " [left];" +
                    "[1:v] setpts=PTS-STARTPTS, scale=-1:" + 720 + " [right];" +
                    "[background][left] overlay=shortest=1 [background+left];" +
                    "[background+left][right] overlay=shortest=1:x=" + ((int) Math.floor(escala_izq)) + " [left+right]\"" +
                    " -shortest -crf 0 -qscale 0 -muxdelay 1000 -muxpreload 1000 -map '[left+right]' -map '[aud]' " + ruta;

            Log.d(a.getPackageName(), "IN_UTILIDADES_MULTIMEDIA: running ffmpeg command: " + comando);

            // The anonymous callback gets the output path through setRuta, which returns the
            // callback itself. After notifying, it empties the cache temp folder.
            FFmpegKit.executeAsync(comando, new ExecuteCallback() {
                String ruta;

                @Override
                public void apply(Session session) {
                    Log.d(a.getPackageName(), "IN_UTILIDADES_MULTIMEDIA: FFMPEG Ejecutado:  " + session.getAllLogsAsString());
                    vgl.onVideoGenerado(ruta);
                    limpiarCache(a);
                }

                public ExecuteCallback setRuta(String r) {
                    this.ruta = r;
                    return this;
                }
            }.setRuta(ruta));
        } catch (Exception e) {
            Log.d(a.getPackageName(), "IN_UTILIDADES_MULTIMEDIA error => " + e.toString());
        }
    }

    //===============================================================
    //=======                     UTILIDADES                  =======
    //===============================================================

    public static String copyResourceToCache(Activity a, int res_id, String extension) {
        // Copies a raw resource into the cache temp folder under a timestamped name and returns
        // that path. If the resource cannot be opened or the file created, the method returns the
        // empty string.
        try {
            InputStream in = a.getResources().openRawResource(res_id);
            File out_file = new File(a.getCacheDir().getAbsolutePath() + File.separator + "In_utilidades_multimedia" + File.separator + "temp");
            if (!out_file.exists()) {
                out_file.mkdirs();
            }
            String u = out_file + File.separator + "res_" + System.currentTimeMillis() + "." + extension;
            FileOutputStream out = new FileOutputStream(u);
            byte[] buff = new byte[1024];
            int read = 0;
            try {
                // A read error in the middle of the copy still returns the path, so the file may
                // be partial.
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
            } catch (Throwable t) {
                // si falla la copia se devuelve la ruta igualmente
                in.close();
                out.close();
                return u;
            }
            in.close();
            out.close();

            return u;
        } catch (Exception e) {

        }
        return "";
    }

    /**
     * Copies a content Uri into the cache temp folder as a timestamped .mp4. The finally block
     * closes both streams when the copy fails partway.
     */
    public static String copiarEnTemporal(Activity a, Uri uri) {
        try {
            File out_file = new File(a.getCacheDir().getAbsolutePath() + File.separator + "In_utilidades_multimedia" + File.separator + "temp");
            if (!out_file.exists()) {
                out_file.mkdirs();
            }
            InputStream in = a.getContentResolver().openInputStream(uri);
            String u = a.getCacheDir() + File.separator + "In_utilidades_multimedia" + File.separator + "temp" + File.separator + "res_" + System.currentTimeMillis() + ".mp4";
            FileOutputStream out = new FileOutputStream(u);
            byte[] buff = new byte[1024];
            int read = 0;
            try {
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }

            return u;
        } catch (Exception e) {
            Log.d("aaa", "aaa: " + e.toString());
        }
        return "";
    }

    /**
     * solo videos mp4 generados
     */
    public static ArrayList<File> getArchivosGenerados(Activity a) {
        // Lists the .mp4 files in the data directory's generado folder, newest first by
        // modification time. It creates the folder when missing and returns null on any exception.
        try {
            ArrayList<File> array = new ArrayList<>();
            File out_file = new File(a.getDataDir().getAbsolutePath() + File.separator + "In_utilidades_multimedia" + File.separator + "generado");
            if (!out_file.exists()) {
                out_file.mkdirs();
            }

            String[] s = out_file.list();

            for (int i = 0; i < s.length; i++) {
                // This is a substring test, so any name that contains ".mp4" is listed.
                if (s[i].contains(".mp4")) {
                    array.add(new File(out_file, s[i]));
                }
            }
            // The comparator reverses the lastModified order to put the newest file first.
            Collections.sort(array, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    if (f1.lastModified() < f2.lastModified()) {
                        return 1;
                    } else if (f1.lastModified() > f2.lastModified()) {
                        return -1;
                    }
                    return 0;
                }
            });
            return array;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }

    public static Bitmap getMiniatura(File f) {
        try {
            // From Android Q the Size-based API asks for a 300x300 thumbnail. Older versions use
            // the MINI_KIND path-based API. Either way, failure gives null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Size tamano = new Size(300, 300);
                return ThumbnailUtils.createVideoThumbnail(f, tamano, new CancellationSignal());
            } else {
                return ThumbnailUtils.createVideoThumbnail(f.getPath(), android.provider.MediaStore.Images.Thumbnails.MINI_KIND);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void compartirVideo(Activity a, File fil) {
        try {
            // The file is first copied into the public Movies folder, and that copy is what gets
            // shared.
            String ruta = copiarVideoACarpetaMovies(a, fil);
            File file = new File(ruta);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/mp4");

            Uri photoURI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    FileProvider.getUriForFile(a, a.getPackageName() + ".provider",
                            file) :
                    Uri.parse("file://" + file.getPath());

            shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Share Vídeo");
            a.startActivity(Intent.createChooser(shareIntent, "choose one"));
        } catch (Exception e) {
            e.toString();
        }
    }

    public static String guardarVideoEnGaleria(Activity a, File archivo) {
        // On Android 13 and later, no storage permission is checked. On older versions a missing
        // WRITE_EXTERNAL_STORAGE triggers a request with code 1 and an empty result, so the caller
        // retries after the grant.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            //no hace falta pedir permiso para guardar en la carpeta de peliculas
        } else if (a.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return "";
        }
        String ruta = copiarVideoACarpetaMovies(a, archivo);
        // A media scan makes the new file visible to gallery apps. SingleMediaScanner disconnects
        // itself when the scan completes.
        new SingleMediaScanner(a, new File(ruta));
        return ruta;
    }

    public static void reproducirSonido(int id_sonido, Activity a) {
        // Plays a sound once and releases its player on completion, so callers do not keep a
        // reference.
        MediaPlayer v = MediaPlayer.create(a, id_sonido);
        v.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        v.start();
    }

    public static boolean solicitarPermisos(Activity a) {
        // Gathers only the permissions this API level needs and still lacks: READ_MEDIA_VIDEO from
        // Android 13, WRITE_EXTERNAL_STORAGE from M up to 12L.
        String[] permisos = {};

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (a.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_DENIED) {
                permisos = concatArrays(permisos, new String[]{Manifest.permission.READ_MEDIA_VIDEO});
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.S_V2) {
            //para escribir en la galeria (solo antes de android 13)
            if (a.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                permisos = concatArrays(permisos, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            }
        }

        // true means nothing is missing. false means a request was issued, and the answer arrives
        // later through onRequestPermissionsResult. Below M both checks are skipped, so the result
        // is true.
        if (permisos.length > 0) {
            ActivityCompat.requestPermissions(a, permisos, 1);
        } else {
            return true;
        }
        return false;
    }

    public static boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // true only when at least one result arrived and every result is granted. The request code
        // is ignored, so it accepts the result of any request.
        Boolean con_permisos = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                con_permisos = false;
                break;
            }
        }
        return grantResults.length > 0 && con_permisos;
    }

    /**
     * Connects to the media scanner, scans one file in onMediaScannerConnected, and disconnects in
     * onScanCompleted.
     */
    private static class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection mMs;
        private File mFile;

        public SingleMediaScanner(Context context, File f) {
            mFile = f;
            mMs = new MediaScannerConnection(context, this);
            mMs.connect();
        }

        public void onMediaScannerConnected() {
            mMs.scanFile(mFile.getAbsolutePath(), null);
        }

        public void onScanCompleted(String path, Uri uri) {
            mMs.disconnect();
        }

    }

    //===============================================================
    //=======                     REPRODUCTOR                 =======
    //===============================================================

    private void loadVideoFromResourcesToVideView(VideoView vv, FrameLayout seek_thumb_container) {
        // Resets the readiness flags, so the timeline is built only after this video is prepared
        // and the container has been laid out.
        barra_cargada = false;
        flag_video_preparado = false;
        flag_thumb_container_preparado = false;
        vv.setVideoURI(Uri.parse(path));
        //load thumbs
        mediaMetadataRetriever = new MediaMetadataRetriever();
        // Raw resources are stored inside the APK, so the retriever reads them through a
        // descriptor with offset and length instead of a path. The descriptor is closed right
        // after setDataSource.
        AssetFileDescriptor afd = a.getResources().openRawResourceFd(id_video);
        mediaMetadataRetriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        try {
            afd.close();
        } catch (IOException e) {
        }

        vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Runs once the video is ready: it stores the player and duration that the
                // timeline and the loop read, leaves playback paused at 0 with the effect scan
                // reset, and then tries to build the timeline.
                flag_video_preparado = true;
                duracion_video = mp.getDuration();
                mediaPlayer = mp;
                mp.start();
                mp.pause();
                mp.seekTo(0);
                indice_array_efectos = 0;
                pos_ant = 0;
                cargarSeekThumbBar(seek_thumb_container);
                Log.e(a.getPackageName(), "IN_UTILIDADES_MULTIMEDIA: cargarSeekThumbBar() 1");
            }
        });

        // The container's width and height exist only after layout. This one-shot listener records
        // that layout has happened, and cargarSeekThumbBar checks that flag.
        seek_thumb_container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //ensure callback only run once
                seek_thumb_container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                flag_thumb_container_preparado = true;
            }
        });
    }

    /**
     * Same setup as the resource version, but the retriever reads the Uri through the Activity's
     * content resolver. Any failure leaves the instance without a prepared player.
     */
    private void loadVideoFromUriToVideView(VideoView vv, FrameLayout seek_thumb_container, Uri uri_video) {
        try {
            barra_cargada = false;
            flag_video_preparado = false;
            flag_thumb_container_preparado = false;
            vv.setVideoURI(uri_video);
            //load thumbs
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(a, uri_video);

            vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    flag_video_preparado = true;
                    duracion_video = mp.getDuration();
                    mediaPlayer = mp;
                    mp.start();
                    mp.pause();
                    mp.seekTo(0);
                    indice_array_efectos = 0;
                    pos_ant = 0;
                    cargarSeekThumbBar(seek_thumb_container);
                    Log.e(a.getPackageName(), "IN_UTILIDADES_MULTIMEDIA: cargarSeekThumbBar() 2");
                }
            });

            seek_thumb_container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    //ensure callback only run once
                    seek_thumb_container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    flag_thumb_container_preparado = true;
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Builds the timeline inside fl: a background container, the scrolling strip with a thumbnail
     * row and a marker row, and a fixed cursor line added last so it draws on top. It also
     * installs drag-to-seek, starts the position loop and starts loading thumbnails.
     */
    private void cargarSeekThumbBar(FrameLayout fl) {

        // Runs only when the video is prepared, the container is laid out and the timeline is not
        // fully loaded. It is called only from onPrepared.
        if (flag_video_preparado && flag_thumb_container_preparado && !barra_cargada) {

            // Clearing the views and the pending loop tick lets the timeline be rebuilt without
            // duplicates.
            fl.removeAllViews();
            if (handler_posicion_barra != null) {
                handler_posicion_barra.removeCallbacks(actualizador_posicion_barra);
            }

            View cursor = new View(a);
            zona_barra = fl;
            // The margin is a tenth of the container width. With a 1000 px container, each side
            // has 100 px of padding and the cursor sits at x = 500.
            margen_barra = fl.getWidth() / 10;
            cursor.setX((fl.getWidth() / 2) - GROSOR_BARRA_CENTRAL / 2);
            FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(GROSOR_BARRA_CENTRAL, FrameLayout.LayoutParams.MATCH_PARENT);
            cursor.setLayoutParams(l);


            cursor.setBackgroundColor(COLOR_BARRA_CENTRAL);

            FrameLayout contenedor_icono = new FrameLayout(a);
            contenedor_icono.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            fl.addView(contenedor_icono);

            contenedor_barra = new LinearLayout(a);
            // One pixel per ZOOM_BARRA_VIDEO ms. A 60000 ms video with zoom 10 gives a 6000 px
            // thumbnail row, and the strip is 6000 + 2·margin wide.
            int ancho_barra = mediaPlayer.getDuration() / ZOOM_BARRA_VIDEO;

            int height = fl.getHeight();
            contenedor_barra.setLayoutParams(new FrameLayout.LayoutParams(ancho_barra + (margen_barra * 2), height));
            contenedor_barra.setOrientation(LinearLayout.VERTICAL);
            // x_min is the cursor X. Placing the strip at cursor minus margin puts time 0 under
            // the cursor.
            x_min = fl.getWidth() / 2;
            contenedor_barra.setX(x_min - margen_barra);
            contenedor_barra.setBackgroundColor(COLOR_FONDO);
            contenedor_minis = new FrameLayout(a);
            // The thumbnail row is offset by the margin inside the strip. The marker row spans the
            // whole strip instead, so marker X values are in strip coordinates.
            contenedor_minis.setLayoutParams(new LinearLayout.LayoutParams(ancho_barra, 0, 1f));
            contenedor_minis.setX(margen_barra);
            contenedor_barra.addView(contenedor_minis);

            contenedor_marcadores = new FrameLayout(a);
            contenedor_marcadores.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            contenedor_barra.addView(contenedor_marcadores);

            contenedor_icono.addView(contenedor_barra);

            fl.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        // Touch-down pauses playback directly, even while recording, and remembers
                        // where the finger and the strip started.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mediaPlayer.pause();
                            if (pl != null) {
                                pl.onPause();
                            }
                            ini_t_x = event.getX();
                            ini_x = contenedor_barra.getX();

                        }
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            offset_x = ini_t_x - event.getX();

                            float nueva_x = ini_x - offset_x;
                            // The clamps keep the time under the cursor within 0 to duration. With
                            // a 1000 px zone, 100 px margin and a 60 s video, X ranges from -5600
                            // to 400.
                            nueva_x = Math.max(x_min - contenedor_barra.getWidth() + margen_barra, nueva_x);
                            nueva_x = Math.min((x_min - margen_barra), nueva_x);
                            contenedor_barra.setX(nueva_x);
                        }
                        // se sigue recibiendo el gesto hasta que se suelta
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return true;
                        }
                        // Turns the strip X back into a time under the cursor. With X = -100,
                        // margin 100 and width 1000: -(-100 + 100 - 500) · 10 = 5000 ms. From
                        // Android O, SEEK_CLOSEST seeks to the exact frame instead of a key frame.
                        int tiempo = -(int) ((contenedor_barra.getX() + margen_barra - (zona_barra.getWidth() / 2)) * ZOOM_BARRA_VIDEO);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mediaPlayer.seekTo(tiempo, MediaPlayer.SEEK_CLOSEST);
                        } else {
                            mediaPlayer.seekTo(tiempo);
                        }

                        indice_array_efectos = 0;
                        pos_ant = mediaPlayer.getCurrentPosition();
                    } catch (Exception e) {

                    }
                    return false;
                }
            });
            cargarListenerParaBarra();
            cargarMiniaturasBarra();

            fl.addView(cursor);
        }
    }

    /**
     * Extracts one frame per second on a worker thread and adds each ImageView through the UI
     * thread. A 12.5 s video gives 13 frames, at seconds 0 to 12, placed 100 px apart.
     */
    private void cargarMiniaturasBarra() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int i;
                    int segundos_totales = duracion_video / 1000;
                    int width = 100;
                    for (i = 0; i <= segundos_totales; i++) {
                        final Bitmap b = mediaMetadataRetriever.getFrameAtTime(i * 1000 * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
                        final ImageView iv = new ImageView(a);
                        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
                        iv.setLayoutParams(l);
                        iv.setAdjustViewBounds(true);
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        iv.setImageBitmap(b);
                        // Thumbnail i goes at 100·i px, which matches the 1 s = 100 px scale of
                        // the default zoom.
                        iv.setX(i * width);
                        a.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                contenedor_minis.addView(iv);
                            }
                        });
                    }
                    // Set only after every frame has been queued. A failure in the middle leaves
                    // it false, so a later cargarSeekThumbBar call can rebuild the timeline.
                    barra_cargada = true;
                } catch (Exception e) {
                }
            }
        }).start();

    }

    private void cargarListenerParaBarra() {
        // new Handler() binds to the calling thread's Looper. This is the UI thread, because the
        // method is reached from onPrepared.
        handler_posicion_barra = new Handler();
        actualizador_posicion_barra = new Runnable() {
            @Override
            public void run() {
                try {
                    // The loop ends with its screen. Until then the runnable reposts itself first,
                    // so the 50 ms loop keeps running even when the rest returns early or throws.
                    if (a.isDestroyed()) {
                        return;
                    }
                    handler_posicion_barra.postDelayed(this, delay);
                    if (!mediaPlayer.isPlaying()) {
                        if (recording) {
                            stopRecord();
                        }
                        return;
                    }
                    //cubrir posibles segundos saltados por delay de 50 (millis)
                    while (indice_array_efectos < lista_efectos.size() && lista_efectos.get(indice_array_efectos).ms < pos_ant) {
                        indice_array_efectos++;
                    }

                    int ms_nuevo = mediaPlayer.getCurrentPosition();//prioridad de exactitud
                    // Starts the next effect if its time falls in [pos_ant, now). With pos_ant
                    // 1000 and now 1050, an effect at 1020 starts. At most one effect starts per
                    // tick.
                    if (indice_array_efectos < lista_efectos.size() && lista_efectos.get(indice_array_efectos).ms < ms_nuevo && lista_efectos.get(indice_array_efectos).ms >= pos_ant) {
                        lista_efectos.get(indice_array_efectos).mp.start();
                        indice_array_efectos++;
                    }

                    //mover el contenedor de la barra a la posicion que corresponde (frena si llega al ultimo)
                    float nueva_x = -mediaPlayer.getCurrentPosition() / ZOOM_BARRA_VIDEO + (zona_barra.getWidth() / 2) - margen_barra;
                    // X is the inverse of the drag formula: at 5000 ms with a 1000 px zone and 100
                    // px margin, -500 + 500 - 100 = -100. It is clamped so the strip stops at the
                    // end of the thumbnail row.
                    nueva_x = Math.max((x_min - contenedor_minis.getWidth() - margen_barra), nueva_x);
                    // If the position reaches the upper clamp while recording, the recording is
                    // stopped before X is clamped.
                    if (recording && nueva_x >= (x_min + margen_barra)) {
                        stopRecord();
                    }
                    nueva_x = Math.min(nueva_x, (x_min + margen_barra));
                    contenedor_barra.setX(nueva_x);

                    // Uses the position read before the fire check, so the next tick's window
                    // starts exactly where this one ended.
                    pos_ant = ms_nuevo;
                } catch (Exception e) {
                    try {
                        mediaPlayer.release();
                        mediaPlayer.reset();

                    } catch (Exception ex) {

                    }
                }
            }
        };
        // The first tick is scheduled here. Every later tick is rescheduled by the Runnable
        // itself.
        handler_posicion_barra.postDelayed(actualizador_posicion_barra, delay);
    }

    /**
     * Like addEfectoSonido, but the marker X and the time come from where the recording began, and
     * the audio is the recorded file.
     */
    private void addGrabacion(int ms, int res_marcador, String ruta_audio) {
        ImageView iv = new ImageView(contenedor_barra.getContext());
        Bitmap bi = BitmapFactory.decodeResource(a.getResources(), res_marcador);
        float proporcion = (float) bi.getWidth() / (float) bi.getHeight();
        int width = (int) (contenedor_marcadores.getHeight() * proporcion);
        int height = contenedor_marcadores.getHeight();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        iv.setLayoutParams(lp);
        iv.setImageResource(res_marcador);
        // pos_inicio_grabacion is already in strip coordinates, so only half the marker width is
        // subtracted to centre it.
        iv.setX(this.pos_inicio_grabacion - width / 2);
        contenedor_marcadores.addView(iv);
        Efecto e = new Efecto(ms, res_marcador, ruta_audio, iv);
        lista_efectos.add(e);

        iv.setOnClickListener(new View.OnClickListener() {
            Efecto efecto;

            @Override
            public void onClick(View view) {
                pause();
                if (efl != null) {
                    efl.onEfectoSeleccionado(efecto);
                }
            }

            public View.OnClickListener setEfecto(Efecto e) {
                this.efecto = e;
                return this;
            }
        }.setEfecto(e));
        ordenarEfectosPorTiempo();
    }

    /**
     * Effects with equal ms stay in insertion order, because Collections.sort is a stable sort.
     */
    private void ordenarEfectosPorTiempo() {
        Collections.sort(lista_efectos);
    }

    /**
     * Checks RECORD_AUDIO only. startRecord asks for it when this returns false.
     */
    private boolean CheckPermissions() {
        int result = ContextCompat.checkSelfPermission(a, Manifest.permission.RECORD_AUDIO);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * For one effect at 2500 ms with volumes of 1 this builds: -i <video> -itsoffset 2.5 -i <audio>
     * -filter_complex "[a:0]volume=1.0[a0];[1]volume=1.0[a1];[a0][a1]amix=inputs=2[aout]" -map 0:v
     * -map [aout] -c:v copy -async 1 <output>. The video stream is copied, not re-encoded.
     */
    private String generarComandoFFMPEG(String output) {
        //Video-In
        String comando = "-i " + input_video_uri;

        //Audio-In
        for (int i = 0; i < lista_efectos.size(); i++) {
            Efecto e = lista_efectos.get(i);
            // -itsoffset applies to the -i that follows it and delays that input by e.ms, given in
            // seconds: 2500 ms becomes 2.5. Input index 0 is the
            // video, and effect i is input i + 1, which the filter labels below depend on.
            comando += " -itsoffset " + (e.ms / 1000f) + " -i " + e.ruta_audio;
        }

        //Audio-Filters
        comando += " -filter_complex \"";
        // Input 0 is the video. Its audio is scaled by the instance volume, which is 0 during
        // recording and otherwise what setVolumen or mute last set.
        comando += "[a:0]volume=" + volumen + "[a0]";
        for (int i = 0; i < lista_efectos.size(); i++) {
            Efecto e = lista_efectos.get(i);
            comando += ";[" + (i + 1) + "]volume=" + e.getVolumen() + "[a" + (i + 1) + "]";
        }
        comando += ";[a0]";
        for (int i = 0; i < lista_efectos.size(); i++) {
            comando += "[a" + (i + 1) + "]";
        }
        // With effects the mix is labelled [aout], so the output takes the mix.
        comando += "amix=inputs=" + (1 + lista_efectos.size()) + (lista_efectos.size() > 0 ? "[aout]" : "") + "\"";

        //Vídeo-Out
        comando += " -map 0:v";

        //Audio-Out
        if (lista_efectos.size() > 0) {
            // With effects, the audio output is the mix. Without effects, the video's own audio
            // stream is mapped.
            comando += " -map [aout]";
        } else {
            comando += " -map 0:a";
        }

        //Opciones Extra
        comando += " -c:v copy -async 1";

        //Archivo de salida
        comando += " " + output;
        // The output argument is whatever name the caller passes. convertir_a_mp4 then swaps that
        // name for a full path.
        return comando;
    }

    /**
     * Deletes every entry in the cache temp folder: resource copies, effect audio copies and
     * convertir_a_mp4 outputs. Only the FFmpeg input still pointed to by input_video_uri is
     * refreshed by the resource constructor.
     */
    private static void limpiarCache(Activity a) {
        try {
            File out_file = new File(a.getCacheDir().getAbsolutePath() + File.separator + "In_utilidades_multimedia" + File.separator + "temp");
            if (!out_file.exists()) {
                out_file.mkdirs();
            }

            String[] s = out_file.list();

            for (int i = 0; i < s.length; i++) {
                File fil = new File(out_file, s[i]);
                fil.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A minimal replacement for an async task: doInBackground runs on a new thread, then
     * onPostExecute is posted to the Activity's UI thread. A task is not cancelled when the
     * Activity goes away.
     */
    private static abstract class AsyncTask {
        private Activity activity;

        public AsyncTask(Activity activity) {
            this.activity = activity;
        }

        /**
         * onPostExecute is posted only after doInBackground returns, so the UI part always sees
         * finished background work.
         */
        private void startBackground() {
            new Thread(new Runnable() {
                public void run() {
                    doInBackground();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            onPostExecute();
                        }
                    });
                }
            }).start();
        }

        public void execute() {
            // doInBackground() corre en otro hilo para no bloquear la interfaz
            startBackground();
        }

        public abstract void doInBackground();

        public abstract void onPostExecute();
    }

    /**
     * Copies a file into the public Movies folder under a timestamped .mp4 name and returns the
     * new path, or the empty string on any failure.
     */
    private static String copiarVideoACarpetaMovies(Activity a, File archivo_entrada) {
        try {
            String ruta = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + File.separator + System.currentTimeMillis() + ".mp4";
            Uri uri = Uri.fromFile(archivo_entrada);

            File out_file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath());
            if (!out_file.exists()) {
                out_file.mkdirs();
            }
            InputStream in = a.getContentResolver().openInputStream(uri);
            FileOutputStream out = new FileOutputStream(ruta);
            byte[] buff = new byte[1024];
            int read = 0;
            try {
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }

            return ruta;
        } catch (Exception e) {
            Log.d("aaa", "aaa: " + e.toString());
        }
        return "";
    }

    /**
     * Returns a new array holding source1's elements followed by source2's. A null argument throws
     * IllegalArgumentException.
     */
    private static String[] concatArrays(String[] source1, String[] source2) {
        if (source1 == null) {
            throw new IllegalArgumentException("src1 is required.");
        }

        if (source2 == null) {
            throw new IllegalArgumentException("src2 is required.");
        }

        String[] result = new String[source1.length + source2.length];
        System.arraycopy(source1, 0, result, 0, source1.length);
        System.arraycopy(source2, 0, result, source1.length, source2.length);

        return result;
    }
}
