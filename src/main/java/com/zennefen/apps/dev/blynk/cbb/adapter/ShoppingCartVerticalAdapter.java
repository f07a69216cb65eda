/*
 * Feeds a cart ListView with one row per distinct product name, sorted by name, and lets the user
 * change each row's quantity from inside the row. Each row holds a horizontal pager of two
 * fragments: page one shows the product and its line total, page two has add, less and delete
 * controls. The cart is a Gson JSON list saved in the "Blynk preference" file under "List shopping
 * cart_" plus the company id, with one entry per unit, so a quantity is a count of entries sharing
 * a name. Every button rewrites that list, then refreshes page one, the activity's subtotal, item
 * count and badge, and starts a background request for loyalty points on the new total.
 */
package com.zennefen.apps.dev.blynk.cbb.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennefen.apps.dev.blynk.cbb.R;
import com.zennefen.apps.dev.blynk.cbb.TabMenuActivity;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.bean.SelectedProductAttributes;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.SmartViewPager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This Adapter is used to list the products in the list view
 * in tab CART
 *
 */
public class ShoppingCartVerticalAdapter extends BaseAdapter{

	private final String TAG = ShoppingCartVerticalAdapter.class.getCanonicalName();
	
	/**
	 * Prefix of the attribute map keys page one looks up: "attrID0", "attrID1" and so on, tried in
	 * order up to the map's size.
	 */
	private static final String ATTR = "attrID";
	
	/**
	 * Names of every unit passed in, duplicates kept; page one later overwrites this field with
	 * the names from the saved cart to count quantities.
	 */
	private List<String> productNames;
	/**
	 * One product per distinct name, in name order; this list alone decides the row count and what
	 * each row shows.
	 */
	private List<Product> helpers;
	private Context mContext;
	private AppConfig config;
	/**
	 * Company id from the saved config, appended to the preference key so each company keeps its
	 * own cart list.
	 */
	private String compId;


	/**
	 * Both lists are built from the same input, and the config is read once here. The context is
	 * later cast to FragmentActivity in getView, so it must be one.
	 */
	public ShoppingCartVerticalAdapter(Context context, List<Product> products, int actualScreen) {

		mContext = context;
		productNames = getListProductNames(products);
		helpers = getHelperProductList(products);
		config = Util.getConfigFromPreference(mContext);		
		compId = config.companyId;
	}

	/**
	 * This method is to fetch all the names of the product.
	 * 
	 * @param products
	 * @return pNames
	 */
	private List<String> getListProductNames(List<Product> products) {

		// Keeps input order and duplicates; a null list gives an empty result rather than an
		// error.
		List<String> pNames = new ArrayList<String>();

		if(products != null){
			for (Product prod : products) {

				pNames.add(prod.name);
			}
		}

		return pNames;
	}

	/**
	 * This method is to fetch all the products and get the helper list of the product
	 * 
	 * @param products
	 * @return helper
	 */
	private List<Product> getHelperProductList(List<Product> products) {

		List<Product> helper = new ArrayList<Product>();

		if(products != null){
			// Products are equal here when their names compare equal, so the set keeps only the
			// first product seen for each name. Example: units [Tea, Coffee, Tea] give rows
			// [Coffee, Tea]. A product with a null name would make compareTo throw.
			SortedSet<Product> prodSet = new TreeSet<Product>(new Comparator<Product>() {

				@Override
				public int compare(Product lhs, Product rhs) {
					return lhs.name.compareTo(rhs.name);
				}
			});

			for (Product prod : products) {
				prodSet.add(prod);
			}

			// Copying out of the sorted set fixes alphabetical order, so row positions match name
			// order.
			helper.addAll(prodSet);
		}

		return helper;
	}

	@Override
	public int getCount() {
		return helpers.size();
	}

