package com.ibm.keymanager.datacollection;

import com.ibm.keymanager.logic.Logic;

/**
 * Facts about the keystore: the number of validated data key aliases.
 */
public class EKMKeyStoreInfoProvider
{
  public static int NumberofDKIaliases = 0;

  public static byte[] LongToByteArray(long value, int length) throws Exception
  {
    return Logic.LongToByteArray(value, length);
  }
}
