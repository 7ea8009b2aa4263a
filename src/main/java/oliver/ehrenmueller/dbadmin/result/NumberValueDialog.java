/*
 * Offers actions for a numeric cell: show its column as a number or as a date, edit the value, or
 * add WHERE conditions. The first three options are added in the order that onClick's indices 0 to
 * 2 expect.
 */
package oliver.ehrenmueller.dbadmin.result;

import android.app.Dialog;
import android.os.Bundle;

import java.text.DateFormat;
import java.util.Date;

import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.sql.Condition;

public class NumberValueDialog extends AbstractValueDialog {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The value at the cursor's current row is read and treated as epoch milliseconds for the
		// date preview.
		long number = mFragment.getCursor().getLong(mColumnIndex);
		mOptions.add(getString(R.string.button_view_as_number, number));
		
		String dateString = DateFormat.getDateTimeInstance().format(new Date(number));
		mOptions.add(getString(R.string.button_view_as_date, dateString));

		mOptions.add(getString(R.string.button_update_value));
		
		// where
		add(Condition.equals, Condition.equalsNot, Condition.greater, Condition.lower);
		
		return createDialog();
	}

	@Override
	protected void onClick(int which) {
		switch (which){
		case 0:
			// A null format returns the column to plain display, and the reload makes either
			// format change visible.
			mFragment.setColumnFormat(mColumnIndex, null);
			mFragment.reloadData();
			break;
		case 1:
			mFragment.setColumnFormat(mColumnIndex, ColumnFormat.Date);
			mFragment.reloadData();
			break;
		case 2:
			UpdateValueDialog dialog = new UpdateValueDialog();
			dialog.init(this);
			dialog.show(getFragmentManager(), BACKSTACK);
			break;
		}
	}

}
