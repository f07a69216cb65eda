/*
 * Shows one product from the JSON strings passed as fragment arguments and starts a background
 * download of its full detail: attributes, images, per-attribute values, value matrices and matrix
 * images. When the download finishes, it builds one selector per attribute, the image pager, the
 * description web view and a zoom pager. Each selection is stored in mapAttributes, and
 * checkValueMatrixAndUpdateDisplay then finds the matrix row whose value ids equal the selected
 * set and swaps in that row's price, images, description and product fields, or restores the
 * cloned defaults. Add to cart needs a signed-in user and a value for every attribute, plays a
 * fly-out animation, then appends the product to a JSON list in shared preferences keyed by
 * company id. Several fields are static so the static nested page fragments can reach them, which
 * means they hold whatever onCreate or onCreateView of the latest instance stored.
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
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.polites.android.GestureImageView;
import com.zennefen.apps.dev.blynk.cbb.adapter.SpinnerAttributeListAdapter;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.AttributeValueMatrix;
import com.zennefen.apps.dev.blynk.cbb.bean.AttributeValueMatrixImage;
import com.zennefen.apps.dev.blynk.cbb.bean.Attributes;
import com.zennefen.apps.dev.blynk.cbb.bean.Category;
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
import com.zennefen.apps.dev.blynk.cbb.util.Flag;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;
import com.zennefen.apps.dev.blynk.cbb.util.imageurl.ImageLoader;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ProductDetail is used for displaying product detail
 * 
 */
@SuppressLint("ValidFragment")
public class ProductDetailFragment extends Fragment {
	/**
	 * Log tag shared by the outer class and every nested class.
	 */
	protected final static String TAG = ProductDetailFragment.class
			.getCanonicalName();
	/**
	 * Prefix of the selection keys: attribute index 0 gets "attrID0", index 2 gets "attrID2".
	 * checkValueMatrixAndUpdateDisplay rebuilds keys from 0 up to the map size, so the keys must
	 * run from 0 with no gaps.
	 */
	protected final static String ATTR = "attrID";
	/**
	 * Image views registered by each page fragment as its view is created, in creation order. Add
	 * to cart indexes this list by the pager's current item to pick the drawable it animates.
	 * onCreateView clears it.
	 */
	static ArrayList<ImageView> ivs = new ArrayList<ImageView>();

	protected ProgressBar progressBar;
	protected TextView twitterText;
	protected TextView facebookText;
	protected TextView otherText;
	TextView productName;
	protected TextView productPrice;
	protected TextView productBrand;
	protected TextView titleText;
	protected RelativeLayout productReviewContainer;
	protected LinearLayout generalContainer;
	protected ViewPager viewPager;
	protected WebView webView;
	/**
	 * Replaced on every resume and after every selection change, because the image list it pages
	 * over changes.
	 */
	protected PagerAdapter adapter;
	protected ZoomScreenSlidePagerAdapter zoomAdapter;
	protected List<Fragment> zoomFragments;
	protected Product product;
	/**
	 * Stays -1 until an item is picked in a popout list. Add to cart refuses while it is -1 and
	 * the shared option list has an adapter.
	 */
	private int currentSelectIndex = -1;

	protected float smallestWidth;
	protected int actualScreen;
	/**
	 * Loaded in onCreate; it is static so ZoomScreenSlidePageFragment can read it without an outer
	 * instance.
	 */
	protected static AppConfig config;
	protected static boolean zoomDialog;
	protected static ViewPager zoomViewPager;

	protected static FrameLayout zoomContainer;
	protected ImageView closeZoomButton;
	protected View view;
	protected Category category;
	/**
	 * Static so the static page fragments and the zoom download can reach a Context for loaders
	 * and views.
	 */
	protected static FragmentActivity activity;
	/**
	 * Raw product JSON from the arguments. It is also forwarded unchanged to the share activities.
	 */
	protected String choosenProduct;
	protected String choosenCategory;
	protected ImageView starOne;
	protected ImageView starTwo;
	protected ImageView starThree;
	protected ImageView starFour;
	protected ImageView starFive;
	protected ImageView starOneProduct;
	protected ImageView starTwoProduct;
	protected ImageView starThreeProduct;
	protected ImageView starFourProduct;
	protected ImageView starFiveProduct;
	protected ImageView mBlurredImage;
	/**
	 * Review rating from 0 to 5, kept by the five product-star listeners and read when a review is
	 * sent.
	 */
	protected int starProduct;
	/**
	 * Records, per star, whether its own last tap lit it or greyed it.
	 */
	protected Map<ImageView, Boolean> givenRatings;
	protected User user;
	protected EditText userComment;
	protected Button cancelButton;
	protected SharedPreferences sharedPrefs;
	protected ProductDetail prodDetail;

	private static DisplayMetrics displayMetrics;
	/**
	 * Images currently paged. Replaced by a matrix's images on a match and refilled from
	 * defaultImageDetails otherwise.
	 */
	protected static List<ImageDetail> imageDetails;
	/**
	 * Sorted copy of the downloaded images, used to restore the pager when no matrix matches.
	 */
	protected static List<ImageDetail> defaultImageDetails;
	/**
	 * Product description wrapped in a justified HTML body. A matrix description is shown instead
	 * only while that matrix is matched.
	 */
	protected String defaultHtml;
	protected static ScrollView scrollView;
	/**
	 * Per selection key, the text button last tapped or preselected, so its look can be reset when
	 * another is tapped.
	 */
	protected Map<String, TextView> tempTextView;
	protected int iconSizeInDP = 100;
	/**
	 * -99 marks "not measured": doAnimProduct then reads the screen size and prepares one
	 * animation view. The animation end sets it back to -99.
	 */
	protected int screenWidth = -99;
	protected int screenHeight = -99;
	/**
	 * Image views prepared for the add-to-cart animation. doAnimProduct takes one out per run.
	 */
	ArrayList<ImageView> pool = new ArrayList<ImageView>();
	protected Button submitButton;
	protected Button addToShoppingCart;
	protected Button buttonShare;
	/**
	 * Scratch list, cleared and refilled with the matching values for each attribute in turn.
	 */
	protected List<DynamicAttribute> choosenAttributes;
	protected List<AttributeValueMatrix> valueMatrixs;
	protected List<AttributeValueMatrixImage> valueMatrixImages;
	/**
	 * Untouched clone of the parsed product. Matrix matches write into product, and a failed match
	 * restores product from this clone.
	 */
	protected Product defaultProduct;
	protected LinearLayout attributeContainer;
	/**
	 * Selection per key. A null value means the attribute is still unchosen, which blocks add to
	 * cart.
	 */
	protected Map<String, SelectedProductAttributes> mapAttributes;
	protected LinearLayout buttonContainer;
	protected LinearLayout shareContainer;
	protected LinearLayout buttonContainerReview;

	protected Boolean selectedStatus;

