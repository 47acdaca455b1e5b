/*
 * Stand-in for the push provider's client library, which can't be had here: the app's listener
 * for push messages. It is not the provider's code.
 */
package com.urbanairship.push;

public interface PushReceiver {

	void onReceive(String message, String payload);

	void onClick(String message, String payload);
}
