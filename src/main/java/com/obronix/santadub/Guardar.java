/*
 * Plays the clip whose path arrives in the "ruta" intent extra on a loop, with banner and
 * interstitial ads, and wires buttons for play/pause, back, save, share, more apps and the store
 * screen. Saving starts in In_utilidades_multimedia.guardarVideo. Its result comes back through
 * onActivityResult, which hands the same path to In_utilidades_multimedia.onActivityResultGuardar
 * and reports the outcome with a toast.
 */
package com.obronix.santadub;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.ads.server.toptrendingapps.CommonAds;

public class Guardar extends Activity {
    VideoView vv;
    /**
     * File path of the clip, read once in onCreate and reused by the share button and by
     * onActivityResult when the save completes.
     */
    String ruta;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content, so the no-title
        // and fullscreen setup comes before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);setContentView(R.layout.guardar);
        CommonAds.mostrarBanner(findViewById(R.id.banner),"1",this);
        CommonAds.mostrarInterstitial("1",this);
        ruta= getIntent().getExtras().getString("ruta");
        vv=findViewById(R.id.vv); vv.setVideoPath(ruta); vv.start();
        // Looping is set in the prepared callback because the MediaPlayer is only handed out once
        // the VideoView has prepared the file.
        vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {@Override
        public void onClick(View v) {
            // The icon shows the action of the next tap. While playing, it switches to the play
            // image and pauses; otherwise it switches to the pause image and resumes.
            if (vv.isPlaying()){
                ((ImageView)findViewById(R.id.play)).setImageResource(R.drawable.guardar_play);
                vv.pause();
            }else {
                ((ImageView)findViewById(R.id.play)).setImageResource(R.drawable.guardar_pause);
                vv.start();
            }
        }});
        findViewById(R.id.atras).setOnClickListener(new View.OnClickListener() {@Override
        public void onClick(View v) {finish();}});
        findViewById(R.id.guardar).setOnClickListener(new View.OnClickListener() {@Override
        public void onClick(View v) {In_utilidades_multimedia.guardarVideo(Guardar.this);}});
        findViewById(R.id.compartir).setOnClickListener(new View.OnClickListener() {@Override
        public void onClick(View v) {In_utilidades_multimedia.compartirVideo(Guardar.this,ruta);}});
        findViewById(R.id.moreapps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonAds.mostrarInterstitialMoreApps("2",Guardar.this);
            }
        });
        findViewById(R.id.premium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(Guardar.this, Tienda.class);
                startActivity(i);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Only a document picked for the save is saved: a cancelled picker or the more-apps
            // page coming back is not.
            if (requestCode != In_utilidades_multimedia.SAVE_REQUEST_CODE || data == null) return;
            // An exception from the save, the ad or the toast lands in the catch below, so the
            // user sees the not-saved message instead of the success one.
            In_utilidades_multimedia.onActivityResultGuardar(requestCode,resultCode,data,this,ruta);
            CommonAds.mostrarInterstitial("1",this);
            Toast.makeText(this,getString(R.string.video_guardado),Toast.LENGTH_LONG).show();
        }catch (Exception e){
            Toast.makeText(this,getString(R.string.video_no_guardado),Toast.LENGTH_LONG).show();
        }
    }
}
