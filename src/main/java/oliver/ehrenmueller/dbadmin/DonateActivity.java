/*
 * Screen that offers donation products and lists the user's past purchases, working with
 * DonateHelper as a billing service client. onCreate checks billing support and builds the
 * purchase list. When the service connects, ProductTask loads products and tags each product
 * button with its Product. On success it runs PurchasesTask, which takes each purchase's price
 * from those tags. Every billing result goes through handleBillingResponse, which either starts
 * the next task on code 0 or switches the layout to an error message.
 */
package oliver.ehrenmueller.dbadmin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oliver.ehrenmueller.dbadmin.donate.DonateHelper;
import oliver.ehrenmueller.dbadmin.donate.Product;
import oliver.ehrenmueller.dbadmin.donate.ProductId;
import oliver.ehrenmueller.dbadmin.donate.Purchase;

public class DonateActivity extends Activity implements
		ServiceConnection {

	private static final String TAG = DonateActivity.class.getSimpleName();

	/**
	 * Identifies the buy flow's result in onActivityResult.
	 */
	private static final int REQUEST_CODE_BILLING = 1;

	private DonateHelper mDonateHelper;
	private ArrayAdapter<Purchase> mPurchasesAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_donate);

		// hook up purchases-ListView
		mPurchasesAdapter = new ArrayAdapter<Purchase>(DonateActivity.this,
				R.layout.item_purchase) {

			@Override
			public boolean isEnabled(int position) {
				return false; // disables focussing on an item (affects the
								// appearance of the list)
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				// Reuses a recycled row view when the list offers one.
				if (convertView == null)
					view = getLayoutInflater().inflate(R.layout.item_purchase,
							null);
				else
					view = convertView;

				Purchase purchase = getItem(position);
				TextView priceView = (TextView) view
						.findViewById(android.R.id.text1);
				priceView.setText(purchase.getPrice());
				// The purchase time is taken as milliseconds for Date and formatted in the default
				// locale's date style.
				String date = DateFormat.getDateInstance().format(
						new Date(purchase.getPurchaseTime()));
				TextView dateView = (TextView) view
						.findViewById(android.R.id.text2);
				dateView.setText(date);
				// An id with no matching ProductId constant throws; the row is then shown without
				// an icon.
				try {
					ProductId productId = ProductId.valueOf(purchase.getId());
					ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
					icon.setImageResource(productId.getDrawableId());
				} catch (Exception e) {
					Log.w(TAG, e.getLocalizedMessage());
				}

				return view;
			}
		};

		ListView purchasesListView = (ListView) findViewById(R.id.list_purchases);
		purchasesListView.setAdapter(mPurchasesAdapter);
		purchasesListView.setItemsCanFocus(false);
		purchasesListView.setDivider(null);

		// check if billing is supported
		mDonateHelper = new DonateHelper(this, this);
		// This first check has no follow-up task. Products load only after onServiceConnected
		// fires.
		handleBillingResponse(mDonateHelper.isBillingSupported(), null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mDonateHelper != null)
			mDonateHelper.unbind();
	}

	/**
	 * Both checking whether billing is supported and getting a description of
	 * the product-item may return a ResponseCode. This helper checking the
	 * return-code and executing the postExecuteTask on success.
	 * 
	 * @return true, if response-code is 0 (ok)
	 */
	private boolean handleBillingResponse(int checkReturnCode,
			AsyncTask<Void, ?, ?> postExecuteTask) {
		Log.i(TAG, "checkReturnCode=" + checkReturnCode);

		// Example: code 4 shows the "not available" text and hides the waiting, purchase and list
		// views, returning false.
		boolean ok = checkReturnCode == 0;
		if (ok) {
			if (postExecuteTask != null)
				postExecuteTask.execute();

		} else {
			// show error
			TextView errorText = (TextView) findViewById(R.id.layout_purchase_error);
			switch (checkReturnCode) {
			// Returns false early and leaves the purchase layout and list as they are.
			case 1: // user canceled
				// but don't show alert in case the user cancels this activity
				// when buying
				findViewById(R.id.layout_purchase_error).setVisibility(
						View.GONE);
				findViewById(R.id.layout_purchase_waiting).setVisibility(
						View.VISIBLE);
				Toast.makeText(this, R.string.msg_donation_canceled,
						Toast.LENGTH_SHORT).show();
				return ok;
			case 4: // item unavailable
				errorText.setText(R.string.msg_donation_not_available);
				break;
			case 7: // item already owned
				errorText.setText(R.string.msg_donation_already_donated);
				break;
			default:
				errorText.setText(R.string.msg_donation_failed);
				break;
			}
			errorText.setVisibility(View.VISIBLE);
			findViewById(R.id.layout_purchase_waiting).setVisibility(View.GONE);
			findViewById(R.id.layout_purchase).setVisibility(View.GONE);
			findViewById(R.id.list_purchases).setVisibility(View.GONE);
		}
		return ok;
	}

	public void purchase(View v) {
		try {
			// The tag is set by ProductTask. If products have not loaded yet, the null tag makes
			// this throw, and the exception is only logged.
			Product product = (Product) v.getTag();

			Bundle bundle = mDonateHelper.getBuyIntent(product);
			PendingIntent pending = bundle.getParcelable("BUY_INTENT");
			// The result arrives in onActivityResult under REQUEST_CODE_BILLING.
			startIntentSenderForResult(pending.getIntentSender(),
					REQUEST_CODE_BILLING, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}

	/* invoked from within purchase(v) */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_BILLING:

			// Missing data counts as -1, which shows the generic failure text. Code 0 reloads the
			// purchase list.
			int responseCode = data != null ? data.getIntExtra(
					"RESPONSE_CODE", -1) : -1;
			handleBillingResponse(responseCode, new PurchasesTask());

			break;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Checks billing support again now that the service is bound, then loads products.
		handleBillingResponse(mDonateHelper.isBillingSupported(), new ProductTask());
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	private class ProductTask extends
			AsyncTask<Void, Product, Integer> {

		@Override
		protected Integer doInBackground(Void... parameter) {
			List<Product> products = new ArrayList<Product>();
			// Products are published one at a time so that views are changed only on the UI
			// thread.
			int responseCode = mDonateHelper.getProducts(products);
			for (Product p : products)
				publishProgress(p);
			return responseCode;
		}

		@Override
		protected void onProgressUpdate(Product... products) {
			for (Product p : products) {

				// Each product id must name a ProductId constant, which supplies its button id.
				ProductId productId = ProductId.valueOf(p.getId());
				View buttonView = findViewById(productId.getButtonId());
				buttonView.setTag(p);

				Button button = (Button) buttonView;
				button.setText(p.getPrice());
			}
		}

		@Override
		protected void onPostExecute(Integer responseCode) {
			// check response of getProduct-request
			if (handleBillingResponse(responseCode, null)) {
				// hide "wait"
				findViewById(R.id.layout_purchase_waiting).setVisibility(
						View.GONE);

				// display GUI
				findViewById(R.id.layout_purchase).setVisibility(View.VISIBLE);
				findViewById(R.id.list_purchases).setVisibility(View.VISIBLE);

				// get purchases
				PurchasesTask purchasesTask = new PurchasesTask();
				purchasesTask.execute();
			}
		}
	}

	private class PurchasesTask extends
			AsyncTask<Void, Purchase, Integer> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before loading, so a reload does not duplicate rows.
			mPurchasesAdapter.clear();
		}

		@Override
		protected Integer doInBackground(Void... parameter) {
			int responseCode = -1;
			try {
				List<Purchase> purchases = new ArrayList<Purchase>();
				responseCode = mDonateHelper.getPurchases(purchases);
				for (Purchase purchase : purchases) {
					// Prices come from the Product tags that ProductTask left on the buttons. A
					// missing tag or unknown id turns the whole result into -1.
					ProductId productId = ProductId
							.valueOf(purchase.getId());
					View buttonView = findViewById(productId.getButtonId());
					Product product = (Product) buttonView.getTag();
					purchase.setPrice(product.getPrice());
					publishProgress(purchase);
				}
			} catch (Exception e) {
				Log.w(TAG, e);
				responseCode = -1;
			}

			return responseCode;
		}

		@Override
		protected void onProgressUpdate(Purchase... purchases) {
			for (Purchase purchase : purchases) {
				mPurchasesAdapter.add(purchase);
			}
		}

		@Override
		protected void onPostExecute(Integer responseCode) {
			// Results go through the same handler with no follow-up task, so only an error changes
			// the layout.
			handleBillingResponse(responseCode, null);
		}
	}
}
