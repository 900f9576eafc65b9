// Stand-in (stubs/): replaces the outside library's keystore lookup by subject key
// identifier (given in hex) over the keystore's X.509 certificates.
package com.ibm.security.keystoreski;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HexFormat;

public class KeyStoreSKI
{
  private final KeyStore keyStore;

  KeyStoreSKI(KeyStore keyStore)
  {
    this.keyStore = keyStore;
  }

  /**
   * Returns the alias whose certificate has the identifier, or null.
   */
  public String getAlias(String ski, SKIDefinition definition) throws KeyStoreException
  {
    if (ski == null)
    {
      return null;
    }
    for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();)
    {
      String alias = aliases.nextElement();
      Certificate certificate = keyStore.getCertificate(alias);
      if (certificate instanceof X509Certificate)
      {
        byte[] id = definition.identifierOf((X509Certificate) certificate);
        if (id != null && HexFormat.of().formatHex(id).equalsIgnoreCase(ski))
        {
          return alias;
        }
      }
    }
    return null;
  }

  /**
   * Returns the private key whose certificate has the identifier, or null.
   */
  public PrivateKey getPrivateKey(String ski, SKIDefinition definition, char[] password)
      throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
  {
    String alias = getAlias(ski, definition);
    Key key = alias == null ? null : keyStore.getKey(alias, password);
    return key instanceof PrivateKey ? (PrivateKey) key : null;
  }
}
