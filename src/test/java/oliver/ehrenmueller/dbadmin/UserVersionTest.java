/*
 * Sets the user version through the overview's option dialog. A number is written to the file and
 * shown in the grid; text that is no number is refused, and the file keeps 7.
 */
package oliver.ehrenmueller.dbadmin;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;

import oliver.ehrenmueller.dbadmin.utils.DataSet;
import oliver.ehrenmueller.dbadmin.utils.FileUtils;

import org.junit.Test;

/** The user version is set from the overview's option. */
public class UserVersionTest extends AppTestBase {

    private AlertDialog dialog(DatabaseActivity activity) {
        // Position 6 is the "User version" option, the first option after the schema entries.
        clickItem(activity.findViewById(R.id.overviewGrid), 6);
        return (AlertDialog) latestDialog();
    }

    @Test
    public void setsTheUserVersion() throws Exception {
        File file = shop();
        DatabaseActivity activity = open(file);
        AlertDialog dialog = dialog(activity);
        EditText version = dialog.findViewById(R.id.userVersion);
        assertEquals("7", version.getText().toString());
        version.setText("9");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The version is read back from the file through FileUtils rather than through the app.
        assertEquals("User version set to 9", toast());
        assertEquals("9", FileUtils.readSQLiteUserVersion(file.getPath()));
        GridView grid = activity.findViewById(R.id.overviewGrid);
        // The grid is rebuilt after the change, so the test waits for its ten entries before
        // reading position 6.
        Host.idleUntil(() -> grid.getCount() == 10);
        assertEquals("9", ((DataSet) grid.getItemAtPosition(6)).getText1());
    }

    @Test
    public void textThatIsNoNumberIsRefused() throws Exception {
        File file = shop();
        AlertDialog dialog = dialog(open(file));
        ((EditText) dialog.findViewById(R.id.userVersion)).setText("nine");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The refusal's toast repeats the rejected text.
        assertEquals("Cannot set the user version to nine", toast());
        assertEquals("7", FileUtils.readSQLiteUserVersion(file.getPath()));
    }
}
