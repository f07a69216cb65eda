package com.parse;

// Stand-in for the Parse SDK's error type, handed to callbacks.

public class ParseException extends Exception {

	public ParseException(String message) {
		super(message);
	}
}
