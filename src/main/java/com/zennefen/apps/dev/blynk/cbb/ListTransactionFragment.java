/*
 * Shows the current user's order history. onCreateView sets up the list, error text and spinner,
 * reads the user id and config from preferences, and starts a DownloadAllTransaction task. The
 * task fetches the orders in the background, parses the JSON "Data" array into Order objects, and
 * binds them to the list through TransactionAdapter. Tapping a row serializes that Order with Gson
 * and opens DetailOrderFragment in frame_container, on the back stack. onStop cancels a download
 * that is still running, onStart restarts it, and onDestroy cancels the task.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zennefen.apps.dev.blynk.cbb.adapter.TransactionAdapter;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Order;
import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListTransactionFragment extends Fragment {
	private static String TAG = ListPromotionFragment.class.getCanonicalName();

	private View mainView;

	private ListView listTransaction;
	private TextView error;
	private ProgressBar spinner;

	/**
	 * Current download task. onStart replaces it after a cancel, and onStop and onDestroy cancel
	 * it.
	 */
	private DownloadAllTransaction task;
	private String userId;
	private AppConfig config;
	/**
	 * Orders parsed from the latest response, shared by the task and the adapter. The list is
	 * cleared at the start of each download, so a restarted download does not append duplicates.
	 */
	private List<Order> transactions;
	private FragmentActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.list_transaction_history_fragment,
				container, false);

		listTransaction = (ListView) mainView
				.findViewById(R.id.list_transaction_history);

		activity = getActivity();

		if (activity instanceof TabMenuActivity) {
			Util.showTabMenu(activity);
		}

		error = (TextView) mainView.findViewById(R.id.error);

		error.setVisibility(View.GONE);

		if (activity instanceof SlidingMenuActivity) {
			((SlidingMenuActivity) activity)
					.customizedActionBarTitleAndSlideInMenu("Transactions");
		} else if (activity instanceof TabMenuActivity) {
			((TabMenuActivity) activity).customizedActionBarTitleAndBack(
					"Transactions", "Back");
		}

		config = Util.getConfigFromPreference(activity);
		spinner = (ProgressBar) mainView.findViewById(R.id.pbar);

		// Sizes the spinner from dimension resources; invalidate then asks the view to redraw.
		spinner.getLayoutParams().height = (int) getActivity().getResources()
				.getDimension(R.dimen.progress_bar_height);

		spinner.getLayoutParams().width = (int) getActivity().getResources()
				.getDimension(R.dimen.progress_bar_width);
		spinner.invalidate();

		spinner.setVisibility(View.GONE);

		// userId must be set before the task starts, because doInBackground builds the request URL
		// from it.
		User user = Util.getUserFromPreference(activity);
		userId = user.id;

		transactions = new ArrayList<Order>();

		task = new DownloadAllTransaction();
		task.execute();

		ColorChanger.changeProductPageBackgroundColor((ViewGroup) mainView,
				config);

		return mainView;
	}

	private class DownloadAllTransaction extends
			AsyncTask<Void, Void, CommandResponse> {
		private CommandResponse response;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the list is empty before any new
			// orders are added to it.
			transactions.clear();
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected CommandResponse doInBackground(Void... arg0) {
			try {
				// Any exception leaves response null, and onPostExecute then hides the spinner and
				// shows an error.
				response = WebserviceAssessor.getData(
						ResourceManager.getAllListTransactions(userId), null);
			} catch (Exception e) {
				Log.e(TAG, "Failed to download transactions", e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {
			// A null response means the request threw. A non-null response with success false only
			// hides the spinner and leaves the list and error text unchanged.
			if (response != null) {
				if (response.success) {

					try {
						String json = response.message;
						// Expects an object such as {"Data":[{"Id":..,"Total":"12.5",...}]} with
						// one entry per order. Total is read as a string and parsed, so "12.5"
						// becomes 12.5f.
						JSONArray orderData = new JSONObject(json)
								.getJSONArray("Data");
						for (int i = 0; i < orderData.length(); i++) {
							Order order = new Order();
							JSONObject jObject = orderData.getJSONObject(i);

							order.orderId = jObject.getString("Id");
							order.invoiceNo = jObject.getString("InvoiceNo");
							order.createdOn = jObject.getString("CreatedOn");
							order.total = Float.parseFloat(jObject
									.getString("Total"));
							order.status = jObject.getInt("Status");
							order.paymentMethod = jObject
									.getString("PaymentMethod");

							transactions.add(order);
						}
						// An empty Data array shows the no-history message instead of an adapter.
						if (!transactions.isEmpty()) {
							TransactionAdapter adapter = new TransactionAdapter(
									activity, transactions,
									R.layout.transaction_history_adapter,
									listTransaction);
							listTransaction.setAdapter(adapter);
							listTransaction
									.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> parent, View view,
												int position, long id) {

											// Takes the tapped order from the adapter at the
											// clicked position.
											Order choosenOrder = (Order) listTransaction
													.getAdapter().getItem(position);

											Gson gson = new Gson();
											String gsonOrder = gson
													.toJson(choosenOrder);

											Fragment fragment = new DetailOrderFragment();
											FragmentManager fragmentManager = activity
													.getSupportFragmentManager();
											FragmentTransaction transaction = fragmentManager
													.beginTransaction();

											// The whole order is passed as JSON, and total,
											// payment method and status are also passed as
											// separate arguments. putDouble widens the float total
											// to a double.
											Bundle bundle = new Bundle();
											bundle.putString("choosenOrder",
													gsonOrder);
											Log.e("abc", "gsorder=" + gsonOrder);
											bundle.putDouble("subtotal",
													choosenOrder.total);
											bundle.putString("paymentMethod",
													choosenOrder.paymentMethod);
											bundle.putInt("status",
													choosenOrder.status);
											fragment.setArguments(bundle);
											transaction
													.setCustomAnimations(
															R.anim.slide_in,
															R.anim.slide_out);

											transaction.replace(
													R.id.frame_container,
													fragment);

											// Adding the transaction to the back stack lets Back
											// return to this list.
											transaction.addToBackStack(null);
											transaction.commit();
										}
									});
						} else {
							error.setText("No transaction history available");
							error.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						// A malformed body is only logged. The spinner is still hidden below, but
						// no error text appears.
						Log.e(TAG, e.getMessage());
					}
				}

				spinner.setVisibility(View.GONE);

			} else {
				error.setText("Unable to load transactions");
				error.setVisibility(View.VISIBLE);
				spinner.setVisibility(View.GONE);
			}

		}

		@Override
		protected void onCancelled() {
			// A cancelled task never reaches onPostExecute, so the spinner is hidden here.
			spinner.setVisibility(View.GONE);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The isCancelled check skips a second cancel when onStop has already cancelled the task.
		if (task != null && !task.isCancelled()) {
			task.cancel(true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// A download cancelled in onStop is started again here, as the view is not recreated.
		if (task != null && task.isCancelled()) {
			task = new DownloadAllTransaction();
			task.execute();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// A download still running is cancelled on stop and started again in onStart.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled()) {
			task.cancel(true);
		}
	}
}
