/*
 * Imports SQL statements from a script file into the statement store for a chosen database. The
 * file path comes from BrowseDialog through onFileSelected, or is typed into the text field.
 * readStatements reads that file and splits it into statements. The preview button lists them, and
 * the import button inserts one row for each, tagged with the selected database's file name. After
 * an import, the fragment pops itself off the back stack.
 */
package oliver.ehrenmueller.dbadmin.sql.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.data.DataProvider;
import oliver.ehrenmueller.dbadmin.utils.BrowseDialog;
import oliver.ehrenmueller.dbadmin.utils.Database;
import oliver.ehrenmueller.dbadmin.utils.DatabaseAdapter;

public class SQLImportFragment extends Fragment implements View.OnClickListener, BrowseDialog.OnFileSelectedListener {

	private static final String TAG = SQLImportFragment.class.getSimpleName();

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing null as root means the layout's root parameters are not resolved against
		// container.
		return inflater.inflate(R.layout.fragment_import_sql, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Spinner spinner = (Spinner) getView().findViewById(R.id.changeDatabase);
		spinner.setAdapter( DatabaseAdapter.create(getActivity()) );
		// Selects the first database when there is one; with none, the selection stays null, which
		// the import branch checks.
		if (spinner.getAdapter().getCount() > 0) {
			spinner.setSelection(0);
		}

		Button search = (Button) getView().findViewById(R.id.buttonSelectFile);
		search.setOnClickListener(this);

		Button preview = (Button) getView().findViewById(R.id.buttonPreviewSQLs);
		preview.setOnClickListener(this);

		Button importSqls = (Button) getView().findViewById(R.id.buttonImportSQLs);
		importSqls.setOnClickListener(this);
	}

	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.buttonSelectFile:
			BrowseDialog browseDialog = new BrowseDialog();
			browseDialog.setBrowseListener( this );
			browseDialog.setArguments(new Bundle());
			browseDialog.show(getFragmentManager(), "browse");
			break;
		case R.id.buttonPreviewSQLs:
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// readStatements shows its own toast and returns null on a blank path or a read error,
			// so nothing more is done then.
			String sqls[] = readStatements();
			if( sqls!=null ) {
				builder.setTitle( getString(R.string.title_preview_sqls, sqls.length) );
				// A null listener makes the list read-only; tapping an item just closes the
				// preview.
				builder.setItems( sqls, null);
				builder.create().show();
			}
			break;
		case R.id.buttonImportSQLs:
			sqls = readStatements();
			if( sqls!=null ) {
				Spinner spinner = (Spinner) getView().findViewById(R.id.changeDatabase);
				Database database = (Database) spinner.getSelectedItem();
				if( database==null ) {
					Toast.makeText(getActivity(), R.string.msg_no_database_selected, Toast.LENGTH_SHORT).show();
				} else {
					String databaseName = database.getFileName();
					// Each statement becomes its own row with only database and statement set, so
					// imported rows have no name.
					for( String sql : sqls ) {
						ContentValues values = new ContentValues();
						values.put("database", databaseName );
						values.put("statement", sql );
						getActivity().getContentResolver().insert(DataProvider.URI_STATEMENT, values);
					}
					// One notification after the loop tells observers of the statement URI about
					// all inserts at once.
					getActivity().getContentResolver().notifyChange( DataProvider.URI_STATEMENT, null );
					Toast.makeText(getActivity(), getString(R.string.msg_sql_imported, sqls.length), Toast.LENGTH_SHORT).show();
					// Leaves the import screen, returning to whatever the back stack held before.
					getFragmentManager().popBackStack();
				}
			}

			break;
		}
	}

	@Override
	public void onFileSelected(Activity activity, File file) {
		// Only fills the path field; reading happens when preview or import is pressed.
		EditText path = (EditText)getView().findViewById(R.id.edittext_sql_script);
		path.setText(file.getAbsolutePath());
	}

	private String[] readStatements( ) {
		String[] statements = null;
		EditText etPath = (EditText)getView().findViewById(R.id.edittext_sql_script);
		String path = etPath.getText().toString();
		// An empty or whitespace-only path is rejected with a toast, and null is returned.
		if( path==null || path.trim().length()==0 ) {
			Toast.makeText( getActivity(), R.string.msg_no_file_selected, Toast.LENGTH_SHORT ).show();
		} else {
			File file = new File(path);
			try {
				InputStreamReader reader = new InputStreamReader(new FileInputStream(file));
				// Decoded with the platform default charset, read in chunks of 1024 characters.
				StringBuffer fileContent = new StringBuffer("");
				int length;
				char[] buffer = new char[1024];
				while ((length = reader.read(buffer)) != -1) {
					fileContent.append(buffer, 0, length);
				}
				reader.close();
				// Splits after a semicolon that ends a line, together with the whitespace after
				// it; MULTILINE lets $ match at each line end. It also splits at the word GO,
				// case-sensitive, but not inside a longer word. A semicolon inside a line does not
				// split.
				// "SELECT 1;\r\nSELECT 2;\n" gives SELECT 1 and SELECT 2. split drops trailing
				// empty strings, but a leading one is kept.
				Pattern pattern = Pattern.compile(";\\s*$\\s*|\\bGO\\b", Pattern.MULTILINE);
				statements = pattern.split(fileContent);

			} catch (IOException exception) {
				Log.w(TAG, exception);
				Toast.makeText( getActivity(), getString(R.string.msg_file_not_readable, file), Toast.LENGTH_LONG ).show();
			}
		}
		return statements;
	}
}
