package com.ibm.keymanager.audit;

/**
 * A runtime audit event: source, action, text, outcome and detail.
 */
public class m
{
  private final String line;
  private String detail = "";

  public m(Object source, String action, String text, boolean success)
  {
    line = source.getClass().getName() + " " + action + " " + text
        + " outcome=" + (success ? "success" : "failure");
  }

  /**
   * Sets the detail of the event.
   */
  public void a(String detail)
  {
    this.detail = " detail=" + detail;
  }

  public String toString()
  {
    return line + detail;
  }
}
