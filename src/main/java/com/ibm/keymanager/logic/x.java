package com.ibm.keymanager.logic;

import com.ibm.keymanager.KeyManagerException;

/**
 * A request: the device part (z), optional tagged fields, 12 reserved bytes,
 * a block of two length bytes and its data (bb), and the rest (v). The block
 * holds the 12 byte identifier of the data key asked for, or nothing.
 */
class x
{
  private final byte[] request;
  private final z device;

  x(byte[] request) throws KeyManagerException
  {
    this.request = request;
    try
    {
      device = new z(request);
    }
    catch (RuntimeException e)
    {
      throw new KeyManagerException("malformed request: " + e.getMessage());
    }
  }

  /** The device part. */
  z b()
  {
    return device;
  }

  /** The position after the device part. */
  int e()
  {
    return device.a().length;
  }

  /** The position of the 12 reserved bytes, after the optional tagged fields. */
  int f()
  {
    int pos = e();
    if (request[pos] == 0x21 && request[pos + 1] == 0x00)
      pos += 12;
    if (request[pos] == 0x21 && request[pos + 1] == (byte) 0xfe)
      pos += 4;
    if (request[pos] == 0x20 && request[pos + 1] == 0x20)
      pos += 32;
    return pos;
  }
}
