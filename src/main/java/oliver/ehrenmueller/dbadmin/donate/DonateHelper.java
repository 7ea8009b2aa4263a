/*
 * Binds to the store's in-app billing service and wraps its calls for donations. The constructor
 * only starts the bind. The service arrives later in onServiceConnected, which stores it and
 * forwards the event to the caller's connection, so queries have to wait for that callback.
 * getProducts, getPurchases and getBuyIntent then use the stored service, and unbind releases the
 * binding through the same application context.
 */
package oliver.ehrenmueller.dbadmin.donate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oliver.ehrenmueller.dbadmin.R;

import org.json.JSONObject;

/**
 * Helper to donate to the app.
 */
public class DonateHelper implements ServiceConnection {

    /**
     * Billing API level passed to every service call.
     */
    private static final int BILLING_API = 3;

    private static final String BILLING_TYPE = "inapp";

    private static final String TAG = DonateHelper.class.getSimpleName();

    private static final String ACTION_BILLING = "com.android.vending.billing.InAppBillingService.BIND";

    /**
     * String-array resource with the product ids that getProducts asks the store about.
     */
    private static final int BILLING_PACKAGES = R.array.purchase_packages_donation;

    /**
     * Whether bindService accepted the bind; it is read only while no service is connected.
     */
    private boolean mServiceReady;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it stays null until the
     * first connection.
     */
    private IInAppBillingService mService;

    private Context mContext;

    /**
     * Caller's listener, told of each connect and disconnect after mService is updated; it may be
     * null.
     */
    private ServiceConnection mServiceConnection;

    public DonateHelper(Context context, ServiceConnection serviceConnection) {
        this.mContext = context.getApplicationContext();
        this.mServiceConnection = serviceConnection;
        // the store's package makes the intent explicit, as service binds must be
        mServiceReady = mContext.bindService(new Intent(ACTION_BILLING).setPackage("com.android.vending"), this,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Before the service connects, this returns 0 if the bind was accepted and 1 if not. Once
     * connected, it returns the store's own code, or -1 if the remote call fails.
     */
    public int isBillingSupported() {
        int responseCode;
        try {
            if (mService == null) {
                responseCode = mServiceReady ? 0 : 1;
            } else {
                responseCode = mService.isBillingSupported(BILLING_API, mContext.getPackageName(), BILLING_TYPE);
                Log.i(TAG, "isBillingSupported responseCode=" + responseCode);
            }
        } catch (RemoteException error) {
            Log.w(TAG, error);
            responseCode = -1;
        }
        return responseCode;
    }

    /**
     * Appends one Product per returned JSON entry to the given list and sorts the whole list. Any
     * failure, such as no connection or bad JSON, is logged and gives -1, and entries already
     * appended stay in the list. A reply without RESPONSE_CODE also gives -1.
     */
    public int getProducts(List<Product> products) {
        int responseCode = -1;
        try {
            final ArrayList<String> list = new ArrayList<String>();
            list.addAll(Arrays.asList(mContext.getResources().getStringArray(BILLING_PACKAGES)));
            final Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", list);
            final Bundle skuDetails = mService.getSkuDetails(BILLING_API, mContext.getPackageName(), BILLING_TYPE, query);
            if (skuDetails.containsKey("DETAILS_LIST")) {
                for (String thisResponse : skuDetails.getStringArrayList("DETAILS_LIST")) {
                    products.add(new Product(new JSONObject(thisResponse)));
                }
            }
            // put donate_eur_50_cent to top
            Collections.sort(products);
            responseCode = skuDetails.getInt("RESPONSE_CODE", -1);
        } catch (Exception error) {
            Log.w(TAG, error);
        }
        return responseCode;
    }

    /**
     * Appends one Purchase per owned-items entry and returns RESPONSE_CODE, which is 0 if that key
     * is absent. A missing list, no connection or bad JSON is logged and gives -1.
     */
    public int getPurchases(List<Purchase> purchases) {
        int responseCode;
        try {
            Bundle ownedProducts = mService.getPurchases(BILLING_API, mContext.getPackageName(), BILLING_TYPE, null);
            for (String thisInappPurchaseData : ownedProducts.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                Log.d(TAG, "INAPP_PURCHASE_DATA_LIST: " + thisInappPurchaseData);
                purchases.add(new Purchase(new JSONObject(thisInappPurchaseData)));
            }
            responseCode = ownedProducts.getInt("RESPONSE_CODE");
        } catch (Exception error) {
            Log.w(TAG, error);
            responseCode = -1;
        }
        return responseCode;
    }

    /**
     * Needs a connected service; a RemoteException reaches the caller.
     */
    public Bundle getBuyIntent(Product product) throws RemoteException {
        return mService.getBuyIntent(BILLING_API, mContext.getPackageName(), product.getId(), BILLING_TYPE, null);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IInAppBillingService.Stub.asInterface(service);
        if (mServiceConnection != null) {
            mServiceConnection.onServiceConnected(name, service);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
        if (mServiceConnection != null) {
            mServiceConnection.onServiceDisconnected(name);
        }
    }

    /**
     * Releases the binding made in the constructor, using the same context.
     */
    public void unbind() {
        mContext.unbindService(this);
    }

}
