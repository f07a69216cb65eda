package com.zennefen.apps.dev.blynk.cbb.util;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennefen.apps.dev.blynk.cbb.R;
import com.zennefen.apps.dev.blynk.cbb.TabMenuActivity;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.GeofenceData;
import com.zennefen.apps.dev.blynk.cbb.bean.Ipay88;
import com.zennefen.apps.dev.blynk.cbb.bean.Order;
import com.zennefen.apps.dev.blynk.cbb.bean.Paypal;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.bean.SelectedProductAttributes;
import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.bean.store.Category;
import com.zennefen.apps.dev.blynk.cbb.bean.store.Floor;
import com.zennefen.apps.dev.blynk.cbb.bean.store.Store;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shared helpers: the preference store (files "Blynk preference" and "Login User", Gson values),
 * fonts, theme colours and screen metrics.
 */
public class Util {

	private static final String TAG = Util.class.getSimpleName();

	/** Facebook permissions: reading the profile e-mail and posting to the feed. */
	public static final String[] PERMS = new String[] { "email", "publish_actions" };

	private static final String IN_GEOFENCE = "In Geofence";
	private static final String INSIDE_GEOFENCE_ID = "Inside Geofence ID";

	private static final Gson gson = new Gson();
	private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

	private Util() {
	}

	public static Gson getGson() {
		return gson;
	}

	/* Preferences */

	private static SharedPreferences getPreference(Context context) {
		return context.getSharedPreferences(Flag.PREF_NAME, Context.MODE_PRIVATE);
	}

	private static void saveToPreference(Context context, String key, String value) {
		SharedPreferences.Editor editor = getPreference(context).edit();
		editor.putString(key, value);
		editor.commit();
	}

	private static void saveJsonToPreference(Context context, String key, Object value) {
		saveToPreference(context, key, gson.toJson(value));
	}

	/** Returns null when nothing is stored under the key. */
	private static <T> T getFromPreference(Context context, String key, Type type) {
		return fromJson(getPreference(context).getString(key, null), type);
	}

	private static <T> T fromJson(String json, Type type) {
		if (json == null) {
			return null;
		}
		return gson.fromJson(json, type);
	}

	public static AppConfig getConfigFromPreference(Context context) {
		return getFromPreference(context, Flag.APP_CONFIG, AppConfig.class);
	}

	public static User getUserFromPreference(Context context) {
		return fromJson(context.getSharedPreferences(Flag.LOGIN_USER, Context.MODE_PRIVATE).getString(Flag.USER, null), User.class);
	}

	public static void saveUserToPreference(Context context, User user) {
		SharedPreferences.Editor editor = context.getSharedPreferences(Flag.LOGIN_USER, Context.MODE_PRIVATE).edit();
		editor.putString(Flag.USER, gson.toJson(user, User.class));
		editor.commit();
	}

	public static List<Product> getCartListFromPreference(Context context, String companyId) {
		Type type = new TypeToken<List<Product>>() {
		}.getType();
		return getFromPreference(context, Flag.LIST_SHOPPING_CART + "_" + companyId, type);
	}

	/**
	 * The attributes are kept with each product in the stored cart, so the first cart product whose
	 * sku or name equals the key gives them. Null when no such product is in the cart.
	 */
	public static Map<String, SelectedProductAttributes> getProductAttributeFromPreference(Context context, String key) {
		AppConfig config = getConfigFromPreference(context);
		if (config == null || key == null) {
			return null;
		}
		List<Product> cartProducts = getCartListFromPreference(context, config.companyId);
		if (cartProducts != null) {
			for (Product product : cartProducts) {
				if (key.equals(product.sku) || key.equals(product.name)) {
					return product.mapAttributes;
				}
			}
		}
		return null;
	}

	public static Order getOrderFromPreference(Context context) {
		return getFromPreference(context, Flag.ORDER, Order.class);
	}

	public static void saveOrderToPreference(Context context, Order order) {
		saveJsonToPreference(context, Flag.ORDER, order);
	}

	public static Paypal getPaypalFromPreference(Context context) {
		return getFromPreference(context, Flag.PAYPAL, Paypal.class);
	}

	public static void savePaypalToPreference(Context context, Paypal paypal) {
		saveJsonToPreference(context, Flag.PAYPAL, paypal);
	}

	public static Ipay88 getIpayFromPreference(Context context) {
		return getFromPreference(context, Flag.IPAY88, Ipay88.class);
	}

	public static void saveIpayToPreference(Context context, Ipay88 ipay88) {
		saveJsonToPreference(context, Flag.IPAY88, ipay88);
	}

