/*
 * Shows a promotion panel chosen by the linkType argument: a message in a web view, a web page at
 * a URL, or a jump to a product page. Action does the rendering, using the layouts and containers
 * looked up here. Afterwards the host activity's action bar gets a blank title with Back, and the
 * background colour comes from the stored app config.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zennefen.apps.dev.blynk.cbb.R;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.util.Action;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

public class TabActionFragment extends Fragment
{
    private static String TAG = PromotionFragment.class.getName();
    
    private RelativeLayout videoLayout;
    private LinearLayout standardLayout;
    private FrameLayout videoContainer;
    private WebView launchContainer;
    
    /**
     * Link type values, compared case-insensitively with the linkType argument.
     */
    private final String LINK_NONE = "None";
    private final String LINK_OPEN_PRODUCT_PAGE = "Open Product Page";
    private final String LINK_JUMP_TO_URL = "Jump to URL";

    String companyId = "";
    String customerId = "";
    String promotionId = "";
    boolean hasDoneClick = false;

    private View mainView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        mainView = inflater.inflate(R.layout.promotion_fragment, container, false);
        videoLayout = (RelativeLayout) mainView.findViewById(R.id.video_layout);
        standardLayout = (LinearLayout) mainView.findViewById(R.id.standard_layout);
        videoContainer = (FrameLayout) mainView.findViewById(R.id.video_container);
        launchContainer = (WebView)mainView.findViewById(R.id.launch_container);
        
         // Get the arguments
         Bundle bundle = getArguments();
            
         // Without arguments no content is launched, and only the action bar and colour steps run.
         if (bundle != null)
         {
             String promoLinkType = bundle.getString("linkType");
             String promoProduct = bundle.getString("product");
             String promoMessage = bundle.getString("message");
             String promoLinkUrl = bundle.getString("linkUrl");

             if (promoLinkType.equalsIgnoreCase(LINK_NONE))
             {
                 // The first argument is null, so only the message is shown.
                 Action.launchWebViewMessage(null, promoMessage, launchContainer, videoLayout, standardLayout, videoContainer);
             }
             else if (promoLinkType.equalsIgnoreCase(LINK_OPEN_PRODUCT_PAGE))
             {
                 // The product page takes this panel's place, so Back from it returns to the promotion.
                 getFragmentManager().popBackStack();
                 // The product page receives this fragment and the progress bar to show while it
                 // loads.
                 Action.setGoProductPage(this, promoProduct, (ProgressBar) mainView.findViewById(R.id.promotion_progress_bar));
             }
             else if (promoLinkType.equalsIgnoreCase(LINK_JUMP_TO_URL))
             {
                 // The URL type passes both the link and the message to the web view.
                 Action.launchWebViewUrl(promoLinkUrl, promoMessage, launchContainer, videoLayout, standardLayout, videoContainer);
             }
             else
             {
                 // Unrecognised link types fall back to the same message display as None.
                 Action.launchWebViewMessage(null, promoMessage, launchContainer, videoLayout, standardLayout, videoContainer);
             }
         }
         // The checks run in order and the first matching host type wins. Any other host keeps its
         // action bar unchanged.
         if (getActivity() instanceof SlidingMenuActivity)
    		 ((SlidingMenuActivity)getActivity()).customizedActionBarTitleAndBack(" ", "Back");
         else if (getActivity() instanceof TabMenuActivity) 
        	 ((TabMenuActivity)getActivity()).customizedActionBarTitleAndBack(" ", "Back");
         else if (getActivity() instanceof DisplayPromoActivity) 
        	 ((DisplayPromoActivity)getActivity()).customizedActionBarTitleAndBack(" ", "Back");
         else if (getActivity() instanceof YoutubeActivity)
        	 ((YoutubeActivity)getActivity()).customizedActionBarTitleAndBack(" ", "Back");

         // The stored config supplies the colours for the background change below.
         AppConfig config = Util.getConfigFromPreference(getActivity());
         ColorChanger.changeProductPageBackgroundColor((ViewGroup)mainView, config);
         return mainView;
    }

    /**
     * A public no-argument constructor lets the framework recreate the fragment, so all data must
     * travel in the arguments bundle.
     */
    public TabActionFragment()
    {

    }
    
    
}
