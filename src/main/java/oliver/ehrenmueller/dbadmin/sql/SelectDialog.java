package oliver.ehrenmueller.dbadmin.sql;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.List;

import oliver.ehrenmueller.dbadmin.R;

/**
 * A dialog to select columns for a select statement (as opposed to show all).
 */
public class SelectDialog extends AbstractSQLDialog implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A non-SELECT statement is converted and this dialog closes instead of listing columns.
		if (mSQL.getMode() != Keyword.select) {
			mSQL.setMode(Keyword.select);
			updateSQL();
			dismiss();
		}
		// a table has to be chosen first
		if (mSQL.getTokens(Keyword.from).isEmpty()) {
			showDialog(Keyword.from);
		}
	}

	private List<String> mDialogTokens;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(Keyword.select.expression());

		mDialogTokens = getQueryColumns();

		// insert unknown tokens at the top of the list of columns - so that we can check them in the dialog
		int pos = 0;
		// Selected columns that getQueryColumns does not return are inserted at the top in their
		// current order, skipping "*", so they can also be shown checked.
		for (String token : mSQL.getTokens(Keyword.select)) {
			if (!token.equals(SQL.DEFAULT_TOKEN) && !mDialogTokens.contains(token))
				mDialogTokens.add(pos++, token);
		}

		// check those selection columns that are part of the SELECT clause
		boolean[] checkedColumns = new boolean[mDialogTokens.size()];
		// checkedColumns must follow mDialogTokens' order, including the entries inserted above.
		for (String token : mSQL.getTokens(Keyword.select)) {
			if (mDialogTokens.contains(token))
				checkedColumns[mDialogTokens.indexOf(token)] = true;
		}

		builder.setMultiChoiceItems(mDialogTokens.toArray(new String[mDialogTokens.size()]), checkedColumns, this);
		builder.setNeutralButton(R.string.button_select_all, this);
		builder.setPositiveButton(android.R.string.ok, this);
		builder.setNegativeButton(android.R.string.cancel, this);
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case AlertDialog.BUTTON_NEUTRAL:
				// "Select all" replaces the column list with "*", then applies it like OK.
				mSQL.getTokens(Keyword.select).clear();
				mSQL.getTokens(Keyword.select).add(SQL.DEFAULT_TOKEN);
				// fallthru
			case AlertDialog.BUTTON_POSITIVE:
				updateSQL();
				break;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		List<String> tokens = mSQL.getTokens(Keyword.select);
		if (isChecked) {
			// Toggling edits the SELECT tokens immediately. Checking any column drops "*" so that
			// only chosen columns are listed.
			tokens.remove(SQL.DEFAULT_TOKEN);
			tokens.add(mDialogTokens.get(which));
		} else {
			tokens.remove(mDialogTokens.get(which));
		}
	}
}
