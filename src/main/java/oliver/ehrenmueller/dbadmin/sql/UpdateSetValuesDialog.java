package oliver.ehrenmueller.dbadmin.sql;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.result.StringValueDialog;
import oliver.ehrenmueller.dbadmin.utils.SQLiteDataType;

public class UpdateSetValuesDialog extends AbstractSQLDialog implements DialogInterface.OnClickListener
{
	static final String ARG_COLUMN = "column";
	private List<String> mValues;
	private SQLiteDataType mDataType;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String column = getArguments().getString(ARG_COLUMN);
		builder.setTitle(Keyword.set.expression() + " " + column);

		String table = mSQL.getTables().get(0);

		// The column may be qualified with its table name as 'table.column'
		if (column.contains("."))
		{
			// "t.c" gives table "t" and column "c"; only the first two parts are used.
			String[] components = column.split("\\.");
			table = components[0];
			column = components[1];
		}

		mValues = queryStringColumn(0, R.string.select_column_values, column, column, table, column);

		mDataType = queryColumnType(table, column);

		// Build alert depending on successful query
		if (mValues == null)
		{
			// Show an error message if the values could not be queried
			builder.setMessage(getString(R.string.msg_select_column_values_failed, column, table));
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
		}
		else
		{
			// Remove values too large to be shown
			int valuesSize = mValues.size();
			// Values longer than TEXT_MAX_LENGTH characters are dropped, and the toast appears only if any
			// were removed.
			for (Iterator<String> it = mValues.iterator(); it.hasNext(); )
			{
				String val = it.next();
				if (val != null && val.length() > StringValueDialog.TEXT_MAX_LENGTH) it.remove();
			}
			if (mValues.size() != valuesSize)
			{
				Toast.makeText(getActivity(), R.string.msg_large_values_skipped, Toast.LENGTH_SHORT).show();
			}

			// Remove null value from the list
			// It appears in the list when there is at least one null value in column
			mValues.remove(null);

			// Add option to enter a value manually
			mValues.add(0, getString(R.string.label_enter_value));
			// Add special option for SQLite null
			mValues.add(1, getString(R.string.label_set_null));
			// Positions 0 and 1 hold the two fixed entries, so data values start at 2 and onClick
			// indexes mValues directly.
			builder.setItems(mValues.toArray(new String[mValues.size()]), this);

			builder.setNegativeButton(android.R.string.cancel, this);
		}
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		String column = getArguments().getString(ARG_COLUMN);
		switch (which)
		{
			case AlertDialog.BUTTON_NEGATIVE:
				break;
			// An empty value marked for editing, so the cursor lands where the user types the
			// value.
			case 0: // "label_enter_value" selected
				mSQL.add().keyword(Keyword.set).column(column).value("").type(mDataType)
						.editValue().create();
				updateSQL();
				break;
			// No value plus omitIsNull keeps the equals condition. The expression ends in the text
			// null instead of becoming IS NULL.
			case 1: // "label_set_null" selected
				mSQL.add().keyword(Keyword.set).column(column)
						.type(mDataType).omitIsNull().create();
				updateSQL();
				break;
			// which is at least 2 here and maps straight into mValues, because the two fixed
			// labels occupy 0 and 1.
			default: // Handle one of the data values selected
				mSQL.add()
						.keyword(Keyword.set)
						.column(column)
						.value(mValues.get(which))
						.type(mDataType).editValue().create();
				updateSQL();
				break;
		}
	}

}
