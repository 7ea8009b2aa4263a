package oliver.ehrenmueller.dbadmin.utils;

import android.graphics.drawable.Drawable;

/**
 * An installed app that owns a database: its package name, label and icon.
 */
public class App {

    public String packageName;
    public String title;
    public Drawable icon;
}
