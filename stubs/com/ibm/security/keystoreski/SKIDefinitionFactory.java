// Stand-in (stubs/): replaces the outside library's factory of subject key identifier
// definitions: the certificate's own extension, or the SHA-1 hash of its public key.
package com.ibm.security.keystoreski;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class SKIDefinitionFactory
{
  /** The identifier held in the certificate's subject key identifier extension. */
  public static SKIDefinition newX509ExtensionSKIDefinition()
  {
    return certificate -> {
      byte[] extension = certificate.getExtensionValue("2.5.29.14");
      // an OCTET STRING that holds the OCTET STRING of the identifier
      return extension == null ? null : content(content(extension, 0), 0);
    };
  }

  /** The SHA-1 hash of the bits of the certificate's public key. */
  public static SKIDefinition newSHA1PublicKeySKIDefinition()
  {
    return certificate -> {
      byte[] info = content(certificate.getPublicKey().getEncoded(), 0);
      // skip the algorithm identifier, then the unused-bits byte of the BIT STRING
      byte[] bits = content(info, end(info, 0));
      try
      {
        return MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(bits, 1, bits.length));
      }
      catch (NoSuchAlgorithmException e)
      {
        return null;
      }
    };
  }

  /** The content of the DER element at pos. */
  private static byte[] content(byte[] der, int pos)
  {
    int start = contentStart(der, pos);
    return Arrays.copyOfRange(der, start, start + length(der, pos));
  }

  /** The position after the DER element at pos. */
  private static int end(byte[] der, int pos)
  {
    return contentStart(der, pos) + length(der, pos);
  }

  private static int contentStart(byte[] der, int pos)
  {
    int first = der[pos + 1] & 0xff;
    return pos + 2 + (first < 0x80 ? 0 : first & 0x7f);
  }

  private static int length(byte[] der, int pos)
  {
    int first = der[pos + 1] & 0xff;
    if (first < 0x80)
    {
      return first;
    }
    int length = 0;
    for (int i = 0; i < (first & 0x7f); i++)
    {
      length = (length << 8) | (der[pos + 2 + i] & 0xff);
    }
    return length;
  }
}
