package com.ibm.keymanager.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages from the resource bundle of a name; the key itself where there is none.
 */
public class d
{
  private final ResourceBundle bundle;

  private d(ResourceBundle bundle)
  {
    this.bundle = bundle;
  }

  /**
   * Returns the messages of the named bundle.
   */
  public static d b(String name)
  {
    try
    {
      return new d(ResourceBundle.getBundle(name));
    }
    catch (RuntimeException e)
    {
      return new d(null);
    }
  }

  /**
   * Returns the message for the key.
   */
  public String a(String key)
  {
    try
    {
      return bundle == null ? key : bundle.getString(key);
    }
    catch (MissingResourceException e)
    {
      return key;
    }
  }

  /**
   * Returns the message for the key, as a(String) does.
   */
  public String c(String key)
  {
    return a(key);
  }
}
