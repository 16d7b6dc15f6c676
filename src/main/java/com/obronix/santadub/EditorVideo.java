/*
 * Runs the dubbing editor: it loads either a bundled raw video chosen by index or, when no such
 * resource exists, a video picked from the gallery, and hands it to an In_utilidades_multimedia
 * helper that drives playback, voice recording and placed sound effects. Button handlers wired in
 * onCreate toggle playback, mute, recording, tabs and export, and forward the work to that helper.
 * When the helper reports a selected effect through EfectosListener, an edit submenu opens whose
 * draggable handle sets that effect's volume. Back presses close the store popup or edit submenu
 * first, and otherwise toggle the exit confirmation.
 */
package com.obronix.santadub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.ads.server.toptrendingapps.CommonAds;

public class EditorVideo extends Activity {

    /**
     * Built once the video source is known: in onCreate for a bundled video, or in
     * onActivityResult after a gallery pick.
     */
    In_utilidades_multimedia ium;
    /**
     * Flipped only by the play button; the PlayerListener callbacks change the icon but not this
     * flag.
     */
    private boolean playing = false;


    /**
     * Shared by both construction paths so the play icon follows the helper's playback events.
     */
    In_utilidades_multimedia.PlayerListener pl;
    int indice_video;



    // Herramientas para mover el manejador de volumen
    View contenedor, manejador;
    /**
     * Rightmost x for the volume handle (track width minus handle width); it is 0 until the first
     * layout pass has measured both views.
     */
    int x_max = 0;
    /**
     * Effect whose marker is selected for editing; while null, the volume handle ignores touches
     * and the mute button does nothing.
     */
    In_utilidades_multimedia.Efecto efecto_seleccionado;

