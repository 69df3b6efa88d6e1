/*
 * Builds small APK-shaped files in a temporary folder and checks that ChannelReader finds the
 * channel pair inside the signing block, decrypts it and ties it to the V2 signer data. apk() lays
 * out the bytes and pair() frames each id-value entry. channelContent() builds the channel value,
 * whose trailing MD5 covers the name plus the signer bytes, so changing either the value or the V2
 * pair breaks verification. Each test passes only a path, so the reader must find the block
 * through the EOCD's central-directory offset.
 */
package com.qihoo.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/** Channels read from APK-shaped files: filler, a signing block with V2 and channel pairs, EOCD. */
@RunWith(RobolectricTestRunner.class)
public class ChannelReaderTest implements ChannelConstants {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Value of the V2 pair. channelContent() hashes these same bytes, so a file built with other
     * V2 data fails isChannelValid.
     */
    private final byte[] signers = "signer-data-of-the-v2-scheme".getBytes();

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] pair(byte[] id, byte[] content) {
        // The length field is 8 + content length, counting the id, the int length and the content.
        // The buffer size assumes a four-byte id. For 28 content bytes the pair is 44 bytes and
        // its length field is 36.
        return le(16 + content.length).putLong(8 + content.length).put(id).putInt(content.length).put(content).array();
    }

    private byte[] channelContent(String name, byte[] begin) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each character of the name's MD5 hex string is written shifted down by 96. tampered[0]++
        // in a test alters this prefix.
        for (byte b : Md5Util.md5(name).getBytes()) {
            out.write(b - 96);
        }
        Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
        des.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("YOUR_KEY".getBytes())));
        out.write(MD5_MAGIC);
        out.write(begin);
        out.write(des.doFinal(name.getBytes()));
        out.write(END_MAGIC);
        // The buffer is sized by name.length(), which equals the byte count only for single-byte
        // characters such as "np_store".
        byte[] verified = ByteBuffer.allocate(name.length() + signers.length).put(name.getBytes()).put(signers).array();
        out.write(java.security.MessageDigest.getInstance("MD5").digest(verified));
        return out.toByteArray();
    }

    /** filler, [size][pairs][size]["APK Sig Block 42"], a central directory, the EOCD. */
    private String apk(byte[]... pairs) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[100]);
        if (pairs.length > 0) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] p : pairs) {
                all.write(p);
            }
            // The block size leaves out the leading size field. It counts the pairs plus the
            // trailing size (8) and the 16-byte magic.
            long size = all.size() + 24;
            out.write(le(8).putLong(size).array());
            out.write(all.toByteArray());
            out.write(le(8).putLong(size).array());
            out.write(APK_SIGNING_BLOCK_MAGIC);
        }
        // With no pairs the central directory starts at 100. With pairs it starts at 100 + 8 +
        // pairs + 24.
        int centralDirectory = out.size();
        out.write(new byte[30]);
        // EOCD layout: the magic at offset 0, the central-directory size 30 at 12 and its offset
        // at 16. Every other field stays zero.
        out.write(le(22).putInt(EOCD_MAGIC).putInt(12, 30).putInt(16, centralDirectory).array());
        File file = dir.newFile();
        Files.write(file.toPath(), out.toByteArray());
        return file.getPath();
    }

    @Test
    public void readsAndVerifiesTheChannel() throws Exception {
        String path = apk(pair(V2_SIGNING_MAGIC, signers), pair(CHANNEL_SIGNING_MAGIC, channelContent("np_store", BEGIN_MAGIC)));
        // The reader prefixes "qch_" to the decrypted name.
        assertEquals("qch_np_store", ChannelReader.getChannel(path));
        assertTrue(ChannelReader.hasChannelBlock(path));
        assertTrue(ChannelReader.isChannelValid(path));
        assertFalse(ChannelReader.verifyChannel(path, "other"));
    }

    @Test
    public void tamperedOrMissingChannels() throws Exception {
        byte[] tampered = channelContent("np_store", BEGIN_MAGIC);
        tampered[0]++;
        String path = apk(pair(V2_SIGNING_MAGIC, signers), pair(CHANNEL_SIGNING_MAGIC, tampered));
        // A changed hash prefix makes getChannel fall back to "default" instead of throwing.
        assertEquals("default", ChannelReader.getChannel(path));

        String resigned = apk(pair(V2_SIGNING_MAGIC, "other-signer".getBytes()), pair(CHANNEL_SIGNING_MAGIC, channelContent("np_store", BEGIN_MAGIC)));
        assertFalse(ChannelReader.isChannelValid(resigned));

        String noBegin = apk(pair(V2_SIGNING_MAGIC, signers), pair(CHANNEL_SIGNING_MAGIC, channelContent("np_store", "XXXXXXXX".getBytes())));
        assertEquals("default", ChannelReader.getChannel(noBegin));
        // extractEncryptedChannel, reached by reflection, returns null for content that lacks the
        // begin marker.
        assertEquals(null, ReflectionHelpers.callStaticMethod(ChannelReader.class, "extractEncryptedChannel",
                ReflectionHelpers.ClassParameter.from(byte[].class, channelContent("np_store", "XXXXXXXX".getBytes()))));

        String v2Only = apk(pair(V2_SIGNING_MAGIC, new byte[16]));
        assertEquals("default", ChannelReader.getChannel(v2Only));
        assertFalse(ChannelReader.hasChannelBlock(v2Only));

        // A file with no signing block also reads as "default". Only an unreadable path such as ""
        // gives "err".
        assertEquals("default", ChannelReader.getChannel(apk()));
        assertEquals("err", ChannelReader.getChannel(""));
    }
}
