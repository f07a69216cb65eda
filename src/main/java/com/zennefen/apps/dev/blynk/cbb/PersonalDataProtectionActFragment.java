/*
 * Displays the company's personal data protection text inside a screen styled from the stored app
 * config. Creating the view sets the host activity's action bar title, applies the configured font
 * and background, and centres a progress spinner from the screen size. It then starts a
 * DownloadPDPA task that fetches the company's description list and renders the entry typed PDPA
 * as HTML. The task field is shared with the lifecycle callbacks, which cancel and restart the
 * download so the spinner is hidden either way.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the PDPA text fetched for the configured company; the download starts on every view
 * creation, is cancelled on stop or destroy and starts again on start after a stop cut it short.
 */
public class PersonalDataProtectionActFragment extends Fragment {

    /**
     * The download currently tied to this fragment; it is replaced on every onCreateView and by
     * onStart after a cancellation.
     */
    private DownloadPDPA task;

    private static String TAG = PersonalDataProtectionActFragment.class
            .getCanonicalName();
    private View mainView;
    private TextView pdpaText;

    private AppConfig config;

    private ProgressBar spinner;

    /**
     * Screen size in pixels, read once per view creation and used only to place the spinner.
     */
    private int dispWidth;
    private int dispHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.pdpa_layout, container, false);

        // Only these two host types get a title; any other host keeps its existing action bar.
        if (getActivity() instanceof SlidingMenuActivity) {
            ((SlidingMenuActivity) getActivity())
                    .customizedActionBarTitleAndSlideInMenu("PDPA");
        } else if (getActivity() instanceof TabMenuActivity) {
            ((TabMenuActivity) getActivity()).customizedActionBarTitleAndBack(
                    "PDPA", "Back");
        }

        // Loaded before the font and the task because both config.appFont and, later in the
        // background thread, config.companyId are read from it.
        config = Util.getConfigFromPreference(getActivity());

        pdpaText = (TextView) mainView.findViewById(R.id.pdpa_text);
        String fontType = Util.getFontType(config.appFont);
        Util.applyFont(getActivity(), pdpaText, fontType);

        DisplayMetrics displayMetrics = getActivity().getResources()
                .getDisplayMetrics();
        dispWidth = displayMetrics.widthPixels;
        dispHeight = displayMetrics.heightPixels;

        spinner = (ProgressBar) mainView.findViewById(R.id.progressBar1);
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(
                (int) getActivity().getResources().getDimension(
                        R.dimen.progress_bar_width),
                (int) getActivity().getResources().getDimension(
                        R.dimen.progress_bar_height));
        // Division happens before scaling, so for a 1080x1920 screen left is 540*0.8 = 432 and top
        // is 960*0.6 = 576, placing the spinner near the centre.
        int left = (int) ((dispWidth / 2) * 0.8);
        int top = (int) ((dispHeight / 2) * 0.6);
        spinnerParams.setMargins(left, top, 0, 0);
        spinner.setLayoutParams(spinnerParams);
        spinner.invalidate();

        ColorChanger.changeProductPageBackgroundColor(
                (ViewGroup) mainView, config);

        // Reassigning the field makes onStop, onStart and onDestroy act on this newest task.
        task = new DownloadPDPA();
        task.execute();

        return mainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the worker thread and routes completion to onCancelled
        // instead of onPostExecute.
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a task cut short by onStop or onDestroy is re-run; on the first start the running
        // task is not cancelled, so nothing happens.
        if (task != null && task.isCancelled()) {
            task = new DownloadPDPA();
            task.execute();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A finished or already cancelled task is left alone, so a completed download is never
        // restarted by the next onStart.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled()) {
            task.cancel(true);
        }
    }

    private class DownloadPDPA extends AsyncTask<String, Void, CommandResponse> {

        /**
         * Stays null when the request throws, which onPostExecute treats as nothing to show.
         */
        private CommandResponse response;

        @Override
        protected void onPreExecute() {
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected CommandResponse doInBackground(String... params) {
            // Any exception is only logged, and the null response flows on so the UI still leaves
            // its loading state.
            try {
                String cID = config.companyId;
                String url = ResourceManager.getDescriptionByCompanyID(cID);

                response = WebserviceAssessor.getData(url, null);

            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            return response;
        }

        @Override
        protected void onPostExecute(CommandResponse response) {
            // The expected body is an object whose "Data" array holds entries with "Type" and
            // "Description".
            if (response != null) {
                if (response.success) {
                    try {
                        String responseString = response.message;
                        JSONObject mainObject = new JSONObject(responseString);
                        JSONArray descArray = mainObject
                                .getJSONArray("Data");

                        for (int i = 0; i < descArray.length(); i++) {
                            JSONObject descObject = descArray.getJSONObject(i);
                            // The default "not" makes entries without a Type fail the PDPA match.
                            String pdpa = descObject.optString(
                                    "Type", "not");
                            // Matching ignores case and the break keeps the first match; with no
                            // match the text view keeps its layout text.
                            if (pdpa.equalsIgnoreCase("PDPA")) {
                                String desc = descObject.optString(
                                        "Description", "");
                                // A missing Description yields an empty string, which clears the
                                // view.
                                pdpaText.setText(Html.fromHtml(desc));
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "ALOHAAA== " + e.getMessage());
                    }
                } else {
                    Log.e(TAG, "something wrong");
                }
            }
            // Reached after success, failure or a JSON error, so the spinner never stays visible
            // after a normal finish.
            spinner.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so the spinner must be hidden here as well.
            spinner.setVisibility(View.GONE);
        }
    }

}
