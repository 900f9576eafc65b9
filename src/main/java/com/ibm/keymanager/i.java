package com.ibm.keymanager;

import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.config.ConfigImpl;
import com.ibm.keymanager.datacollection.EKMSymmetricKeyManager;
import com.ibm.keymanager.drivetable.DriveTable;
import com.ibm.keymanager.keygroups.KeyGroupManager;
import com.ibm.keymanager.logic.Logic;
import com.ibm.keymanager.logic.Oem;
import com.ibm.keymanager.transport.Transport;

import java.net.ServerSocket;
import java.util.Arrays;

/**
 * The server: its configuration, drive table and key groups, and the start
 * that serves the drives that connect to its port.
 */
public class i
{
  public static final String PORT = "server.port";
  public static final String DRIVE_TYPES = "drive.types";

  /** The key groups of the server. */
  public static KeyGroupManager keyGroups;

  private static Config config;
  private final DriveTable drives;

  public i(Config config, DriveTable drives)
  {
    i.config = config;
    this.drives = drives;
  }

  /** The configuration. */
  public Config getConfig()
  {
    return config;
  }

  /** The drive table. */
  public DriveTable getDriveTable()
  {
    return drives;
  }

  /** What the server serves, and the kind of build it is. */
  public static class Policy
  {
    /** Tells whether the device type is served: all are, unless drive.types lists them. */
    public static boolean servesType(String type, Object unused) throws KeyManagerException
    {
      String types = (String) config.get(DRIVE_TYPES);
      return types == null || Arrays.asList(types.split("\\s*,\\s*")).contains(type);
    }

    /** Tells whether this is the plain build, which names no OEM. */
    public static boolean isPlainBuild()
    {
      return Oem.name == null;
    }

    /** Tells whether this is an OEM build. */
    public static boolean isOemBuild()
    {
      return Oem.name != null;
    }
  }

  /**
   * Starts the server with the configuration file named by the argument.
   */
  public static void main(String[] args) throws Exception
  {
    ConfigImpl config = new ConfigImpl();
    config.init(args[0]);
    KMSDebug.getInstance().init(config);
    i params = new i(config, new DriveTable(config));
    keyGroups = new KeyGroupManager();
    try
    {
      keyGroups.init(config, Audit.getInstance());
    }
    catch (Exception ex)
    {
      System.out.println("Key groups not loaded: " + ex);
    }
    try
    {
      EKMSymmetricKeyManager.getInstance(config, KMSDebug.getInstance()).PrimeAndValidateDKIaliases();
    }
    catch (Throwable ex)
    {
      System.out.println("Symmetric key aliases not validated: " + ex);
    }
    ServerSocket server = new ServerSocket(Integer.parseInt((String) config.get(PORT)));
    System.out.println("Serving drives on port " + server.getLocalPort());
    while (true)
    {
      new Logic(new Transport(server.accept()), params).start();
    }
  }
}
