package oliver.ehrenmueller.dbadmin.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class FileUtils
{
	private static final String TAG = FileUtils.class.getSimpleName() ;

	/**
	 * Converts a size given in bytes to a form that is easier to digest by a user.
	 * It selects the largest unit so the value stays below 1024. Example:
	 * <code>1024</code> is mapped to <code>1kB</code>, but <code>1023</code> is <code>1023</code>
	 */

	public static String toReadableSize( long size )
	{
		int unit = 0 ;
		// Integer division floors at every step, so 1536 gives "1kB" and 1048575 gives "1023kB".
		// UNITS ends at "TB", so this covers sizes below 1024^5 bytes. Negative sizes are returned
		// unscaled.
		while (size / 1024 > 0)
		{
			size /= 1024 ;
			++unit ;
		}
		return size + UNITS[unit] ;
	}

	public static final String[] UNITS = { "", "kB", "MB", "GB", "TB" } ;

	/**
	 * Checks if the given file is an SQLite database.
	 *
	 * @param file
	 *            The file to be checked.
	 * @return <code>true</code> if the given file is an SQLite database,
	 *         <code>false</code> otherwise.
	 */

	public static boolean isSQLiteDatabase( File file )
	{
		boolean result = false ;
		if (file != null)
		{
			try
			{
				// The SQLite file header is 100 bytes long. Its first 16 bytes are the magic
				// string, including the terminating NUL.
				byte[] buffer = new byte[100] ;
				FileInputStream fis = new FileInputStream( file ) ;
				fis.read( buffer ) ;
				fis.close() ;

				result = new String( buffer, 0, 16 ).equals( "SQLite format 3\000" ) ;
			}
			catch (IOException exception)
			{
				Log.w( TAG, exception ) ;
			}
		}
		return result ;
	}

	/**
	 * Reads the user version embedded in the given database.
	 *
	 * @param path
	 *            The database whose user version is to be read.
	 * @return The user version of the given database, or "N/A" in case of an error.
	 */

	public static String readSQLiteUserVersion( String path )
	{
		String result ;
		// Files without the SQLite header report "N/A" without their bytes 60 to 63 being read.
		if (!FileUtils.isSQLiteDatabase( new File( path ) ))
		{
			result = "N/A" ;
		}
		else
		{
			try
			{
				byte[] bytes = new byte[100] ;
				FileInputStream fis = new FileInputStream( path ) ;
				fis.read( bytes ) ;
				fis.close() ;
				// Header bytes 60 to 63 hold the user version as a big-endian 32-bit integer,
				// which is ByteBuffer's default byte order.
				result = String.valueOf( ByteBuffer.wrap( bytes, 60, 4 ).getInt() ) ;
			}
			catch (IOException exception)
			{
				Log.w( TAG, exception ) ;
				result = "N/A" ;
			}
		}
		return result ;
	}

}
