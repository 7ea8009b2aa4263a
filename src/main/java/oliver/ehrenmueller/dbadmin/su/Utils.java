package oliver.ehrenmueller.dbadmin.su;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.utils.App;

/**
 * Root helpers: shell commands through su, copies between apps' files, and the app owning a path.
 */
public class Utils {

	private static final String PREF_KILL_BACKGROUND_PROCESSES = "killBackgroundProcesses";
	/** echoed with the exit status after the command; missing when su refused to run it */
	private static final String END_MARKER = "--su-exit-";

	/**
	 * Runs the command in a root shell and returns the lines it printed on standard output.
	 */
	public static List<String> execSU(String command) throws NoRootException {
		List<String> lines = new ArrayList<String>();
		try {
			ProcessBuilder builder = new ProcessBuilder("su");
			builder.redirectErrorStream(true);
			Process process = builder.start();
			Writer stdin = new OutputStreamWriter(process.getOutputStream());
			stdin.write("exec 2>/dev/null\n" + command + "\necho " + END_MARKER + "$?\nexit\n");
			stdin.close();
			BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
			boolean ended = false;
			String line;
			while ((line = stdout.readLine()) != null) {
				if (line.startsWith(END_MARKER))
					ended = true;
				else if (!ended)
					lines.add(line);
			}
			process.waitFor();
			if (!ended)
				throw new NoRootException("su refused: " + lines, null);
		} catch (IOException e) {
			throw new NoRootException(e.getLocalizedMessage(), e);
		} catch (InterruptedException e) {
			throw new NoRootException(e.getLocalizedMessage(), e);
		}
		return lines;
	}

	/**
	 * Copies the file as root and gives the copy to the user id, so that its app can open it.
	 *
	 * @return false when the copy failed
	 */
	public static boolean copySU(int uid, File from, File to) throws NoRootException {
		String target = quote(to);
		List<String> result = execSU("cp " + quote(from) + " " + target + " && chown " + uid + ":" + uid + " "
				+ target + " && echo copied");
		return result.contains("copied");
	}

	private static String quote(File file) {
		return "'" + file.getAbsolutePath().replace("'", "'\\''") + "'";
	}

	/**
	 * @return the installed app whose data directory holds the path, or null if no app owns it
	 */
	public static App getApp(Context context, String path) {
		PackageManager pm = context.getPackageManager();
		for (ApplicationInfo info : pm.getInstalledApplications(0)) {
			if (info.dataDir != null && (path.startsWith(info.dataDir + "/")
					|| path.startsWith("/data/data/" + info.packageName + "/"))) {
				App app = new App();
				app.packageName = info.packageName;
				app.title = String.valueOf(pm.getApplicationLabel(info));
				app.icon = pm.getApplicationIcon(info);
				return app;
			}
		}
		return null;
	}

	/**
	 * Fills the dialog's kill-process check box, naming the app when one is given, with the choice
	 * made last time.
	 */
	public static void updateKillProcessCheckBox(Context context, View view, App app) {
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkboxKillBackgroundProcesses);
		String label = context.getString(R.string.label_kill_background_processes);
		checkBox.setText(app == null ? label : label + ": " + app.title);
		checkBox.setChecked(PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(PREF_KILL_BACKGROUND_PROCESSES, false));
	}

	/**
	 * Reads the shown dialog's kill-process check box and remembers the choice.
	 */
	public static boolean isKillProzessChecked(Context context, DialogInterface dialog) {
		CheckBox checkBox = (CheckBox) ((Dialog) dialog).findViewById(R.id.checkboxKillBackgroundProcesses);
		boolean checked = checkBox != null && checkBox.isChecked();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(PREF_KILL_BACKGROUND_PROCESSES, checked).commit();
		return checked;
	}
}
