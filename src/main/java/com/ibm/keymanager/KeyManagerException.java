package com.ibm.keymanager;

/**
 * The checked exception of the key manager.
 */
public class KeyManagerException extends Exception
{
  public KeyManagerException()
  {
  }

  public KeyManagerException(String message)
  {
    super(message);
  }

  public KeyManagerException(Throwable cause)
  {
    super(cause);
  }

  /**
   * @param kind the kind of failure
   * @param code the failure code
   * @param message the message
   */
  public KeyManagerException(int kind, int code, String message)
  {
    super(message + " (" + kind + "," + code + ")");
  }
}
