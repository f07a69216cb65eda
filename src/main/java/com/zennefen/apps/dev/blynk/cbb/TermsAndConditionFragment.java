/*
 * Downloads the terms text for the configured company in a background task and shows it as HTML in
 * a text view, with a spinner visible while the request runs. The response body is parsed as JSON,
 * and Data.Description holds the markup. Lifecycle callbacks manage the task: onStop cancels an
 * unfinished download, onStart starts a fresh one if the last was cancelled, and onDestroy cancels
 * whatever is left.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.R;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import org.json.JSONException;
import org.json.JSONObject;

public class TermsAndConditionFragment extends Fragment{
	private static String TAG = TermsAndConditionFragment.class.getCanonicalName();
	private View mainView;
	private AppConfig config;
	private ProgressBar spinner;
	/**
	 * Display size in pixels, used only to place the spinner.
	 */
	private int dispWidth;
	private int dispHeight;
	private TextView termText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
	    // Inflate the layout for this fragment
	    mainView = inflater.inflate(R.layout.terms_and_condition, container, false);
	    if (getActivity() instanceof SlidingMenuActivity)
			((SlidingMenuActivity) getActivity())
					.customizedActionBarTitleAndBack("Terms & Conditions", "Back");
	    
	    config  = Util.getConfigFromPreference(getActivity());
	    termText = (TextView) mainView.findViewById(R.id.terms_text);
		String fontType = Util.getFontType(config.appFont);
		Util.applyFont(getActivity(), termText, fontType);
	    
		DisplayMetrics displayMetrics = getActivity().getResources()
				.getDisplayMetrics();
		dispWidth = displayMetrics.widthPixels;
		dispHeight = displayMetrics.heightPixels;
		spinner = (ProgressBar) mainView.findViewById(R.id.progressBar1);
		
	    // The spinner size comes from dimension resources, and its margins from the display size.
	    // For a 1080 by 1920 display, the integer halves are 540 and 960, giving a left margin of
	    // 432 and a top margin of 576.
	    LinearLayout.LayoutParams co= new LinearLayout.LayoutParams(((int) getActivity().getResources().getDimension(R.dimen.progress_bar_width)),  ((int) getActivity().getResources().getDimension(R.dimen.progress_bar_height)) );
	    int leftMargin = (int) ((dispWidth/2)  * 0.80);
	    int topMargin = (int) ((dispHeight/2)*0.6);
	    co.setMargins(leftMargin, topMargin, 0, 0);

	    spinner.setLayoutParams(co);
	    spinner.invalidate();
	    ColorChanger.changeProductPageBackgroundColor((ViewGroup)mainView, config);
	    
	    // The task is kept in a field so the lifecycle callbacks can cancel or replace it.
	    task = new DownloadTermAndCondition();
    	task.execute();   
	    return mainView;
    }
    private DownloadTermAndCondition task;
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	if (task != null)
    	{
        	if (!task.isCancelled())
        	{
        		// cancel(true) also interrupts the background thread if the request is still
        		// running.
        		task.cancel(true);
        	}    		
    	}
    }

    
    @Override
    public void onStart()
    {
    	super.onStart();
    	// A download cancelled in onStop is started again here, as the view is not recreated.
    	if (task != null && task.isCancelled())
    	{
    		task = new DownloadTermAndCondition();
    		task.execute();
    	}
    }

    @Override
    public void onStop()
    {
    	super.onStop();
    	if (task != null)
    	{
        	// A finished task is skipped so it is never marked cancelled, which keeps onStart from
        	// downloading again.
        	if (task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled())
        	{
        		task.cancel(true);
        	}    		
    	}
    }
    
    private class DownloadTermAndCondition extends AsyncTask<String, Void, CommandResponse>
    {
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so the spinner shows for the whole
			// request.
			spinner.setVisibility(View.VISIBLE);;
		}

		/**
		 * Each task instance starts with a null response, and it stays null if the request throws.
		 */
		private CommandResponse response;
		@Override
		protected CommandResponse doInBackground(String... params) 
		{
			try
			{
				String webCompanyId = config.companyId;
				// The request address is built from the configured company id.
				response = WebserviceAssessor.getData(ResourceManager.getTermAndCondition(webCompanyId), null);				
			}
			catch(Exception e)
			{
				 // String.valueOf turns a null exception message into the text null.
				 Log.e(TAG, String.valueOf(e.getMessage()));  
			}

			return response;
		}
		
		@Override
	    protected void onPostExecute(CommandResponse e)
	    { 
	    		// A null response skips straight to hiding the spinner, and the terms text stays
	    		// empty.
	    		if (e != null)
	    		{
	            	if (e.success) 
	            	{
	            		try
	            		{
		        			String msg = e.message;
		        			JSONObject jsonObj = new JSONObject(msg);
		        			// A missing Data or Description key throws JSONException, which is
		        			// caught below and leaves the text unchanged.
		        			String dataObj = jsonObj.getJSONObject("Data").getString("Description");

		        			// Html.fromHtml converts the markup into styled text spans for the
		        			// TextView.
		        			Spanned spannedHtml = Html.fromHtml(dataObj);
		        			termText.setText(spannedHtml);
		            	}
		            	catch (JSONException excep)
		            	{
		            		Log.e(TAG, "e116=" + excep.getMessage()); 
		            	}
	            	}
	            	else
	            	{
	            			Log.e(TAG, "something wrong"); 
	            	}  
	    		}
	    		// The spinner is hidden on every completion path, including failures.
	    		spinner.setVisibility(View.GONE);;

        }
		
		/**
		 * After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the spinner must
		 * be hidden here as well.
		 */
		@Override
		protected void onCancelled()
		{
    		spinner.setVisibility(View.GONE);;
			return;
		}
    }
}
