/*
 * Holds a database file path split into its file name and containing directory, and shows them
 * with an optional icon in a list row.
 */
package oliver.ehrenmueller.dbadmin.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class Database {

    private String fileName;
    private String path;
    private String fullPath;
    private Drawable icon;

    public Database(String filePath) {
	super();
	this.fullPath = filePath;
	// For "/a/b/c.db" this gives fileName "c.db" and path "/a/b"; a path without a slash, such as
	// "c.db", leaves both equal to the input.
	this.fileName = filePath.replaceAll(".*/", "");
	this.path = filePath.replaceAll("/[^/]+$", "");
    }

    public void updateView(View view) {
	TextView tv1 = (TextView) view.findViewById(android.R.id.text1);
	TextView tv2 = (TextView) view.findViewById(android.R.id.text2);
	ImageView iv = (ImageView) view.findViewById(android.R.id.icon);

	tv1.setText(fileName);
	tv2.setText(path);
	iv.setImageDrawable(icon);
    }

    public String getFullPath() {
	return fullPath;
    }

    public String getFileName() {
	return fileName;
    }

    /**
     * Changes only the displayed name; getFullPath and toString still return the original path.
     */
    public void setFileName(String fileName) {
	this.fileName = fileName;
    }

    public void setIcon(Drawable icon) {
	this.icon = icon;
    }

    @Override
    public String toString() {
	return fullPath;
    }

}
