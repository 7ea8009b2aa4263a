/*
 * Builds an alert dialog that describes the database named by ARG_DATABASE_PATH (file name, owning
 * app from Utils.getApp, size, user version, target folder) and offers an editable backup name. On
 * the positive button it copies the bytes at ARG_SOURCE_PATH, which may be a different file from
 * the database path, into a per-app folder under getExternalFilesDir. It then records the app, the
 * database file name and the backup path through DataProvider.URI_BACKUP, and broadcasts
 * ACTION_LOAD_OVERVIEW. mApp and mFileName are set in onCreateDialog and read in onClick, so the
 * dialog must be created before a click can arrive.
 */
package oliver.ehrenmueller.dbadmin.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import oliver.ehrenmueller.dbadmin.OverviewFragment;
import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.data.DataProvider;
import oliver.ehrenmueller.dbadmin.su.Utils;

/**
 * Copies the opened database into the backup folder of the app owning it, under a name the user
 * may change. The default name ends in "-yyyyMMdd-HHmm", which the overview shows as the date.
 */
public class BackupCreateDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String TAG = BackupCreateDialog.class.getSimpleName();

    /**
     * Argument keys; size and user version are passed as ready-made strings and shown as given.
     */
    public static final String ARG_SOURCE_PATH = "sourcePath";
    public static final String ARG_DATABASE_PATH = "databasePath";
    public static final String ARG_USER_VERSION = "userVersion";
    public static final String ARG_FILE_SIZE = "fileSize";

    private App mApp;
    private EditText mFileName;

    private void setText(View view, int targetView, String text) {
	TextView tv = (TextView) view.findViewById(targetView);
	tv.setText(text);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	String databasePath = getArguments().getString(ARG_DATABASE_PATH);
	String fileName = databasePath.replaceAll(".*/", "");
	mApp = Utils.getApp(getActivity(), databasePath);

	View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_create_backup, null);
	setText(view, android.R.id.text1, fileName);
	setText(view, android.R.id.text2, mApp.packageName);
	((ImageView) view.findViewById(android.R.id.icon)).setImageDrawable(mApp.icon);
	setText(view, R.id.databaseFile, databasePath);
	setText(view, R.id.fileSize, getArguments().getString(ARG_FILE_SIZE));
	setText(view, R.id.userVersion, getArguments().getString(ARG_USER_VERSION));
	// One folder per owning app: the package name is passed as the type to getExternalFilesDir,
	// which makes it a subfolder of this app's external files directory.
	setText(view, R.id.directory, getActivity().getExternalFilesDir(mApp.packageName).getAbsolutePath());
	mFileName = (EditText) view.findViewById(R.id.fileName);
	// Locale.US keeps the date digits ASCII; a backup of shop.db made at 14:05 is named shop.db,
	// then a dash and the eight-digit date, then -1405.
	mFileName.setText(fileName + new SimpleDateFormat("-yyyyMMdd-HHmm", Locale.US).format(new Date()));

	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	builder.setIcon(R.drawable.ic_action_export);
	builder.setTitle(R.string.title_create_backup);
	builder.setView(view);
	builder.setPositiveButton(R.string.button_create_backup, this);
	builder.setNegativeButton(android.R.string.cancel, this);
	return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
	// The cancel button reaches this listener too; only the positive button makes a backup.
	if (which != Dialog.BUTTON_POSITIVE) {
	    return;
	}
	// The target folder is on external storage, so nothing is copied unless the media is mounted.
	if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	    Toast.makeText(getActivity(), R.string.msg_no_external_storage, Toast.LENGTH_LONG).show();
	    return;
	}
	File directory = getActivity().getExternalFilesDir(mApp.packageName);
	// Only surrounding spaces are trimmed from the typed name; an existing file of that name is
	// overwritten by the FileOutputStream.
	File backup = new File(directory, mFileName.getText().toString().trim());
	try {
	    // The result of mkdirs is ignored; if the folder cannot be made, opening the output stream
	    // throws and the catch below reports it.
	    directory.mkdirs();
	    InputStream in = new FileInputStream(getArguments().getString(ARG_SOURCE_PATH));
	    OutputStream out = new FileOutputStream(backup);
	    // Copies in 8 KB chunks; only the length bytes of each read are written, so a short last
	    // chunk is not padded.
	    byte[] buffer = new byte[8192];
	    int length;
	    while ((length = in.read(buffer)) != -1) {
		out.write(buffer, 0, length);
	    }
	    in.close();
	    out.close();

	    // register backup
	    ContentValues values = new ContentValues();
	    values.put("app", mApp.packageName);
	    // The database column gets the bare file name, stripped the same way as in onCreateDialog.
	    values.put("database", getArguments().getString(ARG_DATABASE_PATH).replaceAll(".*/", ""));
	    values.put("path", backup.getAbsolutePath());
	    getActivity().getContentResolver().insert(DataProvider.URI_BACKUP, values);

	    Toast.makeText(getActivity(), getString(R.string.msg_backup_created, backup), Toast.LENGTH_LONG).show();
	    getActivity().sendBroadcast(new Intent(OverviewFragment.ACTION_LOAD_OVERVIEW));
	} catch (IOException e) {
	    // A failed read or write ends here before the insert, so no record is made for a failed
	    // copy.
	    Log.w(TAG, e);
	    Toast.makeText(getActivity(), getString(R.string.msg_creating_backup_failed, e.getLocalizedMessage()),
		    Toast.LENGTH_LONG).show();
	}
    }
}
