package com.qihoo.mime.body;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 封装文件格式
 *
 */
public class FileBody extends MimeType {
    private final File file;
    private final String filename;
    private final String charset;

    /**
     * @param file     File to be sent. Must not be {@code null}.
     * @param filename If this is {@code null}, the file's name is used.
     * @param mimeType Mime type to use. Must not be {@code null}.
     * @param charset  The character set, returned by {@link #getCharset()}.
     */
    public FileBody(final File file, final String filename, final String mimeType, final String charset) {
        // The MIME type is checked before the file, so when both are null the MIME type error is
        // the one thrown.
        super(mimeType);
        if (file == null) {
            throw new IllegalArgumentException("File may not be null");
        }
        this.file = file;
        if (filename != null) {
            this.filename = filename;
        } else {
            this.filename = file.getName();
        }
        this.charset = charset;
    }

    /**
     * @param file      File to be sent. Must not be {@code null}.
     * @param mimeType  Mime type to use. Must not be {@code null}.
     * @param charset   The character set, returned by {@link #getCharset()}.
     */
    public FileBody(final File file, final String mimeType, final String charset) {
        this(file, null, mimeType, charset);
    }

    /**
     * @param file Path to the input file. Must not be {@code null}.
     * @param mediaType mime type to use. Must not be {@code null}.
     */
    public FileBody(final File file, final String mediaType) {
        this(file, mediaType, null);
    }

    @Override
    public void writeTo(final OutputStream out) {
        try {
            if (out == null) {
                throw new IllegalArgumentException("Output stream may not be null");
            }
            // The file is reopened on every call, so the body can be written more than once; a
            // missing or unreadable file fails here, not at construction.
            final InputStream in = new FileInputStream(this.file);
            try {
                final byte[] tmp = new byte[4096];
                int l;
                while ((l = in.read(tmp)) != -1) {
                    out.write(tmp, 0, l);
                }
                // Flushes but never closes the output stream, which stays owned by the caller.
                out.flush();
            } finally {
                in.close();
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unchanged, so checked exceptions such as
            // FileNotFoundException or IOException escape this method even though it declares
            // none.
            throw rethrow(throwable);
        }
    }

    @Override
    public String getTransferEncoding() {
        return "binary";
    }

    @Override
    public String getCharset() {
        return this.charset;
    }

    @Override
    public long getContentLength() {
        // Read from the file each time, so it follows later changes to the file and is 0 when the
        // file does not exist.
        return this.file.length();
    }

    @Override
    public String getFilename() {
        return this.filename;
    }

    /**
     * The unchecked cast is erased at runtime, so callers see the real throwable rather than a
     * wrapper; the declared return type lets callers write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
