/*
 * Shows the detail of one earlier order. The order JSON, total, status code and payment method
 * come from the fragment arguments, and the line items are fetched from the web service by order
 * id. onCreateView fills the header views and starts a DetailOrder task, whose UI-thread step
 * parses Data.Items into OrderProduct objects, appends them to orderProducts and sets the list
 * adapter. onStop cancels a load still running, and onStart starts a new one in its place; both
 * work on the shared task field.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.adapter.DetailOrderAdapter;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Order;
import com.zennefen.apps.dev.blynk.cbb.bean.OrderProduct;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.Flag;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailOrderFragment extends Fragment {

	private static String TAG = DetailOrderFragment.class.getCanonicalName();

	private View view;
	private ListView shoppingList ;
	/**
	 * Filled only by a successful DetailOrder run; cancelled runs never reach onPostExecute, so a
	 * restarted load does not add rows twice.
	 */
	private List<OrderProduct> orderProducts ;
	private TextView subtotal;
	private TextView status;
	private TextView couponValue;
	private TextView paymentMethod;
	private FragmentActivity activity;
	/**
	 * The order decoded from the arguments; its orderId is the key for every fetch, including the
	 * one restarted in onStart.
	 */
	private Order order;
    private ProgressBar spinner ;

    private DetailOrder task;
    private RelativeLayout toolbarContainer;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.shopping_cart_fragment, container,
				false);
		activity = getActivity();
        AppConfig config = Util.getConfigFromPreference(activity);

        Util.showTabMenu(activity);
        Bundle bundle = getArguments() ;
        // The fragment needs arguments holding choosenOrder, subtotal, status and paymentMethod;
        // the order must parse with an orderId for the fetch below.
        String orderJson = bundle.getString("choosenOrder");
        order = Util.getGson().fromJson(orderJson, Order.class);
		orderProducts = new ArrayList<OrderProduct>();

		shoppingList = (ListView) view.findViewById(R.id.list_shopping_cart);

        int color = ColorChanger.getRGB(config.productPagesBgColor);
        shoppingList.setDivider(new ColorDrawable(color));
        shoppingList.setDividerHeight(2);

		subtotal = (TextView) view.findViewById(R.id.subtotal);

        // A missing subtotal reads as 0.0; the format always shows two decimals, so 1234.5 becomes
        // 1,234.50 in an English locale.
        double x = bundle.getDouble("subtotal");
        NumberFormat format = NumberFormat.getInstance();
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
		subtotal.setText("Total: "+config.currencySymbol+format.format(x));

		status = (TextView) view.findViewById(R.id.status);

        // A missing status reads as 0, and the value is mapped through Flag.OrderStatus before the
        // switch picks a label.
        int stat = bundle.getInt("status");
        Log.e(TAG, "STAT= " + stat);
       Flag.OrderStatus enumStatus  = Flag.OrderStatus.getOrderStatus(stat);
       switch(enumStatus){
           case PENDING:
               status.setText("          Confirmed");
               break ;
           case PREPARING:
               status.setText("          Preparing");
               break ;
           case PICKUP:
              status.setText("          Picked up");
               break ;
           case CANCELLED :
               status.setText("          Cancelled");
               break ;
               // Any other status leaves the label empty; the leading spaces on the other labels
               // are part of the shown text.
               default :
                   status.setText("");
                   break;
       }

		paymentMethod = (TextView) view.findViewById(R.id.payment_method);
		paymentMethod.setText(bundle.getString("paymentMethod"));

		spinner = (ProgressBar) view.findViewById(R.id.progressBar1);
        // The spinner is sized from dimension resources and kept hidden until onPreExecute shows
        // it.
        spinner.getLayoutParams().height = (int)getActivity().getResources().getDimension(R.dimen.progress_bar_height);
        spinner.getLayoutParams().width = (int)getActivity().getResources().getDimension(R.dimen.progress_bar_width);
        spinner.invalidate();
       	spinner.setVisibility(View.GONE);
		// The load starts with each view creation, so every new view fetches the items again.
		task = new DetailOrder();
		task.execute(new String[] {order.orderId});

        ColorChanger.changeProductPageBackgroundColor((ViewGroup) view, config);
        String fontType = Util.getFontType(config.appFont);
        Util.applyFont(getActivity(), view, fontType);
		return view;
	}

	private class DetailOrder extends AsyncTask<String, Void, CommandResponse> {

		private CommandResponse response ;
		private String orderId ;
		@Override
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected CommandResponse doInBackground(String... params) {
			try {

				// The id is the only parameter; the request goes to the detail-order resource
				// built for it.
				orderId = params[0];
				response = WebserviceAssessor.getData(ResourceManager.getDetailOrder(orderId), null);
			} catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
			}
             // Stays null when the request throws, and onPostExecute then only hides the spinner.
             return response ;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {
			if (response != null) {
				if (response.success) {
					try {
						List<String> listAttr;
						String json = response.message;
						JSONObject jObj = new JSONObject(json);
						// The body must hold Data.Items; a missing key or wrong value type throws
						// JSONException, which stops parsing, keeps the items already appended and
						// sets no adapter.
						JSONObject data = jObj
								.getJSONObject("Data");
						JSONArray items = data
								.getJSONArray("Items");
						for (int i = 0; i < items.length(); i++) {
                            listAttr = new ArrayList<String>();
							// This local OrderProduct hides the order field within the loop; the
							// field itself is not changed here.
							OrderProduct order = new OrderProduct();
							JSONObject jObject = items
									.getJSONObject(i);
							order.orderId = jObject
									.getString("OrderId");
							order.productId = jObject
									.getString("ProductId");
							order.name = jObject
									.getString("Name");
							order.quantity = jObject
									.getInt("Quantity");
                            order.sequence = jObject
                                    .getInt("Sequence");
							order.imageUrl = jObject
									.getString("ImageUrl");
							order.price = (float) jObject
									.getDouble("Price");
							order.total = jObject
									.getInt("Total");
							order.imageUrl = jObject
									.getString("ImageUrl");
							JSONArray attrValues = jObject
									.getJSONArray("AttributeValues");
							for (int j = 0; j < attrValues
									.length(); j++) {
								// Each attribute value is kept in its string form, so an object
								// value becomes its JSON text.
								String attrStr = attrValues.get(j).toString();
								listAttr.add(attrStr) ;
							}
							order.attributeValues = listAttr;
							orderProducts.add(order);
						}

                        Log.e(TAG, "orderProduct size= " + orderProducts.size());
						// With no items no adapter is set and the list stays empty.
						if (!orderProducts.isEmpty()) {
							Log.e("DetailOrderFragment", "prod.price=" + orderProducts.get(0).price);
                            DetailOrderAdapter adapter = new DetailOrderAdapter(activity, orderProducts,
                                    R.layout.shopping_cart_compact_page_one);
							shoppingList.setAdapter(adapter);
						}

					}catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
					}

				}
			}
			// The spinner is hidden after every response, whatever its outcome.
			spinner.setVisibility(View.GONE);
		}

		@Override
		protected void onCancelled() {
            // Cancelled tasks skip onPostExecute, so the spinner is hidden here instead.
            spinner.setVisibility(View.GONE);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling with interruption stops a fetch still in progress when the fragment is
		// destroyed.
		if (task != null && !task.isCancelled())
			task.cancel(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		// A download cancelled in onStop is started again here, as the view is not recreated.
		if (task != null && task.isCancelled()) {
			task = new DetailOrder();
			task.execute(new String[] {order.orderId});
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// A load still running is cancelled on stop and started again in onStart.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled())
			task.cancel(true);
	}

}
