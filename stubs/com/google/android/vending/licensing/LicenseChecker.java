// Stand-in for the licence verification library's checker and the licence server behind it,
// which can't be had here: it always refuses.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
  {
    public LicenseChecker( Context context, ServerManagedPolicy policy, String encodedPublicKey )
    {
    }

    public void checkAccess( LicenseCheckerCallback callback )
    {
      callback.dontAllow( 0 );
    }
  }
