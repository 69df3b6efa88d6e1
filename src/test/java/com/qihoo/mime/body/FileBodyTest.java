/*
 * Checks that a file body reports its MIME type, the file's name, no charset and the file's
 * length, and copies the file's bytes unchanged to a stream; a missing file fails only when it is
 * written.
 */
package com.qihoo.mime.body;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

/** A multipart file part: its description and its bytes. */
public class FileBodyTest {

    @Test
    public void writesTheFile() throws Exception {
        File file = File.createTempFile("part", ".png");
        byte[] data = new byte[10000];
        // A nonzero last byte shows that all 10000 bytes are copied, not just a prefix.
        data[9999] = 7;
        Files.write(file.toPath(), data);
        FileBody body = new FileBody(file, "image/png");
        assertEquals("image/png", body.getMimeType());
        assertEquals(file.getName(), body.getFilename());
        assertNull(body.getCharset());
        assertEquals(10000, body.getContentLength());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        body.writeTo(out);
        assertArrayEquals(data, out.toByteArray());
    }

    @Test(expected = FileNotFoundException.class)
    public void missingFileFailsOnWrite() {
        // Construction succeeds for the missing path, and the FileNotFoundException is expected
        // from writeTo.
        new FileBody(new File("/no/such/file"), "a.bin", "application/octet-stream", "UTF-8").writeTo(new ByteArrayOutputStream());
    }
}
