/*
 * Lets the user pick the single table an UPDATE statement works on, then hands over to the SET
 * dialog. onCreate switches the shared statement to UPDATE mode. If the only UPDATE token is a
 * real table rather than the default "*", the SET dialog opens at once; otherwise a list of tables
 * is shown.
 */
package oliver.ehrenmueller.dbadmin.sql;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.List;

import oliver.ehrenmueller.dbadmin.R;

public class UpdateDialog extends AbstractSQLDialog implements DialogInterface.OnClickListener
{
	private List<String> mTables;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mSQL.setMode(Keyword.update);
		// Go straight to SET if a single table is already chosen
		if (mSQL.getTokens(Keyword.update).size() == 1 && !mSQL.isDefault(Keyword.update))
				showDialog(Keyword.set);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(Keyword.update.expression());

		this.mTables = queryStringColumn(1,R.string.select_tables);
		builder.setItems(mTables.toArray(new String[mTables.size()]),this);
		builder.setNegativeButton(android.R.string.cancel,this);
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
			// Item taps pass their list index, starting at 0, so the negative button constant
			// never collides with a table position.
			case AlertDialog.BUTTON_NEGATIVE:
				break;
			default:
				List<String> from = mSQL.getTokens(Keyword.update);
				// Clearing first leaves exactly one table under UPDATE, so a second pick replaces
				// the first instead of joining it.
				from.clear();
				from.add(mTables.get(which));
				showDialog(Keyword.set);
				break;
		}
	}

}
