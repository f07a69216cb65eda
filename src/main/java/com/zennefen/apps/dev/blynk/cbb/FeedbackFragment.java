/*
 * Shows a feedback screen with three five-star rating rows (service, outlet, staff), each with a
 * comment box, and posts the ratings and comments to a web service. onCreateView inflates the
 * layout and reads the app config and signed-in user from preferences. It then wires fifteen star
 * click handlers that keep one int rating per row and tint the stars, plus a submit button. Submit
 * runs SubmitCustomerFeedback off the UI thread; it reads the three rating fields when it builds
 * the request and shows a thank-you dialog on success. With no user, a dialog offers to swap in
 * UserLoginFragment, and onStop and onDestroy cancel a running submission.
 */
package com.zennefen.apps.dev.blynk.cbb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.npi.blureffect.ImageUtils;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.bean.User;
import com.zennefen.apps.dev.blynk.cbb.util.ColorChanger;
import com.zennefen.apps.dev.blynk.cbb.util.CommandResponse;
import com.zennefen.apps.dev.blynk.cbb.util.ResourceManager;
import com.zennefen.apps.dev.blynk.cbb.util.Util;
import com.zennefen.apps.dev.blynk.cbb.util.WebserviceAssessor;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Every field below is assigned in onCreateView, so the click handlers, the task and the dialogs
 * all rely on that method having run first.
 */
public class FeedbackFragment extends Fragment {
	private Activity activity;
	private Button submitButton;
	private EditText serviceComment;
	private EditText outletComment;
	private EditText staffComment;
	/**
	 * Current rating of each row, from 0 (no star lit) to 5. Only the star handlers change these,
	 * and they are sent as ServiceRate, OutletRate and StaffRate.
	 */
	private int starService;
	private int starOutlet;
	private int starStaff;
	/**
	 * Keyed by each star's ImageView. A value is true when that star's last tap raised the row's
	 * rating to it and false when the tap lowered it. The submitted rating comes from the int
	 * fields above.
	 */
	private Map<ImageView, Boolean> ratingService;
	private Map<ImageView, Boolean> ratingOutlet;
	private Map<ImageView, Boolean> ratingStaff;

	/**
	 * Holds the newest submission so onStop and onDestroy can cancel it. Each submit tap replaces
	 * the reference.
	 */
	private SubmitCustomerFeedback task;
	private AppConfig config;
	/**
	 * Null when preferences hold no signed-in user; submit then shows the sign-in dialog instead
	 * of posting.
	 */
	private User user;
	/**
	 * Shown in onPreExecute and hidden in onPostExecute or onCancelled, so it is visible only
	 * while a submission is running.
	 */
	private ProgressBar spinner;
	private View mainView;

	// Blur effect variables
	private ImageView mBlurredImage;

	private static final String TAG = FeedbackFragment.class.getCanonicalName();

