/*
 * Builds the rewards screen: it inflates the layout, applies the stored app config to the
 * background, sets the sliding-menu title when that activity hosts it, and shows the error text in
 * place of the list. A background task is started from onResume only while the shared task field
 * is null. The task clears that field when it finishes or is cancelled, and onDestroy cancels any
 * task still held.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

public class RewardsFragment extends Fragment{
	View mainView, tvError;
	ListView lvRewards;
	AppConfig config;
	DownloadRewardsList task;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		config = Util.getConfigFromPreference(getActivity());
		mainView = inflater.inflate(R.layout.rewards_fragment, container, false);
		lvRewards = (ListView) mainView.findViewById(R.id.list_view_rewards);
		tvError = mainView.findViewById(R.id.tv_error);
		showErrorText();
		
		//if under slide activity
		if(getActivity() instanceof SlidingMenuActivity){
			((SlidingMenuActivity)getActivity()).customizedActionBarTitleAndSlideInMenu("Rewards");
		}
		
		ColorChanger.changeProductPageBackgroundColor((ViewGroup) mainView, config);
		showErrorText();
		
		return mainView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The null check stops a repeated resume from starting a second task while one is pending;
		// onPostExecute and onCancelled reset the field so a later resume can start again.
		if(task == null){
			task = new DownloadRewardsList();
			task.execute();
		}
	}
	
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(task != null)
			task.cancel(true);
	}

	class DownloadRewardsList extends AsyncTask<Void, Void, CommandResponse>{

		@Override
		protected CommandResponse doInBackground(Void... params) {
			return null;
		}
		
		@Override
		public void onPostExecute(CommandResponse cr){
			if(cr != null && cr.success){
			}
			
			task = null;
		}
		
		@Override
		public void onCancelled(){
			super.onCancelled();
			task = null;
		}
		
	}
	
	private void showErrorText(){
		tvError.setVisibility(View.VISIBLE);
		lvRewards.setVisibility(View.GONE);
	}
}
