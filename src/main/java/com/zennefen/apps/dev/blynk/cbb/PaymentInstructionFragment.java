/*
 * Shows payment instructions for a cash or bank-transfer order and asks the server to confirm that
 * order when the user taps Confirm. onCreateView reads the stored order and app config from
 * preferences and picks the payment option from the order's payment method. It then wires Back to
 * pop the back stack and Confirm to start the AsyncTask for that option. Each task requests a
 * confirmation URL built from the order id. On a success answer it clears the stored cart and
 * order, then opens ReceiptOrderActivity with an "origin" extra of TAB or SLIDING. onDestroyView
 * cancels any running task and dismisses its dialog.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Order;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.util.BlynkProgressDialog;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.Flag;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class PaymentInstructionFragment extends Fragment {
	private static String TAG = PaymentInstructionFragment.class.getCanonicalName();
	private View mainView;
	private FragmentActivity activity;
	private Order order;
	private String orderNumber;
	private AppConfig config;
	/**
	 * Task fields stay null until Confirm is tapped; they are kept so onDestroyView can cancel the
	 * task and close its dialog.
	 */
	private ConfirmWithCash confirmCashTask;
	private ConfirmWithBankTransfer confirmBankTask;
	/**
	 * Stays null when no order is stored; then neither the title branch nor the Confirm branch
	 * matches, so Confirm does nothing.
	 */
	private Flag.PaymentOptions payOpt;
	private TextView title;
	private TextView confirm;
	private TextView cancel;
	private TextView detailInstructions;
	private String instructions;
	private ActionBar actionBar;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.payment_instruction_fragment, container, false);
		activity = getActivity();
		order = Util.getOrderFromPreference(activity);
		if(order != null) {
			orderNumber = order.invoiceNo;
			payOpt = Flag.PaymentOptions.getPaymentOptions(order.paymentMethod);
		}
		
		// Instructions come only from the fragment arguments; with no bundle the field stays null
		// and the TextView shows empty text.
		Bundle bundle = getArguments();
		if(bundle != null) {
			instructions = bundle.getString("instructions"); 
		}
		
		detailInstructions = (TextView) mainView.findViewById(R.id.detail_instructions);
		detailInstructions.setText(instructions);
				
		config = Util.getConfigFromPreference(activity);
		// hide action bar on top.
		actionBar = activity.getActionBar();
		actionBar.hide();
		// Theme 0 is used for the one company id compared here, config.theme for every other; the
		// result colours both the Back and Confirm texts.
		int choosenTheme = 0;
		if(!config.companyId.equalsIgnoreCase("3b068c06-e26d-4011-b12d-184186d6763d")) {
			choosenTheme = config.theme;
		}		
		/**
		 * Cancel button
		 */
		cancel = (TextView) mainView.findViewById(R.id.cancel_upside);
		cancel.setText("< Back");
		Util.changeTextColor(cancel, choosenTheme, activity);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();				
			}
		});
		/**
		 * Set instruction title
		 */
		title = (TextView) mainView.findViewById(R.id.instruction_title);
		if(payOpt == Flag.PaymentOptions.BANK_TRANSFER) {
			title.setText(activity.getResources().getString(R.string.bank_transfer_title));
		} else if (payOpt == Flag.PaymentOptions.CASH) {
			title.setText(activity.getResources().getString(R.string.cash_title));
		}
			
		/**
		 * Click on confirm button
		 */
		confirm = (TextView) mainView.findViewById(R.id.confirm_upside);		
		Util.changeTextColor(confirm, choosenTheme, activity);
		confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tap builds a new task and overwrites the field, so onDestroyView only
				// reaches the most recently started task of each kind.
				if(payOpt == Flag.PaymentOptions.BANK_TRANSFER) {
					confirmBankTask = new ConfirmWithBankTransfer();
					confirmBankTask.execute(order);
				} else if(payOpt == Flag.PaymentOptions.CASH) {
					confirmCashTask = new ConfirmWithCash();
					confirmCashTask.execute(order);
				}					
			}
		});
				
		String fontType = Util.getFontType(config.appFont);
		Util.applyFont(activity, mainView.findViewById(R.id.scroll_view), fontType);
		
		ColorChanger.changeProductPageBackgroundColor((ViewGroup) mainView, config);
		
		return mainView;
	}
	
	@Override
	public void onDestroyView() {
		if(confirmCashTask != null) {
			// cancel(false) does not interrupt a request already in flight; it makes the task call
			// onCancelled instead of onPostExecute, so the dialog is still dismissed.
			confirmCashTask.cancel(false);
			if(confirmCashTask.progressDialog != null) {
				confirmCashTask.progressDialog.dismiss();
			}
		}
		if(confirmBankTask != null) {
			confirmBankTask.cancel(false);
			if(confirmBankTask.progressDialog != null) {
				confirmBankTask.progressDialog.dismiss();
			}
		}
		super.onDestroyView();
	}
	
	private class ConfirmWithCash extends AsyncTask<Order, Void, CommandResponse> {
		private BlynkProgressDialog progressDialog;
		private CommandResponse response;
		private Order orderConfirm;
		
		@Override
		protected void onPreExecute() {
			/* Display the custom progress view */
			progressDialog = BlynkProgressDialog.show(activity,
					"title", "message");
		}
		
		@Override
		protected CommandResponse doInBackground(Order... orders) {
			// The order is passed through execute rather than read from the field, so the task
			// keeps the instance given at tap time.
			orderConfirm = orders[0];
			try {
				// Any exception is logged and leaves response null; onPostExecute then only
				// dismisses the dialog and the user stays on this page.
				response = WebserviceAssessor.getData(ResourceManager.confirmedCash(orderConfirm.orderId), null);
			} catch(ClientProtocolException e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(CommandResponse response) {
			if (response != null) {
				if (response.success) {							
					try {
						String jsonText = response.message;
						// Cash confirmation counts as successful only when ErrorCode is 0, while
						// bank transfer checks Status == 1; a reply missing the key throws, is
						// logged, and nothing is cleared.
						int errorCode = new JSONObject(jsonText).getInt("ErrorCode");
						if(errorCode == 0) {
							// clear the shop cart and order
							removeOrderAndShoppingCart();
							// Switch to receipt order page
							FragmentManager fragmentManager = activity.getSupportFragmentManager();
							fragmentManager.beginTransaction();
							Intent intent = new Intent(activity, ReceiptOrderActivity.class);
							// determine where we come from, TabActivity or SlidingActivity
							if(activity instanceof TabMenuActivity) {
								intent.putExtra("origin", "TAB");
							} else if(activity instanceof SlidingMenuActivity) {
								intent.putExtra("origin", "SLIDING");
							}
							
							startActivity(intent);
						}
					} catch (Exception e) {
						Log.e(TAG, String.valueOf(e.getMessage()));
					}
				}
			}
			// Reached on every path, including server failure and a JSON error, so the progress
			// view never stays on screen after the task ends.
			progressDialog.dismiss();
		}
		
		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
		}	
	}
	
	
	private class ConfirmWithBankTransfer extends AsyncTask<Order, Void, CommandResponse> {
		private BlynkProgressDialog progressDialog;
		private CommandResponse response;
		private Order orderConfirm;
		
		@Override
		protected void onPreExecute() {
			/* Display the custom progress view */
			progressDialog = BlynkProgressDialog.show(activity,
					"title", "message");
		}
		
		@Override
		protected CommandResponse doInBackground(Order... orders) {
			orderConfirm = orders[0];
			try {
				response = WebserviceAssessor.getData(ResourceManager.confirmedBankTransfer(orderConfirm.orderId), null);
			} catch(ClientProtocolException e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(CommandResponse response) {
			if (response != null) {
				if (response.success) {							
					try {
						String jsonText = response.message;
						// Bank transfer success is signalled by Status == 1, unlike the ErrorCode
						// check used for cash.
						int status = new JSONObject(jsonText).getInt("Status");
						if(status == 1) {
							// clear the shop cart and order
							removeOrderAndShoppingCart();
							// Switch to receipt order page
							FragmentManager fragmentManager = activity.getSupportFragmentManager();
							fragmentManager.beginTransaction();
							// Same hand-off as the cash task: the cart and order are cleared
							// before the receipt screen starts.
							Intent intent = new Intent(activity, ReceiptOrderActivity.class);
							// determine where we come from, TabActivity or SlidingActivity
							if(activity instanceof TabMenuActivity) {
								intent.putExtra("origin", "TAB");
							} else if(activity instanceof SlidingMenuActivity) {
								intent.putExtra("origin", "SLIDING");
							}
							
							startActivity(intent);
						}
					} catch (Exception e) {
						Log.e(TAG, String.valueOf(e.getMessage()));
					}
				}
			}
			progressDialog.dismiss();
		}
		
		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
		}	
	}
	
	/**
	 * This method will clear products from shopping cart and remove the stored order.
	 */
	private void removeOrderAndShoppingCart() {
		// Get the shared preference
		SharedPreferences pref = activity.getSharedPreferences("Blynk preference",
				Context.MODE_PRIVATE);
		// Get the company id
		String companyId = Util.getConfigFromPreference(activity).companyId;		
		// commit writes synchronously, so the cart read just below already sees the removed key.
		SharedPreferences.Editor edit = pref.edit();
		// Remove the shopping cart list
		edit.remove("List shopping cart" + "_" + companyId);
		// Remove the order
		edit.remove("ORDER");
		// Commit those changes made.
		edit.commit();
		/** 
		 * If the shopping cart is empty now, hide the notification of the shopping cart
		 */
		if(activity instanceof TabMenuActivity) {
			TextView tv = (TextView) activity.findViewById(R.id.shopping_cart_notification);
			List<Product> shopCartList = Util.getCartListFromPreference(activity, companyId);
			if(shopCartList == null) {
				tv.setVisibility(View.GONE);
			}			
		}
	}

}
