/*
 * Collects billing and delivery details for checkout, saves them as a pending order, and then
 * moves on to a shipping-fee lookup or a pickup/delivery screen. onCreateView fills the billing
 * fields from the user JSON stored in the "Login User" preferences and wires up the buttons. The
 * switch either copies billing into delivery or clears delivery for manual entry. The country and
 * state pickers share one sliding list, fed by a single place download into the countries, states
 * and cities lists, which later taps reuse. When Next passes checkValidData, the order is written
 * to preferences before any background task reads it back; UpdateUserData pushes the profile, and
 * DownloadShippingMethod chains into CalculateShippingFee and then PaymentOptionFragment.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.adapter.BrandAdapter;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.CustomerCity;
import com.zennefen.apps.dev.blynk.cbb.bean.CustomerCountry;
import com.zennefen.apps.dev.blynk.cbb.bean.CustomerState;
import com.zennefen.apps.dev.blynk.cbb.bean.Order;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.bean.ShippingMethod;
import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.util.BlynkProgressDialog;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.Flag;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SimpleDateFormat in saveOrderToPreferences uses the default locale, so the lint warning
 * about that is suppressed for the whole class.
 */
@SuppressLint("SimpleDateFormat")
public class CheckoutFragment extends Fragment
		implements OnCheckedChangeListener {

	private static final String TAG = CheckoutFragment.class.getCanonicalName();
	/**
	 * Same-as-billing switch; this fragment is its listener, so onCheckedChanged decides whether
	 * the delivery fields mirror billing or take free input.
	 */
	private Switch switchDelivery;
	/**
	 * Order read back from preferences by DownloadShippingMethod.onPreExecute; its products, total
	 * and shipping fields make up the shipping request.
	 */
	private Order order;
	/**
	 * Logged-in user parsed from the "Login User" preferences in onCreateView; UpdateUserData
	 * edits this same object and writes it back there.
	 */
	private User user;

	/**
	 * Billing and personal fields, prefilled from user and read by validation, order saving and
	 * the profile update.
	 */
	private EditText firstNameValue;
	private EditText lastNameValue;
	private EditText email;
	private EditText contactNumber;
	private EditText billingAddressOne;
	private EditText billingAddressTwo;
	private EditText billingAddressCity;
	private EditText billingAddressPostCode;
	private EditText billingAddressCountry;
	private EditText billingAddressState;

	/**
	 * Delivery fields start empty; the switch either copies billing into them and locks them, or
	 * clears and unlocks them.
	 */
	private EditText firstNameDelivery;
	private EditText lastNameDelivery;
	private EditText deliveryAddressOne;
	private EditText deliveryAddressTwo;
	private EditText deliveryCity;
	private EditText deliveryPostCode;
	private EditText deliveryCountry;
	private EditText deliveryState;

	/**
	 * Both close the sliding options panel; a selection is already written into its field when the
	 * row is tapped, so neither needs to store anything.
	 */
	private TextView cancel;
	private TextView done;

	/**
	 * Top-bar actions: cancelUpside leaves checkout, next validates and continues.
	 */
	private TextView cancelUpside;
	private TextView next;

	/**
	 * Panel holding placesInfo; shown when a country or state field is tapped and hidden by cancel
	 * or done.
	 */
	private RelativeLayout slidingContainer;
	private ListView placesInfo;
	/**
	 * Adapter for whichever list is currently in the panel; each update replaces it, and the item
	 * listener reads the tapped value from the current one.
	 */
	private BrandAdapter placeAdapter;
	/**
	 * Visible only while place info downloads.
	 */
	private ProgressBar spinner;
	private AppConfig config;
	private View mainView;
	private ActionBar actionBar;
	private FragmentActivity activity;
	/**
	 * Place download started by the country listener that disableDeliveryInputData installs;
	 * onStop and onDestroy cancel it if it is still running.
	 */
	private DownloadAllPlaceInfo task;

	/**
	 * Place data from the server, cleared and refilled by DownloadAllPlaceInfo. All three being
	 * empty means nothing has been downloaded, so a failed download leaves them empty and the next
	 * tap tries again.
	 */
	private List<CustomerCountry> countries;
	private List<CustomerCity> cities;
	private List<CustomerState> states;
	/**
	 * Methods returned by the shipping lookup; only the first one is priced.
	 */
	private List<ShippingMethod> shippingMethods;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The place lists are created once per fragment instance rather than per view, so the
		// downloaded cache survives view recreation while the fragment lives.
		activity = getActivity();
		countries = new ArrayList<CustomerCountry>();
		cities = new ArrayList<CustomerCity>();
		states = new ArrayList<CustomerState>();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		activity = getActivity();
		// Inflated without a parent; the fragment returns it as its view at the end of this
		// method.
		mainView = inflater.inflate(R.layout.checkout_fragment, null);
		config = Util.getConfigFromPreference(activity);

		final String fontType = Util.getFontType(config.appFont);
		Util.applyFont(activity, mainView.findViewById(R.id.checkout_container),
				fontType);

		spinner = (ProgressBar) mainView.findViewById(R.id.progressBar1);
		// The spinner size comes from dimension resources, and the spinner stays hidden until a
		// place download starts.
		spinner.getLayoutParams().height = (int) getActivity().getResources()
				.getDimension(R.dimen.progress_bar_height);
		spinner.getLayoutParams().width = (int) getActivity().getResources()
				.getDimension(R.dimen.progress_bar_width);
		spinner.invalidate();
		spinner.setVisibility(View.GONE);

		shippingMethods = new ArrayList<ShippingMethod>();

		// The stored user is a JSON string under key "User"; with nothing stored, loginUser is
		// null, Gson returns null and the billing prefill below is skipped.
		final SharedPreferences pref = activity.getSharedPreferences("Login User", 0);
		final String loginUser = pref.getString("User", null);
		user = Util.getGson().fromJson(loginUser, User.class);

		slidingContainer = (RelativeLayout) mainView.findViewById(R.id.slide_container);
		placesInfo = (ListView) mainView.findViewById(R.id.places_info);

		cancel = (TextView) mainView.findViewById(R.id.cancel);
		Util.changeTextColor(cancel, config.theme, activity);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				hideOptions();
			}
		});

		done = (TextView) mainView.findViewById(R.id.done);
		Util.changeTextColor(done, config.theme, activity);
		done.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				hideOptions();
			}
		});

		Log.e(TAG, "user is it null??");

		// Each billing field shows the user's value, treating both null and the literal text
		// "null" (any case) as absent. Absent values become empty, except city, country and state,
		// which default to "Singapore". For example, email "NULL" gives an empty field, while a
		// null city shows Singapore.
		if (user != null) {

			firstNameValue = (EditText) mainView.findViewById(R.id.first_name_value);
			if(user.firstName != null) {
				firstNameValue.setText(user.firstName);
			}
			else {
				firstNameValue.setText("");
			}


			lastNameValue = (EditText) mainView.findViewById(R.id.last_name_value);
			if(user.lastName != null) {
				lastNameValue.setText(user.lastName);
			}
			else {
				lastNameValue.setText("");
			}


			email = (EditText) mainView.findViewById(R.id.email_value);
			Log.e(TAG, "EMAIL "+user.email);

			if(user.email != null) {

			    if(user.email.equalsIgnoreCase("null")){
                    email.setText("");
                }
                else {
                    email.setText(user.email);
                }
			}
			else {
				email.setText("");
			}


			contactNumber = (EditText) mainView.findViewById(R.id.contact_number_value);
			if(user.telephone != null) {
                if(user.telephone.equalsIgnoreCase("null")){
                    contactNumber.setText("");
                }
                else {
                    contactNumber.setText(user.telephone);
                }
			}
			else {
				contactNumber.setText("");
			}


			billingAddressOne = (EditText) mainView.findViewById(R.id.address_one_value);
			if(user.address1 != null) {
			    if(user.address1.equalsIgnoreCase("null")){
                    billingAddressOne.setText("");
                }
                else {
                    billingAddressOne.setText(user.address1);
                }
			}
			else {
				billingAddressOne.setText("");
			}


			billingAddressTwo = (EditText) mainView.findViewById(R.id.address_two_value);
			if(user.address2 != null) {
                if(user.address2.equalsIgnoreCase("null")){
                    billingAddressTwo.setText("");
                }
                else {
                    billingAddressTwo.setText(user.address2);
                }

			}
			else {
				billingAddressTwo.setText("");
			}


			billingAddressCity = (EditText) mainView.findViewById(R.id.city_value);
			if(user.city != null) {
			    if(user.city.equalsIgnoreCase("null")){
                    billingAddressCity.setText("Singapore");
                }
                else {
                    billingAddressCity.setText(user.city);
                }
			}
			else {
				billingAddressCity.setText("Singapore");
			}


			billingAddressPostCode = (EditText) mainView.findViewById(R.id.post_code_value);
			if(user.postCode != null) {
                if(user.postCode.equalsIgnoreCase("null")){
                    billingAddressPostCode.setText("");
                }
                else {
                    billingAddressPostCode.setText(user.postCode);
                }
			}
			else {
				billingAddressPostCode.setText("");
			}


			billingAddressCountry = (EditText) mainView.findViewById(R.id.country_value);
			billingAddressCountry.setText(user.country);
			if(user.country == null || user.country.equalsIgnoreCase("null")){
				billingAddressCountry.setText("Singapore");
			}
			else {
				billingAddressCountry.setText(user.country);
			}


			billingAddressState = (EditText) mainView.findViewById(R.id.state_value);
			billingAddressState.setText(user.state);
			if(user.state == null || user.state.equalsIgnoreCase("null")){
				billingAddressState.setText("Singapore");
			}
			else {
				billingAddressState.setText(user.state);
			}
		}

		else {
			Log.e(TAG, "user is NULL!!!!!!!!!!!!");
		}

		// Delivery fields always start empty; the switch alone decides whether they mirror
		// billing.
		firstNameDelivery = (EditText) mainView.findViewById(R.id.first_name_value_delivery);
		firstNameDelivery.setText("");

		lastNameDelivery = (EditText) mainView.findViewById(R.id.last_name_value_delivery);
		lastNameDelivery.setText("");

		deliveryAddressOne = (EditText) mainView.findViewById(R.id.address_one_value_delivery);
		deliveryAddressOne.setText("");

		deliveryAddressTwo = (EditText) mainView.findViewById(R.id.address_two_value_delivery);
		deliveryAddressTwo.setText("");

		deliveryCity = (EditText) mainView.findViewById(R.id.city_value_delivery);
		deliveryCity.setText("");

		deliveryPostCode = (EditText) mainView.findViewById(R.id.post_code_delivery);
		deliveryPostCode.setText("");

		deliveryCountry = (EditText) mainView.findViewById(R.id.country_value_delivery);
		deliveryCountry.setText("");
		// TYPE_NULL keeps the soft keyboard away, so the country can only be chosen from the list.
		deliveryCountry.setInputType(InputType.TYPE_NULL);

		deliveryCountry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				showOptions();

				 // Place info is downloaded only once; afterwards the cached lists are used
				 if (states.isEmpty() && cities.isEmpty() && countries.isEmpty()) {
						 // This download is not stored in task, so onStop and onDestroy do not
						 // cancel it; when it finishes, onPostExecute shows the country list.
						 new DownloadAllPlaceInfo("country", deliveryCountry, "delivery").execute();
					 }
					 else {
						 updateCountryList(deliveryCountry);
					 }
			}

		});

		deliveryState = (EditText) mainView.findViewById(R.id.state_value_delivery);
		deliveryState.setText("");

		deliveryState.setInputType(InputType.TYPE_NULL);

		deliveryState.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				 // States are filtered by the chosen country's code, so a country must be picked
				 // first; an empty country shows the alert instead of opening the panel.
				 final String countryText = deliveryCountry.getText().toString();

				 if (countryText != null) {

					 if (!countryText.equalsIgnoreCase("")) {

						 showOptions();

						 if (states.isEmpty() && cities.isEmpty() && countries.isEmpty()) {
							 // After the download, onPostExecute sees row "delivery" and filters
							 // states by deliveryCountry.
							 new DownloadAllPlaceInfo("state", deliveryState, "delivery").execute();
						 }
						 else {
							 updateStateList(deliveryState, deliveryCountry);
						 }

					 } else {

						 showAlertDialog("Please selecet country first");
					 }

				 } else {

					showAlertDialog("Please selecet country first");
				 }
			}

		});

		switchDelivery = (Switch) mainView.findViewById(R.id.option_switch);
		switchDelivery.setOnCheckedChangeListener(this);
		// Checkout hides the tab menu and action bar; every exit path here (cancel,
		// pickup/delivery, payment) shows the action bar again.
		if (activity instanceof TabMenuActivity) {

			Util.hideTabMenu(activity);
		}

		actionBar = activity.getActionBar();
		actionBar.hide();

		cancelUpside = (TextView) mainView.findViewById(R.id.cancel_upside);
		cancelUpside.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				getFragmentManager().popBackStack();
				actionBar.show();
			}
		});

		next = (TextView) mainView.findViewById(R.id.next_upside);
		next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// checkValidData always returns exactly one entry, so the first key is the overall
				// result and its value is the message to show.
				final TreeMap<Boolean, String> dataStatus = checkValidData();

				final Boolean status = dataStatus.firstEntry().getKey();
				final String message = dataStatus.get(status);

				if (status) {

					// The order must be saved first, because DownloadShippingMethod reads it back
					// from preferences in onPreExecute. UpdateUserData runs alongside and does not
					// hold up navigation.
					saveOrderToPreferences();
					new UpdateUserData().execute();
					// A showShippingSelector of 0 skips choosing a method: the first method from
					// the server is priced and the user goes straight to payment. Any other value
					// opens PickupDeliveryFragment instead.
					if(config.showShippingSelector == 0){
						new DownloadShippingMethod().execute();
					}
					else {
						final Fragment fragment = new PickupDeliveryFragment();

						final FragmentManager fragmentManager = activity.getSupportFragmentManager();
						final FragmentTransaction transaction = fragmentManager.beginTransaction();
						transaction.setCustomAnimations(R.anim.slide_in,
								R.anim.slide_out);
						// Replaces checkout in frame_container and adds a back-stack entry, so
						// Back returns to this form.
						transaction.replace(R.id.frame_container, fragment);
						transaction.addToBackStack(null);
						transaction.commit();
						actionBar.show();
					}

				} else {

					showAlertDialog(message);
				}
			}
		});

		ColorChanger.changeProductPageBackgroundColor((ViewGroup) mainView, config);

		return mainView;
	}

	/**
	 * Builds a pending Order from the cart and both forms and stores it with
	 * Util.saveOrderToPreference. The total adds each cart entry's price once: entries priced 4.5
	 * and 3.0 give 7.5, and a missing cart gives 0. The billing first and last name also serve as
	 * the customer's name.
	 */
	private void saveOrderToPreferences() {

		final String companyId = Util.getConfigFromPreference(activity).companyId;
		final List<Product> cartProducts = Util.getCartListFromPreference(activity, companyId);
		double numTotalOrder = 0;
		if (cartProducts != null) {
			for (Product prod : cartProducts) {
				numTotalOrder += prod.price;
			}
		}

		final Order order = new Order();
		order.companyId = companyId;
		// Takes the id of the stored login user, the same user whose profile UpdateUserData sends.
		order.customerId = user.id;
		order.firstname = firstNameValue.getText().toString();
		order.lastname = lastNameValue.getText().toString();
		order.email = email.getText().toString();
		order.telephone = contactNumber.getText().toString();
		order.billingFirstName = firstNameValue.getText().toString();
		order.billingLastName = lastNameValue.getText().toString();
		order.billingAddressOne = billingAddressOne.getText().toString();
		order.billingAddressTwo = billingAddressTwo.getText().toString();
		order.billingCity = billingAddressCity.getText().toString();
		order.billingPostCode = billingAddressPostCode.getText().toString();
		order.billingCountry = billingAddressCountry.getText().toString();
		order.billingState = billingAddressState.getText().toString();
		order.shippingFirstName = firstNameDelivery.getText().toString();
		order.shippingLastName = lastNameDelivery.getText().toString();
		order.shippingAddress1 = deliveryAddressOne.getText().toString();
		order.shippingAddress2 = deliveryAddressTwo.getText().toString();
		order.shippingCity = deliveryCity.getText().toString();
		order.shippingPostCode = deliveryPostCode.getText().toString();
		order.shippingCountry = deliveryCountry.getText().toString();
		order.shippingState = deliveryState.getText().toString();
		order.total = numTotalOrder;
		final Date date = new Date();
		// The timestamp is local time in the form yyyy-MM-ddTHH:mm:ss, made by formatting with a
		// space and joining the two halves with T. Created and updated times are the same value.
		final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final String[] dates = dateFormat.format(date).split(" ");
		final String fullDate = dates[0] + "T" + dates[1];
		order.updatedOn = fullDate;
		order.createdOn = fullDate;
		order.comment = "";
		order.status = Flag.OrderStatus.PENDING.getStatus();
		order.products = cartProducts;

		Util.saveOrderToPreference(activity, order);
	}

	/**
	 * Checking copies billing into delivery and locks it; unchecking clears delivery and unlocks
	 * it. The copy is taken once at the moment of switching, so later billing edits are not
	 * mirrored.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// With no stored user, checking the switch leaves the delivery fields as they are.
		if (isChecked) {

			if (user != null) {
				enableDeliveryInputData();
			}
		} else {

			disableDeliveryInputData();
		}
	}

	// Returns a single entry: whether the form is complete, and the message to show
	private TreeMap<Boolean, String> checkValidData() {

		// Fields are checked in screen order and the first empty one decides the message. For
		// example, filled names with an empty email give (false, "Email in personal details is
		// mandatory"). Address line two and the contact number are not required, and a field
		// holding only spaces counts as filled, because the test is equality with the empty
		// string.
		final TreeMap<Boolean, String> dataStatusDelivery = new TreeMap<Boolean, String>();
		String fname = firstNameValue.getText().toString();

		if (fname.equalsIgnoreCase("")) {

			dataStatusDelivery.put(false, "First name in personal details is mandatory");

		} else {

			String lname = lastNameValue.getText().toString();
			if (lname.equalsIgnoreCase("")) {

				dataStatusDelivery.put(false, "Last name in personal details is mandatory");

			} else {

				String email_ = email.getText().toString();
				if (email_.equalsIgnoreCase("")) {

					dataStatusDelivery.put(false, "Email in personal details is mandatory");

				} else {

					String address1 = billingAddressOne.getText().toString();
					if (address1.equalsIgnoreCase("")) {

						dataStatusDelivery.put(false, "Billing address is mandatory");

					} else {

						String city = billingAddressCity.getText().toString();
						if (city.equalsIgnoreCase("")) {

							dataStatusDelivery.put(false, "City in billing address is mandatory");

						} else {

							String postCode = billingAddressPostCode.getText().toString();
							if (postCode.equalsIgnoreCase("")) {

								dataStatusDelivery.put(false, "Post Code in billing address is mandatory");

							} else {

								String country = billingAddressCountry.getText().toString();
								if (country.equalsIgnoreCase("")) {

									dataStatusDelivery.put(false, "Country in billing address is mandatory");

								} else {

									String state = billingAddressState.getText().toString();
									if (state.equalsIgnoreCase("")) {

										dataStatusDelivery.put(false, "State in billing address is mandatory");

									} else {

										String fname_Delivery = firstNameDelivery.getText().toString();
										if (fname_Delivery.equalsIgnoreCase("")) {

											dataStatusDelivery.put(false, "First name in delivery details is mandatory");

										} else {

											String lname_Delivery = lastNameDelivery.getText().toString();
											if (lname_Delivery.equalsIgnoreCase("")) {

												dataStatusDelivery.put(false, "Last name in delivery details is mandatory");

											} else {

												String address_Delivery = deliveryAddressOne.getText().toString();
												if (address_Delivery.equalsIgnoreCase("")) {

													dataStatusDelivery.put(false, "Address is empty");

												} else {

													String city_Delivery = deliveryCity.getText().toString();
													if (city_Delivery.equalsIgnoreCase("")) {

														dataStatusDelivery.put(false, "City in delivery details is mandatory");

													} else {

														String postCode_Delivery = deliveryPostCode.getText().toString();
														if (postCode_Delivery.equalsIgnoreCase("")) {

															dataStatusDelivery.put(false, "PostCode in delivery details is mandatory");

														} else {

															String country_Delivery = deliveryCountry.getText().toString();
															if (country_Delivery.equalsIgnoreCase("")) {

																dataStatusDelivery.put(false, "Country in delivery details is mandatory");

															} else {
																String state_Delivery = deliveryState.getText().toString();
																if (state_Delivery.equalsIgnoreCase("")) {

																	dataStatusDelivery.put(false, "State in delivery details is mandatory");

																} else {

																	// Reached only when all sixteen checked fields hold
																	// text; this is the single true result.
																	dataStatusDelivery.put(true, "Data Completed");
																}

															}

														}

													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return dataStatusDelivery;
	}

	/**
	 * Copies every billing field into its delivery twin and disables it; a disabled country or
	 * state field also stops its picker from opening.
	 */
	private void enableDeliveryInputData() {

		firstNameDelivery.setText(firstNameValue.getText().toString());
		firstNameDelivery.setEnabled(false);
		firstNameDelivery.setInputType(InputType.TYPE_NULL);

		lastNameDelivery.setText(lastNameValue.getText().toString());
		lastNameDelivery.setEnabled(false);
		lastNameDelivery.setInputType(InputType.TYPE_NULL);

		deliveryAddressOne.setText(billingAddressOne.getText().toString());
		deliveryAddressOne.setEnabled(false);
		deliveryAddressOne.setInputType(InputType.TYPE_NULL);

		deliveryAddressTwo.setText(billingAddressTwo.getText().toString());
		deliveryAddressTwo.setEnabled(false);
		deliveryAddressTwo.setInputType(InputType.TYPE_NULL);

		deliveryPostCode.setText(billingAddressPostCode.getText().toString());
		deliveryPostCode.setEnabled(false);
		deliveryPostCode.setInputType(InputType.TYPE_NULL);

		deliveryCountry.setText(billingAddressCountry.getText().toString());
		deliveryCountry.setEnabled(false);
		deliveryCountry.setInputType(InputType.TYPE_NULL);

		deliveryState.setText(billingAddressState.getText().toString());
		deliveryState.setEnabled(false);
		deliveryState.setInputType(InputType.TYPE_NULL);

		deliveryCity.setText(billingAddressCity.getText().toString());
		deliveryCity.setEnabled(false);
		deliveryCity.setInputType(InputType.TYPE_NULL);
	}

	/**
	 * Clears and re-enables the delivery fields and registers new country and state listeners that
	 * replace the ones set in onCreateView. This country listener keeps its download in task so
	 * that it can be cancelled.
	 */
	private void disableDeliveryInputData() {

		firstNameDelivery.setText("");
		firstNameDelivery.setEnabled(true);
		firstNameDelivery.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		lastNameDelivery.setText("");
		lastNameDelivery.setEnabled(true);
		lastNameDelivery.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		deliveryAddressOne.setText("");
		deliveryAddressOne.setEnabled(true);
		deliveryAddressOne.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		deliveryAddressTwo.setText("");
		deliveryAddressTwo.setEnabled(true);
		deliveryAddressTwo.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		deliveryPostCode.setText("");
		deliveryPostCode.setEnabled(true);
		deliveryPostCode.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		deliveryCountry.setText("");
		deliveryCountry.setEnabled(true);
		// Country and state stay keyboard-free so they are filled only from the list.
		deliveryCountry.setInputType(InputType.TYPE_NULL);

		deliveryCountry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				showOptions();

				if (states.isEmpty() && cities.isEmpty() && countries.isEmpty()) {

					task = new DownloadAllPlaceInfo("country", deliveryCountry, "delivery");
					task.execute();

				} else {

					updateCountryList(deliveryCountry);
				}

			}

		});

		deliveryState.setText("");
		deliveryState.setEnabled(true);

		deliveryState.setInputType(InputType.TYPE_NULL);

		deliveryState.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				 final String countryText = deliveryCountry.getText().toString();

				 if (countryText != null) {

					 if (!countryText.equalsIgnoreCase("")) {

						 showOptions();

						 if (states.isEmpty() && cities.isEmpty() && countries.isEmpty()) {
							 new DownloadAllPlaceInfo("state", deliveryState, "delivery").execute();
						 }
						 else {
							 updateStateList(deliveryState, deliveryCountry);
						 }

					 } else {

						 showAlertDialog("Please select country first");
					 }

				 } else {

					showAlertDialog("Please select country first");
				 }
			}
		});

		deliveryCity.setText("");
		deliveryCity.setEnabled(true);
		deliveryCity.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}

	/**
	 * Every message, including validation results, appears under the title "Incomplete Details"
	 * with one close button that just dismisses it.
	 */
	private void showAlertDialog(String message) {

		final AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle("Incomplete Details");
		ad.setMessage(message);
		ad.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.cancel();
			}
		}).show();
	}

	private void showOptions(){

		slidingContainer.setVisibility(View.VISIBLE);
	}

	private void hideOptions(){

		slidingContainer.setVisibility(View.GONE);
	}

	/**
	 * Lists the states of the country named in choosenCountry. The name is matched
	 * case-insensitively against countryName; the last match supplies its code, and states whose
	 * country equals that code fill the list in download order. With no matching country, the
	 * panel keeps its previous adapter and listener.
	 */
	private void updateStateList(EditText edit, EditText choosenCountry){

		Editable country = choosenCountry.getText();
		Log.e(TAG, "country= " + country);
		CustomerCountry selectedCountry = null;
		List<String> stateList = new ArrayList<String>();
		if(!stateList.isEmpty()){
			stateList.clear();
		}

		final EditText stateEditText = edit;

		if(country != null){

			final String countryText = country.toString();

			for(CustomerCountry cc : countries){

				if(cc.countryName.equalsIgnoreCase(countryText)){

					selectedCountry = cc;
				}

			}

			if(selectedCountry != null){

				final String countryCode = selectedCountry.country;

				for(CustomerState state : states){

					if(state.country.equalsIgnoreCase(countryCode)){

						stateList.add(state.state);
					}

				}

				placeAdapter = new BrandAdapter(activity, stateList, R.layout.brand_adapter);
				placeAdapter.notifyDataSetChanged();
				placesInfo.setAdapter(placeAdapter);

				// A tap writes the state name into the field and leaves the panel open; cancel or
				// done closes it.
				placesInfo.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {

						final String item = placeAdapter.getItem(position);
						stateEditText.setText(item);

					}

				});
			}
		}
	}

	/**
	 * Shows every downloaded country name in download order, and a tap writes the chosen name into
	 * edit. It only reads countries, so it relies on DownloadAllPlaceInfo having filled them.
	 */
	private void updateCountryList(EditText edit){

		 List<String> countryText = new ArrayList<String>();
		 if(!countryText.isEmpty()){
			 countryText.clear();
		 }
		 final EditText updateText = edit;

		 for(CustomerCountry country : countries){
			 Log.e("TAG", "Country = " + country);
			 countryText.add(country.countryName);
		 }

		 placeAdapter = new BrandAdapter(activity, countryText, R.layout.brand_adapter);
		 placeAdapter.notifyDataSetChanged();
		 placesInfo.setAdapter(placeAdapter);

		 placesInfo.setOnItemClickListener(new OnItemClickListener() {

			  @Override
			  public void onItemClick(AdapterView<?> parent, View view,
			    int position, long id) {

			   final String item = placeAdapter.getItem(position);
			   updateText.setText(item);
			  }
		 });
	}

	private void updateCityList(EditText edit){

		 List<String> cityText = new ArrayList<String>();
		 if(!cityText.isEmpty()){
			 cityText.clear();
		 }
		 final EditText updateText = edit;

		 for(CustomerCity city : cities){

		 }

		 placeAdapter = new BrandAdapter(activity, cityText, R.layout.brand_adapter);
		 placeAdapter.notifyDataSetChanged();
		 placesInfo.setAdapter(placeAdapter);

		 // As with countries, a tap writes the chosen entry into edit and leaves the panel open.
		 placesInfo.setOnItemClickListener(new OnItemClickListener() {

			  @Override
			  public void onItemClick(AdapterView<?> parent, View view,
			    int position, long id) {

			   final String item = placeAdapter.getItem(position);
			   updateText.setText(item);
			  }
		 });
	}

	/**
	 * Sends the edited profile to the server and stores it as the login user. The local copy in
	 * the "Login User" preferences is written before the request, so it changes even when the post
	 * fails or throws.
	 */
	private class UpdateUserData extends AsyncTask<String, Void, CommandResponse> {

		private CommandResponse response;
		private BlynkProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {

			// Shown on the UI thread before the background step and dismissed in onPostExecute
			// whatever the outcome.
			progressDialog = BlynkProgressDialog.show(activity, "title", "message");
		}

		@Override
		protected CommandResponse doInBackground(String... params) {


			try {

				// Keys are the server's field names; Id, Gender and Password come unchanged from
				// the stored user, the rest come from the form, and IsActive is always true.
				final Map<String, Object> updateData = new HashMap<String, Object>();

				updateData.put("Id", user.id);
				updateData.put("Gender", user.gender);
				updateData.put("Password", user.password);
				updateData.put("CompanyId", config.companyId);
				updateData.put("Email", email.getText().toString());
				updateData.put("FirstName", firstNameValue.getText().toString());
				updateData.put("LastName", lastNameValue.getText().toString());
				updateData.put("IsActive", true);
				updateData.put("Address1", billingAddressOne.getText().toString());
				updateData.put("Address2", billingAddressTwo.getText().toString());
				updateData.put("City", billingAddressCity.getText().toString());
				updateData.put("Country", billingAddressCountry.getText().toString());
				updateData.put("State", billingAddressState.getText().toString());
				updateData.put("PostCode", billingAddressPostCode.getText().toString());

				user.id = user.id;
				user.gender = user.gender;
				user.companyId = config.companyId;
				user.email = user.email;
				user.password = user.password;
				user.firstName = firstNameValue.getText().toString();
				user.lastName = lastNameValue.getText().toString();
				user.address1 = billingAddressOne.getText().toString();
				user.address2 = billingAddressTwo.getText().toString();
				user.city = billingAddressCity.getText().toString();
				user.country = billingAddressCountry.getText().toString();
				user.state = billingAddressState.getText().toString();
				user.postCode = billingAddressPostCode.getText().toString();
				user.memberId = user.id;

				final SharedPreferences userPref = activity.getSharedPreferences("Login User", 0);
				final SharedPreferences.Editor editor = userPref.edit();

				final String loginUser = Util.getGson().toJson(user, User.class);
				editor.putString("User", loginUser);
				editor.commit();

				// An IOException leaves response null, which onPostExecute treats as a failure.
				response = WebserviceAssessor.postData(ResourceManager.updateUser(), updateData);

			} catch (IOException e) {

				Log.e(TAG, String.valueOf(e.getMessage()));
			}


			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {

			String json;
			// A Status of 1 is only logged; failures and unreadable JSON are ignored, so the user
			// sees no message either way.
			if ((response != null) && response.success) {

				json = response.message;
				try {

					final JSONObject jsonObject = new JSONObject(json);
					if (jsonObject.getInt("Status") == 1) {

						Log.e(TAG, "Update data success");

					}

				} catch (Exception e) {

				}
			}

			progressDialog.dismiss();
		}
	}

	/**
	 * Fetches every country, city and state for the company in one request, refills the shared
	 * lists, and then shows the list named by dataToShow in the panel.
	 */
	private class DownloadAllPlaceInfo extends AsyncTask<String, Void, CommandResponse> {

		private CommandResponse response;
		private EditText etToUpdate;
		private String dataToShow;
		private String row;

		/**
		 * dataToShow is "country", "state" or "city" (case ignored); row, "billing" or "delivery",
		 * picks which country field filters states; etToUpdate receives the tapped item.
		 */
		public DownloadAllPlaceInfo(String dataToShow, EditText etToUpdate, String row) {

			this.dataToShow = dataToShow;
			this.etToUpdate = etToUpdate;
			this.row = row;
		}

		@Override
		protected void onPreExecute() {

			// Runs on the UI thread before the request; clearing here means a failed download
			// leaves the lists empty, so the next tap downloads again.
			spinner.setVisibility(View.VISIBLE);

			countries.clear();
			states.clear();
			cities.clear();
		}

		@Override
		protected CommandResponse doInBackground(String... params) {


			try {

				// No request parameters are sent; any exception leaves response null and skips
				// parsing.
				response = WebserviceAssessor.getData(
						ResourceManager.getPlaceInfo(config.companyId), null);

			} catch (Exception e) {

				Log.e(TAG, String.valueOf(e.getMessage()));
			}

			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {

			String json;
			JSONObject dataObject;
			if ((response != null) && response.success) {

				json = response.message;
				try {

					// The Data object must hold all three arrays; a missing key or field throws
					// JSONException, which skips the list update below.
					final JSONObject jsonObject = new JSONObject(json);
					dataObject = jsonObject.getJSONObject("Data");
					final JSONArray countryArray = dataObject.getJSONArray("CustomerCountry");
					final JSONArray cityArray = dataObject.getJSONArray("CustomerCity");
					final JSONArray stateArray = dataObject.getJSONArray("CustomerState");

					// Country entries keep both the display name (CountryName) and the code
					// (Country) that states refer to.
					for (int i = 0; i < countryArray.length(); i++) {

						final JSONObject jObject = countryArray.getJSONObject(i);
						final CustomerCountry cc = new CustomerCountry();

						cc.app = jObject.getString("App");
						cc.country = jObject.getString("Country");
						cc.countryName = jObject.getString("CountryName");
						cc.createdBy = jObject.getString("Created by");
						cc.dateCreated = jObject.getString("Date created");
						cc.id = jObject.getString("ID");

						countries.add(cc);
					}

					for (int i = 0; i < cityArray.length(); i++) {

						cityArray.getJSONObject(i);
						final CustomerCity cc = new CustomerCity();

						cities.add(cc);
					}

					// Each state carries its country code in Country, which updateStateList
					// compares with the chosen country's code.
					for (int i = 0; i < stateArray.length(); i++) {

						final JSONObject jObject = stateArray.getJSONObject(i);
						final CustomerState cs = new CustomerState();

						cs.app = jObject.getString("App");
						cs.country = jObject.getString("Country");
						cs.createdBy = jObject.getString("Created by");
						cs.dateCreated = jObject.getString("Date created");
						cs.state = jObject.getString("State");

						states.add(cs);
					}

					Log.e("TAG", "TRYING TO UPDATE PLACES");

					// Shows whichever list the tapped field asked for, now that the lists are
					// filled.
					if(dataToShow.equalsIgnoreCase("city")){

						 Log.e("TAG", "TRYING TO UPDATE COUNTRY");
						 updateCityList(etToUpdate);
					 }
					 else if(dataToShow.equalsIgnoreCase("country")){
						 Log.e("TAG", "TRYING TO UPDATE COUNTRY");
						 updateCountryList(etToUpdate);
					 }
					 else if(dataToShow.equalsIgnoreCase("state")){

						 	if(row.equalsIgnoreCase("billing")){

						 		updateStateList(etToUpdate, billingAddressCountry);
						 	}
							else if(row.equalsIgnoreCase("delivery")){

						 		updateStateList(etToUpdate, deliveryCountry);
						 	}


					 }

					 Log.e("TAG", "END UPDATE PLACES");

				} catch (JSONException e) {

					Log.e(TAG, e.getMessage());
				}
			}

			// Hidden on every outcome, including a failed or unparsable response.
			spinner.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onCancelled() {

			// A cancelled task skips onPostExecute, so the spinner is hidden here instead.
			spinner.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// Cancelling a running download means onCancelled runs instead of onPostExecute, so the
		// finished task does not fill a panel the fragment no longer shows.
		if (task != null) {

			if (!task.isCancelled()) {

				task.cancel(true);
			}
		}
	}

	@Override
	public void onStop() {

		super.onStop();

		if (task != null) {

			if (!task.isCancelled()) {

				task.cancel(true);
			}
		}
	}

	/**
	 * Opens PaymentOptionFragment with the fee as a float under "shippingFee", adds a back-stack
	 * entry, and shows the action bar hidden during checkout.
	 */
	private void gotToPaymentOptionFragment(float shippingFee){

		final Fragment fragment = new PaymentOptionFragment();
		final Bundle args = new Bundle();
		args.putFloat("shippingFee", shippingFee);
		fragment.setArguments(args);

		final FragmentManager fragmentManager = activity.getSupportFragmentManager();
		final FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in,
				R.anim.slide_out);
		transaction.replace(R.id.frame_container, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
		actionBar.show();
	}

	/**
	 * Asks the server for shipping methods that fit the saved order, then prices the first one
	 * through CalculateShippingFee using the same request map.
	 */
	private class DownloadShippingMethod extends AsyncTask<Void, Void, CommandResponse> {

		Map<String, Object> estimateOrderCapacity;
		private CommandResponse response;
		private BlynkProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {

			progressDialog = BlynkProgressDialog.show(activity, "title", "message");
			// Reads back, on the UI thread, the order that the Next handler saved just before;
			// earlier methods are cleared so only this response counts.
			order = Util.getOrderFromPreference(activity);
			shippingMethods.clear();
		}

		@Override
		protected CommandResponse doInBackground(Void... arg0) {

			try {

				Log.e(TAG, "IN DO BACKGROUND");
			 	estimateOrderCapacity = new HashMap<String, Object>();
			 	List<Product> products = order.products;
			 	// Weight comes from the order's products: entries weighing 1.5 and 2.0 send
			 	// TotalProductWeight 3.5, and TotalProductInCart counts entries, here 2.
			 	float totalWeight = 0;

			 	for(Product product : products){
			 		totalWeight += product.weight;
			 	}

			 	estimateOrderCapacity.put("TotalProductWeight", totalWeight);
			 	estimateOrderCapacity.put("TotalCartAmount", order.total);
			 	estimateOrderCapacity.put("TotalProductInCart", products.size());
			 	estimateOrderCapacity.put("CustomerCity", order.shippingCity);
			 	estimateOrderCapacity.put("CustomerState", order.shippingState);
			 	estimateOrderCapacity.put("CustomerZIPCode", order.shippingPostCode);
			 	estimateOrderCapacity.put("CustomerCountry", order.shippingCountry);
			 	estimateOrderCapacity.put("CompanyId", config.companyId);

				// Any exception, including a null product list, leaves response null, so the flow
				// stops without navigation.
				response = WebserviceAssessor.postData(ResourceManager.getShippingMethods(), estimateOrderCapacity);

			} catch (Exception e) {

				Log.e(TAG, ""+e.getMessage());
			}

			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {

			String json;
			if (response != null) {

				if(response.success) {

					try {

						json = response.message;
						final JSONObject jsonObject = new JSONObject(json);
						final JSONArray shippingData = jsonObject.getJSONArray("Data");

						for(int i = 0; i < shippingData.length() ; i++){

							final JSONObject jObject = shippingData.getJSONObject(i);
							final ShippingMethod method = new ShippingMethod();
							method.id = jObject.getString("ID");
							method.createdBy = jObject.getString("Created by");
							method.dateCreated = jObject.getString("Date created");
							method.methodName = jObject.getString("MethodName");
							method.validityEnd = jObject.getString("ValidityEnd");
							method.validityStart = jObject.getString("ValidityStart");
							method.shippingType = jObject.getString("ShippingType");
							method.varyingFactor = jObject.getString("VaryingFactor");
							method.methodIconUrl = jObject.getString("MethodIconURL");

							shippingMethods.add(method);
						}

						// Only the first method is priced; ShippingMethodId is added to the same
						// map, so the fee request repeats the order details. An empty list ends
						// the flow without navigation.
						if(!shippingMethods.isEmpty()){

							ShippingMethod method = shippingMethods.get(0);
							final String methodId = method.id;
							estimateOrderCapacity.put("ShippingMethodId", methodId);

							new CalculateShippingFee(estimateOrderCapacity, progressDialog).execute();
						}

					} catch (JSONException e) {

						Log.e(TAG, e.getMessage());
					}
				}

			}

			progressDialog.dismiss();
		}
	}

	/**
	 * Posts the order details plus ShippingMethodId and reads the fee from the numeric Data field,
	 * then opens payment. It reuses the progress dialog passed in by DownloadShippingMethod.
	 */
	private class CalculateShippingFee extends AsyncTask<Void, Void, CommandResponse> {

		Map<String, Object> estimateOrderCapacity;
		private CommandResponse response;
		private BlynkProgressDialog progressDialog;

		public CalculateShippingFee(Map<String, Object> estimateOrderCapacity, BlynkProgressDialog progressDialog) {

			this.estimateOrderCapacity = estimateOrderCapacity;
			this.progressDialog = progressDialog;
		}

		@Override
		protected void onPreExecute() {

			progressDialog.show();
		}

		@Override
		protected CommandResponse doInBackground(Void... arg0) {

			try {
			 	response = WebserviceAssessor.postData(ResourceManager.calculateShippingFee(), estimateOrderCapacity);

			} catch (Exception e) {

				Log.e(TAG, ""+e.fillInStackTrace());
			}

			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {

			String json;
			JSONObject jsonObject;
			if ((response != null) && response.success) {

				try {

					json = response.message;
					jsonObject = new JSONObject(json);
					// getDouble also accepts a numeric string; for example Data 5.5 becomes 5.5f,
					// matching the float stored in the payment bundle.
					final float shippingFee = (float) jsonObject.getDouble("Data");

					// Navigation happens only on a successful, parsable fee; otherwise the user
					// stays on checkout with no message.
					gotToPaymentOptionFragment(shippingFee);

				} catch (JSONException e) {

						Log.e(TAG, e.getMessage());
				}
			}

			progressDialog.dismiss();
		}
	}
}
