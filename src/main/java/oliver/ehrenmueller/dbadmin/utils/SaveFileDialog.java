package oliver.ehrenmueller.dbadmin.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import oliver.ehrenmueller.dbadmin.R;

/**
 * Lets the user choose a target file: a directory shown as text and an editable name. Browse opens
 * a BrowseDialog, and Save validates the file before passing it to OnFileSaveListener.
 */
public class SaveFileDialog extends DialogFragment implements DialogInterface.OnClickListener, BrowseDialog.OnFileSelectedListener, View.OnClickListener
{

	public static final String DIALOG_TAG = "save" ;
	public static final String PREF_LAST_SAVE_FILE = "lastSaveFile" ;

	private static final String TAG = SaveFileDialog.class.getSimpleName() ;

	private File mFile ;
	private OnFileSaveListener mOnFileSaveListener ;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState ) ;
		// setDirectory may have set mFile before onCreate. Only when it has not does the last
		// saved path apply, falling back to the external storage root.
		if (mFile == null)
		{
			mFile = Environment.getExternalStorageDirectory() ;

			//
			// restore path of last folder, if available
			//

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getActivity() ) ;
			mFile = new File( prefs.getString( PREF_LAST_SAVE_FILE, mFile.getAbsolutePath() ) ) ;
		}
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() ) ;
		builder.setTitle( R.string.title_save_file ) ;
		builder.setIcon( R.drawable.ic_action_export ) ;

		View view = getActivity().getLayoutInflater().inflate( R.layout.dialog_save, null ) ;
		TextView directory = (TextView)view.findViewById( R.id.directory ) ;
		// A directory fills only the directory field. A file fills in its name and shows its
		// parent as the directory.
		if (mFile.isDirectory())
		{
			directory.setText( mFile.getAbsolutePath() ) ;
		}
		else
		{
			EditText fileName = (EditText)view.findViewById( R.id.fileName ) ;
			fileName.setText( mFile.getName() ) ;
			directory.setText( mFile.getParent() ) ;
		}
		builder.setView( view ) ;
		
		builder.setPositiveButton( R.string.button_save, this ) ;
		builder.setNeutralButton( R.string.button_browse, this ) ;
		builder.setNegativeButton( android.R.string.cancel, this ) ;

		AlertDialog dialog = builder.create() ;
		dialog.setInverseBackgroundForced( true ) ;
		return dialog ;
	}

	// this is done to override the click behaviour and keep the dialog open:

	@Override
	public void onStart()
	{
		// super.onStart() shows the dialog, and getButton returns the buttons only after that, so
		// the positive listener below must be replaced after this call. Otherwise AlertDialog
		// would dismiss the dialog on every Save, even for invalid input.
		super.onStart() ;
		getDialog().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE ) ;
		EditText editText = (EditText)getDialog().findViewById( R.id.fileName ) ;
		editText.requestFocus() ;
		((AlertDialog)getDialog()).getButton( AlertDialog.BUTTON_POSITIVE ).setOnClickListener(this) ;
	}

	/**
	 * Called after the browse or the cancel button was clicked.
	 */

	@Override
	public void onClick( DialogInterface anotherDialog, int whichButton )
	{
		//
		// update the path from the current input
		//

		updateFile() ;
		// Only Browse and Cancel arrive here, because Save's listener is replaced in onStart.
		// updateFile runs first so that browsing starts from what was typed.
		switch (whichButton)
		{
		case AlertDialog.BUTTON_NEUTRAL:

			BrowseDialog browseDialog = new BrowseDialog() ;
			browseDialog.setBrowseListener( this ) ;
			Bundle args = new Bundle() ;
			args.putSerializable( BrowseDialog.ARG_DIRECTORY, mFile ) ;
			args.putBoolean( BrowseDialog.ARG_DIRECTORY_SELECTABLE, true ) ;
			browseDialog.setArguments( args ) ;
			getFragmentManager()
				.beginTransaction()
				.add( browseDialog, "browse" )
				.commit() ;
			break ;

		case AlertDialog.BUTTON_NEGATIVE:
			break ;
		}
	}

	/**
	 * Update the file path to reflect the values of the directory selector and the file name text field.
	 */

	private void updateFile()
	{
		EditText fileName = (EditText)getDialog().findViewById( R.id.fileName ) ;
		TextView directory = (TextView)getDialog().findViewById( R.id.directory ) ;
		// An empty name resolves to the directory itself, which the Save check then rejects as a
		// directory.
		mFile = new File( directory.getText().toString(), fileName.getText().toString() ) ;
	}
	
	private void updateView()
	{
		if (isAdded())
		{
			TextView tvDirectory = (TextView)getDialog().findViewById( R.id.directory ) ;
			if (mFile.isDirectory())
			{
				tvDirectory.setText( mFile.getAbsolutePath() ) ;
			}
			else
			{
				EditText etName = (EditText)getDialog().findViewById( R.id.fileName ) ;
				etName.setText( mFile.getName() ) ;
				tvDirectory.setText( mFile.getParent() ) ;
			}
		}
	}

	/**
	 * Call before show(). onCreate then keeps this file instead of the saved preference.
	 */
	public void setDirectory( File directory )
	{
		mFile = directory ;

		//
		// If this dialog has been already initialized, this will make sure the view we are
		// interested in will be up to date. Then again, if it had been called before the
		// call to onCreate(), it won't do anything, but since this method overrules the
		// saved selected folder, it doesn't matter anyway.
		//

		updateView() ;
	}

	@Override
	public void onFileSelected( Activity origin, File file )
	{
		// A new dialog is shown rather than updating this one, and the save listener is carried
		// over to it.
		SaveFileDialog saveFileDialog = new SaveFileDialog() ;
		saveFileDialog.setOnFileSaveListener( mOnFileSaveListener ) ;
		if (file.isDirectory())
		{
			// Picking a folder keeps the current name: folder "/sdcard/out" with name "a.db" gives
			// "/sdcard/out/a.db".
			file = new File( file, mFile.getName() ) ;
		}
		saveFileDialog.setDirectory( file ) ;
		saveFileDialog.show( ((FragmentActivity)origin).getSupportFragmentManager(), DIALOG_TAG ) ;
	}

	public void setOnFileSaveListener( OnFileSaveListener onFileSaveListener )
	{
		mOnFileSaveListener = onFileSaveListener ;
	}

	/**
	 * Validates the file selected by the user and passes it to the save listener.
	 */

	@Override
	public void onClick( View view )
	{
		//
		// validate input
		//

		updateFile() ;
		try
		{
			// Rejects a directory, an existing file that cannot be written, and a missing file
			// that cannot be created. Because of short-circuiting, createNewFile runs only for
			// missing files, and on success it leaves an empty file behind.
			if (mFile.isDirectory() ||
				mFile.exists() && !mFile.canWrite() ||
				!mFile.exists() && !mFile.createNewFile()
				)
			{
				Toast.makeText(
						getActivity(),
						getString( R.string.msg_save_file_failed, mFile, getString( R.string.msg_invalid_path ) ),
						Toast.LENGTH_LONG
						)
						.show() ;
				return ;
			}
		}
		catch (IOException e)
		{
			Log.w( TAG, e ) ;
			Toast.makeText(
					getActivity(),
					getString( R.string.msg_save_file_failed, mFile, e.getLocalizedMessage() ),
					Toast.LENGTH_LONG
					)
					.show() ;
			return ;
		}

		//
		// remember new location, so we can set this to the default location on the next call
		//

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getActivity() ) ;
		// The full file path is stored, so the next dialog prefills both the folder and the name.
		prefs.edit().putString( PREF_LAST_SAVE_FILE, mFile.getAbsolutePath() ).commit() ;

		mOnFileSaveListener.onFileSave( getActivity(), mFile ) ;
		// Reached only after validation passed. Every failure returns earlier and leaves the
		// dialog open.
		dismiss() ;
	}

	public interface OnFileSaveListener
	{
		void onFileSave( Context context, File file ) ;
	}
}
