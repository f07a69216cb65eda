package com.zennefen.apps.dev.blynk.cbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.facebook.android.AsyncFacebookRunner;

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

	/** From the home tiles to the Caffe Latte page, its share panel, and the panel's row with this text. */
	private static Host share(String row) {
		Host host = Host.launch();
		ProductPageTest.openLatte(host);
		host.tap("Share");
		host.tap(row);
		return host;
	}

	@Test
	public void facebookSignsInPostsTheMessageAndSignsOut() throws Exception {
		Host host = share("Facebook");
		assertTrue(host.current instanceof FacebookActivity);
		host.tap("Log in to Facebook");
		((EditText) host.current.findViewById(R.id.filled_message)).setText("Best foam in town");
		host.click(R.id.share_button);

		assertEquals("Share to Facebook Success ", ShadowToast.getTextOfLatestToast());
		JSONObject post = AsyncFacebookRunner.feed.get(AsyncFacebookRunner.feed.size() - 1);
		assertEquals("Best foam in town\nCaffe Latte", post.getString("message"));
		assertEquals("http://media.example/files/1/caffe-latte.png", post.getString("picture"));
		host.tap("Log out of Facebook");
		host.find("Log in to Facebook");
		assertNull(host.current.getSharedPreferences("Blynk preference", 0).getString("FACEBOOK_TOKEN", null));
	}

	@Test
	public void twitterAuthorisesInTheBrowserAndTweetsTheMessage() throws Exception {
		Host host = share("Twitter");
		assertTrue(host.current instanceof TwitterActivity);
		host.tap("Log in to Twitter");
		host.browse();
		assertNotNull(host.current.getSharedPreferences("Blynk preference", 0).getString("TWITTER_TOKEN", null));
		((EditText) host.current.findViewById(R.id.filled_message)).setText("Morning fix");
		host.click(R.id.share_button);

		assertEquals("Share to Twitter Success ", ShadowToast.getTextOfLatestToast());
		assertEquals("Morning fix\nCaffe Latte", Twitter.timeline.get(Twitter.timeline.size() - 1).text);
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
