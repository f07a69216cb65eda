/*
 * Lets a signed-in user change their password. The confirm button runs local checks on the three
 * fields, then starts a background task that posts the stored email and company id with the old
 * and new passwords to the change-password service. When the result comes back, the task shows a
 * dialog. On success it also wipes the saved login and routes the user to sign in. The
 * changePasswordTask field is shared between the click handler and the task: it is set when a
 * request starts and reset after each result, so only one request runs at a time.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.util.HashMap;
import java.util.Map;

public class EditPasswordFragment extends Fragment {
	
	ProgressBar pbar;
	Button btnConfirm;
	EditText etOldPassword;
	EditText etNewPassword;
	EditText etConfirmNewPassword;
	
	CheckBox cbShowPassword;
	
	ChangePasswordProcess changePasswordTask;
	
	/**
	 * Measured in characters of the new password, for example "abc12" (5) is rejected and "abc123"
	 * (6) passes.
	 */
	final int PASSWORD_MIN_LENGTH = 6;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.edit_password_layout, container, false);
		
		initViews(mainView);
		// Only these two host activities get the title and back label; any other host keeps its
		// current action bar.
		if (getActivity() instanceof SlidingMenuActivity)
		{
			((SlidingMenuActivity)this.getActivity()).customizedActionBarTitleAndBack("Change Password", "Back");
		}
		else if (getActivity() instanceof TabMenuActivity)
		{
			((TabMenuActivity)this.getActivity()).customizedActionBarTitleAndBack("Change Password", "Back");
		}
		
		return mainView;
	}
	
	/**
	 * Must run before any validation or task callback, since those all dereference the views found
	 * here.
	 */
	private void initViews(View mainView)
	{
		etOldPassword = (EditText)mainView.findViewById(R.id.et_old_password);
		etNewPassword = (EditText)mainView.findViewById(R.id.et_new_password);
		etConfirmNewPassword = (EditText)mainView.findViewById(R.id.et_confirm_new_password);
		btnConfirm = (Button)mainView.findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(onClickConfirm);
		
		pbar = (ProgressBar)mainView.findViewById(R.id.pbar);
		pbar.setVisibility(View.GONE);
		
		cbShowPassword = (CheckBox)mainView.findViewById(R.id.cb_show_password);
		cbShowPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				togglePasswordView(isChecked);
			}
		});
	}
	
	/**
	 * True swaps all three fields to plain text and false masks them again, so the checkbox
	 * controls every field at once.
	 */
	private void togglePasswordView(boolean value)
	{
		if(value == true)
		{
			etOldPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			etNewPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			etConfirmNewPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}
		else
		{
			etOldPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			etNewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			etConfirmNewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
	}
	
	/**
	 * The null test acts as a single-flight guard: onPostExecute clears the field on every
	 * outcome, so taps only queue a dialog while a request is pending. A fresh task is built per
	 * attempt because an AsyncTask instance can be executed only once.
	 */
	OnClickListener onClickConfirm = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(validateInput())
			{
				if(changePasswordTask == null)
				{
					changePasswordTask = new ChangePasswordProcess();
					changePasswordTask.execute();
				}
				else
				{
					showAlertDialog("Please wait till the previous operation completes");
				}
			}
		}
	};
	
	/**
	 * Attached to a field only when validation flags it. On focus it drops the red border drawable
	 * and paints the field white; the listener stays attached, so later focus gains repaint it
	 * white as well.
	 */
	OnFocusChangeListener onFocusChangeRemoveRed = new OnFocusChangeListener() {
		
		@SuppressWarnings("deprecation")
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus)
			{
				v.setBackground(null);
				v.setBackgroundColor(Color.WHITE);
			}
		}
	};
	
	/**
	 * Checks run in a fixed order and stop at the first failure, so only one problem is flagged
	 * per tap. For example, an empty old password plus a 3-character new one flags just the old
	 * field. Returns true only when every check passes.
	 */
	private boolean validateInput()
	{
		String old = etOldPassword.getText().toString();
		String newPassword = etNewPassword.getText().toString();
		String confirm = etConfirmNewPassword.getText().toString();
		
		if(TextUtils.isEmpty(old))
		{
			etOldPassword.setBackgroundResource(R.drawable.red_border);
			etOldPassword.setOnFocusChangeListener(onFocusChangeRemoveRed);
			
			showAlertDialog("Old password cannot be empty");
		}
		else if(TextUtils.isEmpty(newPassword))
		{
			etNewPassword.setBackgroundResource(R.drawable.red_border);
			etNewPassword.setOnFocusChangeListener(onFocusChangeRemoveRed);
		}
		else if(newPassword.length() < PASSWORD_MIN_LENGTH)
		{
			etNewPassword.setBackgroundResource(R.drawable.red_border);
			etNewPassword.setOnFocusChangeListener(onFocusChangeRemoveRed);
			
			showAlertDialog("New password must be at least 6 characters");
		}
		else if(TextUtils.isEmpty(confirm))
		{
			etConfirmNewPassword.setBackgroundResource(R.drawable.red_border);
			etConfirmNewPassword.setOnFocusChangeListener(onFocusChangeRemoveRed);
			
			showAlertDialog("Confirm new password cannot be empty");
		}
		else if(!newPassword.equals(confirm))
		{
			etNewPassword.setBackgroundResource(R.drawable.red_border);
			etNewPassword.setOnFocusChangeListener(onFocusChangeRemoveRed);
			
			etConfirmNewPassword.setBackgroundResource(R.drawable.red_border);
			etConfirmNewPassword.setOnFocusChangeListener(onFocusChangeRemoveRed);
			
			showAlertDialog("New password does not match confirm new password");
		}
		else
		{
			return true;
		}
		return false;
	}
	
	private void showAlertDialog(String message)
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(this.getActivity());
        ad.setTitle("Register");
        ad.setMessage(message);
        ad.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}
	
	/**
	 * Paired with enableAllInput around the request so the values the task reads cannot be edited
	 * mid-flight; the show-password checkbox is left active.
	 */
	private void disableAllInput()
	{
		btnConfirm.setEnabled(false);
		etOldPassword.setEnabled(false);
		etNewPassword.setEnabled(false);
		etConfirmNewPassword.setEnabled(false);
	}
	
	private void enableAllInput()
	{
		btnConfirm.setEnabled(true);
		etOldPassword.setEnabled(true);
		etNewPassword.setEnabled(true);
		etConfirmNewPassword.setEnabled(true);
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread around doInBackground. The shared
	 * progress bar and input state are toggled only in those two callbacks.
	 */
	class ChangePasswordProcess extends AsyncTask<Void, Void, CommandResponse>
	{
		String oldPassword;
		String newPassword;
		
		@Override
		public void onPreExecute()
		{
			pbar.setVisibility(View.VISIBLE);
			disableAllInput();
		}

		@Override
		protected CommandResponse doInBackground(Void... params) {
			CommandResponse cr;
			// The user or config lookup, building the request and the post all sit in one try. Any
			// exception from them becomes a null response, which the caller reports as a
			// connection problem.
			try {
				User user = Util.getUserFromPreference(EditPasswordFragment.this.getActivity());
				AppConfig config = Util.getConfigFromPreference(EditPasswordFragment.this.getActivity());
				String link = ResourceManager.changePassword(); 
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("Email", user.email);
				map.put("OldPassword", etOldPassword.getText().toString());
				map.put("NewPassword", etNewPassword.getText().toString());
				map.put("CompanyId", config.companyId);
				cr = WebserviceAssessor.postData(link, map);
			} catch (Exception e) {
				Log.e("", "44error=" + e.getMessage());
				cr = null;
			}
			return cr;
		}
		
		@Override
		public void onPostExecute (CommandResponse cr)
		{
			// A null here means doInBackground caught an exception. It is reported as a
			// connectivity problem whatever the real cause.
			if(cr == null)
			{
				showAlertDialog("Please check your internet connection and try again");
			}
			else
			{
				try
				{
					// Only a response message containing "invalid account" counts as a wrong old
					// password. Any other failed response changes nothing; a successful one is the
					// change.
					if(cr.message.contains("invalid account"))
					{
						showAlertDialog("Old password incorrect");
					}
					else if(!cr.success)
					{
						showAlertDialog("Password change failed, please try again");
					}
					else
					{
						showAlertDialog("Password changed. Please sign in again.");
						// Clearing the "Login User" preferences and committing them synchronously
						// signs the user out on the device before navigation starts.
						SharedPreferences preferences = EditPasswordFragment.this.getActivity().getSharedPreferences("Login User", Context.MODE_PRIVATE);
				        SharedPreferences.Editor editor = preferences.edit();
				        editor.clear();
				        editor.commit();
				        
				        // Pops the whole back stack and puts the home tile page in off the stack, as
				        // registration's Continue does, then puts the login fragment over it, so the
				        // user cannot return to this form while signed out.
				        FragmentActivity activity = EditPasswordFragment.this.getActivity();
				        FragmentManager fragmentManager = EditPasswordFragment.this.getFragmentManager();
				        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				        fragmentManager.beginTransaction()
				        .replace(R.id.frame_container, new MobileHomeTileFragment2FillByOrder(), "MOBILE HOME TILE")
				        .commit();
				        fragmentManager.beginTransaction()
				        .replace(R.id.frame_container, new UserLoginFragment(), "FORCE SIGNIN")
				        .addToBackStack(null)
				        .commit();
				        // Only the sliding-menu host refreshes its drawer, presumably so it
				        // reflects the signed-out state; other hosts are left as they are.
				        if (activity instanceof SlidingMenuActivity) {
				            ((SlidingMenuActivity) activity).updateLeftDrawer();
				        }
					}
				}
				catch(Exception e)
				{
					// Errors while reading the response or navigating are only logged. The reset
					// below still runs, so the form becomes usable again.
					Log.e("EditPasswordFragment", "142error=" + e.getMessage());
				}
			}

			// Reset on every path, including failures, so the confirm handler will accept the next
			// attempt and the controls are re-enabled.
			changePasswordTask = null;
			pbar.setVisibility(View.GONE);
			enableAllInput();
		}
	}
}