	@Override
	public Object getItem(int position) {
		return helpers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return helpers.indexOf(helpers.get(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) mContext
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Product product = (Product) getItem(position);

		// Release the pages of a recycled row before it is dropped
		if (convertView != null && convertView.getTag() instanceof ViewPager) {
			((ViewPager) convertView.getTag()).setAdapter(null);
		}

		// A fresh row is always inflated, the recycled view is not reused
		convertView = inflater.inflate(
				R.layout.shopping_cart_view_pager_adapter, null);

		// Each row gets its own pager, sized below from the attributes saved for this SKU.
		SmartViewPager pager = (SmartViewPager) convertView
		.findViewById(R.id.shopping_cart_pager);

		Map<String, SelectedProductAttributes> attributes = Util
		.getProductAttributeFromPreference(mContext, product.sku);

		LinearLayout.LayoutParams layoutParams;
		int height = 0;

		if (attributes != null) {

			// Five or more saved attributes need the taller 200 dp pager so page one's attribute
			// lines fit; fewer, or none saved, get 130 dp. Example: three attributes give 130 dp.
			if (attributes.size() >= 5) {

				height = (int) Util.convertDpToPixels(200, mContext);
			} else {

				height = (int) Util.convertDpToPixels(130, mContext);
			}

		} else {

			height = (int) Util.convertDpToPixels(130, mContext);
		}

		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);

		pager.setLayoutParams(layoutParams);
		// A distinct id per row lets the shared fragment manager place each row's fragments into
		// the right pager; adding one keeps row 0's id above zero.
		pager.setId(position + 1);

		
		// The pager is handed to page two so its buttons can reach page one's views.
		List<Fragment> fragments = getFragments(product, pager);
		FragmentActivity activity = (FragmentActivity) mContext;
		// All rows share the activity's support fragment manager.
		CartSlidePagerAdapter adapter = new CartSlidePagerAdapter(
				activity.getSupportFragmentManager(), fragments);

		pager.setAdapter(adapter);
		// The tag keeps the pager so the next getView call for this recycled view can detach its
		// adapter first.
		convertView.setTag(pager);

		return convertView;
	}

	/**
	 * This method is to get the product choosen to be passed to
	 * the fragment
	 * 
	 * @param productCart
	 * @param pager
	 * @return fragments
	 */
	private List<Fragment> getFragments(Product productCart, ViewPager pager){

		// Order matters: index 0 must be page one and index 1 page two, because page two finds
		// page one at its own position minus one and the pager adapter narrows position 1.
		List<Fragment> fragments = new ArrayList<Fragment>();
		
		Fragment pageOneFragment = getInstancePageOne(productCart);
		Fragment pageTwoFragment = getInstancePageTwo(productCart, pager);
		
		fragments.add(pageOneFragment);
		fragments.add(pageTwoFragment);

		return fragments;

	}

	/**
	 * This method is to organize the data of the product choosen
	 * to be sent to the fragment page one
	 * 
	 * @param productCart
	 * @return
	 */
	public PageOneFragment getInstancePageOne(Product productCart) {

		// The product travels as JSON in the arguments and is parsed back in onCreateView, so the
		// fragment works on its own copy, not on the adapter's list entry.
		PageOneFragment fragment = new PageOneFragment();
		Bundle bundle = new Bundle(1);
		Gson gson = new Gson();
		Type productType = new TypeToken<Product>() {}.getType();
		String chosenProduct = gson.toJson(productCart, productType);
		bundle.putString("choosenProduct", chosenProduct);
		fragment.setArguments(bundle);

		return fragment;
	}
	
