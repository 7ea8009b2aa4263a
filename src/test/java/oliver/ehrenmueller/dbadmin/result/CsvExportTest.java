/*
 * Runs a SELECT on the shop fixture, opens the export dialog of the shown result, and checks the
 * CSV that reaches the clipboard, the shared text of a chooser, or a file in the external cache.
 * Fields are separated by ";" and every row ends in CRLF. The select helper must run first: it
 * stores the result fragment that export and the tests read, and it waits until the table has laid
 * out a page. The "only current page" option depends on that page size.
 */
package oliver.ehrenmueller.dbadmin.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oliver.ehrenmueller.dbadmin.AppTestBase;
import oliver.ehrenmueller.dbadmin.DatabaseActivity;
import oliver.ehrenmueller.dbadmin.Host;
import oliver.ehrenmueller.dbadmin.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** A result is exported as CSV to the clipboard, as shared text or as a shared file. */
public class CsvExportTest extends AppTestBase {

    /**
     * Set by select and read by export, so export is only valid after a select in the same test.
     */
    private SQLResultFragment result;

    private DatabaseActivity select(String sql) throws Exception {
        DatabaseActivity activity = open(shop());
        run(activity, sql);
        result = (SQLResultFragment) content(activity);
        TextView title = result.getView().findViewById(R.id.sqlResultTitle);
        // Waiting for a page size above zero as well as the title ensures the table has measured
        // how many rows fit.
        Host.idleUntil(() -> title.getText().toString().startsWith("Rows") && result.mTable.getMaxRowsPerPage() > 0);
        return activity;
    }

    private void export(int mode, boolean header, boolean onlyPage) {
        result.getView().findViewById(R.id.buttonExportResult).performClick();
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((CompoundButton) dialog.findViewById(mode)).setChecked(true);
        ((CompoundButton) dialog.findViewById(R.id.withHeaderline)).setChecked(header);
        ((CompoundButton) dialog.findViewById(R.id.onlyCurrentPage)).setChecked(onlyPage);
        // settle lets the export write its output before the caller checks it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    private Intent shared(DatabaseActivity activity) {
        // Sharing wraps the real intent in an ACTION_CHOOSER intent, so the chooser is checked and
        // then unwrapped.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void allRowsWithHeaderToTheClipboardOrAsText() throws Exception {
        DatabaseActivity activity = select("SELECT name, price FROM item");
        export(R.id.toClipboard, true, false);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        Host.idleUntil(clipboard::hasPrimaryClip);
        // The header line comes first; numbers appear as stored, 1.5 and 2.
        assertEquals("name;price\r\napple;1.5\r\npear;2\r\nplum;2\r\n",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A second export in the same activity; with the header unticked, only data rows remain.
        export(R.id.asInlineText, false, false);
        assertEquals("apple;1.5\r\npear;2\r\nplum;2\r\n", shared(activity).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void blobCellIsWrittenAsTheTableShowsIt() throws Exception {
        DatabaseActivity activity = select("SELECT name, pic FROM item");
        export(R.id.asInlineText, false, false);
        // A blob cell is written as the table's "<BLOB>" marker, and a null cell as an empty
        // field.
        assertEquals("apple;<BLOB>\r\npear;\r\nplum;\r\n", shared(activity).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void emptyResultWritesNothing() throws Exception {
        DatabaseActivity activity = select("SELECT name FROM item WHERE price > 9");
        export(R.id.asInlineText, true, false);
        // With no rows, not even the requested header line is written.
        assertEquals("", shared(activity).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void exportDialogOutlivesTheScreenTurning() throws Exception {
        // A controller is needed so the activity can be recreated.
        ActivityController<DatabaseActivity> controller = launch(shop());
        run(controller.get(), "SELECT name FROM item");
        result = (SQLResultFragment) content(controller.get());
        result.getView().findViewById(R.id.buttonExportResult).performClick();
        latestDialog();
        controller.recreate();
        CSVExportDialog dialog = (CSVExportDialog) controller.get().getSupportFragmentManager().findFragmentByTag("EXPORT");
        // After recreation the dialog, found by its "EXPORT" tag, still points at a result
        // fragment as its target.
        assertTrue(dialog.getTargetFragment() instanceof SQLResultFragment);
    }

    @Test
    public void currentPageAsASharedFile() throws Exception {
        DatabaseActivity activity = select("SELECT name FROM item WHERE price = 2");
        export(R.id.asAttachedFile, false, true);
        Uri uri = shared(activity).getParcelableExtra(Intent.EXTRA_STREAM);
        File file = new File(uri.getPath());
        // The file is named after the SQL: "price = 2" becomes "price_2", so each run of non-word
        // characters collapses to one underscore.
        assertEquals("SELECT_name_FROM_item_WHERE_price_2.csv", file.getName());
        assertTrue(file.getPath().startsWith(activity.getExternalCacheDir().getPath()));
        // Only the current page with no header: the two rows priced 2.
        assertEquals("pear\r\nplum\r\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
