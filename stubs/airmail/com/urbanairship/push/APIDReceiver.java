/*
 * Stand-in for the push provider's client library, which can't be had here: the app's listener
 * for its push registration id (APID). It is not the provider's code.
 */
package com.urbanairship.push;

public interface APIDReceiver {

	void onReceive(String apid, boolean valid);

	void onAirMailInstallRefusal();
}
