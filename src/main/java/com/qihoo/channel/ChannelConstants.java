package com.qihoo.channel;

/**
 * Magics of the APK signing block and of the channel data written into it.
 */
public interface ChannelConstants {
    /** ID of the channel pair in the signing block, as stored (little-endian). */
    byte[] CHANNEL_SIGNING_MAGIC = {0x71, 0x63, 0x68, 0x6e};
    /** ID of the APK Signature Scheme v2 pair, as stored (little-endian 0x7109871a). */
    byte[] V2_SIGNING_MAGIC = {0x1a, (byte) 0x87, 0x09, 0x71};
    /**
     * The 16-byte magic that ends the signing block's footer.
     */
    byte[] APK_SIGNING_BLOCK_MAGIC = "APK Sig Block 42".getBytes();
    /**
     * The end of central directory signature, "PK\5\6" read little-endian.
     */
    int EOCD_MAGIC = 0x06054b50;
    /** Length of BEGIN_MAGIC and END_MAGIC, which enclose the encrypted channel name. */
    int MAGIC_LENGTH = 8;
    /**
     * Both are eight bytes, matching MAGIC_LENGTH.
     */
    byte[] BEGIN_MAGIC = "QCHBEGIN".getBytes();
    byte[] END_MAGIC = "QCH__END".getBytes();
    /** Follows the 32 bytes of the name's MD5 hex, each stored 96 less. */
    byte[] MD5_MAGIC = "QCHMD5__".getBytes();
}
