/*
 * Lets the shopper look up coupons by code for the configured company and hand a usable one on to
 * the payment screen. A tap on the magnifier starts an AvailableCoupons task. Its background step
 * calls the web service, and its UI-thread step turns the JSON Data array into Coupon objects
 * shown in the list. Tapping a row marks it and arms the apply label with that coupon. Tapping
 * apply runs checkAvailabilityCoupon against the stored order, then either opens
 * PaymentOptionFragment with the coupon as JSON or shows the refusal reason in a dialog. The
 * search task is cancelled when the fragment stops or is destroyed.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.npi.blureffect.ImageUtils;
import com.zennefen.apps.dev.blynk.cbb.adapter.CouponAdapter;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Coupon;
import com.zennefen.apps.dev.blynk.cbb.bean.Order;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponFragment extends Fragment {
	private static String TAG = CouponFragment.class.getCanonicalName();

	private FragmentActivity activity;
	private View view;
	private ImageView mBlurredImage;
	private AppConfig config;
	private String compId;

	/**
	 * Holds the coupons parsed from the latest successful response; a new list is assigned each
	 * time one arrives.
	 */
	private List<Coupon> searchCouponResults;

	private ListView searchViewResult;
	private ProgressBar spinner;
	private ImageView magnifier;
	private TextView applySelected;

	private int actualScreen;
	/**
	 * Latest search task only: each magnifier tap overwrites it, so onStop and onDestroy can
	 * cancel just the most recent one.
	 */
	private AvailableCoupons task;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        activity = getActivity();
        actualScreen =  getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK;
        searchCouponResults = new ArrayList<Coupon>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.coupon_fragment, container, false);

        Util.showTabMenu(activity);

		config = Util.getConfigFromPreference(activity);
		compId = config.companyId ;
		actualScreen =  getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK;
        ImageUtils.getScreenWidth(activity);

		searchViewResult = (ListView) view.findViewById(R.id.search_result);

		final EditText searchingCode = (EditText) view.findViewById(R.id.promo_code_search_box);

		spinner = (ProgressBar) view.findViewById(R.id.progressBar1);

		magnifier = (ImageView) view.findViewById(R.id.magnifier);
		magnifier.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP);
		magnifier.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // The config is read again at tap time, so the company id stored when the search
                // runs is used, not the one read in onCreateView.
                AppConfig config = Util.getConfigFromPreference(activity);
				String companyId = config.companyId;
				String code = searchingCode.getText().toString();
				// A new task is built for every tap because an AsyncTask instance can be executed
				// only once; the parameter order code, companyId matches doInBackground.
				task = new AvailableCoupons();
				task.execute(new String[] { code, companyId });
			}

		});

		applySelected = (TextView)view.findViewById(R.id.apply_selected);
        // The apply label starts grey and has no click listener; a row tap turns it green and
        // gives it one.
        applySelected.setTextColor(activity.getResources().getColor(R.color.dark_bg_grey));

        // The action bar title depends on which activity hosts this fragment.
        if (getActivity() instanceof SlidingMenuActivity)
            ((SlidingMenuActivity) getActivity()).customizedActionBarTitleAndBack("Coupon", "Back");
        else if (activity instanceof TabMenuActivity)
            ((TabMenuActivity) activity).customizedActionBarTitleAndBack("My Cart", "Back");

        String fontPath = Util.getFontType(config.appFont);
        Util.applyFont(activity, view.findViewById(R.id.coupon_frame), fontPath);
        ColorChanger.changeProductPageBackgroundColor((ViewGroup) view, config);
		return view;
	}

	/**
	 * Returns a map holding exactly one entry when the dates parse: false with a reason string, or
	 * true with "". If a date string fails to parse, the map holds false with the parse error
	 * message.
	 */
	private TreeMap<Boolean, String> checkAvailabilityCoupon(final Coupon coupon){
		 TreeMap<Boolean,String> couponStatus = new TreeMap<Boolean,String>();
		 // The order is read from preferences each time apply is tapped, so the check uses the
		 // cart as stored at that moment.
		 Order order  = Util.getOrderFromPreference(activity);
		 if (order!=null){
		 double numTotal = order.total;
		 // For example, an order total of 45.5 with a minTotal of 50 gives false with
		 // below_min_total, and the dates are not examined.
		 if (numTotal < coupon.minTotal){
			 couponStatus.put(false, activity.getResources().getString(R.string.below_min_total));
		 }else{
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					// Keeps the date part before "T", e.g. "2020-05-01T00:00:00" becomes
					// "2020-05-01". If there is no "T", the whole string is used.
					String start = coupon.dateStart.split("T")[0];
					Date now = new Date();
					// Parsing gives midnight at the start of that date, so a coupon starting
					// 2020-05-01 passes this check from midnight that day onward.
					Date couponStartDate = sdf.parse(start);

					Log.e(TAG, "date now = " + sdf.format(now));
					Log.e(TAG, "start date = " + sdf.format(couponStartDate));
					if (now.before(couponStartDate)) {
						couponStatus.put(false, activity.getResources().getString(R.string.coupon_not_started));
					} else {
						// The end date is parsed only once the start check passes; a bad start or
						// end string both end in the ParseException branch.
						String end = coupon.dateEnd.split("T")[0];
						Date couponEndDate = sdf.parse(end);
						if (now.after(couponEndDate)) {
							couponStatus.put(false, activity.getResources().getString(R.string.coupon_expired));
						} else {
								couponStatus.put(true,"");
						}
					}
				} catch (ParseException e) {
					Log.e(TAG, e.getMessage());
					// The reason stored here is the exception message, and the map still holds a
					// single entry for the caller's firstEntry lookup.
					couponStatus.put(false, e.getMessage());
				}
		 }
		 }else{
			 // With no stored order the coupon is refused with the order_null text.
			 couponStatus.put(false, activity.getResources().getString(R.string.order_null));
		 }
		return couponStatus;
	}

	/**
	 * Shows why a coupon was refused, in a dialog whose single Close button dismisses it.
	 */
	private void showAlertDialog(String message){
			AlertDialog.Builder ad = new AlertDialog.Builder(activity);

			ad.setTitle("Coupon cannot be applied");
			ad.setMessage(message);
			ad.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();

				}
			}).show();
	}

	/**
	 * Runs one coupon search off the UI thread; params are the code, then the company id.
	 */
	private class AvailableCoupons extends AsyncTask<String, Void, CommandResponse> {

		private CommandResponse response;

		@Override
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected CommandResponse doInBackground(String... params) {
			try {
				String code = params[0];
				String companyId = params[1];

				response = WebserviceAssessor.getData(ResourceManager.getAvailableCoupons(code, companyId), null);

			} catch (ClientProtocolException e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
			// Stays null when the request throws, and onPostExecute then only hides the spinner.
			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {
			// A null or unsuccessful response leaves the current list and adapter as they were.
			if (response != null) {
				if (response.success) {
					try {
						// Earlier results are replaced by a new list before parsing, so a JSON error partway
						// through leaves only the coupons read before it, and the list view keeps
						// its old adapter.
						searchCouponResults = new ArrayList<Coupon>();
						String json = response.message;
						JSONObject jObj = new JSONObject(json);
						// The body must be an object with a Data array; any missing key or wrong
						// value type in an element throws JSONException, which the catch below
						// logs.
						JSONArray couponArray = jObj.getJSONArray("Data");

						for (int i = 0; i < couponArray.length(); i++) {
							Coupon coupon = new Coupon();
							JSONObject jObject = couponArray.getJSONObject(i);
							coupon.id = jObject.getString("Id");
							coupon.companyId = jObject.getString("CompanyId");
							coupon.name = jObject.getString("Name");
							coupon.code = jObject.getString("Code");
							coupon.couponType = jObject.getInt("CouponType");
							coupon.discount = (float) jObject.getDouble("Discount");
							coupon.minTotal = jObject.getInt("MinTotal");
							coupon.logged = jObject.getBoolean("Logged");
							coupon.freeShipping = jObject.getBoolean("FreeShipping");
							coupon.dateStart = jObject.getString("DateStart");
							coupon.dateEnd = jObject.getString("DateEnd");
							coupon.maxTotalUses = jObject.getInt("MaxTotalUses");
							coupon.maxCustomerUses = jObject.getInt("MaxCustomerUses");
							coupon.enabled = jObject.getBoolean("Enabled");
							coupon.dateAdded = jObject.getString("DateAdded");
							coupon.integrationId = jObject.getString("IntegrationId");
							searchCouponResults.add(coupon);
						}

						// Only a non-empty result replaces the adapter and installs the row
						// listener; the row listener is replaced on every such search.
						if (!searchCouponResults.isEmpty()) {
							final CouponAdapter adapter = new CouponAdapter(activity, searchCouponResults,
									R.layout.coupon_adapter);
							searchViewResult.setAdapter(adapter);
							searchViewResult.setVisibility(View.VISIBLE);

							searchViewResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

									// Show the check mark only on the tapped row among the visible children
									int firstVisible = searchViewResult.getFirstVisiblePosition();
									// Child indexes are offsets from the first visible row: with
									// firstVisible 3 and a tap on position 5, child 2 shows the
									// check and the other visible rows hide theirs.
									for (int count = 0; count < searchViewResult
											.getChildCount(); count++) {
										Log.e(TAG, "arg2 = " + position + " ,count= " + (firstVisible + count));
										ImageView checkImage = (ImageView) searchViewResult.getChildAt(count).findViewById(
												R.id.check_image);
										checkImage.setColorFilter(activity.getResources().getColor(R.color.green_theme),
												android.graphics.PorterDuff.Mode.SRC_ATOP);
										if (position == firstVisible + count) {
											checkImage.setVisibility(View.VISIBLE);
										} else {
											checkImage.setVisibility(View.INVISIBLE);
										}
									}
									// The tapped coupon is captured here for the apply listener
									// below.
									final Coupon coupon = (Coupon) searchViewResult.getAdapter().getItem(position);
									applySelected.setTextColor(activity.getResources().getColor(R.color.green_theme));
									// Each row tap replaces this listener, so apply always acts on
									// the coupon tapped last.
									applySelected.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											TreeMap<Boolean, String> couponStatus = checkAvailabilityCoupon(coupon);
											// checkAvailabilityCoupon puts exactly one entry in
											// the map on every path, so the first key is the
											// verdict.
											Boolean status = couponStatus.firstEntry().getKey();
											if (status) {
												// The coupon travels to the next screen as a Gson
												// JSON string inside the arguments bundle.
												String choosenCoupon = Util.getGson().toJson(coupon);
												Fragment fragment = new PaymentOptionFragment();
												FragmentManager fragmentManager = activity.getSupportFragmentManager();
												FragmentTransaction transaction = fragmentManager.beginTransaction();
												// The payment screen gets a copy of this fragment's
												// own arguments plus the chosen coupon.
												Bundle bundle = new Bundle(getArguments());
												bundle.putString("choosenCoupon", choosenCoupon);
												fragment.setArguments(bundle);
												transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
												transaction.replace(R.id.frame_container, fragment);
												// Adding the transaction to the back stack lets Back
												// return to this coupon screen.
												transaction.addToBackStack(null);
												transaction.commit();

											} else {
													// For a refusal the single entry is keyed false, so
													// this lookup returns the reason text.
													String message = couponStatus.get(status);
													showAlertDialog(message);
											}

										}
									});

								}

							});
						} else {
							// Clearing the adapter removes the rows of an earlier search before
							// the toast reports no match.
							searchViewResult.setAdapter(null);
							Toast.makeText(activity, "No coupon available", Toast.LENGTH_SHORT).show();

						}

					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
					}
				}
			}
			// Every response that reaches onPostExecute hides the spinner, whatever its outcome.
			spinner.setVisibility(View.INVISIBLE);

		}

		@Override
		protected void onCancelled() {
			// AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so the
			// spinner must be hidden here as well.
			spinner.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The isCancelled check keeps a task that is already cancelled from being cancelled a
		// second time.
		if (task != null && !task.isCancelled()) task.cancel(true);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stopping the fragment ends the search so its result is not applied to a fragment that is
		// no longer shown.
		if (task != null && !task.isCancelled()) task.cancel(true);
	}
}
