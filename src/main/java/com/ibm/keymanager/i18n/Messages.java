package com.ibm.keymanager.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages from the resource bundle of a name; the key itself where there is none.
 */
public class Messages
{
  private final ResourceBundle bundle;

  private Messages(ResourceBundle bundle)
  {
    this.bundle = bundle;
  }

  /**
   * Returns the messages of the named bundle.
   */
  public static Messages getMessages(String name)
  {
    try
    {
      return new Messages(ResourceBundle.getBundle(name));
    }
    catch (RuntimeException e)
    {
      return new Messages(null);
    }
  }

  /**
   * Returns the message for the key.
   */
  public String getString(String key)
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
}
