/*
 * Holds a store product's id and display price parsed from a JSON details entry. Products are
 * equal when their ids are, and they sort with one fixed id first.
 */
package oliver.ehrenmueller.dbadmin.donate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product (in the purchase meaning of the word, not the database meaning).
 */
public class Product implements Comparable<Product>{

    protected String id;

    protected String price;

    /**
     * A missing productId throws JSONException; a missing price becomes "N/A".
     */
    public Product(JSONObject productDetails) throws JSONException {
        this.id = productDetails.getString("productId");
        this.price = productDetails.has("price") ?
                productDetails.getString("price") : "N/A";
    }

    @Override
    public String toString() {
        return price;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Product ? ((Product) o).id.equals(id) : super.equals(o);
    }

    @Override
    public int compareTo(Product another) {
        // donate_eur_50_cent comes first; otherwise ids compare as strings, so donate_eur_3 sorts
        // before donate_eur_70_cent because '3' precedes '7'.
        return id.equals("donate_eur_50_cent") ? -1 : id.compareTo(another.id);
    }

    public String getId() {
        return id;
    }

    public String getPrice() {
        return price;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
