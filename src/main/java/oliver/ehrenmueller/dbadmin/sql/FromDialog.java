package oliver.ehrenmueller.dbadmin.sql;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.List;

import oliver.ehrenmueller.dbadmin.R;

/**
 * Dialog class for the FROM clause.
 */
public class FromDialog extends AbstractSQLDialog implements DialogInterface.OnMultiChoiceClickListener,
		DialogInterface.OnClickListener {

	/**
	 * List containing available and nameable tables in the database.
	 */
	private List<String> mTables;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(Keyword.from.expression());
		mTables = queryStringColumn(1, R.string.select_tables);
		// Normal SELECT queries allow multiple tables in the FROM clause
		if (mSQL.getMode() == Keyword.select) {
			boolean[] checked = new boolean[mTables.size()];
			for (String table : mSQL.getTokens(Keyword.from)) {
				if (mTables.contains(table)) {
					// Only FROM tokens that are in the queried table list get pre-checked. Other
					// tokens stay in the statement unchanged.
					checked[mTables.indexOf(table)] = true;
				}
			}
			// In this mode each checkbox click edits the FROM tokens at once. OK only refreshes
			// the statement.
			builder.setMultiChoiceItems(mTables.toArray(new String[mTables.size()]), checked, this);
			builder.setPositiveButton(android.R.string.ok, this);
		} else {
			// Other non-normal queries allow only a single table selection
			builder.setItems(mTables.toArray(new String[mTables.size()]), this);
		}
		builder.setNegativeButton(android.R.string.cancel, this);
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case Dialog.BUTTON_POSITIVE:
			// positive button is also intended to update the SQL statement
			updateSQL();
			break;
		case Dialog.BUTTON_NEGATIVE:
			break;
		default:
			// Here which is the index of the clicked list item. The shared token list is changed
			// in place and replaced by that single table.
			List<String> tokens = mSQL.getTokens(Keyword.from);
			// if list-item is clicked only the clicked table is kept
			tokens.clear();
			tokens.add(mTables.get(which));
			updateSQL();
			break;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		List<String> tokens = mSQL.getTokens(Keyword.from);
		// add or remove all selected items from tokens
		if (isChecked) {
			tokens.add(mTables.get(which));
		} else {
			tokens.remove(mTables.get(which));
		}
	}
}
