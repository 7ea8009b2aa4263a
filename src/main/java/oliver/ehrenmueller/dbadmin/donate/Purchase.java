/*
 * A Product that also carries its purchase time; purchases sort newest first and print as price
 * plus a localized date.
 */
package oliver.ehrenmueller.dbadmin.donate;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, with date on which it was purchased.
 */
public class Purchase extends Product {

    long purchaseTime;

    public Purchase(JSONObject json) throws JSONException {
        super(json);
        // optLong gives 0 when purchaseTime is missing, so toString then formats the epoch.
        purchaseTime = json.optLong("purchaseTime");
    }

    @Override
    public int compareTo(Product another) {
        // Comparing the other's time against this one's reverses the order, so the later purchase
        // comes first; against a plain Product it falls back to ids.
        return another instanceof Purchase ?
                Long.valueOf(((Purchase) another).purchaseTime).compareTo(purchaseTime) : id.compareTo(another.id);
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    @Override
    public String toString() {
        return price + " on " + DateFormat.getDateInstance().format(new Date(purchaseTime));
    }
}
