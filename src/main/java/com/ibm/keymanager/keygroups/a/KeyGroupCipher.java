package com.ibm.keymanager.keygroups.a;

import com.ibm.keymanager.KeyManagerException;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts (mode 1) or decrypts (mode 2) key group data with an AES key
 * made from the given key bytes.
 */
public class KeyGroupCipher
{
  public static byte[] crypt(byte[] data, byte[] key, int mode) throws KeyManagerException
  {
    try
    {
      byte[] aesKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key), 16);
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
      return cipher.doFinal(data);
    }
    catch (Exception e)
    {
      throw new KeyManagerException(e);
    }
  }
}
