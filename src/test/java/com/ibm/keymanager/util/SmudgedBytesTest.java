/*
 * A SmudgedBytes keeps a password in contents, altered by a nonzero fudgeFactor. It gives back the
 * clear bytes through getClearText or, from contents alone, through the static
 * getClearTextPWstring.
 */
package com.ibm.keymanager.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class SmudgedBytesTest
{
  @Test
  public void smudgedPasswordRoundTrips()
  {
    byte[] clear = "s3cret pass".getBytes();
    SmudgedBytes smudged = new SmudgedBytes(clear);
    assertNotEquals(0, smudged.fudgeFactor);
    // The first two bytes of contents are skipped; the rest must differ from the clear bytes.
    assertFalse(Arrays.equals(clear, Arrays.copyOfRange(smudged.contents, 2, smudged.contents.length)));
    assertArrayEquals(clear, smudged.getClearText());
    assertEquals("s3cret pass", SmudgedBytes.getClearTextPWstring(smudged.contents));
    assertEquals("s3cret pass", new String(new SmudgedBytes(clear, "provider").getClearText()));

    // 100 copies of é in UTF-8 make 200 bytes, each at least 0x80, to check a longer passcode with
    // high bytes.
    byte[] longPasscode = "\u00e9".repeat(100).getBytes(StandardCharsets.UTF_8);
    SmudgedBytes longSmudged = new SmudgedBytes(longPasscode);
    assertArrayEquals(longPasscode, longSmudged.getClearText());
    assertEquals(new String(longPasscode), SmudgedBytes.getClearTextPWstring(longSmudged.contents));
  }
}