	/**
	 * This method is to organize the data of the product choosen
	 * to be sent to the fragment page two
	 * 
	 * @param productCart
	 * @param pager
	 * @return
	 */
	public PageTwoFragment getInstancePageTwo(Product productCart, ViewPager pager){
		
		// The pager goes in through the constructor, since only the product is stored in the
		// arguments.
		PageTwoFragment fragment = new PageTwoFragment(pager);
		Bundle bundle = new Bundle(2);
		Gson gson = new Gson();
		Type productType = new TypeToken<Product>() {}.getType();
		String chosenProduct = gson.toJson(productCart, productType);
		bundle.putString("choosenProduct", chosenProduct);
		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * Get the product choosen by the user
	 * 
	 * @param product
	 * @return
	 */
	private List<Product> getCurrentSelectedProducts(Product product) {
		// Reads the saved cart on every call, so the count reflects the latest write.
		List<Product> cartProducts = Util.getCartListFromPreference(
				mContext, compId);
		List<Product> selectedProducts = new ArrayList<Product>();

		if (!selectedProducts.isEmpty()) {

			selectedProducts.clear();
		}

		// Unlike the Collections.frequency counts elsewhere in this adapter, this name match
		// ignores case, so "Tea" and "tea" are both counted.
		for (Product productInList : cartProducts) {

			if (productInList.name.equalsIgnoreCase(product.name)) {
				selectedProducts.add(productInList);
			}
		}

		return selectedProducts;
	}

	/**
	 * This method is to add the product to the current list of products
	 * and save it in the preference
	 * 
	 * @param cartProducts
	 * @param productCart
	 */
	private void addListProductsInPreference(List<Product> cartProducts,
			Product productCart) {

		// Besides saving, this appends to the caller's list in place, so a caller that counts from
		// that list afterwards already sees the new unit.
		SharedPreferences sharedPrefs = mContext
		.getSharedPreferences("Blynk preference",
				Activity.MODE_PRIVATE);

		Type type = new TypeToken<List<Product>>() {
		}.getType();
		Gson gson = new Gson();

		// Each unit is its own entry; adding one more of a product adds a whole copy of it.
		cartProducts.add(productCart);

		String productListString = gson.toJson(cartProducts, type);

		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putString("List shopping cart_" + compId,
				productListString);
		// commit writes synchronously, so the rereads that follow in the click handlers see the
		// new list.
		editor.commit();

	}

	/**
	 * This method is to remove one instance of the product from the list
	 * 
	 * @param cartProducts
	 * @param productCart
	 */
	private void removeListProductsInPreference(List<Product> cartProducts,
			Product productCart) {

		SharedPreferences sharedPrefs = mContext
		.getSharedPreferences("Blynk preference",
				Activity.MODE_PRIVATE);

		Type type = new TypeToken<List<Product>>() {
		}.getType();
		Gson gson = new Gson();

		// Only the first case-insensitive name match is removed; breaking right after the remove
		// stops iterating a list that has just changed. Example: [Tea, Coffee, Tea] minus Tea
		// becomes [Coffee, Tea]. With no match the list is saved unchanged.
		for (Product prod : cartProducts) {

			if (prod.name.equalsIgnoreCase(productCart.name)) {

				cartProducts.remove(prod);
				break;
			}

		}

		String productListString = gson.toJson(cartProducts, type);

		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putString("List shopping cart_" + compId,
				productListString);
		editor.commit();

	}
	
	/**
	 * This method is to delete certain products from the list of products in the preference
	 * 
	 * @param cartProducts
	 * @param productCart
	 */
	private void deleteProductsInPreferences(List<Product> cartProducts, Product productCart){
		
		SharedPreferences sharedPrefs = mContext.getSharedPreferences("Blynk preference", Activity.MODE_PRIVATE);
		Type type = new TypeToken<List<Product>>(){}.getType();
		Gson gson = new Gson();
		// Iterating the original while removing from a copy removes every matching unit without
		// changing the list being walked; the caller's list is left as it was.
		List<Product> deletedList = new ArrayList<Product>();
		deletedList.addAll(cartProducts);
		
		if(!cartProducts.isEmpty()){
			
			for(Product prod : cartProducts){
				
				if(prod.name.equalsIgnoreCase(productCart.name)){
					
					deletedList.remove(prod);
				}
			}
		}
		
		String productListString = gson.toJson(deletedList, type);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		
		editor.putString("List shopping cart_" + compId, productListString);
		editor.commit();
		
	}

	/**
	 * PageOneFragment that displays for the product image, name, price,
	 * quantity and attribute
	 * 
	 */
	@SuppressLint("ValidFragment")
	private class PageOneFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Page one rebuilds the product from the JSON stored in its arguments.
			String choosenProduct = getArguments().getString("choosenProduct");

			Gson gson = new Gson();
			Type type = new TypeToken<Product>() {
			}.getType();
			Product product = gson.fromJson(choosenProduct, type);

			ViewGroup rootView = (ViewGroup) inflater.inflate(
					R.layout.shopping_cart_vertical_page_one, container, false);

			ImageView image = (ImageView) rootView
					.findViewById(R.id.product_image);
			String url = product.primaryImageUrl;
			// The placeholder drawable is passed to the image loader and is also shown directly
			// when the product has no image URL.
			int imgResId = R.drawable.empty;

			if (url != null) {

				Cache.get().getImageLoader(mContext)
						.displayImage(image, url, imgResId);
			} else {

				image.setImageResource(imgResId);
			}

			TextView name = (TextView) rootView.findViewById(R.id.product_name);
			String productName = product.name;
			name.setText(productName);

			// The price of the product

			NumberFormat nf = NumberFormat.getInstance(Locale.US);
			// US locale with exactly two decimals: 3.5 prints as "3.50" and 1234.5 as "1,234.50".
			nf.setMinimumFractionDigits(2);
			nf.setMaximumFractionDigits(2);

			TextView price = (TextView) rootView
					.findViewById(R.id.product_price);

			String priceFormat = nf.format(product.price);

			// The shown price is the config's currency symbol, a space, then the formatted unit
			// price.
			String priceProduct = config.currencySymbol + " " + priceFormat;

			price.setText(priceProduct);

			// The quantity of the product

			TextView quantity = (TextView) rootView
					.findViewById(R.id.product_quantity);
			// Quantity is how many units in the cart as currently saved share this exact name. For
			// example, three units priced 3.50 show "Qty : 3" and a line total of "10.50".
			productNames = getListProductNames(Util.getCartListFromPreference(mContext, compId));
			int quantityTotal = Collections.frequency(productNames,
					product.name);
			// This count is case-sensitive, because Collections.frequency compares names with
			// equals.
			quantity.setText("Qty : " + quantityTotal);

			// The attribute choosen
			LinearLayout attrContainer = (LinearLayout) rootView
					.findViewById(R.id.attribute_container);

			// The same per-SKU attributes that chose the row height are listed here, one TextView
			// per chosen value.
			Map<String, SelectedProductAttributes> attributes = Util
					.getProductAttributeFromPreference(mContext, product.sku);

			SelectedProductAttributes attr = null;

			if (attributes != null) {

				if (!attributes.isEmpty()) {

					// Keys are built from 0 up to size minus 1, so an entry whose key falls
					// outside that range is never shown. Values equal to "Select One" in any case
					// are skipped. Example: attrID0 with Color and Red adds the line "Color:Red".
					for (int i = 0; i < attributes.size(); i++) {

						String key = ATTR + i;
						attr = attributes.get(key);

						if (attr != null) {

							if (!attr.attributeValue
									.equalsIgnoreCase("Select One")) {

								TextView textAttr = new TextView(mContext);

								textAttr.setText(attr.attributeName + ":"
										+ attr.attributeValue);
								textAttr.setTextSize(15);

								attrContainer.addView(textAttr);
							}
						}
					}
				}
			}

			// The price*quantity total

			TextView priceQuantity = (TextView) rootView
					.findViewById(R.id.price_quantity);

			// Line total uses the same case-sensitive quantity. Example: a price of 2.00 with
			// quantity 4 gives "8.00".
			double priceQuantityTotal = product.price * quantityTotal;

			String pq = nf.format(priceQuantityTotal);

			String totalPrice = config.currencySymbol + " " + pq;

			priceQuantity.setText(totalPrice);

			// Change apps font
			String fontType = Util.getFontType(config.appFont);
			// The font is applied after all texts, including the added attribute lines, are in
			// place.
			Util.applyFont(mContext,
					rootView.findViewById(R.id.product_container_page_one),
					fontType);

			return rootView;
		}
	}

	/**
	 * PageTwoFragment that displays for the "+" for adding products, "-" for
	 * removing products and a "delete" option for deleting products
	 * 
	 */
	@SuppressLint("ValidFragment")
	private class PageTwoFragment extends Fragment {

		/**
		 * Set in onCreateView from the adapter's context and used by the click handlers to find
		 * the activity's total views.
		 */
		Activity activity;
		ViewPager pager;

		public PageTwoFragment(ViewPager pager) {

			this.pager = pager;
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			activity = (Activity) mContext;			
			String choosenProduct = getArguments().getString("choosenProduct");

			final Gson gson = new Gson();
			Type type = new TypeToken<Product>() {
			}.getType();
			final Product product = gson.fromJson(choosenProduct, type);


			ViewGroup rootView = (ViewGroup) inflater.inflate(
					R.layout.shopping_cart_page_two, container,
					false);

			// The starting count comes from the saved cart using the case-insensitive match.
			List<Product> currentProduct = getCurrentSelectedProducts(product);
			final TextView total = (TextView) rootView.findViewById(R.id.total_product);

			if (!currentProduct.isEmpty()) {

				total.setText(currentProduct.size() + "");

			} else {

				total.setText("0");
			}

			RelativeLayout add = (RelativeLayout) rootView.findViewById(R.id.add);

			add.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					List<Product> selectedProducts = getCurrentSelectedProducts(product);
					// The count is taken before the save, hence the plus one. Example: two saved
					// units show 3.
					int addQuantity = selectedProducts.size() + 1;
					total.setText(addQuantity + "");

					List<Product> cartProducts = Util
					.getCartListFromPreference(mContext,
							compId);

					// This appends to cartProducts in place, so the names taken from it next
					// already include the new unit.
					addListProductsInPreference(cartProducts, product);

					List<String> pNames = getListProductNames(cartProducts);
					int quantity = Collections.frequency(pNames, product.name);

					CartSlidePagerAdapter adapter = (CartSlidePagerAdapter) pager
					.getAdapter();
					// Page two sits at position 1, so position 0 is page one; getItem returns the
					// stored fragment, and its live view is edited directly.
					Fragment fragment = adapter.getItem(pager
							.getCurrentItem() - 1);
					View activeView = fragment.getView();

					NumberFormat nf = NumberFormat.getInstance(Locale.US);
					nf.setMinimumFractionDigits(2);
					nf.setMaximumFractionDigits(2);

					// Set the total quantity with the new update
					TextView quantityView = (TextView) activeView
					.findViewById(R.id.product_quantity);
					// Page one's quantity and line total are rewritten with the new case-sensitive
					// count.
					quantityView.setText("Qty : "
							+ quantity);

					// Update the price*quantity total
					double priceQuantity = product.price * quantity;
					String totalPriceQuantity = nf
					.format(priceQuantity);
					String totalPrice = config.currencySymbol + " "
					+ totalPriceQuantity;
					TextView priceQuantityView = (TextView) activeView
					.findViewById(R.id.price_quantity);
					priceQuantityView.setText(totalPrice);

					// Update the totals
					TextView subtotal = (TextView) activity
					.findViewById(R.id.total_number);
					// The subtotal is rebuilt from the saved cart as the sum of every unit's
					// price. Example: two units at 3.50 and one at 2.00 give "9.00".
					List<Product> updateCartProducts = Util
					.getCartListFromPreference(mContext,
							compId);
					int items = updateCartProducts.size();
					double numTotal = 0.00;

					for (Product prod : updateCartProducts) {

						numTotal = numTotal + prod.price;
					}

					String formatTotalOrder = nf.format(numTotal);
					subtotal.setText(config.currencySymbol
							+ " " + formatTotalOrder);

					TextView totalMerchandise = (TextView) activity
					.findViewById(R.id.total_merchandise);

					// Zero and one both use the singular form: 0 gives "0 item", 1 gives "1 item",
					// 2 gives "2 items".
					if (items == 1 | items == 0) {

						totalMerchandise.setText(items + " item");
					} else {

						totalMerchandise.setText(items + " items");
					}

					// The points request runs in the background and changes this view only if a
					// successful response is parsed.
					TextView totalPoints = (TextView) activity
					.findViewById(R.id.total_points);
					
					// Download the loyalty points
					new DownloadLoyaltyPoints(totalPoints, numTotal).execute();

					// Set notification
					if (mContext instanceof TabMenuActivity) {

						// The badge is refreshed only inside TabMenuActivity. It rereads the raw
						// saved string: a missing or empty string hides the badge, otherwise it
						// shows the number of saved units.
						SharedPreferences preferences = activity
						.getSharedPreferences(
								"Blynk preference",
								Context.MODE_PRIVATE);
						TextView tv = (TextView) activity
						.findViewById(R.id.shopping_cart_notification);

						Gson gson = new Gson();
						String productsValue = preferences.getString(
								"List shopping cart_"
								+ compId,
								null);

						Type type = new TypeToken<List<Product>>() {
						}.getType();

						Log.e(TAG, "PRODUCTS VALUE = "
								+ productsValue);

						if (productsValue != null) {

							if (!productsValue.isEmpty()) {

								List<Product> products = gson
								.fromJson(
										productsValue,
										type);

								tv.setText(products.size()
										+ "");
								tv.setVisibility(View.VISIBLE);
							} else {

								tv.setVisibility(View.INVISIBLE);
							}

						} else {

							tv.setVisibility(View.INVISIBLE);
						}

					}

				}
			});

			RelativeLayout less = (RelativeLayout) rootView.findViewById(R.id.less);

			less.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					List<Product> selectedProducts = getCurrentSelectedProducts(product);
					int lessQuantity = 0;

					if(selectedProducts.size() != 0){

						// The shown count never drops below zero. Example: one unit goes to 0, and
						// none stays 0.
						lessQuantity = selectedProducts.size() - 1;	
					}

					total.setText(lessQuantity + "");

					List<Product> cartProducts = Util
					.getCartListFromPreference(mContext,
							compId);

					// This removes one unit from cartProducts in place as well, so the names taken
					// from it next already lack that unit.
					removeListProductsInPreference(
							cartProducts, product);

					List<String> pNames = getListProductNames(cartProducts);

					int quantity = Collections.frequency(pNames,
							product.name);

					CartSlidePagerAdapter adapter = (CartSlidePagerAdapter) pager
					.getAdapter();

					Fragment fragment = adapter.getItem(pager.getCurrentItem() - 1);
					View activeView = fragment.getView();

					// Set the total quantity with the new update

					TextView quantityView = (TextView) activeView
					.findViewById(R.id.product_quantity);
					// Page one's quantity is rewritten from the list after the removal, counting
					// case-sensitively.
					quantityView.setText("Qty : "
							+ quantity);

					// Update the price*quantity total

					NumberFormat nf = NumberFormat.getInstance(Locale.US);
					nf.setMinimumFractionDigits(2);
					nf.setMaximumFractionDigits(2);

					// Example: with a price of 1.25 and two units left, the line total shows
					// "2.50".
					double priceQuantity = product.price * quantity;
					String fpriceQuantity = nf.format(priceQuantity);

					String totalPrice = config.currencySymbol + " "
					+ fpriceQuantity;

					TextView priceQuantityView = (TextView) activeView
					.findViewById(R.id.price_quantity);
					priceQuantityView.setText(totalPrice);

					// Update the totals
					TextView subtotal = (TextView) activity
					.findViewById(R.id.total_number);
					// The subtotal and item count are recomputed from the cart as saved after the
					// removal.
					List<Product> updateCartProducts = Util
					.getCartListFromPreference(mContext,
							compId);
					int items = updateCartProducts.size();
					double numTotal = 0.00;

					for (Product prod : updateCartProducts) {

						numTotal = numTotal + prod.price;
					}

					TextView totalMerchandise = (TextView) activity
					.findViewById(R.id.total_merchandise);

					if (items == 1 | items == 0) {

						totalMerchandise.setText(items + " item");
					} else {

						totalMerchandise.setText(items + " items");
					}
					
					// The points request uses the same total that the subtotal shows.
					TextView totalPoints = (TextView) activity.findViewById(R.id.total_points);
					
					// Download the loyalty points
					new DownloadLoyaltyPoints(totalPoints, numTotal).execute();

					String formatTotalOrder = nf.format(numTotal);
					subtotal.setText(config.currencySymbol
							+ " " + formatTotalOrder);

					// Set notification
					if (mContext instanceof TabMenuActivity) {

						// Same badge rules as the add handler: hidden when the saved string is
						// missing or empty, otherwise set to the unit count.
						SharedPreferences preferences = activity
						.getSharedPreferences(
								"Blynk preference",
								Context.MODE_PRIVATE);
						TextView tv = (TextView) activity
						.findViewById(R.id.shopping_cart_notification);

						Gson gson = new Gson();
						String productsValue = preferences.getString(
								"List shopping cart_"
								+ compId,
								null);

						Type type = new TypeToken<List<Product>>() {
						}.getType();

						Log.e(TAG, "PRODUCTS VALUE = "
								+ productsValue);

						if (productsValue != null) {

							if (!productsValue.isEmpty()) {

								List<Product> products = gson
								.fromJson(
										productsValue,
										type);

								tv.setText(products.size()
										+ "");
								tv.setVisibility(View.VISIBLE);
							} else {

								tv.setVisibility(View.INVISIBLE);
							}

						} else {

							tv.setVisibility(View.INVISIBLE);
						}

					}

				}
			});

			// Delete the product (all of it's instances)
			RelativeLayout delete = (RelativeLayout) rootView
			.findViewById(R.id.delete);

			// Delete removes every unit of this product from the cart, then rebuilds the whole
			// list so its row disappears.
			delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					List<Product> cartProducts = Util
					.getCartListFromPreference(mContext,
							compId);
					// deleteProductsInPreferences leaves cartProducts unchanged, so the cart has
					// to be reread to see what remains.
					deleteProductsInPreferences(cartProducts, product);

					List<Product> afterDeleteProducts = Util
					.getCartListFromPreference(mContext,
							compId);

					if (afterDeleteProducts != null) {

						Log.e("ALOHA..",
								"AFTER DELETE = "
								+ afterDeleteProducts
								.size());
					} else {

						afterDeleteProducts = new ArrayList<Product>();
					}

					Activity activity = (Activity) mContext;

					// Swap adapter
				
					ListView shoppingList = (ListView) activity
					.findViewById(R.id.list_shopping_cart);
					// Only passed to the new adapter's constructor.
					int actualScreen = activity
					.getResources()
					.getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK;
					// A fresh adapter over the remaining units replaces the old one; rows are
					// regrouped by name from the remaining units.
					ShoppingCartVerticalAdapter adapter = new ShoppingCartVerticalAdapter(
							activity, afterDeleteProducts, actualScreen);
					shoppingList.setAdapter(adapter);
					adapter.notifyDataSetChanged();

					// Update the totals
					TextView subtotal = (TextView) activity
					.findViewById(R.id.total_number);
					// The item count counts units, not rows. Example: two Tea units and one Coffee
					// unit give "3 items".
					int items = afterDeleteProducts.size();
					double numTotal = 0.00;

					for (Product prod : afterDeleteProducts) {

						numTotal = numTotal + prod.price;
					}

					NumberFormat nf = NumberFormat.getInstance(Locale.US);
					nf.setMinimumFractionDigits(2);
					nf.setMaximumFractionDigits(2);

					String formatTotalOrder = nf.format(numTotal);

					
					subtotal.setText(config.currencySymbol
							+ " " + formatTotalOrder);

					TextView totalMerchandise = (TextView) activity
					.findViewById(R.id.total_merchandise);

					if (items == 1 | items == 0) {

						totalMerchandise.setText(items + " item");
					} else {

						totalMerchandise.setText(items + " items");
					}
					
					TextView totalPoints = (TextView) activity.findViewById(R.id.total_points);
					// Download the loyalty points
					new DownloadLoyaltyPoints(totalPoints, numTotal).execute();
					

					// Set notification
					if (mContext instanceof TabMenuActivity) {

						// The badge is refreshed from the remaining unit count: hidden when none
						// are left, otherwise set to that count.
						TextView notification = (TextView) activity
						.findViewById(R.id.shopping_cart_notification);

						if (items != 0) {

							notification.setText(items + "");
						} else {

							notification.setVisibility(View.INVISIBLE);
						}
					}

				}
			});

			return rootView;

		}

	}

	/**
	 * CartSlidePagerAdapter extends FragmentStatePagerAdapter
	 * to change the views
	 * 
	 */
	private class CartSlidePagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * A fixed two-fragment list built by getFragments; positions index straight into it.
		 */
		private List<Fragment> fragments;

		public CartSlidePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);

			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {

			return fragments.size();
		}

		/**
		 * Page two takes 80 percent of the pager's width, so part of page one can stay in view
		 * beside the controls.
		 */
		@Override
		public float getPageWidth(int position) {

			float width = 1f;

			if (position == 1) {

				width = 0.8f;
			}

			return width;
		}

		/**
		 * POSITION_NONE makes the pager treat every page as changed when the adapter's data set
		 * changes, so its pages are rebuilt.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

	}
	
	/**
	 * Asks the web service for the loyalty points on an order total, off the main thread, and
	 * shows the result as "N points".
	 */
	private class DownloadLoyaltyPoints extends AsyncTask<Void, Void, CommandResponse>{
		
		private CommandResponse response;
		private TextView totalPoints;
		private double numTotalOrder;
		
		/**
		 * The view and the total are fixed when the task is created; each button press starts a
		 * new task.
		 */
		public DownloadLoyaltyPoints(TextView totalPoints, double numTotalOrder){
			
			this.totalPoints = totalPoints;
			this.numTotalOrder = numTotalOrder;
		}
		
		@Override
		protected CommandResponse doInBackground(Void... params) {
			
			try {
				// On an exception the response field stays null, and onPostExecute then leaves the
				// view unchanged.
				response = WebserviceAssessor.getData(ResourceManager.calculatePoint(numTotalOrder), null);
			} catch (Exception e) {
				// String.valueOf keeps the log call working when the exception has no message.
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(CommandResponse response) {
			
			// Only a successful response whose message is JSON with an integer "Data" field
			// changes the view. Example: {"Data": 12} shows "12 points". Anything else leaves the
			// old text, and parse errors are logged.
			if(response != null){
				
				if(response.success){
					
					try {
						String json = response.message;
						JSONObject jObject = new JSONObject(json);
						int data = jObject.getInt("Data");
						
						totalPoints.setText(data + " points");
					} catch (JSONException e) {
						
						Log.e(TAG, e.getMessage());
					}
				}
			}
		}
		
	}

}
