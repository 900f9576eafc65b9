/*
 * Checks that KMSDebug trace calls reach java.util.logging. A handler on the root logger collects
 * each published message. The test expects the fourth argument of each traced call, with the NONE
 * category dropped and category names matched whatever their case.
 */
package com.ibm.keymanager;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class KMSDebugTest
{
  @Test
  public void tracesNamedCategoriesButNotTheNoneCategory()
  {
    List<String> traced = new ArrayList<>();
    KMSDebug debug = KMSDebug.getInstance();
    Handler handler = new Handler()
    {
      public void publish(LogRecord record)
      {
        traced.add(record.getMessage());
      }

      public void flush()
      {
      }

      public void close()
      {
      }
    };
    Logger.getLogger("").addHandler(handler);
    debug.trace("transport", "C", "m", "on");
    debug.trace(KMSDebug.NONE, "C", "m", "off");
    debug.trace("TRANSPORT", "C", "m", "case");
    Logger.getLogger("").removeHandler(handler);
    assertEquals(List.of("on", "case"), traced);
  }
}
