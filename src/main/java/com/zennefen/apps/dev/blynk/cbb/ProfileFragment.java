/*
 * Shows the signed-in user's profile: name, email, an address summary and a photo. Taps open
 * address editing, terms, data-protection text, a feedback email or a photo chooser. The user is
 * read again from shared preferences on each resume and after a camera result, so preferences
 * rather than the field hold the current profile. A new photo comes from the camera or the
 * gallery, and its path is written into the stored user first. UploadPhoto then draws a turned 150
 * by 150 copy on disk and posts it with the user's id. The same EXIF orientation codes drive the
 * on-screen turn in loadProfileImage and the drawn turn before upload.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.Flag;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;
import com.zennefen.apps.dev.blynk.cbb.util.imageurl.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ProfileFragment extends Fragment {

	/**
	 * Profile being shown and uploaded for. It is replaced from preferences in onCreate, onResume
	 * and onActivityResult, and its id is read by the upload on a background thread.
	 */
	User user;
	/**
	 * Host captured in onCreate so the listeners, dialogs and results can reach preferences. It is
	 * set before onCreateView, whose action bar check depends on it.
	 */
	Activity activity;
	ImageView ivUserImage;
	byte[] byteData;
	TextView tvAddress, tvName, tvEmail;

	/**
	 * Root inflated in onCreateView; loadProfileImage looks the image view up from here again.
	 */
	View mainView;
	/**
	 * Request codes that let onActivityResult tell a gallery pick from a camera shot.
	 */
	final int GET_FROM_GALLERY = 1234;
	final int TAKE_PHOTO = 5678;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read here so the field is set before any view or listener uses it; onResume reads it
		// again.
		user = Util.getUserFromPreference(getActivity());
		activity = getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read again on each resume, so changes saved to preferences while another screen was on
		// top show when this fragment comes back from the back stack.
		user = Util.getUserFromPreference(getActivity());
		loadProfileImage();
		loadInfo();
	}

	/**
	 * Joins the present address parts, one per line, skipping any that are empty or hold the text
	 * "null". For example, address1 "1 Main St", an empty address2 and postCode "12345" give "1
	 * Main St\n12345" with cnt 1.
	 */
	private void loadInfo() {
		tvAddress.setText("");
		int cnt = 0;

		if (!TextUtils.isEmpty(user.address1)
				&& !user.address1.equalsIgnoreCase("null")) {
			tvAddress.append(user.address1 + "\n");
		} else {
			cnt++;
		}
		if (!TextUtils.isEmpty(user.address2)
				&& !user.address2.equalsIgnoreCase("null")) {
			tvAddress.append(user.address2 + "\n");
		} else {
			cnt++;
		}
		if (!TextUtils.isEmpty(user.postCode)
				&& !user.postCode.equalsIgnoreCase("null")) {
			tvAddress.append("" + user.postCode);
		} else {
			cnt++;
		}

		// cnt only reaches 3 when every part is missing, and then the prompt replaces the empty
		// text.
		if (cnt >= 3) {
			tvAddress.setText("Click to edit address");
		}

		// The string concatenation shows a null name or email as the text "null" instead of
		// throwing.
		tvName.setText("" + user.firstName + " " + user.lastName);
		tvEmail.setText("" + user.email);
	}

	private void loadProfileImage() {
		String path = user.photoUrl;
		Log.e("ProfileFragment", "path = " + path);
		Log.e("ProfileFragment", "user.photoUrl = " + user.photoUrl);
		if (!TextUtils.isEmpty(path)) {
			if (path.contains("http://") || path.contains("https://")) {
				ImageView ivUser = (ImageView) mainView
						.findViewById(R.id.iv_user_image);
				ImageLoader imageLoader = new ImageLoader(getActivity());
				imageLoader.displayImage(ivUser, path,
						R.drawable.user_male_round, 100);
			} else {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// A sample size of 1 decodes at full size; decodeFile returns null when the file
				// is missing or is not an image.
				opts.inSampleSize = 1;
				Bitmap bmp = BitmapFactory.decodeFile(path, opts);
				// -1 matches no case below, so a failed EXIF read leaves the view unturned.
				int orientation = -1;
				try {
					ExifInterface exif = new ExifInterface(path);
					orientation = exif.getAttributeInt(
							ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);
					Log.e("", "orientation is " + orientation);
				} catch (IOException e) {
					Log.e("", "e118=" + e.getMessage());
				}
				ImageView ivUser = (ImageView) mainView
						.findViewById(R.id.iv_user_image);
				// extractThumbnail gives null for a null source, so the check below covers both a
				// missing file and a failed decode.
				bmp = ThumbnailUtils.extractThumbnail(bmp, 200, 200);
				if (bmp != null) {
					ivUser.setImageBitmap(bmp);
					// Rotation is applied to the ImageView rather than the bitmap, so it is reset
					// for each new image; EXIF values other than the three turns leave it upright.
					ivUser.setRotation(0);
					switch (orientation) {
					case ExifInterface.ORIENTATION_NORMAL:
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						ivUser.setRotation(90);
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						ivUser.setRotation(180);
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						// -90 is the same turn as 270 degrees clockwise.
						ivUser.setRotation(-90);
						break;
					}
				}
			}
		} else {
			Log.e("", "path is nothing");
		}
	}

	/**
	 * The dialog row index picks the action: 0 starts the camera, 1 opens the gallery picker under
	 * GET_FROM_GALLERY, and 2 only closes the dialog.
	 */
	private View.OnClickListener clickImage = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Select An Action");
			String[] items = new String[] { "Take photo",
					"Choose from gallery", "Cancel" };
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
					android.R.layout.simple_list_item_1, items);
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					switch (id) {
					case 0:
						takePhoto();
						break;
					case 1:
						Intent i = new Intent(Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(i, GET_FROM_GALLERY);
						break;
					case 2:
						break;
					}
				}
			});
			builder.show();
		}
	};

	/**
	 * Makes an empty .jpg in the public Pictures folder for the camera to fill, named JPEG_ plus a
	 * stamp in the pattern yyyyMMdd_HH_mm_ss, then random characters.
	 */
	public void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		String imageFileName = "";
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HH_mm_ss")
				.format(new Date());
		imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File image = null;
		try {
			// createTempFile adds random characters after the prefix, so two shots in the same
			// second still get different files.
			image = File.createTempFile(imageFileName, /* prefix */
			".jpg", /* suffix */
			storageDir /* directory */
			);
		} catch (IOException ioe) {
			Log.e("ProfileFragment", "err276=" + ioe.getMessage());
			// Without a file for the camera to write, no photo is taken
			return;
		}

		String photoPath = image.getAbsolutePath();
		Log.e("", "created path is " + photoPath);
		User user = Util.getUserFromPreference(activity);
		// The target path is saved to preferences before the camera starts, because
		// onActivityResult reads it back from there rather than from a field. The photo before it
		// is kept there too, for a cancelled shot.
		String photoBefore = user.photoUrl;
		user.photoUrl = image.getAbsolutePath();
		SharedPreferences preferences = activity.getSharedPreferences(
				"Login User", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// The whole user is written back as JSON, so only photoUrl changes. commit writes before
		// returning, so the path is stored before the camera app takes over.
		String loginUser = Util.getGson().toJson(user, User.class);
		editor.putString("User", loginUser);
		editor.putString("Photo Before Camera", photoBefore);
		editor.commit();

		// With EXTRA_OUTPUT the camera writes the photo into this file, and the result intent is
		// not read for a path; onActivityResult uses the stored one instead.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
		startActivityForResult(intent, TAKE_PHOTO);
		Log.e("", "Starting photo shoot!");

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("ProfileFragment", "onActivityResult=true");
		if (requestCode == TAKE_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				// The newest MediaStore row is looked up only for the log below; the upload uses
				// the path that takePhoto stored.
				String[] projection = {
						MediaStore.Images.ImageColumns.DATA,
						MediaStore.Images.ImageColumns.DATE_ADDED,
						MediaStore.Images.ImageColumns.ORIENTATION };

				String fileSrc = "";
				Cursor cursor = getActivity().getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						projection, MediaStore.Images.ImageColumns.DATE_ADDED,
						null, "date_added ASC");
				// With ascending date order, moveToLast lands on the most recently added image.
				if (cursor != null && cursor.moveToLast()) {
					Uri fileURI = Uri.parse(cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
					fileSrc = fileURI.toString();
					cursor.close();
				}
				// The stored user now holds the target file path that was written before the
				// camera started.
				user = Util.getUserFromPreference(getActivity());

				Log.e("ProfileFragment", "fileSrc=" + fileSrc);
				Log.e("ProfileFragment", "user.photoUrl=" + user.photoUrl);
				new UploadPhoto(user.photoUrl).execute("");
			} else {
				// No photo was taken, so the one before the camera comes back
				user = Util.getUserFromPreference(activity);
				// When the key is absent, the current photoUrl is kept as the fallback.
				user.photoUrl = activity.getSharedPreferences(Flag.LOGIN_USER, Context.MODE_PRIVATE)
						.getString("Photo Before Camera", user.photoUrl);
				Util.saveUserToPreference(activity, user);
			}
		} else if (requestCode == GET_FROM_GALLERY
				&& resultCode == Activity.RESULT_OK) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			// Get the cursor
			Cursor cursor = activity.getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			// Some providers, such as cloud photos, give no cursor or no path in it
			if (cursor == null) {
				return;
			}
			// Move to first row
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String filePath = cursor.getString(columnIndex);
			cursor.close();
			if (filePath == null) {
				return;
			}

			// Unlike the camera case, the gallery image stays where it is; its path goes into the
			// stored user, and UploadPhoto makes its own smaller copy.
			File file = new File(filePath);
			User user = Util.getUserFromPreference(activity);
			user.photoUrl = file.getAbsolutePath();
			SharedPreferences preferences = activity.getSharedPreferences(
					"Login User", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			String loginUser = Util.getGson().toJson(user, User.class);
			editor.putString("User", loginUser);
			editor.commit();
			Log.e("", "path2=" + file.getAbsolutePath());
			new UploadPhoto(filePath).execute("");

		}
	}

	/**
	 * Writes the bitmap as PNG into the file from getOutputMediaFile, whose name ends in .jpg; PNG
	 * ignores the quality of 90. It returns "" when no file could be made, and the file's path
	 * after a write error too, so the path may name an unwritten file.
	 */
	private String storeImage(Bitmap image) {
		String path = "";
		File pictureFile = getOutputMediaFile();
		if (pictureFile == null) {
			Log.d("ProfileFragment",
					"Error creating media file, check storage permissions: ");
			return path;
		}
		try {
			FileOutputStream fos = new FileOutputStream(pictureFile);
			image.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
		} catch (FileNotFoundException e) {
			Log.d("ProfileFragment", "File not found: " + e.getMessage());
		} catch (IOException e) {
			Log.d("ProfileFragment", "Error accessing file: " + e.getMessage());
		}
		path = pictureFile.getAbsolutePath();

		return path;
	}

	/** Create a File for saving an image */
	private File getOutputMediaFile() {
		// Folder under the public Pictures directory named Android/data/<package name>/Files,
		// created on demand; the method returns null when mkdirs fails.
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
						+ "/Android/data/"
						+ getActivity().getPackageName()
						+ "/Files");

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				return null;
			}
		}
		// Create a media file name
		String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm")
				.format(new Date());
		String mImageName = "MI_" + timeStamp + ".jpg";
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator
				+ mImageName);
		return mediaFile;
	}

	/**
	 * Binds the views that loadInfo and loadProfileImage fill in onResume, which runs after this.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		mainView = inflater.inflate(R.layout.profile_layout, container, false);
		ivUserImage = (ImageView) mainView.findViewById(R.id.iv_user_image);
		ivUserImage.setOnClickListener(clickImage);
		tvAddress = (TextView) mainView.findViewById(R.id.tv_address);
		tvName = (TextView) mainView.findViewById(R.id.name);
		tvEmail = (TextView) mainView.findViewById(R.id.email);

		View address = mainView.findViewById(R.id.address_layout);
		address.setOnClickListener(clickAddress);

		View term = mainView.findViewById(R.id.term_layout);
		term.setOnClickListener(clickTerm);
		mainView.findViewById(R.id.pdpa_layout).setOnClickListener(clickPDPA);
		mainView.findViewById(R.id.contact_layout).setOnClickListener(clickContact);

		// Sets the action bar title under either menu host, so no bar of edit profile stays.
		if (activity instanceof SlidingMenuActivity) {
			((SlidingMenuActivity) activity).customizedActionBarTitleAndBack(
					"Profile", "Back");
		} else if (activity instanceof TabMenuActivity) {
			((TabMenuActivity) activity).customizedActionBarTitleAndBack(
					"Profile", "Back");
		}

		return mainView;
	}

	/**
	 * Replaces the content of frame_container and adds it to the back stack, so Back returns here
	 * and onResume reloads the user.
	 */
	private View.OnClickListener clickAddress = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager()
					.beginTransaction();
			ft.replace(R.id.frame_container, new EditAddress());
			ft.addToBackStack("");
			ft.commit();
		}
	};

	/**
	 * The message/rfc822 type asks the chooser for apps that send mail; recipient and subject are
	 * prefilled.
	 */
	private View.OnClickListener clickContact = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			// Add data to the intent, the receiving app will decide
			// what to do with it.
			String[] arr = new String[1];
			arr[0] = "technical@company.example";

			intent.putExtra(Intent.EXTRA_EMAIL, arr);
			intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
			startActivity(Intent.createChooser(intent, "Send Email"));

		}
	};

	/**
	 * Same replace and back stack pattern as clickAddress, showing the terms screen.
	 */
	private View.OnClickListener clickTerm = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager()
					.beginTransaction();
			ft.replace(R.id.frame_container, new TermsAndConditionFragment());
			ft.addToBackStack("");
			ft.commit();

		}
	};
	/**
	 * Same pattern again, showing the data protection screen.
	 */
	private View.OnClickListener clickPDPA = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager()
					.beginTransaction();
			ft.replace(R.id.frame_container,
					new PersonalDataProtectionActFragment());
			ft.addToBackStack("");
			ft.commit();

		}
	};

	/**
	 * onPreExecute runs on the UI thread and may swap strLink for a prepared copy. doInBackground
	 * posts strLink with the fragment's user.id, and onPostExecute reports by toast while the
	 * fragment is attached. The string passed to execute is not read.
	 */
	private class UploadPhoto extends AsyncTask<String, Void, CommandResponse> {

		/**
		 * Path to upload. The constructor sets it, and onPreExecute may replace it before
		 * doInBackground reads it.
		 */
		String strLink;

		public UploadPhoto(String fileLink) {
			strLink = fileLink;
			Log.e("UploadPhoto", "Starting upload photo");
		}

		@Override
		public void onPreExecute() {
			Log.e("UploadPhoto", "trying to upload...1" + strLink);
			File file = new File(strLink);
			Log.e("UploadPhoto", "trying to upload...2" + strLink);
			if (file != null) {
				Log.e("UploadPhoto", "file exist?" + file.isFile());
			}
			// When the path is not a plain file, or not an image, the original path is uploaded
			// unchanged; otherwise it is replaced by a rotated 150 by 150 copy written through
			// storeImage.
			if (file.isFile()) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 1;
				Bitmap bmp = BitmapFactory.decodeFile(strLink, opts);
				Log.e("UploadPhoto", "bmp is " + bmp);
				int orientation = -1;
				try {
					ExifInterface exif = new ExifInterface(strLink);
					orientation = exif.getAttributeInt(
							ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);
					Log.e("", "orientation is " + orientation);
				} catch (IOException e) {
					Log.e("", "e118=" + e.getMessage());
				}
				bmp = ThumbnailUtils.extractThumbnail(bmp, 150, 150);

				// deg stays 0 for the normal code, for unknown codes and after a failed EXIF read.
				float deg = 0;
				if (bmp != null) {
					switch (orientation) {
					case ExifInterface.ORIENTATION_NORMAL:
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						deg = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						deg = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						deg = -90;
						break;
					}
				}
				// A file that is no image is passed on unchanged, as a path that is no file is
				if (bmp == null) {
					return;
				}
				int w = bmp.getWidth();
				int h = bmp.getHeight();

				// Draw the thumbnail rotated around its centre
				Bitmap newBitmap = Bitmap.createBitmap(w, h,
						Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(newBitmap);
				Matrix matrix = new Matrix();
				matrix.reset();
				// The thumbnail is square, so turning it about its centre (75, 75 for 150 by 150)
				// by 90 or 180 degrees keeps it inside the new bitmap without cropping.
				matrix.setRotate(deg, w / 2, h / 2);
				c.drawBitmap(bmp, matrix, new Paint());
				// If storeImage can make no file, strLink becomes the empty string and that is
				// what gets posted.
				String newLink = storeImage(newBitmap);
				Log.e("ProfileFragment", "old link=" + strLink);
				strLink = newLink;
				Log.e("ProfileFragment", "new link=" + strLink);
			}

			// getActivity is null once the fragment is detached, so the toast is skipped then.
			if (getActivity() != null) {
				Toast.makeText(getActivity(), "Uploading photo",
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected CommandResponse doInBackground(String... params) {
			CommandResponse cr = null;
			try {
				// Any exception leaves cr null, which onPostExecute treats as a failed upload.
				cr = WebserviceAssessor.postDataUploadImageOnly(strLink,
						user.id);
			} catch (Exception e) {
				Log.e("", "e434=" + e.getMessage());
			}
			return cr;
		}

		@Override
		public void onPostExecute(CommandResponse cr) {
			// A null response shows the failure toast. A response with success false is only
			// logged, and the success toast needs the message to contain "File uploaded".
			if (cr != null) {
				Log.e("", "Return from upload msg = " + cr.message);
				if (cr.success) {
					Log.e("", "Upload success msg = " + cr.message);
					if (cr.message.contains("File uploaded")
							&& getActivity() != null) {
						Toast.makeText(getActivity(), "Photo Uploaded",
								Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "Uploading failed",
							Toast.LENGTH_SHORT).show();
				}
				Log.e("ProfileFragment", "Returned Null, did not upload!");
			}
		}
	}
}
