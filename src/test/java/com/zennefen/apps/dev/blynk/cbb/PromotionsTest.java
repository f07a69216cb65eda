/*
 * Exercises the promotion screens end to end: the latest-offers list fetched from the backend, the
 * screen that each promotion action opens, the link panel reached by tapping a promotion's text,
 * and the YouTube player. It also covers offers written straight into the promotions database,
 * then shown under Received Offers or opened from a notification. The helpers chain these steps.
 * latestOffers opens the tab shell's offer list, open reopens that list when it came up empty and
 * taps a title, and page fetches the shown fragment's WebView. receive and receivedOffers seed the
 * database before the drawer opens the received list. Backend data is edited in place between
 * steps to drive the failure, empty and rewired-action paths.
 */
package com.zennefen.apps.dev.blynk.cbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import backend.BackendServer;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.polites.android.GestureImageView;
import com.zennefen.apps.dev.blynk.cbb.bean.Promotion;
import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.util.NotificationPopUp;
import com.zennefen.apps.dev.blynk.cbb.util.PromoDatabaseHandler;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// Promotions: the latest-offers list, each promotion action, the link panel, the YouTube player, and the offers
// received into the promotions database (Received Offers, the notification popup).
@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {

	/**
	 * The Latte Happy Hour body text: it is both shown on the promotion and the tap target that
	 * follows its link.
	 */
	private static final String LATTE_HOUR_TEXT = "B$1 off any latte from 3pm to 5pm, every weekday.";

	/** The tab shell's Me tab, then its latest-offers icon. */
	private static Host latestOffers() throws Exception {
		// MenuType 1 gives the tab shell, where the Me tab's user_icon leads to the
		// latest_offers_icon.
		TestBackend.company().addProperty("MenuType", 1);
		Host host = new Host().open();
		host.click(R.id.user_icon);
		host.click(R.id.latest_offers_icon);
		return host;
	}

	private static void open(Host host, String title) {
		// a list that another activity covered before its download ended cancelled it (onStop): open it again
		if (((ListView) host.current.findViewById(R.id.list_promotion)).getCount() == 0) {
			host.back();
			host.click(R.id.latest_offers_icon);
		}
		// The list is scrolled until the title's row exists, because only rows on screen have
		// views to tap.
		host.scrollTo(R.id.list_promotion, title);
		host.tap(title);
	}

	private static WebView page(Host host) {
		// Every URL or HTML result is checked through the launch_container WebView inside the
		// shown fragment's view.
		return (WebView) host.shown().getView().findViewById(R.id.launch_container);
	}

	@Test
	public void latestOffersListTheRunningPromotionsByTitle() throws Exception {
		Host host = latestOffers();
		ListView list = (ListView) host.current.findViewById(R.id.list_promotion);
		List<String> titles = new ArrayList<>();
		// The rows are Promotion items, and their titles are collected in the order the list holds
		// them.
		for (int i = 0; i < list.getCount(); i++) titles.add(((Promotion) list.getItemAtPosition(i)).title);
		assertEquals(Arrays.asList("Barista Masterclass", "Cafe Playlist", "Croissant Mornings", "Events This Week",
				"Latte Art Video", "Latte Happy Hour", "More Offers", "Pastry Week", "Roastery Tour", "Spring Poster",
				"Stamp Card Rules"), titles);

		open(host, "Latte Happy Hour");
		assertTrue(host.shown() instanceof PromotionFragment);
		assertTrue(host.texts().contains(LATTE_HOUR_TEXT));
	}

	@Test
	public void eachActionOpensWhatItNames() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Records each MediaPlayer shadow as it is created, so the audio promotion's player can be
		// inspected later.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Host host = latestOffers();

		open(host, "Barista Masterclass");
		// The video promotion puts its VideoView as the first child of video_container.
		VideoView video = (VideoView) ((FrameLayout) host.current.findViewById(R.id.video_container)).getChildAt(0);
		assertEquals("http://media.example/files/1/barista-masterclass.mp4", shadowOf(video).getVideoURIString());
		Point screen = new Point();
		host.current.getWindowManager().getDefaultDisplay().getSize(screen);
		// The video is scaled from a 560 by 315 frame laid out on a 640 by 1136 reference screen.
		// On a screen 320 wide, the width would be 560 / 640 * 320 = 280.
		assertEquals((int) (560 / 640f * screen.x), video.getLayoutParams().width);
		assertEquals((int) (315 / 1136f * screen.y), video.getLayoutParams().height);
		// The Promotions title stays on screen while the video is shown.
		assertTrue(host.texts().contains("Promotions"));
		host.back();

		open(host, "Cafe Playlist");
		// The newest player belongs to the playlist, already STARTED on its wav data source.
		ShadowMediaPlayer audio = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource("http://media.example/files/1/cafe-playlist.wav"), audio.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, audio.getState());
		host.back();

		open(host, "Croissant Mornings");
		// The product action opens that product's detail page.
		assertTrue(host.shown() instanceof ProductDetailFragment);
		assertTrue(host.texts().contains("Butter Croissant"));
		host.back();

		open(host, "Events This Week");
		// A URL action loads its link into the WebView.
		assertEquals("http://app.cafe-news.example/?p=102", shadowOf(page(host)).getLastLoadedUrl());
		host.back();

		open(host, "Latte Art Video");
		// This YouTube action opens a separate activity instead of a fragment.
		assertTrue(host.current instanceof YoutubeActivity);
		host.back();

		// More Offers opens a new ListPromotionFragment, a different instance from the list it was
		// tapped in.
		Fragment offers = host.shown();
		open(host, "More Offers");
		assertTrue(host.shown() instanceof ListPromotionFragment);
		assertNotSame(offers, host.shown());
		host.back();

		open(host, "Pastry Week");
		// The Pastry Week category action lists that category's products.
		assertTrue(host.shown() instanceof ProductFragmentDynamic);
		assertTrue(host.texts().contains("Butter Croissant"));
		host.back();

		open(host, "Roastery Tour");
		assertTrue(host.current instanceof ShowYoutubePageActivity);
		// The page activity receives the full watch URL under the Youtube Link extra.
		assertEquals("https://www.youtube.com/watch?v=roastery15", host.current.getIntent().getStringExtra("Youtube Link"));
		assertTrue(host.texts().contains("Roastery tour"));
		host.back();

		open(host, "Spring Poster");
		// the fragment's own root, inside the frame that the fragment manager wraps it in
		ViewGroup poster = (ViewGroup) ((ViewGroup) host.shown().getView()).getChildAt(0);
		// The zoomable image is the last child of the poster root, and its decoded bitmap is 640
		// wide.
		View zoom = poster.getChildAt(poster.getChildCount() - 1);
		assertTrue(zoom instanceof GestureImageView);
		assertEquals(640, ((BitmapDrawable) ((GestureImageView) zoom).getDrawable()).getBitmap().getWidth());
		host.back();

		open(host, "Stamp Card Rules");
		// HTML content is loaded as data with a base URL rather than as a URL, so the raw markup
		// is searched.
		assertTrue(shadowOf(page(host)).getLastLoadDataWithBaseURL().data.contains("<h2>Ten stamps, one free drink</h2>"));
	}

	@Test
	public void categoryActionOnACategoryWithSubCategoriesListsThem() throws Exception {
		TestBackend.company().addProperty("MenuType", 1);
		// Pointing Pastry Week at another category id and giving a nonzero
		// ActionSubcategoriescount makes the action list subcategories instead of products.
		JsonObject pastryWeek = TestBackend.row("Promotions", "promo-pastry-week");
		pastryWeek.addProperty("Category", "19354f78-3eb6-4760-9c80-a6b73c307190");
		pastryWeek.addProperty("ActionSubcategoriescount", 2);
		Host host = new Host().open();
		host.click(R.id.user_icon);
		host.click(R.id.latest_offers_icon);
		open(host, "Pastry Week");
		assertTrue(host.shown() instanceof CategoryProductFragment);
		// Tea & Latte shows up as one of the listed subcategories.
		assertTrue(host.texts().contains("Tea & Latte"));
	}

	@Test
	public void linkPanelOpensTheProductOrTheUrl() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Host host = latestOffers();
		open(host, "Latte Happy Hour");
		// Tapping the promotion text follows its link, here to a product page, and back returns to
		// the promotion.
		host.tap(LATTE_HOUR_TEXT);
		assertTrue(host.shown() instanceof ProductDetailFragment);
		assertTrue(host.texts().contains("Caffe Latte"));
		host.back();
		assertTrue(host.shown() instanceof PromotionFragment);
		host.back();

		open(host, "Cafe Playlist");
		// tapPage taps the promotion screen itself. For the playlist, this follows its link into
		// the link panel.
		host.tapPage();
		assertTrue(host.shown() instanceof TabActionFragment);
		assertEquals("http://app.cafe-news.example/?p=102", shadowOf(page(host)).getLastLoadedUrl());
		// Leaving for the link panel releases the audio player, which puts it in the END state.
		assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
	}

	@Test
	public void youtubePlayerPlaysTheIdAndItsMessageOpensTheLinkPanel() throws Exception {
		Host host = latestOffers();
		open(host, "Latte Art Video");
		// The player fragment is given only the video id, not a watch URL.
		assertEquals("latteart60", ((YouTubePlayerSupportFragment) host.shown()).getVideoId());

		// The message under the player opens the link panel with the message loaded as HTML, and
		// back returns to the player.
		host.tap("Tap for the latte art tips");
		assertTrue(host.shown() instanceof TabActionFragment);
		assertTrue(shadowOf(page(host)).getLastLoadDataWithBaseURL().data.contains("Tap for the latte art tips"));
		host.back();
		assertTrue(host.shown() instanceof YouTubePlayerSupportFragment);
	}

	// an offer as the geofence and beacon receivers store it, through the app's own database helper
	private static void receive(String id, String name, String action, String linkType) {
		// The action and link_type strings decide what opening the row shows and where its text
		// leads, as the tests below show.
		Context app = RuntimeEnvironment.getApplication();
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("name", name);
		values.put("type", 0);
		values.put("message", "B$1 off every latte");
		values.put("action", action);
		values.put("html_content", LATTE_HOUR_TEXT);
		values.put("image_display_url", "http://media.example/files/1/promo-latte-hour-640x400.png");
		values.put("link_type", linkType);
		values.put("link_url", "http://app.cafe-news.example/?p=101");
		SQLiteDatabase db = new PromoDatabaseHandler(app).getWritableDatabase();
		db.insert(PromoDatabaseHandler.getDBTableName(app), null, values);
		// The database is closed after each insert, so every call to receive opens its own helper.
		db.close();
	}

	private static Host receivedOffers() {
		Util.saveUserToPreference(RuntimeEnvironment.getApplication(), new User());
		Host host = Host.launch();
		// Two rows are inserted after launch: an image-and-text offer that links to a URL, and a
		// popup-message offer with no link.
		receive("act-latte-hour", "Latte happy hour", "Display Image+Text", "Jump to URL");
		receive("act-popup", "Tasting tonight", "Popup message", "None");
		host.openDrawer();
		host.drawerItem("Received Offers");
		return host;
	}

	private static ListView list(Host host) {
		return (ListView) host.current.findViewById(R.id.lv_viewed_promotion);
	}

	@Test
	public void receivedOffersOpenTheirActionAndRecordTheViewing() {
		Host host = receivedOffers();
		assertEquals(2, list(host).getCount());
		// The later insert heads the list, so newer rows come first.
		assertEquals("Tasting tonight", ((TextView) list(host).getChildAt(0).findViewById(R.id.main_text)).getText().toString());
		// Neither row has been opened yet, so no Last viewed line is shown.
		assertFalse(host.texts().contains("Last viewed"));

		host.tap("Latte happy hour");
		assertTrue(host.shown() instanceof DisplayPromoFragment);
		// The offer's text follows its stored link_url into the link panel.
		host.tap(LATTE_HOUR_TEXT);
		assertTrue(host.shown() instanceof TabActionFragment);
		assertEquals("http://app.cafe-news.example/?p=101", shadowOf(page(host)).getLastLoadedUrl());
		host.back();
		host.back();
		// The latte row, now second, records when it was opened as year-month-day hour:minute.
		String viewed = ((TextView) list(host).getChildAt(1).findViewById(R.id.sub_text)).getText().toString();
		assertTrue(viewed, viewed.matches("Last viewed \\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}"));

		// clear_listing empties the list. Reopening from the drawer then shows the empty-state
		// text, so the rows are gone from storage too, not only from the adapter.
		host.menuItem(R.id.clear_listing);
		assertEquals(0, list(host).getCount());
		host.openDrawer();
		host.drawerItem("Received Offers");
		assertTrue(host.texts().contains("No received offers yet"));
	}

	@Test
	public void notificationOpensTheStoredPromotion() throws Exception {
		Host host = Host.launch();
		receive("act-latte-hour", "Latte happy hour", "Display Image+Text", "Jump to URL");
		// The notification targets DisplayPromoActivity with the stored row's id, so opening it
		// shows that stored promotion.
		NotificationPopUp.sendNotification("Latte happy hour", "B$1 off every latte", host.current,
				DisplayPromoActivity.class, "act-latte-hour", "geofence", 1);
		host.notification("Latte happy hour");
		assertTrue(host.current instanceof DisplayPromoActivity);
		assertTrue(host.shown() instanceof DisplayPromoFragment);

		host.tap(LATTE_HOUR_TEXT);
		assertTrue(host.shown() instanceof TabActionFragment);
		assertEquals("http://app.cafe-news.example/?p=101", shadowOf(page(host)).getLastLoadedUrl());
		// Back closes the link panel, then the promo activity, returning to the
		// SlidingMenuActivity beneath.
		host.back();
		assertTrue(host.shown() instanceof DisplayPromoFragment);
		host.back();
		assertTrue(host.current instanceof SlidingMenuActivity);
	}

	@Test
	public void storedPromotionWithoutLinkKeepsTheTapAndItsPopupRestartsTheApp() {
		Host host = receivedOffers();
		host.tap("Tasting tonight");
		// With link type None, the tap on the offer's page goes nowhere and DisplayPromoFragment
		// stays shown.
		host.tapPage();
		assertTrue(host.shown() instanceof DisplayPromoFragment);

		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("B$1 off every latte", shadowOf(popup).getMessage().toString());
		// The popup's positive button brings the app back to the SlidingMenuActivity shell.
		popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(host.current instanceof SlidingMenuActivity);
	}

	@Test
	public void categoryRowActionsPlayYoutubeWithItsLinkAndShowThePromotionsMessage() throws Exception {
		// The backend is started first, so its category rows can be edited before the app opens.
		TestBackend.start();
		JsonArray categories = BackendServer.data().getAsJsonArray("Categories");
		// The second category plays a video whose message jumps to a URL, and the third opens the
		// promotions page with an HTML message.
		JsonObject coffee = categories.get(1).getAsJsonObject();
		coffee.addProperty("Action", "Play youtube video");
		coffee.addProperty("YoutubeVideoURL", "https://www.youtube.com/watch?v=beans42");
		coffee.addProperty("Message", "Our beans, from farm to cup");
		coffee.addProperty("LinkType", "Jump to URL");
		coffee.addProperty("LinkURL", "http://app.cafe-news.example/?p=101");
		JsonObject tea = categories.get(2).getAsJsonObject();
		tea.addProperty("Action", "Open promotions page");
		tea.addProperty("Message", "<p>Every tea latte B$1 off</p>");
		Host host = new Host().open();
		host.tap("COFFEE, TEA or LATTE");

		host.tap("Coffee");
		assertTrue(host.current instanceof YoutubeActivity);
		assertEquals("beans42", ((YouTubePlayerSupportFragment) host.shown()).getVideoId());
		// The message under the player follows the category's link into the panel.
		host.tap("Our beans, from farm to cup");
		assertEquals("http://app.cafe-news.example/?p=101", shadowOf(page(host)).getLastLoadedUrl());
		// These two backs leave the link panel and then the player.
		host.back();
		host.back();
		// the category list cancels its download when the player covers it: open it afresh
		host.back();
		host.tap("COFFEE, TEA or LATTE");

		host.tap("Tea & Latte");
		assertTrue(host.shown() instanceof PromotionFragment);
		// The tea category's HTML message is loaded as data into the promotion page.
		assertTrue(shadowOf(page(host)).getLastLoadDataWithBaseURL().data.contains("Every tea latte B$1 off"));
	}

	@Test
	public void drawerShellTitlesAListedPromotionWithItsOwnTitle() throws Exception {
		TestBackend.start();
		// The pastries tile is rewired to open the promotions list in the default drawer shell.
		JsonObject pastries = BackendServer.data().getAsJsonArray("Tiles").get(1).getAsJsonObject();
		pastries.addProperty("ActionType", "Perform Action");
		pastries.addProperty("Action", "Open promotions page");
		Host host = new Host().open();
		host.tap("FRESH PASTRIES");
		assertTrue(host.shown() instanceof ListPromotionFragment);

		open(host, "Latte Happy Hour");
		// In the drawer shell, the action bar's custom title shows the opened promotion's own
		// title.
		TextView title = (TextView) host.current.getActionBar().getCustomView().findViewById(R.id.title);
		assertEquals("Latte Happy Hour", title.getText().toString());
	}

	@Test
	public void latestOffersSayWhenTheRequestFailsOrThereAreNone() throws Exception {
		Host host = latestOffers();
		// Changing the company row's Id makes the next promotions request for the app's company
		// fail.
		BackendServer.data().getAsJsonArray("Companies").get(0).getAsJsonObject().addProperty("Id", "GONE");
		// Going back and tapping the icon again refetches the list with the changed data.
		host.back();
		host.click(R.id.latest_offers_icon);
		assertEquals(0, ((ListView) host.current.findViewById(R.id.list_promotion)).getCount());
		assertTrue(host.texts().contains("No promotions at the moment"));
		// The progress bar is hidden once the failed request has ended.
		assertFalse(host.current.findViewById(R.id.progressBar1).isShown());

		// With the Id restored and Promotions emptied, a successful but empty reply shows the same
		// message.
		BackendServer.data().getAsJsonArray("Companies").get(0).getAsJsonObject().addProperty("Id", BlankActivity.COMPANY_ID);
		BackendServer.data().add("Promotions", new JsonArray());
		host.back();
		host.click(R.id.latest_offers_icon);
		assertTrue(host.texts().contains("No promotions at the moment"));
	}
}
