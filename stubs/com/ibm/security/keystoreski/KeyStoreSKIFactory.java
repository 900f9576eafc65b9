// Stand-in (stubs/): replaces the outside library's factory of keystore lookups by
// subject key identifier.
package com.ibm.security.keystoreski;

import java.security.KeyStore;

public class KeyStoreSKIFactory
{
  public static KeyStoreSKI newKeyStoreSKI(KeyStore keyStore)
  {
    return new KeyStoreSKI(keyStore);
  }
}
