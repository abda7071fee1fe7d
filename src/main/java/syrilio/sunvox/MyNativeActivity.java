/*
 * Gives the native code running in this NativeActivity a set of Java helpers: storage directory
 * paths, a screen-dim wake lock, URL opening and a one-time resource install. CopyResources
 * compares a hash bundled as a raw resource with a copy kept in the external files directory. When
 * the copy is missing or differs, it runs a Google Play license check and polls mAllow until the
 * callback sets it. If the license is allowed, it unpacks the bundled archive there and writes the
 * new hash. WakeLock creates the wake lock fields on its first call, and WakeUnlock uses them too.
 */
package syrilio.sunvox;

import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MyNativeActivity extends NativeActivity
  {
    PowerManager pm;
    PowerManager.WakeLock wl;
    /**
     * Set true once pm and wl exist; WakeUnlock checks it, so a release before any WakeLock call
     * does nothing.
     */
    Boolean wlInit = false;

    /**
     * Each method stores its result in mAllow for CopyResources to read: 1 allowed, 0 denied, 2 to
     * 7 or 10 for an application error.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback 
    {
      public void allow( int policyReason ) 
      {
        mAllow = 1;
        Log.e( "LVL", "ALLOW" );
      }
      public void dontAllow( int policyReason )
      {
        mAllow = 0;
        Log.e( "LVL", "LVL DONT ALLOW" );
      }
      public void applicationError( int errorCode )
      {
        Log.e( "LVL", "LVL ERROR" );
        // Known error codes 1..6 map to 2..7, anything else to 10
        mAllow = 10;
        switch ( errorCode )
        {
          // For example, errorCode 3 gives mAllow 4, so CopyResources returns 104.
          case 1: mAllow = 2; break;
          case 2: mAllow = 3; break;
          case 3: mAllow = 4; break;
          case 4: mAllow = 5; break;
          case 5: mAllow = 6; break;
          case 6: mAllow = 7; break;
        }
      }
    };

    private LicenseCheckerCallback mLicenseCheckerCallback;
    private LicenseChecker mChecker;
    /**
     * Volatile because the callback writes it while CopyResources keeps reading it in a sleep
     * loop; -1 means no answer yet.
     */
    private volatile int mAllow;
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY"; 
    private static final byte[] SALT = new byte[] {
       0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    }; 

    /**
     * Returns the path as a string, or null if the lookup throws.
     */
    public String GetInternalCacheDir()
    {
      String rv;
      try 
      {
        File cacheDir = getApplicationContext().getCacheDir();
        rv = cacheDir.toString();
      }
      catch ( Exception e )
      {
        Log.e( "GetInternalCacheDir", "getCacheDir() error", e );
        rv = null;
      }
      return rv;
    }    

    public String GetInternalFilesDir()
    {
      String rv;
      try 
      {
        File filesDir = getApplicationContext().getFilesDir();
        rv = filesDir.toString();
      }
      catch ( Exception e )
      {
        Log.e( "GetInternalFilesDir", "getFilesDir() error", e );
        rv = null;
      }
      return rv;
    }

    public String GetExternalCacheDir()
    {
      String rv;
      try 
      {
        // getExternalCacheDir returns null when shared storage is unavailable; toString then
        // throws, and the catch turns that into a null result.
        File cacheDir = getApplicationContext().getExternalCacheDir();
        rv = cacheDir.toString();
      }
      catch ( Exception e )
      {
        Log.e( "GetExternalCacheDir", "getExternalCacheDir() error", e );
        rv = null;
      }
      return rv;
    }    

    public String GetExternalFilesDir()
    {
      // Starts as null so the catch need not set it; CopyResources returns -2 on that null.
      String rv = null;
      try 
      {
        File filesDir = getApplicationContext().getExternalFilesDir( null );
        rv = filesDir.toString();
      }
      catch ( Exception e )
      {
        Log.e( "GetExternalFilesDir", "getExternalFilesDir() error", e );
      }
      return rv;
    }

    /**
     * Always returns 0. Android wake locks are reference counted by default, so each call needs a
     * matching WakeUnlock.
     */
    public int WakeLock()
    {
      if ( wlInit == false )
      {
        pm = (PowerManager)getSystemService( Context.POWER_SERVICE );
        wl = pm.newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK, "WakeLock" );
        wlInit = true;
      }
      if ( wlInit ) wl.acquire();
      return 0;
    }

    public int WakeUnlock()
    {
      if ( wlInit ) wl.release();
      return 0;
    }

    /**
     * Returns 0 when the files are already in place or the license is allowed, -1 if the bundled
     * hash can't be read, -2 without an external files dir, and 100 plus mAllow when the license
     * is not granted.
     */
    public int CopyResources()
    {
      int rv = 0;
      BufferedInputStream zipInputStream;
      
      InputStream hashInputStream = getResources().openRawResource( R.raw.hash );
      BufferedInputStream localHashStream = new BufferedInputStream(hashInputStream);
      // A single read fills at most 128 bytes; local_len records how many were read and later
      // limits the comparison and the hash write.
      byte local_hash[] = new byte[ 128 ];
      int i, local_len, external_len;
      try 
      {
        local_len = localHashStream.read( local_hash );
        localHashStream.close();
      }
      catch ( Exception e )
      {
        Log.e( "CopyResources", "Open hash (local)", e );
        return -1;
      }

      String path_to_external_files_dir = GetExternalFilesDir();
      if ( path_to_external_files_dir == null )
      {
        Log.e( "CopyResources", "Can't get external files dir" );
        return -2;
      }
      
      // Counts the reasons to reinstall; any value above zero triggers the copy.
      int copyFiles = 0;      
      FileInputStream external_hash_stream = null;
      byte external_hash[] = new byte[ 128 ];
      try {
    	  external_hash_stream = new FileInputStream( path_to_external_files_dir + "/hash" );
      } catch(FileNotFoundException e) {
    	  Log.i( "CopyResources", "Hash not found on external storage" );
    	  copyFiles = 1;
      }
      if (copyFiles == 0) {
        try 
        {
          external_len = external_hash_stream.read( external_hash );
          // For example, equal lengths with two differing bytes leave copyFiles at 2.
          if ( local_len != external_len ) copyFiles++;
          for ( i = 0; i < local_len; i++ )
          {
            if ( local_hash[ i ] != external_hash[ i ] ) copyFiles++;
          }
          external_hash_stream.close();
        }
        catch ( Exception e )
        {
          Log.e( "CopyResources", "Compare hashes", e );
        }
      }

      if ( copyFiles > 0 )
      {
        String deviceId = Settings.Secure.getString( getContentResolver(), Settings.Secure.ANDROID_ID );
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        // Reset before checkAccess so the loop below waits for this check's answer rather than an
        // earlier one.
        mAllow = -1;
        mChecker = new LicenseChecker( this, 
                                       new ServerManagedPolicy( this,
                                       new AESObfuscator( SALT, getPackageName(), deviceId ) ),
                                       BASE64_PUBLIC_KEY );
        mChecker.checkAccess( mLicenseCheckerCallback );
        // Block until the license callback replaces the -1 marker
        while ( mAllow == -1 )
        {
          try { Thread.sleep( 100 ); } catch( Exception e ) { Log.e( "mAllow Sleep", "Exception", e ); }
        }
        // A denial leaves mAllow at 0, so the method returns 100.
        if ( mAllow == 1 )
        {
          zipInputStream = new BufferedInputStream( getResources().openRawResource( R.raw.files ) );
          String unzip_to_this_directory = path_to_external_files_dir + "/";
          Decompress decompresser = new Decompress( zipInputStream, unzip_to_this_directory );
          // The hash is written only after a successful unzip, so a failed extraction leaves the
          // old or missing hash and the next call copies again.
          if ( decompresser.unzip() ) try 
          {
            FileOutputStream fout = new FileOutputStream( path_to_external_files_dir + "/hash" );
            fout.write( local_hash, 0, local_len );
            fout.close();
          }
          catch ( Exception e )
          {
            Log.e( "CopyResources", "Write hash (external)", e );
          }
        }
        else
        {
          rv = 100 + mAllow;
        }
      }
      else
      {
        Log.i( "CopyResources", "All files in place" );
      }

      return rv;
    }    

    /**
     * Passes the URL to whichever app handles ACTION_VIEW; always returns 0.
     */
    public int OpenURL( String url )
    {
        Intent intent = new Intent( Intent.ACTION_VIEW);
        intent.setData( Uri.parse( url ) );
        startActivity( intent );
        return 0;
    }    

  }
