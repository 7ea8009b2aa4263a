package oliver.ehrenmueller.dbadmin.sql;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog class for the ORDER BY tokens.
 */
public class OrderByDialog extends AbstractSQLDialog implements DialogInterface.OnMultiChoiceClickListener,
		DialogInterface.OnClickListener {

	/**
	 * List of the displayed order by tokens.
	 */
	private List<String> mDialogTokens;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requires FROM statement
		if (mSQL.getTokens(Keyword.from).isEmpty()) {
			// With no FROM table the column list would be empty, so the FROM dialog is shown
			// instead and this one is dismissed.
			showDialog(Keyword.from);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(Keyword.orderBy.expression());
		// get all joined columns from the from statement
		mDialogTokens = new ArrayList<String>();
		for (String column : getQueryColumns()) {
			// Names with a space are quoted without the table prefix, for example t.first name
			// becomes t."first name".
			column = column.replaceAll("([^.]+ [^.]+)", "\"$1\"");
			// Entries come in pairs: an even index is ASC and the next odd index is DESC for the
			// same column. The click handler relies on this layout.
			mDialogTokens.add(column + SQL.SUFFIX_ASC);
			mDialogTokens.add(column + SQL.SUFFIX_DESC);
		}
		// Nothing is checked here. onStart checks the existing tokens once the list view exists.
		builder.setMultiChoiceItems(mDialogTokens.toArray(new String[mDialogTokens.size()]), null, this);
		builder.setPositiveButton(android.R.string.ok, this);
		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// make sure to insert existing order by clauses into list view
		ListView listView = ((AlertDialog) getDialog()).getListView();
		for (String orderBy : mSQL.getTokens(Keyword.orderBy)) {
			// Matching is by exact string, including the quotes and the ASC/DESC suffix. Tokens
			// written any other way stay unchecked.
			int itemIndex = mDialogTokens.indexOf(orderBy);
			if (itemIndex > -1) {
				listView.setItemChecked(itemIndex, true);
			}
		}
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
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		List<String> tokens = mSQL.getTokens(Keyword.orderBy);
		if (isChecked) {
			// alternative order by statements are unchecked and removed
			int alternativeWhich = (which % 2 == 0) ? which + 1 : which - 1;
			tokens.remove(mDialogTokens.get(alternativeWhich));
			((AlertDialog) getDialog()).getListView().setItemChecked(alternativeWhich, false);
			// add new order by clause
			tokens.add(mDialogTokens.get(which));
		} else {
			tokens.remove(mDialogTokens.get(which));
		}
	}
}
