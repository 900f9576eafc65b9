// Stand-in (stubs/): the type of a key held in a hardware security module (a device).
package com.ibm.crypto.pkcs11impl.provider;

import java.security.Key;

public interface PKCS11Key extends Key
{
}
