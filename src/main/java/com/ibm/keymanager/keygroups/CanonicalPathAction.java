/*
 * Returns a file's canonical path as a PrivilegedExceptionAction, so the lookup can run with
 * privileges; an IOException from the lookup is thrown out of run.
 */
package com.ibm.keymanager.keygroups;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;

/**
 * Returns the canonical path of a file.
 */
class CanonicalPathAction implements PrivilegedExceptionAction
{
  private final File file;

  CanonicalPathAction(File file)
  {
    this.file = file;
  }

  public Object run() throws IOException
  {
    return file.getCanonicalPath();
  }
}
