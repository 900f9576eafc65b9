/*
 * Loads the tape drive keystore once, at construction, keeps one public key from it, and encrypts
 * answer data with that key. encrypt builds a fresh Cipher on each call from the key's own
 * algorithm name, so calls share no cipher state.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.keystore.KeyStoreLoader;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

import javax.crypto.Cipher;

/**
 * The server's key protection for answers: data keys are encrypted with the
 * public key of the first certificate in the tape drive keystore.
 */
class KeyProtection
{
  private final PublicKey key;

  KeyProtection(com.ibm.keymanager.i params) throws KeyManagerException
  {
    try
    {
      KeyStore ks = KeyStoreLoader.getInstance(params.getConfig(), KMSDebug.getInstance())
          .loadKeyStore(KeyStoreLoader.TAPEDRIVE_KEYSTORE, null, false);
      PublicKey found = null;
      // Walks the aliases in enumeration order and stops at the first one whose certificate
      // exists; an alias with no certificate gives null and is passed over.
      for (Enumeration<String> aliases = ks.aliases(); found == null && aliases.hasMoreElements();)
      {
        Certificate cert = ks.getCertificate(aliases.nextElement());
        found = cert == null ? null : cert.getPublicKey();
      }
      // An empty keystore, or one with no certificates, fails here, so an instance always holds a
      // key.
      if (found == null)
      {
        throw new KeyManagerException("no certificate in the tape drive keystore");
      }
      key = found;
    }
    catch (KeyStoreException e)
    {
      throw new KeyManagerException(e);
    }
  }

  /** Encrypts the data for the drive. */
  byte[] encrypt(byte[] data) throws KeyManagerException
  {
    try
    {
      Cipher cipher = Cipher.getInstance(key.getAlgorithm());
      cipher.init(Cipher.ENCRYPT_MODE, key);
      return cipher.doFinal(data);
    }
    catch (Exception e)
    {
      throw new KeyManagerException(e);
    }
  }
}
