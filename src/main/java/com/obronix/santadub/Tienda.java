/*
 * Store screen that shows prices for the noads, resources and full product ids and starts a
 * purchase of the matching product when its button is tapped. All prices and purchases go through
 * In_InappManager.
 */
package com.obronix.santadub;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class Tienda extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tienda);
		
		
		TextView tv_noads = findViewById(R.id.tv_noads);
		TextView tv_recursos = findViewById(R.id.tv_recursos);
		TextView tv_precio = findViewById(R.id.tv_precio);
		
		// Prices are read once in onCreate and are not refreshed while the screen stays open.
		tv_noads.setText(In_InappManager.getPrecio("com.obronix.santadub.noads", Tienda.this));
		tv_recursos.setText(In_InappManager.getPrecio("com.obronix.santadub.resources", Tienda.this));
		tv_precio.setText(In_InappManager.getPrecio("com.obronix.santadub.full", Tienda.this));
		
		
		findViewById(R.id.tienda_comprar_full).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				In_InappManager.comprar(Tienda.this, "com.obronix.santadub.full");
			}
		});
		
		findViewById(R.id.tienda_comprar_noads).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				In_InappManager.comprar(Tienda.this, "com.obronix.santadub.noads");
			}
		});
		
		findViewById(R.id.tienda_comprar_recursos).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				In_InappManager.comprar(Tienda.this, "com.obronix.santadub.resources");
			}
		});
		
		findViewById(R.id.atras).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only finishes, so the user returns to whatever opened the store. Coming from
				// Preview, its popup is still visible.
				finish();
			}
		});
	}

}
