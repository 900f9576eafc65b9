package com.ibm.keymanager.admin;

import java.util.Vector;

/**
 * Holds the one shared vector of validated symmetric key aliases.
 */
public class ValidatedAliases
{
  private static final Vector aliases = new Vector();

  public static Vector get()
  {
    return aliases;
  }
}
