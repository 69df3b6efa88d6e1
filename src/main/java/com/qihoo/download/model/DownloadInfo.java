package com.qihoo.download.model;

/**
 * One download: what to fetch (url, patch), what it installs (target) and how it shows.
 */
public class DownloadInfo {
    public String packageName;
    public String mimeType;
    public int status;
    public long totalSize;
    public long currentSize;
    public String savePath;
    public String md5;
    public String title;
    public int downloadType;
    public String url;
    public String patchUrl;
    public String patchMd5;
    public long patchSize;
    public String targetUrl;
    public String targetMd5;
    public long targetSize;
    public String toastMessage;
}
