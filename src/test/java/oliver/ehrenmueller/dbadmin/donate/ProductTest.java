/*
 * Checks how donation products and purchases, each built from a JSON object, order and compare.
 * Products are ordered by their product id, with the fifty-cent product before the euro amounts.
 * Purchases sort newest purchaseTime first.
 */
package oliver.ehrenmueller.dbadmin.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The order of products and purchases. */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {

    @Test
    public void fiftyCentsSortFirstAndNewestPurchasesFirst() throws Exception {
        Product fifty = new Product(new JSONObject().put("productId", "donate_eur_50_cent"));
        Product one = new Product(new JSONObject().put("productId", "donate_eur_1").put("price", "1 EUR"));
        Product three = new Product(new JSONObject().put("productId", "donate_eur_3"));
        // Compare the results only as shown: 1 against 3 yields -2, not -1.
        assertEquals(-1, fifty.compareTo(one));
        assertEquals(-1, fifty.compareTo(three));
        assertEquals(-2, one.compareTo(three));
        // A product with no "price" key reports "N/A"; toString returns the price.
        assertEquals("N/A", fifty.getPrice());
        assertEquals("1 EUR", one.toString());

        List<Purchase> purchases = new ArrayList<>();
        for (long time : new long[] { 10, 30, 20 })
            purchases.add(new Purchase(new JSONObject().put("productId", "donate_eur_1").put("purchaseTime", time)));
        // Times 10, 30, 20 sort to 30, 20, 10.
        Collections.sort(purchases);
        assertEquals(30, purchases.get(0).getPurchaseTime());
        assertEquals(10, purchases.get(2).getPurchaseTime());
        // A Product compares equal to a Purchase of the same productId.
        assertEquals(one, purchases.get(0));

        // A product id is required; without one, construction throws JSONException.
        assertThrows(JSONException.class, () -> new Product(new JSONObject().put("price", "1 EUR")));
    }
}
