/*
 * Decrypts message payloads; every failure path returns null rather than throwing, so callers
 * check for null.
 */
package com.neusoft.saca.cloudpush.sdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密消息的解密。密文为 Base64(12字节IV + AES/GCM 密文)，密钥由密码与盐经 PBKDF2WithHmacSHA1 (1000次, 128位) 生成
 */
public class EncryptUtil {

	private static final int IV_LENGTH = 12;

	/**
	 * 解密，数据为空、密钥不对或数据损坏时返回null
	 */
	public static String decryptData(String data, String password, String salt) {
		if (StringUtil.isEmpty(data) || StringUtil.isEmpty(password) || StringUtil.isEmpty(salt)) {
			return null;
		}
		try {
			byte[] raw = Base64.decode(data, Base64.NO_WRAP);
			// At least one byte must follow the IV; input shorter than the IV plus the 16-byte GCM
			// tag still fails later in doFinal and also returns null.
			if (raw.length <= IV_LENGTH) {
				return null;
			}
			// A 128-bit length gives a 16-byte key, so the cipher runs as AES-128.
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 1000, 128))
					.getEncoded();
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
					new GCMParameterSpec(128, Arrays.copyOfRange(raw, 0, IV_LENGTH)));
			// Example: 40 decoded bytes give a 12-byte IV and 28 bytes of ciphertext with tag,
			// which decrypt to 12 bytes of text if the tag checks out.
			return new String(cipher.doFinal(raw, IV_LENGTH, raw.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}
}
