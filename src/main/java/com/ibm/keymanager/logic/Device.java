package com.ibm.keymanager.logic;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The device part of a request: device type, device name and serial, each
 * as one length byte followed by that many bytes.
 */
class Device
{
  private final byte[] encoded;
  private final String type;
  private final byte[] name;
  private final byte[] serial;

  /** Reads the device part at the start of the request. */
  Device(byte[] request)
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
  byte[] getEncoded()
  {
    return encoded;
  }

  /** The device name. */
  byte[] getName()
  {
    return name;
  }

  /** The device serial. */
  byte[] getSerial()
  {
    return serial;
  }

  /** The device type. */
  String getType()
  {
    return type;
  }
}
