package com.ibm.keymanager.audit;

/**
 * A keystore audit event: source, action, keystore, type, outcome and detail.
 */
public class KeystoreEvent
{
  private final String line;
  private String detail = "";

  public KeystoreEvent(Object source, String action, String keystore, String type, boolean success)
  {
    line = source.getClass().getName() + " " + action + " keystore=" + keystore
        + " type=" + type + " outcome=" + (success ? "success" : "failure");
  }

  /**
   * Sets the detail of the event.
   */
  public void setDetail(String detail)
  {
    this.detail = " detail=" + detail;
  }

  public String toString()
  {
    return line + detail;
  }
}
