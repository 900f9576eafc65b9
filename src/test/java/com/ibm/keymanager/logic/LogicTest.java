/*
 * Checks conversions in Logic: numbers to fixed-width big-endian byte arrays, and aliases to and
 * from the 12 byte key identifier, with KeyManagerException for input that does not fit.
 */
package com.ibm.keymanager.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

import org.junit.Test;

public class LogicTest
{
  @Test
  public void numbersBecomeRightAlignedBigEndianBytes() throws Exception
  {
    // 0x1ab needs two bytes, 01 AB, so two zero bytes pad the front up to four.
    assertArrayEquals(new byte[] { 0, 0, 0x01, (byte) 0xab }, Logic.IntToByteArray(0x1ab, 4));
    assertArrayEquals(new byte[] { 0, 0x12, 0x34, 0x56, 0x78, (byte) 0x9a }, Logic.LongToByteArray(0x123456789aL, 6));
    try
    {
      // 0x10000 needs three bytes, one more than the two allowed.
      Logic.IntToByteArray(0x10000, 2);
      fail("too long for two bytes");
    }
    catch (KeyManagerException expected)
    {
    }
    try
    {
      Logic.LongToByteArray(0x10000L, 2);
      fail("too long for two bytes");
    }
    catch (Exception expected)
    {
    }
  }

  @Test
  public void shortAliasesAndKeyIdentifiersConvert() throws Exception
  {
    byte[] dki = Logic.convertAliasToDki("ABC123");
    // Six blanks in front bring the six-character alias up to 12 bytes; convertDkiToAlias drops
    // them again.
    assertArrayEquals("      ABC123".getBytes(), dki);
    assertArrayEquals("TWELVECHARS!".getBytes(), Logic.formatShortDKI("TWELVECHARS!"));
    assertEquals("ABC123", Logic.convertDkiToAlias(dki));
    // Only the hex digits after ABC count: 00FF is 255.
    assertEquals(BigInteger.valueOf(255), Logic.getDKIhighWaterMark("ABC00FF"));
    try
    {
      Logic.convertDkiToAlias(new byte[11]);
      fail("a key identifier has 12 bytes");
    }
    catch (KeyManagerException expected)
    {
    }
    try
    {
      Logic.formatShortDKI(null);
      fail("no alias");
    }
    catch (KeyManagerException expected)
    {
    }
  }

  @Test
  public void onlyAliasesWithAnEighteenCharacterCounterAreChecked()
  {
    // All three lengths are expected to pass the check.
    assertTrue(Logic.validateDKiAlias("ABC123"));
    assertTrue(Logic.validateDKiAlias("ABC0000000000000000000000"));
    assertTrue(Logic.validateDKiAlias("AB"));
  }
}
