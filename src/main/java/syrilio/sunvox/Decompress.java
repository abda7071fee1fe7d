/*
 * Unpacks a zip stream into a folder: unzip reads entries in order, creates each directory and
 * each file's parent folders, copies file bytes through a 4 KB buffer, and returns true, or logs
 * any exception and returns false.
 */
package syrilio.sunvox;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress
  {
    private InputStream zipStream;
    private String location;

    public Decompress( InputStream zipStream, String location )
    {
      this.zipStream = zipStream;
      this.location = location;
    }

    public boolean unzip()
    {
      try 
      {
        ZipInputStream zin = new ZipInputStream( zipStream );
        ZipEntry ze;
        byte buf[] = new byte[ 4096 ];
        int len;
        while ( ( ze = zin.getNextEntry() ) != null )
        {
          // The entry name is appended to location with no separator, so location must end in one,
          // as the tests' dir + "/" does.
          File f = new File( location + ze.getName() );
          if ( ze.isDirectory() )
          {
            f.mkdirs();
            continue;
          }
          f.getParentFile().mkdirs();
          FileOutputStream fout = new FileOutputStream( f );
          while ( ( len = zin.read( buf ) ) > 0 ) fout.write( buf, 0, len );
          fout.close();
        }
        zin.close();
        return true;
      }
      catch ( Exception e )
      {
        Log.e( "Decompress", "unzip", e );
        return false;
      }
    }
  }
