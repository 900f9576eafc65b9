package com.ibm.keymanager.logic;

import java.util.Arrays;

/**
 * The rest of a request, from a position to its end.
 */
class v
{
  final byte[] rest;

  v(byte[] buffer, int pos)
  {
    rest = Arrays.copyOfRange(buffer, pos, buffer.length);
  }
}
