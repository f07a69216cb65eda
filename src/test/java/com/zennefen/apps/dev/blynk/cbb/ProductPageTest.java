/*
 * Robolectric tests for the two product page variants. The default is ProductDetailFragment; with
 * company ProductThumbType 1 the tiles open ProductDetailVersionTwoFragment instead. Each test
 * sets up sign-in and company properties before the Host opens, then navigates by tapping visible
 * text. Afterwards it checks the screen, the cart that Util stores in preferences under
 * BlankActivity.COMPANY_ID, and the review rows written into BackendServer.data(). The helpers
 * openLatte and pick walk to the Caffe Latte page and choose a drop-down value, and secondPageCart
 * builds a filled cart that later tests confirm as an order.
 */
package com.zennefen.apps.dev.blynk.cbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import backend.BackendServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// The product page (ProductDetailFragment): variants, cart, review, share and zoom.
@RunWith(RobolectricTestRunner.class)
public class ProductPageTest {

	// from the home tiles to the Caffe Latte page
	static void openLatte(Host host) {
		// Three taps lead from the home tiles to the latte. The class check confirms the first
		// page variant opened, not the second.
		host.tap("COFFEE, TEA or LATTE");
		host.tap("Tea & Latte");
		host.tap("Caffe Latte");
		assertEquals(ProductDetailFragment.class, host.shown().getClass());
	}

	// opens the pop-out list with its drop-down field and picks a value
	static void pick(Host host, String value) {
		// Every RelativeLayout child of attribute_container is treated as a drop-down and clicked.
		// If there are several, each one opens before the value is tapped by its text.
		ViewGroup attributes = (ViewGroup) host.current.findViewById(R.id.attribute_container);
		for (int i = 0; i < attributes.getChildCount(); i++) {
			if (attributes.getChildAt(i) instanceof RelativeLayout) attributes.getChildAt(i).performClick();
		}
		// Settling lets the pop-out list appear, so the tap that follows can find the value.
		host.settle();
		host.tap(value);
	}

