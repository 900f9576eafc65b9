// Stand-in (stubs/): replaces the outside library's BASE64 encoder; hands on to java.util.Base64.
package com.ibm.misc;

import java.util.Base64;

public class BASE64Encoder
{
  public String encode(byte[] data)
  {
    return Base64.getEncoder().encodeToString(data);
  }
}
