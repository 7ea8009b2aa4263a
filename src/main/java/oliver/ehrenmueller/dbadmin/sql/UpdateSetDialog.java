/*
 * Shows the menu for the SET clause of a single-table UPDATE. Existing SET expressions are listed
 * first as entries that remove themselves. The table's columns follow as entries that open
 * UpdateSetValuesDialog to choose a value. Removing an expression rewrites the shared statement at
 * once through updateSQL.
 */
package oliver.ehrenmueller.dbadmin.sql;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class UpdateSetDialog extends AbstractSQLDialog implements DialogInterface.OnClickListener
{
	private List<QueryOption> mColumns;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without exactly one table the SET clause has no target, so the table picker opens
		// instead.
		if (mSQL.getTables().size() != 1)
			showDialog(Keyword.update);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(Keyword.update.expression()+" "+mSQL.getTables().get(0)+" "+Keyword.set.expression());

		// This list is rebuilt on each dialog creation, so its order matches the shown items: SET
		// expressions first, then columns.
		mColumns = new ArrayList<QueryOption>();
		for (String expr : mSQL.getTokens(Keyword.set))
			mColumns.add(new QueryOption(Option.remove, expr));

		for (String column : getQueryColumns())
			mColumns.add(new QueryOption(Option.add, column));

		builder.setItems(toArray(mColumns), this);

		builder.setNegativeButton(android.R.string.cancel, this);
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
			case AlertDialog.BUTTON_NEGATIVE:
				break;
			default:
				// which is the tapped item's index into mColumns; with two SET expressions, index
				// 2 is the first column.
				QueryOption option = mColumns.get(which);
				switch (option.option)
				{
					case add:
						AbstractSQLDialog dialogNew = new UpdateSetValuesDialog();
						dialogNew.addArgument(UpdateSetValuesDialog.ARG_COLUMN, option.token);
						showDialog(dialogNew);
						break;
					case remove:
						mSQL.getTokens(Keyword.set).remove(option.token);
						updateSQL();
						break;
				}
		}
	}
}
