package com.ibm.keymanager.logic;

import java.util.Arrays;

/**
 * A block: two length bytes, then that many bytes of data.
 */
class Block
{
  final byte[] data;

  Block(byte[] buffer, int pos)
  {
    int length = ((buffer[pos] & 0xff) << 8) | (buffer[pos + 1] & 0xff);
    data = Arrays.copyOfRange(buffer, pos + 2, pos + 2 + length);
  }

  /** The length of the block, its two length bytes included. */
  int length()
  {
    return 2 + data.length;
  }
}
