package com.ibm.keymanager.logic;

/**
 * The name that the OEM audit line shows; null where the server is not an OEM build.
 */
public class Oem
{
  public static String name = null;
}
