package com.obronix.santadub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part in the tests: starting the app from its launcher, answering for the media
 * players, purchases and the passing of time.
 */
public class Dispositivo {

    /** Starts the app as the phone does: the manifest's launcher activity. */
    public static Activity arrancar() throws Exception {
        // A new process: FileProvider would keep the last test's folders in its static cache.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Context c = RuntimeEnvironment.getApplication();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(getMainLooper()).idle();
        return a;
    }

    /** Opens a screen with the intent, laid out and idle. */
    public static <T extends Activity> T abrir(Class<T> clase, Intent i) {
        T a = Robolectric.buildActivity(clase, i).setup().get();
        shadowOf(getMainLooper()).idle();
        return a;
    }

    /** The drawable resource an ImageView shows. */
    public static int imagen(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    /** The next activity a started of that class, passing over the others (ads among them). */
    public static Intent abierta(Activity a, Class<?> clase) {
        for (Intent i = shadowOf(a).getNextStartedActivity(); i != null; i = shadowOf(a).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(clase.getName())) return i;
        }
        return null;
    }

    /** Records a paid purchase where In_InappManager keeps them. */
    public static void comprado(String producto) {
        RuntimeEnvironment.getApplication().getSharedPreferences("In_InappManager", Context.MODE_PRIVATE)
                .edit().putBoolean("producto_" + producto, true).commit();
    }

    /** Every media file plays for 3 s. */
    public static void medios() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** Runs the main looper until the condition holds, while background work (ffmpeg) goes on. */
    public static void esperar(BooleanSupplier condicion) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            shadowOf(getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("still waiting after 60 s");
    }
}
