package com.ibm.keymanager.logic;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The device part of a request: device type, device name and serial, each
 * as one length byte followed by that many bytes.
 */
class z
{
  private final byte[] encoded;
  private final String type;
  private final byte[] name;
  private final byte[] serial;

  /** Reads the device part at the start of the request. */
  z(byte[] request)
  {
    int pos = 0;
    byte[] typeBytes = Arrays.copyOfRange(request, pos + 1, pos + 1 + (request[pos] & 0xff));
    pos += 1 + typeBytes.length;
    name = Arrays.copyOfRange(request, pos + 1, pos + 1 + (request[pos] & 0xff));
    pos += 1 + name.length;
    serial = Arrays.copyOfRange(request, pos + 1, pos + 1 + (request[pos] & 0xff));
    pos += 1 + serial.length;
    if (pos > request.length)
    {
      throw new ArrayIndexOutOfBoundsException("request shorter than its device part");
    }
    type = new String(typeBytes, StandardCharsets.US_ASCII);
    encoded = Arrays.copyOf(request, pos);
  }

  /** The device part as it stands in the request. */
  byte[] a()
  {
    return encoded;
  }

  /** The device name. */
  byte[] c()
  {
    return name;
  }

  /** The device serial. */
  byte[] d()
  {
    return serial;
  }

  /** The device type. */
  String g()
  {
    return type;
  }
}
