/*
 * Shows one product's detail page. onCreateView picks a layout by screen size, reads the product
 * JSON and its pager position from the fragment arguments, and wires click handlers for the review
 * panel, rating stars, share rows and cart icon. It then starts DownloadProductDetail, whose
 * onPostExecute parses the server answer and calls displayAllProductAttributes to fill the image
 * pager and the size and color option rows. Rating state lives in givenRatings and starSelected,
 * which SubmitReviewProduct reads when posting a review. The static activity field is the Context
 * for the nested tasks, including DownloadImage started from the static page fragment.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.npi.blureffect.ImageUtils;
import com.polites.android.GestureImageView;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.Attributes;
import com.zennefen.apps.dev.blynk.cbb.bean.DynamicAttribute;
import com.zennefen.apps.dev.blynk.cbb.bean.ImageDetail;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.bean.ProductDetail;
import com.zennefen.apps.dev.blynk.cbb.bean.SelectedProductAttributes;
import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.util.BlynkProgressDialog;
import com.zennefen.apps.dev.blynk.cbb.util.Cache;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;
import com.zennefen.apps.dev.blynk.cbb.util.imageurl.ImageLoader;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The arguments must hold choosenProduct (a Product as JSON), position (zero-based index) and
 * totalProduct before the view is created, because onCreateView reads them from getArguments
 * directly.
 */
@SuppressLint("ValidFragment")
public class ProductDetailVersionTwoFragment extends Fragment {

	private final static String TAG = ProductDetailVersionTwoFragment.class.getCanonicalName();
	/**
	 * Static, so DownloadImage, started from the static ScreenSlidePageFragment through a detached
	 * instance, can still reach a Context. Each onCreateView overwrites it, so all instances share
	 * the activity that most recently created a view.
	 */
	private static FragmentActivity activity;
	private View mainView;
	private LinearLayout labelContainer;
	private LinearLayout infoShare;
	private LinearLayout buttonContainer;
	private RelativeLayout descriptions;
	private TextView infoDesc;
	private boolean descShow;
	/**
	 * Tracks whether shareContainer is shown; the share icon flips it on each tap, starting from
	 * false.
	 */
	private boolean shareDialog;
	/**
	 * Holds the screen size bucket, the screenLayout value masked with SCREENLAYOUT_SIZE_MASK,
	 * which chooses the layout.
	 */
	private int actualScreen;
	/**
	 * Width from Util.getWidthFromScreenMetrics, compared only against 360 on normal-size screens.
	 */
	private float smallestWidth;
	/**
	 * Raw Product JSON from the arguments; it is parsed into product and also forwarded unchanged
	 * to the Facebook and Twitter activities.
	 */
	private String choosenProduct;
	private String compId;
	private Product product;
	private int productSize;
	/**
	 * Zero-based index of this product in the list; the counter shows position + 1 over
	 * productSize.
	 */
	private int position;
	private TextView productName;
	private TextView numberProduct;
	/**
	 * One flag shared by every attribute button that displayImage and displayText add, so each tap
	 * toggles against the last recorded state rather than per container.
	 */
	private boolean optionVisible;
	private boolean sizeVisible;
	/**
	 * Working copies of the detail's dynamic attributes, cleared and refilled for each attribute
	 * handled.
	 */
	private List<DynamicAttribute> imageDynamicAttributes;
	private List<DynamicAttribute> textDynamicAttributes;
	private LinearLayout colorOptionContainer;
	private LinearLayout sizeOptionContainer;
	private ImageView addToShoppingCart;
	private ImageView reviewProduct;
	private RelativeLayout reviewContainer;
	private boolean showReview;
	private ImageView starOne;
	private ImageView starTwo;
	private ImageView starThree;
	private ImageView starFour;
	private ImageView starFive;
	private Button cancelButton;
	private Button submitButton;
	private ImageView closeButton;
	/**
	 * Selected state per star view; giveRating replaces its contents, and the star handlers read
	 * it before toggling.
	 */
	private Map<ImageView, Boolean> givenRatings;
	/**
	 * Number of stars currently selected, sent as Rating by SubmitReviewProduct.
	 */
	private int starSelected;
	private User user;
	private EditText userComment;
	private LinearLayout shareContainer;
	private ImageView share;
	private TableRow rowFacebook;
	private TableRow rowTwitter;
	private ViewPager viewPager;
	private TableRow rowOther;
	private ImageView infoImage;
	private SharedPreferences sharedPrefs;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		
		// Stored first because config lookup, dialogs, dp conversion and the tasks all use this
		// field.
		activity = getActivity();
		
		AppConfig config = Util.getConfigFromPreference(activity);
		// The company id scopes the shopping cart preference key used by the cart handler.
		compId = config.companyId;
		
