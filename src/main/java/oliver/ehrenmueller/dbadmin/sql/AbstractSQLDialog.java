package oliver.ehrenmueller.dbadmin.sql;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import oliver.ehrenmueller.dbadmin.DatabaseActivity;
import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.SQLFragment;
import oliver.ehrenmueller.dbadmin.utils.SQLiteDataType;

/** Abstract parent class of all SQL dialog and frament classes. */
public abstract class AbstractSQLDialog extends DialogFragment {

	private static final String TAG = AbstractSQLDialog.class.getSimpleName();

	/** Token that indicates that all values are selected. */
	protected static final String TOKEN_DEFAULT = "*";

	/** Tag name to connect to dialog fragment. */
	public static final String DIALOG_TAG = "sql_dialog";

	/** A choice that can be selected from provided list. */
	enum Option {
		add(R.string.button_query_add_option), remove(R.string.button_query_remove_option);

		int textId;

		Option(int textId) {
			this.textId = textId;
		}
	}

	/**
	 * A choice as tuple of {@link Option} and the selected token.
	 */
	class QueryOption {

		Option option;
		String token;

		QueryOption(Option option, String token) {
			this.option = option;
			this.token = token;
		}

		@Override
		public String toString() {
			// Uses the fragment's resources, so the text can only be produced while the dialog is
			// attached.
			return getString(option.textId, token);
		}
	}

