package com.parse;

// Stand-in for Parse's push receiver: dispatches the RECEIVE / OPEN / DELETE broadcasts to the overridable handlers.

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ParsePushBroadcastReceiver extends BroadcastReceiver {

	public static final String ACTION_PUSH_RECEIVE = "com.parse.push.intent.RECEIVE";
	public static final String ACTION_PUSH_OPEN = "com.parse.push.intent.OPEN";
	public static final String ACTION_PUSH_DELETE = "com.parse.push.intent.DELETE";
	public static final String KEY_PUSH_DATA = "com.parse.Data";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_PUSH_RECEIVE.equals(action)) {
			onPushReceive(context, intent);
		} else if (ACTION_PUSH_OPEN.equals(action)) {
			onPushOpen(context, intent);
		} else if (ACTION_PUSH_DELETE.equals(action)) {
			onPushDismiss(context, intent);
		}
	}

	/**
	 * This is empty here; Parse's receiver shows a notification for the push.
	 */
	protected void onPushReceive(Context context, Intent intent) {
	}

	protected void onPushDismiss(Context context, Intent intent) {
	}

	/** Opens the activity set by PushService.setDefaultPushCallback, with the push extras. */
	protected void onPushOpen(Context context, Intent intent) {
		if (PushService.defaultPushCallback == null) {
			return;
		}
		Intent open = new Intent(context, PushService.defaultPushCallback);
		if (intent.getExtras() != null) {
			open.putExtras(intent.getExtras());
		}
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(open);
	}
}
