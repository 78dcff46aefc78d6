/*
 * Stand-in for the Samsung Accessory SDK's service agent, which no registry serves. The Gear is a
 * device that this machine can't reach: a search finds no peer, and a connection is refused.
 * Only the members GearHandlerService uses.
 */
package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class SAAgent extends Service {

	public static final int PEER_AGENT_FOUND = 0;
	public static final int FINDPEER_DEVICE_NOT_CONNECTED = 1793;
	public static final int CONNECTION_SUCCESS = 0;
	public static final int CONNECTION_FAILURE_DEVICE_UNREACHABLE = 1029;

	protected SAAgent(String name, Class<? extends SASocket> socketClass) {
	}

	protected void findPeerAgents() {
		onFindPeerAgentsResponse(null, FINDPEER_DEVICE_NOT_CONNECTED);
	}

	protected void requestServiceConnection(SAPeerAgent peerAgent) {
		onServiceConnectionResponse(peerAgent, null, CONNECTION_FAILURE_DEVICE_UNREACHABLE);
	}

	protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

	protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
