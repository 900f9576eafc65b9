// Stand-in (stubs/): replaces the outside library's subject key identifier definition:
// how the identifier of a certificate's key is found.
package com.ibm.security.keystoreski;

import java.security.cert.X509Certificate;

public interface SKIDefinition
{
  /**
   * Returns the subject key identifier of the certificate, or null where it has none.
   */
  byte[] identifierOf(X509Certificate certificate);
}