    /**
     * Chooses the tab cambiarTab shows: true for sound effects, false for voice recording.
     */
    public boolean efectos =false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The title feature has to be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_video);

        // Static colour set on the helper class before any instance is created, so every helper
        // built later sees it.
        In_utilidades_multimedia.COLOR_FONDO = Color.parseColor("#e9f0f4");



        // Banner and interstitial ads, both with placement "1".
        CommonAds.mostrarBanner(findViewById(R.id.banner),"1",this);
        CommonAds.mostrarInterstitial("1",this);



        // Buyers of the full pack get every locked effect button shown as unlocked by hiding its
        // premium overlay.
        if(In_InappManager.isComprado("com.obronix.santadub.full",this)){
            quitarPremiumEfectos();
        }

        // Cargar video
        indice_video = getIntent().getExtras().getInt("indice");
        // getIdentifier returns 0 when there is no raw resource with that name. Index 3 looks up
        // video_3, but ElegirVideo's gallery button passes -1, video_-1 is not found, and the else
        // branch opens the gallery picker.
        int id_video = getResources().getIdentifier("video_"+indice_video,"raw",getPackageName());



        // onPlay shows grabacion_play and onPause shows grabacion_pause, the same icons the play
        // button sets for its two states.
        pl = new In_utilidades_multimedia.PlayerListener() {
            @Override
            public void onPlay() {
                ImageView iconoPlay = findViewById(R.id.play);
                iconoPlay.setImageResource(R.drawable.grabacion_play);
            }

            @Override
            public void onPause() {
                ImageView iconoPlay = findViewById(R.id.play);
                iconoPlay.setImageResource(R.drawable.grabacion_pause);
            }
        };

        if(id_video>0) {
            ium = new In_utilidades_multimedia(this, findViewById(R.id.vv), id_video, findViewById(R.id.contenedor_barra));
            ium.setEfectosListener(new In_utilidades_multimedia.EfectosListener() {
                @Override
                public void onEfectoSeleccionado(In_utilidades_multimedia.Efecto efecto) {
                    efectoSeleccionado(efecto);
                }
            });
            ium.setPlayerListener(pl);
        }else{

            // The chosen video arrives later in onActivityResult, which builds the helper there.
            In_utilidades_multimedia.cargarVideoDesdeGaleria(this);

        }

















        /////////////////////// BOTONES ////////////////////

        findViewById(R.id.atras).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares the back-key logic, so open popups and submenus close before the exit
                // confirmation appears.
                onBackPressed();
            }
        });






        // Flips playing first, then sets the icon and calls play or pause to match the new state.
        findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Cambiar estado de reproduccion
                playing = !playing;

                ImageView icono = findViewById(R.id.play);
                if(playing){

                    icono.setImageResource(R.drawable.grabacion_play);

                    ium.play();

                }else{
                    icono.setImageResource(R.drawable.grabacion_pause);

                    ium.pause();
                }

            }
        });




        // Each tab button sets efectos and then rebuilds the submenus and tab icons through
        // cambiarTab.
        findViewById(R.id.tab_sonidos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                efectos = true;
                cambiarTab();
            }
        });



        findViewById(R.id.tab_grabacion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                efectos = false;

                cambiarTab();
            }
        });




        // The current volume serves as the mute state: any volume above 0 mutes, and 0 restores
        // full volume 1f.
        findViewById(R.id.sonido_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               ImageView icono =  findViewById(R.id.sonido_video);

               if(ium.getVolumen()>0){
                   icono.setImageResource(R.drawable.grabacion_audio_off);
                   ium.mute();
               }else{
                   icono.setImageResource(R.drawable.grabacion_audio_on);
                   ium.setVolumen(1f);
               }
            }
        });




        findViewById(R.id.grabar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A manual stop resets the icon to blue and hides the pulse by setting its alpha
                // to 0; the pulse animation itself keeps running.
                if(ium.isRecording()){
                    ium.stopRecord();
                    ImageView icono =  findViewById(R.id.grabar);
                    icono.setImageResource(R.drawable.grabacion_grabar_azul);

                    findViewById(R.id.animacion_grabar).setAlpha(0);

                }else{
                    // The RecordListener does the same reset when the helper ends the recording by
                    // itself.
                    ium.startRecord(R.drawable.grabacion_marcador_voz, new In_utilidades_multimedia.RecordListener() {
                        @Override
                        public void OnStopListener() {
                            ImageView icono =  findViewById(R.id.grabar);
                            icono.setImageResource(R.drawable.grabacion_grabar_azul);

                            findViewById(R.id.animacion_grabar).setAlpha(0);
                        }
                    });


                    // Checked again after startRecord, so the red icon and the visible pulse
                    // appear only if the helper reports that recording actually began.
                    if(ium.isRecording()){
                        ImageView icono =  findViewById(R.id.grabar);
                        icono.setImageResource(R.drawable.grabacion_grabar_rojo);

                        findViewById(R.id.animacion_grabar).setAlpha(1);
                    }


                }






            }
        });








        // Export: the loading overlay is shown, the helper renders an mp4, and its path is passed
        // to Guardar under the "ruta" extra once it is ready.
        findViewById(R.id.siguente).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                findViewById(R.id.popup_cargando).setVisibility(View.VISIBLE);
                ium.convertir_a_mp4(EditorVideo.this, new In_utilidades_multimedia.VideoGeneratorListener() {
                    @Override
                    public void onVideoGenerado(String ruta) {
                        findViewById(R.id.popup_cargando).setVisibility(View.GONE);
                        Intent i = new Intent (EditorVideo.this, Guardar.class);
                        i.putExtra("ruta",ruta);
                        startActivity(i);
                    }
                });


            }
        });


        // The empty listener consumes taps, so controls under the loading overlay can't be pressed
        // during the conversion.
        findViewById(R.id.popup_cargando).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });




        // Sets only the selected effect to silent and moves the handle to x 0, the zero-volume end
        // of the track.
        findViewById(R.id.mute_effect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(efecto_seleccionado==null) return ;

                efecto_seleccionado.setVolumen(0);
                manejador.setX(0);

            }
        });


        findViewById(R.id.eliminar_efecto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Removes the selected effect and clears the selection; the back logic then hides
                // the edit submenu if it is showing and returns to the effects tab.
                ium.eliminarEfectoSonido(efecto_seleccionado);
                efecto_seleccionado = null;

                onBackPressed();

            }
        });




        // Consumes taps on the exit popup's background so they don't reach the editor underneath.
        findViewById(R.id.popup_salir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });



        findViewById(R.id.cerrar_popup_salir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.popup_salir).setVisibility(View.GONE);
            }
        });



        findViewById(R.id.confirmar_popup_salir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming exit reopens the video chooser and finishes the editor.
                Intent i = new Intent (EditorVideo.this, ElegirVideo.class);
                startActivity(i);
                finish();

            }
        });







        findViewById(R.id.cerrar_popup_tienda).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.popup_tienda).setVisibility(View.GONE);
            }
        });


        // The store popup stays open under the store screen; it is closed by its own close button
        // or by back.
        findViewById(R.id.abrir_tienda).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent (EditorVideo.this, Tienda.class);
                startActivity(i);
            }
        });





        // cargarFuncionalidadManejadorEditorEfectos does its real work only after layout, because
        // it needs measured widths.
        cargarFuncionalidadBotonesEfectos();
        cargarFuncionalidadManejadorEditorEfectos();
        cargarAnimacionGrabar();
    }



    /**
     * Hides the lock overlays of effects 7 to 18, which are the same buttons the indice>6 check in
     * cargarFuncionalidadBotonesEfectos sends to the store.
     */
    public void quitarPremiumEfectos(){
        findViewById(R.id.premium_sf7).setVisibility(View.GONE);
        findViewById(R.id.premium_sf8).setVisibility(View.GONE);
        findViewById(R.id.premium_sf9).setVisibility(View.GONE);
        findViewById(R.id.premium_sf10).setVisibility(View.GONE);
        findViewById(R.id.premium_sf11).setVisibility(View.GONE);
        findViewById(R.id.premium_sf12).setVisibility(View.GONE);

        findViewById(R.id.premium_sf13).setVisibility(View.GONE);
        findViewById(R.id.premium_sf14).setVisibility(View.GONE);
        findViewById(R.id.premium_sf15).setVisibility(View.GONE);

        findViewById(R.id.premium_sf16).setVisibility(View.GONE);
        findViewById(R.id.premium_sf17).setVisibility(View.GONE);
        findViewById(R.id.premium_sf18).setVisibility(View.GONE);



    }


        /**
         * Pulsing ring shown during recording: it grows from 1 to 1.5 around its centre while
         * fading from 1 to 0 every 1000 ms, repeating forever, and it is shown or hidden only by
         * setting its alpha.
         */
        public void cargarAnimacionGrabar(){
        final ImageView icono = findViewById(R.id.animacion_grabar);


        ScaleAnimation scaleAni = new ScaleAnimation(1f, 1.5f, 1f,
                1.5f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        scaleAni.setDuration(1000);
        scaleAni.setFillAfter(true);
        scaleAni.setRepeatCount(ScaleAnimation.INFINITE);


        AlphaAnimation alphaAni = new AlphaAnimation(1f, 0f);
        alphaAni.setDuration(1000);
        alphaAni.setRepeatCount(AlphaAnimation.INFINITE);

        AnimationSet s = new AnimationSet(true);
        s.setFillEnabled(true);
        s.setInterpolator(new LinearInterpolator());
        s.addAnimation(scaleAni);
        s.addAnimation(alphaAni);
        s.setRepeatCount(ScaleAnimation.INFINITE);


        icono.startAnimation(s);



    }








    /**
     * Maps a volume from 0 to 1 onto the handle's range of travel. Example: a 300 px container and
     * a 40 px handle give recorrido 260, so volume 0.5 puts the handle at x 130.
     */
    public void ajustarManejador(float volumen){
        int recorrido = (contenedor.getWidth()-manejador.getWidth());

        manejador.setX(recorrido *volumen);

    }




    /**
     * Widths are 0 before layout, so the measuring is done in a global layout listener that
     * removes itself and runs only once.
     */
    public void cargarFuncionalidadManejadorEditorEfectos(){
        contenedor = findViewById(R.id.contenedor_manejador_volumen);
        manejador = findViewById(R.id.manejador_volumen);


        ViewTreeObserver vto = contenedor.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contenedor.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The handle starts at x_max, the full-volume end, and the edit submenu is hidden
                // only after its views have been measured.
                x_max = contenedor.getWidth()-manejador.getWidth();

                // Reseteamos el manejador a su x inicial
                manejador.setX(x_max);
                // Ocultamos el submenu
                findViewById(R.id.submenu_edicion).setVisibility(View.GONE);


                // The touch listener is attached only now, so every drag runs with x_max already
                // set.
                contenedor.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Returning false without a selection leaves the touch unconsumed.
                        if(efecto_seleccionado==null) return false;

                        // Centres the handle under the finger and clamps it to 0..x_max. With
                        // x_max 260 and a 40 px handle, a touch at 100 gives 80, at 10 gives -10
                        // then 0, and at 400 gives 380 then 260.
                        float newX = Math.max(0,motionEvent.getX()-(manejador.getWidth()/2));
                        newX = Math.min(x_max,newX);

                        manejador.setX(newX);

                        // The volume is sent only on ACTION_UP; every other event returns true so
                        // the container keeps getting the rest of the gesture. Example: newX 130
                        // with x_max 260 gives 0.5.
                        if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                            // Generaremos el volumen y se lo enviamos al efecto
                            float porcentaje = newX/x_max;
                            efecto_seleccionado.setVolumen(porcentaje);
                        }else{
                            return true;
                        }

                        return false;
                    }
                });

            }
        });
    }

















    /**
     * Wires buttons sf1 to sf18 to zero-based resources: button sfi uses drawable marcador_(i-1)
     * and raw sf_(i-1), so sf7 uses marcador_6 and sf_6.
     */
    public void cargarFuncionalidadBotonesEfectos(){

        for(int i = 1;i<=18;i++){
            int id_boton = getResources().getIdentifier("sf"+i,"id",getPackageName());
            int id_recurso = getResources().getIdentifier("marcador_"+(i-1),"drawable",getPackageName());
            int id_audio = getResources().getIdentifier("sf_"+(i-1),"raw",getPackageName());

            // setIds stores this iteration's values in the listener's own fields and returns the
            // listener, so each button keeps its own ids and number.
            findViewById(id_boton).setOnClickListener(new View.OnClickListener() {

                int id_recurso;
                int id_audio;
                int indice;
                @Override
                public void onClick(View view) {

                    // The sound is previewed on every tap, before the purchase check.
                    In_utilidades_multimedia.reproducirSonido(id_audio, EditorVideo.this);

                    // indice is the 1-based button number, so buttons 7 to 18 open the store popup
                    // unless the full pack was bought; the others place the effect through the
                    // helper.
                    if(indice>6 && !In_InappManager.isComprado("com.obronix.santadub.full",EditorVideo.this)) {
                        findViewById(R.id.popup_tienda).setVisibility(View.VISIBLE);
                    }else{
                        ium.addEfectoSonido(id_recurso,id_audio);
                    }

                }




                public View.OnClickListener setIds(int id_recurso, int id_audio,int i){
                    indice =i;
                    this.id_recurso = id_recurso;
                    this.id_audio = id_audio;
                    return this;
                }
            }.setIds(id_recurso,id_audio,i));
        }

    }


    /**
     * Called through the helper's EfectosListener. The new marker is dimmed to 0.5 to show the
     * selection, and the handle jumps to that effect's stored volume.
     */
    public void efectoSeleccionado(In_utilidades_multimedia.Efecto efecto){
        ocultarSubmenus();
        findViewById(R.id.submenu_edicion).setVisibility(View.VISIBLE);


        if(efecto_seleccionado!=null){
            efecto_seleccionado.marcador.setAlpha(1f);
        }

        efecto_seleccionado = efecto;
        efecto_seleccionado.marcador.setAlpha(0.5f);

        ajustarManejador(efecto.getVolumen());

    }



    /**
     * ocultarSubmenus runs first so only one submenu is visible; then the tab icons are swapped to
     * match efectos.
     */
    public void cambiarTab(){
        ocultarSubmenus();
        if(!efectos) {
            findViewById(R.id.submenu_grabar).setVisibility(View.VISIBLE);
            ImageView iv_grabar = findViewById(R.id.tab_grabacion);
            iv_grabar.setImageResource(R.drawable.grabacion_grabar_on);
            ImageView iv_sonidos = findViewById(R.id.tab_sonidos);
            iv_sonidos.setImageResource(R.drawable.grabacion_sonidos_off);
        }else{
            findViewById(R.id.submenu_efectos).setVisibility(View.VISIBLE);
            ImageView iv_grabar = findViewById(R.id.tab_grabacion);
            iv_grabar.setImageResource(R.drawable.grabacion_grabar_off);
            ImageView iv_sonidos = findViewById(R.id.tab_sonidos);
            iv_sonidos.setImageResource(R.drawable.grabacion_sonidos_on);
        }
    }


    /**
     * Restores the selected marker to full opacity so the selection no longer shows, but
     * efecto_seleccionado itself is kept.
     */
    public void ocultarSubmenus(){

        if(efecto_seleccionado!=null)
            efecto_seleccionado.marcador.setAlpha(1f);


        findViewById(R.id.submenu_efectos).setVisibility(View.GONE);
        findViewById(R.id.submenu_grabar).setVisibility(View.GONE);
        findViewById(R.id.submenu_edicion).setVisibility(View.GONE);
    }


    /**
     * Checks in order: the store popup, then the edit submenu (returning to the effects tab), and
     * otherwise toggles the exit confirmation; it never finishes the activity directly.
     */
    @Override
    public void onBackPressed() {

        if(findViewById(R.id.popup_tienda).getVisibility() == View.VISIBLE){
            findViewById(R.id.popup_tienda).setVisibility(View.GONE);
            return ;
        }

        if(findViewById(R.id.submenu_edicion).getVisibility() == View.VISIBLE){
            findViewById(R.id.submenu_edicion).setVisibility(View.GONE);
            efectos = true;
            cambiarTab();
            return ;
        }




       if(findViewById(R.id.popup_salir).getVisibility() == View.VISIBLE) findViewById(R.id.popup_salir).setVisibility(View.GONE);
       else   findViewById(R.id.popup_salir).setVisibility(View.VISIBLE);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper returns the picked video's Uri, or null; on null the user goes back to
        // ElegirVideo, otherwise the helper is set up as in onCreate, but from the Uri.
        Uri uri = In_utilidades_multimedia.onActivityResultVideo(requestCode, resultCode, data, this);

        if(uri!=null){
            ium = new In_utilidades_multimedia(this, findViewById(R.id.vv), uri, findViewById(R.id.contenedor_barra));
            ium.setEfectosListener(new In_utilidades_multimedia.EfectosListener() {
                @Override
                public void onEfectoSeleccionado(In_utilidades_multimedia.Efecto efecto) {
                    efectoSeleccionado(efecto);
                }
            });
            ium.setPlayerListener(pl);
        }else{
            Intent i = new Intent (this, ElegirVideo.class);
            startActivity(i);
            finish();
        }
    }
}
