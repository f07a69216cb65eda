/*
 * Shows the current company's shopping cart, read from shared preferences, with a total that adds
 * 7% to the item prices, and lets the user clear the cart or check out. On checkout the cart is
 * reloaded, saveOrderToPreferences builds and stores an Order from the stored user and cart, and
 * AddingOrderToServer reads that order back, flattens it with orderDataToPost and posts it off the
 * UI thread. When the server replies with Status 1, showConfirmDialog deletes the stored cart and
 * order and opens ListTransactionFragment. The static activity and config fields are set in
 * onCreateView and read by the static methods, so those methods depend on a view having been
 * created first.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennefen.apps.dev.blynk.cbb.adapter.ShoppingCartCompactAdapter;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Order;
import com.zennefen.apps.dev.blynk.cbb.bean.OrderProduct;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.bean.SelectedProductAttributes;
import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.util.BlynkProgressDialog;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.CustomListView;
import com.zennefen.apps.dev.blynk.cbb.util.Flag;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class CompactShoppingCartFragment extends Fragment{

	private static String TAG = CompactShoppingCartFragment.class.getCanonicalName();
	/**
	 * Static so the static helpers can reach a Context; each onCreateView overwrites it with the
	 * current host activity.
	 */
	private static Activity activity;
	/**
	 * Static for the same reason as activity; orderDataToPost reads its companyId, so it must be
	 * loaded before an order is posted.
	 */
	private static AppConfig config;
	private String companyId;
	private User user;
	private List<Product> cartProducts;
	/**
	 * Running total that updateTotalValue adds onto rather than assigns, so callers reset it to 0
	 * first.
	 */
	private float numTotalOrder;
	private CustomListView listView;
	private TextView totalValue;
	private Button confirmButton;
	private Button btnCancel;
	/**
	 * Screen size class passed to every ShoppingCartCompactAdapter built here.
	 */
	private int actualScreen;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View mainView = inflater.inflate(R.layout.shopping_cart_compact, container, false);

		activity = getActivity();

		config = Util.getConfigFromPreference(activity);
		user = Util.getUserFromPreference(activity);
		companyId = config.companyId;
		// Masking keeps only the size bits of screenLayout, giving one of the SCREENLAYOUT_SIZE_*
		// values and dropping the long and direction flags.
		actualScreen = this.getResources().getConfiguration().screenLayout
		        & Configuration.SCREENLAYOUT_SIZE_MASK;

		// Host activities of any other type keep whatever title they already show.
		if(activity instanceof SlidingMenuActivity){
			((SlidingMenuActivity)activity).customizedActionBarTitleAndSlideInMenu("My Order");
		}else if (activity instanceof TabMenuActivity){
			((TabMenuActivity)activity).customizedActionBarTitle("My Order");
		}

		//APPLY ALL FONTS and COLOR for THIS FRAGMENT
		String fontType = Util.getFontType(config.appFont); 
		Util.applyFont(activity, mainView.findViewById(R.id.shopping_cart_redesign_layout), fontType);

		ColorChanger.changeProductPageBackgroundColor((ViewGroup) mainView, config);

		RelativeLayout infoContainer = (RelativeLayout)mainView.findViewById(R.id.info_container);
		ColorChanger.changeProductPageBackgroundColor(infoContainer, config);
		//COLOR the divider
		cartProducts = Util.getCartListFromPreference(activity, companyId);
		listView = (CustomListView)mainView.findViewById(R.id.list_shopping_cart);
		int color = ColorChanger.getRGB(config.productPagesBgColor);
		ColorDrawable colorDrawable = new ColorDrawable(color);
		listView.setDivider(colorDrawable);
		// The divider uses the page background colour, so rows are separated by a 2-pixel gap
		// rather than a visible line.
		listView.setDividerHeight(2);

		//Removes the need of scrolling..
		listView.setExpanded(true);

		confirmButton = (Button)mainView.findViewById(R.id.confirm_button);		
		btnCancel = (Button) mainView.findViewById(R.id.btn_cancel);

		totalValue = (TextView) mainView.findViewById(R.id.total_value);
		// Needed because the fragment instance, and this field, can outlive its view; without the
		// reset a re-created view would add the cart again onto the old total.
		numTotalOrder = 0;

		// A non-null but empty list still shows both buttons; checkout then ends in the no-items
		// alert. Saving here refreshes the stored order snapshot, which is skipped when no user is
		// signed in.
		if (cartProducts != null) {
			confirmButton.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.VISIBLE);
			saveOrderToPreferences();
		} else {
			confirmButton.setVisibility(View.GONE);
			btnCancel.setVisibility(View.GONE);
		}

		ShoppingCartCompactAdapter adapter = new ShoppingCartCompactAdapter(activity, cartProducts, actualScreen);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// Must run after numTotalOrder is reset and after totalValue is bound, since it writes
		// into both.
		updateTotalValue(cartProducts);

		// The user is the one loaded when the view was created, so signing in elsewhere takes
		// effect only once this view is created again.
		confirmButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e("", "is user null in Redesign shopping cart frag?");
				if(user == null){
					Log.e("", "is null");
					showSignInAlertDialog();
				} else {
					Log.e("", "is not null");
					showConfirmCheckout();
				}
			}
		});

		// Looks up the same view as the btnCancel field; the listener is attached to that view
		// either way.
		Button btnCancel = (Button) mainView.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the in-memory list and stores it as an empty JSON array under the same
				// key that removeOrderAndShoppingCart deletes, so the cart reads back as empty
				// rather than missing.
				if (cartProducts != null) {
					cartProducts.clear();
					listView.setAdapter(new ShoppingCartCompactAdapter(activity, cartProducts, actualScreen));

					SharedPreferences sharedPrefs = getActivity().getSharedPreferences(
							"Blynk preference", Context.MODE_PRIVATE);
					Gson gson = new Gson();
					Type type = new TypeToken<List<Product>>() {}.getType();

					String productListString = gson.toJson(cartProducts, type);

					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putString("List shopping cart_" + config.companyId, productListString);
					editor.commit();
				}
				totalValue.setText(config.currencySymbol + " 0.00");
			}
		});

		return mainView;
	}

	/**
	 * Shown by checkout when the stored cart is null or has no items.
	 */
	private void showAlertDialog() {
		
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle("No Checkout Items");
		ad.setMessage(R.string.checkout_alert);
		ad.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();

	}

    private void showSignInAlertDialog(){
        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        ad.setTitle("Sign in required");
        ad.setMessage(R.string.sign_in_alert);
        ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        // Login replaces the content frame and is added to the back stack, so pressing back
        // returns to this cart.
        ad.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e(TAG, "POSITIVE BUTTON");
                        Fragment fragment = new UserLoginFragment();
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.frame_container, fragment);
                        transaction.addToBackStack(null);
                        transaction.commit();
                        dialog.cancel();
                    }
                }).show();

    }

	private void showConfirmCheckout(){
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle("Checkout");
		ad.setMessage("Are you sure you want to confirm your order?");
		ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();						
			}
				});
				
		ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reads the cart from preferences again rather than using the field, so checkout
				// acts on what is stored.
				List<Product> cartProducts = Util.getCartListFromPreference(activity, companyId);

                if (cartProducts != null) {
                    if (!cartProducts.isEmpty()) {
                        // Refreshes the stored order from the current cart and user before it is
                        // read back and sent, so the posted order matches the cart being
                        // confirmed.
                        CompactShoppingCartFragment.saveOrderToPreferences();
                        Order order = Util.getOrderFromPreference(activity);
                        new AddingOrderToServer().execute(order);
                    } else {
                        showAlertDialog();
                    }
                } else {
                    showAlertDialog();
                }
			}
		}).show();
	}
	
	/**
	 * Reached only after the server reports Status 1; OK clears the stored cart and order, resets
	 * the screen to an empty cart and opens the transaction list.
	 */
	private void showConfirmDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle("Order Added");
		ad.setMessage("Thank you for your order. You can pickpup your order anytime from Acme Outlets");
		ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeOrderAndShoppingCart();
				// Called after the removal, so this reloads whatever the cart key now holds.
				cartProducts = Util.getCartListFromPreference(activity, companyId);
				ShoppingCartCompactAdapter adapter2 = new ShoppingCartCompactAdapter(activity, cartProducts,
                        actualScreen);
				listView.setAdapter(adapter2);
				adapter2.notifyDataSetChanged();
				
				numTotalOrder = 0;

				String currency = config.currencySymbol;
				// US locale fixes the separators regardless of the device, e.g. 1234.5 is shown as
				// 1,234.50.
				NumberFormat nf = NumberFormat.getInstance(Locale.US);
				nf.setMinimumFractionDigits(2);
				nf.setMaximumFractionDigits(2);
				String formatTotalOrder = nf.format(numTotalOrder);
				totalValue.setText(currency + " " + formatTotalOrder);
				totalValue.setTypeface(totalValue.getTypeface(), Typeface.BOLD);

				dialog.cancel();
				confirmButton.setVisibility(View.GONE);
				btnCancel.setVisibility(View.GONE);

				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.frame_container, new ListTransactionFragment());
				ft.addToBackStack(null);
				ft.commit();

			}
		});
		ad.show();
	}
	
	/**
	 * Sums the price of each cart entry and adds 7%, e.g. prices 10 and 20 give 30 and then 32.1
	 * as a float. It copies the stored user's details into both the billing and shipping fields.
	 */
	public static void saveOrderToPreferences() {
		
		String companyId = Util.getConfigFromPreference(activity).companyId;
		
		User user = Util.getUserFromPreference(activity);
		// No signed-in user to build the order for.
		if (user == null) {
			return;
		}
		float numTotalOrder = 0;
		List<Product> cartProducts = Util.getCartListFromPreference(activity, companyId);

		if (cartProducts != null) {
			for (Product prod : cartProducts) {
				numTotalOrder += prod.price;
			}
		}
		numTotalOrder += (7 * numTotalOrder)/100;
		Order order = new Order();
		order.companyId = companyId;
		order.customerId = user.id;
		order.firstname = user.firstName;
		order.lastname = user.lastName;
		order.email = user.email;
		order.telephone = user.telephone;
		
		order.billingFirstName = user.firstName;
		order.billingLastName = user.lastName;
		order.billingAddressOne = user.address1;
		order.billingAddressTwo = user.address2;
		order.billingCity = user.city;
		order.billingPostCode = user.postCode;
		order.billingCountry = user.country;
		order.billingState = user.state;
		
		order.shippingFirstName = user.firstName;
		order.shippingLastName = user.lastName;
		order.shippingAddress1 = user.address1;
		order.shippingAddress2 = user.address2;
		order.shippingCity = user.city;
		order.shippingPostCode = user.postCode;
		order.shippingCountry = user.country;
		order.shippingState = user.state;
		order.total = numTotalOrder;
		
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Splitting on the space and rejoining with T gives a local date-time in ISO-8601 form
		// without a zone; HH makes it a 24-hour clock.
		String[] dates = sdf.format(date).split(" ");
		
		order.updatedOn = dates[0] + "T" + dates[1];
		order.createdOn = dates[0] + "T" + dates[1];
		
		order.comment = "";
		order.status = Flag.OrderStatus.PENDING.getStatus();
		
		
		// The order holds the loaded cart list itself, one entry per cart line, and
		// orderDataToPost later counts quantities from these entries.
		order.products = cartProducts; 
		
		Util.saveOrderToPreference(activity, order);
    }
    
	
	/**
	 * Flattens an order into the key/value map sent to the server, turning repeated cart entries
	 * into OrderProduct lines with quantities. CustomerId comes from the stored user and CompanyId
	 * from the static config, not from the order, so both must be loaded. Payment is always sent
	 * as CASH, and the id and invoice fields as empty strings.
	 */
	public static Map<String, Object> orderDataToPost(Order o) { 
        
		User user = Util.getUserFromPreference(activity);
		
		Map<String, Object> orderData = new HashMap<String, Object>();
	        
	    orderData.put("Id", "");
	    orderData.put("InvoiceNo", "");
	    orderData.put("InvoicePrefix", "");
	    orderData.put("CompanyId", config.companyId);
	    orderData.put("CustomerId", user.id);
	    orderData.put("FirstName", o.firstname);
	    orderData.put("LastName", o.lastname); 
	    orderData.put("Email", o.email);
	    orderData.put("Tel", o.telephone);
	    orderData.put("BillingFirstName", o.billingFirstName);
	    orderData.put("BillingLastName", o.billingLastName);
	    orderData.put("BillingAddress1", o.billingAddressOne);
	    orderData.put("BillingAddress2", o.billingAddressTwo);
	    orderData.put("BillingCity", o.billingCity);
	    orderData.put("BillingPostCode", o.billingPostCode);
	    orderData.put("BillingCountry", o.billingCountry);
	    orderData.put("BillingState", o.billingState);
	    orderData.put("PaymentMethod", "CASH");
	    orderData.put("PaymentCode", "");
	    orderData.put("ShippingFirstName", o.shippingFirstName);
	    orderData.put("ShippingLastName", o.shippingLastName);
	    orderData.put("ShippingAddress1", o.shippingAddress1);
	    orderData.put("ShippingAddress2", o.shippingAddress2); 
	    orderData.put("ShippingCity", o.shippingCity);
	    orderData.put("ShippingPostCode", o.shippingPostCode);
	    orderData.put("ShippingCountry", o.shippingCountry);
	    orderData.put("ShippingState", o.shippingState);
	    orderData.put("ShippingMethod", o.shippingMethod);
	    orderData.put("ShippingCode", "");
	    orderData.put("Total", o.total);	
	    orderData.put("UpdatedOn", o.updatedOn);	
	    orderData.put("CreatedOn", o.createdOn);
	    orderData.put("Comment", o.comment);
	    orderData.put("Status", o.status);
	    
	    List<Product> prods = o.products;
	    List<OrderProduct> orderProducts = new ArrayList<OrderProduct>();

	    // Keeps the first product for each distinct attributes string, using exact string
	    // equality; e.g. a cart [A, B, A] becomes [A, B]. HashSet.add returns false for a value
	    // already seen, which triggers removal through the iterator.
	    List<Product> nonDuplicates = new ArrayList<>();
	    nonDuplicates.addAll(prods);
	    Set<String> tempSet = new HashSet<>();
	    for (Iterator<Product> it = nonDuplicates.listIterator(); it.hasNext();) {
	      Product product = it.next();
	      if (!tempSet.add(product.attributes)) {
	        it.remove();
	      }
	    }
	    for (final Product product : nonDuplicates) {
	        final OrderProduct op = new OrderProduct();
	        op.imageUrl = product.primaryImageUrl;
	        op.name = product.name;
	        op.price = (float) product.price;
	        op.productId = product.id;

	        // Each product must carry a non-null attribute map; attribute ids are collected in the
	        // map's iteration order.
	        final Map<String, SelectedProductAttributes> attrMap = product.mapAttributes;
	        Log.e(TAG, "****Product ID = " + product.id);
	        Log.e(TAG, "****attrMap = " + attrMap);
	        final List<String> attributeIds = new ArrayList<String>();
	        final StringBuilder sbAttr = new StringBuilder();
	        for (Map.Entry<String, SelectedProductAttributes> entry : attrMap.entrySet()) {
	            final String attrId = entry.getValue().dynamicAttributeId;
	            attributeIds.add(attrId);
	            sbAttr.append(attrId);
	        }
	        op.attributeValues = attributeIds;
	        // the cart line's own key, as the quantities below are counted against it
	        op.attributes = product.attributes;
	
	        orderProducts.add(op);
	    }
	    
	    // Count the quantity of each OrderProduct by matching attributes against the cart items.
	    for (int i = 0; i < prods.size(); i++) {
	        final Product product = prods.get(i);
	        final String prodsId = product.attributes;
	        for (int j = 0; j < orderProducts.size(); j++) {
	            final OrderProduct op = orderProducts.get(j);
	            final String ordProdsId = op.attributes;
	
	            Log.e(TAG, "prodsID = " + prodsId);
	            Log.e(TAG, "oRDER PRODS ID = " + ordProdsId);
	            if (prodsId.equalsIgnoreCase(ordProdsId)) {
	                Log.e(TAG, "EQUAL!! QUANTITY ADDED");
	                op.quantity++;
	                orderProducts.set(j, op);
	            }
	        }
	    }
	    
	    // Compute for total for each OrderProduct.
	    for (int i = 0; i < orderProducts.size(); i++) {
	        final OrderProduct op = orderProducts.get(i);
	        final float price = op.price;
	        final float quantity = op.quantity;
	        final float total = price * quantity;
	        op.total = total;
	        orderProducts.set(i, op);
	    }
	    
	    orderData.put("OrderProducts", orderProducts);
	
	    return orderData;
    }
	
	/**
	 * Shows a progress dialog on the UI thread, posts the order on a background thread, then
	 * handles the reply back on the UI thread.
	 */
	private  class AddingOrderToServer extends AsyncTask<Order, Void, CommandResponse> {

		private BlynkProgressDialog progressDialog;
		private Order orderToSend;
		private CommandResponse response;

		@Override
		protected void onPreExecute() {
			progressDialog = BlynkProgressDialog.show(activity, "title", "message");
		}

		@Override
		protected CommandResponse doInBackground(Order... params) {

			// Only the first order passed to execute is sent.
			orderToSend = params[0]; 
			
			Map<String, Object> orderData = orderDataToPost(orderToSend);

			try {
				response = WebserviceAssessor.postData(ResourceManager.addAndConfirmOrder(), orderData);
			} catch (IOException e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			}

			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {

			 // Only a successful response whose message parses as JSON with Status equal to 1
			 // leads to the confirmation; any other status, or an exception while parsing, leaves
			 // the cart and stored order in place.
			 if (response != null) {
		            if (response.success) {
		                Log.e(TAG, response.message);

		                try {
		                	String json = response.message;

		                	JSONObject jObject  = new JSONObject(json);
		                	int status = jObject.getInt("Status");
		                	if (status == 1)
		                		showConfirmDialog();

		                } catch (Exception e1) {
		                    Log.e(TAG, String.valueOf(e1.getMessage()));
		                }
		            }
		        }

			// Runs on every path, including a null response or a failed parse.
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Removes both the current company's cart and the stored order; commit writes synchronously
	 * before returning.
	 */
	public static void removeOrderAndShoppingCart() {
		SharedPreferences pref = activity.getSharedPreferences("Blynk preference", Context.MODE_PRIVATE);
		String companyId = Util.getConfigFromPreference(activity).companyId;
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("List shopping cart_" + companyId);
		editor.remove("ORDER");
		editor.commit();
	}

	/**
	 * Adds each price to numTotalOrder, then adds 7% and shows the result with two decimals, e.g.
	 * prices 10 and 20 show as the currency symbol followed by 32.10. A null list shows 0.00.
	 */
	private void updateTotalValue(List<Product> cartProducts) {
		if (cartProducts != null) {
			for (Product prod : cartProducts) {
				numTotalOrder += prod.price;
			}
		} else {
			numTotalOrder = 0;
		}
		numTotalOrder += (numTotalOrder * 7.0f)/100.0f;
		String currency = config.currencySymbol;
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		String formatTotalOrder = nf.format(numTotalOrder);
		totalValue.setText(currency + " " + formatTotalOrder);
		totalValue.setTypeface(totalValue.getTypeface(), Typeface.BOLD);
	}
	
	
	/**
	 * Returns the old products in their original order, each given the price of the new product
	 * whose attributes match ignoring case; if several match, the last one wins. Products are
	 * changed in place, and products found only in newList are not added.
	 */
	private List<Product> updatedList(List<Product> oldList, List<Product> newList) {
		
		Log.e(TAG, "*OLD =  " + oldList.size());
		Log.e(TAG, "**NEW =  " + newList.size());
		
		List<Product> updatedList = new ArrayList<Product>();
		for(Product one : oldList){
			for(Product two : newList){
//				matches products by their attributes field
				if(one.attributes.equalsIgnoreCase(two.attributes)){
					Log.e(TAG, "**SAME... ");
					one.price = two.price;
				}
			}
			updatedList.add(one);
		}
		
		return updatedList;
	}
}
