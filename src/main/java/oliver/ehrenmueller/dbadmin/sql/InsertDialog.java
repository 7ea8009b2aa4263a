package oliver.ehrenmueller.dbadmin.sql;

import android.os.Bundle;

/**
 * Dialog class for the INSERT command.
 */
public class InsertDialog extends AbstractSQLDialog {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This only switches the statement mode. No table or value is chosen here.
		mSQL.setMode(Keyword.insertInto);
	}
}
