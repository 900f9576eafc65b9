// Stand-in (stubs/): replaces the outside library's BASE64 decoder; hands on to java.util.Base64.
package com.ibm.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder
{
  public byte[] decodeBuffer(String text) throws IOException
  {
    try
    {
      return Base64.getMimeDecoder().decode(text);
    }
    catch (IllegalArgumentException e)
    {
      throw new IOException(e);
    }
  }
}