	public static List<Store> getStoreFromPreference(Context context, String companyId) {
		Type type = new TypeToken<List<Store>>() {
		}.getType();
		return getFromPreference(context, Flag.STORE + "_" + companyId, type);
	}

	public static void saveStoreToPreference(Context context, String companyId, List<Store> stores) {
		saveJsonToPreference(context, Flag.STORE + "_" + companyId, stores);
	}

	public static List<Category> getCategoryStoreFromPreference(Context context, String companyId) {
		Type type = new TypeToken<List<Category>>() {
		}.getType();
		return getFromPreference(context, Flag.CATEGORY_STORE + "_" + companyId, type);
	}

	public static void saveCategoryToPreference(Context context, String companyId, List<Category> categories) {
		saveJsonToPreference(context, Flag.CATEGORY_STORE + "_" + companyId, categories);
	}

	public static List<Floor> getFloorFromPreference(Context context, String companyId) {
		Type type = new TypeToken<List<Floor>>() {
		}.getType();
		return getFromPreference(context, Flag.FLOOR_STORE + "_" + companyId, type);
	}

	public static void saveFloorToPreference(Context context, String companyId, List<Floor> floors) {
		saveJsonToPreference(context, Flag.FLOOR_STORE + "_" + companyId, floors);
	}

	public static List<GeofenceData> getGeofenceDataFromPreference(Context context, String companyId) {
		Type type = new TypeToken<List<GeofenceData>>() {
		}.getType();
		return getFromPreference(context, Flag.GEOFENCE + "_" + companyId, type);
	}

	public static void saveGeofenceDataToPreference(Context context, String companyId, List<GeofenceData> geoDatas) {
		saveJsonToPreference(context, Flag.GEOFENCE + "_" + companyId, geoDatas);
	}

	public static void setIsInGeofence(Context context, boolean isInGeofence) {
		SharedPreferences.Editor editor = getPreference(context).edit();
		editor.putBoolean(IN_GEOFENCE, isInGeofence);
		editor.commit();
	}

	public static void setInsideGeofenceId(Context context, String geofenceId) {
		saveToPreference(context, INSIDE_GEOFENCE_ID, geofenceId);
	}

	/* Fonts */

	/** Asset path of the configured font: fonts/verdana.ttf, fonts/candara.ttf (also for unknown names), fonts/aksidenz.ttf or fonts/arial.ttf. */
	public static String getFontType(String appFont) {
		Flag.FontType font = Flag.FontType.getOptionFont(appFont);
		return "fonts/" + font.getOptionFont().toLowerCase(Locale.US) + ".ttf";
	}

	/** Sets the font on every TextView (buttons and fields included) under the view, keeping each one's style. */
	public static void applyFont(Context context, View view, String fontPath) {
		if (view == null || fontPath == null) {
			return;
		}
		Typeface typeface = typefaces.get(fontPath);
		if (typeface == null) {
			try {
				typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
			} catch (RuntimeException e) {
				Log.e(TAG, "font not loaded: " + fontPath);
				return;
			}
			typefaces.put(fontPath, typeface);
		}
		applyTypeface(view, typeface);
	}

