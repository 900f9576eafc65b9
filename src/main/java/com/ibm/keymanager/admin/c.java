package com.ibm.keymanager.admin;

import java.util.Vector;

/**
 * Holds the one shared vector of validated symmetric key aliases.
 */
public class c
{
  private static final Vector aliases = new Vector();

  public static Vector a()
  {
    return aliases;
  }
}
