/*
 * Shows the stores of one category, picked from the stores saved in preferences for the configured
 * company. The category id and display name arrive as fragment arguments. Tapping a store opens
 * DetailStoreFragment with that store's id, replacing the frame container and adding to the back
 * stack so Back returns to this list.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zennefen.apps.dev.blynk.cbb.adapter.ListStoreAdapter;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.store.Store;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ListStoreFragment extends Fragment {

	private ListView listStore;
	private ListStoreAdapter adapter;
	private View mainView;
	private String companyId;
	private List<Store> choosenStores;	
	private String categoryName;


	private FragmentActivity activity;


	public ListStoreFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mainView = inflater.inflate(R.layout.list_store_fragment, container, false);
		listStore = (ListView) mainView.findViewById(R.id.list_store);

		// The caller must set arguments with "choosenCategory" and "categoryName"; getArguments
		// returns null when none were set.
		Bundle bundle = this.getArguments();
		String categoryId = bundle.getString("choosenCategory");
		categoryName = bundle.getString("categoryName");

		activity = getActivity();
		companyId = Util.getConfigFromPreference(activity).companyId;
		List<Store> allStores = Util.getStoreFromPreference(activity, companyId);
		choosenStores = new ArrayList<Store>();

		// If no stores are saved for the company, the list stays empty.
		if (allStores != null) {
			for (Store store : allStores) {
				// A store matches when its category equals the chosen category id, ignoring case.
				if (store.category.equalsIgnoreCase(categoryId)) {
					choosenStores.add(store);
				}
			}
		}

		// The list was created above, so this is always true, and the adapter is set even when no
		// store matched, which gives an empty list.
		if (choosenStores != null) { 
			adapter = new ListStoreAdapter(activity, choosenStores, R.layout.list_store_adapter, false);
			listStore.setAdapter(adapter);

			listStore.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					Store store = (Store)listStore.getAdapter().getItem(position);					
					DetailStoreFragment fragment = new DetailStoreFragment();
					FragmentManager fragmentManager =  activity.getSupportFragmentManager();
					FragmentTransaction transaction = fragmentManager.beginTransaction();

					Bundle bundle = new Bundle();
					// DetailStoreFragment gets the store id under "choosenStore".
					bundle.putString("choosenStore", store.id);
					fragment.setArguments(bundle);

					transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);      				
					transaction.replace(R.id.frame_container, fragment);
					transaction.addToBackStack(null);
					transaction.commit();

				}

			});
		}



		// The category name becomes the action bar title; a TabMenuActivity also gets a "Back"
		// label.
		if (activity instanceof SlidingMenuActivity) {			
			((SlidingMenuActivity) activity).customizedActionBarTitleBackDirectory(categoryName, "");
		} else if (activity instanceof TabMenuActivity) {			
			((TabMenuActivity) activity).customizedActionBarTitleAndBack(categoryName, "Back");
		}

		AppConfig config = Util.getConfigFromPreference(getActivity());
		ColorChanger.changeProductPageBackgroundColor((ViewGroup)mainView, config);
		
		return mainView;
	}

}
