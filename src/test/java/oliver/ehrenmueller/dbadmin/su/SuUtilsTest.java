/*
 * Checks the su helpers against a real su on this machine. It covers finding the installed app
 * whose data directory holds a path, running shell commands as root and collecting their output,
 * copying a file as root to a new owner, and the kill-process checkbox, whose choice carries over
 * to the next dialog. The app lookup uses a package installed into Robolectric's package manager.
 */
package oliver.ehrenmueller.dbadmin.su;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.utils.App;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** su.Utils runs real commands through su, which this machine has. */
@RunWith(RobolectricTestRunner.class)
public class SuUtilsTest {

    /**
     * Gives each test its own folder for the fake data directory and the copied files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void findsTheAppOwningAPath() throws Exception {
        // The fake package's data directory lies in the temp folder, so paths under it can be
        // matched.
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = "com.example.notes";
        info.dataDir = tmp.newFolder("notes").getPath();
        info.nonLocalizedLabel = "Notes";
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = info.packageName;
        pkg.applicationInfo = info;
        shadowOf(app.getPackageManager()).installPackage(pkg);

        App owner = Utils.getApp(app, info.dataDir + "/databases/n.db");
        assertEquals("com.example.notes", owner.packageName);
        assertEquals("Notes", owner.title);
        // The /data/data/<package> form also finds the owner, although it differs from the
        // installed data directory.
        assertEquals("com.example.notes", Utils.getApp(app, "/data/data/com.example.notes/databases/n.db").packageName);
        // The "-other" path shares the data directory's prefix but not a directory boundary, so no
        // app owns it.
        assertNull(Utils.getApp(app, info.dataDir + "-other/n.db"));
        assertNull(Utils.getApp(app, "/sdcard/n.db"));
    }

    @Test
    public void runsCommandsAsRootAndCopies() throws Exception {
        // Only stdout lines are returned: id -u gives "0", and the failing ls adds no line.
        assertEquals(List.of("0", "two words"), Utils.execSU("id -u; echo 'two words'; ls /nonexistent"));
        File from = tmp.newFile("from.db");
        Files.writeString(from.toPath(), "data");
        // The apostrophe in the target name checks that the path is quoted in the shell command.
        File to = new File(tmp.getRoot(), "it's.db");
        assertTrue(Utils.copySU(4321, from, to));
        assertEquals("data", Files.readString(to.toPath()));
        // The copy's owner becomes the given uid, 4321.
        assertEquals(4321, Files.getAttribute(to.toPath(), "unix:uid"));
        // A missing source makes the copy report false.
        assertFalse(Utils.copySU(4321, new File(tmp.getRoot(), "missing"), to));
    }

    @Test
    public void killProcessChoiceIsRemembered() {
        // The label is the kill-processes string, then ": " and the app title.
        View view = android.view.LayoutInflater.from(app).inflate(R.layout.dialog_userversion, null);
        App notes = new App();
        notes.title = "Notes";
        Utils.updateKillProcessCheckBox(app, view, notes);
        CheckBox box = view.findViewById(R.id.checkboxKillBackgroundProcesses);
        assertEquals(app.getString(R.string.label_kill_background_processes) + ": Notes", box.getText().toString());
        assertFalse(box.isChecked());
        box.setChecked(true);
        AlertDialog dialog = new AlertDialog.Builder(app).setView(view).create();
        dialog.show();
        // The checkbox state is read back through the shown dialog.
        assertTrue(Utils.isKillProzessChecked(app, dialog));

        View again = android.view.LayoutInflater.from(app).inflate(R.layout.dialog_userversion, null);
        // With no app, a newly inflated view still starts checked, because the earlier choice was
        // kept.
        Utils.updateKillProcessCheckBox(app, again, null);
        assertTrue(((CheckBox) again.findViewById(R.id.checkboxKillBackgroundProcesses)).isChecked());
    }
}
