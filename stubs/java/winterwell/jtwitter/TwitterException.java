package winterwell.jtwitter;

// Stand-in for JTwitter's error type.

public class TwitterException extends RuntimeException {

	public TwitterException(String message) {
		super(message);
	}
}
