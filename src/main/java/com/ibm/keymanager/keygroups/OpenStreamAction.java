/*
 * Opens an input stream on the given URL as a PrivilegedExceptionAction; the stream is returned
 * open for the caller to close, and open failures come out as IOException.
 */
package com.ibm.keymanager.keygroups;

import java.io.IOException;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

/**
 * Opens the stream of a URL.
 */
class OpenStreamAction implements PrivilegedExceptionAction
{
  private final URL url;

  OpenStreamAction(URL url)
  {
    this.url = url;
  }

  public Object run() throws IOException
  {
    return url.openStream();
  }
}
