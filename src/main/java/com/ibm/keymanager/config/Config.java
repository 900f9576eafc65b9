package com.ibm.keymanager.config;

import com.ibm.keymanager.KeyManagerException;

/**
 * The configuration of the key manager: values looked up by keyword.
 */
public abstract class Config
{
  /**
   * Returns the value for the keyword, or null.
   */
  public abstract Object get(String keyword) throws KeyManagerException;
}
