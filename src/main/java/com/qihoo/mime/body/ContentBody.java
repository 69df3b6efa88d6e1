package com.qihoo.mime.body;

import java.io.OutputStream;

/**
 * One part of a multipart body.
 */
public interface ContentBody {
    String getMimeType();

    String getFilename();

    String getCharset();

    String getTransferEncoding();

    long getContentLength();

    /**
     * No IOException is declared, so implementations handle write errors themselves.
     */
    void writeTo(OutputStream out);
}
