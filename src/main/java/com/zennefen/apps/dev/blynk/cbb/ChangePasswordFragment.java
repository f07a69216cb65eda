/*
 * Shows a password-reset form that posts the entered email and the configured company id to the
 * forgot-password web service. onCreateView picks a compact or standard layout from the saved
 * AppConfig, styles it and wires the buttons. Continue starts a ChangePassword background task and
 * disables itself until that task finishes or is cancelled. A successful reply whose message
 * parses as JSON opens a dialog whose OK button swaps in UserLoginFragment. onStop and onDestroy
 * cancel any running task, so leaving the screen abandons the request.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SearchView;

import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends android.support.v4.app.Fragment 
{
	
	private static String TAG = ChangePasswordFragment.class.getCanonicalName();
	private Activity activity;
	private Button continueButton;
	private Button cancelButton;
	private ProgressBar spinner;
	private View mainView;
	private EditText email;
	/**
	 * Holds the latest task so lifecycle callbacks can cancel it; the disabled Continue button
	 * keeps a second one from starting while it runs.
	 */
	private ChangePassword task;
	private AppConfig config;
	private MenuItem closeMenu;
	private SearchView searchView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		activity = getActivity();
		config = Util.getConfigFromPreference(getActivity());
		
		// Any value other than "Compact" (case-insensitive), including null, falls through to the
		// standard layout.
		if (config.layoutPageStyle != null && config.layoutPageStyle.equalsIgnoreCase("Compact")) {
			mainView = inflater.inflate(R.layout.change_password_fragment_compact, container, false);		
		} else {
			mainView = inflater.inflate(R.layout.change_password_fragment, container, false);
		}
		
		String fontType = Util.getFontType(config.appFont);
		Util.applyFont(activity, mainView.findViewById(R.id.root), fontType);	
		
		if (activity instanceof TabMenuActivity) {
			TabMenuActivity sc = (TabMenuActivity) activity;
			if(closeMenu != null && searchView != null) {
				closeMenu.setVisible(false);
				searchView.setVisibility(View.INVISIBLE);
			}
			Util.hideTabMenu(sc);
		}
		
		email = (EditText) mainView.findViewById(R.id.email);
		
		spinner = (ProgressBar) mainView.findViewById(R.id.progressBar1);
		// getDimension returns pixels as a float, so the cast truncates any fraction.
		spinner.getLayoutParams().height = (int)getActivity().getResources().getDimension(R.dimen.progress_bar_height);
		spinner.getLayoutParams().width = (int)getActivity().getResources().getDimension(R.dimen.progress_bar_width);
		spinner.invalidate();
		// Stays hidden until the task's onPreExecute shows it.
		spinner.setVisibility(View.GONE);
		continueButton = (Button) mainView.findViewById(R.id.continue_button);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The email is sent exactly as typed; no trimming or format check happens here.
				String emailText = email.getText().toString();
				String companyId = config.companyId;
				task = new ChangePassword();
				task.execute(emailText, companyId);
				// Disabled after the click to block duplicate requests; onPostExecute or
				// onCancelled re-enables it.
				continueButton.setEnabled(false);
			}
		});
		
		cancelButton = (Button) mainView.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
		ColorChanger.changeProductPageBackgroundColor((ViewGroup)mainView, config);
		ColorChanger.changePrimaryButtonColor((ViewGroup)mainView, config);
		
		// Only these two host types get the "Change Password" title; any other activity keeps its
		// current title.
		if (activity instanceof SlidingMenuActivity) {
			((SlidingMenuActivity)activity).customizedActionBarTitleAndSlideInMenu("Change Password");
		} else if (activity instanceof TabMenuActivity) {
			((TabMenuActivity)activity).customizedActionBarTitleAndBack("Change Password","Back");
		}

		return mainView;
	}



	private void showAlertDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle("Message");
		ad.setMessage("We have sent you an email to reset the password,\nplease check your email");
		ad.setNeutralButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						Fragment fragment = new UserLoginFragment();
						FragmentManager fragmentManager = getFragmentManager();
						FragmentTransaction transaction = fragmentManager
								.beginTransaction();
						// Adding to the back stack lets Back return from the login screen to this
						// form.
						transaction.setCustomAnimations(R.anim.slide_up_from_bottom, R.anim.slide_down_from_bottom);
						transaction.replace(R.id.frame_container, fragment);
						transaction.addToBackStack(null);

						// Commit the transaction
						transaction.commit();

						dialog.cancel();
					}
				}).show();
	}

	/**
	 * Expects params[0] as the email and params[1] as the company id; doInBackground runs off the
	 * UI thread, the other callbacks on it.
	 */
	private class ChangePassword extends AsyncTask<String, Void, CommandResponse> {
		private String username;
		private String companyId;
		private CommandResponse response;
		
		@Override
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected CommandResponse doInBackground(String... params) {
			try {
				username = params[0];
				companyId = params[1];

				Map<String, Object> loginData = new HashMap<String, Object>();
				loginData.put("Email", username);
				loginData.put("CompanyId",companyId);
				
				// If postData throws IOException, response keeps its initial null, which
				// onPostExecute treats as failure.
				response = WebserviceAssessor.postData(ResourceManager.forgotPassword(), loginData);				

			} catch (IOException e) {
				// the spinner is hidden in onPostExecute on the UI thread
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
			
			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {
			if ((response != null) && response.success) {
				Log.e(TAG, response.message);
				try {
					String json = response.message;
					// The parsed object is discarded; parsing only checks that the message is
					// valid JSON, and a JSONException skips the dialog.
					@SuppressWarnings("unused")
					JSONObject jobj = new JSONObject(json);
					showAlertDialog();
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
			}
			
			// Runs for every outcome, including null or failed responses, so the form is always
			// usable again afterwards.
			spinner.setVisibility(View.INVISIBLE);
			continueButton.setEnabled(true);
		}
		
		@Override
		protected void onCancelled() {
			spinner.setVisibility(View.INVISIBLE);
			continueButton.setEnabled(true);
		}
	}		
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// onStop may already have cancelled the task, so the isCancelled check avoids cancelling
		// it a second time here.
		if(task != null && !task.isCancelled()) {
			task.cancel(true);
		}		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(task != null && !task.isCancelled()) {
			task.cancel(true);
		}		
	}
}
