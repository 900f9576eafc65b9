/*
 * Reports, as a Boolean from a PrivilegedAction, whether the given file exists, so the check can
 * run with privileges.
 */
package com.ibm.keymanager.keygroups;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Tells whether a file exists.
 */
class FileExistsAction implements PrivilegedAction
{
  private final File file;

  FileExistsAction(File file)
  {
    this.file = file;
  }

  public Object run()
  {
    return Boolean.valueOf(file.exists());
  }
}
