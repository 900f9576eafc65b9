package com.ibm.keymanager.keygroups;

import java.security.Key;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A key bundle found in a key group or keystore: the key and its active flag.
 */
public class KeyBundle
{
  private final Key key;
  private final boolean active;

  public KeyBundle(Provider provider, Certificate cert, Certificate[] chain, String alias, boolean hardware,
           Key key, boolean deleted, boolean active, Date created, String label, String dki)
  {
    this.key = key;
    this.active = active;
  }

  /**
   * Returns the key.
   */
  public Key getKey()
  {
    return key;
  }

  /**
   * Tells whether the key is active.
   */
  public boolean isActive()
  {
    return active;
  }
}
