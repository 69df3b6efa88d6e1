/*
 * Base for content bodies that carry a MIME type string. It rejects null and splits the string at
 * the first slash into a top-level type and a subtype.
 */
package com.qihoo.mime.body;

/**
 * MIME
 *
 */
public abstract class MimeType implements ContentBody {
    private final String mimeType;
    private final String topLevelType;
    private final String subType;

    public MimeType(final String mimeType) {
        super();
        if (mimeType == null) {
            throw new IllegalArgumentException("MIME type may not be null");
        }
        this.mimeType = mimeType;
        final int i = mimeType.indexOf('/');
        // Without a slash, the whole string becomes the top-level type and the subtype stays null;
        // for example, "text/plain" splits into "text" and "plain".
        if (i != -1) {
            this.topLevelType = mimeType.substring(0, i);
            this.subType = mimeType.substring(i + 1);
        } else {
            this.topLevelType = mimeType;
            this.subType = null;
        }
    }

    @Override
    public String getMimeType() {
        return this.mimeType;
    }
}