	/**
	 * SQL construct of the {@link DatabaseActivity}. Provided by
	 * {@link #onCreate(Bundle)}.
	 */
	protected SQL mSQL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must be a DatabaseActivity or this cast throws. All dialogs share the
		// SQL object it returns, so edits made here change that object directly.
		mSQL = ((DatabaseActivity) getActivity()).getSQL(false);
	}

	/**
	 * Mark the {@link SQL} object as modified and update the SQL editor through
	 * broadcast.
	 */
	protected void updateSQL() {
		mSQL.markAsModified();
		// execute query
		Intent intent = DatabaseActivity.getRunQueryIntent(mSQL);
		// Sets the executeOnlySelects flag to true on the run request sent with the broadcast.
		intent.putExtra(DatabaseActivity.EXTRA_EXECUTE_ONLY_SELECTS, true);
		getActivity().sendBroadcast(intent);
	}

	/**
	 * Make the dialog for the keyword visible.
	 * 
	 * @param keyword
	 *            Dialog for this keyword is shown.
	 */
	protected void showDialog(Keyword keyword) {
		// newDialog() returns null when the keyword has no dialog class or cannot be instantiated.
		// The overload below then leaves this dialog open.
		showDialog(keyword.newDialog());
	}

	/**
	 * Show dialog.
	 * 
	 * @param dialog
	 *            Dialog to be shown.
	 */
	protected void showDialog(AbstractSQLDialog dialog) {
		if (dialog != null) {
			// The next dialog is shown before this one is dismissed. When the dialog is null,
			// nothing happens and the current dialog stays visible.
			dialog.show(getFragmentManager(), DIALOG_TAG);
			dismiss();
		}
	}

	/**
	 * Query the given string column from the database. The data is extracted
	 * from the projection of the query.
	 * 
	 * @param column
	 *            Index of the column to be queried.
	 * @param query
	 *            ID of the query string in the resources.
	 * @param queryArgs
	 *            Arguments for the query string.
	 * @return Content of the extrcted column.
	 */
	protected List<String> queryStringColumn(int column, int query, String... queryArgs) {
		List<String> content;
		try {
			SQLFragment sqlFragment = (SQLFragment) getFragmentManager().findFragmentById(R.id.fragmentSQL);
			content = new ArrayList<String>();
			Cursor cursor = sqlFragment.query(query, queryArgs);
			while (cursor.moveToNext()) {
				try {
					// A row that fails to read is logged and skipped, so the remaining rows are
					// still collected.
					content.add(cursor.getString(column));
				} catch (Exception e) {
					Log.w(TAG, e);
				}
			}
			cursor.close();
		} catch (SQLiteException e) {
			Log.w(TAG, e);
			// The cast passes the arguments as separate format arguments rather than as one array.
			// This rebuilds the query text for the error message.
			String originalQuery = getString(query, (Object[]) queryArgs);
			CharSequence text = getString(R.string.msg_error_on_meta_query, originalQuery);
			Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
			// On failure the result is an immutable empty list, so callers must copy it before
			// adding entries.
			content = Collections.emptyList();
		}
		return content;
	}

	/**
	 * Query the data type of the given column in the given table.
	 * 
	 * @param table
	 *            Name of the table which is queried.
	 * @param column
	 *            Name of the column which data type is determined.
	 * @return Determined data type or {@link SQLiteDataType#TEXT} if could not
	 *         be determined.
	 */
	protected SQLiteDataType queryColumnType(String table, String column) {
		SQLiteDataType type;
		Cursor cursor = null;
		try {
			SQLFragment sqlFragment = (SQLFragment) getFragmentManager().findFragmentById(R.id.fragmentSQL);
			cursor = sqlFragment.query(R.string.pragma_table_info, table);
			// TEXT is the default when no row names the column. When several rows match, the last
			// one wins.
			type = SQLiteDataType.TEXT;
			while (cursor.moveToNext()) {
				if (cursor.getString(1).equals(column)) {
					// Upper-casing with Locale.US keeps type names such as "integer" mapping to
					// INTEGER under any device locale. A type name that is not an enum constant
					// makes valueOf throw. The catch below then reports it and falls back to TEXT.
					type = SQLiteDataType.valueOf(cursor.getString(2).toUpperCase(Locale.US));
				}
			}
			cursor.close();
		} catch (Exception e) {
			Log.w(TAG, e);
			if (cursor != null)
				cursor.close();
			String originalQuery = getString(R.string.pragma_table_info, table);
			CharSequence text = getString(R.string.msg_error_on_meta_query, originalQuery);
			Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
			type = SQLiteDataType.TEXT;
		}
		return type;
	}

	/**
	 * @return A list with all available columns from all tables in the SQL
	 *         query.
	 */
	protected List<String> getQueryColumns() {
		return getQueryColumns(new String[0]);
	}

	/**
	 * @param exclude
	 *            String to be excluded from list.
	 * @return A list with all available columns from all tables in the SQL
	 *         query. Without the entries listed for exclusion.
	 */
	protected List<String> getQueryColumns(String... exclude) {
		List<String> columns = new ArrayList<String>();
		// With zero tables the result stays empty.
		List<String> tables = mSQL.getTables();
		// check if prefixes must be added
		if (tables.size() == 1) {
			// use no prefix if only one table is available
			columns.addAll(queryStringColumn(1, R.string.pragma_table_info, tables.get(0)));
		} else if (tables.size() > 1) {
			// add prefixes if more than one table is available
			for (String table : tables) {
				for (String column : queryStringColumn(1, R.string.pragma_table_info, table)) {
					// For example, table "users" and column "id" give "users.id". Exclusions must
					// use this same prefixed form when several tables are selected.
					columns.add(table + "." + column);
				}
			}
		}
		// remove any excluded columns
		if (exclude != null) {
			for (String current : exclude) {
				// Only the first equal entry is removed. Names that are not in the list are
				// ignored.
				columns.remove(current);
			}
		}
		return columns;
	}

	/**
	 * Convert list of {@link QueryOption}s into array of containing the text
	 * representation for the {@link QueryOption}s.
	 * 
	 * @param listOptions
	 *            List of {@link QueryOption}s to be transformed.
	 * @return Text representations for the {@link QueryOption}s as array.
	 */
	protected String[] toArray(List<QueryOption> listOptions) {
		List<String> options = new ArrayList<String>();
		for (QueryOption option : listOptions) {
			options.add(option.toString());
		}
		return options.toArray(new String[options.size()]);
	}

	/**
	 * Add value as string element to the fragment arguments.
	 * 
	 * @param key
	 *            Key to store the data with.
	 * @param value
	 *            Value to store with the key.
	 */
	protected void addArgument(String key, String value) {
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
			// The new bundle is attached before it is filled. Writes then go into the bundle the
			// fragment holds. setArguments must run before the fragment is added to a manager.
			setArguments(args);
		}
		args.putString(key, value);
	}
}
