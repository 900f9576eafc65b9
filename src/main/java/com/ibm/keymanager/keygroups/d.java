package com.ibm.keymanager.keygroups;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;

/**
 * Returns the canonical path of a file.
 */
class d implements PrivilegedExceptionAction
{
  private final File file;

  d(File file)
  {
    this.file = file;
  }

  public Object run() throws IOException
  {
    return file.getCanonicalPath();
  }
}
