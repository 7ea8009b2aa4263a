/*
 * Confirms and then deletes a database file whose path comes in the fragment arguments.
 * onCreateDialog finds the owning app and shows its package name, icon, the file and a
 * kill-process check box, with yes and no buttons. Yes hands the path and the check box state to
 * DeleteTask. In the background, DeleteTask may kill the app's background processes and removes
 * the file through a root shell rm. It then reports by toast and finishes the activity on success.
 */
package oliver.ehrenmueller.dbadmin.utils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.su.Utils;

public class DeleteDatabaseDialog extends DialogFragment implements DialogInterface.OnClickListener
{
	/**
	 * Argument key; the caller must put the database path under it, since both onCreateDialog and
	 * onClick read it back.
	 */
	public static final String ARG_TARGET_PATH = "targetPath";

	private static final String TAG = DeleteDatabaseDialog.class.getSimpleName() ;

	private void setText( View view, int textViewId, String text )
	{
		TextView tv = (TextView)view.findViewById( textViewId ) ;
		tv.setText( text ) ;
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() ) ;
		builder.setTitle( R.string.label_delete_database ) ;
		builder.setIcon( R.drawable.ic_action_trash ) ;

		String originalPath = getArguments().getString( ARG_TARGET_PATH ) ;

		//
		// look up the app owning the database
		//

		AlertDialog dialog ;
		App app = Utils.getApp( getActivity(), originalPath ) ;
		if (app == null)
		{
			Log.w( TAG, "no app found for " + originalPath ) ;
			// Without an owning app the fragment is told not to show a dialog, so nothing appears
			// and no delete can be started.
			setShowsDialog( false ) ;
			dialog = builder.create() ;
		}
		else
		{
			// Greedy match strips everything up to the last slash, e.g. /data/x/databases/notes.db
			// becomes notes.db.
			String fileName = originalPath.replaceAll( ".*/", "" ) ;
			View view = getActivity().getLayoutInflater().inflate( R.layout.dialog_delete_database, null ) ;
			setText( view, android.R.id.text1, fileName ) ;
			setText( view, android.R.id.text2, app.packageName ) ;
			ImageView iv = (ImageView)view.findViewById( android.R.id.icon ) ;
			iv.setImageDrawable( app.icon ) ;
			setText( view, R.id.databaseFile, originalPath ) ;
			Utils.updateKillProcessCheckBox( getActivity(), view, app ) ;
			builder.setView( view ) ;

			builder.setPositiveButton( android.R.string.yes, this ) ;
			builder.setNegativeButton( android.R.string.no, this ) ;

			dialog = builder.create() ;
			dialog.setInverseBackgroundForced( true ) ;
		}

		return dialog ;
	}

	@Override
	public void onClick( DialogInterface dialog, int which )
	{
		switch (which)
		{
		// Only the yes button acts; no simply lets the dialog close.
		case AlertDialog.BUTTON_POSITIVE:
			//
			// kill app if selected
			//

			DeleteTask deleteTask = new DeleteTask() ;
			deleteTask.mActivity = getActivity() ;
			// The check box state is read from the dialog now, before the task runs, so
			// doInBackground works only from this stored flag.
			deleteTask.mKillProcesses = Utils.isKillProzessChecked( getActivity(), dialog ) ;

			//
			// and finally, delete the file itself
			//

			deleteTask.execute( getArguments().getString( ARG_TARGET_PATH ) ) ;
			break ;
		}
	}

	/**
	 * Deletes the selected database and finishes the current activity afterwards.
	 */

	class DeleteTask extends AsyncTask<String, Void, Boolean>
	{

		/**
		 * Set by onClick before execute; used as the context for lookups and as the screen
		 * finished in onPostExecute.
		 */
		FragmentActivity mActivity ;
		boolean mKillProcesses ;
		/** why the delete failed */
		String mError ;

		@Override
		protected Boolean doInBackground( String... params )
		{
			Boolean success ;
			try
			{
				// Example of the quoting applied below: a path a'b is passed as rm 'a'\''b'.
				String databasePath = params[0] ;
				// Looked up again off the main thread; a null app skips only the kill step, and
				// the file is still removed.
				App app = Utils.getApp( mActivity, databasePath ) ;

				if (mKillProcesses && app != null)
				{
					ActivityManager am = (ActivityManager)mActivity.getSystemService( Context.ACTIVITY_SERVICE ) ;
					am.killBackgroundProcesses( app.packageName ) ;
				}

				//
				// and delete the file itself (single quotes in the path are escaped for the shell)
				//

				Utils.execSU( "rm '" + databasePath.replace( "'", "'\\''" ) + "'" ) ;
				// Reached only when execSU returned without throwing.
				success = true ;

			}
			catch (Exception e)
			{
				// Any exception from lookup, kill or shell call lands here, and its message is
				// kept in mError for onPostExecute.
				Log.w( TAG, e ) ;
				mError = e.getLocalizedMessage() ;
				success = false ;
			}
			return success ;
		}

		@Override
		protected void onPostExecute( Boolean result )
		{
			// on failure the database stays open, and the error is shown
			if (!result)
			{
				Toast.makeText( mActivity, mActivity.getString( R.string.label_error_occurred, mError ), Toast.LENGTH_LONG ).show() ;
				return ;
			}
			Toast.makeText( mActivity, R.string.msg_database_deleted, Toast.LENGTH_LONG ).show() ;

			mActivity.finish() ;
		}
	}
}
