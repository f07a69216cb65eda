package com.facebook.android;

// Stand-in for the old Facebook SDK's background Graph runner: answers "me" and "me/feed" from the
// session's token, keeps posts in memory; nothing is sent to Facebook.

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {

	/** The posts made, oldest first, for runs and tests to read. */
	public static final List<JSONObject> feed = new ArrayList<JSONObject>();

	private final Facebook facebook;

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener, null);
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Graph errors reach onFacebookError here, whereas the SDK passes the raw
					// error reply to onComplete for Util.parseJson to raise.
					listener.onComplete(graph(graphPath, parameters, httpMethod), state);
				} catch (FacebookError e) {
					listener.onFacebookError(e, state);
				} catch (JSONException e) {
					listener.onIOException(new IOException(e.getMessage()), state);
				}
			}
		});
	}

	public void logout(Context context, final RequestListener listener) {
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// No logout request is sent and the context is unused; only this session's token
				// and expiry are cleared.
				facebook.setAccessToken(null);
				facebook.setAccessExpires(0);
				listener.onComplete("true", null);
			}
		});
	}

	private String graph(String path, Bundle parameters, String method) throws JSONException {
		if (!facebook.isSessionValid()) {
			throw new FacebookError("An active access token must be used to query " + path);
		}
		// The signed-in user is named after the token, so a stored token keeps its profile.
		String userId = String.valueOf(Math.abs((long) facebook.getAccessToken().hashCode()));
		if ("me".equals(path) && "GET".equals(method)) {
			JSONObject me = new JSONObject();
			me.put("id", userId);
			me.put("name", "Facebook user " + userId);
			me.put("email", "user" + userId + "@facebook.example");
			return me.toString();
		}
		if ("me/feed".equals(path) && "POST".equals(method)) {
			String message = parameters.getString("message");
			if (message == null || message.trim().isEmpty()) {
				throw new FacebookError("A post needs a message");
			}
			JSONObject post = new JSONObject();
			synchronized (feed) {
				post.put("id", userId + "_" + (feed.size() + 1));
				post.put("message", message);
				post.put("picture", parameters.getString("picture"));
				feed.add(post);
			}
			return post.toString();
		}
		throw new FacebookError("Unsupported " + method + " request to " + path);
	}
}
