/*
 * Shows a search box whose keyboard search action sends the trimmed query and the configured
 * company id to a web service on a background task, then lists the returned products. The reply is
 * parsed from JSON into Product objects, and the private result and error helpers switch the
 * visibility of the shared view fields. onCreate must run before onCreateView, because the view
 * setup reads the stored activity and config. Tapping a result passes the product as JSON to a
 * ProductDetailFragment, and the clear button hides the results.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zennefen.apps.dev.blynk.cbb.adapter.SearchProductAdapter;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment {

	private static String TAG = SearchFragment.class.getCanonicalName();
	private View mainView;
	private EditText searchText;
	private Button clearButton;
	private FrameLayout searchContainer;
	private ListView searchList;
	/**
	 * Captured in onCreate and later used to build the adapter and apply fonts.
	 */
	private FragmentActivity activity;
	private TextView errorText;
	/**
	 * Read once from preferences in onCreate; it supplies the companyId for every search and the
	 * font and colour settings.
	 */
	private AppConfig config;
	private ProgressBar spinner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		config = Util.getConfigFromPreference(activity);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated with no parent and attachToRoot false, so the fragment manager attaches the
		// returned view.
		mainView = inflater.inflate(R.layout.search_fragment, null,false);
		
    	searchText = (EditText) mainView.findViewById(R.id.search_text);
    	clearButton = (Button) mainView.findViewById(R.id.clear_button);
    	searchContainer = (FrameLayout) mainView.findViewById(R.id.search_result_container);
    	searchList = (ListView) mainView.findViewById(R.id.search_list);
    	errorText = (TextView) mainView.findViewById(R.id.error);
    	spinner = (ProgressBar) mainView.findViewById(R.id.progressBar1);
    	
    	
  		// The title call depends on the host type; any other host gets no action bar change.
  		if(getActivity() instanceof SlidingMenuActivity){
  			SlidingMenuActivity activity = (SlidingMenuActivity)getActivity();
  			activity.customizedActionBarTitleAndSlideInMenu("SEARCH");
  		}else if(getActivity() instanceof TabMenuActivity){
  			TabMenuActivity activity = ((TabMenuActivity)getActivity());
  			activity.customizedActionBarTitleAndBack("SEARCH", "Back");
  		}
  		ColorChanger.changeProductPageBackgroundColor((ViewGroup) mainView,config);
		String fontType = Util.getFontType(config.appFont);
  		Util.applyFont(activity, mainView, fontType);
  		
    	// Only IME_ACTION_SEARCH is consumed (returns true); other actions return false so default
    	// handling continues.
    	searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    	        @Override
    	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    	            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
    	            	String query = searchText.getText().toString();
    	            	// Focus is cleared and the keyboard hidden before the request starts, so
    	            	// the keyboard does not cover the results.
    	            	searchText.clearFocus();
    	            	InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	            	in.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    	            	Log.e(TAG,"QUERY= "+query);
    	            	// An AsyncTask instance can execute only once, so each search makes a new
    	            	// one; the parameter order (query, company id) must match doInBackground.
    	            	new SearchProduct().execute(query,config.companyId);
    	                return true;
    	            }
    	            return false;
    	        }
    	    });
    	clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides both the list and its container, but leaves errorText as it was.
				searchText.setText("");
				searchList.setVisibility(View.GONE);
				searchContainer.setVisibility(View.GONE);
			}
		});
		return mainView;
	}
	
	private void generateErrorResult(){
		// 4 is View.INVISIBLE, which keeps the container's space in the layout, unlike GONE.
		searchContainer.setVisibility(4);
		errorText.setText("No Products Found");
		errorText.setVisibility(View.VISIBLE);
	}
	private void generateSearchResult(List<Product> products){
		// A new adapter per search replaces the previous results completely.
		SearchProductAdapter adapter = new SearchProductAdapter(activity, products, R.layout.search_result_adapter);
		searchContainer.setVisibility(View.VISIBLE);
		searchList.setVisibility(View.VISIBLE);
		searchList.setAdapter(adapter);
		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Product product = (Product) parent.getItemAtPosition(position);
				Fragment fragment = new ProductDetailFragment();
				Gson gson = new Gson();
				// The detail fragment receives the product as a JSON string under the
				// "choosenProduct" key and must read that same key.
				String choosenProduct = gson.toJson(product);
				Bundle bundle = new Bundle();
				bundle.putString("choosenProduct", choosenProduct);
				fragment.setArguments(bundle);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
				// Replaces the host's frame_container and adds the change to the back stack, so
				// Back returns to this search screen.
				transaction.replace(R.id.frame_container,fragment,"PRODUCT_DETAIL_FRAGMENT");
				transaction.addToBackStack(null).commit();
				searchContainer.setVisibility(View.GONE);
			}
		});
	}
	
    private class SearchProduct extends AsyncTask<String, Void, CommandResponse> {
        /**
         * Stays null if the request throws, so doInBackground returns null and onPostExecute shows
         * the error text.
         */
        private CommandResponse response;
        private String query;
        private String companyId;
        @Override
        protected void onPreExecute() {
        	spinner.setVisibility(View.VISIBLE);
        }
        @Override
        protected CommandResponse doInBackground(String... params) {
            try{
            	query = params[0];
            	// Leading and trailing spaces are dropped, e.g. "  rice " is sent as "rice".
            	query = query.trim();
            	companyId = params[1];
            	Log.e(TAG,"company id = "+companyId);
            	response = WebserviceAssessor.getData(ResourceManager.searchProducts(companyId,query),null);
            }catch(Exception e){
            	Log.e(TAG, String.valueOf(e.getMessage()));
            }
            
            return response;
        }
        @Override
        protected void onPostExecute(CommandResponse response) {
            // There are three outcomes: a null response or success false both show "No Products
            // Found", and only success true is parsed.
            if(response!=null){
	            if(response.success){
	            	try {
						String json = response.message;
						Log.e(TAG,json);
						// The expected shape is {"Data":{"Products":[...]}}; each get call throws
						// JSONException on a missing key or wrong type, which drops the whole
						// list.
						JSONObject jObj = new JSONObject(json);
						JSONObject jObjData = jObj.getJSONObject("Data");
						JSONArray productArray = jObjData.getJSONArray("Products");
						List<Product> products = new ArrayList<Product>();
						for(int i = 0;i < productArray.length();i++){
							Product prod = new Product();
							JSONObject jObject = productArray.getJSONObject(i);
							prod.allowDelivery = jObject.getBoolean("AllowDelivery");
							prod.allowPickup = jObject.getBoolean("AllowPickup");
							prod.attributeSetId = jObject.getString("AttributeSetId");
							prod.brand = jObject.getString("Brand");
							prod.description = jObject.getString("Description");
							prod.id = jObject.getString("Id");
							prod.isActive = jObject.getBoolean("IsActive");
							prod.isSearchable = jObject.getBoolean("IsSearchable");
							prod.name = jObject.getString("Name");
							// The JSON double is narrowed to float for the Product field.
							prod.price = (float) jObject.getDouble("Price");
							Log.e("Searching product in sliding menu activity","name="+prod.name+",price="+prod.price);
							prod.priceSetId = jObject.getString("PriceSetId");
							prod.primaryImageUrl = jObject.getString("PrimaryImageUrl");
							prod.shippingSetId = jObject.getString("ShippingSetId");
							prod.sku = jObject.getString("Sku");
							prod.tags = jObject.getString("Tags");
							products.add(prod);
						}
						// An empty array, e.g. {"Data":{"Products":[]}}, falls through to the
						// error text rather than an empty list.
						if(!products.isEmpty()){
							errorText.setVisibility(View.INVISIBLE);
							generateSearchResult(products);
						}else{
							generateErrorResult();
						}
					} catch (JSONException e) {
						// The exception is only logged; the spinner is still hidden afterwards
						// because that step is outside the try.
						Log.e(TAG,e.getMessage());
					}
	            }else{
	            	generateErrorResult();
	            }
	            spinner.setVisibility(View.GONE);
            }else{
            	generateErrorResult();
            	spinner.setVisibility(View.GONE);
            }
        }
    }
}
