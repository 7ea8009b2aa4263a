/*
 * Full-screen file and directory chooser that can list directories the app cannot read by running
 * ls as root. The start directory comes from saved state, then from the ARG_DIRECTORY argument,
 * then from the last directory stored in preferences, and otherwise from external storage.
 * listFiles builds a sorted entry list with a leading ".." entry. changeDirectory refills the
 * adapter and keeps a stack of earlier directories, which the back button and its long-press
 * history use. Choosing a file stores its directory in preferences and passes the file to the
 * OnFileSelectedListener, or opens it in MainActivity when no listener is set.
 */
package oliver.ehrenmueller.dbadmin.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.stericson.RootTools.RootTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import oliver.ehrenmueller.dbadmin.MainActivity;
import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.su.NoRootException;
import oliver.ehrenmueller.dbadmin.su.Utils;

public class BrowseDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
	View.OnLongClickListener, Comparator<BrowseDialog.IFile> {

    private static final String TAG = BrowseDialog.class.getSimpleName();
    private static final String PATH_PARENT_DIR = "..";
    private static final String PREF_LAST_DIRECTORY = "lastDirectory";
    /**
     * Bundle key under which onSaveInstanceState stores the current directory; onCreate reads it
     * before any other source.
     */
    private static final String KEY_FILE = "file";

    public static final String ARG_DIRECTORY = "directory";
    public static final String ARG_DIRECTORY_SELECTABLE = "directorySelectable"; // otherwise files are selectable

    private File mDirectory;
    private ArrayAdapter<IFile> mAdapter;
    /**
     * Set once in onCreate from RootTools.isAccessGiven; when true, listFiles skips its existence
     * checks and onItemClick skips the climb to a readable directory.
     */
    private boolean mRootMode;
    private OnFileSelectedListener mBrowseListener;
    /**
     * Receives the current directory whenever changeDirectory gets a non-null target; back pops
     * from it and the long-press history lists it.
     */
    private Stack<File> mHistory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	mHistory = new Stack<File>();

	// if state is saved, get last directory from there
	// if no state, get from argument bundle
	// if no argument, take last selected directory

	if (savedInstanceState != null) {
	    mDirectory = (File) savedInstanceState.getSerializable(KEY_FILE);
	}

	if (mDirectory == null && getArguments() != null) {
	    mDirectory = (File) getArguments().getSerializable(ARG_DIRECTORY);
	}

	if (mDirectory == null) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    String dir = prefs.getString(PREF_LAST_DIRECTORY, Environment.getExternalStorageDirectory()
		    .getAbsolutePath());
	    mDirectory = new File(dir);
	}

	// A saved or passed path may name a file, such as a database, so its containing directory is
	// browsed instead.
	if (!mDirectory.isDirectory()) {
	    mDirectory = mDirectory.getParentFile();
	}
	Log.d(TAG, mDirectory.getAbsolutePath());

	mRootMode = RootTools.isAccessGiven();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	outState.putSerializable(KEY_FILE, mDirectory);
    }

    @Override
    public void onStart() {
	super.onStart();
	getDialog().setTitle(R.string.title_select_file);

	// make dialog fullscreen

	WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	// Copying the current attributes keeps the dialog's other window settings, so only width and
	// height change to fill the screen.
	lp.copyFrom(getDialog().getWindow().getAttributes());
	lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	lp.height = WindowManager.LayoutParams.MATCH_PARENT;

	getDialog().show();

	getDialog().getWindow().setAttributes(lp);
    }

    private List<IFile> listFiles() {

	// Without root the directory is normalised: a file is replaced by its parent, a missing or
	// non-directory path triggers a toast, and the path climbs to its nearest existing ancestor.
	if (mRootMode == false) {
	    if (mDirectory.isFile()) { // go to parent directoy if /path/file.txt is given
		mDirectory = mDirectory.getParentFile();
	    }

	    if (mDirectory.exists() == false || mDirectory.isDirectory() == false) {
		Toast.makeText(getActivity(), getString(R.string.msg_not_readable, mDirectory.getAbsolutePath()),
			Toast.LENGTH_SHORT).show();
	    }

	    while (mDirectory != null && mDirectory.exists() == false) {
		mDirectory = mDirectory.getParentFile();
	    }
	}

	List<IFile> files = new ArrayList<IFile>();

	// File.list returns null for a path that is not a directory or cannot be read, and the listing
	// then goes through root.
	if (mDirectory.list() != null) {
	    for (File file : mDirectory.listFiles()) {
		files.add(new IFile(file));
	    }
	}
	else { // directory not listable by the app: list it with root
	    String directory = mDirectory.getAbsolutePath();
	    String quotedDirectory = directory.replace("'", "'\\''");

	    try {
		try {
		    List<String> ls = Utils.execSU("ls -l '" + quotedDirectory + "'");
		    for (String s : ls) {
			// In ls -l output the first character of a line gives the entry type; links are
			// treated as directories so that onItemClick can open them and resolve their targets.
			boolean isLink = s.startsWith("l");
			boolean isDirectory = s.startsWith("d") || isLink;
			// Strips the leading columns up to the name: "-rw-r--r-- root root 1234 D T a.db"
			// loses six fields and leaves "a.db", while "drwx root root D T dir" stops after five
			// because the last field has no trailing space. For links at most five are removed, so
			// "lrwxrwxrwx root root D T x -> /y" leaves "x -> /y"; six would also strip "x ". The
			// " -> target" suffix is kept for onItemClick.
			s = s.replaceFirst(isLink ? "(\\S+\\s+){0,5}" : "(\\S+\\s+){0,6}", "");
			files.add(new IFile(directory, s, isDirectory, isLink));
		    }
		}
		catch (Exception e) { // fall back to ls without -l
		    List<String> ls = Utils.execSU("ls '" + quotedDirectory + "'");
		    for (String s : ls) {
			files.add(new IFile(new File(directory + File.separator + s)));
		    }
		}
	    }
	    catch (NoRootException e) {
		Toast.makeText(getActivity(), getString(R.string.msg_root_required, mDirectory.getAbsolutePath()),
			Toast.LENGTH_SHORT).show();
		// Without root the unreadable directory cannot be shown, so the dialog closes and an empty
		// list comes back without a ".." entry.
		dismiss();
		files = Collections.emptyList();
		return files;
	    }
	}
	// Sorting happens before ".." is inserted, so ".." stays at the top whatever the comparator
	// says.
	Collections.sort(files, this);

	// The filesystem root has no parent, so it gets no ".." entry.
	if (mDirectory.getParentFile() != null) {
	    files.add(0, new IFile(mDirectory.getAbsolutePath(), PATH_PARENT_DIR, true, false));
	}
	return files;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View view = getLayoutInflater(null).inflate(R.layout.dialog_browse, null);

	// List Adapter
	mAdapter = new ArrayAdapter<IFile>(getActivity(), R.layout.item_file, listFiles()) {

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);

		view.setTextAppearance(getActivity(), R.style.MediumText);
		view.setText(getItem(position).name);

		// The icons need the fragment's resources, so they are set only while the fragment is
		// attached; the text is set in either case.
		if (!isDetached()) {
		    int id = getItem(position).isDirectory ? R.drawable.ic_action_folder_closed
			    : R.drawable.ic_action_document;
		    Drawable d = getResources().getDrawable(id);
		    view.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
		}
		return view;
	    }
	};

	TextView path = (TextView) view.findViewById(R.id.path);
	path.setText(mDirectory.getAbsolutePath());

	ListView listView = (ListView) view.findViewById(R.id.files);
	listView.setAdapter(mAdapter);
	listView.setOnItemClickListener(this);

	// The "save here" button selects the current directory instead of a file, so setBrowseListener
	// must be called before the view is created, or this throws.
	if (getArguments() != null && getArguments().getBoolean(ARG_DIRECTORY_SELECTABLE, false)) {

	    if (mBrowseListener == null) {
		throw new IllegalArgumentException(
			"wenn directory auswählbar ist, muss ein OnFileSelectedListener vorhanden sein! --> bug, mein fehler!");
	    }

	    Button button = (Button) view.findViewById(R.id.buttonSaveHere);
	    button.setVisibility(View.VISIBLE);
	    button.setOnClickListener(this);
	}

	ImageButton imageButton = (ImageButton) view.findViewById(R.id.buttonGoToSDCard);
	imageButton.setOnClickListener(this);

	imageButton = (ImageButton) view.findViewById(R.id.buttonGoBack);
	imageButton.setOnClickListener(this);
	imageButton.setOnLongClickListener(this);

	Button button = (Button) view.findViewById(R.id.buttonGoToRoot);
	button.setOnClickListener(this);

	return view;
    }

    /**
     * Changes the directory. If null is given, the parent directory is taken.
     * This parent directory is determined by a history stack.
     * 
     * @param directory
     *            target directory or null for parent directory
     */
    private void changeDirectory(File directory) {
	if (directory == null) {
	    if (mHistory.isEmpty()) {
		dismiss();
		return;
	    }
	    directory = mHistory.pop();
	}
	else {
	    mHistory.push(mDirectory);
	}

	mDirectory = directory;
	// The path label is looked up through the dialog because the fragment keeps no reference to
	// it.
	TextView path = (TextView) getDialog().findViewById(R.id.path);
	path.setText(mDirectory.getAbsolutePath());
	mAdapter.clear();

	// listFiles may move mDirectory again, for example to an existing ancestor, after the label
	// above was set.
	for (IFile file : listFiles()) {
	    mAdapter.add(file);
	}
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.buttonSaveHere:
	    mBrowseListener.onFileSelected(getActivity(), mDirectory);
	    dismiss();
	    break;
	case R.id.buttonGoBack:
	    changeDirectory(null); // null = parent directory
	    break;
	case R.id.buttonGoToRoot:
	    changeDirectory(new File(File.separator));
	    break;
	case R.id.buttonGoToSDCard:
	    changeDirectory(Environment.getExternalStorageDirectory());
	    break;
	default:
	    break;
	}
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
	IFile ifile = mAdapter.getItem(position);
	if (ifile.name.equals(PATH_PARENT_DIR)) {
	    // ".." is turned into a real entry for the parent directory so that it follows the normal
	    // directory path below.
	    ifile = new IFile(mDirectory.getParentFile());
	}
	if (ifile.isLink) {
	    // Keeps only the link target, e.g. "/dir/x -> /y" becomes "/y"; a relative target is
	    // resolved in the listed directory, e.g. "/dir/x -> y" becomes "/dir/y".
	    String target = ifile.absolutePath.replaceAll(".* -> ", "");
	    ifile.absolutePath = target.startsWith(File.separator) ? target : new File(mDirectory, target).getPath();
	}
	File file = ifile.toFile();

	// Applies only without root; in root mode the entry is opened or browsed even when File.exists
	// cannot see it.
	if (mRootMode == false && !file.exists()) {
	    // file not exists --> permission problem
	    Toast.makeText(getActivity(), getString(R.string.msg_not_readable, file.getAbsolutePath()),
		    Toast.LENGTH_SHORT).show();

	    // try to find a readable directory
	    while ((file = file.getParentFile()) != null && !file.canRead()) { // read
									       // permission
									       // denied
	    }

	    if (file == null) {
		dismiss();
		return;
	    }
	    // the readable directory is shown, never taken as the selected file
	    changeDirectory(file);
	    return;
	}

	if (ifile.isDirectory) { // is a directory or symlink to an directory
	    changeDirectory(file);
	}
	else {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    // The chosen file's directory becomes the fallback start directory for onCreate next time;
	    // commit writes it synchronously.
	    prefs.edit().putString(PREF_LAST_DIRECTORY, file.getParent()).commit();

	    // Without a listener the host activity is cast to MainActivity, so in that case the dialog
	    // works only inside MainActivity.
	    if (mBrowseListener != null) {
		mBrowseListener.onFileSelected(getActivity(), file);
		dismiss();
	    }
	    else {
		((MainActivity) getActivity()).openDatabase(file.getAbsolutePath());
		dismiss();
	    }
	}
    }

    public void setBrowseListener(OnFileSelectedListener browseListener) {
	this.mBrowseListener = browseListener;
    }

    public interface OnFileSelectedListener {
	public void onFileSelected(Activity activity, File file);
    }

    class IFile {
	boolean isDirectory;
	boolean isLink;
	String absolutePath;
	String name;

	IFile(File file) {
	    this.name = file.getName();
	    this.absolutePath = file.getAbsolutePath();
	    this.isDirectory = file.isDirectory();
	}

	IFile(String path, String name, boolean isDirectory, boolean isLink) {
	    // Joins path and name with the separator, e.g. ("/data", "..") gives "/data/.." and ("/d",
	    // "x -> /y") gives "/d/x -> /y".
	    this.absolutePath = path + File.separator + name;
	    this.isDirectory = isDirectory;
	    this.isLink = isLink;
	    this.name = name;
	}

	File toFile() {
	    return new File(absolutePath);
	}
    }

    @Override
    public boolean onLongClick(View v) {
	boolean consumed;
	switch (v.getId()) {
	case R.id.buttonGoBack:
	    // With an empty history, returning false leaves the long press unconsumed.
	    if (mHistory.isEmpty()) {
		consumed = false;
	    }
	    else {
		consumed = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.title_history);

		List<String> paths = new ArrayList<String>();
		// A Stack iterates from bottom to top, so the oldest directory is listed first.
		for (File file : mHistory) {
		    paths.add(file.getAbsolutePath());
		}

		builder.setItems(paths.toArray(new String[paths.size()]), new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int position) {
			ListView view = ((AlertDialog) dialog).getListView();
			String path = (String) view.getItemAtPosition(position);
			// Jumping to a history entry goes through changeDirectory, which pushes the current
			// directory, so the stack grows instead of unwinding.
			changeDirectory(new File(path));
		    }
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	    }
	    break;

	default:
	    consumed = false;
	    break;
	}
	return consumed;
    }

    @Override
    public int compare(BrowseDialog.IFile lhs, BrowseDialog.IFile rhs) {
	final int i;
	// Directories sort before files; within each group names compare case-insensitively in the
	// default locale, so "Zeta" follows "alpha".
	if (lhs.isDirectory != rhs.isDirectory) {
	    i = lhs.isDirectory ? -1 : 1;
	}
	else {
	    String left = lhs.name.toLowerCase(Locale.getDefault());
	    String right = rhs.name.toLowerCase(Locale.getDefault());
	    i = left.compareTo(right);
	}
	return i;
    }
}
