package com.facebook.android;

// Stand-in for the old Facebook SDK's login dialog error.

public class DialogError extends Exception {

	public DialogError(String message) {
		super(message);
	}
}
