/*
 * Fetches URLs over HttpURLConnection after NetClient.resolve may swap their scheme and host. It
 * either decodes the body into a Bitmap or streams it into a file. Failures are logged and
 * reported as null or false rather than thrown.
 */
package com.qihoo.gamecenter.sdk.login.plugin.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images, through NetClient's server setting.
 */
public class ImageDownloader {
    private final Context context;

    public ImageDownloader(Context context) {
        this.context = context;
    }

    private InputStream open(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(NetClient.resolve(context, url)).openConnection();
        // Ten seconds each to connect and to read.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        return conn.getInputStream();
    }

    /** The image at the URL; null when it cannot be had. */
    public Bitmap downloadBitmap(String url, boolean retry) {
        // retry true allows two attempts, false one. A stream that does not decode as an image
        // also counts as a failed attempt.
        for (int attempt = retry ? 2 : 1; attempt > 0; attempt--) {
            try (InputStream in = open(url)) {
                // decodeStream returns null, rather than throwing, on data that is not an image.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    return bitmap;
                }
            } catch (Exception e) {
                Log.w("ImageDownloader", url, e);
            }
        }
        return null;
    }

    /** Saves what is at the URL in the file; false when it cannot be had. */
    public boolean downloadToFile(String url, File file) {
        File part = null;
        try (InputStream in = open(url)) {
            // getParentFile is null for a bare file name; that throws here and is caught as a
            // failure.
            file.getParentFile().mkdirs();
            // Data goes first to a temporary .part file beside the target, so an interrupted copy
            // never leaves a half-written file under the final name.
            part = File.createTempFile(file.getName(), ".part", file.getParentFile());
            try (FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1;) {
                    out.write(buffer, 0, n);
                }
            }
            // Success depends on the rename as well as on the copy.
            return part.renameTo(file);
        } catch (Exception e) {
            Log.w("ImageDownloader", url, e);
            if (part != null) {
                part.delete();
            }
            return false;
        }
    }
}
