package com.ibm.keymanager.drivetable;

/**
 * A drive known to the server: its serial, its world wide name and whether it is deleted.
 */
public class DriveTableEntry
{
  final byte[] serial;
  private byte[] wwName;
  final boolean deleted;

  DriveTableEntry(byte[] serial, byte[] wwName, boolean deleted)
  {
    this.serial = serial;
    this.wwName = wwName;
    this.deleted = deleted;
  }

  public boolean isDeleted()
  {
    return deleted;
  }

  public byte[] getWWName()
  {
    return wwName;
  }

  public void setWWName(byte[] wwName)
  {
    this.wwName = wwName;
  }
}
