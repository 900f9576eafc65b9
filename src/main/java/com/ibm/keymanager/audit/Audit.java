package com.ibm.keymanager.audit;

import com.ibm.keymanager.KeyManagerException;

import com.ibm.keymanager.util.a.TraceFormatter;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes audit events, one line each, through a java.util.logging logger
 * of its own to the console.
 */
public class Audit
{
  static final String LOGGER = "com.ibm.keymanager.audit";

  private static Audit instance;

  private final Logger logger = Logger.getLogger(LOGGER);

  private Audit()
  {
    Handler handler = new ConsoleHandler();
    handler.setFormatter(new TraceFormatter());
    logger.addHandler(handler);
    logger.setUseParentHandlers(false);
  }

  public static synchronized Audit getInstance()
  {
    if (instance == null)
    {
      instance = new Audit();
    }
    return instance;
  }

  /**
   * Tells whether events of the type and outcome are recorded.
   */
  public boolean isOn(String type, String outcome) throws KeyManagerException
  {
    return logger.isLoggable(Level.INFO);
  }

  /**
   * Records a keystore event or a runtime event.
   */
  public void record(Object event)
  {
    logger.info(event.toString());
  }
}
