package com.ibm.keymanager.logic;

import com.ibm.keymanager.KeyManagerException;

import java.io.ByteArrayOutputStream;

/**
 * An answer: five bytes (kind, two layout bytes, status and reason), the
 * device part of the request, a block, and the rest of the request. The
 * block of a good answer (status 0) carries a data key and is protected
 * with the server's key protection.
 */
class Answer
{
  private final byte[] answer;

  Answer(Device device, Block block, RequestRest rest, byte kind, byte layout, byte version, byte status, byte reason, KeyProtection crypto)
      throws KeyManagerException
  {
    byte[] data = block.data;
    if (status == 0)
    {
      if (crypto == null)
      {
        throw new KeyManagerException("no key protection for the answer");
      }
      data = crypto.encrypt(data);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(new byte[] { kind, layout, version, status, reason }, 0, 5);
    out.write(device.getEncoded(), 0, device.getEncoded().length);
    out.write(data.length >> 8);
    out.write(data.length);
    out.write(data, 0, data.length);
    out.write(rest.rest, 0, rest.rest.length);
    answer = out.toByteArray();
  }

  /** The answer's bytes. */
  byte[] getBytes()
  {
    return answer;
  }
}
