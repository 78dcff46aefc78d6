/*
 * Keeps at most one accessory socket and bridges it to app broadcasts. onCreate registers the
 * receiver and starts the peer search. Each peer found gets a connection request, a successful
 * response stores the socket, and a lost connection clears it. Each change, and each
 * IntentConnectedReq, broadcasts IntentConnectedRes saying whether a socket is held. Bytes from
 * IntentReqSendTimeInfo go out only while one is held.
 */
package com.lanvivik.remainTime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.IOException;

/**
 * The link to a Samsung Gear through the Samsung Accessory SDK: looks for the Gear's peer agent,
 * asks it for a service connection, reports the connection state and sends the listener's time
 * data over the socket.
 */
public class GearHandlerService extends SAAgent {

	private static final String TAG = "GearHandlerService";
	private static final int CHANNEL_ID = 104;

	public static String IntentConnectedReq = "com.lanvivik.remainTime.REQUEST_GEAR_CONNECTED";
	public static String IntentConnectedRes = "com.lanvivik.remainTime.RESPONSE_GEAR_CONNECTED";
	public static String IntentReqSendTimeInfo = "com.lanvivik.remainTime.REQUEST_SEND_TIME_INFO";

	/**
	 * Null until a connection succeeds, and null again after it is lost. When several peers
	 * connect, the last success wins.
	 */
	private GearSocket mSocket;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() == IntentConnectedReq) {
				sendConnected();
			} else if (intent.getAction() == IntentReqSendTimeInfo) {
				// The payload travels under the key MDMNotiListener.MSG_RECV_PATH. With no socket
				// or no payload, the request is dropped without a reply.
				byte[] data = intent.getByteArrayExtra(MDMNotiListener.MSG_RECV_PATH);
				if (mSocket != null && data != null) {
					try {
						mSocket.send(CHANNEL_ID, data);
					} catch (IOException e) {
						Log.e(TAG, "send failed: " + e.getMessage());
					}
				}
			}
		}
	};

	public GearHandlerService() {
		// SAAgent creates each connection's socket from the class given here, so it must stay
		// GearSocket for the cast in onServiceConnectionResponse.
		super(TAG, GearSocket.class);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction(IntentConnectedReq);
		filter.addAction(IntentReqSendTimeInfo);
		// The receiver is registered here and unregistered in onDestroy, so requests are handled
		// only while the service exists.
		registerReceiver(mReceiver, filter);
		findPeerAgents();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
		// Any other result, or a null peer list, is only logged and no connection is requested.
		if (result == PEER_AGENT_FOUND && peerAgents != null) {
			for (SAPeerAgent peerAgent : peerAgents)
				requestServiceConnection(peerAgent);
		} else {
			Log.i(TAG, "No Gear found: " + result);
		}
	}

	@Override
	protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
		if (result == CONNECTION_SUCCESS && socket != null) {
			mSocket = (GearSocket) socket;
			sendConnected();
		} else {
			Log.i(TAG, "Gear connection failed: " + result);
		}
	}

	private void sendConnected() {
		Intent intent = new Intent(IntentConnectedRes);
		// The only state reported is whether a socket is held.
		intent.putExtra("isConnected", mSocket != null);
		sendBroadcast(intent);
	}

	/**
	 * An inner, non-static class, so the lost-connection callback can clear the service's mSocket
	 * and broadcast the change.
	 */
	public class GearSocket extends SASocket {
		public GearSocket() {
			super(GearSocket.class.getName());
		}

		@Override
		protected void onServiceConnectionLost(int reason) {
			mSocket = null;
			sendConnected();
		}
	}
}
