/*
 * Writes the SQL text of each given stored statement id to one file, each followed by a semicolon
 * and CRLF, under a horizontal progress dialog. On success a toast gives the count and the file
 * path. On an IOException the message is kept in mError and a failure toast shows it.
 */
package oliver.ehrenmueller.dbadmin.sql.manager;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.data.DataProvider;

public class ExportQueriesTask extends AsyncTask<Long, Void, Boolean> {
	private static final String TAG = ExportQueriesTask.class.getSimpleName();

	private Context 		mContext;
	private ProgressDialog 	mProgressDialog;
	private File 			mFile;
	/** why writing the file failed */
	private String 			mError;

	public ExportQueriesTask( Context context, File file ) {
		mContext = context;
		mFile    = file;
	}

	@Override
	protected void onPreExecute() {
	    mProgressDialog = new ProgressDialog( mContext );
	    mProgressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
	    mProgressDialog.setTitle( R.string.title_exporting_queries );
	    mProgressDialog.setProgress(0);
	    mProgressDialog.setIndeterminate(false);
	    mProgressDialog.show();
	}

	@Override
	protected Boolean doInBackground(Long... params) {
	    // Progress counts every id, found or not, so the success count can exceed the number of
	    // statements written.
	    mProgressDialog.setMax( params.length );

	    try {
	    	// FileWriter replaces any existing content of mFile and encodes with the platform
	    	// default charset.
	    	FileWriter writer = new FileWriter( mFile );
	    	for( long id : params ) {
	    		Cursor cursor = mContext.getContentResolver().query( 
	    				ContentUris.withAppendedId( DataProvider.URI_STATEMENT, id ), 
	    				new String[] { "statement" }, null, null, null );
	    		if( cursor.moveToFirst() ) {
	    			String sql = cursor.getString( cursor.getColumnIndex("statement") );
	    			writer.write( sql );
	    			// This terminator lets SQLImportFragment split the file back into statements
	    			// at a line-ending semicolon.
	    			writer.write( ";\r\n" );
	    		}
	    		cursor.close();
	    		publishProgress();
	    	}
	    	writer.close();
		} catch (IOException exception) {
			Log.w(TAG, exception);
			mError = exception.getLocalizedMessage();
			// Returning false makes onPostExecute show the error toast instead.
			return false;
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		mProgressDialog.incrementProgressBy(1);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if( result ) {
			String msg = mContext.getString(R.string.msg_exported_sqls_to_file, mProgressDialog.getProgress(), mFile.getAbsolutePath());
			Toast.makeText( mContext, msg, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText( mContext, mContext.getString(R.string.msg_save_file_failed, mFile, mError), Toast.LENGTH_LONG).show();
		}
		mProgressDialog.dismiss();
	}

}