	private static void applyTypeface(View view, Typeface typeface) {
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			Typeface old = tv.getTypeface();
			tv.setTypeface(typeface, old != null ? old.getStyle() : Typeface.NORMAL);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				applyTypeface(group.getChildAt(i), typeface);
			}
		}
	}

	/** Wraps the HTML in a page whose head loads the configured font from the app's assets. */
	public static String changedFontHtml(String html, String appFont) {
		return "<html><head>"
				+ "<style type=\"text/css\">"
				+ "@font-face {"
				+ "font-family: MyFont;"
				+ "src: url(\"file:///android_asset/" + getFontType(appFont) + "\")"
				+ "}body {font-family: MyFont;" + "font-size: medium;"
				+ "text-align: justify;" + "}</style></head><body>"
				+ html + "</body></html>";
	}

	/** The same head with the default font, for HTML shown where no font is configured. */
	public static String changedHeaderHtml(String html) {
		return changedFontHtml(html, null);
	}

	/* Themes and colours */

	public static void setDynamicTheme(int choosenTheme, Activity activity) {
		int style;
		switch (Flag.Theme.getTheme(choosenTheme)) {
		case WHITE:
			style = R.style.AppThemeWhite;
			break;
		case BLUE:
			style = R.style.AppThemeBlue;
			break;
		case RED:
			style = R.style.AppThemeRed;
			break;
		case GREEN:
			style = R.style.AppThemeGreen;
			break;
		case PINK:
			style = R.style.AppThemePink;
			break;
		case PURPLE:
			style = R.style.AppThemePurple;
			break;
		case BLACK:
			style = R.style.AppThemeBlack;
			break;
		case SLEEK:
			style = R.style.AppThemeGray;
			break;
		default:
			style = R.style.AppTheme;
			break;
		}
		activity.setTheme(style);
	}

	private static int getThemeColor(Flag.Theme theme, Context context) {
		int color;
		switch (theme) {
		case WHITE:
			color = R.color.white_theme;
			break;
		case BLUE:
			color = R.color.blue_theme;
			break;
		case RED:
			color = R.color.red_theme;
			break;
		case GREEN:
			color = R.color.green_theme;
			break;
		case PINK:
			color = R.color.pink_theme;
			break;
		case PURPLE:
			color = R.color.purple_theme;
			break;
		case BLACK:
			color = R.color.black_theme;
			break;
		case SLEEK:
			color = R.color.sleek_action_bar_bg;
			break;
		default:
			color = R.color.default_theme;
			break;
		}
		return context.getResources().getColor(color);
	}

	/**
	 * The action bar takes the theme colour, with white items on it. The WHITE theme has a white
	 * bar instead, whose items are blue, as TabMenuActivity colours them, and whose title is dark.
	 */
	private static int getActionBarItemColor(Flag.Theme theme, Context context) {
		return theme == Flag.Theme.WHITE ? context.getResources().getColor(R.color.blue_theme) : Color.WHITE;
	}

	public static void setActionBarBackground(Flag.Theme theme, Activity activity, ActionBar actionBar) {
		if (actionBar == null) {
			return;
		}
		int color = theme == Flag.Theme.WHITE ? Color.WHITE : getThemeColor(theme, activity);
		actionBar.setBackgroundDrawable(new ColorDrawable(color));
	}

	public static void changeImageColor(ImageView image, Flag.Theme theme, Context context) {
		image.setColorFilter(getActionBarItemColor(theme, context), PorterDuff.Mode.SRC_ATOP);
	}

	public static void changeTextColorActionBar(TextView text, Flag.Theme theme, Context context) {
		text.setTextColor(getActionBarItemColor(theme, context));
	}

	public static void changeTitleTextColorActionBar(TextView text, Flag.Theme theme, Context context) {
		text.setTextColor(theme == Flag.Theme.WHITE ? context.getResources().getColor(R.color.black_label) : Color.WHITE);
	}

	/** Text on the page itself (such as Back / Done links) in the theme colour. */
	public static void changeTextColor(TextView text, int choosenTheme, Context context) {
		text.setTextColor(getThemeColor(Flag.Theme.getTheme(choosenTheme), context));
	}

	public static void changeBackgroundViewColor(View view, int choosenTheme, Context context) {
		view.setBackgroundColor(getThemeColor(Flag.Theme.getTheme(choosenTheme), context));
	}

	/** A 1 dp stroke of the given colour. */
	public static void changeGradientStrokeColor(GradientDrawable drawable, int color, Context context) {
		drawable.setStroke((int) convertDpToPixels(1, context), color);
	}

	/** The MAGENTO button theme gives every Button under the container the magento background; DEFAULT keeps the layout's buttons. */
	public static void changeButtonColor(Context context, View container, String buttonTheme) {
		if (container == null || Flag.ButtonTheme.getButtonTheme(buttonTheme) != Flag.ButtonTheme.MAGENTO) {
			return;
		}
		setButtonBackground(container, context.getResources().getColor(R.color.magento));
	}

	private static void setButtonBackground(View view, int color) {
		if (view instanceof CheckBox) {
			// checkboxes keep their own background
		} else if (view instanceof Button) {
			view.setBackgroundColor(color);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setButtonBackground(group.getChildAt(i), color);
			}
		}
	}

	/* Tab bar */

	public static void showTabMenu(Activity activity) {
		setTabMenuVisibility(activity, View.VISIBLE);
	}

	public static void hideTabMenu(Activity activity) {
		setTabMenuVisibility(activity, View.GONE);
	}

	/** Only TabMenuActivity has the bottom bar; other hosts are left alone. */
	private static void setTabMenuVisibility(Activity activity, int visibility) {
		if (!(activity instanceof TabMenuActivity)) {
			return;
		}
		View menuTable = activity.findViewById(R.id.menu_table);
		if (menuTable != null) {
			menuTable.setVisibility(visibility);
		}
	}

	/* Screen */

	public static float convertDpToPixels(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/** The screen's smallest width in dp (compared with 360 by the product detail). */
	public static float getWidthFromScreenMetrics(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		if (bitmap == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
