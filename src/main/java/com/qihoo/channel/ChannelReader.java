/*
 * Reads and checks a channel name stored in an APK's signing area. getChannel asks ApkBlockReader
 * for a channel block, falls back to the V2 block when that block's offset is 0, and decodes it
 * through decodeChannelName. It returns the name prefixed with "qch_", "default" when there is no
 * channel or a read fails, and "err" for an empty path. decodeChannelName decrypts the text
 * between two magic markers and checks its MD5 against 32 stored bytes. verifyChannel instead
 * hashes "np_" plus the channel with the V2 block content and compares the result with the channel
 * block's last 16 bytes; each public method opens its own RandomAccessFile and closes it in
 * finally.
 */
package com.qihoo.channel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 360渠道号读取
 * 支持V2签名版本
 * 入参类型：文件路径（String）
 * 返回类型：渠道名称（String）
 */
public class ChannelReader implements ChannelConstants {

    /**
     * 读取渠道号
     *
     * @param apkFilePath APK文件路径
     * @return 渠道号
     */
    public static String getChannel(String apkFilePath) {
        String result = null;
        // 文件路径校验
        if (apkFilePath == null || apkFilePath.length() <= 0) {
            DebugLog.warn("Reader", "文件路径错误：" + apkFilePath);
            result = "err";
            return result;
        }

        File apkFile = new File(apkFilePath);
        if (apkFile == null) {
            DebugLog.warn("Reader", "指定目录下APK文件找不到（不支持系统APK目录）");
            result = "err";
            return result;
        }

        // 读取渠道编码
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile(apkFile, "r");
            SigningBlockResult channelBlockResult = ApkBlockReader.readChannelBlock(reader);
            byte[] channelBinaryBytes = null;

            // An offset of 0 means no channel block was found.
            if (0 != channelBlockResult.offset) {
                channelBinaryBytes = channelBlockResult.buffer.array();
            } else {
                SigningBlockResult v2BlockResult = ApkBlockReader.readV2Block(reader);
                // Without a dedicated block, the short at byte 20 of the V2 block acts as a flag;
                // a zero flag, or no V2 block at all, means there is no channel.
                Short channelFlag = 0 == v2BlockResult.offset ? 0 : v2BlockResult.buffer.getShort(20);
                if (channelFlag == 0) {
                    result = "default";
                    return result;
                } else {
                    channelBinaryBytes = v2BlockResult.buffer.array();
                }
            }

            if (channelBinaryBytes != null) {
                result = decodeChannelName(channelBinaryBytes);
                // A decoding failure is reported as "default" and a success is prefixed with
                // "qch_".
                if ("err" != result) {
                    result = "qch_" + result;
                } else {
                    result = "default";
                }
            }
        } catch (FileNotFoundException e) {
            DebugLog.warn("Reader", "读取APK文件异常，文件找不到");
            e.printStackTrace();
            // A missing file or a read error yields "default"; only an empty or null path yields
            // "err".
            result = "default";
        } catch (IOException e) {
            e.printStackTrace();
            result = "default";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        DebugLog.info("Reader", "channel=" + result);
        return result;
    }

    public static boolean hasChannelBlock(String apkFilePath) {
        File apkFile = new File(apkFilePath);
        if (apkFile == null) {
            DebugLog.warn("Reader", "指定目录下APK文件找不到（不支持系统APK目录）");
            return false;
        } else {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(apkFile, "r");
                // Returns true only when a channel block is present; any exception falls through
                // to false.
                return 0L != ApkBlockReader.readChannelBlock(raf).offset;
            } catch (FileNotFoundException e) {
                DebugLog.warn("Reader", "读取APK文件异常，文件找不到");
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

            return false;
        }
    }

