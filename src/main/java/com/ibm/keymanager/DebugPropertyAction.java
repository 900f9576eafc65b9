package com.ibm.keymanager;

import java.security.PrivilegedAction;

/**
 * Reads the system property that names the debug categories at run time.
 */
class DebugPropertyAction implements PrivilegedAction
{
  static final String PROPERTY = "keymanager.debug";

  public Object run()
  {
    return System.getProperty(PROPERTY);
  }
}
