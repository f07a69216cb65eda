package com.google.android.youtube.player;

// Stand-in for the YouTube Android Player API's support fragment: no player here. It shows a plain
// view with the id of the video it was asked to load (getVideoId is the stand-in's own getter);
// initialize() hands the listener its player once the fragment starts.

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
	private YouTubePlayer.OnInitializedListener pending;
	private String videoId;
	private TextView screen;
	private boolean started;

	private final YouTubePlayer player = new YouTubePlayer() {
		// The style is ignored here; the real player changes its controls.
		@Override
		public void setPlayerStyle(PlayerStyle style) {
		}

		@Override
		public void loadVideo(String id, int timeMillis) {
			videoId = id;
			show();
		}
	};

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		pending = listener;
		if (started) {
			deliver();
		}
	}

	public String getVideoId() {
		return videoId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		screen = new TextView(inflater.getContext());
		screen.setBackgroundColor(Color.BLACK);
		screen.setTextColor(Color.WHITE);
		screen.setGravity(Gravity.CENTER);
		show();
		return screen;
	}

	@Override
	public void onStart() {
		super.onStart();
		started = true;
		deliver();
	}

	@Override
	public void onStop() {
		super.onStop();
		started = false;
	}

	private void deliver() {
		if (pending != null) {
			YouTubePlayer.OnInitializedListener listener = pending;
			pending = null;
			listener.onInitializationSuccess(this, player, false);
		}
	}

	private void show() {
		if (screen != null) {
			screen.setText(videoId != null ? videoId : "");
		}
	}
}