    public static boolean isChannelValid(String apkFilePath) {
        String channel = getChannel(apkFilePath);
        // The 7-character "qch_np_" prefix is removed so that verifyChannel re-adds "np_" before
        // hashing; "qch_np_abc" is checked as "abc" and hashed as "np_abc", while any other string
        // is passed through unchanged.
        if (channel.startsWith("qch_np_")){
            channel = channel.substring(7);
        }
        return verifyChannel(apkFilePath, channel);
    }

    public static boolean verifyChannel(String apkFilePath, String channel) {
        File apkFile = new File(apkFilePath);
        if (apkFile == null) {
            DebugLog.warn("Reader", "指定目录下APK文件找不到（不支持系统APK目录）");
            return false;
        } else {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(apkFile, "r");
                SigningBlockResult channelResult = ApkBlockReader.readChannelBlock(raf);
                if (0 == channelResult.offset) {
                    return false;
                } else {
                    byte[] data = channelResult.buffer.array();
                    DebugLog.info("Reader", data);
                    // No channel magic in the block data means there is nothing to verify.
                    int beginChannelSigningBlockIndex = ByteArrayUtils.indexOf(data, CHANNEL_SIGNING_MAGIC);
                    DebugLog.warn("Reader", "beginChannelSigningBlock: " + Integer.toString(beginChannelSigningBlockIndex));
                    if (beginChannelSigningBlockIndex < 0) {
                        return false;
                    } else {
                        int beginV2SigningBlockIndex = ByteArrayUtils.indexOf(data, V2_SIGNING_MAGIC);
                        DebugLog.warn("Reader", "beginV2SigningBlock: " + Integer.toString(beginV2SigningBlockIndex));
                        // V2签名块大小字段（小端）
                        byte[] v2SigningBlockSizeBytes = Arrays.copyOfRange(data, beginV2SigningBlockIndex + 4, beginV2SigningBlockIndex + 8);
                        DebugLog.info("Reader", v2SigningBlockSizeBytes);
                        //字节数组转成int（小端）
                        int apkSigningBlockSize = ByteArrayUtils.toIntLittleEndian(v2SigningBlockSizeBytes);
                        DebugLog.warn("Reader", "apkSigningBlockSize: " + Integer.toString(apkSigningBlockSize));
                        // Arrays.copyOfRange pads with zero bytes if the range runs past the end
                        // of data.
                        byte[] v2SigningBlock = Arrays.copyOfRange(data, beginV2SigningBlockIndex + 8, beginV2SigningBlockIndex + 8 + apkSigningBlockSize);
                        DebugLog.info("Reader", v2SigningBlock);

                        // The buffer is "np_" plus the channel, followed by the V2 content;
                        // channel "abc" with a size of 100 gives 106 bytes.
                        byte[] md5DataBytes = new byte[3 + channel.length() + apkSigningBlockSize];
                        System.arraycopy(("np_" + channel).getBytes("UTF-8"), 0, md5DataBytes, 0, 3 + channel.length());
                        System.arraycopy(v2SigningBlock, 0, md5DataBytes, 3 + channel.length(), apkSigningBlockSize);
                        String md5ToCheck = Md5Util.md5(md5DataBytes);
                        DebugLog.warn("Reader", "md5ToCheck: " + md5ToCheck);

                        byte[] channelSigningBlockSizeBytes = Arrays.copyOfRange(data, beginChannelSigningBlockIndex + 4, beginChannelSigningBlockIndex + 8);
                        DebugLog.info("Reader", channelSigningBlockSizeBytes);
                        //字节数组转成int（小端）
                        int channelSigningBlockSize = ByteArrayUtils.toIntLittleEndian(channelSigningBlockSizeBytes);
                        DebugLog.warn("Reader", "channelSigningBlockSize: " + Integer.toString(channelSigningBlockSize));

                        // 渠道签名块末尾16字节为校验数据
                        byte[] channelVerifyBytes = Arrays.copyOfRange(data, beginChannelSigningBlockIndex + 8 + channelSigningBlockSize - 16, beginChannelSigningBlockIndex + 8 + channelSigningBlockSize);
                        DebugLog.info("Reader", channelVerifyBytes);
                        String channelVerifyDataString = Md5Util.toHex(channelVerifyBytes);
                        DebugLog.warn("Reader", "channelVerifyDataString: " + channelVerifyDataString);
                        // The comparison ignores case, so a digest written in either case matches.
                        return channelVerifyDataString.equalsIgnoreCase(md5ToCheck);
                    }
                }
            } catch (FileNotFoundException e) {
                DebugLog.warn("Reader", "读取APK文件异常，文件找不到");
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

            // Reached only after a caught exception.
            return false;
        }
    }

