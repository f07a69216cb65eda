/*
 * Shows an order's subtotal, shipping fee, coupon discount and total, then lets the user pay with
 * one of the methods the server enables for the company. onCreateView reads the config, user and
 * order from preferences, computes totalPurchaseOrder from the arguments' shipping fee and coupon,
 * and starts ShowHidePaymentButton, which reveals the enabled buttons and stores their
 * instructions or gateway settings. Each button reloads the stored order and only acts on a
 * pending one. If isToBePosted holds, AddingOrderToServer posts the payload built by
 * orderDataToPost, saves the returned ids and then routes to payment; otherwise the order is saved
 * and routed at once. The lifecycle callbacks cancel whichever task is still running.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Coupon;
import com.zennefen.apps.dev.blynk.cbb.bean.Ipay88;
import com.zennefen.apps.dev.blynk.cbb.bean.Order;
import com.zennefen.apps.dev.blynk.cbb.bean.OrderProduct;
import com.zennefen.apps.dev.blynk.cbb.bean.Paypal;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.bean.SelectedProductAttributes;
import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.util.BlynkProgressDialog;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.Flag;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentOptionFragment extends Fragment {

	private static String TAG = PaymentOptionFragment.class.getCanonicalName();

	/**
	 * Both tasks are kept in fields so onDestroy and onDestroyView can cancel them.
	 */
	private ShowHidePaymentButton showButtonTask;
	private AddingOrderToServer addingOrderTask;
	private ActionBar actionBar;
	private Button useCouponButton, transferButton, ccPaypalButton, cashButton, ipayButton;
	private FragmentActivity activity;
	private AppConfig config;
	private User user;
	private Order order;
	private Ipay88 ipay88;
	private Paypal paypal;
	private View mainView;
	private ProgressBar spinner;
	private Flag.OrderStatus statOrder;
	private TextView backUpside, subTotalValue, titleReplace, shippingValue, couponValue, totalValue;
	
	/**
	 * Set from the "shippingFee" argument; it stays 0 when there are no arguments.
	 */
	private Float shippingFee = 0f;
	/**
	 * numTotalOrder is the subtotal, lessValue the coupon discount, and totalPurchaseOrder the
	 * displayed total that is posted and compared in isToBePosted.
	 */
	private double numTotalOrder, lessValue, totalPurchaseOrder;
	
	/**
	 * The two instruction texts are filled by ShowHidePaymentButton. paymentMethod is set by the
	 * last button tapped and read by orderDataToPost.
	 */
	private String bankTransferInstructions, cashOnPickUpInstructions, compId, paymentMethod;


	private LinearLayout replaceActionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The config is read once here. Its companyId feeds both the payment-options request and
		// the posted order.
		super.onCreate(savedInstanceState);
		activity = getActivity();
		config = Util.getConfigFromPreference(activity);
		compId = config.companyId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.payment_option_fragment, container, false);
		Util.hideTabMenu(activity);

		user = Util.getUserFromPreference(activity);
		order = Util.getOrderFromPreference(activity);
		
		if(order != null) {
			// When the order has no orderId, its stored total is used as the subtotal. A null
			// order leaves the subtotal at 0.
			this.numTotalOrder = order.total;
			// A posted order's total already holds its coupon and shipping, so the subtotal is
			// summed from its products, as the checkout sums it.
			if (!TextUtils.isEmpty(order.orderId)) {
				numTotalOrder = 0;
				for (Product prod : order.products) {
					numTotalOrder += prod.price;
				}
			}
		}
		
		// US locale with exactly two decimals, so 1234.5 is shown as "1,234.50".
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		subTotalValue = (TextView) mainView.findViewById(R.id.subtotal_value);
		String formatSubTotal = nf.format(numTotalOrder);
		subTotalValue.setText(config.currencySymbol + formatSubTotal);

		shippingValue = (TextView) mainView.findViewById(R.id.shipping_value);
		couponValue = (TextView) mainView.findViewById(R.id.coupon_value);
		lessValue = 0.0;
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Bundle.getFloat returns 0 when the key is absent, so a missing fee is displayed as
			// 0.00.
			shippingFee = bundle.getFloat("shippingFee");
			if (shippingFee != null) {
				String formatShippingValue = nf.format(shippingFee);
				shippingValue.setText(config.currencySymbol + formatShippingValue);
				shippingValue.setVisibility(View.VISIBLE);
			}
			String choosenCoupon = bundle.getString("choosenCoupon");
			if (choosenCoupon != null) {
				// The coupon arrives as a JSON string and is rebuilt with Gson.
				Coupon coupon = Util.getGson().fromJson(choosenCoupon, Coupon.class);
				float discount = coupon.discount;
				int discountType = coupon.couponType;
				Flag.DiscountType type = Flag.DiscountType.getType(discountType);
				switch (type) {
				case PERCENTAGE:
					// The percentage is divided by 100, formatted to at most four decimals with US
					// symbols so that Float.parseFloat can read the dot, then parsed back. A
					// discount of 15 gives 0.15, and a 200 subtotal then gives a lessValue of 30.
					float disco = Float.parseFloat(new DecimalFormat("##.####", DecimalFormatSymbols.getInstance(Locale.US)).format(discount / 100));
					Log.e("TAG", "DISCO = " + disco);
					lessValue = numTotalOrder*disco;
					Log.e("TAG", "LESS VALUE = " + lessValue);
					break;

				case LESS_AMOUNT:
					// A fixed discount is taken as is. Any other type leaves lessValue at 0 but
					// still shows "-" and 0.00.
					lessValue = discount;
					break;

				default:
					break;
				}
				String formatLessValue = nf.format(lessValue);
				couponValue.setText("-" + config.currencySymbol + formatLessValue);
				couponValue.setVisibility(View.VISIBLE);
			}
		}
		
		totalValue = (TextView) mainView.findViewById(R.id.total_value);
		// With a 200 subtotal, a 15% coupon (30) and a shipping fee of 5, the total is 200 - 30 +
		// 5 = 175.
		this.totalPurchaseOrder = numTotalOrder - lessValue + shippingFee;
		String formatTotalPurchase = nf.format(totalPurchaseOrder);
		totalValue.setText(config.currencySymbol + formatTotalPurchase);
		
		useCouponButton = (Button) mainView.findViewById(R.id.use_coupon_button);
		useCouponButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Fragment fragment = new CouponFragment();
				// This fragment's own arguments, shipping fee and any chosen coupon included, are
				// handed on to CouponFragment.
				fragment.setArguments(getArguments());
				FragmentManager fragmentManager = activity.getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
				transaction.replace(R.id.frame_container, fragment);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});

		ipayButton = (Button) mainView.findViewById(R.id.ipay_button);
		ipayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e(TAG, "ALOHA IPAY");
				// The order is reloaded from preferences rather than taken from the field. After a
				// successful post, AddingOrderToServer saves it there with its orderId, which a
				// later tap must see.
				order = Util.getOrderFromPreference(activity);
				if (order == null) {
					Toast.makeText(activity, "Your Order has Completed", Toast.LENGTH_LONG).show();
				} else {
					// The field must be set before the task starts, because orderDataToPost reads
					// this.paymentMethod and not order.paymentMethod.
					paymentMethod = Flag.PaymentOptions.IPAY.getOption();
					order.paymentMethod = paymentMethod;
					
					statOrder = Flag.OrderStatus.getOrderStatus(order.status);
					
					
					// Only a pending order is posted (see isToBePosted). The displayed total,
					// including coupon and shipping, overwrites the stored total first, so the
					// server receives the amount the user saw.
					if(statOrder == Flag.OrderStatus.PENDING && isToBePosted(order)) {
						order.total = totalPurchaseOrder; 
						addingOrderTask = new AddingOrderToServer();
						addingOrderTask.execute(order);
					} else {
						// A pending order that is already posted and unchanged goes straight to
						// payment. Any other status makes the tap do nothing.
						if(statOrder == Flag.OrderStatus.PENDING) {
							Util.saveOrderToPreference(activity, order);
							Log.e(TAG, "CONNECT WITH IPAY");
							Intent intent = new Intent(activity, IpayActivity.class);
							// The "origin" extra names the host activity type. A host that is
							// neither type sends no extra.
							if (activity instanceof TabMenuActivity) {
								intent.putExtra("origin", "TAB");
							} else if (activity instanceof SlidingMenuActivity) {
								intent.putExtra("origin", "SLIDING");
							}
							startActivity(intent);
						}
					}
					
				}
			}
		});
		
		transferButton = (Button) mainView.findViewById(R.id.transfer_button);
		transferButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same flow as the iPay button, but a posted order opens the bank transfer
				// instructions fetched by ShowHidePaymentButton.
				order = Util.getOrderFromPreference(activity);
				if(order == null) {
					Toast.makeText(activity, "Your Order has Completed", Toast.LENGTH_LONG).show();
				} else {
					paymentMethod = Flag.PaymentOptions.BANK_TRANSFER.getOption();
					order.paymentMethod = paymentMethod;
					
					statOrder = Flag.OrderStatus.getOrderStatus(order.status);
					
					
					if(statOrder == Flag.OrderStatus.PENDING && isToBePosted(order)) {
						order.total = totalPurchaseOrder;
						addingOrderTask = new AddingOrderToServer();
						addingOrderTask.execute(order);
					} else {
						if(statOrder == Flag.OrderStatus.PENDING) {
							Util.saveOrderToPreference(activity, order);
							goToInstructionPage(bankTransferInstructions);
						} 
					}
				}
			}
		});

		ccPaypalButton = (Button) mainView.findViewById(R.id.cc_button);
		ccPaypalButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e(TAG, "ALOHA PAYPAL");
				order = Util.getOrderFromPreference(activity);
				if(order == null) {
					Toast.makeText(activity, "Your Order has Completed", Toast.LENGTH_LONG).show();
				} else {
					paymentMethod = Flag.PaymentOptions.PAYPAL.getOption();
					order.paymentMethod = paymentMethod;
					
					statOrder = Flag.OrderStatus.getOrderStatus(order.status);
					
					
					if(statOrder == Flag.OrderStatus.PENDING && isToBePosted(order)) {
						order.total = totalPurchaseOrder; 
						addingOrderTask = new AddingOrderToServer();
						addingOrderTask.execute(order);
					} else {
						if(statOrder == Flag.OrderStatus.PENDING) {
							Util.saveOrderToPreference(activity, order);
							Log.e(TAG, "CONNECT WITH PAYPAL");
							Intent intent = new Intent(activity, PayPalActivity.class);
							if (activity instanceof TabMenuActivity) {
								intent.putExtra("origin", "TAB");
							} else if (activity instanceof SlidingMenuActivity) {
								intent.putExtra("origin", "SLIDING");
							}
							// REORDER_TO_FRONT brings an existing PayPalActivity in the task
							// forward instead of starting a new one. The post-then-pay path in
							// AddingOrderToServer does not set this flag.
							intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(intent);
						}
					}
				}
			}
		});

		cashButton = (Button) mainView.findViewById(R.id.cash_button);
		cashButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same flow again, ending on the cash-on-pickup instructions.
				order = Util.getOrderFromPreference(activity);
				if(order == null) {
					Toast.makeText(activity, "Your Order has Completed", Toast.LENGTH_LONG).show();
				} else {
					paymentMethod = Flag.PaymentOptions.CASH.getOption();
					order.paymentMethod = paymentMethod;
					
					statOrder = Flag.OrderStatus.getOrderStatus(order.status);
					
					if(statOrder == Flag.OrderStatus.PENDING && isToBePosted(order)) {
						order.total = totalPurchaseOrder;
						addingOrderTask = new AddingOrderToServer();
						addingOrderTask.execute(order);
					} else {
						if(statOrder == Flag.OrderStatus.PENDING) {
							Util.saveOrderToPreference(activity, order);
							goToInstructionPage(cashOnPickUpInstructions);
						} 
					}
				}
			}
		});

		spinner = (ProgressBar) mainView.findViewById(R.id.progressBar1);
		// The spinner is sized from dimension resources and stays hidden until
		// ShowHidePaymentButton shows it.
		spinner.getLayoutParams().height = (int) getActivity().getResources().getDimension(R.dimen.progress_bar_height);
		spinner.getLayoutParams().width = (int) getActivity().getResources().getDimension(R.dimen.progress_bar_width);
		spinner.invalidate();
		spinner.setVisibility(View.GONE);
		
		this.showButtonTask = new ShowHidePaymentButton();
		// The payment-options request runs in the background. Buttons appear only as its response
		// is parsed.
		showButtonTask.execute(compId);

		if (getActivity() instanceof SlidingMenuActivity) {
			((SlidingMenuActivity) getActivity()).customizedActionBarTitleAndBack("Payment Options", "Back");
		} else if (activity instanceof TabMenuActivity) {
			((TabMenuActivity) activity).customizedActionBarTitleAndBack("Payment Options", "Back");
		}

		String fontType = Util.getFontType(config.appFont);
		Util.applyFont(activity, mainView, fontType);
		
		// change button color
		Util.changeButtonColor(activity, mainView.findViewById(R.id.payment_container), config.buttonTheme);
		Util.changeButtonColor(activity, mainView.findViewById(R.id.button_container), config.buttonTheme);
		
		// change background color
		ColorChanger.changeProductPageBackgroundColor((ViewGroup) mainView, config);

		return mainView;
	}

	/**
	 * An order is posted once, and again only when the displayed total has changed since; a
	 * posted one goes on to payment.
	 */
	private boolean isToBePosted(Order order) {
		// Compared exactly. A click assigns totalPurchaseOrder to order.total before posting, so
		// after a successful post the two match until the displayed total changes.
		return TextUtils.isEmpty(order.orderId) || order.total != totalPurchaseOrder;
	}

	/**
	 * Runs on the AsyncTask's background thread. It reads the user, compId and paymentMethod
	 * fields, and turns the cart's list of repeated products into one OrderProduct per distinct
	 * attributes string, with a quantity and a line total.
	 */
	private Map<String, Object> orderDataToPost(Order order) {
		Map<String, Object> orderData = new HashMap<String, Object>();

		// The identifiers are sent empty. The reply's Id, InvoiceNo and InvoicePrefix are read
		// back in onPostExecute.
		orderData.put("Id", "");
		orderData.put("InvoiceNo", "");
		orderData.put("InvoicePrefix", "");
		orderData.put("CompanyId", compId);
		orderData.put("CustomerId", user.id);
		orderData.put("FirstName", order.firstname);
		orderData.put("LastName", order.lastname);
		orderData.put("Email", order.email);
		orderData.put("Tel", order.telephone);
		orderData.put("BillingFirstName", order.billingFirstName);
		orderData.put("BillingLastName", order.billingLastName);
		orderData.put("BillingAddress1", order.billingAddressOne);
		orderData.put("BillingAddress2", order.billingAddressTwo);
		orderData.put("BillingCity", order.billingCity);
		orderData.put("BillingPostCode", order.billingPostCode);
		orderData.put("BillingCountry", order.billingCountry);
		orderData.put("BillingState", order.billingState);
		orderData.put("PaymentMethod", this.paymentMethod);
		orderData.put("PaymentCode", "");
		orderData.put("ShippingFirstName", order.shippingFirstName);
		orderData.put("ShippingLastName", order.shippingLastName);
		orderData.put("ShippingAddress1", order.shippingAddress1);
		orderData.put("ShippingAddress2", order.shippingAddress2);
		orderData.put("ShippingCity", order.shippingCity);
		orderData.put("ShippingPostCode", order.shippingPostCode);
		orderData.put("ShippingCountry", order.shippingCountry);
		orderData.put("ShippingState", order.shippingState);
		orderData.put("ShippingMethod", order.shippingMethod);
		orderData.put("ShippingCode", "");
		orderData.put("Total", order.total);
		orderData.put("UpdatedOn", order.updatedOn);
		orderData.put("CreatedOn", order.createdOn);
		orderData.put("Comment", order.comment);
		orderData.put("Status", order.status); 

		// initiate order product values
		List<Product> prods = order.products;
		List<OrderProduct> orderProducts = new ArrayList<OrderProduct>();
		
		// remove products with duplicate attributes from the products list
		List<Product> nonDuplicates = new ArrayList<Product>();
		// A copy is pruned so that order.products stays whole; the quantity count below still
		// walks the full list.
		nonDuplicates.addAll(prods);
		Set<String> tempSet = new HashSet<String>();
		Iterator<Product> it = nonDuplicates.listIterator();
		while(it.hasNext()) {
			Product product = it.next();
			// HashSet.add returns false for an attributes string it has already seen. The first
			// product with each string is kept, and its name and price are the ones sent.
			if(!tempSet.add(product.attributes)) {
				it.remove();
			}
		}
		
		for(Product product : nonDuplicates) {
			OrderProduct op = new OrderProduct();
			op.imageUrl = product.primaryImageUrl;
			op.name = product.name;
			op.price = (float) product.price;
			op.productId = product.id;
			Map<String, SelectedProductAttributes> attrMap = product.mapAttributes;
			Log.e(TAG, "****Product ID = " + product.id);
			Log.e(TAG, "****attrMap = " + attrMap);
			List<String> attributeIds = new ArrayList<String>();
			// Collects the dynamicAttributeId of every selected attribute, in the map's iteration
			// order.
			for(Map.Entry<String, SelectedProductAttributes> entry : attrMap.entrySet()) {
				String attrId = entry.getValue().dynamicAttributeId;
				attributeIds.add(attrId);
			}
			op.attributeValues = attributeIds;
			op.attributes = product.attributes;
			
			orderProducts.add(op);
		}
		
		// get how much quantity is for each product	
		for(int i=0; i< prods.size(); i++) {
			String prodsId = prods.get(i).attributes;
			for(int j=0; j<orderProducts.size(); j++) {
				OrderProduct op = orderProducts.get(j);
				String ordProdsId = op.attributes;
				Log.e(TAG, "prodsID = " + prodsId);
				Log.e(TAG, "oRDER PRODS ID = " + ordProdsId);
				if(prodsId.equalsIgnoreCase(ordProdsId)) {
					Log.e(TAG, "EQUAL!! QUANTITY ADDED");
					op.quantity++;
					orderProducts.set(j, op);
				}
			}
		}
		
		// get the total of order products
		for(int i=0; i<orderProducts.size(); i++) {
			OrderProduct op = orderProducts.get(i);
			float price = op.price;
			float quantity = op.quantity;
			// For a price of 12.5 and a quantity of 2, the line total is 25.0.
			float total = price*quantity;
			op.total = total;
			orderProducts.set(i, op);
		}
				
		orderData.put("OrderProducts", orderProducts);

		return orderData;
	}

	/**
	 * Replaces the main frame with PaymentInstructionFragment, passing the text under
	 * "instructions". It is added to the back stack, so Back returns to this screen.
	 */
	private void goToInstructionPage(String message) {
		Fragment fragment = new PaymentInstructionFragment();
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Bundle bundle = new Bundle();
		bundle.putString("instructions", message);
		fragment.setArguments(bundle);
		transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
		transaction.replace(R.id.frame_container, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void onDestroy() {
		// The options request is cancelled with interruption. Its onCancelled only hides the
		// spinner.
		super.onDestroy();
		if(this.showButtonTask != null) {
			if(!this.showButtonTask.isCancelled()) {
				this.showButtonTask.cancel(true);
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		// cancel(false) lets a running post finish, but onPostExecute will no longer run. The
		// progress dialog, which only onPostExecute dismisses, is therefore closed here.
		if(addingOrderTask != null) {
			addingOrderTask.cancel(false);
			if(addingOrderTask.progressDialog != null) {
				addingOrderTask.progressDialog.dismiss();
			}
		}
		super.onDestroyView();
	}

	/********************** Inner Classes ***********************/
	private class ShowHidePaymentButton extends AsyncTask<String, Void, CommandResponse> {
		private CommandResponse response;
		private String companyId;
		
		/**
		 * Fetches the company's payment options, shows the button for each option present and
		 * keeps its instructions or gateway settings.
		 */
		@Override
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected CommandResponse doInBackground(String... params) {
			this.companyId = params[0];
			
			try {
				// Any exception is only logged. A failed request leaves response null, and
				// onPostExecute then only hides the spinner.
				response = WebserviceAssessor.getData(ResourceManager.getPaymentOptions(companyId), null);
			} catch (ClientProtocolException e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
			// After a failure the response stays null. onPostExecute then skips parsing and
			// only hides the spinner.
			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {
			if(response != null) {
				if(response.success) {
					try {
						String json = response.message;
						// "Data" maps option names to option objects. Each key is turned into a
						// Flag.PaymentOptions value.
						JSONObject data = new JSONObject(json).getJSONObject("Data");
						Iterator<String> iterator = data.keys();
						while(iterator.hasNext()) {
							String key = iterator.next();
							Log.e(TAG, "KEY= " + key);
							// A null option is left out, so its button keeps its layout
							// visibility.
							if(data.isNull(key)) continue;
							else {
								JSONObject opt = data.getJSONObject(key);
								if(!(opt.toString().length() > 0)) continue;
								else {
									Flag.PaymentOptions option = Flag.PaymentOptions.getPaymentOptions(key);
									switch(option) {
									case CASH:
										// The instruction text is stored for the instruction page,
										// which both the direct path and the post-then-pay path
										// open.
										cashOnPickUpInstructions = opt.getString("Instruction");
										cashButton.setVisibility(View.VISIBLE);
										break;
									case BANK_TRANSFER:
										bankTransferInstructions = opt.getString("Instruction");
										transferButton.setVisibility(View.VISIBLE);
										break;
									case PAYPAL:
										ccPaypalButton.setVisibility(View.VISIBLE);
										// The PayPal settings are copied from the response and
										// saved to preferences. The iPay settings below are
										// handled the same way.
										paypal = new Paypal();
										paypal.id = opt.getString("Id");
										paypal.clientId = opt.getString("ClientId");
										paypal.receiverEmail = opt.getString("ReceiverEmail");
										paypal.createdOn = opt.getString("CreatedOn");
										paypal.updatedOn = opt.getString("UpdatedOn");
										Util.savePaypalToPreference(activity, paypal);
										break;
									case IPAY:
										ipayButton.setVisibility(View.VISIBLE);
										ipay88 = new Ipay88();
										ipay88.id = opt.getString("Id");
										ipay88.merchantCode = opt.getString("MerchantCode");
										ipay88.merchantKey = opt.getString("MerchantKey");
										ipay88.currencyCode = opt.getString("CurrencyCode");
										ipay88.countryCode = opt.getString("CountryCode");
										ipay88.createdOn = opt.getString("CreatedOn");
										ipay88.updatedOn = opt.getString("UpdatedOn");
										Util.saveIpayToPreference(activity, ipay88);
										break;
									default:
										break;
									}
								}
							}
						}
					} catch (JSONException e) {
						// One malformed entry ends the loop. Buttons already revealed stay
						// visible, and later keys are skipped.
						Log.e(TAG, "e650=" + e.getMessage());
					}
				}
			}
			spinner.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onCancelled() {
			spinner.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Posts the order, saves the server's ids into it, then opens the instructions or gateway
	 * matching its payment method. The Order passed to execute is the fragment's own object, so
	 * the changes made here also show in the order field.
	 */
	private class AddingOrderToServer extends AsyncTask<Order, Void, CommandResponse> {
		private CommandResponse response;
		private BlynkProgressDialog progressDialog;
		private Order orderToSend;

		@Override
		protected void onPreExecute() {
			// A modal progress dialog covers the screen while the post runs.
			progressDialog = BlynkProgressDialog.show(activity, "title", "message");
		}

		@Override
		protected CommandResponse doInBackground(Order... params) {
			orderToSend = params[0];
			
			// always send the order as pending
			orderToSend.status = Flag.OrderStatus.PENDING.getStatus();
			
			// The payload is built after the status is forced to pending, so the "Status" entry is
			// always the pending value.
			Map<String, Object> orderData = orderDataToPost(orderToSend);
						
			try {
				// An IOException is logged and leaves response null. No navigation follows, and
				// the user stays on this screen.
				response = WebserviceAssessor.postData(ResourceManager.addOrder(), orderData);
			} catch (IOException e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			}

			return response;
		}

		@Override
		protected void onPostExecute(final CommandResponse response) {
			if(response != null) {
				if(response.success) {
					Log.e(TAG, response.message);
					try {
						String json = response.message;
						JSONObject data = new JSONObject(json).getJSONObject("Data");
						
						// With the orderId, invoice fields and the total set at click time saved
						// together, isToBePosted is false on the next tap unless the total
						// changes.
						orderToSend.orderId = data.getString("Id");
						orderToSend.invoiceNo = data.getString("InvoiceNo");
						orderToSend.invoicePrefix = data.getString("InvoicePrefix");
						Util.saveOrderToPreference(activity, orderToSend);
						
						// The route follows the method stored on the order, which the tapped
						// button set just before execute.
						Flag.PaymentOptions payOpt = Flag.PaymentOptions.getPaymentOptions(orderToSend.paymentMethod);
						switch(payOpt) {
						case CASH:
							goToInstructionPage(cashOnPickUpInstructions);
							break;
						case BANK_TRANSFER:
							goToInstructionPage(bankTransferInstructions);
							break;
						case PAYPAL:
							Intent intent = new Intent(activity, PayPalActivity.class);
							if (activity instanceof TabMenuActivity) {
								intent.putExtra("origin", "TAB");
							} else if (activity instanceof SlidingMenuActivity) {
								intent.putExtra("origin", "SLIDING");
							}
							startActivity(intent);
							break;
						case IPAY:
							Intent intentIpay = new Intent(activity, IpayActivity.class);
							if (activity instanceof TabMenuActivity) {
								intentIpay.putExtra("origin", "TAB");
							} else if (activity instanceof SlidingMenuActivity) {
								intentIpay.putExtra("origin", "SLIDING");
							}
							startActivity(intentIpay);
							break;
						default:
							break;
						}
						
					} catch(Exception e1) {
						Log.e(TAG, String.valueOf(e1.getMessage()));
					}
				}
			}
			// The dialog is dismissed whether or not the post succeeded.
			progressDialog.dismiss();
		}

		@Override
		protected void onCancelled() {
			spinner.setVisibility(View.INVISIBLE);
		}

	}
}
