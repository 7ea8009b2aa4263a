/*
 * Runs data-changing statements through DatabaseActivity on the shop database, then checks the
 * pending-changes bar, the commit dialog and the file itself, which rows() reads over its own
 * connection. The shop starts with 3 items, two of them priced 2. The tests cover commit, rollback
 * with reload, a failing statement, a statement that changes no row, and the query history on a
 * long back press.
 */
package oliver.ehrenmueller.dbadmin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Changes stay pending until the commit dialog commits or rolls them back. */
public class ChangeDataTest extends AppTestBase {


    private AlertDialog commitDialog(DatabaseActivity activity) {
        ((ViewGroup) activity.findViewById(R.id.layout_uncommitted_changes)).getChildAt(1).performClick();
        return (AlertDialog) latestDialog();
    }

    @Test
    public void pendingChangesAreCountedAndCommitted() throws Exception {
        File file = shop();
        DatabaseActivity activity = open(file);
        run(activity, "INSERT INTO item (name, price) VALUES ('kiwi', 2)");
        assertEquals("1 row inserted", toast());
        run(activity, "UPDATE item SET price = 3 WHERE price = 2");
        // After kiwi is inserted at 2, three items cost 2 (pear, plum, kiwi), so the update
        // reports 3 rows.
        assertEquals("3 rows updated", toast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_uncommitted_changes).getVisibility());
        // The bar sums pending statements by kind, here one insert and one update.
        assertEquals("1 INSERT, 1 UPDATE", ((TextView) activity.findViewById(R.id.textview_commit_infos)).getText().toString());

        AlertDialog dialog = commitDialog(activity);
        LinearLayout list = dialog.findViewById(android.R.id.list);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            lines.add(((TextView) list.getChildAt(i)).getText().toString());
        // The dialog lists each result message followed by its statement, in the order run.
        assertEquals(List.of("1 row inserted", "INSERT INTO item (name, price) VALUES ('kiwi', 2)",
                "3 rows updated", "UPDATE item SET price = 3 WHERE price = 2"), lines);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        // Commit writes both changes to the file: 3 original rows plus kiwi gives 4.
        assertEquals(4, rows(file));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_uncommitted_changes).getVisibility());
    }

    @Test
    public void rollbackReloadsWithoutTheChanges() throws Exception {
        File file = shop();
        DatabaseActivity activity = open(file);
        run(activity, "DELETE FROM item WHERE name = 'plum'");
        assertEquals("1 row deleted", toast());
        // The neutral button rolls back, after which the activity returns to the overview.
        commitDialog(activity).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.idleUntil(() -> content(activity) instanceof OverviewFragment);
        Host.settle();
        // plum is still in the file, so 3 rows remain.
        assertEquals(3, rows(file));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_uncommitted_changes).getVisibility());
        // the scan started by the DELETE waited for the pending transaction; it ends, and the new one runs
        android.widget.GridView grid = activity.findViewById(R.id.overviewGrid);
        // The reload finishes later, so the test waits until the grid holds its 10 entries.
        Host.idleUntil(() -> grid.getCount() == 10);
        assertEquals(10, grid.getCount());
    }

    @Test
    public void failingStatementRollsBackAndLeavesNothingPending() throws Exception {
        File file = shop();
        DatabaseActivity activity = open(file);
        run(activity, "INSERT INTO item (name, price) VALUES ('kiwi', 2)");
        // name is NOT NULL, so this insert fails; the kiwi insert must be undone too, leaving the
        // bar hidden and 3 rows.
        run(activity, "INSERT INTO item (name) VALUES (NULL)");
        assertEquals(View.GONE, activity.findViewById(R.id.layout_uncommitted_changes).getVisibility());
        assertEquals(3, rows(file));
    }

    @Test
    public void statementThatChangesNoRowIsNotPending() throws Exception {
        DatabaseActivity activity = open(shop());
        // No item is named cherry, so zero rows change, the toast says so and nothing becomes
        // pending.
        run(activity, "UPDATE item SET price = 1 WHERE name = 'cherry'");
        assertEquals(string(R.string.msg_sql_no_effect), toast());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_uncommitted_changes).getVisibility());
    }

    @Test
    public void longPressOnBackListsTheQueryHistory() throws Exception {
        DatabaseActivity activity = open(shop());
        run(activity, "SELECT * FROM item");
        run(activity, "SELECT name FROM item");
        // A long back press lists the history oldest first; picking an entry reruns it, and one
        // back stack entry results.
        activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog history = (AlertDialog) latestDialog();
        assertEquals(List.of("SELECT * FROM item", "SELECT name FROM item"),
                Arrays.stream(shadowOf(history).getItems()).map(String::valueOf).toList());
        shadowOf(history).clickOnItem(0);
        Host.settle();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("SELECT * FROM item", content(activity).getArguments().getString("sql"));
    }
}
