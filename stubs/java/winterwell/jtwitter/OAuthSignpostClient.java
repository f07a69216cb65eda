package winterwell.jtwitter;

// Stand-in for JTwitter's OAuth client: holds the access token in a signpost consumer.

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class OAuthSignpostClient {

	final CommonsHttpOAuthConsumer consumer;

	public OAuthSignpostClient(String consumerKey, String consumerSecret, String accessToken,
			String accessTokenSecret) {
		consumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
		consumer.setTokenWithSecret(accessToken, accessTokenSecret);
	}
}