    /**
     * 提取渠道号密文
     */
    private static byte[] extractEncryptedChannel(byte[] data) {
        byte[] encryptedChannel = null;

        // 渠道号密文范围
        int beginMagicIndex = ByteArrayUtils.indexOf(data, BEGIN_MAGIC);
        DebugLog.warn("Reader", "beginMagicIndex: " + beginMagicIndex);

        int endMagicIndex = ByteArrayUtils.indexOf(data, END_MAGIC);
        DebugLog.warn("Reader", "endMagicIndex: " + endMagicIndex);

        // The cipher text runs from the end of the begin marker to the start of the end marker;
        // with begin at 10, end at 30 and a MAGIC_LENGTH of 8, it is 12 bytes starting at 18.
        int encryptedChannelLength = endMagicIndex - beginMagicIndex - MAGIC_LENGTH;
        DebugLog.warn("Reader", "encryptedChannelLength: " + encryptedChannelLength);
        // A missing marker, or an end marker that does not come after the begin marker's text,
        // returns null.
        if (0 > beginMagicIndex ||
                0 > endMagicIndex ||
                0 >= encryptedChannelLength) {
            DebugLog.warn("Reader", "Magic 字符串位置错误");
            return encryptedChannel;
        }

        encryptedChannel = new byte[encryptedChannelLength];
        for (int i = 0, j = beginMagicIndex + MAGIC_LENGTH; i < encryptedChannelLength; i++, j++) {
            encryptedChannel[i] = data[j];
        }
        return encryptedChannel;
    }

    /**
     * 渠道号解密
     */
    private static String decodeChannelName(byte[] data) {
        String result = null;

        // 提取MD5数据，并校验
        int md5BeginIndex = ByteArrayUtils.indexOf(data, MD5_MAGIC);

        // At least 32 bytes must come before the MD5 marker to hold the stored digest; a marker
        // that is not found (-1) also ends here.
        if (md5BeginIndex < 32) {
            DebugLog.warn("Reader", "MD5 Magic 位置错误");
            result = "err";
            return result;
        }

        // 提取渠道号密文
        byte[] encryptedChannel = extractEncryptedChannel(data);

        // 解密渠道号
        result = ChannelCipher.decrypt(encryptedChannel, "YOUR_KEY");

        // A null or empty decryption result is treated as a failure.
        if (result == null ||
                result.length() <= 0) {
            DebugLog.warn("Reader", "渠道号解密失败");
            result = "err";
            return result;
        }

        // 校验完整性：渠道号的MD5位于MD5 Magic之前32字节
        byte[] md5DataBytes = new byte[32];
        for (int i = 0, j = md5BeginIndex - 32; i < 32; i++, j++) {
            // Each stored byte is kept 96 below its character and adding 96 restores it; a stored
            // 1 becomes 97, which is 'a'.
            byte b = (byte)(data[j] + 96);
            // 补偿ASCII才有字符串md5
            md5DataBytes[i] = b;
        }
        String md5Backtrack = new String(md5DataBytes);
        String md5ToCheck = Md5Util.md5(result);
        // If Md5Util.md5 returns null the check is skipped and the decrypted name is accepted.
        if (md5ToCheck != null &&
                !md5ToCheck.equals(md5Backtrack)) {
            DebugLog.warn("Reader", "MD5 校验失败，数据被篡改");
            result = "err";
            return result;
        }

        return result;
    }
}
