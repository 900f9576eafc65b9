// Stand-in (stubs/): a hardware security module is a device; this provider stands in
// for its driver so that the code compiles and runs. It offers no services, so a
// hardware keystore type is not found.
package com.ibm.crypto.pkcs11impl.provider;

import java.security.Provider;

public class IBMPKCS11Impl extends Provider
{
  public IBMPKCS11Impl()
  {
    super("IBMPKCS11Impl", "1.0", "stand-in for a hardware security module; no services");
  }
}
