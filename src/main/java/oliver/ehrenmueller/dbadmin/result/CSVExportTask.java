/*
 * Exports a result cursor as semicolon-separated UTF-8 text behind a spinner dialog. onPreExecute
 * opens the dialog. doInBackground writes the rows and, depending on the mode, either returns the
 * text or starts a share chooser with the text or with a file in the external cache directory.
 * onPostExecute closes the dialog, then copies the returned text to the clipboard or toasts a
 * recorded error. Only clipboard mode returns a non-null result, which is how onPostExecute tells
 * the cases apart.
 */
package oliver.ehrenmueller.dbadmin.result;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.utils.SQLUtils;

/**
 * Writes the CSV data (optionally with a header line) asynchronously and either copies
 * it to the clipboard or shares it as text or as an attached file.
 */
public class CSVExportTask extends AsyncTask<Cursor, Integer, String> {

    /**
     * Mode numbers chosen in CSVExportDialog and stored in preferences as these values.
     */
    public static final int MODE_CLIPBOARD = 1;

    public static final int MODE_TEXT = 2;

    public static final int MODE_FILE = 3;

    private final int mMode;

    private final boolean mWithHeader;

    /**
     * When set, the export starts at the fragment's first shown row and stops after one page.
     */
    private final boolean mOnlyCurrentPage;

    private final SQLResultFragment mSqlResultFragment;

    private ProgressDialog progressDialog;

    /** why the export failed, shown by onPostExecute */
    private String mError;

    CSVExportTask(int mode, boolean withHeader, boolean onlyCurrentPage, SQLResultFragment sqlResultFragment) {
        this.mMode = mode;
        this.mWithHeader = withHeader;
        this.mOnlyCurrentPage = onlyCurrentPage;
        this.mSqlResultFragment = sqlResultFragment;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(mSqlResultFragment.getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(R.string.title_csv_export_dialog);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIcon(R.drawable.ic_action_copy);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(Cursor... cursors) {
        ByteArrayOutputStream csvOutput;
        try {
            switch (mMode) {
                case CSVExportTask.MODE_CLIPBOARD:
                    csvOutput = new ByteArrayOutputStream();
                    writeToStream(csvOutput, cursors[0]);
                    // writeToStream closes the stream, but a ByteArrayOutputStream keeps its bytes
                    // readable after close, so the text can still be taken here.
                    return csvOutput.toString("UTF-8");

                case CSVExportTask.MODE_TEXT:
                    csvOutput = new ByteArrayOutputStream();
                    writeToStream(csvOutput, cursors[0]);
                    Intent shareTextIntent = new Intent(Intent.ACTION_SEND);
                    shareTextIntent.setType("text/plain");
                    shareTextIntent.putExtra(Intent.EXTRA_TEXT, csvOutput.toString("UTF-8"));
                    mSqlResultFragment.getActivity().startActivity(Intent.createChooser(shareTextIntent, "Share"));
                    break;

                case CSVExportTask.MODE_FILE:
                    File file = createFile();
                    FileOutputStream fileOutput = new FileOutputStream(file);
                    writeToStream(fileOutput, cursors[0]);
                    fileOutput.close();
                    Intent shareFileIntent = new Intent(Intent.ACTION_SEND);
                    shareFileIntent.setType("text/plain");
                    shareFileIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    mSqlResultFragment.getActivity().startActivity(Intent.createChooser(shareFileIntent, "Share"));
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
            mError = e.getLocalizedMessage();
        }
        return null;
    }

    /**
     * Names the file after the current SQL, replacing each run of non-word characters with one
     * underscore. For example, "SELECT * FROM t" gives SELECT_FROM_t.csv, so the same query
     * overwrites the same file.
     */
    private File createFile() {
        String sql = mSqlResultFragment.getDatabaseActivity().getSQL(false).toString();
        File dir = mSqlResultFragment.getActivity().getExternalCacheDir();
        return new File(dir, sql.replaceAll("\\W+", "_") + ".csv");
    }

    /**
     * Write the result table as CSV to the output stream, optionally with a header line.
     * Target encoding is always UTF-8 and a CRLF is used as newline.
     *
     * @param outputStream        where to write the result
     * @param cursor              result to write
     * @throws IOException
     */
    private void writeToStream(OutputStream outputStream, Cursor cursor) throws IOException {
        byte[] crlf = "\r\n".getBytes("UTF-8");
        byte[] separator = ";".getBytes("UTF-8");

        // An empty result writes nothing, not even the header line.
        if (cursor.moveToFirst()) {
            int i = 0;
            while (mWithHeader && i < cursor.getColumnCount()) {
                String columnName = cursor.getColumnName(i);
                if (columnName != null) {
                    outputStream.write(columnName.getBytes("UTF-8"));
                }
                // The last column ends the line with CRLF and every other column adds a separator,
                // so columns id and name give id;name followed by CRLF.
                outputStream.write(i + 1 == cursor.getColumnCount() ? crlf : separator);
                i++;
            }
            // mPositionFrom is the first row of the page the fragment shows; without the page
            // option, the export starts from row 0.
            cursor.moveToPosition(mOnlyCurrentPage ? mSqlResultFragment.mPositionFrom : 0);
            Integer remainder = mOnlyCurrentPage ? mSqlResultFragment.mTable.getMaxRowsPerPage() : null;
            int row = 1;
            do {
                for (int j = 0; j < cursor.getColumnCount(); j++) {
                    // A null value becomes an empty field between separators; a BLOB is written as
                    // the result table shows it.
                    String field = cursor.getType(j) == Cursor.FIELD_TYPE_BLOB ? SQLUtils.VALUE_BLOB : cursor.getString(j);
                    if (field != null) {
                        outputStream.write(field.getBytes("UTF-8"));
                    }
                    outputStream.write(j + 1 == cursor.getColumnCount() ? crlf : separator);
                }
                outputStream.flush();
                // row counts the rows already written. With 20 rows per page, the check is false
                // for rows 1 to 19 and breaks right after row 20; with remainder null, the loop
                // ends when the cursor runs out.
                if (remainder != null && row++ >= remainder) {
                    break;
                }
            } while (cursor.moveToNext());
        }
        // The stream is closed here, so callers must not write to it afterwards.
        outputStream.close();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // switch to a horizontal progress bar once the progress is known
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // values[0] is the progress and values[1] the maximum, so both must be published.
        progressDialog.setProgress(values[0]);
        progressDialog.setMax(values[1]);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onPostExecute(String result) {
        // The spinner closes whether the export succeeded or failed.
        progressDialog.cancel();
        if (result != null) {
            // put to clipboard
            ClipboardManager clipboard = (ClipboardManager) mSqlResultFragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip is labelled "csv" and holds the text that is returned only in clipboard
            // mode.
            clipboard.setPrimaryClip(ClipData.newPlainText("csv", result));
        } else if (mError != null) {
            Toast.makeText(mSqlResultFragment.getActivity(),
                    mSqlResultFragment.getString(R.string.label_error_occurred, mError), Toast.LENGTH_LONG).show();
        }
    }
}
