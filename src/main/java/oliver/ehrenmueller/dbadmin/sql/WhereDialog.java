/*
 * Lists the current WHERE tokens for removal, followed by the query's columns for adding. Removing
 * a token edits mSQL and refreshes the SQL. Picking a column opens WhereConditionDialog for it,
 * and its choice goes either straight into mSQL or on to a value dialog.
 */
package oliver.ehrenmueller.dbadmin.sql;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class WhereDialog extends AbstractSQLDialog 
	implements DialogInterface.OnClickListener {

	private List<QueryOption> mColumns;
	private static final String ARG_COLUMN = "column";
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // Without any table there are no columns to offer, so the FROM dialog is shown first.
	    if (mSQL.getTables().isEmpty()) {
			showDialog(Keyword.from);
		}
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    builder.setTitle( Keyword.where.expression() );

    	mColumns = new ArrayList<QueryOption>();
    	for( String token : mSQL.getTokens(Keyword.where) ) {
    		mColumns.add( new QueryOption(Option.remove, token) );
    	}
    	for( String column : getQueryColumns() ) {
    		mColumns.add( new QueryOption(Option.add, column) );
    	}

    	builder.setItems( toArray(mColumns), this);
	    builder.setNegativeButton(android.R.string.cancel, this);
	    return builder.create();
	}

	public void onClick(DialogInterface dialog, int which) {
	    switch (which) {
	        case Dialog.BUTTON_NEGATIVE:
	            break;
	        default:
	        	// Positions match mColumns: the remove entries come first, then the add entries.
	        	QueryOption option = mColumns.get( which);
	        	switch( option.option ) {
	        	case remove:
	        		mSQL.getTokens( Keyword.where ).remove(option.token);
	        		updateSQL();
	        		break;
	        	case add:
	        		AbstractSQLDialog conditionDialog = new WhereConditionDialog();
	        		conditionDialog.addArgument(ARG_COLUMN, option.token);
	        	    showDialog( conditionDialog );
	        		break;
	        	}
	    }
	}
}
