/*
 * Signs in the seeded user through the drawer or the tab shell and works through the account
 * pages. It checks the user the app saves in preferences, the Users and CustomerPhotos rows on the
 * backend, and the toasts and dialogs shown. Navigation helpers at the end reach each page from a
 * fresh host, and most tests sign in before using them. The photo tests register Gallery under the
 * MediaStore authority once the profile is open, so the camera's output file and the gallery picks
 * resolve through its list of paths, index by index. Tests that set MenuType 1 use the tab shell;
 * the others use the drawer.
 */
package com.zennefen.apps.dev.blynk.cbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import backend.BackendServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// My account (ScorecardFragment), profile (ProfileFragment), edit profile (EditAddress), change password
// (EditPasswordFragment) and link membership (LinkAccountFragment), for a user who signs in first.
@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {

	/**
	 * The application context, used to read the user the app saved in preferences.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void myAccountShowsTheMemberAndSavesThreeToSixInterests() {
		Host host = signIn(Host.launch(), "latte2015");
		host.openDrawer();
		host.drawerItem("My Account");
		assertTrue(host.texts().contains("Ana Lim"));
		assertTrue(host.texts().contains("Membership ID :\nClick here to link your Coffee Bean account"));
		ImageView barcode = (ImageView) host.current.findViewById(R.id.iv_barcode);
		// The membership barcode has to be drawn as a bitmap.
		assertNotNull(((BitmapDrawable) barcode.getDrawable()).getBitmap());

		// With two interests picked, the save is refused as below the minimum of three.
		host.click(R.id.cb_health);
		host.click(R.id.cb_food_drink);
		host.click(R.id.btn_save_display);
		assertEquals("You may not select less than 3 categories", ShadowToast.getTextOfLatestToast());
		// Five more make seven, above the maximum of six; unticking gadgets then leaves six, which
		// saves.
		for (int box : new int[] { R.id.cb_travel, R.id.cb_technology, R.id.cb_parenting, R.id.cb_art_fashion, R.id.cb_gadgets }) host.click(box);
		host.click(R.id.btn_save_display);
		assertEquals("You may not select more than 6 categories", ShadowToast.getTextOfLatestToast());
		host.click(R.id.cb_gadgets);
		host.click(R.id.btn_save_display);
		// A successful save goes back to the home tiles.
		assertEquals(MobileHomeTileFragment2FillByOrder.class, host.shown().getClass());
		User user = Util.getUserFromPreference(app);
		assertTrue(user.bHealth && user.bFood && user.bArt);
		assertFalse(user.bGadget);

		host.openDrawer();
		host.drawerItem("My Account");
		// Reopening My Account shows the saved interests ticked.
		assertTrue(((CheckBox) host.current.findViewById(R.id.cb_art_fashion)).isChecked());
		host.click(R.id.top_layout);
		assertEquals(ProfileFragment.class, host.shown().getClass());
		host.back();
		host.click(R.id.tv_member_id);
		assertEquals(LinkAccountFragment.class, host.shown().getClass());
	}

	@Test
	public void profileInTheTabShellUploadsACameraPhotoAndOpensPdpaTermsAndContact() throws Exception {
		TestBackend.company().addProperty("MenuType", 1);
		Host host = signIn(new Host().open(), "latte2015");
		host.click(R.id.user_icon);
		host.click(R.id.my_account_icon);
		host.click(R.id.top_layout);
		// The profile shows the name, the e-mail and the address lines, joined by line breaks.
		assertTrue(host.texts().contains("Ana Lim\nana@example.com\nAddress\n12 Jalan Kiulap\nUnit 3\nBE1518"));
		// Registered only now, so the camera's output file and the gallery lookups below go
		// through this provider.
		Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		host.click(R.id.iv_user_image);
		host.tap("Take photo");
		// The camera intent's output URI carries an id that indexes Gallery.pictures; the path at
		// that index is the file the camera is to write.
		Uri shot = host.others.get(host.others.size() - 1).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File file = new File(gallery.pictures.get((int) ContentUris.parseId(shot)));
		// Writing a 320 x 240 PNG into that file before answering RESULT_OK plays the camera's
		// part.
		ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", file);
		host.answer(Activity.RESULT_OK, null);
		assertEquals("Photo Uploaded", ShadowToast.getTextOfLatestToast());
		JsonObject photo = BackendServer.data().getAsJsonArray("CustomerPhotos").get(0).getAsJsonObject();
		assertEquals("user-1", photo.get("CustomerId").getAsString());
		byte[] png = Base64.getDecoder().decode(photo.get("FileContent").getAsString());
		// A PNG file's signature holds the letters PNG at bytes 1 to 3, so the uploaded content
		// decodes to a PNG.
		assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));

		host.click(R.id.pdpa_layout);
		assertTrue(host.texts().contains("We keep your name, e-mail and birthday only to run your account"));
		host.back();
		host.click(R.id.term_layout);
		assertTrue(host.texts().contains("Points are earned at 1 point per whole B$ spent"));
		host.back();
		host.click(R.id.contact_layout);
		// Contact opens a chooser; the mail intent is wrapped in its EXTRA_INTENT, and its first
		// recipient is the technical contact.
		Intent mail = host.others.get(host.others.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("technical@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void aPhotoFromTheGalleryIsUploaded() throws Exception {
		Host host = signIn(Host.launch(), "latte2015");
		host.openDrawer();
		host.drawerItem("My Account");
		host.click(R.id.top_layout);
		Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		File picture = File.createTempFile("beach", ".png");
		ImageIO.write(new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
		// The picture becomes index 0 of the gallery, which the URI of the pick below names.
		gallery.pictures.add(picture.getPath());
		host.click(R.id.iv_user_image);
		host.tap("Choose from gallery");
		host.answer(Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 0)));
		assertEquals("Photo Uploaded", ShadowToast.getTextOfLatestToast());
		// photoUrl keeps the path the gallery gave for the picked picture.
		assertEquals(picture.getPath(), Util.getUserFromPreference(app).photoUrl);
		assertEquals("user-1", BackendServer.data().getAsJsonArray("CustomerPhotos").get(0).getAsJsonObject().get("CustomerId").getAsString());

		// a cancelled shot, or a pick that the gallery gives no path for, leaves the photo as it was
		host.click(R.id.iv_user_image);
		host.tap("Take photo");
		host.answer(Activity.RESULT_CANCELED, null);
		assertEquals(picture.getPath(), Util.getUserFromPreference(app).photoUrl);
		// A null entry makes the gallery's query return a row whose path is null for this id.
		gallery.pictures.add(null);
		host.click(R.id.iv_user_image);
		host.tap("Choose from gallery");
		host.answer(Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.pictures.size() - 1)));
		assertEquals(picture.getPath(), Util.getUserFromPreference(app).photoUrl);
		// a file that is no image is refused
		File torn = File.createTempFile("torn", ".png");
		Files.write(torn.toPath(), "not a picture".getBytes(StandardCharsets.US_ASCII));
		gallery.pictures.add(torn.getPath());
		host.click(R.id.iv_user_image);
		host.tap("Choose from gallery");
		host.answer(Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.pictures.size() - 1)));
		assertEquals("Uploading failed", ShadowToast.getTextOfLatestToast());
		// There is still one photo, because the failed upload posts nothing.
		assertEquals(1, BackendServer.data().getAsJsonArray("CustomerPhotos").size());
		// a photo taken turned shows turned, and an upright one picked after it shows upright
		File turned = File.createTempFile("turned", ".jpg");
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", turned);
		ExifInterface exif = new ExifInterface(turned.getPath());
		// The EXIF orientation marks the picture as turned 90 degrees.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		gallery.pictures.add(turned.getPath());
		// The turned picture is picked first and picture 0 after it, so the rotation must not
		// carry over from one pick to the next.
		for (int pick : new int[] { gallery.pictures.size() - 1, 0 }) {
			host.click(R.id.iv_user_image);
			host.tap("Choose from gallery");
			host.answer(Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick)));
			// The page is rebuilt before the rotation is read, so the check sees what a return to
			// the profile shows.
			host.leaveAndReturn();
			assertEquals(pick == 0 ? 0 : 90, host.current.findViewById(R.id.iv_user_image).getRotation(), 0);
		}
	}

	@Test
	public void editProfileInTheTabShellSavesAndShowsTheChangeOnReopening() {
		Host host = editProfileInTheTabShell();
		// The birthday is shown day-month-year with two digits each, and it is stored
		// year-month-day with a zero time.
		assertEquals("05-03-1990", ((TextView) host.current.findViewById(R.id.et_birthday)).getText().toString());
		host.type(R.id.et_address1, "8 Jalan Gadong");
		host.type(R.id.et_contact, "+673 899 0000");
		host.tap("Save");
		assertEquals("Data Saved!", ShadowToast.getTextOfLatestToast());
		JsonObject kept = BackendServer.data().getAsJsonArray("Users").get(0).getAsJsonObject();
		assertEquals("8 Jalan Gadong", kept.get("Address1").getAsString());
		assertEquals("+673 899 0000", kept.get("Mobile").getAsString());
		// et_contact writes the Mobile field, while Tel keeps its seeded value.
		assertEquals("+673 222 4411", kept.get("Tel").getAsString());
		assertEquals("1990-03-05T00:00:00", kept.get("Birthday").getAsString());
		// CompanyName is sent as an empty string when it is left unfilled.
		assertEquals("", kept.get("CompanyName").getAsString());

		host.back();
		// Back on the profile, the address shows the new first line.
		assertTrue(host.texts().contains("8 Jalan Gadong\nUnit 3\nBE1518"));
		host.click(R.id.address_layout);
		assertEquals("+673 899 0000", ((TextView) host.current.findViewById(R.id.et_contact)).getText().toString());
	}

	@Test
	public void changePasswordInTheTabShellRefusesAWrongOldPasswordThenSignsOut() {
		Host host = editProfileInTheTabShell();
		host.click(R.id.change_password_layout);
		// A wrong old password is refused before anything changes.
		host.type(R.id.et_old_password, "latte2016");
		host.type(R.id.et_new_password, "mocha2016");
		host.type(R.id.et_confirm_new_password, "mocha2016");
		host.click(R.id.btn_confirm);
		assertTrue(host.texts().contains("Old password incorrect"));
		host.tap("Close");
		// Only the old password is retyped; the new and confirm fields keep what was typed on the
		// first try.
		host.type(R.id.et_old_password, "latte2015");
		host.click(R.id.btn_confirm);
		assertTrue(host.texts().contains("Password changed. Please sign in again."));
		host.tap("Close");
		assertEquals(UserLoginFragment.class, host.shown().getClass());
		// A successful change signs the user out by clearing the saved user.
		assertNull(Util.getUserFromPreference(app));
		host.type(R.id.email, "ana@example.com");
		host.type(R.id.password, "mocha2016");
		host.click(R.id.sign_in_button);
		assertEquals("mocha2016", Util.getUserFromPreference(app).password);
		assertEquals(MobileHomeTileFragment2FillByOrder.class, host.shown().getClass());
		// One child in frame_container means the home tiles stand alone, with no sign-in page left
		// stacked under them.
		assertEquals(1, ((ViewGroup) host.current.findViewById(R.id.frame_container)).getChildCount());
	}

	@Test
	public void afterAPasswordChangeCancelLeavesTheFirstPageAndTheDrawerSignedOut() {
		changeThePasswordThenSignInAgain(signIn(Host.launch(), "latte2015"), "ana@example.com", "latte2015", "Ana Lim");
	}

	@Test
	public void afterRegisteringAPasswordChangePutsTheSignInPageOverTheHomeTiles() {
		Host host = Host.launch();
		host.openDrawer();
		host.drawerItem("Sign In");
		host.click(R.id.new_account);
		RegisterTest.fill(host, "dan@example.com", "mocha15", "mocha15");
		// The birthday is typed without leading zeros.
		host.type(R.id.et_birthday, "5-3-1990");
		host.click(R.id.rb_male);
		// Three interests are ticked before sign-up.
		for (int box : new int[] { R.id.cb_health, R.id.cb_travel, R.id.cb_gadgets }) host.click(box);
		host.click(R.id.signup_button);
		// Continue closes the registration's dialog, and the password change then starts from the
		// drawer as for a signed-in user.
		host.tap("Continue");
		changeThePasswordThenSignInAgain(host, "dan@example.com", "mocha15", "Dan Tan");
	}

	/** Signed in, in the drawer shell: changes the password, cancels the sign-in page that follows, which leaves the
	 * home tiles and the drawer signed out, then signs in with the new password: the home tiles stand alone and My
	 * Account shows the member. */
	private static void changeThePasswordThenSignInAgain(Host host, String email, String password, String name) {
		changePasswordInTheDrawerShell(host);
		host.type(R.id.et_old_password, password);
		host.type(R.id.et_new_password, "mocha2016");
		host.type(R.id.et_confirm_new_password, "mocha2016");
		host.click(R.id.btn_confirm);
		host.tap("Close");
		assertEquals(UserLoginFragment.class, host.shown().getClass());
		host.click(R.id.cancel_button);
		assertEquals(MobileHomeTileFragment2FillByOrder.class, host.shown().getClass());
		signIn(host, email, "mocha2016");
		assertEquals(MobileHomeTileFragment2FillByOrder.class, host.shown().getClass());
		assertEquals(1, ((ViewGroup) host.current.findViewById(R.id.frame_container)).getChildCount());
		host.openDrawer();
		host.drawerItem("My Account");
		assertTrue(host.texts().contains(name));
	}

	@Test
	public void changePasswordChecksItsFieldsAndKeepsTheSessionWhenTheServerFails() {
		Host host = changePasswordInTheDrawerShell(signIn(Host.launch(), "latte2015"));
		// Each row holds the old, new and confirm passwords and the message expected; Close
		// dismisses the message before the next row.
		String[][] tries = { { "", "mocha2016", "mocha2016", "Old password cannot be empty" },
				{ "latte2015", "mocha", "mocha", "New password must be at least 6 characters" },
				{ "latte2015", "mocha2016", "mocha2017", "New password does not match confirm new password" } };
		for (String[] attempt : tries) {
			host.type(R.id.et_old_password, attempt[0]);
			host.type(R.id.et_new_password, attempt[1]);
			host.type(R.id.et_confirm_new_password, attempt[2]);
			host.click(R.id.btn_confirm);
			assertTrue(attempt[3], host.texts().contains(attempt[3]));
			host.tap("Close");
		}
		// With the first company removed from the backend, the change request fails on the server.
		BackendServer.data().getAsJsonArray("Companies").remove(0);
		// The last row left the old and new fields valid, so retyping only the confirm field makes
		// a request that passes the field checks.
		host.type(R.id.et_confirm_new_password, "mocha2016");
		host.click(R.id.btn_confirm);
		assertTrue(host.texts().contains("Password change failed, please try again"));
		// A failed change keeps the saved user with its old password.
		assertEquals("latte2015", Util.getUserFromPreference(app).password);
	}

	@Test
	public void linkMembershipInTheTabShellSavesTheMemberCode() {
		TestBackend.company().addProperty("MenuType", 1);
		Host host = signIn(new Host().open(), "latte2015");
		host.click(R.id.user_icon);
		host.click(R.id.my_account_icon);
		host.click(R.id.tv_member_id);
		// et_phone_number is prefilled with the user's e-mail.
		assertEquals("ana@example.com", ((TextView) host.current.findViewById(R.id.et_phone_number)).getText().toString());
		host.type(R.id.et_member_id, "CB1001");
		host.click(R.id.btn_activate_account);
		assertEquals("Data Saved!", ShadowToast.getTextOfLatestToast());
		assertEquals("CB1001", Util.getUserFromPreference(app).memberId);
		JsonObject kept = BackendServer.data().getAsJsonArray("Users").get(0).getAsJsonObject();
		assertEquals("CB1001", kept.get("MembershipID").getAsString());
		// The birthday goes back to the backend unchanged, in its stored form.
		assertEquals("1990-03-05T00:00:00", kept.get("Birthday").getAsString());
		assertEquals(ScorecardFragment.class, host.shown().getClass());
		assertTrue(host.texts().contains("Membership ID :\nCB1001"));
	}

	@Test
	public void linkMembershipChecksItsFieldsAndRefusesAnUnknownCode() {
		Host host = signIn(Host.launch(), "latte2015");
		host.openDrawer();
		host.drawerItem("Link Account");
		// leaving while the member list loads links nothing
		host.type(R.id.et_member_id, "CB1001");
		// The click goes to the view directly, and Back follows it at once.
		host.current.findViewById(R.id.btn_activate_account).performClick();
		host.back();
		assertFalse("CB1001".equals(Util.getUserFromPreference(app).memberId));
		host.openDrawer();
		host.drawerItem("Link Account");
		// an update that the server refuses, as after a password change elsewhere, is said to have failed
		TestBackend.row("Users", "user-1").addProperty("Password", "changed");
		host.type(R.id.et_member_id, "CB1001");
		host.click(R.id.btn_activate_account);
		assertEquals("Link account process failed please try again later", ShadowToast.getTextOfLatestToast());
		// The password is restored so that the rows below reach the server.
		TestBackend.row("Users", "user-1").addProperty("Password", "latte2015");
		// Each row holds the e-mail, the membership code and the toast expected; the last row
		// links the account.
		String[][] tries = { { "ana@example.com", "", "Please Fill In Email Address and Membership ID" },
				{ "ana@example.com", "CBB30417", "No matching email and member id found." },
				{ "ana.example.com", "CB1001", "Invalid Email Address" }, { "ana@example.com", "CB1001", "Data Saved!" } };
		for (String[] attempt : tries) {
			host.type(R.id.et_phone_number, attempt[0]);
			host.type(R.id.et_member_id, attempt[1]);
			host.click(R.id.btn_activate_account);
			assertEquals(attempt[2], ShadowToast.getTextOfLatestToast());
		}
		host.openDrawer();
		// Once the account is linked, the drawer drops Link Account, so drawerItem throws an
		// AssertionError with this message; fail() would throw one with no message, which the
		// assertEquals would reject.
		try {
			host.drawerItem("Link Account");
			fail();
		} catch (AssertionError e) {
			assertEquals("no drawer item Link Account", e.getMessage());
		}
	}

	/** The device's media store, which the host lacks: it lists the pictures put or scanned into it. */
	public static class Gallery extends ContentProvider {
		/**
		 * Paths by position: a URI's id is an index into this list, and a null entry gives a row
		 * whose path is null.
		 */
		final List<String> pictures = new ArrayList<>();

		// scan_file, as the platform calls it for a camera's file:// output
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Each call appends the scanned path and answers with a URI whose id is that path's
			// new index.
			pictures.add(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pictures.size() - 1));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			// Only a numeric last segment gives a row, holding the path at that index; any other
			// URI gives an empty cursor.
			if (uri.getLastPathSegment().matches("\\d+")) cursor.addRow(new Object[] { pictures.get((int) ContentUris.parseId(uri)) });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** Signed in, in the tab shell: Me, My account, the profile, then its address page (edit profile). */
	private static Host editProfileInTheTabShell() {
		// MenuType 1 opens the tab shell.
		TestBackend.company().addProperty("MenuType", 1);
		Host host = signIn(new Host().open(), "latte2015");
		host.click(R.id.user_icon);
		host.click(R.id.my_account_icon);
		host.click(R.id.top_layout);
		host.click(R.id.address_layout);
		return host;
	}

	/** Signed in, in the drawer shell: My Account, the profile, its address page, then its change password page. */
	private static Host changePasswordInTheDrawerShell(Host host) {
		host.openDrawer();
		host.drawerItem("My Account");
		host.click(R.id.top_layout);
		host.click(R.id.address_layout);
		host.click(R.id.change_password_layout);
		return host;
	}

	/** Signs in as the seed user from the drawer's sign-in entry, or the tab shell's sign-in icon. */
	static Host signIn(Host host, String password) {
		// The seeded user's e-mail is fixed, and only the password varies.
		return signIn(host, "ana@example.com", password);
	}

	static Host signIn(Host host, String email, String password) {
		// The tab shell has no drawer; its sign-in page is reached from the user icon's page
		// through sign_out_icon.
		if (host.current instanceof TabMenuActivity) {
			host.click(R.id.user_icon);
			host.click(R.id.sign_out_icon);
		} else {
			host.openDrawer();
			host.drawerItem("Sign In");
		}
		host.type(R.id.email, email);
		host.type(R.id.password, password);
		host.click(R.id.sign_in_button);
		return host;
	}
}
