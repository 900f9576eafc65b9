// Stand-in (stubs/): replaces the outside library's component tracer. A component is
// switched on by naming it in the system property misc.debug (comma separated);
// its entries and exits go to standard error.
package com.ibm.misc;

import java.util.Arrays;

public class Debug
{
  private final String component;

  private Debug(String component)
  {
    this.component = component;
  }

  /**
   * Returns the tracer of the component, or null unless the component is switched on.
   */
  public static Debug getInstance(String component)
  {
    String on = System.getProperty("misc.debug");
    if (on == null || !Arrays.asList(on.split(",")).contains(component))
    {
      return null;
    }
    return new Debug(component);
  }

  public void entry(long type, String className, String method, Object... params)
  {
    System.err.println(component + " " + className + "." + method + " entry " + Arrays.deepToString(params));
  }

  public void exit(long type, String className, String method, Object... result)
  {
    System.err.println(component + " " + className + "." + method + " exit " + Arrays.deepToString(result));
  }
}
