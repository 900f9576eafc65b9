package com.ibm.keymanager.logic;

import com.ibm.keymanager.KeyManagerException;

/**
 * A request: the device part (Device), optional tagged fields, 12 reserved bytes,
 * a block of two length bytes and its data, and the rest. The block
 * holds the 12 byte identifier of the data key asked for, or nothing.
 */
class Request
{
  private final byte[] request;
  private final Device device;

  Request(byte[] request) throws KeyManagerException
  {
    this.request = request;
    try
    {
      device = new Device(request);
    }
    catch (RuntimeException e)
    {
      throw new KeyManagerException("malformed request: " + e.getMessage());
    }
  }

  /** The device part. */
  Device getDevice()
  {
    return device;
  }

  /** The position after the device part. */
  int afterDevice()
  {
    return device.getEncoded().length;
  }

  /** The position of the 12 reserved bytes, after the optional tagged fields. */
  int reservedStart()
  {
    int pos = afterDevice();
    if (request[pos] == 0x21 && request[pos + 1] == 0x00)
      pos += 12;
    if (request[pos] == 0x21 && request[pos + 1] == (byte) 0xfe)
      pos += 4;
    if (request[pos] == 0x20 && request[pos + 1] == 0x20)
      pos += 32;
    return pos;
  }
}
