/*
 * Shows a two-column grid of 24 bundled video thumbnails. Tapping one opens Preview with its
 * 1-based number, and the gallery button, once permissions are granted, opens EditorVideo with
 * index -1 so a device video is picked. Each cell stacks a thumbnail and an overlay that shows a
 * preview or a premium badge, based on Splash.VIDEOS_BLOQUEADOS and two purchases. Back, from the
 * button or the key, returns to Splash, and each navigation finishes this activity.
 */
package com.obronix.santadub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ads.server.toptrendingapps.CommonAds;

public class ElegirVideo extends Activity {




    // RecyclerView
    RecyclerView.Adapter mAdapter;
    RecyclerView recyclerView;


    // Numero de videos disponibles
    private final int NUM_VIDEOS = 24;


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // The title feature has to be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.elegir_video);

        // Interstitial and banner ads with placement "1".
        CommonAds.mostrarInterstitial("1",this);
        CommonAds.mostrarBanner(findViewById(R.id.banner),"1",this);


        // BOTON ATRAS
        findViewById(R.id.atras).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Back returns to Splash and finishes, the same as the hardware back key below.
                Intent i = new Intent (ElegirVideo.this, Splash.class);
                startActivity(i);
                finish();

            }
        });






        // BOTON MORE APPS
        findViewById(R.id.moreapps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the "more apps" interstitial with placement "2".
                CommonAds.mostrarInterstitialMoreApps("2",ElegirVideo.this);
            }
        });





        // BOTON GALERIA
        findViewById(R.id.galeria).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When this does not return true, the answer arrives in onRequestPermissionsResult
                // below, which opens the editor if permission is granted.
                if(In_utilidades_multimedia.solicitarPermisos(ElegirVideo.this) == true){
                    Intent i = new Intent (ElegirVideo.this, EditorVideo.class);
                    // Index -1 matches no raw video_-1 resource, which makes EditorVideo open the
                    // gallery picker.
                    i.putExtra("indice",-1);
                    startActivity(i);
                    finish();
                }



            }
        });











        // Cargar recyclerView
        cargarRecyclerView();

    }


















    public void cargarRecyclerView(){

        recyclerView = findViewById(R.id.rv);
        recyclerView.setHasFixedSize(true);
        // Two columns; each cell's height follows its images because of setAdjustViewBounds.
        GridLayoutManager llm = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(llm);

        mAdapter=new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                // Crear frame layout
                FrameLayout fl = new FrameLayout(ElegirVideo.this);


                // Each holder wraps a fresh empty FrameLayout; the images are added in
                // onBindViewHolder.
                MyViewHolder vh =new MyViewHolder(fl);
                return vh;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int indice) {

                final MyViewHolder vh = (MyViewHolder)holder;

                // Cells are recycled, so the previous images are removed first; otherwise each
                // rebind would stack more views.
                vh.padre.removeAllViews();

                // COLOCAMOS LA IMAGEN

                ImageView iv = new ImageView(ElegirVideo.this);
                // Adapter positions start at 0 and drawables at 1: position 0 loads mini_1.
                int id_recurso = getResources().getIdentifier("mini_"+(indice+1),"drawable",getPackageName());
                iv.setImageResource(id_recurso);
                iv.setAdjustViewBounds(true);
                vh.padre.addView(iv);




                // LE DAMOS FUNCIONALIDAD
                iv.setOnClickListener(new View.OnClickListener() {

                    int indice;

                    @Override
                    public void onClick(View view) {
                        lanzarPreview(indice);

                    }

                    // setIndice returns the listener itself, so each cell keeps its own number; it
                    // is given indice+1, so Preview gets the 1-based video number.
                    public View.OnClickListener setIndice(int i){
                        this.indice = i;
                        return this;
                    }


                }.setIndice(indice+1));




                // Colocamos la imagen de premium si el video esta bloqueado y no se ha comprado
                iv = new ImageView(ElegirVideo.this);
                // Uses the 0-based position, so VIDEOS_BLOQUEADOS must have at least NUM_VIDEOS
                // entries. Either purchase unlocks the overlay, but the tap goes to Preview in
                // both cases.
                if(!Splash.VIDEOS_BLOQUEADOS[indice] || In_InappManager.isComprado("com.obronix.santadub.full",ElegirVideo.this)
                        || In_InappManager.isComprado("com.obronix.santadub.resources",ElegirVideo.this)){
                    iv.setImageResource(R.drawable.galeria_preview);
                }else{
                    iv.setImageResource(R.drawable.galeria_premium);
                }
                iv.setAdjustViewBounds(true);
                vh.padre.addView(iv);
            }

            @Override
            public int getItemCount() {
                // The fixed count of 24 needs mini_1 to mini_24 drawables.
                return NUM_VIDEOS;
            }
        };



        recyclerView.setAdapter(mAdapter);

    }








    /**
     * Holds the cell's FrameLayout so the bind step can clear it and refill it.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        FrameLayout padre;

        public MyViewHolder(View itemView) {
            super(itemView);

            padre = (FrameLayout)itemView;
        }






    }








    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Same navigation as the gallery button once permissions are granted; otherwise a toast is
        // shown and the user stays on this screen.
        if (!In_utilidades_multimedia.onRequestPermissionsResult(requestCode, permissions, grantResults)) {

            Toast.makeText(this, "Permissions denied...", Toast.LENGTH_LONG).show();
        }else{
            Intent i = new Intent (ElegirVideo.this, EditorVideo.class);
            i.putExtra("indice",-1);
            startActivity(i);
            finish();
        }
    }




    private void lanzarPreview(int indice) {

        // Opens Preview with the 1-based video number and finishes this screen.
        Intent i = new Intent(this, Preview.class);
        i.putExtra("indice",indice);
        startActivity(i);
        finish();
    }




    @Override
    public void onBackPressed() {
        // Back always goes to Splash instead of simply closing this screen.
        Intent i = new Intent (this, Splash.class);
        startActivity(i);
        finish();
    }
}
