package com.facebook.android;

// Stand-in for the old Facebook SDK's response parser: a Graph error reply becomes a FacebookError.

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		// Only an error object is recognized, unlike the SDK, which also maps error_code replies.
		if (json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			throw new FacebookError(error.optString("message"));
		}
		return json;
	}
}
