/*
 * Confirms and then restores a database backup file over a target database that belongs to another
 * app. onCreateDialog first checks that the backup is an SQLite file and that an owning app is
 * found for the target path. Only then does it offer Yes/No buttons with file details and a
 * kill-process checkbox. Yes starts RestoreTask, which on a background thread copies the file as
 * root, sets permissions, reloads the host's database, optionally kills the app's background
 * processes and records the backup in the content provider. Both paths come from the fragment
 * arguments, so ARG_BACKUP_PATH and ARG_TARGET_PATH must be set before the dialog is shown.
 */
package oliver.ehrenmueller.dbadmin.utils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import oliver.ehrenmueller.dbadmin.DatabaseActivity;
import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.data.DataProvider;
import oliver.ehrenmueller.dbadmin.su.NoRootException;
import oliver.ehrenmueller.dbadmin.su.Utils;

public class BackupRestoreDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String TAG = BackupRestoreDialog.class.getSimpleName();

    public static final String ARG_BACKUP_PATH = "backupPath";
    public static final String ARG_TARGET_PATH = "targetPath";

    /**
     * Writes text into the TextView with the given id inside the inflated restore layout.
     */
    private void setText(View view, int targetView, String text) {
	TextView tv = (TextView) view.findViewById(targetView);
	tv.setText(text);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	AlertDialog dialog;
	String backupPath = getArguments().getString(ARG_BACKUP_PATH);

	// A backup that is not a database gets only a warning title and its path as the message, with
	// no buttons, so no restore can be started from it.
	if (FileUtils.isSQLiteDatabase(new File(backupPath)) == false) {
	    builder.setIcon(R.drawable.ic_action_warning);
	    builder.setTitle(R.string.title_backup_file_is_no_database);
	    builder.setMessage(backupPath);

	    dialog = builder.create();
	}
	else {
	    builder.setIcon(R.drawable.ic_action_flash);
	    builder.setTitle(R.string.title_restore_backup);

	    String originalPath = getArguments().getString(ARG_TARGET_PATH);
	    App app = Utils.getApp(getActivity(), originalPath);

	    if (app == null) {
		Log.w(TAG, "no app found for " + originalPath);
		// With showsDialog off, the fragment never displays the dialog it returns, so when the
		// target has no owning app nothing appears and no restore is offered.
		this.setShowsDialog(false); // cancel dialog
		dialog = builder.create();
	    }
	    else {
		// The greedy match removes everything up to the last slash, e.g. "/x/databases/notes.db"
		// becomes "notes.db".
		String fileName = originalPath.replaceAll(".*/", "");

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_restore_backup, null);
		setText(view, android.R.id.text1, fileName);
		setText(view, android.R.id.text2, app.packageName);

		ImageView iv = (ImageView) view.findViewById(android.R.id.icon);
		iv.setImageDrawable(app.icon);

		setText(view, R.id.backupFile, backupPath);
		setText(view, R.id.fileSize, FileUtils.toReadableSize(new File(backupPath).length()));
		setText(view, R.id.userVersion, FileUtils.readSQLiteUserVersion(backupPath));
		// The checkbox state set up here is read back in onClick through the dialog by
		// Utils.isKillProzessChecked.
		Utils.updateKillProcessCheckBox(getActivity(), view, app);

		builder.setView(view);

		builder.setPositiveButton(android.R.string.yes, this);
		builder.setNegativeButton(android.R.string.no, this);

		dialog = builder.create();
		dialog.setInverseBackgroundForced(true);
	    }
	}
	return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
	switch (which) {
	case Dialog.BUTTON_POSITIVE:
	    RestoreTask restoreTask = new RestoreTask();
	    restoreTask.mActivity = getActivity();
	    // Read while the dialog is still reachable, because the task only receives the boolean and
	    // never touches the dialog.
	    restoreTask.mKillProcesses = Utils.isKillProzessChecked(getActivity(), dialog);
	    // The backup path becomes params[0] and the target path params[1] in doInBackground.
	    restoreTask.execute(getArguments().getString(ARG_BACKUP_PATH),
		    getArguments().getString(ARG_TARGET_PATH));
	    break;
	case Dialog.BUTTON_NEGATIVE:
	case Dialog.BUTTON_NEUTRAL:
	    break;
	}
    }

    class RestoreTask extends AsyncTask<String, Void, Boolean> {

	ProgressDialog mProgress;
	FragmentActivity mActivity;
	boolean mKillProcesses;
	/** why the restore failed, shown by onCancelled */
	String mError;

	@Override
	protected void onPreExecute() {
	    // Runs on the UI thread before doInBackground; the progress dialog is dismissed in
	    // onPostExecute or onCancelled, whichever of them runs.
	    mProgress = ProgressDialog.show(mActivity, mActivity.getTitle(), mActivity
		    .getString(R.string.progress_restore_backup));
	}

	@Override
	protected Boolean doInBackground(String... params) {
	    File src = new File(params[0]);
	    File target = new File(params[1]);
	    App app = Utils.getApp(mActivity, target.getAbsolutePath());
	    Boolean success;
	    try {
		// UID of the app owning the database
		int uid = mActivity.getPackageManager().getApplicationInfo(app.packageName,
			PackageManager.GET_META_DATA).uid;

		// When the copy reports failure, the target path itself becomes the error text that
		// onCancelled shows.
		if (!Utils.copySU(uid, src, target)) {
		    mError = target.getAbsolutePath();
		    cancel(false);
		    return false;
		}
		// The path is wrapped in single quotes for the shell, and each embedded quote becomes '\''
		// (close, escaped quote, reopen), so a'b turns into 'a'\''b'.
		Utils.execSU("chmod 660 '" + target.getAbsolutePath().replace("'", "'\\''") + "'");

		// reload database
		((DatabaseActivity) mActivity).reloadDatabase();

		if (mKillProcesses) {
		    ActivityManager am = (ActivityManager) mActivity
			    .getSystemService(Context.ACTIVITY_SERVICE);
		    am.killBackgroundProcesses(app.packageName);
		}

		// register backup
		ContentValues values = new ContentValues();
		values.put("app", app.packageName);
		values.put("database", target.getAbsolutePath().replaceAll(".*/", ""));
		values.put("path", src.getAbsolutePath());

		ContentResolver resolver = mActivity.getContentResolver();

		// Update-then-insert keyed by the backup path: an already registered backup is updated in
		// place, otherwise a new row is added, so restoring the same file twice leaves one row.
		int count = resolver.update(DataProvider.URI_BACKUP, values,
			"path=?", new String[] { src.getAbsolutePath() });

		if (count == 0) {
		    resolver.insert(DataProvider.URI_BACKUP, values);
		}

		success = true;
	    }
	    catch (NoRootException e) {
		Log.e(TAG, e.getLocalizedMessage(), e);
		// After cancel() AsyncTask calls onCancelled instead of onPostExecute, so the error is
		// shown instead of the success toast.
		mError = e.getLocalizedMessage();
		cancel(false);
		success = false;
	    }
	    catch (PackageManager.NameNotFoundException e) {
		Log.e(TAG, e.getLocalizedMessage(), e);
		mError = e.getLocalizedMessage();
		cancel(false);
		success = false;
	    }
	    return success;
	}

	@Override
	protected void onPostExecute(Boolean result) {
	    // Reached only when the task was not cancelled, so the success toast never follows a
	    // failure.
	    mProgress.dismiss();
	    Toast.makeText(mActivity, R.string.msg_backup_restored, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onCancelled() {
	    mProgress.dismiss();
	    Toast.makeText(mActivity, mActivity.getString(R.string.label_error_occurred, mError), Toast.LENGTH_LONG).show();
	}
    }

}