	/**
	 * Builds the view, caches the activity, config and user, and attaches every listener. It
	 * returns the inflated root so the framework can place it in the container.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself; true would attach it twice.
		mainView = inflater.inflate(R.layout.feedback_fragment, container,
				false);

		// Cached for preference lookups, font and colour helpers, and the dialog builders, which
		// all need a context.
		activity = getActivity();
		// The action bar title and back label are set only when the host is SlidingMenuActivity;
		// other hosts keep their own bar.
		if (activity instanceof SlidingMenuActivity) {
			((SlidingMenuActivity) activity).customizedActionBarTitleAndBack(
					"Feedback", "Back");
		}
		// Must not be null: its appFont and buttonTheme fields are read near the end of this
		// method, and a null config would throw NullPointerException there.
		config = Util.getConfigFromPreference(activity);
		ImageUtils.getScreenWidth(activity);

		// Under a TabMenuActivity host the tab menu is made visible for this screen.
		if (activity instanceof TabMenuActivity) {
			TabMenuActivity tabActivity = (TabMenuActivity) activity;
			Util.showTabMenu(tabActivity);
		}

		spinner = (ProgressBar) mainView.findViewById(R.id.progressBar1);
		// Every new view starts with all three ratings at 0, matching the false entries put into
		// the maps below.
		starService = 0;
		starOutlet = 0;
		starStaff = 0;

		// Read once per view creation, so a user who signs in later is seen only after this view
		// is built again.
		user = Util.getUserFromPreference(activity);

		serviceComment = (EditText) mainView
				.findViewById(R.id.user_comment_service);
		outletComment = (EditText) mainView
				.findViewById(R.id.user_comment_outlet);
		staffComment = (EditText) mainView
				.findViewById(R.id.user_comment_staff);

		// Service Section
		final ImageView starOneService = (ImageView) mainView
				.findViewById(R.id.star_one_service);
		final ImageView starTwoService = (ImageView) mainView
				.findViewById(R.id.star_two_service);
		final ImageView starThreeService = (ImageView) mainView
				.findViewById(R.id.star_three_service);
		final ImageView starFourService = (ImageView) mainView
				.findViewById(R.id.star_four_service);
		final ImageView starFiveService = (ImageView) mainView
				.findViewById(R.id.star_five_service);

		// Outlet Section
		final ImageView starOneOutlet = (ImageView) mainView
				.findViewById(R.id.star_one_outlet);
		final ImageView starTwoOutlet = (ImageView) mainView
				.findViewById(R.id.star_two_outlet);
		final ImageView starThreeOutlet = (ImageView) mainView
				.findViewById(R.id.star_three_outlet);
		final ImageView starFourOutlet = (ImageView) mainView
				.findViewById(R.id.star_four_outlet);
		final ImageView starFiveOutlet = (ImageView) mainView
				.findViewById(R.id.star_five_outlet);

		// Staff Section
		final ImageView starOneStaff = (ImageView) mainView
				.findViewById(R.id.star_one_staff);
		final ImageView starTwoStaff = (ImageView) mainView
				.findViewById(R.id.star_two_staff);
		final ImageView starThreeStaff = (ImageView) mainView
				.findViewById(R.id.star_three_staff);
		final ImageView starFourStaff = (ImageView) mainView
				.findViewById(R.id.star_four_staff);
		final ImageView starFiveStaff = (ImageView) mainView
				.findViewById(R.id.star_five_staff);

		// One map per row holds the five stars of that row. Handlers update only their own row's
		// map and int.
		ratingService = new HashMap<ImageView, Boolean>();
		ratingService.put(starOneService, false);
		ratingService.put(starTwoService, false);
		ratingService.put(starThreeService, false);
		ratingService.put(starFourService, false);
		ratingService.put(starFiveService, false);

		ratingOutlet = new HashMap<ImageView, Boolean>();
		ratingOutlet.put(starOneOutlet, false);
		ratingOutlet.put(starTwoOutlet, false);
		ratingOutlet.put(starThreeOutlet, false);
		ratingOutlet.put(starFourOutlet, false);
		ratingOutlet.put(starFiveOutlet, false);

		ratingStaff = new HashMap<ImageView, Boolean>();
		ratingStaff.put(starOneStaff, false);
		ratingStaff.put(starTwoStaff, false);
		ratingStaff.put(starThreeStaff, false);
		ratingStaff.put(starFourStaff, false);
		ratingStaff.put(starFiveStaff, false);

		// Service Section
		starOneService.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every star click handler follows one rule. Star N counts as selected when the
				// row's rating is N. An unselected star N sets the rating to N, lights stars 1..N
				// and greys the stars above; a selected one sets it to N-1 and greys stars N..5. So
				// the lit stars always run from 1 to the rating. The map still records each star's
				// last tap.
				Boolean selected = starService == 1;
				// Both branches below overwrite this reset. The rating ends at 0 only when star
				// one was the selected star.
				starService = 0;

				if (selected == true) {
					starService = 0;
				} else {
					starService = 1;
				}

				if (selected == false) {
					// SRC_ATOP paints the tint only where the star image is opaque, so the star
					// keeps its shape and takes the new colour.
					starOneService.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starTwoService.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starThreeService.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFourService.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFiveService.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingService.put(starOneService, true);
				} else {
					// Deselecting star one drops the rating to 0, so all five stars turn grey.
					starOneService.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starTwoService.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starThreeService.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFourService.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFiveService.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingService.put(starOneService, false);
				}
			}

		});

		starTwoService.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Worked case: with the service rating at 4, a tap on star two gives selected
				// false, so the rating becomes 2, stars one and two light up and three to five
				// turn grey. A second tap on star two gives selected true, so the rating becomes
				// 1.
				Boolean selected = starService == 2;
				starService = 0;

				if (selected == true) {
					starService = 1;
				} else {
					starService = 2;
				}

				if (selected == false) {
					starOneService.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starTwoService.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starThreeService.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFourService.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFiveService.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingService.put(starTwoService, true);
				} else {
					// Star one is left untouched because it stays lit at the new rating of 1. Only
					// star two and the stars above it are greyed.
					starTwoService.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starThreeService.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFourService.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFiveService.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingService.put(starTwoService, false);
				}

			}

		});

		starThreeService.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Worked case: from rating 0, a tap on star three sets 3 and lights stars one to
				// three. Tapping star three again sets 2 and greys only three, four and five.
				Boolean selected = starService == 3;
				starService = 0;

				if (selected == true) {
					starService = 2;
				} else {
					starService = 3;
				}

				if (selected == false) {
					starOneService.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starTwoService.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starThreeService.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starFourService.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFiveService.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingService.put(starThreeService, true);
				} else {
					// The lower two stars keep their current tint, which is lit whenever the
					// rating had reached 3.
					starThreeService.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFourService.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFiveService.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingService.put(starThreeService, false);
				}
			}

		});

		starFourService.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap on star four when the rating is 5 is not a selected tap. The rating goes
				// to 4 and star five is greyed by the first branch.
				Boolean selected = starService == 4;
				starService = 0;

				if (selected == true) {
					starService = 3;
				} else {
					starService = 4;
				}

				if (selected == false) {
					starOneService.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starTwoService.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starThreeService.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starFourService.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starFiveService.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingService.put(starFourService, true);
				} else {
					starFourService.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFiveService.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingService.put(starFourService, false);
				}
			}

		});

		starFiveService.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Star five is selected only at rating 5. Deselecting it lowers the rating to 4,
				// and only star five needs greying.
				Boolean selected = starService == 5;
				starService = 0;

				if (selected == true) {
					starService = 4;
				} else {
					starService = 5;
				}

				if (selected == false) {
					starOneService.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starTwoService.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starThreeService.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starFourService.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starFiveService.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					ratingService.put(starFiveService, true);
				} else {
					starFiveService.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingService.put(starFiveService, false);
				}
			}

		});

		// Outlet Section
		starOneOutlet.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same rule as the service row, applied to starOutlet and ratingOutlet. Taps here
				// never touch the service or staff stars.
				Boolean selected = starOutlet == 1;
				starOutlet = 0;

				if (selected == true) {
					starOutlet = 0;
				} else {
					starOutlet = 1;
				}

				if (selected == false) {
					starOneOutlet.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starTwoOutlet.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starThreeOutlet.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFourOutlet.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFiveOutlet.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingOutlet.put(starOneOutlet, true);
				} else {
					starOneOutlet.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starTwoOutlet.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starThreeOutlet.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFourOutlet.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFiveOutlet.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingOutlet.put(starOneOutlet, false);
				}
			}

		});

		starTwoOutlet.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Worked case: at outlet rating 2, a tap on star two lowers it to 1. A tap on star
				// five instead would raise it straight to 5.
				Boolean selected = starOutlet == 2;
				starOutlet = 0;

				if (selected == true) {
					starOutlet = 1;
				} else {
					starOutlet = 2;
				}

				if (selected == false) {
					starOneOutlet.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starTwoOutlet.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starThreeOutlet.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFourOutlet.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFiveOutlet.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingOutlet.put(starTwoOutlet, true);
				} else {
					starTwoOutlet.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starThreeOutlet.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFourOutlet.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFiveOutlet.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingOutlet.put(starTwoOutlet, false);
				}

			}

		});

		starThreeOutlet.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Outlet rating 3 plus a tap on star three gives 2. Rating 1 plus a tap on star
				// three gives 3, lighting one to three.
				Boolean selected = starOutlet == 3;
				starOutlet = 0;

				if (selected == true) {
					starOutlet = 2;
				} else {
					starOutlet = 3;
				}

				if (selected == false) {
					starOneOutlet.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starTwoOutlet.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starThreeOutlet.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starFourOutlet.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFiveOutlet.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingOutlet.put(starThreeOutlet, true);
				} else {
					starThreeOutlet.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFourOutlet.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFiveOutlet.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingOutlet.put(starThreeOutlet, false);
				}
			}

		});

		starFourOutlet.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The value stored here is what doInBackground later reads as OutletRate.
				Boolean selected = starOutlet == 4;
				starOutlet = 0;

				if (selected == true) {
					starOutlet = 3;
				} else {
					starOutlet = 4;
				}

				if (selected == false) {
					starOneOutlet.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starTwoOutlet.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starThreeOutlet.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starFourOutlet.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starFiveOutlet.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingOutlet.put(starFourOutlet, true);
				} else {
					starFourOutlet.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFiveOutlet.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingOutlet.put(starFourOutlet, false);
				}
			}

		});

		starFiveOutlet.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Worked case: at outlet rating 5, a tap on star five gives 4. At any lower
				// rating, the same tap gives 5 and lights all five stars.
				Boolean selected = starOutlet == 5;
				starOutlet = 0;

				if (selected == true) {
					starOutlet = 4;
				} else {
					starOutlet = 5;
				}

				if (selected == false) {
					starOneOutlet.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starTwoOutlet.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starThreeOutlet.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starFourOutlet.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starFiveOutlet.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					ratingOutlet.put(starFiveOutlet, true);
				} else {
					starFiveOutlet.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingOutlet.put(starFiveOutlet, false);
				}
			}

		});

		// Staff Section
		starOneStaff.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same rule again, on starStaff and ratingStaff. Deselecting star one resets the
				// staff rating to 0.
				Boolean selected = starStaff == 1;
				starStaff = 0;

				if (selected == true) {
					starStaff = 0;
				} else {
					starStaff = 1;
				}

				if (selected == false) {
					starOneStaff.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starTwoStaff.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starThreeStaff.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFourStaff.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFiveStaff.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingStaff.put(starOneStaff, true);
				} else {
					starOneStaff.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starTwoStaff.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starThreeStaff.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFourStaff.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFiveStaff.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingStaff.put(starOneStaff, false);
				}
			}

		});

		starTwoStaff.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Staff rating 2 plus a tap on star two gives 1, and stars two to five turn grey.
				Boolean selected = starStaff == 2;
				starStaff = 0;

				if (selected == true) {
					starStaff = 1;
				} else {
					starStaff = 2;
				}

				if (selected == false) {
					starOneStaff.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starTwoStaff.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starThreeStaff.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFourStaff.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFiveStaff.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingStaff.put(starTwoStaff, true);
				} else {
					starTwoStaff.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starThreeStaff.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFourStaff.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFiveStaff.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingStaff.put(starTwoStaff, false);
				}

			}

		});

		starThreeStaff.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Worked case: staff rating 3 plus a tap on star three gives 2. Rating 4 plus a
				// tap on star three gives 3 and greys stars four and five.
				Boolean selected = starStaff == 3;
				starStaff = 0;

				if (selected == true) {
					starStaff = 2;
				} else {
					starStaff = 3;
				}

				if (selected == false) {
					starOneStaff.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starTwoStaff.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starThreeStaff.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starFourStaff.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFiveStaff.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingStaff.put(starThreeStaff, true);
				} else {
					starThreeStaff.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFourStaff.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFiveStaff.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingStaff.put(starThreeStaff, false);
				}
			}

		});

		starFourStaff.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Staff rating 4 plus a tap on star four gives 3. From 0, 1, 2, 3 or 5 the same
				// tap gives 4.
				Boolean selected = starStaff == 4;
				starStaff = 0;

				if (selected == true) {
					starStaff = 3;
				} else {
					starStaff = 4;
				}

				if (selected == false) {
					starOneStaff.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starTwoStaff.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starThreeStaff.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starFourStaff.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starFiveStaff.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingStaff.put(starFourStaff, true);
				} else {
					starFourStaff.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					starFiveStaff.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingStaff.put(starFourStaff, false);
				}
			}

		});

		starFiveStaff.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The staff rating reaches 5 only through this handler, and leaves 5 through it or
				// through any lower star's tap.
				Boolean selected = starStaff == 5;
				starStaff = 0;

				if (selected == true) {
					starStaff = 4;
				} else {
					starStaff = 5;
				}

				if (selected == false) {
					starOneStaff.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starTwoStaff.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starThreeStaff.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starFourStaff.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					starFiveStaff.setColorFilter(
							getResources().getColor(R.color.star_color),
							PorterDuff.Mode.SRC_ATOP);
					ratingStaff.put(starFiveStaff, true);
				} else {
					starFiveStaff.setColorFilter(Color.GRAY,
							PorterDuff.Mode.SRC_ATOP);
					ratingStaff.put(starFiveStaff, false);
				}
			}

		});

		submitButton = (Button) mainView.findViewById(R.id.submit_button);
		submitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a user there is no CustomerId to send, so the sign-in dialog is shown
				// and no task starts.
				if (user != null) {
					String serviceText = serviceComment.getText().toString();
					String outletText = outletComment.getText().toString();
					String staffText = staffComment.getText().toString();
					// The comment texts may be empty strings; they are sent as they are, with no
					// check.
					String userId = user.id;

					// An AsyncTask instance can run only once, so each tap builds a new one, and
					// task then refers to the newest.
					task = new SubmitCustomerFeedback();
					// The argument order must match the indexes doInBackground reads: service,
					// outlet, staff comments, then the user id.
					task.execute(serviceText, outletText, staffText, userId);
				} else {
					showSignInAlertDialog("In order to submit feedback, please sign in");
				}
			}

		});

		// Font and button theme come from the config read at the top, so the view takes the app's
		// configured look before it is returned.
		String fontType = Util.getFontType(config.appFont);
		Util.applyFont(activity, mainView.findViewById(R.id.feedback_layout),
				fontType);

		Util.changeButtonColor(activity,
				mainView.findViewById(R.id.feedback_container), config.buttonTheme);
		
		// Background and primary button colours are applied to the whole inflated tree, not just
		// the feedback container.
		ColorChanger.changeProductPageBackgroundColor((ViewGroup) mainView, config);
		ColorChanger.changePrimaryButtonColor((ViewGroup) mainView, config);

		return mainView;
	}

	/**
	 * Takes four String inputs, reports no progress, and yields the web service's CommandResponse,
	 * or null when the post fails with IOException.
	 */
	private class SubmitCustomerFeedback extends
			AsyncTask<String, Void, CommandResponse> {
		/**
		 * Stays null unless postData returns. That null is what onPostExecute receives after an
		 * IOException.
		 */
		private CommandResponse response;
		private String serviceText;
		private String outletText;
		private String staffText;
		private String userId;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the spinner is visible for the whole
			// request.
			spinner.setVisibility(View.VISIBLE);
			// Logs the three ratings at error level just before posting.
			Log.e(TAG, "STAR Service = " + starService);
			Log.e(TAG, "STAR Outlet = " + starOutlet);
			Log.e(TAG, "STAR Staff = " + starStaff);
		}

