/*
 * Links the signed-in user to a membership: the user enters an email and a member ID, and a tap
 * checks them against a list of member codes fetched from a web service. A first background task
 * downloads that list and looks for an entry whose code and email both match, ignoring case. On a
 * match it writes the code into the stored user and starts a second task, which posts the whole
 * stored profile to the update service. If that succeeds, the drawer is refreshed and the screen
 * closes. The two tasks share the progress bar, and the task field stops a second lookup while one
 * is running.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.ActionBar;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinkAccountFragment extends Fragment{

    /**
     * Captured in onCreateView and used for the action bar and validation toasts, so the button
     * must not be tapped before the view exists.
     */
    Activity activity;
    EditText etMemberId;
    EditText etPhoneNumber;
    Button btnActivateAccount;

    View mainView;

    /**
     * Filled by validateInput on each tap; phone holds the text of the email field.
     */
    String id;
    String phone;

    ProgressBar pbar;
    /**
     * Non-null while a lookup runs; the click handler starts a new one only when this is null, so
     * repeated taps during a lookup are ignored.
     */
    DownloadLinkInfo task = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);

        activity = getActivity();
        mainView = inflater.inflate(R.layout.link_account_layout, container, false);

        pbar = (ProgressBar)mainView.findViewById(R.id.pbar);
        // Hidden until a task's onPreExecute shows it.
        pbar.setVisibility(View.GONE);

        etPhoneNumber = (EditText) mainView.findViewById(R.id.et_phone_number);
        // Prefills the email field from the stored user; if no user is stored, the field starts
        // empty.
        if(Util.getUserFromPreference(getActivity())!=null)
        {
            etPhoneNumber.setText(Util.getUserFromPreference(getActivity()).email);
        }
        etMemberId = (EditText)mainView.findViewById(R.id.et_member_id);
        btnActivateAccount = (Button)mainView.findViewById(R.id.btn_activate_account);
        btnActivateAccount.setOnClickListener(onClickActivateAccount);

        if (getActivity() instanceof SlidingMenuActivity)
        {
            ((SlidingMenuActivity)getActivity()).customizedActionBarTitleAndBack("Link Account", "Back");
        }

        handleActionBar();

        return mainView;
    }

    /**
     * Builds the custom action bar from the stored app config. It shows the fragment section,
     * hides the activity section, applies the configured font and title colours, and wires the
     * back area.
     */
    private void handleActionBar() {
        AppConfig config = Util.getConfigFromPreference(getActivity());
        int theme = config.theme;

        Flag.Theme.getTheme(theme);
        ActionBar actionBar = activity.getActionBar();
        View customActionBarView = activity.getLayoutInflater().inflate(
                R.layout.sliding_action_menu, null);
        String typeface = Util.getFontType(config.appFont);
        Util.applyFont(activity,customActionBarView,typeface);

        RelativeLayout fragmentAction = (RelativeLayout) customActionBarView
                .findViewById(R.id.fragment_action);
        RelativeLayout activityAction = (RelativeLayout) customActionBarView
                .findViewById(R.id.activity_action);
        // Only one of the two sections of the shared action bar layout is shown at a time; here
        // the fragment one with back and title.
        fragmentAction.setVisibility(View.VISIBLE);
        activityAction.setVisibility(View.GONE);

        LinearLayout backLayout = (LinearLayout) customActionBarView.findViewById(R.id.back_layout);
        backLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Back goes through the activity's own back handling, the same path the hardware
                // key takes.
                getActivity().onBackPressed();
            }
        });

        ImageView backIcon = (ImageView) customActionBarView.findViewById(R.id.back_icon);
        TextView tvTitle = (TextView) customActionBarView
                .findViewById(R.id.title);
        tvTitle.setText("Link Membership");
        TextView tvBack = (TextView) customActionBarView
                .findViewById(R.id.back_text);
        tvBack.setText("Back");
        TextView tvRight = (TextView) customActionBarView
                .findViewById(R.id.custom_text_right);
        ColorChanger.changeWindowsTitleBackgroundColor((ViewGroup)customActionBarView,config);
        ColorChanger.changeWindowsTitleForegroundColor((ViewGroup)customActionBarView, config);
        actionBar.setCustomView(customActionBarView);
        actionBar.show();
    }

    View.OnClickListener onClickActivateAccount = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Validation runs before the null check, so an invalid form shows its toast even while
            // a lookup is pending.
            if(validateInput()){
                if(task==null){
                    task = new  DownloadLinkInfo();
                    task.execute();
                }
            }
        }
    };

    /**
     * Returns true only when both fields are non-empty and the email contains "@". For example,
     * "a@b" with "M1" passes; "ab" with "M1" shows "Invalid Email Address"; an empty field shows
     * the fill-in message. No other email format is checked.
     */
    private boolean validateInput(){
        boolean output = false;

        id = etMemberId.getText().toString();
        phone = etPhoneNumber.getText().toString();

        if(TextUtils.isEmpty(id)||TextUtils.isEmpty(phone)){
            Toast.makeText(activity,"Please Fill In Email Address and Membership ID",Toast.LENGTH_SHORT).show();
        }
        else
        {
            if(phone.contains("@")){
                output = true;
            }else{
                Toast.makeText(activity,"Invalid Email Address",Toast.LENGTH_SHORT).show();
            }
        }

        return output;
    }

    class DownloadLinkInfo extends AsyncTask<Void, Void, CommandResponse> {

        @Override
        public void onPreExecute() {
            Toast.makeText(getActivity(), "Verifying...", Toast.LENGTH_SHORT).show();
            pbar.setVisibility(View.VISIBLE);
        }

        /**
         * Any exception is logged and swallowed, leaving cr null, which onPostExecute reports as a
         * failed link.
         */
        protected CommandResponse doInBackground(Void... parms) {
            CommandResponse cr = null;
            try {
                String url = ResourceManager.getMemberCodes();
                cr = WebserviceAssessor.getData(url, null);
            } catch (Exception e) {
                Log.e("","e123="+e.getMessage());
            }
            return cr;
        }

        public void onPostExecute(CommandResponse cr) {
            // The user has left this page while the list loaded
            if (getActivity() == null) {
                // Clearing the field lets a recreated view start a new lookup; nothing touches the
                // view here.
                task = null;
                return;
            }

            if(cr!=null)
            {
                // When success is false, no message is shown; only the reset and the hiding of the
                // bar below run.
                if(cr.success)
                {
                    try {
                        // The message must be a JSON array of objects with "code" and "email"; a
                        // missing key throws and lands in the catch below.
                        JSONArray arr = new JSONArray(cr.message);

                        boolean isThereMatch = false;

                        for(int i=0;i<arr.length();i++)
                        {
                            JSONObject obj = arr.getJSONObject(i);

                            String code = obj.getString("code");
                            String email = obj.getString("email");

                            // Reads the fields as they are now, not the values saved at the tap,
                            // so edits made during the lookup affect matching.
                            String inputEmail = etPhoneNumber.getText().toString();
                            String inputMemberId = etMemberId.getText().toString();

                            if(code.equalsIgnoreCase(inputMemberId) && email.equalsIgnoreCase(inputEmail))
                            {
                                isThereMatch = true;

                                User user = Util.getUserFromPreference(getActivity());
                                // The stored code keeps the server's casing, not the user's input.
                                user.memberId = code;
                                // The save must finish before UpdateUserData starts, because that
                                // task reads the user back from preferences.
                                Util.saveUserToPreference(getActivity(),user);

                                // Stops at the first matching entry.
                                break;
                            }
                        }

                        if(!isThereMatch)
                        {
                            Toast.makeText(getActivity(),"No matching email and member id found.", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            //send the updated user to the server
                            Toast.makeText(getActivity(),"Link account successful! Saving info....", Toast.LENGTH_SHORT).show();
                            UpdateUserData updateTask = new UpdateUserData();
                            updateTask.execute();
                        }
                    } catch (Exception e) {
                        Log.e("","e144="+e.getMessage());
                        Toast.makeText(getActivity(), "Link account process failed please try again later", Toast.LENGTH_SHORT).show();
                    }

                }
            }else{
                Toast.makeText(getActivity(), "Link account process failed please try again later", Toast.LENGTH_SHORT).show();
            }

            // Reached on every path except the detached one, including JSON errors, so the button
            // works again.
            task = null;

            pbar.setVisibility(View.GONE);
        }
    }


    class  UpdateUserData extends AsyncTask<Void, Void, CommandResponse>
    {
        @Override
        protected void onPreExecute() {
            pbar.setVisibility(View.VISIBLE);
        }

        @Override
        protected CommandResponse doInBackground(Void... voids) {
            CommandResponse cr = null;
            try {
                // Every field posted comes from the stored user and config, not from this screen's
                // inputs, apart from the member ID saved just before.
                User user = Util.getUserFromPreference(getActivity());
                AppConfig config = Util.getConfigFromPreference(getActivity());
                String url = ResourceManager.updateUser();

                // Keys are the server's field names; fields that are null are still put.
                Map<String, Object> postData = new HashMap<String, Object>();
                postData.put("Id", user.id);
                postData.put("CompanyId", config.companyId);
                postData.put("Email", user.email);
                postData.put("Password", user.password);
                postData.put("FirstName", user.firstName);
                postData.put("LastName", user.lastName);
                postData.put("Gender", user.gender);
                // Birthday is left out when it is empty or the literal text "null".
                if(!(TextUtils.isEmpty(user.birthday)||user.birthday.equalsIgnoreCase("null")))
                {
                    String birthday = user.birthday;

                    Time bd = new Time();


                    // Stored as the server gives it ("yyyy-MM-ddT...") or as edit profile saves it
                    SimpleDateFormat  dmy = new SimpleDateFormat (birthday.contains("T") ? "yyyy-MM-dd" : "dd-MM-yyyy");
                    // SimpleDateFormat.parse reads from the start and ignores trailing text, so
                    // "1990-05-17T00:00:00" parses as 17 May 1990, as does "17-05-1990" in the
                    // other pattern. A parse failure aborts the whole post, so the result is null.
                    Date birthday1 = dmy.parse(user.birthday);


                    Calendar cal = Calendar.getInstance();
                    cal.setTime(birthday1);
                    // Loads the instant into a Time in the default zone, which matches the zone
                    // the date was parsed in.
                    bd.set(cal.getTime().getTime());

                    // With allDay true the output is date-only, for example "1990-05-17".
                    String strBirthday = bd.format3339(true);

                    Log.e("","Updating user info with birthday="+strBirthday);

                    postData.put("Birthday", bd.format3339(true));
                }
                postData.put("Tel", user.telephone);
                postData.put("IsActive", user.isActive);
                postData.put("Address1", user.address1);
                postData.put("Address2", user.address2);
                postData.put("City", user.city);
                postData.put("Country", user.country);
                postData.put("State", user.state);
                postData.put("PostCode", user.postCode);
                postData.put("Mobile", user.mobile);
                postData.put("CompanyName", user.companyName);
                postData.put("MembershipID", user.memberId);

                // Any exception above leaves cr null, which onPostExecute reports as failure.
                cr = WebserviceAssessor.postData(url, postData);
            } catch (Exception e) {
                Log.e("linkaccountfragment","e206:"+e.getMessage());
            }
            return cr;
        }

        @Override
        protected void onPostExecute(CommandResponse res) {
            // The user has left this page while the update ran
            if (getActivity() == null) {
                // Returns before touching the toast or the progress bar, since neither has a
                // context once the fragment is detached.
                return;
            }
            // Set only on a reply with Status 1; every other outcome, including a parse error,
            // counts as failure.
            boolean saved = false;
            if(res!=null){
                if(res.success)
                {
                    String json = res.message;
                    try {
                        JSONObject obj = new JSONObject(json);
                        // A missing Status key throws and is caught, so the link is not saved.
                        if(obj.getInt("Status")==1)
                        {
                            saved = true;
                            Log.e("LinkAccountFragment","Update data success");
                            Toast.makeText(getActivity(),"Data Saved!", Toast.LENGTH_SHORT).show();
                            // The drawer is refreshed before leaving so it shows the new
                            // membership.
                            if (getActivity() instanceof SlidingMenuActivity) {
                                ((SlidingMenuActivity) getActivity()).updateLeftDrawer();
                            }
                            // Closes this screen only after a confirmed save; on failure the user
                            // stays to retry.
                            getActivity().onBackPressed();
                        }
                    } catch (Exception e) {
                        Log.e("link account","e260="+e.getMessage());
                    }
                }

            }
            // The link was announced before this update, so a failed update is said too
            if (!saved) {
                Toast.makeText(getActivity(), "Link account process failed please try again later", Toast.LENGTH_SHORT).show();
            }

            pbar.setVisibility(View.GONE);
        }
    }
}
