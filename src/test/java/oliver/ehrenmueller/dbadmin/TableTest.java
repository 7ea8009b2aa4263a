/*
 * Opens the item table from the overview and checks the table screen. It then picks a column
 * value, which turns into a filtering SELECT run as an SQL result. A broadcast naming a table that
 * doesn't exist must show an error on the same screen.
 */
package oliver.ehrenmueller.dbadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import oliver.ehrenmueller.dbadmin.result.SQLResultFragment;
import oliver.ehrenmueller.dbadmin.utils.DataSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** A table's columns, row count and CREATE statement; filtering by a column's value. */
public class TableTest extends AppTestBase {

    @Test
    public void showsColumnsAndFiltersByAChosenValue() throws Exception {
        DatabaseActivity activity = open(shop());
        GridView overview = activity.findViewById(R.id.overviewGrid);
        clickItem(overview, 1); // the item table
        // Showing the table runs in the background, so settle comes before the fragment is read.
        Host.settle();

        TableFragment table = (TableFragment) content(activity);
        TextView info = table.getView().findViewById(R.id.table_info);
        assertEquals("Columns: 4, rows: 3", info.getText().toString());
        assertEquals("shop.db/item", activity.getTitle().toString());
        GridView columns = table.getView().findViewById(R.id.tableElementsGrid);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < columns.getCount(); i++) {
            DataSet ds = (DataSet) columns.getItemAtPosition(i);
            shown.add(ds.getType() + " " + ds.getText1() + ": " + ds.getText2());
        }
        // Column entries are formatted as "TYPE name: position, type, constraints". The key and
        // BLOB columns have their own types.
        assertEquals(List.of("COLUMN_PRIMARY_KEY _id: 0, INTEGER", "COLUMN name: 1, TEXT, NOT NULL",
                "COLUMN price: 2, REAL, DEFAULT=0", "COLUMN_BLOB pic: 3, BLOB"), shown);
        TextView create = table.getView().findViewById(R.id.text_create_statement);
        assertEquals("CREATE TABLE item (\n\t_id INTEGER PRIMARY KEY,\n\tname TEXT NOT NULL,\n\tprice REAL DEFAULT 0,\n\tpic BLOB)",
                create.getText().toString());

        clickItem(columns, 2); // price
        ShadowAlertDialog values = shadowOf((AlertDialog) latestDialog());
        // The dialog's title repeats the column's entry text.
        assertEquals("price: 2, REAL, DEFAULT=0", values.getTitle().toString());
        assertEquals("1.5", values.getItems()[0].toString());
        // Values are listed distinct, with a count when one repeats: 1.5 once, 2 twice.
        assertEquals("2 (2 times)", values.getItems()[1].toString());
        // Picking a value writes the filter into the SQL input and runs it.
        values.clickOnItem(1);
        Host.settle();

        assertEquals("SELECT * FROM item WHERE price = 2", sqlInput(activity));
        SQLResultFragment result = (SQLResultFragment) content(activity);
        Host.idleUntil(() -> result.getCursor() != null);
        // The two rows whose price is 2 come back.
        assertEquals(2, result.getCursor().getCount());
    }

    @Test
    public void unknownTableShowsTheError() throws Exception {
        DatabaseActivity activity = open(shop());
        // The broadcast asks the activity to show the table with this name and type. No table by
        // that name exists in shop.db.
        activity.sendBroadcast(new Intent(DatabaseActivity.ACTION_SHOW_TABLE).putExtra("name", "nosuch").putExtra("type", "table"));
        Host.settle();
        TextView info = content(activity).getView().findViewById(R.id.table_info);
        // Only the prefix is pinned; SQLite's error text follows it.
        assertTrue(info.getText().toString(), info.getText().toString().startsWith("An error occurred: "));
    }
}