		@Override
		protected CommandResponse doInBackground(String... params) {
			try {
				// Indexes 0 to 3 follow the order given to execute in the submit handler.
				serviceText = params[0];
				outletText = params[1];
				staffText = params[2];
				userId = params[3];

				// Takes the current time in the device's default time zone.
				Date date = new Date();
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The format has exactly one space, so the split yields a date part and a time
				// part. Joining them with T gives a yyyy-MM-ddTHH:mm:ss timestamp with no zone
				// offset.
				String[] dfString = df.format(date).split(" ");
				String createdOn = dfString[0] + "T" + dfString[1];

				// The keys are the field names sent to the service. Ratings go in as Integer
				// values and comments as Strings.
				Map<String, Object> feedbackData = new HashMap<String, Object>();
				feedbackData.put("CustomerId", userId);
				// The ratings are read from the fragment's fields when this line runs on the
				// background thread, not when submit was tapped.
				feedbackData.put("ServiceRate", starService);
				feedbackData.put("ServiceComment", serviceText);
				feedbackData.put("OutletRate", starOutlet);
				feedbackData.put("OutletComment", outletText);
				feedbackData.put("StaffRate", starStaff);
				feedbackData.put("StaffComment", staffText);
				feedbackData.put("SubmittedOn", createdOn);

				// Whatever postData returns becomes the task's result.
				response = WebserviceAssessor.postData(
						ResourceManager.submitFeedback(), feedbackData);

			} catch (IOException e) {
				// String.valueOf turns a null exception message into the text "null". The response
				// stays null, so the user sees no dialog.
				Log.e(TAG, String.valueOf(e.getMessage()));
			}

			return response;
		}

