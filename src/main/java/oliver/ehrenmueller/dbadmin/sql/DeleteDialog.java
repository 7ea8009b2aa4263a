package oliver.ehrenmueller.dbadmin.sql;

import android.os.Bundle;

/**
 * Dialog class for the DELETE command.
 */
public class DeleteDialog extends AbstractSQLDialog {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSQL.setMode(Keyword.delete);
		// make sure a table is selected for deletion
		if (mSQL.getTokens(Keyword.from).isEmpty()) {
			// With no table chosen yet, the FROM dialog replaces this one. Otherwise the statement
			// is refreshed without showing any dialog.
			showDialog(Keyword.from);
		} else {
			dismiss();
			updateSQL();
		}
	}
}
