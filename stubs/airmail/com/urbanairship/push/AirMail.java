/*
 * Stand-in for the push provider's client library and its push service, which can't be had here
 * and are not rebuilt. It keeps the receivers the app gives it, answers register() with an APID
 * that it makes, and delivers a push only when deliverPush() is called, as the provider would.
 */
package com.urbanairship.push;

import android.content.Context;

import java.util.UUID;

public class AirMail {

	private static final AirMail instance = new AirMail();
	private PushReceiver pushReceiver;
	private APIDReceiver apidReceiver;

	public static AirMail getInstance() {
		return instance;
	}

	public void acceptPush(Context context, PushReceiver receiver) {
		pushReceiver = receiver;
	}

	public void setAPIDReceiver(Context context, APIDReceiver receiver) {
		apidReceiver = receiver;
	}

	public void register(Context context) {
		if (apidReceiver != null)
			apidReceiver.onReceive(UUID.randomUUID().toString(), true);
	}

	/** Hands a push message to the app's receiver, as the provider's service would. */
	public void deliverPush(String message, String payload) {
		if (pushReceiver != null)
			pushReceiver.onReceive(message, payload);
	}
}
