/*
 * Plays one bundled video chosen by the "indice" extra and lets the user either go back to
 * ElegirVideo or take the video on to EditorVideo. The index held in indice_video ties everything
 * together: it picks the raw resource, selects the lock flag in Splash.VIDEOS_BLOQUEADOS and is
 * forwarded to the editor. A locked video whose full and resources products are both reported
 * unpurchased gets a premium icon, and its use button opens a store popup instead of the editor.
 * From there the user can open Tienda.
 */
package com.obronix.santadub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.ads.server.toptrendingapps.CommonAds;

public class Preview extends Activity {
	/**
	 * One-based: index 3 loads raw resource "video_3" and reads lock flag VIDEOS_BLOQUEADOS[2].
	 */
	int indice_video;
	VideoView vv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);
		
		CommonAds.mostrarInterstitial("1", this);
		CommonAds.mostrarBanner(findViewById(R.id.banner), "1", this);

		
		// Callers must pass the "indice" extra; with no extras at all getExtras returns null and
		// this line throws.
		indice_video = getIntent().getExtras().getInt("indice");
		
		vv = findViewById(R.id.vv);
		
		// Looks the raw resource up by its built name; getIdentifier returns 0 when no resource of
		// that name exists.
		int id = getResources().getIdentifier("video_"+indice_video, "raw", getPackageName());
		
		In_utilidades_multimedia.cargarVideoEnVideoView(vv, id, true, true);
		
		findViewById(R.id.atras).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Preview.this, ElegirVideo.class);
				startActivity(i);
				finish();
			}
		});
		
		findViewById(R.id.usar_video).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Stops playback before the popup appears or the screen is left.
				vv.pause();
				
				// Must match the lock check used for the icon below; the check is re-run on each
				// click, so a purchase made meanwhile in Tienda unlocks the button.
				if (Splash.VIDEOS_BLOQUEADOS[indice_video-1]){
					if (!(In_InappManager.isComprado("com.obronix.santadub.full", Preview.this) || In_InappManager.isComprado("com.obronix.santadub.resources", Preview.this))){
						findViewById(R.id.popup_tienda).setVisibility(View.VISIBLE);
						return;
					}
				} 
				
				Intent i = new Intent(Preview.this, EditorVideo.class);
				i.putExtra("indice", indice_video);
				startActivity(i);
				finish();
			}
		});
		
		findViewById(R.id.abrir_tienda).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Preview.this, Tienda.class);
				startActivity(i);
				
			}
		});
		
		findViewById(R.id.cerrar_popup_tienda).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findViewById(R.id.popup_tienda).setVisibility(View.GONE);
			}
		});
		
		// Swallows clicks so they don't reach the views behind the popup
		findViewById(R.id.popup_tienda).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});

		
		
		// Runs only once at creation, so the premium icon stays until the activity is recreated,
		// even after a purchase.
		if (Splash.VIDEOS_BLOQUEADOS[indice_video-1]){
			if (!(In_InappManager.isComprado("com.obronix.santadub.full", Preview.this) || In_InappManager.isComprado("com.obronix.santadub.resources", Preview.this))){
				
				((ImageView)findViewById(R.id.usar_video)).setImageResource(R.drawable.galeria_usar_premium);
			} 
		}
		

		findViewById(R.id.moreapps).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CommonAds.mostrarInterstitialMoreApps("2", Preview.this);
			}
		});
		

	}


	
	@Override
	public void onBackPressed() {

		// Back closes an open store popup first; otherwise it starts ElegirVideo explicitly, just
		// like the atras button.
		if (findViewById(R.id.popup_tienda).getVisibility() == View.VISIBLE)
			findViewById(R.id.popup_tienda).setVisibility(View.GONE);
		else {
			startActivity(new Intent(Preview.this, ElegirVideo.class));
			finish();
		}
	}
}
