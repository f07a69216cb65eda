/*
 * Runs a sign-up screen that collects account details, a birthday, a gender and between three and
 * six interest categories, then registers the user with a web service and signs them in with the
 * same credentials. onCreateView inflates the layout, looks up every widget and attaches the
 * listeners, so every other method here depends on it having run first. The checkbox listener
 * keeps the per-category flags and checkCount up to date, and the gender buttons set genderOption.
 * The sign-up button reads these through checkRequiredValue before it starts SignUpToApp. On
 * success that task starts SignInToApp, which copies the category flags onto the returned user,
 * saves that user in SharedPreferences and shows a dialog that resets navigation to the home tile
 * screen.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.util.BlynkProgressDialog;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.GetFromJSON;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends Fragment {
    /**
     * Log tag shared by this fragment and both of its background tasks, which log through it from
     * the UI thread and from the worker thread.
     */
    private static String TAG = RegisterFragment.class.getName();

    /**
     * Cached in onCreateView and used afterwards by the tasks, the dialogs and the keyboard
     * helper, including after the fragment's view is gone.
     */
    private FragmentActivity activity;
    private View mainView;
    private AppConfig config;
    private Button signUp;
    private Button cancel;
    private EditText email;
    private EditText password;
    private EditText confirmPassword;
    private EditText firstname;
    private EditText lastname;

    RadioButton rbMale;
    RadioButton rbFemale;
    /**
     * Stays empty until a gender radio button is clicked, and checkRequiredValue rejects the form
     * while it is empty.
     */
    private String genderOption = "";

    EditText etBirthday;
    EditText etPhone;
    View optionsLayout;
    /**
     * Category choices, written by onClickCheckbox and copied onto the signed-in User by
     * SignInToApp.onPostExecute.
     */
    private boolean bHealth;
    private boolean bFood;
    private boolean bEntertainment;
    private boolean bFashion;
    private boolean bParent;
    private boolean bLifeHack;
    private boolean bTech;
    private boolean bArt;
    private boolean bGadget;
    private boolean bTravel;
    private boolean bLocalBuzz;
    private boolean bNews;
    private CheckBox cbHealth;
    private CheckBox cbTech;
    private CheckBox cbParent;
    private CheckBox cbFashion;
    private CheckBox cbFood;
    private CheckBox cbLifeHack;
    private CheckBox cbEntertainment;
    private CheckBox cbArt;
    private CheckBox cbGadget;
    private CheckBox cbTravel;
    /**
     * Running count of ticked category boxes: plus one on each check and minus one on each
     * uncheck. checkRequiredValue accepts the form only when it is between 3 and 6.
     */
    private int checkCount = 0;

    public RegisterFragment() {
    }

    /**
     * Finds the ten category checkboxes in the inflated view and gives all of them the same
     * listener, which tells them apart by view id. mainView must already be inflated when this is
     * called.
     */
    private void getAllCheckboxes() {
        cbHealth = (CheckBox) mainView.findViewById(R.id.cb_health);
        cbTech = (CheckBox) mainView.findViewById(R.id.cb_technology);
        cbParent = (CheckBox) mainView.findViewById(R.id.cb_parenting);
        cbFashion = (CheckBox) mainView.findViewById(R.id.cb_fashion_style);
        cbFood = (CheckBox) mainView.findViewById(R.id.cb_food_drink);
        cbLifeHack = (CheckBox) mainView.findViewById(R.id.cb_life_hacks);
        cbEntertainment = (CheckBox) mainView.findViewById(R.id.cb_entertainment);
        cbArt = (CheckBox) mainView.findViewById(R.id.cb_art_fashion);
        cbGadget = (CheckBox) mainView.findViewById(R.id.cb_gadgets);
        cbTravel = (CheckBox) mainView.findViewById(R.id.cb_travel);
        cbHealth.setOnClickListener(onClickCheckbox);
        cbTech.setOnClickListener(onClickCheckbox);
        cbParent.setOnClickListener(onClickCheckbox);
        cbFashion.setOnClickListener(onClickCheckbox);
        cbFood.setOnClickListener(onClickCheckbox);
        cbLifeHack.setOnClickListener(onClickCheckbox);
        cbEntertainment.setOnClickListener(onClickCheckbox);
        cbArt.setOnClickListener(onClickCheckbox);
        cbGadget.setOnClickListener(onClickCheckbox);
        cbTravel.setOnClickListener(onClickCheckbox);
    }

    /**
     * Shared click handler for the category boxes. It mirrors the box's new checked state into the
     * matching flag and adjusts checkCount.
     */
    private View.OnClickListener onClickCheckbox = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click has already toggled the box, so isChecked gives the state after the click.
            // That is why one click adds or removes exactly one from the count.
            boolean checked = ((CheckBox) v).isChecked();
            switch (v.getId()) {
                case R.id.cb_health:
                    bHealth = checked;
                    break;
                case R.id.cb_food_drink:
                    bFood = checked;
                    break;
                case R.id.cb_fashion_style:
                    bFashion = checked;
                    break;
                case R.id.cb_entertainment:
                    bEntertainment = checked;
                    break;
                case R.id.cb_life_hacks:
                    bLifeHack = checked;
                    break;
                case R.id.cb_technology:
                    bTech = checked;
                    break;
                case R.id.cb_parenting:
                    bParent = checked;
                    break;
                case R.id.cb_art_fashion:
                    bArt = checked;
                    break;
                case R.id.cb_gadgets:
                    bGadget = checked;
                    break;
                case R.id.cb_travel:
                    bTravel = checked;
                    break;
            }
            if(checked)
                checkCount++;
            else
                checkCount--;

            // Clears the red border that checkRequiredValue puts on the options area when the
            // count is out of range, so any change to the selection removes the warning.
            optionsLayout.setBackground(null);
        }
    };

    /**
     * Inflates the compact register layout, wires every input and button, applies the configured
     * theme and font, and sets the action bar title when the host is a SlidingMenuActivity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = getActivity();
        // The stored app config supplies the button theme, the font and the colours applied
        // further down.
        config = Util.getConfigFromPreference(activity);
        mainView = inflater.inflate(R.layout.register_fragment_compact, container, false);

        getAllCheckboxes();
        optionsLayout = mainView.findViewById(R.id.option_layout);
        email = (EditText) mainView.findViewById(R.id.email_value);
        password = (EditText) mainView.findViewById(R.id.password_value);
        confirmPassword = (EditText) mainView.findViewById(R.id.password_confirm);
        firstname = (EditText) mainView.findViewById(R.id.firstname_value);
        lastname = (EditText) mainView.findViewById(R.id.lastname_value);

        etBirthday = (EditText) mainView.findViewById(R.id.et_birthday);
        // The birthday field is filled only through a date picker. Returning true consumes every
        // touch, so the field never handles touches itself, and only the finger-lift event opens
        // the picker.
        etBirthday.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    DatePickerFragment datePicker = new DatePickerFragment();
                    datePicker.setDateSetListener(new DateSetListener() {
                        @Override
                        public void setDate(int year, int month, int day) {
                            // Stored as day-month-year with the 1-based month that
                            // DatePickerFragment passes on. For example, picking 5 March 2000
                            // arrives as month 2 plus 1 and is shown as 5-3-2000.
                            etBirthday.setText(day + "-" + month + "-" + year);
                        }
                    });
                    // The "datePicker" tag is the one the restore lookup below searches for, so
                    // the two strings must stay the same.
                    datePicker.show(getActivity().getSupportFragmentManager(), "datePicker");
                }
                return true;
            }
        });

        // A picker restored by the framework after recreation comes back without its listener,
        // so it is attached again here.
        Fragment restoredPicker = activity.getSupportFragmentManager().findFragmentByTag("datePicker");
        if (restoredPicker instanceof DatePickerFragment) {
            ((DatePickerFragment) restoredPicker).setDateSetListener(new DateSetListener() {
                @Override
                public void setDate(int year, int month, int day) {
                    etBirthday.setText(day + "-" + month + "-" + year);
                }
            });
        }

        etPhone = (EditText) mainView.findViewById(R.id.et_phone_number);

        rbMale = (RadioButton) mainView.findViewById(R.id.rb_male);
        // The radio buttons only record a string when clicked. Restoring their checked state does
        // not set genderOption, because that happens without a click.
        rbMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genderOption = "Male";
            }
        });
        rbFemale = (RadioButton) mainView.findViewById(R.id.rb_female);
        rbFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genderOption = "Female";
            }
        });
        // Tints the button container, then applies the configured font to the whole register
        // frame.
        Util.changeButtonColor(activity, mainView.findViewById(R.id.button_container), config.buttonTheme);
        String fontType = Util.getFontType(config.appFont);
        Util.applyFont(activity, mainView.findViewById(R.id.register_main_frame), fontType);

        // Sign-up flow: hide the keyboard, read all text fields, validate them, and start the
        // registration task only when the check passes.
        signUp = (Button) mainView.findViewById(R.id.signup_button);
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity instanceof SlidingMenuActivity) {
                    ((SlidingMenuActivity) activity).hideKeyboard();
                }

                String emailParams = email.getText().toString();
                String passwordParams = password.getText().toString();
                String confirmPasswordParams = confirmPassword.getText().toString();
                String firstName = firstname.getText().toString();
                String lastName = lastname.getText().toString();
                String strBirthday = etBirthday.getText().toString();
                String strPhone = etPhone.getText().toString();

                // Confirm-password is passed before password here, matching the parameter order of
                // checkRequiredValue.
                boolean valid = checkRequiredValue(emailParams, confirmPasswordParams, passwordParams,
                        firstName, lastName,
                        strBirthday, strPhone, genderOption);
                if (valid) {
                    // Argument order must match the indexes read in SignUpToApp.doInBackground:
                    // email, password, first name, last name, gender, birthday, phone.
                    new SignUpToApp().execute(emailParams, passwordParams, firstName,
                            lastName, genderOption,
                            strBirthday, strPhone);
                }
            }
        });

        cancel = (Button) mainView.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity instanceof SlidingMenuActivity) {
                    ((SlidingMenuActivity) activity).hideKeyboard();
                }
                // Returns to whichever screen put this fragment on the back stack.
                RegisterFragment.this.getFragmentManager().popBackStack();
            }
        });


        if (activity instanceof SlidingMenuActivity) {
            ((SlidingMenuActivity) activity).customizedActionBarTitleAndBack("Register", "Back");
        }

        ColorChanger.changeProductPageBackgroundColor((ViewGroup) mainView, config);
        ColorChanger.changePrimaryButtonColor((ViewGroup) mainView, config);
        // Runs after the ColorChanger calls, so both radio buttons end up with no background
        // whatever the earlier styling applied.
        rbMale.setBackground(null);
        rbFemale.setBackground(null);
        return mainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (activity instanceof SlidingMenuActivity) {
            ((SlidingMenuActivity) activity).hideKeyboard();
        }
    }

    /**
     * Posts the registration request off the main thread and reads the JSON reply on it. A
     * successful registration goes straight on to sign-in.
     */
    private class SignUpToApp extends AsyncTask<String, Void, CommandResponse> {
        private CommandResponse response;
        /**
         * Filled in doInBackground and read again in onPostExecute to start SignInToApp with the
         * same email, password and company.
         */
        private String companyId;
        private String emailParams;
        private String passwordParams;
        private String firstnameParams;
        private String lastnameParams;
        private String genderParams;
        private BlynkProgressDialog progressDialog;
        String birthday;
        String phone;

        @Override
        protected void onPreExecute() {
            try {
                progressDialog = BlynkProgressDialog.show(activity, "title", "message");
            } catch (Exception e) {
                Log.e("", "Err in pre execute REgister frag " + e.getMessage());
            }
        }

        @Override
        protected CommandResponse doInBackground(String... params) {
            try {
                // The company id comes from stored preferences and is not passed in by the caller.
                companyId = Util.getConfigFromPreference(activity).companyId;
                emailParams = params[0];
                passwordParams = params[1];
                firstnameParams = params[2];
                lastnameParams = params[3];
                genderParams = params[4];
                birthday = params[5];
                phone = params[6];
                Map<String, Object> loginData = new HashMap<String, Object>();
                loginData.put("CompanyId", companyId);
                loginData.put("Email", emailParams);
                loginData.put("Password", passwordParams);
                loginData.put("FirstName", firstnameParams);
                loginData.put("LastName", lastnameParams);
                loginData.put("Birthday", birthday);
                loginData.put("Gender", genderParams);
                // The single phone field is sent as both the mobile and the telephone value.
                loginData.put("Mobile", phone);
                loginData.put("Tel", phone);

                response = WebserviceAssessor.postData(ResourceManager.registerUser(), loginData);
            } catch (IOException e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            return response;
        }

        @Override
        protected void onPostExecute(CommandResponse response) {
            if (response != null) {
                if (response.success) {
                    Log.e(TAG, "register=" + response.message);
                    try {
                        String json = response.message;
                        JSONObject jObject = new JSONObject(json);
                        int errorCode = jObject.getInt("ErrorCode");
                        int status = jObject.getInt("Status");
                        String message = jObject.getString("Message");

                        // Only ErrorCode 0 together with Status 1 counts as registered. Any other
                        // combination falls through to the message checks.
                        if (errorCode == 0 && status == 1) {
                            // Sign-in runs as a separate task with its own progress dialog. This
                            // task's dialog is dismissed at the end of this method.
                            new SignInToApp().execute(emailParams, passwordParams, companyId);
                        } else if(message.equalsIgnoreCase("EXIST")) {
                            showAlertDialog("E-mail already exist, please try again");
                            email.setText("");
                            email.setBackgroundResource(R.drawable.red_border);
                            email.setOnFocusChangeListener(onFocusChangeRemoveRed);
                        } else {
                            showAlertDialog("Register failed, please try again");
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            } else {
                Toast.makeText(getActivity(), "Please check your internet connection.", Toast.LENGTH_SHORT).show();
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Shared by every highlighted field. Gaining focus removes the whole background, not only the
     * red border.
     */
    View.OnFocusChangeListener onFocusChangeRemoveRed = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus)
                v.setBackground(null);
        }
    };

    /**
     * Minimum password length used by both password length checks and by their alert text.
     */
    final int PASSWORD_MIN_LENGTH = 6;
    /**
     * Returns true only when all fields are filled, the password is long enough, 3 to 6 categories
     * are ticked and both passwords match. On failure it marks the offending field in red and
     * shows a message.
     */
    private boolean checkRequiredValue(String emailParams,
                                       String confirmPasswordParams, String passwordParams,
                                       String firstName, String lastName,
                                       String strBirthday, String strPhone,
                                       String gender) {
        boolean passwordMinLength = false;
        // The non-short-circuit | evaluates every check, but the else-if chain below marks only
        // the first failing field, in form order.
        if (emailParams.isEmpty() | passwordParams.isEmpty() |
                passwordParams.length() < PASSWORD_MIN_LENGTH | confirmPasswordParams.isEmpty() |
                firstName.isEmpty() | lastName.isEmpty() |
                strBirthday.isEmpty() | strPhone.isEmpty() | gender.isEmpty()) {
            // A field earlier in the order takes precedence. For example, with an empty email and
            // a 3-character password, only the email is marked and the generic "Required field"
            // alert appears.
            if(emailParams.isEmpty()) {
                email.setBackgroundResource(R.drawable.red_border);
                email.setOnFocusChangeListener(onFocusChangeRemoveRed);
            } else if(passwordParams.isEmpty()) {
                password.setBackgroundResource(R.drawable.red_border);
                password.setOnFocusChangeListener(onFocusChangeRemoveRed);
            } else if(passwordParams.length() < PASSWORD_MIN_LENGTH) {
                passwordMinLength = true;
                password.setBackgroundResource(R.drawable.red_border);
                password.setOnFocusChangeListener(onFocusChangeRemoveRed);
            } else if(confirmPasswordParams.isEmpty()) {
                confirmPassword.setBackgroundResource(R.drawable.red_border);
                confirmPassword.setOnFocusChangeListener(onFocusChangeRemoveRed);
            } else if(firstName.isEmpty()) {
                firstname.setBackgroundResource(R.drawable.red_border);
                firstname.setOnFocusChangeListener(onFocusChangeRemoveRed);
            } else if(lastName.isEmpty()) {
                lastname.setBackgroundResource(R.drawable.red_border);
                lastname.setOnFocusChangeListener(onFocusChangeRemoveRed);
            } else if(strBirthday.isEmpty()) {
                etBirthday.setBackgroundResource(R.drawable.red_border);
                etBirthday.setOnFocusChangeListener(onFocusChangeRemoveRed);
            } else if(strPhone.isEmpty()) {
                etPhone.setBackgroundResource(R.drawable.red_border);
                etPhone.setOnFocusChangeListener(onFocusChangeRemoveRed);
            } else if(gender.isEmpty()) {
                View genderLayout = mainView.findViewById(R.id.gender_layout);
                genderLayout.setBackgroundResource(R.drawable.red_border);
                // The gender group has no text to edit. Its red border is set here, and the focus
                // listener is attached so it can be cleared.
                genderLayout.setOnFocusChangeListener(onFocusChangeRemoveRed);
            }

            if(passwordMinLength) {
                showAlertDialog("Password must be at least " + PASSWORD_MIN_LENGTH + " characters");
            } else {
                showAlertDialog("Required field cannot be empty");
                }
            return false;
        } else if (checkCount < 3) {
            optionsLayout.setBackgroundResource(R.drawable.red_border);
            Toast.makeText(getActivity(), "Please select at least 3 categories", Toast.LENGTH_SHORT).show();
            return false;
        } else if(checkCount > 6) {
            optionsLayout.setBackgroundResource(R.drawable.red_border);
            Toast.makeText(getActivity(), "Please select at most 6 categories", Toast.LENGTH_SHORT).show();
            return false;
        } else if (!passwordParams.equals(confirmPasswordParams)) {
            password.setBackgroundResource(R.drawable.red_border);
            confirmPassword.setBackgroundResource(R.drawable.red_border);
            password.setOnFocusChangeListener(onFocusChangeRemoveRed);
            confirmPassword.setOnFocusChangeListener(onFocusChangeRemoveRed);
            showAlertDialog("Password does not match");
            return false;
        } else if (password.length() < PASSWORD_MIN_LENGTH) {
            password.setBackgroundResource(R.drawable.red_border);
            confirmPassword.setBackgroundResource(R.drawable.red_border);
            password.setOnFocusChangeListener(onFocusChangeRemoveRed);
            confirmPassword.setOnFocusChangeListener(onFocusChangeRemoveRed);
            showAlertDialog("Password must be at least " + PASSWORD_MIN_LENGTH + " characters");
            return false;
        }

        return true;
    }

    /**
     * Shows a modal "Register" alert with one close button that simply cancels it.
     */
    private void showAlertDialog(String message) {
        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        ad.setTitle("Register");
        ad.setMessage(message);
        ad.setNeutralButton(R.string.close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Logs in with the credentials just registered. On success it saves the user locally and shows
     * the welcome dialog.
     */
    private class SignInToApp extends AsyncTask<String, Void, CommandResponse> {
        private CommandResponse response;
        private String username;
        private String password;
        private String companyId;
        private BlynkProgressDialog progressDialog;

        /**
         * Unlike SignUpToApp, this does not catch exceptions from showing the progress dialog.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = BlynkProgressDialog.show(activity,"title", "message");
        }

        @Override
        protected CommandResponse doInBackground(String... params) {
            try {
                username = params[0];
                password = params[1];
                companyId = params[2];
                Map<String, Object> loginData = new HashMap<String, Object>();
                loginData.put("Email", username);
                loginData.put("Password", password);
                loginData.put("CompanyId", companyId);

                response = WebserviceAssessor.postData(ResourceManager.getSecurityLogin(), loginData);
            } catch (IOException e) {
                // doInBackground runs off the main thread, so the toast is posted to the UI
                // thread. It is skipped when the fragment is no longer attached.
                Log.e(TAG, String.valueOf(e.getMessage()));
                final FragmentActivity act = getActivity();
                if (act != null) {
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast t = Toast.makeText(act, act.getText(R.string.internet_error), Toast.LENGTH_SHORT);
                            t.setGravity(Gravity.CENTER, 0, 0);
                            t.show();
                        }
                    });
                }
            }

            // Null after an IOException, and onPostExecute then only dismisses the dialog.
            return response;
        }

        @Override
        protected void onPostExecute(CommandResponse response) {
            if (response != null) {
                if (response.success) {
                    Log.e(TAG, "Msg=" + response.message);

                    try {
                        String json = response.message;
                        JSONObject jObject = new JSONObject(json);
                        // Here Status is read and compared as text "1", while the register reply
                        // reads it as an int.
                        if (jObject.getString("Status").equalsIgnoreCase("1")) {
                            JSONObject userObject = jObject.getJSONObject("Data").getJSONObject("User");
                            User user = GetFromJSON.getUser(userObject);
                            // The server's user object holds no category choices, so the flags
                            // collected on this screen are copied onto it before it is saved.
                            user.bHealth = bHealth;
                            user.bFood = bFood;
                            user.bEntertainment = bEntertainment;
                            user.bFashion = bFashion;
                            user.bLifeHack = bLifeHack;
                            user.bTech = bTech;
                            user.bParent = bParent;
                            user.bArt = bArt;
                            user.bGadget = bGadget;
                            user.bTravel = bTravel;

                            // Stored as Gson JSON under key "User" in the "Login User"
                            // preferences. commit writes synchronously, so the drawer update and
                            // the dialog below can read it.
                            SharedPreferences preferences = activity.getSharedPreferences("Login User", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            String loginUser = Util.getGson().toJson(user, User.class);
                            editor.putString("User", loginUser);
                            editor.commit();

                            if(activity instanceof SlidingMenuActivity) {
                                ((SlidingMenuActivity) activity).updateLeftDrawer();
                            }
                            showSignInAlertDialog();
                        } else {
                            Log.e("", "Error log in, pass word problem");

                            Toast t = Toast.makeText(getActivity(), getText(R.string.username_password_error), Toast.LENGTH_SHORT);
                            t.setGravity(Gravity.CENTER, 0, 0);
                            t.show();
                            progressDialog.dismiss();
                            // Returns early because the dialog has already been dismissed on this
                            // path.
                            return;
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }

            // Reached after a successful save, after a JSON error, and when the response is null
            // or unsuccessful.
            progressDialog.dismiss();
        }
    }

    /**
     * Thanks the user. Continue clears the entire back stack and shows the home tile screen in the
     * main container.
     */
    private void showSignInAlertDialog() {
        Util.getUserFromPreference(getActivity());
        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        ad.setTitle("Register");
        ad.setMessage("Thank you for signing up");
        ad.setPositiveButton(R.string.continue_general,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry,
                        // so Back cannot return to the register screen.
                        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        Fragment fragment;
                        fragment = new MobileHomeTileFragment2FillByOrder();
                        transaction.replace(R.id.frame_container, fragment, "MOBILE HOME TILE");
                        transaction.commit();
                    }
                });
        ad.show();
    }

    /**
     * Callback through which DatePickerFragment hands the chosen date back to the fragment, with a
     * 1-based month.
     */
    public interface DateSetListener {
        public void setDate(int year, int month, int day);
    }

    /**
     * Date picker dialog for the birthday. Its listener is a plain field and is not restored with
     * the fragment, which is why onCreateView attaches it again.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        DateSetListener listener;

        public void setDateSetListener(DateSetListener listener) {
            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar calendar = Calendar.getInstance();
            int yy = calendar.get(Calendar.YEAR);
            int mm = calendar.get(Calendar.MONTH);
            int dd = calendar.get(Calendar.DAY_OF_MONTH);

            // Calendar.MONTH is 0-based, which is the month numbering DatePickerDialog expects.
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, yy, mm, dd);
            // Capping at the current time keeps future dates from being chosen.
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            return datePickerDialog;
        }

        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Pass the chosen date on with a 1-based month
            Log.e("", "ymd=" + year + "-" + monthOfYear + "-" + dayOfMonth);
            // A picker whose listener was never set ignores the chosen date.
            if (listener != null) {
                listener.setDate(year, monthOfYear + 1, dayOfMonth);
            }
        }
    }
}
