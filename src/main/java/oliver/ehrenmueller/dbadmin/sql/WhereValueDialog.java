/*
 * Offers values for one WHERE column and condition, and adds the chosen one to mSQL. Position 0 is
 * a manual-entry item, followed by the columns from getQueryColumns(column), then the values read
 * from the column in SQL form. Cancel returns to WhereConditionDialog for the same column.
 */
package oliver.ehrenmueller.dbadmin.sql;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.utils.SQLUtils;
import oliver.ehrenmueller.dbadmin.utils.SQLiteDataType;

public class WhereValueDialog extends AbstractSQLDialog implements DialogInterface.OnClickListener {

	private static final String ARG_CONDITION = "condition";
	private static final String ARG_COLUMN = "column";

	private List<String> mValues;
	private int mColumnsCount;
	private SQLiteDataType mDataType;

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		String column = getArguments().getString(ARG_COLUMN);
		Condition condition = Condition.valueOf( getArguments().getString(ARG_CONDITION) );

		builder.setTitle( Keyword.where.expression() + " " + column + condition.getOperator() );

		String table = mSQL.getTables().get(0);
		// A qualified name is split at the dot, so orders.id queries table orders and column id;
		// otherwise the first FROM table is used.
		if( column.contains(".") ) {
			String[] array = column.split("\\.");
			table = array[0];
			column = array[1];
		}

		mValues = queryStringColumn(0, R.string.select_column_values, column, column, table, column );
		mDataType = queryColumnType(table, column);

		for( int i=0; i<mValues.size(); i++) {
			if( mValues.get(i)==null ) {
				mValues.set(i, SQLUtils.VALUE_NULL);
			} else if( TextUtils.isEmpty(mValues.get(i)) ) {
				mValues.set(i, SQLUtils.VALUE_EMPTY);
			} else if( mDataType!=SQLiteDataType.INTEGER && mDataType!=SQLiteDataType.REAL ) {
				mValues.set(i, "'" + mValues.get(i) + "'" );
			}
		}

		List<String> columns = getQueryColumns( column );
		mColumnsCount = columns.size();
		
		mValues.addAll( 0, columns );
		mValues.add( 0, getString( R.string.label_enter_value ) );

		builder.setItems( mValues.toArray( new String[ mValues.size() ] ), this);
		builder.setNegativeButton(android.R.string.cancel, this);

		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch( which ) {
		case Dialog.BUTTON_NEGATIVE:
			WhereConditionDialog conditionDialog = new WhereConditionDialog();
			conditionDialog.addArgument(ARG_COLUMN, getArguments().getString(ARG_COLUMN) );
			showDialog( conditionDialog );
			break;
		// Manual entry adds an empty value that is marked for editing.
		case 0:
			mSQL.add().column(getArguments().getString(ARG_COLUMN))
			.condition( getArguments().getString(ARG_CONDITION) )
			.value("").type( mDataType )
			.editValue()
			.create();
			updateSQL();
			break;
		default:
			// Positions 1 to mColumnsCount are column entries and are typed INTEGER; later
			// positions take the column's type. The outer quotes added above are stripped, so
			// 'abc' is stored as abc.
			SQLiteDataType type = (which <= mColumnsCount)? SQLiteDataType.INTEGER : mDataType;
			mSQL.add().column(getArguments().getString(ARG_COLUMN))
			.condition( getArguments().getString(ARG_CONDITION) )
			.value(mValues.get(which).replaceAll("'(.*)'", "$1")).type( type )
			.create();
			updateSQL();
		}
	}

}
