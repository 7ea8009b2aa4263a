/*
 * Opens DonateActivity with the billing service that Host binds, and waits until the waiting
 * layout is gone. With the default service all six donate buttons show "N/A", the purchase list is
 * empty and a click starts nothing. A service whose getPurchases adds one purchase gives one list
 * row, and binding null shows the failure message.
 */
package oliver.ehrenmueller.dbadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandIn;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Donation products and past purchases from the billing service. */
public class DonateTest extends AppTestBase {

    private DonateActivity donate() {
        DonateActivity activity = Robolectric.buildActivity(DonateActivity.class).setup().get();
        // The waiting layout going to GONE is taken as the sign that the billing reply was
        // handled.
        Host.idleUntil(() -> activity.findViewById(R.id.layout_purchase_waiting).getVisibility() == View.GONE);
        Host.settle();
        return activity;
    }

    @Test
    public void showsUnpaidProducts() {
        DonateActivity activity = donate();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_purchase).getVisibility());
        for (int id : new int[] { R.id.button_donate_1, R.id.button_donate_2, R.id.button_donate_3, R.id.button_donate_4,
                R.id.button_donate_5, R.id.button_donate_6 })
            assertEquals("N/A", ((Button) activity.findViewById(id)).getText().toString());
        assertEquals(0, ((ListView) activity.findViewById(R.id.list_purchases)).getCount());

        activity.findViewById(R.id.button_donate_3).performClick();
        Host.settle();
        // Clicking a donate button here starts no activity for a result.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void listsPastPurchases() {
        // paid, for this test only
        Host.bindServices(new InAppBillingStandIn() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle result = super.getPurchases(apiVersion, packageName, type, continuationToken);
                ArrayList<String> purchases = new ArrayList<>();
                // A purchase is one JSON string in INAPP_PURCHASE_DATA_LIST, carrying a product id
                // and a purchase time in milliseconds.
                purchases.add("{\"productId\":\"donate_eur_1\",\"purchaseTime\":1699963200000}");
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
                return result;
            }
        });
        ListView list = donate().findViewById(R.id.list_purchases);
        // The list fills after the activity is shown, so the test waits for its one row.
        Host.idleUntil(() -> list.getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        // The product title shows "N/A", as on the buttons, while the second line holds the
        // formatted purchase time.
        assertEquals("N/A", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Nov 14, 2023", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void withoutBillingServiceTellsSo() {
        // Binding null leaves the activity with no billing service.
        Host.bindServices(null);
        TextView error = donate().findViewById(R.id.layout_purchase_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(string(R.string.msg_donation_failed), error.getText().toString());
    }
}
