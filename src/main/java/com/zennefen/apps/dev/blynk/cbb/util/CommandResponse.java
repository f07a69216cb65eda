/*
 * Carries a web service call's outcome: success flag, message body and response code.
 */
package com.zennefen.apps.dev.blynk.cbb.util;

import java.io.Serializable;

public class CommandResponse implements Serializable{
	private static final long serialVersionUID = 1L;
	public boolean success;
	public String message;
	public int responseCode;
}
