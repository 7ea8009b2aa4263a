/*
 * Lets the user view and change the SQLite user version of the database held by the hosting
 * DatabaseActivity's DatabaseService. When the database is not ready and writeable, the dialog
 * shows only a message, with no buttons and no input field. Otherwise it prefills the current
 * version and offers OK and Cancel. OK parses the input and writes it with setVersion. It then
 * either broadcasts ACTION_LOAD_OVERVIEW or commits the database through the activity, reporting
 * the outcome in a toast.
 */
package oliver.ehrenmueller.dbadmin.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import oliver.ehrenmueller.dbadmin.DatabaseActivity;
import oliver.ehrenmueller.dbadmin.DatabaseService;
import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.su.Utils;

public class UserVersionDialog extends DialogFragment implements DialogInterface.OnClickListener
{
	/**
	 * Stays null when the message-only dialog was built; onClick runs with it set, because only
	 * the editable dialog has buttons.
	 */
	private EditText mUserVersion ;

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() ) ;
		builder.setTitle( R.string.title_set_user_version ) ;

		AlertDialog dialog ;
		// The host activity must be a DatabaseActivity, or this cast throws ClassCastException.
		DatabaseService databaseService = ((DatabaseActivity)getActivity()).getDatabaseService() ;
		if (!databaseService.isDatabaseReadyAndWriteable() )
		{
			//
			// make sure the database is there and available for updates
			//

			builder.setMessage( R.string.msg_database_not_available_for_updates ) ;
			dialog = builder.create() ;
		}
		else
		{
			//
			// main dialog layout
			//

			View view = getActivity().getLayoutInflater().inflate( R.layout.dialog_userversion, null ) ;
			mUserVersion = (EditText)view.findViewById( R.id.userVersion ) ;
			mUserVersion.setText( String.valueOf( databaseService.getSQLiteDatabase().getVersion() ) ) ;

			Utils.updateKillProcessCheckBox( getActivity(), view, null ) ;
			builder.setView( view ) ;

			builder.setPositiveButton( android.R.string.ok, this ) ;
			builder.setNegativeButton( android.R.string.cancel, this ) ;

			dialog = builder.create() ;
		}
		return dialog ;
	}

	@Override
	public void onStart()
	{
		super.onStart() ;
		getDialog().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE ) ;
		// the input field only exists if the database is available for updates
		if (mUserVersion != null)
		{
			mUserVersion.requestFocus() ;
		}
	}

	/**
	 * Updates the underlying database to use the user version set by the user.
	 */

	@Override
	public void onClick( DialogInterface dialog, int which )
	{
		switch (which)
		{
		case AlertDialog.BUTTON_POSITIVE:
			//
			// try to set the user version & report result
			//

			try
			{
				// Non-numeric, empty or out-of-range input such as 3000000000 throws
				// NumberFormatException, which the catch below turns into the failure toast.
				int userVersion = Integer.parseInt( mUserVersion.getText().toString() ) ;

				DatabaseService databaseService = ((DatabaseActivity)getActivity()).getDatabaseService() ;
				databaseService.getSQLiteDatabase().setVersion( userVersion ) ;

				//
				// when working on the original file, no commit is needed and only the ui is updated:
				//

				if (databaseService.usingOriginalFile())
				{
					getActivity().sendBroadcast( new Intent( DatabaseService.ACTION_LOAD_OVERVIEW ) ) ;
				}
				else
				{
					// The kill-process choice is read only on the commit path.
					boolean killProcesses = Utils.isKillProzessChecked( getActivity(), dialog ) ;
					((DatabaseActivity)getActivity()).commitDatabase( killProcesses ) ;
				}

				// Reached after either branch, so this toast shows the parsed value whether or not
				// a commit was made.
				Toast.makeText( getActivity(), getString( R.string.msg_set_user_version, userVersion ), Toast.LENGTH_LONG ).show() ;
			}
			catch (Exception e)
			{
				Toast.makeText(
						getActivity(),
						getString( R.string.msg_set_user_version_failed, mUserVersion.getText().toString() ),
						Toast.LENGTH_LONG )
						.show() ;
			}
			break ;
		}
	}
}
