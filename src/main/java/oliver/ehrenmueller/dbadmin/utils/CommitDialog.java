/*
 * Asks the user to confirm committing pending SQL changes to a database and lists them grouped by
 * statement mode. setSqls and setDatabaseName must be called before the dialog is created, because
 * onCreateDialog reads both fields and they are not saved in instance state. The buttons act on
 * the host activity: commit goes to DatabaseActivity or ShortCutActivity, rollback (offered only
 * in DatabaseActivity) reloads the database, and declining or cancelling closes a
 * ShortCutActivity.
 */
package oliver.ehrenmueller.dbadmin.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import oliver.ehrenmueller.dbadmin.DatabaseActivity;
import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.ShortCutActivity;
import oliver.ehrenmueller.dbadmin.sql.Keyword;
import oliver.ehrenmueller.dbadmin.su.Utils;

public class CommitDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private List<UncommittedSQL> mSQLs;
    private String databaseName;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	builder.setIcon(R.drawable.ic_action_flash);
	builder.setTitle(R.string.title_commit);

	final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_commit, null);
	TextView textView = (TextView) view.findViewById(R.id.commitWarning);
	textView.setText(getString(R.string.msg_commit_warning, databaseName));

	// null is passed for the app here, whereas the restore dialog passes the target's app.
	Utils.updateKillProcessCheckBox(getActivity(), view, null);

	LinearLayout list = (LinearLayout) view.findViewById(android.R.id.list);

	for (Keyword mode : Keyword.MODES) {
	    // The count text is preferred; if it is empty the mode's own text is used, and a mode
	    // where both are empty gets no header and no statements.
	    String text = UncommittedSQL.getCountString(getActivity(), mSQLs, mode);
	    if (text.length() == 0) {
		text = UncommittedSQL.getString(getActivity(), mSQLs, mode);
	    }

	    if (text.length() != 0) { // mode is present
		TextView tv = new TextView(getActivity());
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));
		tv.setTextAppearance(getActivity(), R.style.DialogMediumText);
		tv.setText(text);
		list.addView(tv);

		// Under each header, the statements of that mode are added in list order.
		for (UncommittedSQL sql : mSQLs) {
		    if (sql.getMode() == mode) {
			tv = new TextView(getActivity());
			tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
			tv.setTextAppearance(getActivity(), R.style.DialogSmallText);
			tv.setText(sql.getSql());
			list.addView(tv);
		    }
		}
	    }
	}

	builder.setView(view);

	builder.setPositiveButton(R.string.button_commit_changes, this);
	if (getActivity() instanceof DatabaseActivity) {
	    builder.setNeutralButton(R.string.button_rollback_changes, this);
	}
	builder.setNegativeButton(android.R.string.cancel, this);

	AlertDialog dialog = builder.create();
	dialog.setInverseBackgroundForced(true);
	return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
	switch (which) {
	case DialogInterface.BUTTON_POSITIVE:
	    boolean killProcesses = Utils.isKillProzessChecked(getActivity(), dialog);
	    if (getActivity() instanceof DatabaseActivity) {
		((DatabaseActivity) getActivity()).commitDatabase(killProcesses);
	    }
	    else
		if (getActivity() instanceof ShortCutActivity) {
		    ((ShortCutActivity) getActivity()).commitDatabase(killProcesses);
		}
	    break;
	case DialogInterface.BUTTON_NEUTRAL:
	    ((DatabaseActivity) getActivity()).reloadDatabase();
	    break;
	case DialogInterface.BUTTON_NEGATIVE:
	    // A shortcut host has no screen of its own to return to, so declining finishes it.
	    if (getActivity() instanceof ShortCutActivity) {
		((ShortCutActivity) getActivity()).finish();
	    }
	    break;
	default:
	    break;
	}
    }

    public void setSqls(List<UncommittedSQL> mSQLs) {
	this.mSQLs = mSQLs;
    }

    public void setDatabaseName(String databaseName) {
	this.databaseName = databaseName;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
	super.onCancel(dialog);
	// Back or a touch outside cancels the dialog without any button click, so a ShortCutActivity
	// is also finished here.
	if (getActivity() instanceof ShortCutActivity) {
	    ((ShortCutActivity) getActivity()).finish();
	}
    }
}
