/*
 * Drives the query builder buttons on the shop fixture and checks the statement each dialog writes
 * into the editor. press clicks a button and returns the newest dialog, choose clicks a list item
 * and settles, and ok confirms. Choices chain: a WHERE column opens a condition dialog and then a
 * value dialog, each taken from latestDialog. Every step builds on the editor text the step before
 * left, so the order in the test matters.
 */
package oliver.ehrenmueller.dbadmin.sql;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.util.Arrays;
import java.util.List;

import oliver.ehrenmueller.dbadmin.AppTestBase;
import oliver.ehrenmueller.dbadmin.DatabaseActivity;
import oliver.ehrenmueller.dbadmin.Host;
import oliver.ehrenmueller.dbadmin.R;

import org.junit.Test;

/** The query builder's dialogs write the statement in the editor. */
public class QueryBuilderTest extends AppTestBase {

    private AlertDialog press(DatabaseActivity activity, int button) {
        activity.findViewById(button).performClick();
        return (AlertDialog) latestDialog();
    }

    private static List<String> items(AlertDialog dialog) {
        return Arrays.stream(shadowOf(dialog).getItems()).map(String::valueOf).toList();
    }

    private static void choose(AlertDialog dialog, int item) {
        shadowOf(dialog).clickOnItem(item);
        Host.settle();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    @Test
    public void buildsSelectWhereOrderByThenUpdateAndDelete() throws Exception {
        DatabaseActivity activity = open(shop());

        AlertDialog from = press(activity, R.id.buttonSelect); // no table yet: FROM comes first
        assertEquals("FROM", shadowOf(from).getTitle().toString());
        // Tables are listed by name and include android_metadata, so index 1 is item.
        assertEquals(List.of("android_metadata", "item", "order"), items(from));
        choose(from, 1);
        ok(from);
        assertEquals("SELECT * FROM item", sqlInput(activity));

        AlertDialog select = press(activity, R.id.buttonSelect);
        // Columns appear in table order; index 1 is name.
        assertEquals(List.of("_id", "name", "price", "pic"), items(select));
        choose(select, 1);
        ok(select);
        assertEquals("SELECT name FROM item", sqlInput(activity));

        AlertDialog where = press(activity, R.id.buttonWhere);
        // Index 2 adds a term on price.
        assertEquals(List.of("Add _id", "Add name", "Add price", "Add pic"), items(where));
        choose(where, 2);
        AlertDialog condition = (AlertDialog) latestDialog();
        assertEquals("price = …", items(condition).get(0));
        choose(condition, 3); // >=
        AlertDialog value = (AlertDialog) latestDialog();
        // Besides typing a value, the other columns are offered, then price's distinct values: 1.5
        // and 2, from the fixture prices 1.5, 2 and 2. Index 4 is 1.5, and choosing a value writes
        // the term with no OK needed.
        assertEquals(List.of("Enter a value…", "_id", "name", "pic", "1.5", "2"), items(value));
        choose(value, 4);
        assertEquals("SELECT name FROM item WHERE price >= 1.5", sqlInput(activity));

        AlertDialog orderBy = press(activity, R.id.buttonOrderBy);
        assertEquals("name DESC", items(orderBy).get(3));
        choose(orderBy, 3);
        ok(orderBy);
        assertEquals("SELECT name FROM item WHERE price >= 1.5 ORDER BY name DESC", sqlInput(activity));

        // With a single table in the statement, UPDATE skips choosing a table; the select list is
        // dropped and the WHERE is kept.
        AlertDialog set = press(activity, R.id.buttonUpdate); // one table: straight to SET
        assertEquals("UPDATE item SET", shadowOf(set).getTitle().toString());
        choose(set, 2);
        AlertDialog setValue = (AlertDialog) latestDialog();
        // Index 3 is the value 2.
        assertEquals(List.of("Enter a value…", "Set NULL", "1.5", "2"), items(setValue));
        choose(setValue, 3);
        assertEquals("UPDATE item SET price = 2 WHERE price >= 1.5", sqlInput(activity));

        // DELETE opens no dialog; it keeps the table and the WHERE.
        activity.findViewById(R.id.buttonDelete).performClick();
        Host.settle();
        assertEquals("DELETE FROM item WHERE price >= 1.5", sqlInput(activity));
    }

    @Test
    public void whereTermIsRemovedAgain() throws Exception {
        DatabaseActivity activity = open(shop());
        run(activity, "SELECT * FROM item WHERE name = 'pear'");
        AlertDialog where = press(activity, R.id.buttonWhere);
        // An existing term is offered first for removal; choosing it also drops the now empty
        // WHERE.
        assertEquals("Remove name = 'pear'", items(where).get(0));
        choose(where, 0);
        assertEquals("SELECT * FROM item", sqlInput(activity));
    }
}
