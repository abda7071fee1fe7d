// Stand-in for the licence verification library's obfuscator: it obfuscates nothing.
package com.google.android.vending.licensing;

public class AESObfuscator
  {
    public AESObfuscator( byte[] salt, String applicationId, String deviceId )
    {
    }
  }
