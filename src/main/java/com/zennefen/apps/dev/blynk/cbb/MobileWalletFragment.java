/*
 * Shows the member's wallet: on view creation it inflates the layout, styles it from the stored
 * app config, loads an optional logo and fires the loyalty/gift card button to start a download. A
 * background task fetches the member's cards from the web service, parses each entry of the "Data"
 * array into a GiftCard and calls setupCards. setupCards puts a built-in stamp card at the head of
 * the list and binds a new adapter; the voucher path follows the same steps with Voucher objects.
 * currentPage chooses which list setupCards binds and which taps the click listener handles. The
 * task fields mark a download in flight: they are cleared when a task finishes and cancelled in
 * onDestroy.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zennefen.apps.dev.blynk.cbb.adapter.GiftCardAdapter;
import com.zennefen.apps.dev.blynk.cbb.adapter.VoucherAdapter;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.GiftCard;
import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.bean.Voucher;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;
import com.zennefen.apps.dev.blynk.cbb.util.imageurl.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileWalletFragment extends Fragment
{
    /**
     * Set once in onCreate and reused by the view setup and by both background tasks, which read
     * user.memberId.
     */
    FragmentActivity activity;
    AppConfig config;
    User user;
    ProgressBar pBar;

    View mainView;
    ListView cardListView;
    ImageView ivLogo;
    Button btnLoyaltyAndGiftCard;
    Button btnVoucher;
    

    final String TAG = "MobileWalletFragment";
    /**
     * Page codes stored in currentPage; the field lives on the fragment instance, so it keeps its
     * value when the view is rebuilt after returning from the back stack.
     */
    final int LOYALTY_GIFT = 0;
    final int VOUCHER = 1;
    int currentPage = LOYALTY_GIFT;
    
    
    /**
     * Filled by DownloadGiftCards, extended by setupCards and indexed by the click listener; the
     * adapter is built on this same list, so a list position is also an index here.
     */
    ArrayList<GiftCard> giftCards = new ArrayList<GiftCard>();
    GiftCardAdapter giftCardAdapter;
    
    ArrayList<Voucher> vouchers = new ArrayList<Voucher>();
    VoucherAdapter voucherAdapter;
    
    /**
     * Non-null while a download runs; onButtonClick starts a task only when its field is null, so
     * repeated taps never stack downloads.
     */
    DownloadGiftCards downloadGiftCards;
    DownloadVouchers downloadVouchers;
    
	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);
		activity = getActivity();
        config = Util.getConfigFromPreference(getActivity());
        user = Util.getUserFromPreference(getActivity());
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle b)
	{
		super.onCreateView(inflater, container, b);
		// A rebuilt view starts from empty lists, which the download triggered below refills.
		vouchers.clear();
		giftCards.clear();
		mainView = inflater.inflate(R.layout.mobile_wallet_layout, container, false);
        //Changing application font
        String fontType = Util.getFontType(config.appFont);
        Util.applyFont(getActivity(),mainView, fontType);
        pBar = (ProgressBar)mainView.findViewById(R.id.pbar);
        
        cardListView = (ListView)mainView.findViewById(R.id.lv_card_list);
        cardListView.setOnItemClickListener(cardClickListener);
        ivLogo = (ImageView)mainView.findViewById(R.id.iv_logo);
        
        btnLoyaltyAndGiftCard = (Button)mainView.findViewById(R.id.btn_loyalty_and_gift_card);
        btnVoucher = (Button)mainView.findViewById(R.id.btn_voucher);
        // Only the loyalty button gets the listener, and the voucher button is hidden, so the
        // screen shows the gift card page.
        btnLoyaltyAndGiftCard.setOnClickListener(onButtonClick);
        
        btnVoucher.setVisibility(View.GONE);
   
        //Set button color based on the button theme
        Util.changeButtonColor(activity, mainView.findViewById(R.id.buttons_container),config.buttonTheme);
        
        Log.e(TAG, "chaning button theme to ="+ config.buttonTheme);
        
        // The logo is loaded only when the stored value is neither empty nor the literal text
        // "null".
        String str = Util.getConfigFromPreference(getActivity()).genericLogoImage;
        Log.e("","string logo image=?="+str);
        
        if (!str.equalsIgnoreCase("null") && !str.equalsIgnoreCase(""))
        {
            ImageLoader il = new ImageLoader(getActivity());
            il.displayImage(ivLogo, str, R.drawable.empty, 100);
        }
        
        // callOnClick runs onButtonClick directly, which sets currentPage and starts the download
        // for that page without a user tap.
        if (currentPage == LOYALTY_GIFT)
        {
        	btnLoyaltyAndGiftCard.callOnClick();
        }
        else if (currentPage == VOUCHER)
        {
        	btnVoucher.callOnClick();
        }
        
        if (activity instanceof SlidingMenuActivity)
        {
            ((SlidingMenuActivity)activity).customizedActionBarTitleAndSlideInMenu("My Wallet");
        }
        
        
        ColorChanger.changeProductPageBackgroundColor((ViewGroup)mainView, config);
        ColorChanger.changePrimaryButtonColor((ViewGroup)mainView, config);
        // Fonts are applied a second time, after the colour changes above.
        Util.applyFont(getActivity(), mainView,Util.getFontType( Util.getConfigFromPreference( getActivity() ).appFont) );
		return mainView;
	}
	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Under the AsyncTask contract, a cancelled task does not run onPostExecute, so a finished
		// download will not touch pBar or the list after the fragment is destroyed.
		if (downloadGiftCards != null)
			downloadGiftCards.cancel(true);
		
		if (downloadVouchers != null)
			downloadVouchers.cancel(true);
	}
	
	/**
	 * Builds a fresh adapter on every call. On the gift card page the built-in entry is inserted
	 * at index 0; because DownloadGiftCards clears giftCards before refilling it, that path shows
	 * the entry once, above the server cards.
	 */
	private void setupCards()
	{
		if (currentPage == LOYALTY_GIFT)
		{
			GiftCard gcStamp = new GiftCard();
			// The same marker string goes into all three image fields, and totalStamps is "-1".
			gcStamp.cardThumbnailImageUrl = "CBB_STAMP_OWN";
			gcStamp.cardName = "Free 1 drink with every 12 stamps";
			gcStamp.description = "";
			gcStamp.cardBackgroundImageUrl = "CBB_STAMP_OWN";
			gcStamp.stampImageUrl = "CBB_STAMP_OWN";
			gcStamp.totalStamps = "-1";
			gcStamp.active = true;
			// This card type is what the click listener matches, so tapping this entry opens the
			// stamp card screen.
			gcStamp.cardType = "Stamp Card";
			
			giftCards.add(0, gcStamp);

	    	giftCardAdapter = new GiftCardAdapter(getActivity(), giftCards);
		cardListView.setAdapter(giftCardAdapter);
	    }
	    else if (currentPage == VOUCHER)
	    {
	    	voucherAdapter = new VoucherAdapter(getActivity(), vouchers );
	    	cardListView.setAdapter(voucherAdapter);
	    }
	}
	
	
	public AdapterView.OnItemClickListener cardClickListener = new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	       // Only the gift card page handles taps; a tap on the voucher page does nothing.
	       switch (currentPage)
	       {
	           case LOYALTY_GIFT:
	           {
	               GiftCard gc = giftCards.get(position);
	               // The match ignores case, so a server card whose type is "stamp card" opens the
	               // stamp screen as well.
	               if (gc.cardType.equalsIgnoreCase("Stamp Card"))
	               {
	           		Fragment fr = new StampCardDynamicFragment();
	           		Bundle bundle = new Bundle();
	           		// The bundle keys contain spaces, and any reader must use them exactly as
	           		// written.
	           		bundle.putString("bg url", gc.cardBackgroundImageUrl);
	           		bundle.putString("stamp url", gc.stampImageUrl);
	           		bundle.putString("hole url", gc.stampImageUrl);
	           		
	           		try
	           		{
	           			// A non-numeric totalStamps, such as the built-in card's "-1" parsing fine
	           			// or an empty string failing, is only logged and never blocks navigation.
	           			Integer.parseInt(gc.totalStamps);
	           		}
	           		catch (Exception e)
	           		{
	           			Log.e(TAG,"e143="+e.getMessage());
	           		}
	           		// These stamp counts are fixed values, passed the same for every card.
	           		bundle.putInt("max stamps", 12);
	           		bundle.putInt("curr stamps", 14);
		           	fr.setArguments(bundle);
		           	
		            // Because of addToBackStack, Back brings this fragment back; onCreateView then
		            // runs again, clears both lists and starts a new download, since the finished
		            // task reset its field to null.
		            getFragmentManager().beginTransaction().replace(R.id.frame_container, fr).addToBackStack(null).commit();
	               }
	           }
	       }
	    }
	};
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker
	 * thread.
	 */
	private class DownloadGiftCards extends AsyncTask<String, Void, CommandResponse>
	{
		@Override
		protected void onPreExecute()
		{
			Log.e(TAG,"pre excute");
			pBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected CommandResponse doInBackground(String... strs)
		{
			Log.e(TAG,"do in bckg");
			CommandResponse cr = null;
			
			String companyId = Util.getConfigFromPreference(getActivity()).companyId;
			try {
				// Any exception here leaves cr null, and onPostExecute then only hides the
				// progress bar.
				cr = WebserviceAssessor.getData(ResourceManager.getMemberGiftCards(user.memberId, companyId), null);
			} catch (Exception e1) {
				Log.e("",e1.getMessage());
			}
			
			return cr;
		}
		
		@Override 
		protected void onPostExecute(CommandResponse cr)
		{
			Log.e(TAG,"on post");
			if (cr != null)
			{
				Log.e(TAG,"not null");
				
				// When the call fails or is not successful, the current list and adapter stay as
				// they were.
				if (cr.success)
				{
					Log.e(TAG,"success");
					String msg = cr.message;
					
					Log.e(TAG,"MESSAGE = "+msg);
					
					// Cleared before parsing, so a reload replaces the old cards instead of adding
					// to them.
					giftCards.clear();
					
					
			    	JSONArray arr;
			    	JSONObject obj;
			    	
					try
					{
						// The expected shape is {"Data":[{...}, ...]}.
						arr = new JSONObject(msg).getJSONArray("Data");
						int len = arr.length();
						
						for (int i=0;i<len;i++)
						{
				    		obj = arr.getJSONObject(i);
				    		
				    		GiftCard gc = new GiftCard();
				    		gc.id = obj.optString("ID");
				    		// getString throws JSONException when a key is missing, which ends the
				    		// loop. The cards parsed before that point stay in the list, so if the
				    		// third entry lacks "Remarks", two server cards and the built-in card
				    		// are shown.
				    		gc.createdBy = obj.getString("Created by");
				    		gc.dateCreated = obj.getString("Date created");
				    		gc.giftCardValue = obj.optInt("GiftCardValue");
				    		gc.validityStart = obj.getString("ValidityStart");
				    		gc.active = obj.getBoolean("Active");
				    		gc.walletCard = obj.getString("WalletCard");
				    		gc.giftCardNo = obj.getString("GiftCardNo");
				    		gc.customer = obj.getString("Customer");
				    		gc.amountRemaining = obj.optInt("AmountRemaining");
				    		gc.app = obj.getString("App");
				    		gc.validityEnd = obj.getString("ValidityEnd");
				    		gc.id1 = obj.getString("ID1");
				    		gc.createdBy1 = obj.getString("Created by1");
				    		gc.dateCreated1 = obj.getString("Date created1");
				    		gc.app1 = obj.getString("App1");
				    		gc.cardName = obj.getString("CardName");
				    		gc.cardType = obj.getString("CardType");
				    		gc.totalStamps = obj.getString("TotalStamps");
				    		gc.spendPerStamp = obj.getString("SpendPerStamp");
				    		gc.cardBackgroundImage = obj.getString("CardBackgroundImage");
				    		gc.cardThumbnailImage = obj.getString("CardThumbnailImage");
				    		// opt* reads use defaults when a key is missing: GiftCardValue and
				    		// AmountRemaining become 0, GiftCardAmount 0, Expiry 1, and
				    		// IdentificationMethod "Barcode".
				    		gc.giftcardAmount = obj.optInt("GiftCardAmount", 0);
				    		gc.expiry = obj.optInt("Expiry", 1);
				    		gc.remarks = obj.getString("Remarks");
				    		gc.identificationMethod = obj.optString("IdentificationMethod","Barcode");
				    		
				    		gc.cardThumbnailImageUrl = obj.getString("CardThumbnailImageURL");
				    		gc.cardBackgroundImageUrl = obj.getString("CardBackgroundImageURL");
				    		gc.stampImage = obj.getString("StampImage");
				    		gc.stampImageUrl = obj.getString("StampImageURL");
				    		gc.voucher = obj.getString("Voucher");
				    		gc.description = obj.getString("Description");
				    		gc.loyaltyProgram = obj.getString("LoyaltyProgram");
				    		gc.maximumGiftCards = obj.getString("MaximumGiftCards");
				    		
				    		giftCards.add(gc);
						}
					} catch (JSONException e) {
						Log.e(TAG,"e291="+e.getMessage());
					}
					
					// This sits outside the try, so the list is rebuilt even when parsing stops
					// partway.
					setupCards();
				}
			}
			// Reset on every completion, success or not, so the next button click can start a new
			// download.
			downloadGiftCards = null;
			pBar.setVisibility(View.INVISIBLE);
		}
	}
	
	
	/**
	 * Follows the same flow as DownloadGiftCards, for the member's vouchers.
	 */
	private class DownloadVouchers extends AsyncTask<String, Void, CommandResponse>
	{
		@Override
		protected void onPreExecute()
		{
			pBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected CommandResponse doInBackground(String... strs)
		{
			CommandResponse cr = null;
			
			String companyId = Util.getConfigFromPreference(getActivity()).companyId;
			try {
				cr = WebserviceAssessor.getData(ResourceManager.getMemberVouchers(user.memberId, companyId), null);
			} catch (Exception e1) {
				Log.e(TAG,"error463"+e1.getMessage());
			}
			
			return cr;
		}
		
		@Override 
		protected void onPostExecute(CommandResponse cr)
		{
			if (cr != null)
			{
				if (cr.success)
				{
					String msg = cr.message;
					
					JSONArray arr;
					JSONObject obj;
					
					try 
					{
						arr = new JSONObject(msg).getJSONArray("Data");
						int len = arr.length();
						
						
						// Here the list is cleared only after "Data" has been read, so a response
						// that is not valid JSON, or has no "Data" array, leaves the old vouchers
						// in place.
						vouchers.clear();
						for (int i=0;i<len;i++)
						{
							obj = arr.getJSONObject(i);
							Voucher voucher = new Voucher();
							voucher.id = obj.optString("ID");
							voucher.createdBy = obj.getString("Created by");
							voucher.dateCreated = obj.getString("Date created");
							voucher.customer = obj.getString("Customer");
							
							voucher.voucherNo = obj.getString("VoucherNo");
							voucher.used = obj.getBoolean("Used");
							voucher.validityStart = obj.getString("ValidityStart");
							voucher.active = obj.getBoolean("Active");
							voucher.walletCard = obj.getString("WalletCard");
							voucher.customer = obj.getString("Customer");
							voucher.app = obj.getString("App");
							voucher.validityEnd = obj.getString("ValidityEnd");
							voucher.id1 = obj.getString("ID1");
							voucher.createdBy1 = obj.getString("Created by1");
							voucher.dateCreated1 = obj.getString("Date created1");
							voucher.app1 = obj.getString("App1");
							voucher.cardName = obj.getString("CardName");
							voucher.cardType = obj.getString("CardType");
							voucher.totalStamps = obj.getString("TotalStamps");
							voucher.spendPerStamp = obj.getString("SpendPerStamp");
							voucher.cardBackgroundImage = obj.getString("CardBackgroundImage");
							voucher.cardThumbnailImage = obj.getString("CardThumbnailImage");
							// Expiry defaults to 0 here, not 1, and IdentificationMethod is
							// required, so a voucher without it stops the loop.
							voucher.expiry = obj.optInt("Expiry");
				    		voucher.remarks = obj.getString("Remarks");
				    		voucher.identificationMethod = obj.getString("IdentificationMethod");
				    		
				    		voucher.cardThumbnailImageUrl = obj.getString("CardThumbnailImageURL");
				    		voucher.cardBackgroundImageUrl = obj.getString("CardBackgroundImageURL");
				    		voucher.voucher = obj.getString("Voucher");
				    		voucher.description = obj.getString("Description");
				    		voucher.loyaltyProgram = obj.getString("LoyaltyProgram");
							vouchers.add(voucher);
						}
					}
					catch (JSONException e) {
						Log.e(TAG,"e336="+e.getMessage());
					}
					
					
					// setupCards reads currentPage at completion time, not the page that was
					// showing when this task started.
					setupCards();
				}
			}
			downloadVouchers = null;
			pBar.setVisibility(View.INVISIBLE);
		}
	}

	private View.OnClickListener onButtonClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Log.e(TAG,"in onButtonClick");
			
			Log.e(TAG,"CURRENT PAGE = "+currentPage);
			
			// Buttons are told apart by view id. currentPage changes even when a download for that
			// page is already running, in which case no new task starts.
			if (v.getId() == btnLoyaltyAndGiftCard.getId())
			{
				currentPage = LOYALTY_GIFT;
				if (downloadGiftCards == null)
				{
					downloadGiftCards = new DownloadGiftCards();
					downloadGiftCards.execute("");
				}
			}
			else if (v.getId() == btnVoucher.getId())
			{
				Log.e(TAG,"Voucher");
				currentPage = VOUCHER;
				if (downloadVouchers == null)
				{
					downloadVouchers = new DownloadVouchers();
					downloadVouchers.execute("");
				}
			}
		}
	};
}
