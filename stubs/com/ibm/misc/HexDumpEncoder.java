// Stand-in (stubs/): replaces the outside library's hex dump encoder.
package com.ibm.misc;

public class HexDumpEncoder
{
  /**
   * Returns a dump of the bytes: offset, sixteen bytes in hex, and the printable characters.
   */
  public String encode(byte[] data)
  {
    StringBuilder dump = new StringBuilder();
    for (int row = 0; row < data.length; row += 16)
    {
      StringBuilder text = new StringBuilder();
      dump.append(String.format("%04X: ", row));
      for (int i = row; i < row + 16; i++)
      {
        if (i < data.length)
        {
          dump.append(String.format("%02X ", data[i]));
          text.append(data[i] >= 0x20 && data[i] < 0x7f ? (char) data[i] : '.');
        }
        else
        {
          dump.append("   ");
        }
      }
      dump.append(' ').append(text).append(System.lineSeparator());
    }
    return dump.toString();
  }
}
