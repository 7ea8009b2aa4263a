/*
 * Holds an editable SQL statement and a row of keyword buttons, and hands the text to the hosting
 * activity. Button ids map to keywords in onCreate, which must run before onCreateView attaches a
 * listener to each mapped button. Run and bookmark are layout buttons below Honeycomb and
 * action-bar items from Honeycomb on, and both paths lead to runSQL and showSavedSQLs. Running
 * broadcasts the text through DatabaseActivity's run-query intent. A keyword button makes the
 * activity refresh its SQL and then opens that keyword's dialog.
 */
package oliver.ehrenmueller.dbadmin;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import oliver.ehrenmueller.dbadmin.sql.AbstractSQLDialog;
import oliver.ehrenmueller.dbadmin.sql.Keyword;
import oliver.ehrenmueller.dbadmin.sql.SQL;

public class SQLFragment extends AbstractDatabaseFragment implements View.OnClickListener {

	public static final String EXTRA_SQL = "sql";

	private EditText mSQLInput;
	/**
	 * onCreateView walks these keys to wire buttons, and onClick fetches the dialog by id, so a
	 * new keyword button needs an entry here and a case in onClick.
	 */
	private SparseArray<Keyword> mKeywords;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set up mapping of button ids to SQL keywords
		mKeywords = new SparseArray<Keyword>();
		mKeywords.put(R.id.buttonUpdate, Keyword.update );
		mKeywords.put(R.id.buttonDelete, Keyword.delete );
		mKeywords.put(R.id.buttonSelect, Keyword.select );
		mKeywords.put(R.id.buttonFrom, Keyword.from );
		mKeywords.put(R.id.buttonWhere, Keyword.where );
		mKeywords.put(R.id.buttonOrderBy, Keyword.orderBy );

		setHasOptionsMenu(true);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sql_input, container, false);

		// set click event handler for buttons
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
		{
			view.findViewById(R.id.buttonRunSQL).setOnClickListener(this);
			view.findViewById(R.id.buttonBookmarkSQL).setOnClickListener(this);
		}
		else
		{
			view.findViewById(R.id.buttonClear).setOnClickListener(this);
		}
		mSQLInput = (EditText) view.findViewById(R.id.sqlInput);

		for (int i = 0; i < mKeywords.size(); i++) {
			view.findViewById(mKeywords.keyAt(i)).setOnClickListener(this);
		}

		return view;
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// updateSQL needs mSQLInput and getView, which exist only after onCreateView, so a
		// passed-in statement is loaded here and not in onCreate.
		if( getArguments() != null && getArguments().containsKey(EXTRA_SQL) )
		{
			SQL sql = getArguments().getParcelable(EXTRA_SQL);
			updateSQL(sql);
		}
	}

	@Override @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			MenuItem item = menu.add(0, R.id.buttonBookmarkSQL, 0, R.string.desc_bookmark);
			item.setIcon( R.drawable.ic_action_bookmark );
			item.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );

			item = menu.add(0, R.id.buttonRunSQL, 0, R.string.desc_run_sql );
			item.setIcon( R.drawable.ic_action_send );
			item.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch( item.getItemId() )
		{
		case R.id.buttonRunSQL:
			runSQL();
			break;
		case R.id.buttonBookmarkSQL:
			showSavedSQLs();
			break;
		default:
			result = super.onOptionsItemSelected( item );
		}
		return result;
	}

	@Override public void onClick(View buttonView) {
		// A null view counts as the run button, so onClick(null) executes the current text.
		int buttonId = buttonView == null ? R.id.buttonRunSQL : buttonView.getId();
		switch (buttonId) {
		case R.id.buttonRunSQL:
			runSQL();
			break;
		case R.id.buttonBookmarkSQL:
			showSavedSQLs();
			break;
		case R.id.buttonClear:
			updateSQL(null);
			break;
		case R.id.buttonDelete:
		case R.id.buttonFrom:
		case R.id.buttonOrderBy:
		case R.id.buttonSelect:
		case R.id.buttonUpdate:
		case R.id.buttonWhere:
			// The keyboard is hidden before the keyword dialog opens over the input field.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSQLInput.getWindowToken(), 0);
			// have the activity refresh its SQL statement
			getDatabaseActivity().getSQL( true );
			// actually show the dialog now
			AbstractSQLDialog dialog = mKeywords.get(buttonId).newDialog();
			// The dialog gets an empty bundle, so it has arguments instead of none.
			dialog.setArguments(new Bundle());
			dialog.show(getFragmentManager(), AbstractSQLDialog.DIALOG_TAG);
			break;
		}
	}

	private void runSQL() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSQLInput.getWindowToken(), 0);
		getActivity().sendBroadcast(DatabaseActivity.getRunQueryIntent(getSQL()));
	}

	private void showSavedSQLs() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSQLInput.getWindowToken(), 0);
		BookmarkDialog bookmarks = new BookmarkDialog();
		Bundle args = new Bundle();
		// The bookmark dialog gets the last segment of the activity's data URI as the database
		// name, together with the current raw text.
		args.putString(BookmarkDialog.ARG_DATABASE_NAME, getActivity().getIntent().getData().getLastPathSegment());
		args.putString(BookmarkDialog.ARG_SQL, mSQLInput.getText().toString());
		bookmarks.setArguments(args);
		bookmarks.show(getFragmentManager(), "bookmarks_dialog");
	}

	/**
	 * With null the field is emptied and focus moves to the dummy view. Otherwise the text comes
	 * from sql.toString(), and if sql.setSelection places the cursor, the field takes focus with
	 * the keyboard shown.
	 */
	private void updateSQL(SQL sql) {
		String query = "";
		if( sql != null ) query = sql.toString();
		mSQLInput.setText(query);

		// set cursor position / selection in input field
		if( sql != null && sql.setSelection(mSQLInput) )
		{
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if( !imm.isActive(mSQLInput) )
			{
				// toggleSoftInput flips the keyboard state, so it is called only when the keyboard
				// is not active; otherwise it would hide it.
				imm.toggleSoftInput(0,0);
			}
			mSQLInput.requestFocus();
		}
		else
			getView().findViewById(R.id.focusDummy).requestFocus();
	}

	/**
	 * Before onCreateView, mSQLInput is null and the SQL is built from null.
	 */
	public SQL getSQL() {
		return new SQL(mSQLInput != null && mSQLInput.getText() != null ?
				mSQLInput.getText().toString() : null);
	}
}
