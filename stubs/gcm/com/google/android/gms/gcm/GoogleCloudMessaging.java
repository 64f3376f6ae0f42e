/*
 * Stand-in for Google's push client (play-services-gcm, not served here): only the members the
 * app calls. It reaches no server; register hands out a new registration id.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		return "stub-" + UUID.randomUUID();
	}
}
