package oliver.ehrenmueller.dbadmin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.GridView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void explore() throws Exception {
        File f = tmp.newFile("shop.db"); f.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("CREATE TABLE item (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, price REAL DEFAULT 0, pic BLOB)");
        db.execSQL("INSERT INTO item (name, price) VALUES ('apple', 1.5), ('pear', 2), ('plum', 2)");
        db.execSQL("CREATE VIEW cheap AS SELECT * FROM item WHERE price < 2");
        db.execSQL("CREATE INDEX item_name ON item (name, price)");
        db.execSQL("CREATE TRIGGER item_log AFTER INSERT ON item BEGIN SELECT 1; END");
        db.setVersion(7);
        db.close();
        Host.bindServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openDatabase(f.getAbsolutePath());
        Intent next = shadowOf(main).getNextStartedActivity();
        DatabaseActivity activity = Robolectric.buildActivity(DatabaseActivity.class, next).setup().get();
        Host.idleUntil(() -> { GridView g = activity.findViewById(R.id.overviewGrid); return g != null && g.getCount() > 8; });
        Host.settle();
        System.out.print(Host.screen(activity.getWindow().getDecorView()));
    }
}
