package com.parse;

// Stand-in for the Parse SDK's completion callback: e is null on success.

public abstract class SaveCallback {

	public abstract void done(ParseException e);
}
