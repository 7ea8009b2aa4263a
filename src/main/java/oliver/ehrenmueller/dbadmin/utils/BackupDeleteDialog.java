/*
 * Confirms with yes or no before removing the backup passed as a serialized File under ARG_FILE.
 * On yes it deletes the file, removes the provider row whose path equals that file's absolute
 * path, shows a short toast, and broadcasts ACTION_LOAD_OVERVIEW so the overview drops the entry.
 */
package oliver.ehrenmueller.dbadmin.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import java.io.File;

import oliver.ehrenmueller.dbadmin.OverviewFragment;
import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.data.DataProvider;

/**
 * Asks before deleting a backup file and its record.
 */
public class BackupDeleteDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String ARG_FILE = "file";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	File file = (File) getArguments().getSerializable(ARG_FILE);
	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	builder.setIcon(R.drawable.ic_action_trash);
	builder.setTitle(R.string.title_delete_backup);
	builder.setMessage(getString(R.string.msg_delete_backup, file.getAbsolutePath()));
	builder.setPositiveButton(android.R.string.yes, this);
	builder.setNegativeButton(android.R.string.no, this);
	return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
	if (which == Dialog.BUTTON_POSITIVE) {
	    File file = (File) getArguments().getSerializable(ARG_FILE);
	    // The result of delete is ignored, so the record is still removed and the toast still
	    // shown when the file was already gone.
	    file.delete();
	    // Matches the row by absolute path, the same form BackupCreateDialog stores in the path
	    // column.
	    getActivity().getContentResolver().delete(DataProvider.URI_BACKUP, "path=?",
		    new String[] { file.getAbsolutePath() });
	    Toast.makeText(getActivity(), getString(R.string.msg_backup_deleted, file.getName()), Toast.LENGTH_SHORT)
		    .show();
	    getActivity().sendBroadcast(new Intent(OverviewFragment.ACTION_LOAD_OVERVIEW));
	}
    }
}
