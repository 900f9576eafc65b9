package com.ibm.keymanager.drivetable;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.config.Config;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Properties;

/**
 * The drives the server knows, by serial, kept in the plain file that the
 * configuration names under FILE. Each line is serial=wwname-in-hex,deleted.
 */
public class DriveTable
{
  public static final String FILE = "drivetable.file";

  private final String fileName;
  private final Properties drives = new Properties();

  public DriveTable(Config config) throws KeyManagerException
  {
    fileName = (String) config.get(FILE);
    if (fileName == null)
    {
      throw new KeyManagerException(FILE + " is not set");
    }
    try (Reader in = new FileReader(fileName, StandardCharsets.ISO_8859_1))
    {
      drives.load(in);
    }
    catch (FileNotFoundException e)
    {
      // no drives yet
    }
    catch (IOException e)
    {
      throw new KeyManagerException(e);
    }
  }

  /**
   * Returns the drive of the serial, or null.
   */
  public synchronized DriveTableEntry fetchDriveEntry(byte[] serial, Object unused)
  {
    String value = drives.getProperty(new String(serial, StandardCharsets.ISO_8859_1));
    if (value == null)
    {
      return null;
    }
    String[] fields = value.split(",", -1);
    byte[] wwName = fields[0].isEmpty() ? null : HexFormat.of().parseHex(fields[0]);
    return new DriveTableEntry(serial, wwName, fields.length > 1 && Boolean.parseBoolean(fields[1]));
  }

  /**
   * Returns a new drive entry; saveDriveEntry keeps it.
   */
  public DriveTableEntry createDriveEntry(byte[] wwName, byte[] serial, Object unused)
  {
    return new DriveTableEntry(serial, wwName, false);
  }

  /**
   * Keeps the drive in the table and writes the table's file.
   */
  public synchronized void saveDriveEntry(DriveTableEntry entry) throws KeyManagerException
  {
    String wwName = entry.getWWName() == null ? "" : HexFormat.of().formatHex(entry.getWWName());
    drives.setProperty(new String(entry.serial, StandardCharsets.ISO_8859_1), wwName + "," + entry.deleted);
    try (Writer out = new FileWriter(fileName, StandardCharsets.ISO_8859_1))
    {
      drives.store(out, null);
    }
    catch (IOException e)
    {
      throw new KeyManagerException(e);
    }
  }
}
