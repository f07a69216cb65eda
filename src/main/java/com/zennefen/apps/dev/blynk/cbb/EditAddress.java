/*
 * Shows a form for editing the signed-in user's name, contact, birthday and address details, and
 * sends the edits to a web service. The user and app config are read from shared preferences in
 * onCreate, so they exist before onCreateView fills the fields and builds a custom action bar. The
 * action bar's Save text first writes the form back into the cached user and preferences, then
 * runs UpdateUserData in the background to post the same data. Birthdays are shown and edited as
 * day-month-year text through a DatePickerFragment and converted to a date-only string for the
 * server.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.Flag;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;
import com.zennefen.apps.dev.blynk.cbb.util.imageurl.ImageLoader;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EditAddress extends Fragment{

	private final String TAG = EditAddress.class.getCanonicalName();
	Activity activity;
	AppConfig config;
	ProgressBar spinner;
	View mainView, changePassword;
	/**
	 * Shared by the UI thread and UpdateUserData: loaded from preferences in onCreate and
	 * onResume, overwritten by saveDataToUserLocal, then read in doInBackground to build the
	 * request.
	 */
	User user;

	EditText etFirstName, etLastName, etAddress1, etAddress2, etCity, etCountry, etState, etPostcode;
	EditText etEmail, etContact, etBirthday;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before onCreateView, because initializeFields reads user and the action bar
		// code reads activity and config.
		user = Util.getUserFromPreference(getActivity());
		activity = getActivity();
		config = Util.getConfigFromPreference(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the cached user each time the fragment resumes, so a photo URL saved elsewhere
		// is picked up. mainView is already inflated by this point, which loadProfileImage relies
		// on.
		user = Util.getUserFromPreference(getActivity());
		loadProfileImage();
	}

	private void loadProfileImage() {
		String path = user.photoUrl;
		Log.e(TAG, "path = " + path);
		Log.e(TAG, "user.photoUrl = " + user.photoUrl);
		if (!TextUtils.isEmpty(path)) {
			Log.e("", "path = " + path);
			if (path.contains("http://") || path.contains("https://")) {
				ImageView ivUser = (ImageView) mainView.findViewById(R.id.iv_user_image);
				new ImageLoader(getActivity()).displayImage(ivUser, path, R.drawable.user_male_round, 100);
			} else {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// A sample size of 1 decodes the file at full resolution before it is cut down to
				// a thumbnail.
				opts.inSampleSize = 1;
				Bitmap bmp = BitmapFactory.decodeFile(path, opts);
				// Stays -1 if the EXIF data cannot be read, so none of the rotation cases below
				// match and the image is shown as decoded.
				int orientation = -1;
				try {
					orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					Log.e("", "orientation is " + orientation);
				} catch (IOException e) {
					Log.e("", "e118=" + e.getMessage());
				}
				ImageView ivUser = (ImageView) mainView.findViewById(R.id.iv_user_image);

				// ThumbnailUtils crops and scales to a 200 by 200 square. The null check below
				// skips display when no bitmap came out.
				bmp = ThumbnailUtils.extractThumbnail(bmp, 200, 200);
				if (bmp != null) {
					ivUser.setImageBitmap(bmp);
					// Only the three rotation tags turn the view. A value such as
					// ORIENTATION_NORMAL falls through with no change, and -90 has the same effect
					// as 270.
					switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						ivUser.setRotation(90);
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						ivUser.setRotation(180);
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						ivUser.setRotation(-90);
						break;
					}
				}
			}
		} else {
			Log.e("", "path is nothing");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the returned view is attached by the fragment manager.
		mainView = inflater.inflate(R.layout.edit_address_layout, null);
		initializeFields();
		spinner = (ProgressBar) mainView.findViewById(R.id.pbar);
		spinner.setVisibility(View.GONE);
		// The custom action bar holds the Save button, under either menu host.
		customizedActionBarTitleAndBack("Edit Profile", "Back");
		return mainView;
	}

	private void initializeFields() {
		etFirstName = (EditText) mainView.findViewById(R.id.et_first_name);
		etLastName = (EditText) mainView.findViewById(R.id.et_last_name);
		etEmail = (EditText) mainView.findViewById(R.id.et_email);
		etContact = (EditText) mainView.findViewById(R.id.et_contact);
		etBirthday = (EditText) mainView.findViewById(R.id.et_birthday);
		etBirthday.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// A picker opens only when the field gains focus, not when it loses it.
				if (hasFocus) {
					DatePickerFragment fr = new DatePickerFragment();
					fr.setDatePickerFragment(new DateSetListener() {
						@Override
						public void setDate(int year, int month, int day) {
							// The listener already receives a 1-based month, so picking 5 March
							// 1990 writes "5-3-1990". The day and month are not zero-padded.
							etBirthday.setText(day + "-" + month + "-" + year);
						}
					});
					fr.show(getActivity().getSupportFragmentManager(), "datePicker");
				}
			}
		});
		// A picker restored by the framework after recreation comes back without its listener,
		// so it is attached again here.
		Fragment restoredPicker = getActivity().getSupportFragmentManager().findFragmentByTag("datePicker");
		if (restoredPicker instanceof DatePickerFragment) {
			((DatePickerFragment) restoredPicker).setDatePickerFragment(new DateSetListener() {
				@Override
				public void setDate(int year, int month, int day) {
					etBirthday.setText(day + "-" + month + "-" + year);
				}
			});
		}
        etAddress1 = (EditText) mainView.findViewById(R.id.et_address1);
        etAddress2 = (EditText) mainView.findViewById(R.id.et_address2);
		etCity = (EditText) mainView.findViewById(R.id.et_city);
        etPostcode = (EditText) mainView.findViewById(R.id.et_postcode);
        etState = (EditText) mainView.findViewById(R.id.et_state);
        etCountry = (EditText) mainView.findViewById(R.id.et_country);

		// Swaps the container to EditPasswordFragment, and addToBackStack makes Back return to
		// this form.
		changePassword = mainView.findViewById(R.id.change_password_layout);
		changePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.frame_container,
						new EditPasswordFragment());
				ft.addToBackStack("");
				ft.commit();
			}
		});

		// Runs again after a successful save, so the fields are refilled from the same user object
		// that saveDataToUserLocal updated.
		etFirstName.setText(getNonNullString(user.firstName));
		etLastName.setText(getNonNullString(user.lastName));
		etEmail.setText(getNonNullString(user.email));
		etContact.setText(getNonNullString(user.mobile));
        String birthday = getNonNullString(user.birthday);
        Log.e("", "display birthday before= " + birthday);
        // A server value such as "1990-03-05T00:00:00" is cut to "1990-03-05" and reformatted to
        // "05-03-1990". A value without "T", for example one typed earlier as "5-3-1990", is shown
        // unchanged.
        if (birthday.contains("T")) {
            birthday = birthday.substring(0, birthday.indexOf("T"));
            SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat dmy = new SimpleDateFormat("dd-MM-yyyy");
            try {
                birthday = dmy.format(ymd.parse(birthday));
            } catch (ParseException e) {
                Log.e(EditAddress.class.getName(), "e175=" + e.getMessage());
            }
        } else if (!TextUtils.isEmpty(birthday)) {

        }
        Log.e("", "display birthday after= " + birthday);
        etBirthday.setText(birthday);
        etAddress1.setText(getNonNullString(user.address1));
        etAddress2.setText(getNonNullString(user.address2));
        etCity.setText(getNonNullString(user.city));
        etPostcode.setText(getNonNullString(user.postCode));
        etState.setText(getNonNullString(user.state));
        etCountry.setText(getNonNullString(user.country));
	}

    /**
     * Returns an empty string for null, empty, or the literal text "null" in any case. isEmpty is
     * checked first, so equalsIgnoreCase is never called on null.
     */
    private String getNonNullString(String str) {
        String result = str;
        if (TextUtils.isEmpty(str) || result.equalsIgnoreCase("null")) {
            result = "";
        }
        return result;
    }

	/**
	 * Builds the activity's action bar from sliding_action_menu. It shows the fragment-style
	 * section, a centred title and a Save link that runs clickSave. Colours and font come from
	 * config.
	 */
	public void customizedActionBarTitleAndBack(String strTitle, String strBack) {
		ActionBar actionBar = activity.getActionBar();
		Flag.Theme theme = Flag.Theme.getTheme(config.theme);

		LayoutInflater inflator = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflator.inflate(R.layout.sliding_action_menu, null);

		String fontType = Util.getFontType(config.appFont);
		Util.applyFont(getActivity(), view, fontType);

        ImageView backIcon = (ImageView) view.findViewById(R.id.back_icon);
        TextView backText = (TextView) view.findViewById(R.id.back_text);
		LinearLayout backLayout = (LinearLayout) view.findViewById(R.id.back_layout);

        RelativeLayout fragmentAction = (RelativeLayout) view.findViewById(R.id.fragment_action);
        RelativeLayout activityAction = (RelativeLayout) view.findViewById(R.id.activity_action);
        fragmentAction.setVisibility(View.VISIBLE);
        activityAction.setVisibility(View.GONE);

		TextView titleText = (TextView) view.findViewById(R.id.title);
        TextView saveText = (TextView) view.findViewById(R.id.custom_text_right);
        saveText.setText("Save");
        saveText.setVisibility(View.VISIBLE);
        saveText.setOnClickListener(clickSave);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        titleText.setLayoutParams(params);

		// The Back label is shortened or hidden when it and the title together are long. For "Edit
		// Profile" and "Back" the total is 12 + 4 = 16: above 32 would hide it, and 25 to 32 would
		// force "Back".
		int backLen = strBack.length();
		int titleLen = strTitle.length();
		int total = backLen + titleLen;

		if (total > 32) {
			strBack = "";
		} else if (total >= 25) {
			strBack = "Back";
		}

		// Compact page style uses tighter limits. The same total of 16 falls in the 7 to 20 band,
		// so the label becomes "Back".
		if (config.layoutPageStyle != null
				&& config.layoutPageStyle.equalsIgnoreCase("Compact")) {
			if (total > 20) {
				strBack = "";
			} else if (total >= 7) {
				strBack = "Back";
			}
		}

		// For two specific company identifiers the label is set last, after the length rules: one
		// always shows "Back" and the other always hides it.
		if (config.companyId.equalsIgnoreCase("21b2adbe-0964-4f56-b6f7-f2ba5ff9caa6")) {
			strBack = "Back";
		} else if (config.companyId.equalsIgnoreCase("1ca45c00-ac58-462a-a80c-bd99bd02d581")) {
			strBack = "";
		}

		backText.setText(strBack);
		titleText.setText(strTitle);

		// The back arrow is always tinted with the BLUE theme, whatever theme the config selects.
		// The texts and title use the config theme.
		Util.changeImageColor(backIcon, Flag.Theme.BLUE, activity);
		Util.changeTextColorActionBar(backText, theme, activity);
		Util.changeTextColorActionBar(saveText, theme, activity);
		Util.changeTitleTextColorActionBar(titleText, theme, activity);
		
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onBackPressed();
			}
		});

		ColorChanger.changeWindowsTitleBackgroundColor((ViewGroup) view, config);
		ColorChanger.changeWindowsTitleForegroundColor((ViewGroup) view, config);

		if (config.layoutPageStyle != null && config.layoutPageStyle.equalsIgnoreCase("Compact")) {}

		actionBar.setCustomView(view);
		actionBar.show();
	}

    /**
     * Stores the edits locally before the network call starts, so the cached user keeps them even
     * if the upload fails.
     */
    private View.OnClickListener clickSave = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveDataToUserLocal();
            new UpdateUserData().execute("");
        }
    };

    /**
     * Copies every form field into user as raw text. The birthday stays in day-month-year form.
     * The whole user is then written as JSON under the "User" key of the "Login User" preferences,
     * where it is read back on later loads.
     */
    private void saveDataToUserLocal() {
        user.firstName = getSFET(etFirstName);
        user.lastName = getSFET(etLastName);
        user.email = getSFET(etEmail);
        user.mobile = getSFET(etContact);
        user.birthday = getSFET(etBirthday);
        user.address1 = getSFET(etAddress1);
        user.address2 = getSFET(etAddress2);
        user.city = getSFET(etCity);
        user.country = getSFET(etCountry);
        user.state = getSFET(etState);
        user.postCode = getSFET(etPostcode);

        SharedPreferences preferences = activity.getSharedPreferences("Login User", 0);
        SharedPreferences.Editor editor = preferences.edit();
        String loginUser = Util.getGson().toJson(user, User.class);
        editor.putString("User", loginUser);
        editor.commit();
        Log.e("saveDataToUserLocal", "birthday is " + user.birthday);
    }

    private String getSFET(EditText et) {
        return et.getText().toString();
    }

	/**
	 * Posts the user profile to the update endpoint off the UI thread. It shows the spinner while
	 * running and reports the outcome with a toast.
	 */
	class UpdateUserData extends  AsyncTask<String, Void, CommandResponse> {

		@Override
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected CommandResponse doInBackground(String ... params) {
			CommandResponse cr = null;
			try {
				String link = ResourceManager.updateUser();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("Id", user.id);
				map.put("CompanyId", config.companyId);
				map.put("Email", user.email);
				map.put("Password", user.password);
				map.put("FirstName", user.firstName);
				map.put("LastName", user.lastName);
				map.put("Gender", user.gender);
				// Birthday is left out of the request when it is empty or the text "null", so only
				// a real date is sent.
				if (!TextUtils.isEmpty(user.birthday) && !user.birthday.equalsIgnoreCase("null")) {
					Time bd = new Time();

					SimpleDateFormat dmy = new SimpleDateFormat("dd-MM-yyyy");
					// Parses the stored day-month-year text. Unparseable text throws
					// ParseException, which the outer catch turns into a null response.
					Date birthday = dmy.parse(user.birthday);
					Calendar cal = Calendar.getInstance();
					cal.setTime(birthday);

					bd.set(cal.getTime().getTime());
					// With allDay true, format3339 gives a date-only string, so "5-3-1990" is sent
					// as "1990-03-05".
					String strBirthday = bd.format3339(true);
					Log.e("", "Updating user info with birthday=" + strBirthday);
					map.put("Birthday", bd.format3339(true));
				}
				map.put("Tel", user.telephone);
				map.put("IsActive", user.isActive);

				map.put("Address1", user.address1);
				map.put("Address2", user.address2);
				map.put("City", user.city);
				map.put("Country", user.country);
				map.put("State", user.state);
				map.put("PostCode", user.postCode);
				map.put("Mobile", user.mobile);
				map.put("CompanyName", user.companyName);

				// Any exception in building or posting the request leaves cr null. onPostExecute
				// then treats this as a failed save.
				cr = WebserviceAssessor.postData(link, map);

			} catch (Exception e) {
				Log.e("", "e206:"+e.getMessage());
			}

			return cr;
		}

		@Override
		protected void onPostExecute(CommandResponse res) {
			// A null response shows "Data not saved.". A success flag with JSON Status 1 refreshes
			// the fields and shows "Data Saved!". Any other reply shows no message, but the
			// spinner is still hidden.
			if (res != null) {
				if (res.success) {
					String json = res.message;
					try {
						JSONObject jsonUser = new JSONObject(json);
						int status = jsonUser.getInt("Status");
						if (status == 1) {
							Log.e(TAG, "Update data success");
							// Rebuilds the form from user, which also reformats the birthday and
							// attaches the picker listeners again.
							initializeFields();
							Toast.makeText(getActivity(), "Data Saved!", Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e6) {
					}
				}
			} else {
				Toast.makeText(getActivity(), "Data not saved.", Toast.LENGTH_SHORT).show();
			}

			spinner.setVisibility(View.INVISIBLE);
		}
	}

    /**
     * This must be a public static class so the fragment manager can recreate it. After
     * recreation, initializeFields sets listener again.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		/**
		 * Set only through setDatePickerFragment. It is null on a recreated dialog until
		 * initializeFields attaches it again, and onDateSet does nothing while it is null.
		 */
		DateSetListener listener;

		public void setDatePickerFragment(DateSetListener dateSetListener) {
			listener = dateSetListener;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
            // Dates after the current moment cannot be picked, so a birthday can never be in the
            // future.
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            return dialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Log.e("", "ymd=" + year + "-" + monthOfYear + "-" + dayOfMonth);
            if (listener != null) {
                // DatePicker months run from 0 to 11, so adding 1 gives listeners a calendar month
                // from 1 to 12.
                listener.setDate(year, monthOfYear+1, dayOfMonth);
            }
        }
    }

	/**
	 * Gets the picked date with a 1-based month from DatePickerFragment.
	 */
	public interface DateSetListener {
		public void setDate(int year, int month, int dayOfMonth);
	}

}
