/*
 * Supplies the device side of a Robolectric run. bindServices registers binders that the shadow
 * application hands back when the app binds DatabaseService or the billing action. idleUntil and
 * settle drain the main looper and sleep between passes, so work on other threads can post its
 * results back. screen turns a visible view tree into indented text. StartApp calls bindServices
 * before it builds its activity, so that activity's bind calls find the binders.
 */
package oliver.ehrenmueller.dbadmin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandIn;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's part for a run under Robolectric: the binds reach the real DatabaseService and
 * the billing stand-in, and the main looper is idled while tasks run on their threads.
 */
public class Host {

    /**
     * A bind from the app receives the billing binder only if its intent carries this action and
     * the com.android.vending package that is set on the registered intent below.
     */
    public static final String ACTION_BILLING = "com.android.vending.billing.InAppBillingService.BIND";

    public static void bindServices() {
        // The no-argument form hands over a fresh InAppBillingStandIn, so callers that don't care
        // about billing need nothing else.
        bindServices(new InAppBillingStandIn());
    }

    public static void bindServices(IBinder billing) {
        Application app = RuntimeEnvironment.getApplication();
        // setupService creates the real service and runs its onCreate, so the binder from onBind
        // below belongs to a working service.
        DatabaseService service = Robolectric.setupService(DatabaseService.class);
        Intent databaseIntent = new Intent(app, DatabaseService.class);
        // A later bindService whose intent matches this one gets this ComponentName and binder in
        // onServiceConnected.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(databaseIntent,
                new ComponentName(app, DatabaseService.class), service.onBind(databaseIntent));
        // The registered intent names the package, so an app bind that sets the same package and
        // action is answered with the given billing binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION_BILLING).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }

    /** idles the main looper until the condition holds, for at most ten seconds */
    public static boolean idleUntil(BooleanSupplier condition) {
        // The deadline is fixed when the call starts, so the 10,000 ms covers idling and sleeping
        // together.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling runs every main-looper task that is due, including results that background
            // threads have posted.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after each idle, so a condition that already holds returns
            // true on the first pass without any sleep.
            if (condition.getAsBoolean())
                return true;
            // The deadline is checked only after the condition, so the last pass still counts.
            // Callers get false rather than an exception and can assert on it.
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with false, the same as a timeout.
                return false;
            }
        }
    }

    /** idles for a while, so that threads started by the app can finish */
    public static void settle() {
        // This is a fixed 15 rounds with no condition, about 300 ms of sleep, whether or not work
        // remains.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        // A final idle runs anything posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the texts of the shown views and list rows, one a line, indented by depth */
    public static String screen(View view) {
        StringBuilder sb = new StringBuilder();
        describe(view, 0, sb);
        return sb.toString();
    }

    private static void describe(View view, int depth, StringBuilder sb) {
        // A hidden view is skipped together with its whole subtree. Because the walk stops there,
        // descendants of a hidden parent never print either.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Each level adds two spaces, so depth 2 gives four spaces, e.g. "    TextView: shop.db".
        String indent = "  ".repeat(depth);
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            sb.append(indent).append(view.getClass().getSimpleName()).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        // Rows are built fresh from the adapter rather than read as children, so rows that are not
        // laid out are listed too. Each row gets a "row i" header at the list's indent, with its
        // content one level deeper.
        if (view instanceof AbsListView) {
            Adapter adapter = ((AbsListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Passing null as the convertView makes the adapter build a new row view each
                // time.
                View row = adapter.getView(i, null, (ViewGroup) view);
                sb.append(indent).append("row ").append(i).append('\n');
                describe(row, depth + 1, sb);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                describe(group.getChildAt(i), depth + 1, sb);
        }
    }
}
