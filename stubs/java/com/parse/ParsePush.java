package com.parse;

// Stand-in for Parse channel subscription: no push server here, the channel is recorded and success reported.

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ParsePush {

	private static final Set<String> channels = Collections.synchronizedSet(new LinkedHashSet<String>());

	/**
	 * The callback runs at once here; Parse calls it later, once the server replies.
	 */
	public static void subscribeInBackground(String channel, SaveCallback callback) {
		ParseException error = null;
		if (Parse.applicationId == null) {
			error = new ParseException("Parse.initialize was not called before subscribing to " + channel);
		} else {
			channels.add(channel);
		}
		if (callback != null) {
			callback.done(error);
		}
	}
}
