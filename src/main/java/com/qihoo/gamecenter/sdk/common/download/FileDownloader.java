package com.qihoo.gamecenter.sdk.common.download;

import android.content.Context;

import com.qihoo.gamecenter.sdk.login.plugin.net.ImageDownloader;

import java.io.File;

/**
 * Saves a URL's content in a file.
 */
public class FileDownloader {
    private static FileDownloader instance;
    private final Context context;

    private FileDownloader(Context context) {
        // Keeps the application context, so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized FileDownloader getInstance(Context context) {
        if (instance == null) {
            // The first caller's context is used, and later contexts are ignored.
            instance = new FileDownloader(context);
        }
        return instance;
    }

    /** The saved file's path, or a message saying why nothing was saved. */
    public String download(String url, String savePath) {
        // Callers tell success from failure by comparing the result with savePath.
        return new ImageDownloader(context).downloadToFile(url, new File(savePath)) ? savePath : "download failed: " + url;
    }
}