		// mengganti warna tabMenuActivity
		if (activity instanceof TabMenuActivity) {
			TabMenuActivity sc = (TabMenuActivity)activity;
			ImageView productIcon = (ImageView)activity.findViewById(R.id.product_icon);
			TextView productText = (TextView)activity.findViewById(R.id.product_text);
			// Recolors the product tab entry so it shows as active, then hides the tab menu while
			// the detail is open.
			sc.changeColor(productIcon, productText);
			
			Util.hideTabMenu(activity);
		}
		
		// check ukuran layout berdasarkan kode numeriknya
    	actualScreen = getResources().getConfiguration().screenLayout & 
        		Configuration.SCREENLAYOUT_SIZE_MASK;
    	smallestWidth = Util.getWidthFromScreenMetrics(activity);
    	
    	// check ukuran layout
        switch (actualScreen) {
        	  // Small screens use the older detail layout; large and other sizes use the
        	  // version-two layout.
        	  case Configuration.SCREENLAYOUT_SIZE_SMALL: 
        		  mainView = inflater.inflate(R.layout.product_detail_fragment, container, false);
        		  break;
        	  case Configuration.SCREENLAYOUT_SIZE_NORMAL: 
        		  // On normal screens the width decides: for example a width of 320 gets the older
        		  // layout, while 360 or more gets version two.
        		  if (smallestWidth >= 360) {
        			  mainView = inflater.inflate(R.layout.product_detail_version_two, container, false);
        		  } else {
        			  mainView = inflater.inflate(R.layout.product_detail_fragment, container, false);
        		  }
                  break;
        	  case Configuration.SCREENLAYOUT_SIZE_LARGE: 
        		  Log.e(TAG, "ACTUAAAALLL WIDTH " + "Large ");
        		  mainView = inflater.inflate(R.layout.product_detail_version_two, container, false);
        		  break;
        	  default:
        		  Log.e(TAG, "Screen size is neither large, normal or small");
        		  mainView = inflater.inflate(R.layout.product_detail_version_two, container, false);
        }
		
		// Every id looked up here and below must exist in whichever layout was inflated, since
		// handlers are attached to these views right away.
		labelContainer = (LinearLayout)mainView.findViewById(R.id.label_container);
		infoShare = (LinearLayout)mainView.findViewById(R.id.info_share);
		buttonContainer = (LinearLayout)mainView.findViewById(R.id.button_container);
		descriptions = (RelativeLayout)mainView.findViewById(R.id.descriptions);
		infoDesc = (TextView)mainView.findViewById(R.id.product_info);
		
		ImageUtils.getScreenWidth(activity);
		
		Bundle bundle = getArguments();
	    // Read without a null check, so a missing bundle fails here.
	    choosenProduct = bundle.getString("choosenProduct");
	    position = bundle.getInt("position");
	    productSize = bundle.getInt("totalProduct");
	    
		productName = (TextView)mainView.findViewById(R.id.product_name);
		numberProduct = (TextView)mainView.findViewById(R.id.number_product);
		optionVisible = false;
		imageDynamicAttributes = new ArrayList<DynamicAttribute>();
		textDynamicAttributes = new ArrayList<DynamicAttribute>();
		colorOptionContainer = (LinearLayout)mainView.findViewById(R.id.image_option_container);
		sizeOptionContainer = (LinearLayout)mainView.findViewById(R.id.size_option_container);
		
