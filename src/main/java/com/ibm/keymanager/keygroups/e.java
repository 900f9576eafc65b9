package com.ibm.keymanager.keygroups;

import java.io.IOException;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

/**
 * Opens the stream of a URL.
 */
class e implements PrivilegedExceptionAction
{
  private final URL url;

  e(URL url)
  {
    this.url = url;
  }

  public Object run() throws IOException
  {
    return url.openStream();
  }
}
