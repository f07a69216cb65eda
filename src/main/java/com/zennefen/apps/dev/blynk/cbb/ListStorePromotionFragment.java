/*
 * Shows the store promotions passed in as a JSON argument, reusing ListStoreAdapter by wrapping
 * each StorePromotion in a Store that has only an id, name, image URL and description. A tap finds
 * the matching StorePromotion by id and copies its fields into a Promotion. A "Play youtube video"
 * action then starts YoutubeActivity with the video id. Any other action opens PromotionFragment,
 * with the Promotion serialized to JSON, on the back stack. The action bar title is set in
 * onCreateView and again in onResume.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.zennefen.apps.dev.blynk.cbb.adapter.ListStoreAdapter;
import com.zennefen.apps.dev.blynk.cbb.bean.Promotion;
import com.zennefen.apps.dev.blynk.cbb.bean.store.Store;
import com.zennefen.apps.dev.blynk.cbb.bean.store.StorePromotion;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * store promotion
 *
 */
public class ListStorePromotionFragment extends Fragment {

	private static String TAG = ListPromotionFragment.class.getCanonicalName();
	private ListView listPromo;
	private View mainView;
	private FragmentActivity activity;
	private ListStoreAdapter adapter;
	/**
	 * The parsed promotions, kept so the click listener can map a tapped row back to its full
	 * data.
	 */
	private List<StorePromotion> promos;
	/**
	 * Display-only wrappers, in the same order as promos.
	 */
	private List<Store> allStores;

	public ListStorePromotionFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mainView = inflater.inflate(R.layout.list_store_fragment, container, false);
		listPromo = (ListView) mainView.findViewById(R.id.list_store);		


		// Gson returns null for a null string, so a missing "promos" argument leaves the list
		// empty.
		String promoStr = this.getArguments().getString("promos");
		Type type = new TypeToken<List<StorePromotion>>(){}.getType();
		promos = Util.getGson().fromJson(promoStr, type);
		activity = getActivity();
		allStores = new ArrayList<Store>();

		if (promos != null) { 

			for (StorePromotion pro : promos) {
				Store pstore = new Store();
				// The id is what links a tapped row back to its StorePromotion.
				pstore.id= pro.id;
				pstore.storeName = pro.title;
				pstore.storeImageUrl = pro.imageUrl;
				pstore.description = pro.description;

				allStores.add(pstore);
			}
		}

		// With no promotions no adapter is set, so the list shows nothing.
		if (!allStores.isEmpty()) { 
			adapter = new ListStoreAdapter(activity, allStores, R.layout.list_store_adapter, true);
			listPromo.setAdapter(adapter);

			listPromo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					Store store = (Store)listPromo.getAdapter().getItem(position);					
					String promoId = store.id;

					StorePromotion choosenPromo = null;
					Promotion promo;

					// The search is linear and ignores case; the first promotion with a matching
					// id wins. If none matches, the tap does nothing.
					for (StorePromotion pro : promos) {
						if (promoId.equalsIgnoreCase(pro.id)) {
							choosenPromo = pro;
							break;
						}
					}

					if (choosenPromo != null) {
						promo = new Promotion();
						// The Promotion's title takes the action name, and the store promotion's
						// title goes to bannerLabel.
						promo.title = choosenPromo.actionName;	
						promo.bannerLabel = choosenPromo.title;
						promo.companyId = choosenPromo.companyId;
						promo.company = choosenPromo.company;
						promo.videoFile = choosenPromo.videoFile;
						promo.videoPosX = choosenPromo.videoPosX;
						promo.videoPosY = choosenPromo.videoPosY;
						promo.videoSizeX = choosenPromo.videoSizeX;
						promo.videoSizeY = choosenPromo.videoSizeY;
						promo.videoLink = choosenPromo.videoLink;	

						promo.backgroundImage = choosenPromo.backgroundImage;
						promo.backgroundImageUrl = choosenPromo.backgroundImageUrl;
						promo.linkType = choosenPromo.linkType;
						promo.linkUrl = choosenPromo.linkURL;

						promo.action = choosenPromo.action;
						promo.id1 = choosenPromo.id1;
						promo.createdBy = choosenPromo.createdBy;
						promo.action1 = choosenPromo.action1;
						promo.actionName = choosenPromo.actionName;
						promo.youtubeVideoURL = choosenPromo.youtubeVideoURL;
						promo.audioFile = choosenPromo.audioFile;
						promo.audioFileUrl = choosenPromo.audioFileUrl;
						promo.message = choosenPromo.message;

						promo.remarks = choosenPromo.remarks;
						promo.email = choosenPromo.email;
						promo.url = choosenPromo.url;
						promo.htmlContent = choosenPromo.htmlContent;
						promo.fullDescription = choosenPromo.fullDescription;
						promo.imageToDisplay = choosenPromo.imageToDisplay;
						promo.imageToDisplayURL = choosenPromo.imageToDisplayUrl;
						promo.product = choosenPromo.product;

						// The action name is compared ignoring case.
						if (promo.action1.equalsIgnoreCase("Play youtube video")) {
							String youtubeUrl = promo.youtubeVideoURL;
							// The video id is everything after the first '=', so "watch?v=abc123"
							// gives "abc123". With no '=', indexOf returns -1 and the whole string
							// is kept.
							String youtubeId = youtubeUrl.substring(youtubeUrl.indexOf("=") + 1);
							Log.e(TAG,"YOUTUBE ID= " + youtubeId);

							Intent intent = new Intent(activity, YoutubeActivity.class);					
							intent.putExtra("youtubeId", youtubeId);
							intent.putExtra("linkType", promo.linkType);
							intent.putExtra("product", promo.product);
							intent.putExtra("linkUrl", promo.linkUrl);
							intent.putExtra("message", promo.message);
							activity.startActivity(intent);

						}
						else {

							// PromotionFragment receives the whole Promotion as Gson JSON under
							// "choosenPromo".
							String choosenPromoStr = Util.getGson().toJson(promo);


							PromotionFragment fragment = new PromotionFragment();
							FragmentManager fragmentManager =  activity.getSupportFragmentManager();
							FragmentTransaction transaction = fragmentManager.beginTransaction();

							Bundle bundle = new Bundle();
							bundle.putString("choosenPromo", choosenPromoStr);

							fragment.setArguments(bundle);

							transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);      				
							transaction.replace(R.id.frame_container, fragment);
							transaction.addToBackStack("null");
							transaction.commit();
						}

					}
				}

			});
		}



		if (activity instanceof SlidingMenuActivity) {			
			((SlidingMenuActivity) activity).customizedActionBarTitleBackDirectory("Store Promotions", "");
		} else if (activity instanceof TabMenuActivity) {			 
			((TabMenuActivity) activity).customizedActionBarTitleAndBack("Store Promotions", "Back");
		}

		return mainView;
	}

	@Override
	public void onResume() {		
		super.onResume();
		if (activity instanceof SlidingMenuActivity) {			
			((SlidingMenuActivity) activity).customizedActionBarTitleBackDirectory("Store Promotions", "");
		} else if (activity instanceof TabMenuActivity) {			 
			((TabMenuActivity) activity).customizedActionBarTitleAndBack("Store Promotions", "Back");
		}
	}


}
