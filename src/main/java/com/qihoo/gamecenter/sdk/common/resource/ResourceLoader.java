package com.qihoo.gamecenter.sdk.common.resource;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The SDK's images by id: the asset "qihoo_res/" + folder + the id in hex + ".png".
 */
public class ResourceLoader {

    public static String assetPath(String folder, int id) {
        // Folder "icons/" with id 255 gives qihoo_res/icons/ff.png, so the folder must carry its
        // own trailing slash.
        return "qihoo_res/" + folder + Integer.toHexString(id) + ".png";
    }

    /** The image's bytes; null when there is none. */
    public static byte[] loadBytes(Context context, String folder, int id) {
        // try-with-resources closes the stream, and a missing asset reaches the catch and gives
        // null.
        try (InputStream in = context.getAssets().open(assetPath(folder, id))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** The image as a drawable; null when there is none. */
    public static Drawable loadDrawable(Context context, String folder, int id) {
        byte[] bytes = loadBytes(context, folder, id);
        // A non-image asset still yields a drawable, built on the null that decodeByteArray
        // returns.
        return bytes == null ? null
                : new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }
}
