/*
 * Renders Order rows with the invoice number, the creation date and time, the total with the
 * configured currency symbol, and status indicators. Tapping the cancel control of a pending order
 * opens a Yes/No dialog. Yes starts a CancelTransaction task, which calls the cancel web service
 * in the background. When the response succeeds and its JSON carries Status 1, the task replaces
 * frame_container with a new ListTransactionFragment. For that step the adapter's context must be
 * a FragmentActivity.
 */
package com.zennefen.apps.dev.blynk.cbb.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.ListTransactionFragment;
import com.zennefen.apps.dev.blynk.cbb.R;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Order;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionAdapter extends ArrayAdapter<Order> {
	private Context context;
	private int itemResourceId;
	private LayoutInflater inflater;
	private AppConfig config;
	private ListView listTransaction;
	private static String TAG = TransactionAdapter.class.getCanonicalName();
	/**
	 * Convenience overload that takes the list before the layout id and delegates to the main
	 * constructor.
	 */
	public TransactionAdapter(Context context, List<Order> order,int itemResourceId, ListView listTransaction) {
		this(context,itemResourceId,order,listTransaction);
	}

	public TransactionAdapter(Context context, int resource, List<Order> order, ListView listTransaction) {
		super(context, resource, order);
		this.context = context;
		this.itemResourceId = resource;
		this.listTransaction = listTransaction;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Loaded once and used for the font at the end of getView; the currency symbol is re-read
		// from preferences on each bind.
		config = Util.getConfigFromPreference(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(this.itemResourceId,null);
			Log.e(TAG,"CONVERT VIEW = "+convertView);
		}
		final Order order = getItem(position);
		if (order != null) {
			TextView orderNumber = (TextView)convertView.findViewById(R.id.order_number);
			orderNumber.setText("Order #"+order.invoiceNo);
						
			TextView dateTime = (TextView)convertView.findViewById(R.id.date_time);
			String timestamp = order.createdOn;
			// createdOn is split at "T". For a value shaped yyyy-MM-ddTHH:mm:ss, the first part is
			// the date and the first five characters of the second part give HH:mm.
			String[] arrays = timestamp.split("T");
			String date = arrays[0];
			String time = arrays[1];
			String timeText = time.substring(0, 5);

			String outputDate = null;
			DateFormat dfFrom = null;
			DateFormat dfTo = null;
			Date inputDate = null;
			try {
				dfFrom = new SimpleDateFormat("yyyy-MM-dd");
				inputDate = dfFrom.parse(date);
				// The date is re-formatted as day, full month name and year in the default locale.
				// If parsing fails, the stack trace is printed and outputDate stays null, which
				// the concatenation below renders as "null".
				dfTo = new SimpleDateFormat("d MMMM yyyy");
				outputDate = dfTo.format(inputDate);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

			dateTime.setText(outputDate+" "+timeText);
			
			AppConfig config = Util.getConfigFromPreference(context);
			String currency = config.currencySymbol;
			
			TextView total = (TextView)convertView.findViewById(R.id.total);
			double dTotal = order.total;
			// This formatter uses the default locale and keeps exactly two fraction digits. In an
			// English locale, 12.5 gives "12.50" and 1234.5 gives "1,234.50"; the currency symbol
			// is then prefixed.
			NumberFormat format = NumberFormat.getInstance();
			format.setMaximumFractionDigits(2);
			format.setMinimumFractionDigits(2);
			String strTotal = format.format(dTotal);
			total.setText(currency+strTotal);
			
			TextView cancel = (TextView)convertView.findViewById(R.id.cancel_status);
			TextView pickup = (TextView)convertView.findViewById(R.id.pickup_status);
			LinearLayout cancelOrder = (LinearLayout)convertView.findViewById(R.id.cancel_order);
			// The listener is set on every bind and replaces the one from any earlier row, so the
			// captured order is always this row's order.
			cancelOrder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String orderId = order.orderId;
					showCancelDialog(orderId);
				}
			});
			
			int status = order.status;
			
			// Each branch sets all three visibilities, so a recycled row never keeps another
			// order's indicators. Any status other than 4 or 3 shows the cancel control.
			if (status == 4) {
				//cancelled
				cancel.setVisibility(View.VISIBLE);
				pickup.setVisibility(View.GONE);
				cancelOrder.setVisibility(View.GONE);
			}
			else if (status == 3){
				//complete
				cancel.setVisibility(View.GONE);
				pickup.setVisibility(View.VISIBLE);
				cancelOrder.setVisibility(View.GONE);
			}
			else {
				//pending
				cancel.setVisibility(View.GONE);
				pickup.setVisibility(View.GONE);
				cancelOrder.setVisibility(View.VISIBLE);
			}
			
		}

		// This runs even when the item is null, so the recycled or inflated view always gets the
		// configured font.
		String fontType = Util.getFontType(config.appFont);
		Util.applyFont(context, convertView, fontType);

		return convertView;
	}

	private void showCancelDialog(final String orderId) {
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setTitle("Cancel Order");
		ad.setMessage("Are you sure you want to cancel this order?");
	    // "No" only dismisses the dialog; nothing is sent.
	    ad.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
	    });
	    ad.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A new task is built for each confirmation because an AsyncTask instance can be
				// executed only once.
				CancelTransaction task = new CancelTransaction(orderId);
		    	task.execute();
				dialog.cancel();
			}
		}).show();
	}
	
	/**
	 * Runs the cancel request off the main thread and refreshes the transaction screen on the main
	 * thread when the server confirms the cancellation.
	 */
	private class CancelTransaction extends AsyncTask<Void, Void, CommandResponse> {
		private String orderId;
		private CommandResponse response;
		
		public CancelTransaction(String orderId) {
			this.orderId = orderId;
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected CommandResponse doInBackground(Void... arg0) {
			try {
				// Any exception is logged and leaves response null, which onPostExecute ignores.
				response = WebserviceAssessor.getData(ResourceManager.cancelOrder(orderId),null);
			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
			return response;
		}

		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(CommandResponse response) {
			if (response != null) {
				if (response.success) { 
					try {
						// The message must be a JSON object with an integer "Status"; malformed
						// JSON or a missing key raises JSONException, which is logged.
						String json = response.message;
						JSONObject object = new JSONObject(json);
						int status = object.getInt("Status");
						if (status == 1) {
							//cancel is successful
							
							FragmentActivity activity = (FragmentActivity)context;
							// The cast to FragmentActivity requires the adapter's context to be
							// one. Adding the replacement to the back stack lets Back return to
							// the screen shown before the refresh.
							FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
							ft.replace(R.id.frame_container,new ListTransactionFragment());
							ft.addToBackStack(null);
							ft.commit();
						}
					} catch (JSONException e) {
						Log.e(TAG,e.getMessage());
					}
				}
			}
		}		
	}

}
