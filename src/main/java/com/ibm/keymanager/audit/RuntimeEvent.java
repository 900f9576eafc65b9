package com.ibm.keymanager.audit;

/**
 * A runtime audit event: source, action, text, outcome and detail.
 */
public class RuntimeEvent
{
  private final String line;
  private String detail = "";

  public RuntimeEvent(Object source, String action, String text, boolean success)
  {
    line = source.getClass().getName() + " " + action + " " + text
        + " outcome=" + (success ? "success" : "failure");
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
