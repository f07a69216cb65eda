package winterwell.jtwitter;

// Stand-in for JTwitter (a posting service): a status update is checked as Twitter did and kept in
// memory; nothing is sent to Twitter.

import java.util.ArrayList;
import java.util.List;

public class Twitter {

	private static final int MAX_CHARS = 140;
	/** The statuses posted, oldest first, for runs and tests to read. */
	public static final List<Status> timeline = new ArrayList<Status>();

	private final OAuthSignpostClient client;

	public static class Status {
		public final long id;
		public final String text;

		Status(long id, String text) {
			this.id = id;
			this.text = text;
		}

		@Override
		public String toString() {
			return "#" + id + " " + text;
		}
	}

	public Twitter(String name, OAuthSignpostClient client) {
		this.client = client;
	}

	public Status updateStatus(String statusText) {
		String token = client == null ? null : client.consumer.getToken();
		if (token == null || token.isEmpty()) {
			throw new TwitterException("Not authorised: no access token");
		}
		if (statusText == null || statusText.trim().isEmpty()) {
			throw new TwitterException("Missing status text");
		}
		if (statusText.codePointCount(0, statusText.length()) > MAX_CHARS) {
			throw new TwitterException("Status is over " + MAX_CHARS + " characters");
		}
		synchronized (timeline) {
			// Ids run 1, 2, 3 in posting order across all instances, whereas Twitter assigns
			// status ids itself.
			Status status = new Status(timeline.size() + 1, statusText);
			timeline.add(status);
			return status;
		}
	}
}
