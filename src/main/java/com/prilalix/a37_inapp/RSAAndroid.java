package com.prilalix.a37_inapp;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with the game server's public key: requests are encrypted with it, and answers, which the
 * server encrypts with its private key, are decrypted with it. Data longer than one RSA block is
 * handled block by block.
 */
public class RSAAndroid {
	private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDNfjryRkjDo8mwltR7Bki1FdGLrRwV90gkt5UyW/VMk3GxQfczTMdqEmrmXSr8TigTtoIXTky9Ef1n7HcGpS5vqCIDoP49rjJzQfo3urnyylIyg7FsILGBY9iPi7AXHHjj7Ks3OUEi/NQ0+h+G1/E3rk2bdadOj7M7Jy13jEPqnwIDAQAB";
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	/**
	 * Must equal the key's modulus length in bytes; 128 bytes is a 1024-bit key.
	 */
	private static final int KEY_BYTES = 128;

	private static PublicKey publicKey() throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64Utils.decode(PUBLIC_KEY)));
	}

	public static byte[] encryptData(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, publicKey());
		// PKCS#1 v1.5 padding takes 11 bytes per block, so 117 data bytes fit in each. For
		// example, 300 bytes go in 3 blocks and come out as 384 bytes.
		return blocks(cipher, data, KEY_BYTES - 11);
	}

	public static byte[] decryptData(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, publicKey());
		// Each ciphertext block is a full 128 bytes, so the input length must be a multiple of
		// 128.
		return blocks(cipher, data, KEY_BYTES);
	}

	static byte[] blocks(Cipher cipher, byte[] data, int size) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Empty data gives an empty result, because the loop never runs.
		for (int i = 0; i < data.length; i += size) {
			out.write(cipher.doFinal(data, i, Math.min(size, data.length - i)));
		}
		return out.toByteArray();
	}
}
