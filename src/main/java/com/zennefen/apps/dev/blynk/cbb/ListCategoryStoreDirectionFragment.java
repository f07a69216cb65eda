/*
 * Shows the directory's category list. On creation it downloads every store, category and floor
 * for the configured company in one request, caches all three lists in preferences and binds the
 * categories to the list view. Tapping a category replaces the content frame with
 * ListStoreFragment, passing the category's id and name. The single DownloadListStoreData task
 * follows the fragment lifecycle: onStop cancels it while it is running, and onStart starts a
 * fresh one if it was cancelled, so a screen left mid-download reloads when it is shown again.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.os.AsyncTask;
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
import android.widget.ProgressBar;

import com.zennefen.apps.dev.blynk.cbb.adapter.ListCategoryStoreAdapter;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.store.Category;
import com.zennefen.apps.dev.blynk.cbb.bean.store.Floor;
import com.zennefen.apps.dev.blynk.cbb.bean.store.Store;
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

public class ListCategoryStoreDirectionFragment extends Fragment {
    private View mainView;
    private FragmentActivity activity;
    private ListView listCategory;
    /**
     * Created once per view; onPreExecute clears all three so a restarted download never appends
     * duplicates.
     */
    private List<Store> stores;
    private List<Category> categories;
    private  List<Floor> floors;
    private ListCategoryStoreAdapter adapter;
    private String companyId;
    private ProgressBar spinner;
    /**
     * The only download in flight; the lifecycle methods below cancel and restart it.
     */
    private DownloadListStoreData task;
    private static String TAG = ListCategoryStoreDirectionFragment.class.getCanonicalName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.list_category_direction_fragment, container, false);
        activity = getActivity();
        AppConfig config = Util.getConfigFromPreference(getActivity());

        if (getActivity() instanceof SlidingMenuActivity) {
            ((SlidingMenuActivity) getActivity())
                    .customizedActionBarTitleDirectory("Directory");
        } else if (getActivity() instanceof TabMenuActivity) {
            ((TabMenuActivity) getActivity()).customizedActionBarTitleAndBack("Directory","Back");
        }

        listCategory = (ListView)mainView.findViewById(R.id.list_store);
        stores = new ArrayList<Store>();
        categories = new ArrayList<Category>();
        floors = new ArrayList<Floor>();
        spinner = (ProgressBar)mainView.findViewById(R.id.progressBar1);
        // Keeps the spinner drawn above the list.
        spinner.bringToFront();
        // Read once and used both in the download URL and as the key for the cached lists.
        companyId = Util.getConfigFromPreference(activity).companyId;

        task= new DownloadListStoreData();
        task.execute();

        ColorChanger.changeProductPageBackgroundColor((ViewGroup)mainView, config);

        return mainView;
    }

    /**
     * Cancelling a task that already completed has no effect, so this only stops a running
     * download.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(task!=null&&!task.isCancelled()){
            task.cancel(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a task that onStop cancelled is restarted; a finished one is left alone, so coming
        // back after a full load does not download again.
        if(task!=null&&task.isCancelled()){
            task= new DownloadListStoreData();
            task.execute();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Finished tasks are skipped so that onStart does not treat them as interrupted.
        if(task!=null&&!task.isCancelled()&&task.getStatus()!=AsyncTask.Status.FINISHED){
            task.cancel(true);
        }
    }

    /**
     * Fetches the directory data, fills the shared lists, caches them and binds the category list.
     */
    private class DownloadListStoreData extends AsyncTask<Store,Void,CommandResponse>{
        /**
         * Stays null when the request throws, which onPostExecute treats as nothing to show.
         */
        private CommandResponse response;

        @Override
        protected void onPreExecute() {
            spinner.setVisibility(View.VISIBLE);
            stores.clear();
            categories.clear();
            floors.clear();
        }

        @Override
        protected CommandResponse doInBackground(Store... params) {
            try{
                response = WebserviceAssessor.getData(ResourceManager.getAllStoreData(companyId),null);
            }catch(Exception e){
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            return response;
        }

        @Override
        protected void onPostExecute(CommandResponse response) {
            // A null or unsuccessful response leaves the lists empty after the clear in
            // onPreExecute and only hides the spinner.
            if(response!=null){
                if(response.success){
                    try{
                        String json = response.message;
                        Log.e(TAG,"ALOHA MESSAGE= "+json);



                        // Expected shape is
                        // {"Data":{"Stores":[...],"Categories":[...],"Floors":[...]}}; a missing
                        // key or wrong type throws JSONException, which is logged, and then
                        // nothing is cached or bound.
                        JSONObject dataObject = new JSONObject(json).getJSONObject("Data");
                        JSONArray storeArray = dataObject.getJSONArray("Stores");
                        JSONArray categoryArray = dataObject.getJSONArray("Categories");
                        JSONArray floorArray = dataObject.getJSONArray("Floors");

                        for(int i=0;i<storeArray.length();i++){
                            JSONObject obj = storeArray.getJSONObject(i);
                            Store store = new Store();
                            store.id = obj.getString("Id");
                            store.storeName = obj.getString("StoreName");
                            store.locationDescription = obj.getString("LocationDescription");
                            store.description = obj.getString("Description");
                            store.storeImage = obj.getString("StoreImage");
                            store.storeImageUrl = obj.getString("StoreImageUrl");
                            store.company = obj.getString("Company");
                            store.floor = obj.getString("Floor");
                            store.companyId = obj.getString("CompanyId");
                            store.category = obj.getString("Category");
                            stores.add(store);
                        }

                        for(int i=0;i<categoryArray.length();i++){
                            JSONObject obj = categoryArray.getJSONObject(i);
                            Category category = new Category();
                            category.id = obj.getString("Id");
                            category.categoryName = obj.getString("CategoryName");
                            category.categoryIcon = obj.getString("CategoryIcon");
                            category.categoryIconURL = obj.getString("CategoryIconURL");
                            category.companyId = obj.getString("CompanyId");
                            categories.add(category);
                        }

                        for(int i=0;i<floorArray.length();i++){
                            JSONObject obj = floorArray.getJSONObject(i);
                            Floor floor = new Floor();
                            floor.id = obj.getString("Id");
                            floor.outletId = obj.getString("OutletId");
                            floor.code= obj.getString("Code");
                            floor.name = obj.getString("Name");
                            floor.title = obj.getString("Title");
                            // Sequence is read as an int; every other field is read as a string.
                            floor.sequence = obj.getInt("Sequence");
                            floor.description = obj.getString("Description");
                            floor.mapImageUrl = obj.getString("MapImageUrl");
                            floor.companyId = obj.getString("CompanyId");
                            floors.add(floor);
                        }

                        // Caching happens only after all three arrays have parsed, and each list
                        // is stored under this company's id.
                        Util.saveStoreToPreference(activity, companyId, stores);
                        Util.saveCategoryToPreference(activity,companyId,categories);
                        Util.saveFloorToPreference(activity,companyId,floors);

                        // Only the categories are shown here; stores and floors are just cached.
                        adapter = new ListCategoryStoreAdapter(activity,categories, R.layout.list_category_store_adapter);
                        listCategory.setAdapter(adapter);
                        listCategory.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The tapped category is taken from the adapter by its position.
                                Category category =(Category)listCategory.getAdapter().getItem(position);

                                Fragment fragment = new ListStoreFragment();
                                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                Bundle bundle = new Bundle();
                                // The next screen receives the category id under "choosenCategory"
                                // and its display name under "categoryName".
                                bundle.putString("choosenCategory", category.id);
                                bundle.putString("categoryName", category.categoryName);
                                fragment.setArguments(bundle);
                                transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                                transaction.replace(R.id.frame_container, fragment);
                                // Added to the back stack so that back returns to this directory
                                // list.
                                transaction.addToBackStack(null);
                                transaction.commit();
                            }
                        });
                    }catch(JSONException e){
                        Log.e(TAG,e.getMessage());
                    }
                }
            }
            spinner.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled() {
            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the spinner has
            // to be hidden here as well.
            spinner.setVisibility(View.GONE);
        }
    }

}
