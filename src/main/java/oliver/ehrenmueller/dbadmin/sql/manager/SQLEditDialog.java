/*
 * Loads one stored statement into an edit form and writes the form back to the content provider on
 * OK. onCreateDialog reads the URI from the arguments and fills the database spinner. onStart
 * queries the row and fills name, SQL and spinner, or shows a toast and dismisses if the row is
 * gone. onClick saves the fields with update and notifies observers of that URI.
 */
package oliver.ehrenmueller.dbadmin.sql.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.utils.Database;
import oliver.ehrenmueller.dbadmin.utils.DatabaseAdapter;

/**
 * Edits the name, SQL text and database of one stored statement. setUriSQL must be called before
 * the dialog is shown, since onStart queries that URI. It is kept in the arguments, so that a
 * recreated dialog still has it.
 */
public class SQLEditDialog extends DialogFragment implements DialogInterface.OnClickListener {

	private static final String ARG_URI_SQL = "uriSQL";
	private Uri mUriSQL;

	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		mUriSQL = getArguments().getParcelable( ARG_URI_SQL );
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle( R.string.title_edit_sql );
		builder.setIcon( R.drawable.ic_action_edit);

		View view = getActivity().getLayoutInflater().inflate( R.layout.dialog_edit_sql, null );
		Spinner spinner = (Spinner) view.findViewById(R.id.changeDatabase);
		spinner.setAdapter( DatabaseAdapter.create(getActivity()) );

		builder.setView(view);
		builder.setPositiveButton(android.R.string.ok, this);
		builder.setNegativeButton(android.R.string.cancel, this);

		AlertDialog dialog=builder.create();
		dialog.setInverseBackgroundForced(true);

		return dialog;
	}

	public void onStart() {
		super.onStart();
		// Runs after super.onStart, which shows the dialog, so the views can be found through
		// getDialog().
		Cursor cursor = getActivity().getContentResolver().query( mUriSQL, new String[] { "database", "statement", "name" }, null, null, null );
		if( !cursor.moveToFirst() ) {
			Toast.makeText(getActivity(), getString(R.string.msg_sql_not_found, mUriSQL), Toast.LENGTH_LONG).show();
			cursor.close();
			dismiss();
		} else {
			String name = cursor.getString( cursor.getColumnIndex("name") );
			String sql = cursor.getString( cursor.getColumnIndex("statement") );
			String database = cursor.getString( cursor.getColumnIndex("database") );
			cursor.close();

			// select current database in spinner
			boolean foundDatabase = false;
			DatabaseAdapter adapter = (DatabaseAdapter)(((Spinner)(getDialog().findViewById(R.id.changeDatabase))).getAdapter());
			// The loop does not stop at a match, so if several adapter entries share the file
			// name, the last one is selected.
			for( int i=0; i<adapter.getCount(); i++ ) {
				if( adapter.getItem(i).getFileName().equals(database) ) {
					((Spinner)(getDialog().findViewById(R.id.changeDatabase))).setSelection(i);
					foundDatabase = true;
				}
			}
			// The dialog stays open with the spinner on its current item, so OK saves whichever
			// database is selected then.
			if( !foundDatabase ) {
				Toast.makeText(getActivity(), getString(R.string.msg_database_not_found_refer_sql_to_other_db, database), Toast.LENGTH_LONG).show();
			}

			// Keeps the soft keyboard open for the SQL field, which takes focus below.
			getDialog().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
			EditText editText = (EditText)getDialog().findViewById(R.id.editName);
			editText.setText(name);

			editText = (EditText)getDialog().findViewById(R.id.editSQL);
			editText.setText(sql);
			editText.requestFocus();
		}
	}

	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		// positive button 
		case Dialog.BUTTON_POSITIVE:
			EditText etSQL = (EditText)getDialog().findViewById(R.id.editSQL);
			EditText etName = (EditText)getDialog().findViewById(R.id.editName);
			Spinner sDatabase = (Spinner)getDialog().findViewById(R.id.changeDatabase);

			// check for no database selected
			if( sDatabase.getSelectedItem() == null ) {
				Toast.makeText(getActivity(), R.string.msg_no_database_selected, Toast.LENGTH_LONG).show();
			} else {
				ContentValues values = new ContentValues();
				String name = etName.getText().toString();
				// A blank name is left out of values, so the update keeps the stored name instead
				// of clearing it.
				if( name.trim().length()>0 ) {
					values.put("name", name);
				}
				values.put("statement", etSQL.getText().toString() );
				values.put("database", ((Database)sDatabase.getSelectedItem()).getFileName() );

				getActivity().getContentResolver().update( mUriSQL, values, null, null);
				getActivity().getContentResolver().notifyChange(mUriSQL, null );

				Toast.makeText(getActivity(), R.string.msg_sql_saved, Toast.LENGTH_LONG).show();
			}
		// The positive case falls through to here; other buttons do nothing.
		default:
		}
	}

	/**
	 * Replaces any arguments set earlier with a new Bundle that holds only the URI.
	 */
	public void setUriSQL(Uri uriSQL) {
		Bundle args = new Bundle();
		args.putParcelable( ARG_URI_SQL, uriSQL );
		setArguments( args );
	}

}
