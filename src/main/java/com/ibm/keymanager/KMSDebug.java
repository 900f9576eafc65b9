/*
 * Provides a process-wide singleton that filters trace calls by category against a shared list of
 * enabled names, then passes them to a java.util.logging Logger. The static initializer fills that
 * list from a property read under privilege and sets runtimeSet, so that init then leaves the list
 * alone. init reads the categories and the handler type from Config once per instance, and may
 * replace the console handler with an appending FileHandler. refresh replaces the list from
 * Config. shutdown closes the handler and clears the singleton, so the next getInstance builds a
 * new instance while the list stays as it is.
 */
package com.ibm.keymanager;

import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.util.a.TraceFormatter;
import com.ibm.misc.HexDumpEncoder;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KMSDebug
{
  static final String TYPE_CONSOLE;
  static final String TYPE_SIMPLE_FILE;
  static final String HANDLER_TYPE;
  static final String HANDLER_FILE;
  public static final String AUDIT;
  public static final String SERVER;
  public static final String DRIVETABLE;
  public static final String CONFIG;
  public static final String ADMIN;
  public static final String TRANSPORT;
  public static final String LOGIC;
  public static final String KEYSTORE;
  public static final String ALL;
  public static final String CONSOLE;
  public static final String NONE;
  static final String DEBUG;
  /**
   * Holds lowercase category names. isOn and refresh synchronize on it, and it outlives shutdown
   * because it is static.
   */
  private static List args = new ArrayList();
  /**
   * getInstance sets this lazily and shutdown resets it to null.
   */
  private static KMSDebug debug = null;
  /**
   * Instances exist only after the static initializer has filled strings, so index 16 (the last of
   * 17 entries) is already set here.
   */
  private Logger logger = Logger.getLogger(strings[16]);
  private Handler handler = new ConsoleHandler();
  /**
   * Makes init do its work once per instance; shutdown clears it.
   */
  private boolean inited = false;
  /**
   * When true, init skips reading categories from Config, but refresh still replaces them.
   */
  private static boolean runtimeSet = false;
  private static final String[] strings;
  
  static
  {
    // Each constant goes through prepare and then decode independently, so the order of these
    // assignments has no effect on the values.
    TYPE_CONSOLE = decode(prepare(""));
    ALL = decode(prepare(""));
    TRANSPORT = decode(prepare(""));
    CONFIG = decode(prepare(""));
    ADMIN = decode(prepare(""));
    HANDLER_FILE = decode(prepare(""));
    SERVER = decode(prepare(""));
    KEYSTORE = decode(prepare(""));
    DRIVETABLE = decode(prepare(""));
    LOGIC = decode(prepare(""));
    NONE = decode(prepare(""));
    HANDLER_TYPE = decode(prepare(""));
    CONSOLE = decode(prepare(""));
    TYPE_SIMPLE_FILE = decode(prepare(""));
    DEBUG = decode(prepare(""));
    AUDIT = decode(prepare(""));
    
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      decoded[i] = decode(prepare(encoded[i]));
    }
    strings = decoded;
    
    // Debug categories given at runtime take precedence over the configuration.
    String property = (String)AccessController.doPrivileged(new DebugPropertyAction());
    if (property != null)
    {
      String value = property.toLowerCase();
      // This special value prints the help text, and Help ends the JVM, so nothing is parsed.
      if (value.equals(decode(prepare(""))))
      {
        Help();
      }
      else
      {
        String delimiter = "";
        // If the first delimiter appears past the first character, the second one is used for
        // splitting instead.
        if (value.indexOf(delimiter) > 0) {
          delimiter = "";
        }
        StringTokenizer tokenizer = new StringTokenizer(value, delimiter);
        while (tokenizer.hasMoreTokens()) {
          // The value was lowercased before splitting, so every entry matches the lowercased
          // category tested in isOn.
          args.add(tokenizer.nextToken().trim());
        }
      }
      runtimeSet = true;
    }
    // CONSOLE is added to the list whether or not the property was present.
    if (!args.contains(CONSOLE)) {
      args.add(CONSOLE);
    }
  }
  
  /**
   * The handler and the logger are both set to Level.ALL, so only isOn decides what is written.
   */
  protected KMSDebug()
  {
    this.handler.setFormatter(new TraceFormatter());
    this.handler.setLevel(Level.ALL);
    this.logger.addHandler(this.handler);
    this.logger.setLevel(Level.ALL);
  }
  
  /**
   * Creates the instance on first use and after each shutdown.
   */
  public static KMSDebug getInstance()
  {
    if (debug == null) {
      debug = new KMSDebug();
    }
    return debug;
  }
  
  /**
   * config must not be null. A failed lookup of the debug or handler-type key counts as unset, but
   * a failed lookup of the handler-file key is rethrown.
   */
  public void init(Config config)
    throws KeyManagerException
  {
    if ((!this.inited) && (this.logger != null))
    {
      this.inited = true;
      if (!runtimeSet)
      {
        String debugValue = null;
        try
        {
          debugValue = (String)config.get(DEBUG);
        }
        catch (KeyManagerException e) {}
        if (debugValue == null)
        {
          // This goes through the static singleton under ALL, so it is written only if the static
          // initializer already enabled ALL.
          debug.trace(ALL, getClass().getName(), strings[15], strings[14]);
          // CONSOLE may now appear twice; isOn only tests membership, so duplicates change
          // nothing.
          args.add(CONSOLE);
        }
        else
        {
          String value = debugValue.toLowerCase();
          String delimiter = "";
          if (value.indexOf(delimiter) > 0) {
            delimiter = "";
          }
          StringTokenizer tokenizer = new StringTokenizer(value, delimiter);
          while (tokenizer.hasMoreTokens()) {
            args.add(tokenizer.nextToken().trim());
          }
          if (!args.contains(CONSOLE)) {
            args.add(CONSOLE);
          }
        }
      }
      String handlerType = null;
      try
      {
        handlerType = (String)config.get(HANDLER_TYPE);
      }
      catch (KeyManagerException e) {}
      if (handlerType != null) {
        if (handlerType.equalsIgnoreCase(TYPE_SIMPLE_FILE))
        {
          // With a simple file handler, the console handler is detached, so output goes only to
          // the file.
          this.logger.removeHandler(this.handler);
          String fileName;
          try
          {
            fileName = (String)config.get(HANDLER_FILE);
          }
          catch (KeyManagerException e)
          {
            throw e;
          }
          if (fileName == null) {
            throw new KeyManagerException(strings[13]);
          }
          try
          {
            File file = new File(fileName);
            // Parent directories are created first so that FileHandler can open a path in a
            // directory that does not exist yet; if the open still fails, its IOException is
            // wrapped below.
            if (!file.exists())
            {
              File parent = file.getParentFile();
              if ((parent != null) && (!parent.exists())) {
                parent.mkdirs();
              }
            }
            // The append flag true keeps earlier content of the file.
            this.handler = new FileHandler(fileName, true);
          }
          catch (IOException e)
          {
            throw ((KeyManagerException)new KeyManagerException().initCause(e));
          }
          this.handler.setLevel(Level.ALL);
          this.handler.setFormatter(new TraceFormatter());
          this.logger.addHandler(this.handler);
        }
        else if (!handlerType.equalsIgnoreCase(CONSOLE))
        {
          throw new KeyManagerException(strings[12]);
        }
      }
    }
  }
  
  /**
   * category must not be null; it is lowercased, so callers may pass any case. Example: with the
   * list [keystore, console], isOn("KEYSTORE") is true and isOn("admin") is false unless ALL is
   * present. The name NONE is never on.
   */
  public boolean isOn(String category)
  {
    String lowerCategory = category.toLowerCase();
    synchronized (args)
    {
      if (args == null) {
        return false;
      }
      if (lowerCategory.equals(NONE)) {
        return false;
      }
      if (args.contains(lowerCategory)) {
        return true;
      }
      if (args.contains(ALL)) {
        return true;
      }
      if (args.equals(CONSOLE)) {
        return true;
      }
      if (args.contains(NONE)) {
        return false;
      }
      return false;
    }
  }
  
  /**
   * Every trace, entry and exit overload checks isOn first; after shutdown nulls the logger, these
   * calls do nothing.
   */
  public void trace(String category, String sourceClass, String sourceMethod, String message)
  {
    if ((isOn(category)) && (this.logger != null)) {
      this.logger.logp(Level.ALL, sourceClass, sourceMethod, message);
    }
  }
  
  public void trace(String category, String sourceClass, String sourceMethod, String message, Object[] params)
  {
    if ((isOn(category)) && (this.logger != null)) {
      this.logger.logp(Level.ALL, sourceClass, sourceMethod, message, params);
    }
  }
  
  public void trace(String category, String sourceClass, String sourceMethod, byte[] data)
  {
    if ((isOn(category)) && (this.logger != null))
    {
      // The hex dump is built only when the category is enabled, so disabled calls cost only the
      // isOn check.
      HexDumpEncoder encoder = new HexDumpEncoder();
      String dump = encoder.encode(data);
      this.logger.logp(Level.ALL, sourceClass, sourceMethod, dump);
    }
  }
  
  public void trace(String category, String sourceClass, String sourceMethod, Throwable thrown)
  {
    if ((isOn(category)) && (this.logger != null)) {
      // An empty message carries the throwable, so its stack trace is formatted by the handler's
      // formatter.
      this.logger.logp(Level.ALL, sourceClass, sourceMethod, "", thrown);
    }
  }
  
  public void trace(String category, String sourceClass, String sourceMethod, String message, Throwable thrown)
  {
    if ((isOn(category)) && (this.logger != null)) {
      this.logger.logp(Level.ALL, sourceClass, sourceMethod, message, thrown);
    }
  }
  
  public void entry(String category, String sourceClass, String sourceMethod)
  {
    if ((isOn(category)) && (this.logger != null)) {
      // Logger.entering logs at FINER, which still passes because the logger and the handler are
      // at Level.ALL.
      this.logger.entering(sourceClass, sourceMethod);
    }
  }
  
  public void entry(String category, String sourceClass, String sourceMethod, Object[] params)
  {
    if ((isOn(category)) && (this.logger != null)) {
      this.logger.entering(sourceClass, sourceMethod, params);
    }
  }
  
  public void exit(String category, String sourceClass, String sourceMethod)
  {
    if ((isOn(category)) && (this.logger != null)) {
      this.logger.exiting(sourceClass, sourceMethod);
    }
  }
  
  public void exit(String category, String sourceClass, String sourceMethod, byte result)
  {
    if ((isOn(category)) && (this.logger != null)) {
      // Primitive results are boxed because Logger.exiting takes an Object.
      this.logger.exiting(sourceClass, sourceMethod, new Byte(result));
    }
  }
  
  public void exit(String category, String sourceClass, String sourceMethod, short result)
  {
    if ((isOn(category)) && (this.logger != null)) {
      this.logger.exiting(sourceClass, sourceMethod, new Short(result));
    }
  }
  
  public void exit(String category, String sourceClass, String sourceMethod, int result)
  {
    if ((isOn(category)) && (this.logger != null)) {
      this.logger.exiting(sourceClass, sourceMethod, new Integer(result));
    }
  }
  
  public void exit(String category, String sourceClass, String sourceMethod, long result)
  {
    if ((isOn(category)) && (this.logger != null)) {
      this.logger.exiting(sourceClass, sourceMethod, new Long(result));
    }
  }
  
  public void exit(String category, String sourceClass, String sourceMethod, boolean result)
  {
    if ((isOn(category)) && (this.logger != null)) {
      this.logger.exiting(sourceClass, sourceMethod, new Boolean(result));
    }
  }
  
  public void exit(String category, String sourceClass, String sourceMethod, Object result)
  {
    if ((isOn(category)) && (this.logger != null)) {
      this.logger.exiting(sourceClass, sourceMethod, result);
    }
  }
  
  /**
   * Prints a blank line and then ten table entries to System.err, and exits with status 0. Because
   * the static initializer calls this, a matching property value ends the process while the class
   * loads.
   */
  public static void Help()
  {
    System.err.println();
    System.err.println(strings[4]);
    System.err.println(strings[1]);
    System.err.println(strings[8]);
    System.err.println(strings[5]);
    System.err.println(strings[2]);
    System.err.println(strings[9]);
    System.err.println(strings[6]);
    System.err.println(strings[3]);
    System.err.println(strings[0]);
    System.err.println(strings[7]);
    System.exit(0);
  }
  
  /**
   * Unlike init, this ignores runtimeSet and the inited flag. When the debug value is missing or
   * its lookup fails, the failure is traced under SERVER and the current list is kept unchanged.
   */
  public void refresh(Config config)
  {
    String debugValue = null;
    try
    {
      debugValue = (String)config.get(DEBUG);
    }
    catch (KeyManagerException e)
    {
      debug.trace(SERVER, getClass().getName(), strings[11], e);
    }
    if (debugValue == null)
    {
      debug.trace(ALL, getClass().getName(), strings[11], strings[10]);
    }
    else
    {
      String value = debugValue.toLowerCase();
      String delimiter = "";
      if (value.indexOf(delimiter) > 0) {
        delimiter = "";
      }
      StringTokenizer tokenizer = new StringTokenizer(value, delimiter);
      synchronized (args)
      {
        // Clearing and refilling inside the lock means isOn never sees a partly built list.
        args.clear();
        while (tokenizer.hasMoreTokens()) {
          args.add(tokenizer.nextToken().trim());
        }
        if (!args.contains(CONSOLE)) {
          args.add(CONSOLE);
        }
      }
    }
  }
  
  /**
   * The handler is flushed before it is closed so that buffered records are written. A
   * SecurityException from close is ignored, and the handler is still detached.
   */
  public void shutdown()
    throws KeyManagerException
  {
    this.handler.flush();
    try
    {
      this.handler.close();
    }
    catch (SecurityException e) {}
    this.logger.removeHandler(this.handler);
    this.logger = null;
    this.handler = null;
    this.inited = false;
    debug = null;
  }
  
  // Single-character strings carry an extra mask on their only character.
  private static char[] prepare(String s)
  {
    // Strings of any other length pass to decode unchanged.
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] = (char)(chars[0] ^ 0x73);
    }
    return chars;
  }
  
  /**
   * XORs each character in place with the keys 30, 1, 63, 85, 115, picked by index % 5; for
   * example index 6 gives 6 % 5 = 1, so key 1. The result is interned.
   */
  private static String decode(char[] chars)
  {
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
      case 0: 
        key = 30;
        break;
      case 1: 
        key = 1;
        break;
      case 2: 
        key = 63;
        break;
      case 3: 
        key = 85;
        break;
      default: 
        key = 115;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