	protected boolean showReview;
	protected DownloadProductDetail task;
	/**
	 * When non-zero, each page fragment scales its image height from this value.
	 */
	private static float productImageHeight;
	protected View dimView;
	/**
	 * True while the share panel or the dim layer is shown. Toggled by the share button and
	 * cleared by dismissShareContainer.
	 */
	protected boolean shareDialog;
	/**
	 * True while the option list of a popout selector is open.
	 */
	private boolean shareList;
	private ListView spinnerList;
	protected TableRow rowFacebook;
	protected TableRow rowTwitter;
	protected TableRow rowOther;
	protected TableRow rowTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The activity and config are stored before any view exists, so onCreateView and the
		// nested fragments can use them.
		super.onCreate(savedInstanceState);
		activity = getActivity();
		config = Util.getConfigFromPreference(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		// Page fragments created for this view register their image views again, so views from an
		// earlier view hierarchy must not remain.
		ivs.clear();

		// New collections on each view creation, so state from an earlier view of this fragment
		// never carries over.
		imageDetails = new ArrayList<ImageDetail>();
		defaultImageDetails = new ArrayList<ImageDetail>();
		choosenAttributes = new ArrayList<DynamicAttribute>();
		valueMatrixs = new ArrayList<AttributeValueMatrix>();
		valueMatrixImages = new ArrayList<AttributeValueMatrixImage>();
		mapAttributes = new HashMap<String, SelectedProductAttributes>();
		tempTextView = new HashMap<String, TextView>();
		displayMetrics = activity.getResources().getDisplayMetrics();

		if (activity instanceof TabMenuActivity) {
			TabMenuActivity sc = (TabMenuActivity) activity;
			ImageView productIcon = (ImageView) activity
					.findViewById(R.id.product_icon);
			TextView productText = (TextView) activity
					.findViewById(R.id.product_text);
			sc.changeColor(productIcon, productText);
		}

		actualScreen = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		smallestWidth = Util.getWidthFromScreenMetrics(activity);
		view = inflater.inflate(R.layout.product_detail_fragment_compact,
				container, false);
		TextView tvType = (TextView) view.findViewById(R.id.product_type);
		TextView tvBrand = (TextView) view.findViewById(R.id.product_brand);
		final TextView tvBaritas = (TextView) view.findViewById(R.id.barita_text);
		tvBaritas.setVisibility(View.GONE);

		ViewGroup bottomLayout = (ViewGroup) view.findViewById(R.id.bottom_layout);
		ColorChanger.changeProductPageBackgroundColor(
				bottomLayout, config);

		spinnerList = (ListView) view.findViewById(R.id.list_option);

		dimView = (View) view.findViewById(R.id.dim_view);
		dimView.setAlpha(0.5f);
		// Touching the dim layer closes the share panel and any open option list. Returning true
		// consumes the touch, so views under the layer never receive it.
		dimView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismissShareContainer();

				return true;
			}
		});
		// The compact page style uses a darker, tinted dim layer.
		if ((config.layoutPageStyle != null)
				&& config.layoutPageStyle.equalsIgnoreCase("Compact")) {

			dimView.setAlpha(0.7f);
			dimView.setBackgroundColor(activity.getResources().getColor(
					R.color.tnb_magenta));
		}

		attributeContainer = (LinearLayout) view
				.findViewById(R.id.attribute_container);

		ColorChanger.changeProductPageBackgroundColor(
				attributeContainer, config);

		Bundle bundle = getArguments();

		// Both JSON strings must be present, because the product parsed from them is used
		// immediately below.
		if (bundle != null) {
			choosenProduct = bundle.getString("choosenProduct");
			choosenCategory = bundle.getString("choosenCategory");
		}

		Gson gson = Util.getGson();

		product = gson.fromJson(choosenProduct, Product.class);
		category = gson.fromJson(choosenCategory, Category.class);

		// The clone is taken before any selection edits product, so it keeps the values the server
		// list provided.
		defaultProduct = product.clone();
		Log.e(TAG, "First set default product price = " + defaultProduct.price);

		if (tvType != null) {
			String tags = product.tags;
			Log.e(TAG, "TAGS--> " + product.tags);
			String htmlTags;
			// Short tag strings are shown bold on one line. Longer ones are split at the first
			// space: "Hot Drinks Seasonal Offers" becomes "Hot " and "Drinks Seasonal Offers" on
			// two lines. With no space, indexOf gives -1, so the first part is empty and the whole
			// string goes on the second line.
			if (tags.length() < 25) {
				htmlTags = "<b>" + product.tags + "</b>";
			} else {
				String one = tags.substring(0, tags.indexOf(" ") + 1);
				String two = tags.substring(tags.indexOf(" ") + 1);
				htmlTags = "<b>" + one + "<br>" + two + "</b>";
			}
			tvType.setText(Html.fromHtml(htmlTags));

		}

		if (tvBrand != null) {
			String htmlBrand = "<b>" + product.brand + "</b>";
			tvBrand.setText(Html.fromHtml(htmlBrand));
		}

		// Read into the static field that ScreenSlidePageFragment uses to size its image.
		productImageHeight = config.productImageHeight;
		viewPager = (ViewPager) view.findViewById(R.id.image_pager);
		if (productImageHeight != 0) {
		}
		viewPager.setPageTransformer(true, new ZoomOutPageTransformer());

		viewPager.getBackground();

		addToShoppingCart = (Button) view.findViewById(R.id.add_to_cart);
		// With commerce disabled only the button is hidden. Its listener is still attached below.
		if (config.disableCommerce) {
			addToShoppingCart.setVisibility(View.GONE);
		}
		addToShoppingCart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The user is read once in onCreateView, so a sign-in made on the login screen
				// counts only after this view is created again.
				if (user == null) {
					showSignInAlertDialog();
					return;
				}

				// Refuses when a popout list exists but nothing was picked from it, or when any
				// attribute key still maps to null.
				if ((currentSelectIndex == -1 && spinnerList.getAdapter() != null)
						|| mapAttributes.containsValue(null)) {
					Toast.makeText(getActivity(),
							"Please select the type of drink", Toast.LENGTH_SHORT).show();
					return;
				}

				// When ivs is shorter than the current page index, no image is found and the
				// animation gets a null drawable.
				int curr = viewPager.getCurrentItem();
				ImageView iv = null;
				Log.e("ABCD", "curr="+curr);
				if (ivs.size() > curr) {
					iv = ivs.get(curr);
				}
				Log.e("ABCD", "IV is=" + iv);

				// doAnimProduct returns false only when its pool is empty. That happens on a
				// second tap while an earlier animation still runs, because screenWidth is reset
				// only when the animation ends, so nothing is added to the cart on that tap.
				if (doAnimProduct(iv != null ? iv.getDrawable() : null) == false) {
					return;
				} else {
					Log.e("ABCD", "after return");
				}
				product.mapAttributes = mapAttributes;
				// The attribute string joins the chosen dynamic attribute ids with no separator,
				// in the HashMap's iteration order. Ids "12" and "7" give "127" or "712".
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, SelectedProductAttributes> entry : mapAttributes
						.entrySet()) {
					sb.append(entry.getValue().dynamicAttributeId);
				}

				product.attributes = sb.toString();

				// Store product to shared preference and add it to list
				sharedPrefs = activity.getSharedPreferences(
						"Blynk preference", Context.MODE_PRIVATE);

				// The config is read again from preferences here and shadows the static field
				// inside this listener.
				AppConfig config = Util.getConfigFromPreference(activity);

				String compId = config.companyId;

				// The cart is stored as a JSON array of Product, so the generic type must be
				// passed to Gson.
				Type type = new TypeToken<List<Product>>() {
				}.getType();
				// One cart per company: the key is "List shopping cart_" followed by the company
				// id.
				String prodJson = sharedPrefs.getString("List shopping cart" + "_"
						+ compId, null);
				String productListString;

				// With no stored cart, a new list holding just this product is written. Otherwise
				// the stored list is parsed and this product appended, so adding the same product
				// twice stores two entries.
				if (prodJson == null) {
					Log.e(TAG, "from pref null");
					List<Product> products = new ArrayList<Product>();
					products.add(product);
					productListString = gson.toJson(products, type);

				} else {
					Log.e(TAG, "from pref not null");
					List<Product> cartProducts = new Gson().fromJson(prodJson,
							type);
					cartProducts.add(product);
					productListString = gson.toJson(cartProducts, type);

				}
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString("List shopping cart" + "_" + compId,
						productListString);
				// commit writes synchronously, so the badge below reads the list that was just
				// saved.
				editor.commit();

				// The badge shows the stored cart's size and is hidden when nothing is stored or
				// the stored string is empty.
				if (activity instanceof TabMenuActivity) {
					TextView tv = (TextView) activity
							.findViewById(R.id.shopping_cart_notification);

					SharedPreferences sharedPrefs = activity
							.getSharedPreferences("Blynk preference",
									Context.MODE_PRIVATE);
					Gson gson = new Gson();

					String productsValue = sharedPrefs.getString(
							"List shopping cart" + "_" + compId, null);

					if (productsValue != null) {
						if (!productsValue.isEmpty()) {
							List<Product> products = gson.fromJson(
									productsValue, type);
							tv.setText("" + products.size());
							tv.setVisibility(View.VISIBLE);
						} else {
							tv.setVisibility(View.INVISIBLE);

						}
					} else {
						tv.setVisibility(View.INVISIBLE);
					}

				}

				Toast t = Toast.makeText(activity,
						getText(R.string.added_to_cart_notification),
						Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}

		});

		productName = (TextView) view.findViewById(R.id.product_name);
		String html = "<b>" + product.name + "<b>";
		productName.setText(Html.fromHtml(html));

		productBrand = (TextView) view.findViewById(R.id.product_brand);
		if (product.brand != null) {
			// The brand is shown unless it is the literal string "null".
			if (!product.brand.equalsIgnoreCase("null")) {
				productBrand.setVisibility(View.VISIBLE);

				productBrand.setText(product.brand);
			}
		}

		productPrice = (TextView) view.findViewById(R.id.product_price);
		String currency = config.currencySymbol;
		Log.e("Product Price", "name = " + product.name + "product.price"
				+ product.price);
		// Formats with US grouping and exactly two decimals: 1234.5 becomes "1,234.50", shown
		// after the currency symbol and a space.
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		String price = nf.format(product.price);
		productPrice.setText(currency + " " + price);
		updatePrice(product);
		// hidePrice hides only the label; the price is still stored with the product.
		if (config.hidePrice) {
			productPrice.setVisibility(View.GONE);
		} else {
			productPrice.setVisibility(View.VISIBLE);
		}

		webView = (WebView) view.findViewById(R.id.desc_info);

		shareContainer = (LinearLayout) view.findViewById(R.id.share_container);

		ColorChanger.changeProductPageBackgroundColor(
				(ViewGroup) view.findViewById(R.id.share_table), config);
		ColorChanger.changeWindowsTitleBackgroundColor(
				(ViewGroup) view.findViewById(R.id.row_title), config);
		ColorChanger.changeWindowsTitleForegroundColor(
				(ViewGroup) view.findViewById(R.id.row_title), config);

		ColorChanger.changePrimaryButtonColor(
				(ViewGroup) view, config);

		buttonShare = (Button) view.findViewById(R.id.share);

		shareDialog = false;
		// The share button toggles the share panel and the dim layer behind it together.
		buttonShare.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (shareDialog == false) {
					shareContainer.setVisibility(View.VISIBLE);
					dimView.setVisibility(View.VISIBLE);
					shareDialog = true;
				} else {
					dismissShareContainer();
				}

			}
		});

		rowFacebook = (TableRow) view.findViewById(R.id.row_facebook);
		// The share activities get the product JSON and whether this screen sits in the tab
		// activity ("TAB") or any other activity ("SLIDING").
		rowFacebook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(activity, FacebookActivity.class);
				intent.putExtra("choosenProduct", choosenProduct);
				if (getActivity() instanceof TabMenuActivity) {
					intent.putExtra("originActivity" , "TAB");

				} else {
					intent.putExtra("originActivity" , "SLIDING");
				}
				startActivity(intent);

			}
		});

		rowTwitter = (TableRow) view.findViewById(R.id.row_twitter);
		rowTwitter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(activity, TwitterActivity.class);
				intent.putExtra("choosenProduct", choosenProduct);
				if (getActivity() instanceof TabMenuActivity) {
					intent.putExtra("originActivity" , "TAB");

				} else {
					intent.putExtra("originActivity" , "SLIDING");
				}
				startActivity(intent);
			}
		});

		rowOther = (TableRow) view.findViewById(R.id.row_other);
		rowOther.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The generic share sends plain text: the product name, a blank line, then its
				// primary image URL.
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				String message = product.name + "\n\n"
						+ product.primaryImageUrl;
				sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(Intent.createChooser(sharingIntent, "Share using"));

			}
		});

		// The bar is sized from dimension resources and stays hidden until the download's
		// onPreExecute shows it.
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
		progressBar.getLayoutParams().height = (int) getActivity()
				.getResources().getDimension(R.dimen.progress_bar_height);
		progressBar.getLayoutParams().width = (int) getActivity()
				.getResources().getDimension(R.dimen.progress_bar_width);
		progressBar.invalidate();
		progressBar.setVisibility(View.GONE);

		// execute runs onPreExecute on this thread straight away, so imageDetails is already
		// cleared when onResume builds its first adapter.
		task = new DownloadProductDetail(product);
		task.execute();

		// Both static zoom fields below are shared with the page fragments, which open the zoom
		// pager from an image tap.
		zoomDialog = false;

		scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
		buttonContainer = (LinearLayout) view
				.findViewById(R.id.button_container);
		Util.changeButtonColor(activity, buttonContainer, config.buttonTheme);

		buttonContainerReview = (LinearLayout) view
				.findViewById(R.id.button_container_review);
		Util.changeButtonColor(activity, buttonContainerReview,
				config.buttonTheme);

		zoomViewPager = (ViewPager) view.findViewById(R.id.zoomy_image_pager);
		zoomContainer = (FrameLayout) view.findViewById(R.id.zoomy_container);
		closeZoomButton = (ImageView) view.findViewById(R.id.close_zoom_button);
		closeZoomButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The close button hides zoom and keeps the static zoomDialog flag false, which is
				// separate from each page fragment's own flag.
				if (zoomDialog == false) {
					zoomContainer.setVisibility(View.GONE);
					scrollView.setVisibility(View.VISIBLE);
					zoomDialog = false;
				} else {
					zoomContainer.setVisibility(View.VISIBLE);
					scrollView.setVisibility(View.GONE);

					zoomDialog = false;
				}
			}
		});

		// product review
		starOne = (ImageView) view.findViewById(R.id.star_one);
		starTwo = (ImageView) view.findViewById(R.id.star_two);
		starThree = (ImageView) view.findViewById(R.id.star_three);
		starFour = (ImageView) view.findViewById(R.id.star_four);
		starFive = (ImageView) view.findViewById(R.id.star_five);
		cancelButton = (Button) view.findViewById(R.id.cancel_button);
		productReviewContainer = (RelativeLayout) view.findViewById(R.id.product_review_container);
		showReview = false;
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				productReviewContainer.setVisibility(View.GONE);
				scrollView.setVisibility(View.VISIBLE);
			}
		});

		starOneProduct = (ImageView) view.findViewById(R.id.star_one_product);
		starTwoProduct = (ImageView) view.findViewById(R.id.star_two_product);
		starThreeProduct = (ImageView) view
				.findViewById(R.id.star_three_product);
		starFourProduct = (ImageView) view.findViewById(R.id.star_four_product);
		starFiveProduct = (ImageView) view.findViewById(R.id.star_five_product);

		// Every product star starts unset; the listeners update its entry on each tap.
		givenRatings = new HashMap<ImageView, Boolean>();
		givenRatings.put(starOneProduct, false);
		givenRatings.put(starTwoProduct, false);
		givenRatings.put(starThreeProduct, false);
		givenRatings.put(starFourProduct, false);
		givenRatings.put(starFiveProduct, false);

		// Tapping any of the five summary stars opens the review panel in place of the scroll
		// view; the cancel button reverses it.
		starOne.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				productReviewContainer.setVisibility(View.VISIBLE);
				scrollView.setVisibility(View.GONE);
			}
		});

		starTwo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				productReviewContainer.setVisibility(View.VISIBLE);
				scrollView.setVisibility(View.GONE);
			}
		});

		starThree.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				productReviewContainer.setVisibility(View.VISIBLE);
				scrollView.setVisibility(View.GONE);
			}
		});

		starFour.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				productReviewContainer.setVisibility(View.VISIBLE);
				scrollView.setVisibility(View.GONE);
			}
		});

		starFive.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				productReviewContainer.setVisibility(View.VISIBLE);
				scrollView.setVisibility(View.GONE);
			}
		});

		starOneProduct.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A star counts as chosen when the rating is its number: tapping it then lowers the
				// rating by one and greys it and every star above. Tapping another star lights it
				// and every star below it and greys every star above it. The map still records
				// each star's last tap.
				Boolean selected = starProduct == 1;

				starProduct = 0;
				if (selected) {
					starProduct = 0;
				} else {
					starProduct = 1;
				}
				if (!selected) {
					starOneProduct.setColorFilter(
							getResources().getColor(R.color.star_color),
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starTwoProduct.setColorFilter(Color.GRAY,
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starThreeProduct.setColorFilter(Color.GRAY,
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starFourProduct.setColorFilter(Color.GRAY,
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starFiveProduct.setColorFilter(Color.GRAY,
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					givenRatings.put(starOneProduct, true);
				} else {
					starOneProduct.setColorFilter(Color.GRAY,
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starTwoProduct.setColorFilter(Color.GRAY,
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starThreeProduct.setColorFilter(Color.GRAY,
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starFourProduct.setColorFilter(Color.GRAY,
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starFiveProduct.setColorFilter(Color.GRAY,
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					givenRatings.put(starOneProduct, false);
				}

			}
		});

		starTwoProduct.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Boolean selected = starProduct == 2;
				starProduct = 0;
				if (selected) {
					starProduct = 1;
				} else {
					starProduct = 2;
				}
				if (!selected) {
					starOneProduct.setColorFilter(
							getResources().getColor(R.color.star_color),
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starTwoProduct.setColorFilter(
							getResources().getColor(R.color.star_color),
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starThreeProduct.setColorFilter(Color.GRAY,
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starFourProduct.setColorFilter(Color.GRAY,
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starFiveProduct.setColorFilter(Color.GRAY,
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					givenRatings.put(starTwoProduct, true);
				} else {
					starTwoProduct.setColorFilter(Color.GRAY,
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starThreeProduct.setColorFilter(Color.GRAY,
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starFourProduct.setColorFilter(Color.GRAY,
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starFiveProduct.setColorFilter(Color.GRAY,
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					givenRatings.put(starTwoProduct, false);
				}

			}
		});

		starThreeProduct.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With rating 3, tapping this star again drops the rating to 2 and greys stars
				// three to five, leaving one and two lit. With rating 1, tapping it sets 3 and
				// lights one to three.
				Boolean selected = starProduct == 3;
				starProduct = 0;
				if (selected) {
					starProduct = 2;
				} else {
					starProduct = 3;
				}

				if (!selected) {
					starOneProduct.setColorFilter(
							getResources().getColor(R.color.star_color),
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starTwoProduct.setColorFilter(
							getResources().getColor(R.color.star_color),
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starThreeProduct.setColorFilter(
							getResources().getColor(R.color.star_color),
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starFourProduct.setColorFilter(Color.GRAY,
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starFiveProduct.setColorFilter(Color.GRAY,
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					givenRatings.put(starThreeProduct, true);
				} else {
					starThreeProduct.setColorFilter(Color.GRAY,
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starFourProduct.setColorFilter(Color.GRAY,
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starFiveProduct.setColorFilter(Color.GRAY,
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					givenRatings.put(starThreeProduct, false);
				}
			}
		});

		starFourProduct.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Boolean selected = starProduct == 4;
				starProduct = 0;
				if (selected) {
					starProduct = 3;
				} else {
					starProduct = 4;
				}

				if (!selected) {
					starOneProduct.setColorFilter(
							getResources().getColor(R.color.star_color),
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starTwoProduct.setColorFilter(
							getResources().getColor(R.color.star_color),
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starThreeProduct.setColorFilter(
							getResources().getColor(R.color.star_color),
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starFourProduct.setColorFilter(
							getResources().getColor(R.color.star_color),
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starFiveProduct.setColorFilter(Color.GRAY,
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					givenRatings.put(starFourProduct, true);
				} else {
					starFourProduct.setColorFilter(Color.GRAY,
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starFiveProduct.setColorFilter(Color.GRAY,
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					givenRatings.put(starFourProduct, false);
				}
			}
		});

		starFiveProduct.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Boolean selected = starProduct == 5;

				starProduct = 0;
				if (selected) {
					starProduct = 4;
				} else {
					starProduct = 5;
				}

				if (!selected) {
					starOneProduct.setColorFilter(
							getResources().getColor(R.color.star_color),
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starTwoProduct.setColorFilter(
							getResources().getColor(R.color.star_color),
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starThreeProduct.setColorFilter(
							getResources().getColor(R.color.star_color),
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starFourProduct.setColorFilter(
							getResources().getColor(R.color.star_color),
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					starFiveProduct.setColorFilter(
							getResources().getColor(R.color.star_color),
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					givenRatings.put(starFiveProduct, true);
				} else {
					starFiveProduct.setColorFilter(Color.GRAY,
							android.graphics.PorterDuff.Mode.SRC_ATOP);
					givenRatings.put(starFiveProduct, false);
				}
			}
		});

		// Read once here. Add to cart and review submission both use this value.
		user = Util.getUserFromPreference(activity);
		userComment = (EditText) view.findViewById(R.id.user_comment);
		submitButton = (Button) view.findViewById(R.id.submit_button);
		// The review carries the comment, the user's first name and the rating held when the
		// background task runs.
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View vc) {
				if (user != null) {
					String commentText = userComment.getText().toString();
					String username = user.firstName;
					SubmitReviewProduct task = new SubmitReviewProduct();
					task.execute(commentText, username);
				} else {
					showSignInAlertDialog("In order to submit review, please sign in");
				}
			}
		});

		// ACTION BAR for SlidingMenuActivity
		if (activity instanceof SlidingMenuActivity) {
			Log.e(TAG, "ACTION NAME = " + product.actionName);
			// The action bar title is taken from the unmodified product and falls back to
			// "Product".
			if (defaultProduct.actionName != null) {
				((SlidingMenuActivity) activity)
						.customizedActionBarTitleCartAndBack(
								defaultProduct.actionName, "Back");
			} else {
				((SlidingMenuActivity) activity)
						.customizedActionBarTitleCartAndBack("Product", "Back");
			}
		} else if (activity instanceof TabMenuActivity) {
			((TabMenuActivity) activity).customizedActionBarTitleAndBack(
					"Product", "Back");
		}

		// The configured font is applied to every text view in the inflated layout.
		String fontType = Util.getFontType(config.appFont);
		Util.applyFont(activity, view, fontType);
		Util.hideTabMenu(activity);

		ColorChanger.changeProductPageBackgroundColor(
				(ViewGroup) view, config);
		ColorChanger.changeWindowsTitleBackgroundColor(
				viewPager, config);

		// The web view stays empty until the download finishes and loads the description.
		webView.setVisibility(View.VISIBLE);

		return view;
	}

	/**
	 * Shows the sign-in prompt from a string resource. The sign-in choice swaps the login fragment
	 * into frame_container and adds the change to the back stack, so Back returns to this screen.
	 */
	private void showSignInAlertDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(
				activity);
		ad.setTitle("Sign in required");
		ad.setMessage(R.string.sign_in_alert);
		ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();

			}
		});

		ad.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.e(TAG, "POSITIVE BUTTON");
				Fragment fragment = new UserLoginFragment();

				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();
				transaction.replace(R.id.frame_container, fragment);
				transaction.addToBackStack(null);
				transaction.commit();
				dialog.cancel();
			}
		}).show();
	}

	@Override
	public void onResume() {
		// imageDetails is empty on the first resume, so the pager first gets an adapter with no
		// pages; the download later sets one with the images. The new adapter is only attached
		// when the pager has none.
		List<Fragment> fragments = getFragments(imageDetails);
		adapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), fragments);
		adapter.notifyDataSetChanged();
		if (viewPager.getAdapter() == null) {
			viewPager.setAdapter(adapter);
		}

		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both onStop and onDestroy cancel the download. onStart starts it again when this screen
		// returns without recreating the view and no detail was loaded.
		if (task != null) {
			if (!task.isCancelled()) {
				task.cancel(true);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// prodDetail is set only after a successful parse, so a finished download is never
		// repeated here.
		if (task != null && task.isCancelled() && prodDetail == null) {
			task = new DownloadProductDetail(product);
			task.execute();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (task != null) {
			if (!task.isCancelled()) {
				task.cancel(true);
			}
		}
	}

	/**
	 * Creates one page per image from its thumbnail URL at a requested size of 800. Positions are
	 * 1-based and passed with the total for the "n/total" indicator.
	 */
	protected List<Fragment> getFragments(List<ImageDetail> images) {
		List<Fragment> fragments = new ArrayList<Fragment>();
		for (int i = 0; i < images.size(); i++) {
			ImageDetail img = images.get(i);
			Fragment frm = newInstanceScreenSlidePageFragment(img.thumbnailUrl, 800,
							i + 1, images.size());
			fragments.add(frm);
		}

		return fragments;
	}

	public ScreenSlidePageFragment newInstanceScreenSlidePageFragment(
			String url, int size, int position, int totalImage) {
		ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
		Bundle bundle = new Bundle(2);
		bundle.putString("url", url);
		bundle.putInt("reqSize", size);
		bundle.putInt("position", position);
		bundle.putInt("totalImage", totalImage);

		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Shows one image in the main pager. It reads the outer class's static fields, so it depends
	 * on the latest ProductDetailFragment having filled them.
	 */
	public static class ScreenSlidePageFragment extends Fragment {
		protected ViewGroup rootView;
		protected String url;
		protected int reqSize;
		protected int position;
		protected int totalImage;
		/**
		 * Tracks zoom for this page only, separate from the outer static zoomDialog.
		 */
		protected boolean zoomDialog;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			url = getArguments().getString("url");
			reqSize = getArguments().getInt("reqSize");
			position = getArguments().getInt("position");
			totalImage = getArguments().getInt("totalImage");
			rootView = (ViewGroup) inflater.inflate(
					R.layout.detail_image_fragment, container, false);
			ImageView imageView = (ImageView) rootView
					.findViewById(R.id.image_product);
			// Registered in creation order so add to cart can find the drawable of the current
			// page.
			ivs.add(imageView);
			TextView indicator = (TextView) rootView
					.findViewById(R.id.indicator);
			// The height is productImageHeight divided by 1136 and multiplied by the screen height
			// in pixels: 568 on a 1920-pixel screen gives 960 pixels.
			if (productImageHeight != 0) {
				float calculatedHeight = (productImageHeight / 1136f)
						* displayMetrics.heightPixels;
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						(int) calculatedHeight);
				// -1 is RelativeLayout.TRUE, so the image is centred in its parent.
				params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
				imageView.setLayoutParams(params);
			}
			indicator.setText(Html.fromHtml("<b>" + position + "/" + totalImage
					+ "</b>"));
			// The grey square shows until the thumbnail loads.
			ImageLoader loader = Cache.get().getImageLoader(activity);
			loader.displayImage(imageView, url, R.drawable.grey_square, reqSize);

			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e(TAG, "KLIK IMAGE");
					if (zoomDialog == false) {
						scrollView.setVisibility(View.GONE);

						// Finds this page's URL in imageDetails, ignoring case, and opens the zoom
						// pager on that index. The zoom pages are built from the same list in the
						// same order, so the indexes match; an unknown URL opens the first page.
						int index = 0;
						for (ImageDetail img : imageDetails) {
							if (img.thumbnailUrl.equalsIgnoreCase(url)) {
								index = imageDetails.indexOf(img);
								break;
							}
						}

						zoomViewPager.setCurrentItem(index);
						zoomContainer.setVisibility(View.VISIBLE);
						zoomDialog = true;
					} else {
						scrollView.setVisibility(View.VISIBLE);
						zoomContainer.setVisibility(View.GONE);

						zoomDialog = false;
					}
				}
			});

			return rootView;
		}
	}

	/**
	 * Pages over a fixed list of prebuilt fragments.
	 */
	protected class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		protected List<Fragment> fragments;

		public ScreenSlidePagerAdapter(FragmentManager fm,
				List<Fragment> fragments) {
			super(fm);

			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		/**
		 * POSITION_NONE makes the pager drop and recreate every page when notified, instead of
		 * keeping pages for a changed image list.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	/**
	 * Posts a review in the background behind a progress dialog and thanks the user on success.
	 */
	protected class SubmitReviewProduct extends
			AsyncTask<String, Void, CommandResponse> {
		String commentText;
		String username;
		protected CommandResponse response;
		protected BlynkProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = BlynkProgressDialog.show(activity, "title",
					"message");
		}

		@Override
		protected CommandResponse doInBackground(String... params) {
			try {
				commentText = params[0];
				username = params[1];

				Log.e(TAG, "STAR SELECTED = " + starProduct);
				Log.e(TAG, "USER COMENT = " + commentText);
				Date date = new Date();
				DateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// The timestamp's date and time parts are joined with "T" in place of the space.
				String[] dates = dateFormat.format(date).split(" ");
				String createdOn = dates[0] + "T" + dates[1];

				Map<String, Object> feedbackData = new HashMap<String, Object>();
				feedbackData.put("ProductId", product.id);
				feedbackData.put("Author", username);
				// The rating is read from the field at send time, so a tap during the upload may
				// change what is sent.
				feedbackData.put("Rating", starProduct);
				feedbackData.put("Text", commentText);
				feedbackData.put("ReviewedOn", createdOn);

				response = WebserviceAssessor.postData(
						ResourceManager.submitProductReview(), feedbackData);
			} catch (IOException e) {
				Log.e(TAG, String.valueOf(e.getMessage()));

			}

			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse response) {
			// A null or unsuccessful response shows nothing; the progress dialog is dismissed in
			// every case.
			if (response != null) {
				if (response.success) {

					showAlertDialog("Product Review",
							"Thank you for submitting product review");

				}
			}
			progressDialog.dismiss();

		}
	}

	/**
	 * Shows a title and message with one close button.
	 */
	protected void showAlertDialog(String title, String message) {
		AlertDialog.Builder ad = new AlertDialog.Builder(
				activity);
		ad.setTitle(title);
		ad.setMessage(message);
		ad.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();

			}
		}).show();
	}

	/**
	 * Same sign-in prompt as the no-argument version, but with a caller-given message.
	 */
	protected void showSignInAlertDialog(String message) {
		AlertDialog.Builder ad = new AlertDialog.Builder(
				activity);
		ad.setTitle("Sign in required");
		ad.setMessage(message);
		ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();

			}
		});

		ad.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				Fragment fragment = new UserLoginFragment();

				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();
				transaction.replace(R.id.frame_container, fragment);
				transaction.addToBackStack(null);
				transaction.commit();
				dialog.cancel();
			}
		}).show();
	}

	/**
	 * Adds one selector per downloaded attribute to attributeContainer and fills mapAttributes
	 * with a key per attribute. The attribute list is read from the prodDetail field and the
	 * values from the argument; the only caller passes prodDetail itself.
	 */
	@SuppressWarnings("deprecation")
	protected void displayAllProductAttributes(final ProductDetail dtl) {

		Flag.Theme.getTheme(config.theme);
		// Each attribute's key is set again below, so selections from an earlier build do not
		// stay.
		mapAttributes.clear();

		// The shadows are added invisible, so they take up space but do not show.
		ImageView upperShadow = new ImageView(activity);
		upperShadow.setImageResource(R.drawable.upper_shadow);
		upperShadow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		attributeContainer.addView(upperShadow);
		upperShadow.setVisibility(View.INVISIBLE);
		// LAYOUT FOR ATTRIBUTES
		List<Attributes> attributesList = prodDetail.attributes;
		// With no attribute list, only the shadows are added and mapAttributes stays empty, so add
		// to cart is not blocked by attributes.
		if (attributesList != null) {
			for (int i = 0; i < attributesList.size(); i++) {
				// The key starts as null and stays null until the user chooses a value or a
				// text-bar default is found.
				final String key = ATTR + i;
				mapAttributes.put(key, null);
				final Attributes attr = attributesList.get(i);
				String attrName = attr.attributeName;
				TextView attrTitle = new TextView(activity);
				String font = Util.getFontType(config.appFont);
				Util.applyFont(activity, attrTitle, font);

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.MATCH_PARENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.setMargins((int) Util.convertDpToPixels(5, activity),
						(int) Util.convertDpToPixels(10, activity),
						(int) Util.convertDpToPixels(5, activity), 0);

				attrTitle.setText(attrName.toUpperCase());
				attrTitle.setLayoutParams(lp);
				attrTitle.setTextSize(15);
				attrTitle.setGravity(Gravity.LEFT);

				// The first attribute gets no title; every later one is headed by its name in
				// upper case.
				if (i != 0) {
					attributeContainer.addView(attrTitle);
				}

				// Keeps only the values whose attributeId equals this attribute's id, ignoring
				// case.
				choosenAttributes.clear();
				for (final DynamicAttribute dynamic : dtl.dynamicAttributes) {

					if (dynamic.attributeId.equalsIgnoreCase(attr.attributeId)) {
						choosenAttributes.add(dynamic);
					}
				}

				// "Button bar" builds an image bar or a text bar depending on displayImage, and
				// "Bottom bar popout" builds a drop-down. Any other style adds no selector, yet
				// its key stays null, so add to cart keeps refusing.
				if (attr.attributeStyle.equalsIgnoreCase("Button bar")) {
					// Image bar: each value is an image, and a tap stores that value and rechecks
					// the matrices. There is no preselected default and no way to unselect.
					if (attr.displayImage == true) {
						HorizontalScrollView layoutDisplay = new HorizontalScrollView(
								activity);

						layoutDisplay.setHorizontalScrollBarEnabled(false);

						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								android.view.ViewGroup.LayoutParams.MATCH_PARENT,
								android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.LEFT;
						params.setMargins(
								(int) Util.convertDpToPixels(35, activity), 0,
								(int) Util.convertDpToPixels(35, activity), 0);

						layoutDisplay.setLayoutParams(params);

						GradientDrawable gd = new GradientDrawable(
								GradientDrawable.Orientation.BOTTOM_TOP,
								new int[] { Color.WHITE, Color.WHITE });

						gd.setStroke(10, Color.WHITE);
						gd.setCornerRadius(8f);
						layoutDisplay.setBackground(gd);

						LinearLayout layout = new LinearLayout(activity);

						layout.setLayoutParams(new LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT));
						layout.setOrientation(LinearLayout.HORIZONTAL);
						for (int m = 0; m < choosenAttributes.size(); m++) {

							final DynamicAttribute da = choosenAttributes
									.get(m);

							ImageView imageView = new ImageView(activity);
							imageView.setLayoutParams(new LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT));
							Cache cache = Cache.get();
							ImageLoader imageLoader = cache
									.getImageLoader(activity);

							imageLoader.displayImage(imageView, da.imageUrl,
									R.drawable.empty);

							layout.addView(imageView);

							imageView.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View arg0) {
									SelectedProductAttributes choosenAttr = new SelectedProductAttributes();
									choosenAttr.producttId = dtl.product.id;
									choosenAttr.attributeName = attr.attributeName;
									choosenAttr.attributeValue = da.valueLabel;
									choosenAttr.dynamicAttributeId = da.id;
									mapAttributes.put(key, choosenAttr);
									checkValueMatrixAndUpdateDisplay(
											mapAttributes, dtl);
								}
							});
						}

						layoutDisplay.addView(layout);
						attributeContainer.addView(layoutDisplay);

					} else {
						// Text bar: each value is a text button, with a preselected default and
						// tap-again to unselect.
						HorizontalScrollView layoutDisplay = new HorizontalScrollView(
								activity);
						layoutDisplay.setHorizontalScrollBarEnabled(false);

						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
								android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.LEFT;
						layoutDisplay.setLayoutParams(params);
						GradientDrawable gd = new GradientDrawable(
								GradientDrawable.Orientation.BOTTOM_TOP,
								new int[] { Color.WHITE, Color.WHITE });
						gd.setCornerRadius(8f);
						Util.changeGradientStrokeColor(gd, Color.WHITE, activity);
						layoutDisplay.setBackground(gd);

						LinearLayout layout = new LinearLayout(activity);
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						int marginHeight = (int) Util.convertDpToPixels(3,
								activity);
						int marginWidth = (int) Util.convertDpToPixels(3,
								activity);

						layoutParams.setMargins(0, marginHeight, 20,
								marginHeight);

						layout.setPadding(1, 2, 20, 2);
						layout.setLayoutParams(layoutParams);

						layout.setOrientation(LinearLayout.HORIZONTAL);
						for (int m = 0; m < choosenAttributes.size(); m++) {

							final DynamicAttribute da = choosenAttributes
									.get(m);
							final TextView text = new TextView(activity);
							// 170 by 100 pixels, not dp.
							LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
									170, 100);
							text.setLayoutParams(textParams);
							textParams.setMargins(3, 2, 3, 2);
							text.setText(da.valueLabel.toUpperCase());
							text.setTextSize(13);

							String fontType = Util.getFontType(config.appFont);

							Util.applyFont(activity, text, fontType);
							text.setGravity(Gravity.CENTER);

							// A default value is stored in the map and remembered as the key's
							// last button, so it counts as chosen before any tap.
							if (da.isDefault) {
								SelectedProductAttributes defaultAttr = new SelectedProductAttributes();
								defaultAttr.producttId = dtl.product.id;
								defaultAttr.attributeName = attr.attributeName;
								defaultAttr.attributeValue = da.valueLabel;
								defaultAttr.dynamicAttributeId = da.id;
								mapAttributes.put(key, defaultAttr);
								textButtonSelectedState(text);
								tempTextView.put(key, text);
							} else {
								textButtonDefaultState(text);
							}

							layout.addView(text);

							text.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View arg0) {
									// The key's last button is reset to the plain look first.
									// Tapping that same button again toggles it: off clears the
									// key to null, on stores it again. Tapping a different button
									// selects it. For example, tap A, tap A again, then B: A is
									// cleared, then B is selected.
									TextView temp = tempTextView.get(key);

									if (temp != null) {
										textButtonDefaultState(temp);
									}

									if (temp == text) {
										SelectedProductAttributes choosenAttr = mapAttributes
												.get(key);
										if (choosenAttr != null) {
											mapAttributes.put(key, null);
											textButtonDefaultState(text);
										} else {
											choosenAttr = new SelectedProductAttributes();
											choosenAttr.producttId = dtl.product.id;
											choosenAttr.attributeName = attr.attributeName;
											choosenAttr.attributeValue = da.valueLabel;
											choosenAttr.dynamicAttributeId = da.id;
											mapAttributes.put(key, choosenAttr);
											textButtonSelectedState(text);
										}
									} else {
										SelectedProductAttributes choosenAttr = new SelectedProductAttributes();
										choosenAttr.producttId = dtl.product.id;
										choosenAttr.attributeName = attr.attributeName;
										choosenAttr.attributeValue = da.valueLabel;
										choosenAttr.dynamicAttributeId = da.id;
										mapAttributes.put(key, choosenAttr);
										textButtonSelectedState(text);

									}

									temp = text;

									// The tapped button becomes the key's last button, and the
									// matrices are checked again with the new selection.
									tempTextView.put(key, text);
									checkValueMatrixAndUpdateDisplay(
											mapAttributes, dtl);

								}
							});

							// An invisible 1-dp divider goes between neighbouring buttons but not
							// after the last one.
							if (m != choosenAttributes.size() - 1) {
								View border = new View(activity);
								border.setLayoutParams(new LayoutParams(
										(int) Util
												.convertDpToPixels(1, activity),
										LayoutParams.MATCH_PARENT));

								Util.changeBackgroundViewColor(border,
										config.theme, activity);
								layout.addView(border);
								border.setVisibility(View.INVISIBLE);
							}
						}
						// The container background ends up as this color resource, replacing the
						// gradient set above.
						layoutDisplay.setBackgroundResource(R.color.tnb_orange);

						layoutDisplay.addView(layout);
						attributeContainer.addView(layoutDisplay);

					}

				} else if (attr.attributeStyle
						.equalsIgnoreCase("Bottom bar popout")) {

				    // Drop-down: a bordered row with a read-only text field and an arrow. Tapping
				    // the row opens the shared option list with this attribute's values.
				    RelativeLayout rootOption = new RelativeLayout(activity);

				    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
				    params.gravity = Gravity.CENTER;
				    params.setMargins(0, 10, (int) Util.convertDpToPixels(10, activity), 10);
				    rootOption.setLayoutParams(params);
				    rootOption.setBackground(getResources().getDrawable(R.drawable.edit_text_border));

				    final EditText spinnerText = new EditText(activity);
				    RelativeLayout.LayoutParams paramsSpinner = new RelativeLayout.LayoutParams(-2, -2);
				    spinnerText.setLayoutParams(paramsSpinner);
				    spinnerText.setHint("SELECT YOUR DRINK");
				    spinnerText.setTextSize(13);
				    spinnerText.setBackgroundColor(Color.TRANSPARENT);
				    spinnerText.setTypeface(null, Typeface.BOLD);
				    spinnerText.setEnabled(true);
				    // TYPE_NULL stops the keyboard from opening, so the field only shows the
				    // chosen value or the hint.
				    spinnerText.setInputType(InputType.TYPE_NULL);
				    
				    ImageView image = new ImageView(activity);
				    
				    RelativeLayout.LayoutParams paramImage = new RelativeLayout.LayoutParams(40, 40);
				    paramImage.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				    paramImage.setMargins((int) Util.convertDpToPixels(5, activity), (int) Util.convertDpToPixels(10, activity), (int) Util.convertDpToPixels(5, activity), 0);
				    image.setLayoutParams(paramImage);
				    image.setImageResource(R.drawable.dropdown);

				    
					// A private copy, because choosenAttributes is cleared for the next attribute
					// while this adapter and listener still need these values.
					final List<DynamicAttribute> dynamicAttrs = new ArrayList<DynamicAttribute>();

					dynamicAttrs.addAll(choosenAttributes);

					final SpinnerAttributeListAdapter dataAdapter = new SpinnerAttributeListAdapter(
							activity, R.layout.spinner_adapter,
							dynamicAttrs);
					// All popout attributes share the single spinnerList, so each selector
					// attaches its own adapter and item listener when it is opened.
					spinnerList.setAdapter(dataAdapter);



					// The row tag holds this attribute's own item listener, which is reattached
					// along with its adapter each time the row is opened.
					rootOption.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (shareList == false) {
								dimView.setVisibility(View.VISIBLE);
								shareList = true;
							}

							spinnerList.setAdapter(dataAdapter);
							spinnerList.setOnItemClickListener(
									(AdapterView.OnItemClickListener) v.getTag());
							spinnerList.setVisibility(View.VISIBLE);

						}
					});

					// This listener is installed now and saved in the row tag below. Until a row
					// is opened, the list keeps the adapter and listener of the last popout
					// attribute built.
					spinnerList
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(
										AdapterView<?> parent, View view,
										int position, long id) {
								    
								    if (shareDialog == true){
								        dimView.setVisibility(View.GONE);
								        shareDialog = false;
								    }
								    
								    // Any popout pick sets this, which is all the add-to-cart
								    // check looks for.
								    currentSelectIndex = position;
								    
									String choosenOption = dynamicAttrs
											.get(position).valueLabel.toUpperCase();
									spinnerText.setText(choosenOption);

									SelectedProductAttributes choosenAttr = new SelectedProductAttributes();
									choosenAttr.producttId = dtl.product.id;
									choosenAttr.attributeName = attr.attributeName;
									choosenAttr.attributeValue = dynamicAttrs
											.get(position).valueLabel;
									choosenAttr.dynamicAttributeId = dynamicAttrs
											.get(position).id;

									mapAttributes.put(key, choosenAttr);
									checkValueMatrixAndUpdateDisplay(
											mapAttributes, dtl);
									dismissShareContainer();
									// The name is redrawn because a matched matrix may have
									// replaced product.name.
									String html = "<b>" + product.name + "<b>";
									productName.setText(Html.fromHtml(html));
									
								}
							});

                    // Must run after the listener is set above, so the tag captures this
                    // attribute's listener.
                    rootOption.setTag(spinnerList.getOnItemClickListener());
                    rootOption.addView(spinnerText);
                    rootOption.addView(image);

					attributeContainer.addView(rootOption);

				}

			}

		}

		// Like the upper shadow, this is added invisible; the container is then shown.
		ImageView bottomShadow = new ImageView(activity);
		bottomShadow.setImageResource(R.drawable.bottom_shadow);
		bottomShadow.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		attributeContainer.addView(bottomShadow);
		bottomShadow.setVisibility(View.INVISIBLE);
		attributeContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Downloads and parses one product's detail, then builds the attribute selectors, both pagers
	 * and the description. Every JSON key read is required: a missing key throws a JSONException
	 * that skips the rest and leaves prodDetail unset.
	 */
	protected class DownloadProductDetail extends
			AsyncTask<Object, Void, CommandResponse> {
		protected List<Attributes> attributes;
		protected List<DynamicAttribute> dynamicAttributes;
		protected Product choosenProduct;
		protected CommandResponse response;

		public DownloadProductDetail(Product choosenProduct) {
			this.choosenProduct = choosenProduct;

		}

		/**
		 * Runs on the main thread before the download, clearing the shared image lists and showing
		 * progress.
		 */
		@Override
		protected void onPreExecute() {
			Log.e(TAG, "INSIDE PRE EXECUTE");
			progressBar.setVisibility(View.VISIBLE);
			attributes = new ArrayList<Attributes>();
			imageDetails.clear();
			defaultImageDetails.clear();
			dynamicAttributes = new ArrayList<DynamicAttribute>();
		}

		@Override
		protected CommandResponse doInBackground(Object... params) {
			try {
				String productId = choosenProduct.id;
				response = WebserviceAssessor.getData(
						ResourceManager.getProductDetailVersionTwo(productId),
						null);
			} catch (IOException | IllegalArgumentException e) {
				// On an I/O error or a bad argument the response stays null, and onPostExecute
				// only hides the progress bar.
				Log.e(TAG, String.valueOf(e.getMessage()));
			}

			return response;
		}

		/**
		 * Parses in order: attributes, images, values per attribute, value matrices, then matrix
		 * images. Each later step depends on ids read in an earlier one.
		 */
		@Override
		protected void onPostExecute(CommandResponse response) {

			if (response != null && response.success) {

				dynamicAttributes.clear();

				valueMatrixs.clear();
				valueMatrixImages.clear();
				try {
					String json = response.message;
					JSONObject jObject = new JSONObject(json);
					JSONObject dataObject = jObject.getJSONObject("Data");

					JSONArray attributesArray = dataObject
							.getJSONArray("Attributes");

					for (int i = 0; i < attributesArray.length(); i++) {

						Attributes attr = new Attributes();
						jObject = attributesArray.getJSONObject(i);

						attr.attributeName = jObject.getString("Name");
						attr.attributeId = jObject.getString("AttributeId");
						attr.isDynamic = jObject.getBoolean("IsDynamic");
						attr.sequence = jObject.getInt("Sequence");
						attr.attributeGroup = jObject.getString("AttributeGroup");
						attr.valueLabel = jObject.getString("ValueLabel");
						attr.displayImage = jObject.getBoolean("DisplayImage");
						attr.imageUrl = jObject.getString("ImageURL");
						attr.attributeStyle = jObject.getString("AttributeStyle");

						attributes.add(attr);

					}

					JSONArray imagesArray = dataObject.getJSONArray("Images");

					for (int i = 0; i < imagesArray.length(); i++) {
						ImageDetail image = new ImageDetail();
						jObject = imagesArray.getJSONObject(i);
						image.id = jObject.getString("Id");
						image.productId = jObject.getString("ProductId");
						image.label = jObject.getString("Label");
						image.sequence = jObject.getInt("Sequence");
						image.thumbnailUrl = jObject.getString("ThumbnailUrl");
						image.smallUrl = jObject.getString("SmallUrl");
						image.largeUrl = jObject.getString("LargeUrl");
						image.excluded = jObject.getBoolean("Excluded");

						imageDetails.add(image);

					}

					// Sorted by ImageDetail's own ordering before the copy is taken, so restored
					// images keep the same order.
					Collections.sort(imageDetails);

					defaultImageDetails.addAll(imageDetails);

					// Values are grouped under each attribute's id, so every downloaded attribute
					// must have an array here.
					JSONObject dynamicAttrArray = dataObject
							.getJSONObject("DynamicAttributes");

					for (Attributes attr : attributes) {
						JSONArray dAttrArray = dynamicAttrArray
								.getJSONArray(attr.attributeId);

						for (int i = 0; i < dAttrArray.length(); i++) {

							DynamicAttribute dynamic = new DynamicAttribute();
							jObject = dAttrArray.getJSONObject(i);

							dynamic.id = jObject.getString("Id");
							dynamic.attributeId = jObject
									.getString("AttributeId");
							dynamic.valueLabel = jObject.getString("ValueLabel");
							dynamic.isDefault = jObject.getBoolean("IsDefault");
							dynamic.imageUrl = jObject.getString("ImageURL");

							dynamicAttributes.add(dynamic);

						}

					}

					// Each matrix row lists up to ten value ids, plus the price, weight,
					// description, name, SKU and balance that apply when those values are chosen.
					JSONArray vmArray = dataObject
							.getJSONArray("AttributeValueMatrixs");

					if (vmArray.length() != 0) {
						for (int i = 0; i < vmArray.length(); i++) {
							jObject = vmArray.getJSONObject(i);

							AttributeValueMatrix avm = new AttributeValueMatrix();
							avm.id = jObject.getString("ID");
							avm.createdBy = jObject.getString("Created by");
							avm.dateCreated = jObject.getString("Date created");
							avm.attrValueID1 = jObject.getString("AttrValueID1");
							avm.attrValueID2 = jObject.getString("AttrValueID2");
							avm.attrValueID3 = jObject.getString("AttrValueID3");
							avm.attrValueID4 = jObject.getString("AttrValueID4");
							avm.attrValueID5 = jObject.getString("AttrValueID5");
							avm.attrValueID6 = jObject.getString("AttrValueID6");
							avm.attrValueID7 = jObject.getString("AttrValueID7");
							avm.attrValueID8 = jObject.getString("AttrValueID8");
							avm.attrValueID9 = jObject.getString("AttrValueID9");
							avm.attrValueID10 = jObject.getString("AttrValueID10");
							avm.price = jObject.getString("Price");
							avm.weight = jObject.getString("Weight");
							avm.description = jObject.getString("Description");
							avm.productName = jObject.getString("ProductName");
							avm.sku = jObject.getString("SKU");
							avm.balance = jObject.getString("Balance");
							avm.app = jObject.getString("App");
							avm.productId = jObject.getString("ProductId");

							valueMatrixs.add(avm);

						}
					}

					// Matrix images are grouped under each matrix id, so every matrix must have an
					// entry in this object.
					JSONObject vmImagesObject = dataObject
							.getJSONObject("AttributeValueMatirxImages");

					for (int a = 0; a < valueMatrixs.size(); a++) {
						String matrixID = valueMatrixs.get(a).id;
						JSONArray vmImagesArray = vmImagesObject
								.getJSONArray(matrixID);

						if (vmImagesArray.length() != 0) {

							for (int i = 0; i < vmImagesArray.length(); i++) {

								jObject = vmImagesArray.getJSONObject(i);
								AttributeValueMatrixImage avmi = new AttributeValueMatrixImage();
								avmi.id = jObject.getString("ID");
								avmi.parentId = jObject.getString("ParentID");
								avmi.label = jObject.getString("Label");
								avmi.sequence = jObject.getString("Sequence");
								avmi.largeUrl = jObject.getString("LargeUrl");
								avmi.useSameImageForAll = jObject
										.getString("Use same image for all");
								avmi.smallUrl = jObject.getString("SmallUrl");
								avmi.thumbnailUrl = jObject
										.getString("ThumbnailUrl");
								avmi.excluded = jObject.getString("Excluded");

								valueMatrixImages.add(avmi);
							}

						}

					}

					// prodDetail.images is the same list object as imageDetails, so later
					// replacements in checkValueMatrixAndUpdateDisplay show through it.
					prodDetail = new ProductDetail();
					prodDetail.product = choosenProduct;
					prodDetail.attributes = attributes;
					prodDetail.images = imageDetails;
					prodDetail.dynamicAttributes = dynamicAttributes;
					prodDetail.attributeValueMatrixs = valueMatrixs;
					Collections.sort(valueMatrixImages);
					prodDetail.attributeValueMatrixImages = valueMatrixImages;
					// Selectors are built only when the product has attributes.
					if (!attributes.isEmpty() || attributes.size() != 0) {
						displayAllProductAttributes(prodDetail);
					}

					// Replaces the empty adapter set in onResume with one page per downloaded
					// image.
					List<Fragment> fragments = getFragments(imageDetails);
					adapter = new ScreenSlidePagerAdapter(
							getChildFragmentManager(), fragments);

					viewPager.setAdapter(adapter);

					// The description is kept as the default HTML that
					// checkValueMatrixAndUpdateDisplay returns to when no matrix matches.
					defaultHtml = product.description;
					Log.e(TAG, "HTML= " + defaultHtml);

					defaultHtml = "<!DOCTYPE html><html><body style = \"text-align:justify\">"
							+ defaultHtml + "</body></html>";

					// JavaScript is off, and the description is loaded with the configured font
					// and no base URL.
					WebSettings setting = webView.getSettings();
					setting.setJavaScriptEnabled(false);
					setting.setUseWideViewPort(false);

					webView.setBackgroundColor(ColorChanger.getRGB(config.productPagesBgColor));

					webView.setWebChromeClient(new WebChromeClient());

					String fontPath = config.appFont;
					String changeFontHtml = Util.changedFontHtml(
							defaultHtml, fontPath);
					webView.loadDataWithBaseURL(null, changeFontHtml,
							"text/html", "UTF-8", null);

					// The zoom pager gets one page per image, built from the same list in the same
					// order as the main pager.
					zoomFragments = getZoomFragments(imageDetails);
					zoomAdapter = new ZoomScreenSlidePagerAdapter(
							getChildFragmentManager(), zoomFragments);
					zoomViewPager.setAdapter(zoomAdapter);

				} catch (JSONException e) {
					Log.e(TAG, "e1233=" + e.getMessage());
				}
			}

			// Hidden whatever the outcome, including a failed parse.
			progressBar.setVisibility(View.GONE);
		}

		/**
		 * A cancelled download only hides the progress bar; onStart may start a new one.
		 */
		@Override
		protected void onCancelled() {
			progressBar.setVisibility(View.GONE);

		}

	}

	/**
	 * Creates one zoom page per image from its large URL, in list order, so an index in the main
	 * pager opens the same image here.
	 */
	protected List<Fragment> getZoomFragments(List<ImageDetail> images) {
		List<Fragment> fragments = new ArrayList<Fragment>();
		for (ImageDetail img : images) {
			Fragment frm = ProductDetailFragment
					.newInstanceZoomScreenSlidePageFragment(img.largeUrl,
							100);
			fragments.add(frm);
		}

		return fragments;
	}

	/**
	 * Static so the factory needs no outer instance; the URL and requested size go in the
	 * arguments.
	 */
	public static final ZoomScreenSlidePageFragment newInstanceZoomScreenSlidePageFragment(
			String url, int size) {
		ZoomScreenSlidePageFragment fragment = new ZoomScreenSlidePageFragment();
		Bundle bundle = new Bundle(2);
		bundle.putString("url", url);
		bundle.putInt("reqSize", size);

		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Uses the default item position, so existing zoom pages are kept when it is notified;
	 * checkValueMatrixAndUpdateDisplay attaches a new adapter instead.
	 */
	protected class ZoomScreenSlidePagerAdapter extends
			FragmentStatePagerAdapter {
		protected List<Fragment> fragments;

		public ZoomScreenSlidePagerAdapter(FragmentManager fm,
				List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	/**
	 * Shows one large image in a gesture view that can be zoomed.
	 */
	public static class ZoomScreenSlidePageFragment extends Fragment {

		protected String url;

		protected int reqSize;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			url = getArguments().getString("url");
			reqSize = getArguments().getInt("reqSize");
			ViewGroup rootView = (ViewGroup) inflater.inflate(
					R.layout.image_detail_fragment, container, false);
			String layoutPageStyle = config.layoutPageStyle;

			GestureImageView imageView = (GestureImageView) rootView
					.findViewById(R.id.large_product_image);
			imageView.setVisibility(View.VISIBLE);

			// A fresh outer instance is created only to construct the inner ZoomDownloadImage. The
			// image is requested at size 700 rather than the reqSize argument.
			ProductDetailFragment containerFragment = new ProductDetailFragment();
			ZoomDownloadImage dImage = containerFragment.new ZoomDownloadImage(
					imageView, url, 700);
			dImage.execute();

			return rootView;
		}
	}

	/**
	 * Fetches a bitmap through the shared image loader off the main thread and sets it on the
	 * given view.
	 */
	public class ZoomDownloadImage extends AsyncTask<Void, Void, Bitmap> {

		protected String imageUrl;
		protected Integer requestSize;
		protected ImageView image;

		public ZoomDownloadImage(ImageView image, String imageUrl,
				Integer requestSize) {
			this.imageUrl = imageUrl;
			this.requestSize = requestSize;
			this.image = image;
		}

		@Override
		protected void onPreExecute() {
			Log.e(TAG, "ON PRE EXCEUTE");

		}

		/**
		 * Uses the static activity as the loader's Context.
		 */
		@Override
		protected Bitmap doInBackground(Void... params) {
			Log.e(TAG, "do in background");
			Cache cache = Cache.get();
			ImageLoader imageLoader = cache.getImageLoader(activity);
			return imageLoader.getBitmap(imageUrl, requestSize);
		}

		/**
		 * The BitmapDrawable constructor without Resources is deprecated, hence the suppression.
		 */
		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Bitmap bmp) {
			Log.e(TAG, "on PostExecute");
			Log.e(TAG, "bmp ada = " + bmp);
			BitmapDrawable background = new BitmapDrawable(bmp);
			image.setImageDrawable(background);

		}
	}

	/**
	 * Shrinks and fades pages as they slide.
	 */
	public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
		protected static final float MIN_SCALE = 0.85f;
		protected static final float MIN_ALPHA = 0.5f;

		/**
		 * Position is the page's offset from the centre in page widths: 0 is centred, -1 and 1 are
		 * one page away.
		 */
		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();
			int pageHeight = view.getHeight();

			// Pages more than one width away are hidden.
			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 1) { // [-1,1]
				// Modify the default slide transition to shrink the page as
				// well
				float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
				// At position 0.1, scale is max(0.85, 0.9) = 0.9, so the margins are 5% of height
				// and width, and alpha is 0.5 + (0.05 / 0.15) * 0.5, about 0.67. From position
				// 0.15 outward, scale stays at 0.85 and alpha at 0.5.
				float vertMargin = pageHeight * (1 - scaleFactor) / 2;
				float horzMargin = pageWidth * (1 - scaleFactor) / 2;
				if (position < 0) {
					view.setTranslationX(horzMargin - vertMargin / 2);
				} else {
					view.setTranslationX(-horzMargin + vertMargin / 2);
				}

				// Scale the page down (between MIN_SCALE and 1)
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

				// Fade the page relative to its size.
				view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE)
						/ (1 - MIN_SCALE) * (1 - MIN_ALPHA));

			} else { // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}

		}
	}

	/**
	 * Matches the selected value ids against each matrix row. On a match it shows the row's price,
	 * images and description and writes its fields into product; otherwise it restores product and
	 * the display from the defaults. Both pagers and the web view are rebuilt either way.
	 */
	protected void checkValueMatrixAndUpdateDisplay(
			Map<String, SelectedProductAttributes> selectAttributes,
			final ProductDetail detail) {
		List<AttributeValueMatrix> matrixs = detail.attributeValueMatrixs;

		StringBuilder choosenDynamicValue = new StringBuilder();
		Log.e(TAG, "SELECT ATTRIBUTE SIZE= " + selectAttributes.size());
		ArrayList<String> selectedSet = new ArrayList<String>();
		ArrayList<String> defaultSet = new ArrayList<String>();

		// Keys are rebuilt as "attrID0" up to the map size minus one, and keys set to null are
		// skipped, so only chosen values enter selectedSet.
		for (int i = 0; i < selectAttributes.size(); i++) {
			String key = ATTR + i;

			Log.e(TAG, "KEY= " + key);
			SelectedProductAttributes choosenAttr = selectAttributes.get(key);
			Log.e(TAG, "CHOOSEN ATTR= " + choosenAttr);
			if (choosenAttr != null) {
				String id = choosenAttr.dynamicAttributeId;
				Log.e(TAG, "KEY= " + key + " ," + id);
				choosenDynamicValue.append(id);
				choosenDynamicValue.append(",");
				selectedSet.add(id);
			}
		}

		Log.e(TAG, "CHOOSEN DYNAMIC ATTRIBUTE = " + choosenDynamicValue);

		AttributeValueMatrix choosenMatrix = null;

		// For each row, value ids that are empty or the text "null" are left out. A row matches
		// when it has as many ids as were selected and holds every selected id. Selecting {a, b}
		// matches a row (b, a, null, ...) but not (a, b, c). The first matching row wins.
		for (int j = 0; j < matrixs.size(); j++) {
			AttributeValueMatrix avm = matrixs.get(j);
			StringBuilder value = new StringBuilder();

			String attr1 = avm.attrValueID1;
			String attr2 = avm.attrValueID2;
			String attr3 = avm.attrValueID3;
			String attr4 = avm.attrValueID4;
			String attr5 = avm.attrValueID5;
			String attr6 = avm.attrValueID6;
			String attr7 = avm.attrValueID7;
			String attr8 = avm.attrValueID8;
			String attr9 = avm.attrValueID9;
			String attr10 = avm.attrValueID10;

			defaultSet.clear();

			if ((!attr1.equalsIgnoreCase("null")) && (!attr1.isEmpty())) {
				value.append(attr1);
				value.append(",");
				defaultSet.add(attr1);
			}

			if ((!attr2.equalsIgnoreCase("null")) && (!attr2.isEmpty())) {
				value.append(attr2);
				value.append(",");
				defaultSet.add(attr2);
			}

			if ((!attr3.equalsIgnoreCase("null")) && (!attr3.isEmpty())) {
				value.append(attr3);
				value.append(",");
				defaultSet.add(attr3);
			}

			if ((!attr4.equalsIgnoreCase("null")) && (!attr4.isEmpty())) {
				value.append(attr4);
				value.append(",");
				defaultSet.add(attr4);
			}

			if ((!attr5.equalsIgnoreCase("null")) && (!attr5.isEmpty())) {
				value.append(attr5);
				value.append(",");
				defaultSet.add(attr5);
			}

			if ((!attr6.equalsIgnoreCase("null")) && (!attr6.isEmpty())) {
				value.append(attr6);
				value.append(",");
				defaultSet.add(attr6);
			}

			if ((!attr7.equalsIgnoreCase("null")) && (!attr7.isEmpty())) {
				value.append(attr7);
				value.append(",");
				defaultSet.add(attr7);
			}

			if ((!attr8.equalsIgnoreCase("null")) && (!attr8.isEmpty())) {
				value.append(attr8);
				value.append(",");
				defaultSet.add(attr8);
			}

			if ((!attr9.equalsIgnoreCase("null")) && (!attr9.isEmpty())) {
				value.append(attr9);
				value.append(",");
				defaultSet.add(attr9);
			}

			if ((!attr10.equalsIgnoreCase("null")) && (!attr10.isEmpty())) {
				value.append(attr10);
				value.append(",");
				defaultSet.add(attr10);
			}

			Log.e(TAG, "VALUE MATRIX = " + value);

			boolean allhit = true;

			if (selectedSet.size() == defaultSet.size()) {
				for (String str : selectedSet) {
					if (!defaultSet.contains(str)) {
						allhit = false;
						break;
					}
				}

				if (allhit == true) {
					Log.e(TAG, "GOT SAME VALUE YEY!!");
					choosenMatrix = avm;
					Log.e(TAG, "AVM ID = " + avm.id);
					Log.e(TAG, "CHOOSEN MATRIX ID = " + choosenMatrix.id);
					break;
				} else {
					Log.e(TAG, "oops, couldn't match any");
					choosenMatrix = null;
				}
			}
		}

		String currency = config.currencySymbol;
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		String descriptionHtml;

		// A price of "null" falls back to the default product's price, formatted as in
		// onCreateView.
		if (choosenMatrix != null) {
			final String formatPrice = nf.format(choosenMatrix.price.equalsIgnoreCase("null") ? defaultProduct.price
					: Float.valueOf(choosenMatrix.price));
			productPrice.setText(currency + " " + formatPrice);
			final String parentMatrixID = choosenMatrix.id;
			// When any matrix images were downloaded, only those belonging to the matched row are
			// shown, so a row without its own images leaves the pager empty. With no matrix images
			// at all, the default images return.
			if (valueMatrixImages.size() != 0) {
				imageDetails.clear();
				for (AttributeValueMatrixImage image : valueMatrixImages) {
					if (image.parentId.equalsIgnoreCase(parentMatrixID)) {
						ImageDetail imageDtl = new ImageDetail();
						imageDtl.id = image.id;
						imageDtl.productId = choosenMatrix.productId;
						imageDtl.label = image.label;
						imageDtl.sequence = Integer.valueOf(image.sequence);
						imageDtl.thumbnailUrl = image.thumbnailUrl;
						imageDtl.smallUrl = image.smallUrl;
						imageDtl.largeUrl = image.largeUrl;
						imageDtl.excluded = Boolean.parseBoolean(image.excluded);

						imageDetails.add(imageDtl);

					}
				}
			} else {
				imageDetails.clear();
				imageDetails.addAll(defaultImageDetails);
			}

			// The matrix description replaces the default unless it is "null".
			descriptionHtml = choosenMatrix.description.equalsIgnoreCase("null") ? defaultHtml
					: choosenMatrix.description;

			// The matched row's id, price, weight, name, SKU and balance are written into product,
			// so a later add to cart stores the variant. Fields given as "null" fall back to
			// defaultProduct.
			product.id = choosenMatrix.productId;

			
			product.price = (choosenMatrix.price.equalsIgnoreCase("null") ? defaultProduct.price
					: Float.parseFloat(choosenMatrix.price));

			
			product.weight = (choosenMatrix.weight.equalsIgnoreCase("null") ? defaultProduct.weight
					: Float.parseFloat(choosenMatrix.weight));

			product.description = choosenMatrix.description;
			product.name = (choosenMatrix.productName.equalsIgnoreCase("null") ? defaultProduct.name
					: choosenMatrix.productName);
			product.sku = choosenMatrix.sku;
			product.balance = (choosenMatrix.balance.equalsIgnoreCase("null") ? defaultProduct.balance
					: Float.parseFloat(choosenMatrix.balance));
		} else {
			// A clone again, so later matches editing product never alter defaultProduct.
			Log.e(TAG, "Setting back to default price at..."+ defaultProduct.price);
			product = defaultProduct.clone();
			final String price = nf.format(product.price);
			productPrice.setText(currency + " " + price);
			imageDetails.clear();
			imageDetails.addAll(defaultImageDetails);

			descriptionHtml = defaultHtml;
		}

		// The pager gets a new adapter over the updated list, which recreates every page for the
		// new images.
		List<Fragment> fragments = getFragments(imageDetails);
		adapter = new ScreenSlidePagerAdapter(
				getChildFragmentManager(), fragments);
		adapter.notifyDataSetChanged();

		viewPager.setAdapter(adapter);

		String fontPath = config.appFont;
		String changeFontHtml = Util.changedFontHtml(descriptionHtml, fontPath);

		webView.loadDataWithBaseURL(null, changeFontHtml, "text/html", "UTF-8", null);
        
        // The zoom pages are rebuilt from the same list so an image tap still opens the matching
        // index.
        this.zoomFragments = getZoomFragments(imageDetails);
        this.zoomAdapter = new ZoomScreenSlidePagerAdapter(
                getChildFragmentManager(), zoomFragments);
        this.zoomAdapter.notifyDataSetChanged();
        zoomViewPager.setAdapter(zoomAdapter);
    }

	/**
	 * Builds an HTML head that loads a bundled font file as "MyFont" and justifies body text.
	 * Verdana loads verdana.ttf; an empty value, "null" or any other font loads candara.ttf.
	 */
	protected String changeHeadHtml(String fontType) {
		Log.e(TAG, "FONTTYPE= " + fontType);

		String head = "";

		// The single | evaluates both checks, so fontType must not be null.
		if (fontType.equalsIgnoreCase("null") | fontType.isEmpty()) {

			head = "<html><head>"
					+ "<style type=\"text/css\">"
					+ "@font-face {"
					+ "font-family: MyFont;"
					+ "src: url(\"file:///android_asset/fonts/candara.ttf\")"
					+ "}body {font-family: MyFont;" + "font-size: medium;"
					+ "text-align: justify;" + "}</style></head><body>";
		} else {
			Flag.FontType font = Flag.FontType.getOptionFont(fontType);
			switch (font) {

			case VERDANA:
				head = "<html><head>"
						+ "<style type=\"text/css\">"
						+ "@font-face {"
						+ "font-family: MyFont;"
						+ "src: url(\"file:///android_asset/fonts/verdana.ttf\")"
						+ "}body {font-family: MyFont;" + "font-size: medium;"
						+ "text-align: justify;" + "}</style></head><body>";
				break;

			case CANDARA:
				head = "<html><head>"
						+ "<style type=\"text/css\">"
						+ "@font-face {"
						+ "font-family: MyFont;"
						+ "src: url(\"file:///android_asset/fonts/candara.ttf\")"
						+ "}body {font-family: MyFont;" + "font-size: medium;"
						+ "text-align: justify;" + "}</style></head><body>";
				break;

			default:
				head = "<html><head>"
						+ "<style type=\"text/css\">"
						+ "@font-face {"
						+ "font-family: MyFont;"
						+ "src: url(\"file:///android_asset/fonts/candara.ttf\")"
						+ "}body {font-family: MyFont;" + "font-size: medium;"
						+ "text-align: justify;" + "}</style></head><body>";
			}
		}

		return head;
	}

	/**
	 * Closes every overlay: the share panel, the option list and the dim layer, and clears both
	 * flags. Called on a dim touch, on the second share tap and after an option is picked.
	 */
	protected void dismissShareContainer() {
		shareContainer.setVisibility(View.GONE);
		spinnerList.setVisibility(View.GONE);
		dimView.setVisibility(View.GONE);
		shareDialog = false;
		shareList = false;
	}

	/**
	 * Plays the add-to-cart animation with a drawable from the current page. Returns false when no
	 * prepared view is free, which the caller treats as "do not add".
	 */
	protected boolean doAnimProduct(Drawable drawable) {
		final int imgDimension = (int) Util.convertDpToPixels(iconSizeInDP,
				activity);

		boolean isNeedVoid = false;

		// Only when unmeasured, it reads the screen size and prepares one hidden image view under
		// the root view with the drawable. While an animation runs screenWidth is set, so no new
		// view is prepared.
		if (screenWidth == -99) {
			Point size = new Point();

			getActivity().getWindowManager().getDefaultDisplay().getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;

			// pre-prepare
			ImageView iv = new ImageView(getActivity());
			pool.add(iv);

			((ViewGroup) view).addView(iv);
			iv.setVisibility(View.GONE);
			iv.setImageDrawable(drawable);
		}

		// An empty pool means an animation is still running.
		if (pool.size() < 1) {
			return isNeedVoid;
		}

		Log.e("", "pool size = " + pool.size());

		// The view leaves the pool, so the next call finds the pool empty until the animation end
		// resets screenWidth.
		final ImageView iv = pool.remove(0);

		iv.setVisibility(View.VISIBLE);

		// The arc uses half the screen height and width measured above, and the icon size of 100
		// dp converted to pixels.
		ArcTranslate anim = new ArcTranslate(1000, 0, -imgDimension + 100, 0,
				screenHeight / 2, 0, screenWidth / 2);

		iv.startAnimation(anim);
		anim
				.setAnimationListener(new android.view.animation.Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						// Resetting to -99 lets the next call measure again and prepare a fresh
						// view.
						screenWidth = -99;
						iv.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationStart(Animation animation) {

					}

				});
		return true;
	}

	/**
	 * Plain look: the bordered background with black text.
	 */
	private void textButtonDefaultState(TextView tv) {
		tv.setBackgroundResource(R.drawable.attribute_button_border);
		tv.setTextColor(Color.BLACK);
	}

	/**
	 * Selected look: a white background with black text.
	 */
	private void textButtonSelectedState(TextView tv) {
		tv.setBackgroundColor(Color.WHITE);
		tv.setTextColor(Color.BLACK);
	}
	
	/**
	 * Shows the given product's price with the currency symbol, in US format with two decimals.
	 */
	private void updatePrice(Product product) {
		String currency = config.currencySymbol;
		double dProductPrice = product.price;
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		String price = nf.format(dProductPrice);
		productPrice.setText(currency + " " + price);

	}
}