		@Override
		protected void onPostExecute(CommandResponse result) {
			// A null result, or one whose success is false, shows no message; the spinner is still
			// hidden below.
			if (result != null && result.success) {
				showAlertDialog("Thank you for submitting our feedback form");
			}

			spinner.setVisibility(View.GONE);
		}

		@Override
		protected void onCancelled() {
			spinner.setVisibility(View.GONE);
		}

	}

	/**
	 * Shows an info dialog over the cached activity with a single neutral close button that
	 * dismisses it.
	 */
	private void showAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Feedback");
		builder.setMessage(message);
		builder.setNeutralButton(R.string.close,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}

				}).show();
	}

	/**
	 * Offers a choice: cancel just closes the dialog, and sign in opens the login screen.
	 */
	private void showSignInAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Sign in required");
		builder.setMessage(message);

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}

				});
		builder.setPositiveButton(R.string.sign_in,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Replaces whatever is in frame_container with the login fragment. Adding
						// the change to the back stack lets the back button return to this
						// feedback screen.
						Fragment fragment = new UserLoginFragment();
						FragmentManager fm = getFragmentManager();
						FragmentTransaction fragmentTransaction = fm
								.beginTransaction();
						fragmentTransaction.replace(R.id.frame_container,
								fragment);
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
						dialog.cancel();
					}

				}).show();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (task != null && !task.isCancelled()) {
			// cancel(true) may interrupt the background thread; onCancelled then runs in place of
			// onPostExecute.
			task.cancel(true);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		if (task != null && !task.isCancelled()) {
			task.cancel(true);
		}
	}

}
