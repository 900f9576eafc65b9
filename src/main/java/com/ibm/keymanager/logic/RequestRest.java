package com.ibm.keymanager.logic;

import java.util.Arrays;

/**
 * The rest of a request, from a position to its end.
 */
class RequestRest
{
  final byte[] rest;

  RequestRest(byte[] buffer, int pos)
  {
    rest = Arrays.copyOfRange(buffer, pos, buffer.length);
  }
}