	@Test
	public void signedInUserPicksAVariantAndAddsItToTheCart() throws Exception {
		Host.signIn();
		TestBackend.company().addProperty("MenuType", 1);
		Host host = new Host().open();
		openLatte(host);
		assertTrue(host.texts().contains("House Roast"));
		// Before any choice the page shows the base price, B$ 4.80.
		assertTrue(host.texts().contains("B$ 4.80"));

		host.tap("LARGE");
		pick(host, "Iced");
		// Choosing both LARGE and Iced completes the variant, and the price switches to that
		// variant's B$ 5.60.
		assertTrue(host.texts().contains("B$ 5.60"));
		host.tap("Add to cart");

		TextView badge = (TextView) host.current.findViewById(R.id.shopping_cart_notification);
		assertEquals("1", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
		List<Product> cart = Util.getCartListFromPreference(host.current, BlankActivity.COMPANY_ID);
		// The stored cart entry carries the variant's SKU TL-LAT-LI and its price 5.6, not the
		// base 4.80.
		assertEquals("TL-LAT-LI", cart.get(0).sku);
		assertEquals(5.6f, cart.get(0).price, 0.001);
	}

	@Test
	public void signedOutUserIsAskedToSignInToBuyOrReview() {
		Host host = Host.launch();
		openLatte(host);
		// Even with a serving picked, a signed-out Add to cart stops at a "Sign in required"
		// dialog.
		pick(host, "Hot");
		host.tap("Add to cart");
		assertEquals("Sign in required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		host.click(R.id.star_one);
		host.tap("Submit");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("In order to submit review, please sign in", shadowOf(dialog).getMessage());
		// Confirming the sign-in prompt, then settling, lands on the login page.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(UserLoginFragment.class, host.shown().getClass());
	}

	@Test
	public void signedInUserPostsAReview() {
		Host.signIn();
		Host host = Host.launch();
		openLatte(host);
		// The stars are clicked three, four, two, four, and the stored rating is 4, so the last
		// click decides the rating.
		host.click(R.id.star_three);
		host.click(R.id.star_four_product);
		// a lower star, then the fourth again
		host.click(R.id.star_two_product);
		host.click(R.id.star_four_product);
		((EditText) host.current.findViewById(R.id.user_comment)).setText("Lovely foam");
		host.tap("Submit");

		assertEquals("Thank you for submitting product review", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Index 0 is the only review this test writes. The row carries the product id, author,
		// rating and comment text.
		JsonObject review = BackendServer.data().getAsJsonArray("ProductReviews").get(0).getAsJsonObject();
		assertEquals("prod-caffe-latte", review.get("ProductId").getAsString());
		assertEquals("Ana", review.get("Author").getAsString());
		assertEquals(4, review.get("Rating").getAsInt());
		assertEquals("Lovely foam", review.get("Text").getAsString());
	}

	// the panel's Facebook and Twitter rows open their pages in ShareTest
	@Test
	public void sharePanelOtherStartsASendChooser() {
		Host host = Host.launch();
		openLatte(host);
		host.tap("Share");
		host.tap("Other");
		// The chooser is the last intent in host.others. Its EXTRA_INTENT holds the ACTION_SEND
		// intent, whose text is the product name, a blank line, then the image URL.
		Intent send = host.others.get(host.others.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Caffe Latte\n\nhttp://media.example/files/1/caffe-latte.png", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void tappingAnImageOpensTheLargeZoomView() {
		Host host = Host.launch();
		openLatte(host);
		// Clicking the image hides scroll_view and shows the zoom container. Its pager holds 2
		// pages, and the shown page has an 800 px wide bitmap.
		host.current.findViewById(R.id.image_product).performClick();
		host.settle();
		assertEquals(View.VISIBLE, host.current.findViewById(R.id.zoomy_container).getVisibility());
		assertEquals(View.GONE, host.current.findViewById(R.id.scroll_view).getVisibility());
		ViewPager zoom = (ViewPager) host.current.findViewById(R.id.zoomy_image_pager);
		assertEquals(2, zoom.getAdapter().getCount());
		ImageView page = (ImageView) zoom.findViewById(R.id.large_product_image);
		assertEquals(800, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void aPartialChoiceKeepsTheBasePriceAndCannotBeBought() {
		Host.signIn();
		Host host = Host.launch();
		openLatte(host);
		host.tap("LARGE");
		// A size with no serving is a partial choice, so the price stays at the base B$ 4.80.
		assertTrue(host.texts().contains("B$ 4.80"));
		// a second tap clears the size, a third chooses it again and shows it chosen
		host.tap("LARGE");
		host.tap("LARGE");
		// After the third tap the size is selected again, and the chosen button's background is
		// white.
		assertEquals(Color.WHITE, ((ColorDrawable) host.find("LARGE").getBackground()).getColor());

		host.tap("Add to cart");
		// With only the size chosen, Add to cart shows a toast and never writes the cart, so the
		// preference read returns null.
		assertEquals("Please select the type of drink", ShadowToast.getTextOfLatestToast());
		assertNull(Util.getCartListFromPreference(host.current, BlankActivity.COMPANY_ID));

		// a serving chosen with the size cleared again still leaves the size open
		host.tap("LARGE");
		// The fourth tap on LARGE clears the size again, so only Iced is chosen. A second toast
		// appears, making 2, and the cart stays unwritten.
		pick(host, "Iced");
		host.tap("Add to cart");
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(Util.getCartListFromPreference(host.current, BlankActivity.COMPANY_ID));
	}

	@Test
	public void aProductWithoutOptionsGoesIntoTheCart() {
		Host.signIn();
		Host host = Host.launch();
		host.tap("FRESH PASTRIES");
		host.tap("Butter Croissant");
		host.tap("Add to cart");
		// A product with no attributes goes into the cart on the first tap, with SKU PA-CRO.
		assertEquals("PA-CRO", Util.getCartListFromPreference(host.current, BlankActivity.COMPANY_ID).get(0).sku);
	}

	@Test
	public void aProductGoneMeanwhileShowsWhatTheListGaveAndTakesNoReview() {
		Host.signIn();
		Host host = Host.launch();
		host.tap("COFFEE, TEA or LATTE");
		host.tap("Tea & Latte");
		// The latte row is removed after the list has loaded, so the detail request finds nothing
		// and the page falls back to the list's data, still showing B$ 4.80.
		BackendServer.data().getAsJsonArray("Products").remove(TestBackend.row("Products", "prod-caffe-latte"));
		host.tap("Caffe Latte");
		assertTrue(host.texts().contains("B$ 4.80"));

		host.click(R.id.star_one);
		host.click(R.id.star_five_product);
		host.tap("Submit");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// No dialog at all also passes, because a null dialog is compared as a null title.
		assertNotEquals("Product Review", dialog == null ? null : shadowOf(dialog).getTitle());
	}

	@Test
	public void priceThumbTypeOpensTheSecondPageWhichAddsToTheCart() {
		JsonObject company = TestBackend.company();
		company.addProperty("MenuType", 1);
		// ProductThumbType 1 makes the month's tile open the second page variant, which has 2
		// images in its pager.
		company.addProperty("ProductThumbType", 1);
		Host host = new Host().open();
		host.tap("LATTE OF THE MONTH");
		assertEquals(ProductDetailVersionTwoFragment.class, host.shown().getClass());
		assertEquals(2, ((ViewPager) host.current.findViewById(R.id.image_pager)).getAdapter().getCount());
		host.tap("Size");
		// The Size tap lists its three options, and the info button shows the product description
		// until close_button is pressed.
		assertTrue(host.texts().contains("Small\nRegular\nLarge"));
		host.click(R.id.info);
		assertTrue(host.texts().contains("Espresso with lots of steamed milk."));
		host.click(R.id.close_button);

		host.click(R.id.shopping_cart_icon);
		// On this page the cart icon adds the product directly, confirms with a message and sets
		// the badge to 1. This test does not sign in.
		assertEquals("The product is in your cart.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		TextView badge = (TextView) host.current.findViewById(R.id.shopping_cart_notification);
		assertEquals("1", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
	}

	/** Signed in, with ProductThumbType 1: two Caffe Lattes from the month's tile and a croissant from the pastries
	 * tile, each added on the second page, then the cart from the drawer. */
	static Host secondPageCart(JsonObject company) {
		Host.signIn("user-1");
		company.addProperty("ProductThumbType", 1);
		// The second tile, tapped later by its title FRESH PASTRIES, is turned into a direct link
		// to the croissant's product page.
		JsonObject pastries = BackendServer.data().getAsJsonArray("Tiles").get(1).getAsJsonObject();
		pastries.addProperty("ActionType", "Perform Action");
		pastries.addProperty("Action", "Open product page");
		pastries.addProperty("Product", "prod-croissant");
		Host host = new Host().open();
		host.tap("LATTE OF THE MONTH");
		// Two cart-icon clicks add two lattes. Back then returns to the home tiles so the pastries
		// tile can be tapped.
		host.click(R.id.shopping_cart_icon);
		host.click(R.id.shopping_cart_icon);
		host.back();
		host.tap("FRESH PASTRIES");
		host.click(R.id.shopping_cart_icon);
		host.openDrawer();
		host.drawerItem("Shopping Cart");
		return host;
	}

	@Test
	public void secondPageEntriesAreRowsOfTheirOwnInTheCompactCartAndItsOrder() {
		JsonObject company = TestBackend.company();
		// The Compact page style applies to the cart and order that secondPageCart opens.
		company.addProperty("LayoutPageStyle", "Compact");
		Host host = secondPageCart(company);
		assertTrue(host.texts().contains("Caffe Latte") && host.texts().contains("Butter Croissant"));
		// Confirm, then Yes, then OK place the order. The two lattes become one line with quantity
		// 2, and the croissant is the second line.
		host.click(R.id.confirm_button);
		host.tap("Yes");
		host.tap("OK");
		JsonArray lines = CheckoutTest.lastOrder().getAsJsonArray("OrderProducts");
		assertEquals(2, lines.size());
		assertEquals(2, lines.get(0).getAsJsonObject().get("quantity").getAsInt());
		assertEquals("Butter Croissant", lines.get(1).getAsJsonObject().get("name").getAsString());
	}

	@Test
	public void secondPagePostsAReview() {
		Host.signIn();
		TestBackend.company().addProperty("ProductThumbType", 1);
		Host host = new Host().open();
		host.tap("LATTE OF THE MONTH");
		// The star view is clicked first, then star one and star two. The stored rating is 2, the
		// last star clicked.
		host.click(R.id.star);
		host.click(R.id.star_one);
		host.click(R.id.star_two);
		((EditText) host.current.findViewById(R.id.user_comment)).setText("Too sweet");
		host.tap("Submit");

		assertEquals("Thank you for submitting product review", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		JsonObject review = BackendServer.data().getAsJsonArray("ProductReviews").get(0).getAsJsonObject();
		assertEquals(2, review.get("Rating").getAsInt());
		assertEquals("Too sweet", review.get("Text").getAsString());
	}

	@Test
	public void aSecondPageWhoseDetailFailsStaysOpen() {
		Host host = Host.launch();
		Product gone = new Product();
		gone.id = "prod-gone";
		Bundle arguments = new Bundle();
		// The Product has only an id, serialized with Util's Gson under the argument key the
		// fragment reads.
		arguments.putString("choosenProduct", Util.getGson().toJson(gone));
		Fragment page = new ProductDetailVersionTwoFragment();
		page.setArguments(arguments);
		((FragmentActivity) host.current).getSupportFragmentManager().beginTransaction()
				.replace(R.id.frame_container, page, "Product Detail").addToBackStack(null).commit();
		host.settle();
		// After the detail request fails and the page settles, the same fragment is still shown,
		// so the failure did not pop it.
		assertEquals(page, host.shown());
	}
}
