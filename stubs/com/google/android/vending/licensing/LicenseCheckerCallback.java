// Stand-in for the licence verification library's callback, which no registry here serves.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback
  {
    void allow( int policyReason );
    void dontAllow( int policyReason );
    void applicationError( int errorCode );
  }
