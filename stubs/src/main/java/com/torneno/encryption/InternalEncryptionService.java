// Stand-in for the platform's internal encryption service: AES-GCM with the key given in the system
// property ae.internalEncryptionKey (Base64, 16, 24 or 32 bytes); without it, a random key made when
// the service starts. A value is encrypted to Base64 text of a random IV and the ciphertext.
package com.torneno.encryption;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternalEncryptionService {
  private static final Logger LOG = LoggerFactory.getLogger(InternalEncryptionService.class);
  private static final String CIPHER = "AES/GCM/NoPadding";
  private static final int IV_BYTES = 12;
  private static final int TAG_BITS = 128;

  private final SecureRandom random = new SecureRandom();
  private final SecretKey key;

  public InternalEncryptionService() {
    String setting = System.getProperty("ae.internalEncryptionKey");
    if (setting != null) {
      key = new SecretKeySpec(Base64.getDecoder().decode(setting), "AES");
    } else {
      LOG.info("ae.internalEncryptionKey is not set: values are encrypted with a key made for this run");
      try {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256, random);
        key = generator.generateKey();
      } catch (GeneralSecurityException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public String encryptToString(String plainText) {
    byte[] iv = new byte[IV_BYTES];
    random.nextBytes(iv);
    try {
      Cipher cipher = Cipher.getInstance(CIPHER);
      cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
      byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length)
          .put(iv).put(encrypted).array());
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Cannot encrypt", e);
    }
  }

  /** The plain text of a value encrypted with this key; a value it cannot decrypt is an error. */
  public String decryptFromString(String encryptedText) {
    byte[] bytes = Base64.getDecoder().decode(encryptedText);
    if (bytes.length <= IV_BYTES) {
      throw new IllegalArgumentException("Not an encrypted value");
    }
    try {
      Cipher cipher = Cipher.getInstance(CIPHER);
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES));
      return new String(cipher.doFinal(bytes, IV_BYTES, bytes.length - IV_BYTES), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException e) {
      throw new IllegalArgumentException("Cannot decrypt the value with this key", e);
    }
  }
}
