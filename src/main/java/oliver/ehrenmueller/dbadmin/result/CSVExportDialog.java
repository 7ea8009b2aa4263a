/*
 * Lets the user choose the CSV export options, restores and saves them in the default shared
 * preferences, and on OK starts a CSVExportTask on the target result fragment's cursor. The three
 * target radio buttons map to the task's clipboard, inline-text and attached-file modes.
 */
package oliver.ehrenmueller.dbadmin.result;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import oliver.ehrenmueller.dbadmin.R;

/**
 * Dialog to define all settings to export the data.
 */
public class CSVExportDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Preference keys that keep the last chosen options from one dialog to the next.
     */
    private static final String PREF_ONLY_CURRENT_PAGE = "csvOnlyCurrentPage";

    private static final String PREF_WITH_HEADER = "csvWithHeader";

    private static final String PREF_MODE = "csvMode";

    /**
     * Needed by the framework to recreate the dialog; it sets no target itself.
     */
    public CSVExportDialog() {
    }

    /**
     * onClick hands this fragment and its cursor to the export task. It is kept as the target
     * fragment, so that it is found again when the dialog is recreated.
     */
    public CSVExportDialog(SQLResultFragment sqlResultFragment) {
        setTargetFragment(sqlResultFragment, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_csv_export_dialog);
        builder.setIcon(R.drawable.ic_action_copy);

        // Restores the saved choices; with nothing saved, the header line and current-page-only
        // are on and the attached-file mode is selected.
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_csv_export, null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        setChecked(content, R.id.withHeaderline, prefs.getBoolean(PREF_WITH_HEADER, true));
        setChecked(content, R.id.onlyCurrentPage, prefs.getBoolean(PREF_ONLY_CURRENT_PAGE, true));
        int exportMode = prefs.getInt(PREF_MODE, CSVExportTask.MODE_FILE);
        setChecked(content, R.id.toClipboard, exportMode == CSVExportTask.MODE_CLIPBOARD);
        setChecked(content, R.id.asInlineText, exportMode == CSVExportTask.MODE_TEXT);
        setChecked(content, R.id.asAttachedFile, exportMode == CSVExportTask.MODE_FILE);
        builder.setView(content);

        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);

        AlertDialog dialog = builder.create();
        dialog.setInverseBackgroundForced(true);
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only OK exports; Cancel closes without saving the choices.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            int mode = 0;
            AlertDialog alertDialog = (AlertDialog) dialog;
            // The checks run in this order, so the last checked radio wins. With none checked,
            // mode stays 0, which matches no case in the task, so nothing is written.
            if (isChecked(alertDialog, R.id.toClipboard)) {
                mode = CSVExportTask.MODE_CLIPBOARD;
            }
            if (isChecked(alertDialog, R.id.asInlineText)) {
                mode = CSVExportTask.MODE_TEXT;
            }
            if (isChecked(alertDialog, R.id.asAttachedFile)) {
                mode = CSVExportTask.MODE_FILE;
            }
            boolean withHeader = isChecked(alertDialog, R.id.withHeaderline);
            boolean onlyCurrentPage = isChecked(alertDialog, R.id.onlyCurrentPage);

            // The choices are saved before exporting, so the next dialog opens with them; commit
            // writes synchronously.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(PREF_MODE, mode);
            edit.putBoolean(PREF_WITH_HEADER, withHeader);
            edit.putBoolean(PREF_ONLY_CURRENT_PAGE, onlyCurrentPage);
            edit.commit();

            // The target fragment supplies both the task's activity and the cursor to export.
            SQLResultFragment sqlResultFragment = (SQLResultFragment) getTargetFragment();
            CSVExportTask csvExportTask = new CSVExportTask(mode, withHeader, onlyCurrentPage, sqlResultFragment);
            csvExportTask.execute(sqlResultFragment.getCursor());
        }
    }

    /**
     * Looks the view up in the dialog window, which holds the inflated content once the dialog is
     * shown.
     */
    private boolean isChecked(AlertDialog dialog, int id) {
        return ((CompoundButton) dialog.findViewById(id)).isChecked();
    }

    private void setChecked(View view, int id, boolean isChecked) {
        ((CompoundButton) view.findViewById(id)).setChecked(isChecked);
    }
}
