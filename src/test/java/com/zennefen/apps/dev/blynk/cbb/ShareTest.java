package com.zennefen.apps.dev.blynk.cbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.facebook.android.AsyncFacebookRunner;
import com.google.gson.Gson;
import com.zennefen.apps.dev.blynk.cbb.bean.Product;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import winterwell.jtwitter.Twitter;

// Sharing a product from the product page's share panel on Facebook (FacebookActivity) and Twitter (TwitterActivity).
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/** The share panel's intent, as ProductDetailFragment builds it in the drawer shell. */
	private static Host share(Class<? extends Activity> type) {
		Host host = Host.launch();
		Product product = new Product();
		product.id = "prod-cappuccino";
		product.name = "Cappuccino";
		product.primaryImageUrl = "http://media.example/files/1/cappuccino.png";
		Intent intent = new Intent(host.current, type);
		intent.putExtra("choosenProduct", new Gson().toJson(product));
		intent.putExtra("originActivity", "SLIDING");
		host.start(intent);
		host.settle();
		return host;
	}

	@Test
	public void facebookSignsInPostsTheMessageAndSignsOut() throws Exception {
		Host host = share(FacebookActivity.class);
		host.tap("Log in to Facebook");
		((EditText) host.current.findViewById(R.id.filled_message)).setText("Best foam in town");
		host.click(R.id.share_button);

		assertEquals("Share to Facebook Success ", ShadowToast.getTextOfLatestToast());
		JSONObject post = AsyncFacebookRunner.feed.get(AsyncFacebookRunner.feed.size() - 1);
		assertEquals("Best foam in town\nCappuccino", post.getString("message"));
		assertEquals("http://media.example/files/1/cappuccino.png", post.getString("picture"));
		host.tap("Log out of Facebook");
		host.find("Log in to Facebook");
		assertNull(host.current.getSharedPreferences("Blynk preference", 0).getString("FACEBOOK_TOKEN", null));
	}

	@Test
	public void twitterAuthorisesInTheBrowserAndTweetsTheMessage() throws Exception {
		Host host = share(TwitterActivity.class);
		host.tap("Log in to Twitter");
		host.browse();
		assertNotNull(host.current.getSharedPreferences("Blynk preference", 0).getString("TWITTER_TOKEN", null));
		((EditText) host.current.findViewById(R.id.filled_message)).setText("Morning fix");
		host.click(R.id.share_button);

		assertEquals("Share to Twitter Success ", ShadowToast.getTextOfLatestToast());
		assertEquals("Morning fix\nCappuccino", Twitter.timeline.get(Twitter.timeline.size() - 1).text);
	}

	@Test(expected = OAuthNotAuthorizedException.class)
	public void twitterRefusesAnAccessTokenForATokenItNeverIssued() throws Exception {
		TestBackend.start();
		OAuthConsumer consumer = new CommonsHttpOAuthConsumer(TwitterActivity.CONSUMER_KEY, TwitterActivity.CONSUMER_SECRET);
		consumer.setTokenWithSecret("never-issued", "secret");
		new DefaultOAuthProvider("https://api.twitter.com/oauth/request_token", "https://api.twitter.com/oauth/access_token",
				"https://api.twitter.com/oauth/authorize").retrieveAccessToken(consumer, "verifier");
	}
}
