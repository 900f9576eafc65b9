/*
 * Checks the first command-line argument with SecureAndSmudgePWs.getInstance(arg, true) and, only
 * if that call returns without throwing, starts an external process whose command line is a stored
 * prefix followed by that argument. With no arguments, or if the check or the launch throws, main
 * prints lines from the decoded table and returns; it prints two lines once the launch call
 * returns.
 */
package com.ibm.keymanager;

import com.ibm.keymanager.util.SecureAndSmudgePWs;

public class EKMLaunch
{
  private static final String[] strings;
  
  // Messages and the launch command are stored XOR-masked and decoded when the class loads.
  static
  {
    String[] encoded = { "", "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++)
    {
      char[] chars = encoded[n].toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
        int key;
        // The key cycles every five characters: for index 7, 7 % 5 = 2, so that character is XORed
        // with 7.
        switch (i % 5)
        {
        case 0: 
          key = 10;
          break;
        case 1: 
          key = 127;
          break;
        case 2: 
          key = 7;
          break;
        case 3: 
          key = 13;
          break;
        default: 
          key = 107;
        }
        chars[i] = (char)(chars[i] ^ key);
      }
      decoded[n] = new String(chars).intern();
    }
    strings = decoded;
  }
  
  public static void main(String[] args)
    throws KeyManagerException
  {
    if (args.length <= 0)
    {
      System.out.println(strings[3]);
      return;
    }
    try
    {
      // The result is discarded; the call acts only as a gate, and a throw here means no process
      // is started.
      SecureAndSmudgePWs.getInstance(args[0], true);
    }
    catch (Exception e)
    {
      System.out.println(strings[6]);
      if (e.getMessage() != null) {
        System.out.println(strings[1] + e.getMessage());
      } else {
        System.out.println(strings[4]);
      }
      return;
    }
    Runtime runtime = Runtime.getRuntime();
    try
    {
      // Runtime.exec(String) splits the command on whitespace; the process is neither waited for
      // nor read, so the lines below are printed as soon as it starts.
      runtime.exec(strings[0] + args[0]);
    }
    catch (Exception e)
    {
      if (e.getMessage() != null) {
        System.out.println(strings[1] + e.getMessage());
      } else {
        System.out.println(strings[4]);
      }
      return;
    }
    System.out.println(strings[2]);
    System.out.println(strings[5]);
  }
}
