/*
 * Shows the comparison conditions for one WHERE column as a list, with one entry per Condition
 * constant in declaration order. Picking isnull or isnotnull adds the condition to mSQL at once.
 * Any other pick opens WhereValueDialog with the column and the condition's constant name. Cancel
 * reopens the WHERE dialog.
 */
package oliver.ehrenmueller.dbadmin.sql;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class WhereConditionDialog extends AbstractSQLDialog implements DialogInterface.OnClickListener {

	private List<String> mConditions;

	private static final String ARG_COLUMN = "column";
	private static final String ARG_CONDITION = "condition";

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		String column = getArguments().getString(ARG_COLUMN);

		builder.setTitle( Keyword.where.name() + " "+ column );

		mConditions = new ArrayList<String>();
		for (Condition condition : Condition.values()) {
			// Index i of this list is Condition.values()[i], and onClick relies on that to map the
			// clicked position back to a condition.
			mConditions.add( getString(condition.getColumnTextId(), column) );
		}

		builder.setItems( mConditions.toArray( new String[ mConditions.size() ] ), this);
		builder.setNegativeButton(android.R.string.cancel, this);

		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case Dialog.BUTTON_NEGATIVE:
			showDialog(Keyword.where);
			break;
		default:
			String column = getArguments().getString(ARG_COLUMN);
			Condition condition = Condition.values()[which];

			switch( condition ) {
			case isnull:
			case isnotnull:
				mSQL.add().column(column).condition( condition ).create();
				updateSQL();
				break;
			default:
			    WhereValueDialog valueDialog = new WhereValueDialog();
			    valueDialog.addArgument(ARG_COLUMN, column);
			    valueDialog.addArgument(ARG_CONDITION, condition.name());
				showDialog( valueDialog );
			}
		}
	}

}
