// Stand-in for the licence verification library's policy: it keeps nothing.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy
  {
    public ServerManagedPolicy( Context context, AESObfuscator obfuscator )
    {
    }
  }
