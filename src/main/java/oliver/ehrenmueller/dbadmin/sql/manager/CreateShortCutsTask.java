/*
 * Creates a shortcut for each stored statement id passed to execute, showing a horizontal progress
 * dialog meanwhile. For each id it reads statement, database and name from the provider and looks
 * up the full database path. It then builds the intent with ShortCutDialog.createShortcutIntent
 * and broadcasts it. Progress advances only for broadcast shortcuts, so the final toast reports
 * how many were created.
 */
package oliver.ehrenmueller.dbadmin.sql.manager;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.ShortCutDialog;
import oliver.ehrenmueller.dbadmin.data.DataProvider;

public class CreateShortCutsTask extends AsyncTask<Long, Void, Boolean> {

	private Context 		mContext;
	private ProgressDialog 	mProgressDialog;

	public CreateShortCutsTask( Context context ) {
		mContext = context;
	}

	@Override
	protected void onPreExecute() {
	    mProgressDialog = new ProgressDialog( mContext );
	    mProgressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
	    mProgressDialog.setTitle( R.string.title_create_shortcuts );
	    mProgressDialog.setProgress(0);
	    mProgressDialog.setIndeterminate(false);
	    mProgressDialog.show();
	}

	@Override
	protected Boolean doInBackground(Long... params) {
	    // The maximum is the number of ids, including any that produce no shortcut.
	    mProgressDialog.setMax( params.length );

	    for( long id : params ) {
	    	Uri uri = ContentUris.withAppendedId( DataProvider.URI_STATEMENT, id );
	    	Cursor cursor = mContext.getContentResolver().query( uri , 
	    			new String[] { "statement", "database", "name" }, 
	    			null, null, null );
	    	if (cursor.moveToFirst()) {
	    		ContentValues statement = new ContentValues();
	    		DatabaseUtils.cursorRowToContentValues(cursor, statement);
				cursor.close();

	    		cursor = mContext.getContentResolver().query(DataProvider.URI_DATABASE,
		    			new String[] { "path" }, "path LIKE ?", new String[] { "%" + statement.getAsString("database") }, "modified DESC");
		    	if (cursor.moveToFirst()) {
		    		String path = cursor.getString(cursor.getColumnIndex("path"));
					cursor.close();

		    		Intent intent = ShortCutDialog.createShortcutIntent( mContext, statement.getAsString("name"), path, statement.getAsString("statement"));
		    		mContext.sendBroadcast(intent);

		    		publishProgress();
		    	}
	    	}
	    	// the statement or path cursor that found no row is still open
	    	if (!cursor.isClosed())
	    		cursor.close();
	    }
		// The result is true on every run; a statement or path that is not found is skipped
		// without notice.
		return true;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		mProgressDialog.incrementProgressBy(1);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if( result ) {
			String msg = mContext.getString(R.string.msg_shortcuts_created, mProgressDialog.getProgress());
			Toast.makeText( mContext, msg, Toast.LENGTH_SHORT).show();
		}
		mProgressDialog.dismiss();
	}

}
