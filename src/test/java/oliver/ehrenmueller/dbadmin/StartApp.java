/*
 * Launches the app as a launcher would and prints what it shows. It binds the services, resolves
 * the launch intent from the package manager, builds and settles that activity, and then writes
 * the title, action bar title, visible texts and options menu titles to standard output. It
 * asserts nothing; it fails only if a step throws.
 */
package oliver.ehrenmueller.dbadmin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts the app as a launcher would, with Robolectric as the host, and prints its screen:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The binders are registered before the launch, so the activity's bind calls reach the
        // service and billing binders.
        Host.bindServices();
        Application app = RuntimeEnvironment.getApplication();
        // The launcher activity comes from the package's launch intent rather than being named
        // here, so the run follows whatever the manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Host.settle();

        System.out.println("title: " + activity.getTitle());
        System.out.println("action bar: " + activity.getActionBar().getTitle());
        System.out.print(Host.screen(activity.getWindow().getDecorView()));
        // A fresh RoboMenu is filled by calling onCreateOptionsMenu directly, which gives the menu
        // the activity builds.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println("menu: " + item.getTitle());
        }
    }
}