		reviewContainer = (RelativeLayout)mainView.findViewById(R.id.product_review_container);
		starOne = (ImageView)mainView.findViewById(R.id.star_one);
		starTwo = (ImageView)mainView.findViewById(R.id.star_two);
		starThree = (ImageView)mainView.findViewById(R.id.star_three);
		starFour = (ImageView)mainView.findViewById(R.id.star_four);
		starFive = (ImageView)mainView.findViewById(R.id.star_five);
		cancelButton = (Button)mainView.findViewById(R.id.cancel_button);
		reviewProduct = (ImageView)mainView.findViewById(R.id.star);
		// Opens the review panel by hiding every other section, the image pager included.
		reviewProduct.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reviewContainer.setVisibility(View.VISIBLE);
				labelContainer.setVisibility(View.GONE);
				infoShare.setVisibility(View.GONE);
				buttonContainer.setVisibility(View.GONE);
				descriptions.setVisibility(View.GONE);
				viewPager.setVisibility(View.GONE);
			}
		});
		showReview = false;
		// Cancel restores the product sections and the pager and keeps the description hidden.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reviewContainer.setVisibility(View.GONE);
				labelContainer.setVisibility(View.VISIBLE);
				infoShare.setVisibility(View.VISIBLE);
				buttonContainer.setVisibility(View.VISIBLE);
				descriptions.setVisibility(View.GONE);
				viewPager.setVisibility(View.VISIBLE);
			}
		});
		
		// All five stars start unselected, matching starSelected = 0.
		givenRatings = new HashMap<ImageView, Boolean>();
		givenRatings.put(starOne, false);
		givenRatings.put(starTwo, false);
		givenRatings.put(starThree, false);
		givenRatings.put(starFour, false);
		givenRatings.put(starFive, false);
		starSelected = 0;
		
		// Each star handler reads the old state first: getRatingStar derives the new count from
		// it, then giveRating flips the star. For example, tapping starThree while it is gray and
		// the count is 0 gives a count of 1 and a yellow star. The count is how many stars are
		// lit, not the position of the star tapped.
		starOne.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean selected = givenRatings.get(starOne);
				starSelected = getRatingStar(selected, starSelected);
				
				giveRating(starOne, selected);
			}
		});
		starTwo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean selected = givenRatings.get(starTwo);
				starSelected = getRatingStar(selected, starSelected);
				
				giveRating(starTwo, selected);
			}
		});
		starThree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean selected = givenRatings.get(starThree);
				starSelected = getRatingStar(selected, starSelected);
				
				giveRating(starThree, selected);
			}
		});
		starFour.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean selected = givenRatings.get(starFour);
				starSelected = getRatingStar(selected, starSelected);
				
				giveRating(starFour, selected);
			}
		});
		starFive.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean selected = givenRatings.get(starFive);
				starSelected = getRatingStar(selected, starSelected);
				
				giveRating(starFive, selected);
			}
		});
		
		closeButton = (ImageView)mainView.findViewById(R.id.close_button);
		// Restores the product sections hidden by the info handler and hides the description. The
		// pager is not touched because the info handler leaves it visible.
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e(TAG,"invisible");
				labelContainer.setVisibility(View.VISIBLE);
				infoShare.setVisibility(View.VISIBLE);
				buttonContainer.setVisibility(View.VISIBLE);
				descriptions.setVisibility(View.INVISIBLE);
			}
		});

		// Read once per onCreateView; a sign-in done through the dialog is seen only when this
		// view is created again, for example on returning from the back stack.
		user = Util.getUserFromPreference(activity);
		userComment = (EditText)mainView.findViewById(R.id.user_comment);
		submitButton = (Button)mainView.findViewById(R.id.submit_button);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (user != null) {
					String commentText = userComment.getText().toString();
					String username = user.firstName;
					// Only the comment and the first name are passed. The rating comes from
					// starSelected when the task runs.
					new SubmitReviewProduct().execute(new String[]{commentText, username});
				// if user is not logged in yet
				} else {
					showSignInAlertDialog("In order to submit review, please sign in");
				}
				
			}
		});
		
		shareContainer = (LinearLayout)mainView.findViewById(R.id.share_container);
		share = (ImageView)mainView.findViewById(R.id.share);
		// The share icon toggles the share panel, using shareDialog to remember its state.
		share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (shareDialog == false) {
					shareContainer.setVisibility(View.VISIBLE);
					shareDialog = true;
				} else {
					shareContainer.setVisibility(View.INVISIBLE);
					shareDialog = false;
				}
				
			}
		});
		
		final Gson gson = Util.getGson();
		// Parsed before the cart handler and the download task, both of which use product.
		product = gson.fromJson(choosenProduct, Product.class);
		
		addToShoppingCart = (ImageView)mainView.findViewById(R.id.shopping_cart_icon);
		addToShoppingCart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The confirmation dialog is shown before the cart is written.
				showAlertDialog("Added", activity.getResources().getString(R.string.shopping_cart_added));
				// this page makes no choice: the product's own id keys its cart line
				product.mapAttributes = new HashMap<String, SelectedProductAttributes>();
				product.attributes = product.id;
				
				// get product that exist from shared preference
				sharedPrefs = activity.getSharedPreferences("Blynk preference", Context.MODE_PRIVATE);
				Type type = new TypeToken<List<Product>>(){}.getType();
				String productListString;
				String prodJson = sharedPrefs.getString("List shopping cart_"+compId, null);
				// No stored cart starts a one-item list. Otherwise the product is appended, so
				// adding the same product twice stores two entries and the badge shows 2.
				if (prodJson == null) {
					Log.e(TAG, "from pref null");
					List<Product> products = new ArrayList<Product>();
					products.add(product);
					productListString = gson.toJson(products, type);
				} else {
					Log.e(TAG, "from pref not null");
					List<Product> cartProducts = new Gson().fromJson(prodJson, type);
					cartProducts.add(product);
					productListString = gson.toJson(cartProducts, type);
				}
				
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString("List shopping cart_"+compId, productListString);
				// commit writes synchronously, so the badge code below reads the list that was
				// just saved.
				editor.commit();
				
				//update shopping cart icon notification
				if (activity instanceof TabMenuActivity) {
					TextView tv = (TextView)activity.findViewById(R.id.shopping_cart_notification);
					SharedPreferences sharedPrefs = activity.getSharedPreferences("Blynk preference", 
							Context.MODE_PRIVATE);
					Gson gson = new Gson();
					Type listOfObject = new TypeToken<List<Product>>(){}.getType();
					// The badge counts the entries under the key the cart was just written to.
					String productsValue = sharedPrefs.getString("List shopping cart_"+compId, null);
					if (productsValue != null) {
						// An empty stored string hides the badge instead of being parsed.
						if (!productsValue.isEmpty()) {
							List<Product> products = gson.fromJson(productsValue, listOfObject);
							tv.setText("" + products.size());
							tv.setVisibility(View.VISIBLE);
						} else {
							tv.setVisibility(View.INVISIBLE);
						}
					} else {
						tv.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
		
		rowFacebook = (TableRow)mainView.findViewById(R.id.row_facebook);
		rowFacebook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Forwards the same product JSON, position and total so the share screen can
				// rebuild the product. originActivity is "TAB" under TabMenuActivity and "SLIDING"
				// otherwise.
				Intent intent = new Intent(activity, FacebookActivity.class);
				intent.putExtra("choosenProduct", choosenProduct);
				intent.putExtra("position", position);
				intent.putExtra("totalProduct", productSize);
				
				if (getActivity() instanceof TabMenuActivity) {
					intent.putExtra("originActivity", "TAB");
		    	} else {
		    		intent.putExtra("originActivity", "SLIDING");
		    	}
				
				startActivity(intent);
			}
		});
		
		rowTwitter = (TableRow)mainView.findViewById(R.id.row_twitter);
		rowTwitter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same extras and origin tag as the Facebook row, sent to TwitterActivity.
				Intent intent = new Intent(activity, TwitterActivity.class);
				intent.putExtra("choosenProduct", choosenProduct);
				intent.putExtra("position", position);
				intent.putExtra("totalProduct", productSize);
				
				if (getActivity() instanceof TabMenuActivity) {
					intent.putExtra("originActivity", "TAB");
		    	} else {
		    		intent.putExtra("originActivity", "SLIDING");
		    	}
				
				startActivity(intent);
			}
		});
		
		rowOther = (TableRow)mainView.findViewById(R.id.row_other);
		rowOther.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Generic share chooser. The text sent is the literal string here, with no product
				// data added.
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "This is the text that will be shared.");
				startActivity(Intent.createChooser(sharingIntent,"Share using"));
			}
		});
		
		viewPager = (ViewPager)mainView.findViewById(R.id.image_pager);
		infoImage = (ImageView)mainView.findViewById(R.id.info);
		// Started last so that every view field onPostExecute touches (pager, containers, info
		// icon) is already assigned.
		new DownloadProductDetail(product).execute();
		
		ColorChanger.changeProductPageBackgroundColor((ViewGroup)mainView, config);
		
		return mainView;
	}
	
	/**
	 * Selected stars count down and unselected stars count up. For example, with count 2, tapping
	 * a lit star gives 1. Because each star toggles only its own flag, the count stays between 0
	 * and 5 under these handlers.
	 */
	private int getRatingStar(boolean selected, int star) {
		if (selected == true && star <= 5) {
			star = star - 1;
		} else if (selected == false && star >= 0) {
			star = star + 1;
		}
		
		return star;
	}
	
	/**
	 * Shows a simple dialog with one neutral close button.
	 */
	private void showAlertDialog(String title, String message) {
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);

		ad.setTitle(title);
		ad.setMessage(message);

		ad.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}
	
	/**
	 * Runs on the UI thread from DownloadProductDetail.onPostExecute. detail.product is the same
	 * object as product, since the task was built with it. For example, position 0 and total 8
	 * show "1/8".
	 */
	private void displayAllProductAttributes(ProductDetail detail) {
		final ProductDetail prodDetail = detail;
		productName.setText(prodDetail.product.name);
		int currentNumber = position + 1;
		numberProduct.setText(currentNumber+"/"+productSize);
		
		// The description is HTML, parsed each time the info icon is tapped.
		final String html = product.description;
		infoImage.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				Spanned spanned = Html.fromHtml(html);
				
				infoDesc.setText(spanned);
				// Linkify adds web, email, phone and map links, and LinkMovementMethod makes those
				// links respond to taps inside the TextView.
				Linkify.addLinks(infoDesc, Linkify.ALL);
				infoDesc.setMovementMethod(LinkMovementMethod.getInstance());
				
				
				Log.e(TAG,"visible");
				// Switches to the description view and hides the labels, buttons, share panel and
				// color options. closeButton brings back the labels, the share area and the
				// buttons.
				labelContainer.setVisibility(View.INVISIBLE);
				infoShare.setVisibility(View.INVISIBLE);
				buttonContainer.setVisibility(View.INVISIBLE);
				shareContainer.setVisibility(View.INVISIBLE);
				descriptions.setVisibility(View.VISIBLE);
				colorOptionContainer.setVisibility(View.INVISIBLE);
				descShow = true;
			}
		});

		// One pager page per image, each built from the image's thumbnail URL.
		List<Fragment> fragments = getFragments(prodDetail.images);
		// Pages are nested inside this fragment, so the child fragment manager owns them.
		ScreenSlidePagerAdapter adapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), fragments);
		viewPager.setAdapter(adapter);

		List<Attributes> productAttributes = prodDetail.attributes;
		if (productAttributes != null) {
			// Only attributes named "Size" or "Color" (any case) are shown; others are skipped.
			// Each match appends one button to buttonContainer and its options to the matching
			// container, so two Size attributes would both append to sizeOptionContainer.
			for(int i=0; i<productAttributes.size(); i++) {
				Attributes attr = productAttributes.get(i);
				boolean displayImage = attr.displayImage;
				String attrName = attr.attributeName;

				if (attrName.equalsIgnoreCase("Size")) {
					if (displayImage == true) {
						// get linear layout of size
						fillImageDynamicAttributes(attr, prodDetail, sizeOptionContainer); 
						displayImage(attr, prodDetail, sizeOptionContainer);
					} else {
						fillTextDynamicAttributes(attr, prodDetail, sizeOptionContainer);
						displayText(attr, prodDetail, sizeOptionContainer);
					}
				} else if (attrName.equalsIgnoreCase("Color")) {
					if (displayImage == true) {
						// get linear layout of color
						fillImageDynamicAttributes(attr, prodDetail, colorOptionContainer);
						displayImage(attr, prodDetail, colorOptionContainer);
					} else {
						fillTextDynamicAttributes(attr, prodDetail, colorOptionContainer);
						displayText(attr, prodDetail, colorOptionContainer);
					}
				}
			}
		}
	}
	
    /**
     * Adds a 30dp square icon, with a 30dp left and 10dp top margin, to buttonContainer. Tapping
     * it toggles the given option container using the shared optionVisible flag.
     */
    private void displayImage(Attributes attr, ProductDetail detail, final LinearLayout linearLayout) {
    	final LinearLayout layout = linearLayout;
    	int pixels = (int) Util.convertDpToPixels((float)30, activity);
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pixels, pixels);
    	params.setMargins((int) Util.convertDpToPixels((float)30, activity), 
    			(int) Util.convertDpToPixels((float)10, activity), 0, 0);
    	ImageView image = new ImageView(activity);
    	// Loaded through the shared image loader, with R.drawable.empty as the placeholder.
    	Cache.get().getImageLoader(activity).displayImage(image, attr.imageUrl, R.drawable.empty, 20);
    	image.setLayoutParams(params);
    	
    	buttonContainer.addView(image);
    	image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (optionVisible == false) {
					Log.e(TAG,"visible");
					layout.setVisibility(View.VISIBLE);
					optionVisible = true;
				} else {
					Log.e(TAG,"invisible");
					layout.setVisibility(View.INVISIBLE);
					optionVisible = false;
				}
			}
		});
    }
    
    /**
     * Text counterpart of displayImage. The button shows the attribute name in bold white 20sp and
     * toggles the same container with the same shared flag.
     */
    private void displayText(Attributes attr, ProductDetail detail, final LinearLayout linearLayout) {
    	final LinearLayout layout = linearLayout;
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
    			ViewGroup.LayoutParams.WRAP_CONTENT);
    	params.setMargins((int)Util.convertDpToPixels((float)30, activity),
    			(int)Util.convertDpToPixels((float)10, activity), 0, 0);
    	TextView text = new TextView(activity);
    	text.setTextColor(activity.getResources().getColor(R.color.white_theme));
    	text.setTypeface(Typeface.DEFAULT_BOLD);
    	text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    	text.setText(attr.attributeName);
    	text.setLayoutParams(params);
    	
    	buttonContainer.addView(text);
    	text.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (optionVisible == false) {
					Log.e(TAG,"visible");
					layout.setVisibility(View.VISIBLE);
					optionVisible = true;
				} else {
					Log.e(TAG,"invisible");
					layout.setVisibility(View.INVISIBLE);
					optionVisible = false;
				}
			}
		});
    }
	
    private void fillImageDynamicAttributes(Attributes attr, ProductDetail detail, 
    		LinearLayout linearLayout) {
    	// This clears the fragment's own list, then copies the detail's values into it, so the
    	// detail's list is left untouched.
    	imageDynamicAttributes.clear();
    	imageDynamicAttributes.addAll(detail.dynamicAttributes);
    	// Only values whose attributeId matches this attribute (any case) get an icon. For
    	// example, with five dynamic values of which three match, three icons are added.
    	String attrId = attr.attributeId;
    	
    	int imgPixels = (int) Util.convertDpToPixels((float)30, activity);
    	
    	for (DynamicAttribute da : imageDynamicAttributes) {
			if (attrId.equalsIgnoreCase(da.attributeId)) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imgPixels, imgPixels);
				params.setMargins((int) Util.convertDpToPixels((float)10, activity),
		    			(int) Util.convertDpToPixels((float)23, activity), 0, 0);
				ImageView image = new ImageView(activity);
				// Padding is in raw pixels, while the size and margins above are converted from
				// dp.
				image.setPadding(15, 5, 0, 0);
				Cache.get().getImageLoader(activity).displayImage(image, da.imageUrl, 
						R.drawable.empty, 40);
				image.setLayoutParams(params);
				
				linearLayout.addView(image);
    		}
    	}
    }
	
    /**
     * Adds one wrap-content TextView per matching dynamic value, showing its valueLabel.
     */
    private void fillTextDynamicAttributes(Attributes attr, ProductDetail detail, 
    		LinearLayout linearLayout) {
    	textDynamicAttributes.clear();
    	textDynamicAttributes.addAll(detail.dynamicAttributes);
    	String attrId = attr.attributeId;
    	
    	for (DynamicAttribute da : textDynamicAttributes) {
			if (attrId.equalsIgnoreCase(da.attributeId)) {
				LinearLayout.LayoutParams paramSize = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				TextView TextAttr = new TextView(activity);
				TextAttr.setLayoutParams(paramSize);
				TextAttr.setText(da.valueLabel);
	    		linearLayout.addView(TextAttr);
			}
    	}
    }
    
	/**
	 * Builds a copy of the map, updates the tapped star in the copy, then replaces the contents of
	 * givenRatings. A star becoming selected is tinted yellow; a star being deselected is tinted
	 * gray.
	 */
	private void giveRating(ImageView image, Boolean selected) {
		Map<ImageView, Boolean> tempMap = new HashMap<ImageView, Boolean>();
		tempMap.putAll(givenRatings);
		
		if (selected == false) {
			image.setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
			tempMap.put(image, true);
		} else {
			image.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
			tempMap.put(image, false);
		}
		
		givenRatings.clear();
		givenRatings.putAll(tempMap);
	}
	
	/**
	 * Fetches the product detail off the UI thread, then parses it and builds the views in
	 * onPostExecute on the UI thread. A progress dialog covers the whole run.
	 */
	private class DownloadProductDetail extends AsyncTask <Object, Void, CommandResponse> {

		private Product choosenProduct;
		private List<Attributes> attributes;
		private List<ImageDetail> imageDetails;
		private List<DynamicAttribute> dynamicAttributes;
		private ProductDetail prodDetail;
		private CommandResponse response;
		private BlynkProgressDialog progressDialog;
		
		public DownloadProductDetail(Product choosenProduct) {
			this.choosenProduct = choosenProduct;
		}
		
		@Override
		protected void onPreExecute() {
			Log.e(TAG, "INSIDE PRE EXECUTE");
			// The lists are created fresh for each run; onPostExecute fills them from the JSON.
			progressDialog = BlynkProgressDialog.show(activity, "title", "message");
			attributes = new ArrayList<Attributes>();
			imageDetails = new ArrayList<ImageDetail>();
			dynamicAttributes = new ArrayList<DynamicAttribute>();
		}
		
		@Override
		protected CommandResponse doInBackground(Object... params) {
			try {
				String productId = choosenProduct.id;
				// On IOException or a non-200 answer the response stays null and onPostExecute only
				// dismisses the dialog.
				response = WebserviceAssessor.getData(ResourceManager.getProductDetail(productId), null);
			} catch (IOException | IllegalArgumentException e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
				progressDialog.dismiss();
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(CommandResponse response) {
			// A response that is present but not successful also skips parsing, leaving the page
			// with only its static views.
			if (response != null && response.success) {
				dynamicAttributes.clear();
				try {
					String json = response.message;
					// The answer must have a top-level "Data" object. Any missing key or wrong
					// type throws JSONException, which skips displayAllProductAttributes entirely,
					// even when some lists were already filled.
					JSONObject dataObject = new JSONObject(json).getJSONObject("Data");
					
					JSONArray attributesArray = dataObject.getJSONArray("Attributes");
					for (int i=0; i<attributesArray.length(); i++) {
						Attributes attr = new Attributes();
						JSONObject jObject = attributesArray.getJSONObject(i);
						attr.attributeName = jObject.getString("AttributeName");
						attr.attributeId = jObject.getString("AttributeId");
						attr.isDynamic = jObject.getBoolean("IsDynamic");
						attr.sequence = jObject.getInt("Sequence");
						attr.attributeGroup = jObject.getString("AttributeGroup");
						attr.valueLabel = jObject.getString("ValueLabel");
						attr.displayImage = jObject.getBoolean("DisplayImage");
						attr.imageUrl = jObject.getString("ImageUrl");
						
						attributes.add(attr);
					}
					
					JSONArray imagesArray = dataObject.getJSONArray("Images");
					for (int i=0; i<imagesArray.length(); i++) {
						ImageDetail image = new ImageDetail();
						JSONObject jObject = imagesArray.getJSONObject(i);
						image.id = jObject.getString("Id");
						Log.e(TAG, "id pass");
						image.productId = jObject.getString("ProductId");
						Log.e(TAG, "prod id pass");
						image.label = jObject.getString("Label");
						Log.e(TAG, "label pass");
						image.sequence = jObject.getInt("Sequence");
						Log.e(TAG, "sequence pass");
						image.thumbnailUrl = jObject.getString("ThumbnailUrl");
						Log.e(TAG, "thumnail pass");
						image.smallUrl = jObject.getString("SmallUrl");
						Log.e(TAG, "small pass");
						image.largeUrl = jObject.getString("LargeUrl");
						Log.e(TAG, "large pass");
						image.excluded = jObject.getBoolean("Excluded");
						Log.e(TAG, "exc pass");
						
						imageDetails.add(image);
					}
					
					// DynamicAttributes is an object keyed by attribute id. Every parsed attribute
					// needs an array under its id, or the whole display is skipped.
					JSONObject dynamicAttrArray = dataObject.getJSONObject("DynamicAttributes");
					for (Attributes attr : attributes) {
						JSONArray dAttrArray = dynamicAttrArray.getJSONArray(attr.attributeId);
						for (int i=0; i<dAttrArray.length(); i++) {
							DynamicAttribute dynamic = new DynamicAttribute();
							JSONObject jObject = dAttrArray.getJSONObject(i);
							dynamic.id = jObject.getString("Id");
							Log.e(TAG, "id");
							dynamic.attributeId = jObject.getString("AttributeId");
							Log.e(TAG, "attr id");
							dynamic.valueLabel = jObject.getString("ValueLabel");
							Log.e(TAG, "val label");
							dynamic.isDefault = jObject.getBoolean("IsDefault");
							Log.e(TAG, "is default");
							dynamic.imageUrl  = jObject.getString("ImageUrl");
							Log.e(TAG, "iamge url");
							
							dynamicAttributes.add(dynamic);
						}
					}
					
					// The detail reuses the product passed to the constructor, which is the
					// fragment's product.
					prodDetail = new ProductDetail();
					prodDetail.product = choosenProduct;
					prodDetail.attributes = attributes;
					prodDetail.images = imageDetails;
					prodDetail.dynamicAttributes = dynamicAttributes;
					displayAllProductAttributes(prodDetail);
					
				} catch (JSONException e) {
					Log.e(TAG, "ERROR = " + e.getMessage());
				}
			}
			// Dismissed whatever the outcome, including a failed parse.
			progressDialog.dismiss();
			
		}
		
	}
	
	/**
	 * Posts a review. params[0] is the comment text and params[1] the author name, while the
	 * rating comes from starSelected.
	 */
	private class SubmitReviewProduct extends AsyncTask <String, Void, CommandResponse> {
		String commentText;
		String username;
		private CommandResponse response;
		private BlynkProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			progressDialog = BlynkProgressDialog.show(activity, "title", "message");
		}
		
		@Override
		protected CommandResponse doInBackground(String... params) {
			
			try {
				commentText = params[0];
				username = params[1];
				Log.e(TAG, "STAR SELECTED = " + starSelected);
				Log.e(TAG, "USER COMENT = " + commentText);
				Date date = new Date();
				// The timestamp uses local time with no zone. The space between date and time is
				// replaced by "T", giving the form yyyy-MM-ddTHH:mm:ss.
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String dates[] = (dateFormat.format(date)).split(" ");
				String createdOn = dates[0] + "T" + dates[1];
				
				// Request body keys are ProductId, Author, Rating, Text and ReviewedOn.
				Map<String, Object> feedbackData = new HashMap<String, Object>();
				feedbackData.put("ProductId", product.id);
				feedbackData.put("Author", username);
				feedbackData.put("Rating", starSelected);
				feedbackData.put("Text", commentText);
				feedbackData.put("ReviewedOn", createdOn);
				
				response = WebserviceAssessor.postData(ResourceManager.submitProductReview(), feedbackData);
			} catch (IOException e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(CommandResponse response) {
			// Only a successful answer shows the thank-you dialog; any other result closes the
			// progress dialog silently.
			if (response != null) {
				if (response.success) {
					showAlertDialog("Product Review", "Thank you for submitting product review");
				}
			}
			
			progressDialog.dismiss();
		}
		
	}
	
	/**
	 * Serves pre-built page fragments by index; the list size is the page count.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
    	private List<Fragment> fragments;
	    public ScreenSlidePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
	        super(fm);
	        this.fragments = fragments;
	    }

	    @Override
	    public Fragment getItem(int position) {
	        return this.fragments.get(position);
	    }

	    @Override
	    public int getCount() {
	        return this.fragments.size();
	    }
	    
	}
    
    /**
     * Builds one page fragment per image using its thumbnail URL and a requested size of 100. An
     * empty image list gives an empty pager.
     */
    private List<Fragment> getFragments(List<ImageDetail> images){
    	List<Fragment> fragments = new ArrayList<Fragment>();
    	
        for (ImageDetail img : images) {
        	Fragment frm = ProductDetailVersionTwoFragment.newInstanceScreenSlidePageFragment(
        			img.thumbnailUrl, 100);
        	fragments.add(frm);
		}
        
        return fragments;
    }
    
    /**
     * Packs url and reqSize into the arguments so the page can read them again after the framework
     * recreates it.
     */
    public static final ScreenSlidePageFragment newInstanceScreenSlidePageFragment(String url, int size) {
		ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
		
		Bundle bundle = new Bundle(2);
		
		bundle.putString("url", url);
		bundle.putInt("reqSize", size);
	
		fragment.setArguments(bundle);
	
		return fragment;
	}
    
    /**
     * Static with a no-argument constructor, so the framework can recreate it from its arguments.
     */
    public static class ScreenSlidePageFragment extends Fragment {
    	private String url;
    	private int reqSize;

    	@Override
    	public View onCreateView(LayoutInflater inflater, ViewGroup container,
    			Bundle savedInstanceState) {
    		url = getArguments().getString("url");
    		reqSize = getArguments().getInt("reqSize");

    		ViewGroup rootView = (ViewGroup) inflater.inflate(
    				R.layout.image_detail_fragment, container, false);
    		GestureImageView imageView = (GestureImageView) rootView.findViewById(R.id.large_product_image);
    		
    		// The new outer instance is never attached. It exists only to construct the inner
    		// DownloadImage, which reaches its Context through the static activity field.
    		ProductDetailVersionTwoFragment productFrag = new ProductDetailVersionTwoFragment();
    		DownloadImage dImage = productFrag.new DownloadImage(imageView, url, 200);
    	    dImage.execute();
    		
    		return rootView;
    	}

    }
    
    /**
     * The positive button swaps R.id.frame_container to UserLoginFragment and adds the change to
     * the back stack, so Back returns to this product.
     */
    private void showSignInAlertDialog(String message) {
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);

		ad.setTitle("Sign in required");
		ad.setMessage(message);

		ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		ad.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Fragment fragment = new UserLoginFragment();
		        FragmentManager fragmentManager = getFragmentManager();
		        FragmentTransaction transaction = fragmentManager.beginTransaction();
		        transaction.replace(R.id.frame_container, fragment);
		        transaction.addToBackStack(null);
		        transaction.commit();
		        
				dialog.cancel();
			}
		}).show();
	}
    
    /**
     * Loads a bitmap through the shared ImageLoader in the background, then sets it on the given
     * ImageView on the UI thread.
     */
    public class DownloadImage extends AsyncTask<Void, Void, Bitmap> {

		private String imageUrl;
		private Integer requestSize;
		private ImageView image;
		
		public DownloadImage(ImageView image, String imageUrl, Integer requestSize) {
			super();
			this.imageUrl = imageUrl;
			this.requestSize = requestSize;
			this.image = image;
		}
		
		@Override
		protected void onPreExecute() {
			Log.e(TAG, "ON PRE EXCEUTE");
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			Log.e(TAG, "do in background");
			Cache cache = Cache.get();
			ImageLoader imageLoader = cache.getImageLoader(activity);
			// The ImageLoader is asked for a bitmap at the requested size.
			Bitmap bmp = imageLoader.getBitmap(this.imageUrl, this.requestSize);
			return bmp;
		}
		
		 @Override
        protected void onPostExecute(Bitmap bmp) {
			 Log.e(TAG, "on PostExecute");
			 Log.e(TAG, "bmp ada = " + bmp);
			 // The bitmap is wrapped in a BitmapDrawable before it is set on the view.
			 Drawable background = new BitmapDrawable(bmp);
             image.setImageDrawable(background);
        }
		 
	}
    
}
