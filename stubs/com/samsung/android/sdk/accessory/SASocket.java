/*
 * Stand-in for the Samsung Accessory SDK's socket to a Gear, which no registry serves. There is no
 * Gear here: what is sent is written to the log.
 */
package com.samsung.android.sdk.accessory;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;

public abstract class SASocket {

	private final String mName;

	protected SASocket(String name) {
		mName = name;
	}

	public void send(int channelId, byte[] data) throws IOException {
		Log.i("SASocket", mName + " channel " + channelId + ": " + new String(data, Charset.forName("UTF-8")));
	}

	protected abstract void onServiceConnectionLost(int reason);
}
