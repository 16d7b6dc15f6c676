/*
 * Stand-in for FFmpegKit, which is not served here: it hands the command to the ffmpeg program
 * installed on this machine.
 */
package com.arthenica.ffmpegkit;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FFmpegKitConfig {
    /**
     * A path ffmpeg can read for the Uri: a file Uri's own path, or for a content Uri a copy of
     * its data in the cache.
     */
    public static String getSafParameterForRead(Context context, Uri uri) throws Exception {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        File copia = File.createTempFile("saf_", null, context.getCacheDir());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copia)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        }
        return copia.getPath();
    }
}
