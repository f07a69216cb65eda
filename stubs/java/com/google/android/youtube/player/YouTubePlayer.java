package com.google.android.youtube.player;

// Stand-in for the YouTube Android Player API's player (a renderer, not rebuilt here).
public interface YouTubePlayer {

	enum PlayerStyle {
		/**
		 * Only DEFAULT exists here; the real API also has MINIMAL and CHROMELESS.
		 */
		DEFAULT
	}

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	void setPlayerStyle(PlayerStyle style);

	void loadVideo(String videoId, int timeMillis);
}
