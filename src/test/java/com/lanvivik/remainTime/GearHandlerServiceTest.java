/*
 * Checks the link between MDMNotiListener and GearHandlerService without a Gear. The connected
 * state is read through a broadcast round trip, and what was sent is read from the log under the
 * SASocket tag. The test gives the service a connection by calling onServiceConnectionResponse
 * itself, then drops it through onServiceConnectionLost.
 */
package com.lanvivik.remainTime;

import static com.lanvivik.remainTime.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GearHandlerServiceTest {

	private static boolean connected() {
		clearBroadcasts();
		app().sendBroadcast(new Intent(GearHandlerService.IntentConnectedReq));
		idle();
		// The default true makes a missing extra read as connected, so a false result proves the
		// service answered false.
		return lastBroadcast(GearHandlerService.IntentConnectedRes).getBooleanExtra("isConnected", true);
	}

	private static String sentToGear() {
		// Keeps the last entry, so the latest send wins. Returns null when nothing was logged.
		String sent = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SASocket"))
			sent = item.msg;
		return sent;
	}

	@Test
	public void gearConnectionPushesTheListenersTimes() throws Exception {
		ServiceController<MDMNotiListener> listener = Robolectric.buildService(MDMNotiListener.class).create();
		ServiceController<GearHandlerService> gear = Robolectric.buildService(GearHandlerService.class).create();
		idle();
		assertFalse("no Gear on this machine", connected());

		long start = at(2026, 12, 14, 9, 0);
		listener.get().onNotificationPosted(notification("com.lanvivik.remainTime", start));
		waitForWatchSend();
		// While mSocket is still null, the service drops the listener's send request.
		assertNull("nothing is sent without a connection", sentToGear());

		GearHandlerService service = gear.get();
		// GearSocket is an inner class, so it is built through the service instance.
		GearHandlerService.GearSocket socket = service.new GearSocket();
		service.onServiceConnectionResponse(new SAPeerAgent(), socket, SAAgent.CONNECTION_SUCCESS);
		idle();
		assertTrue(lastBroadcast(GearHandlerService.IntentConnectedRes).getBooleanExtra("isConnected", false));
		waitForWatchSend();
		String sent = sentToGear();
		assertNotNull("the listener pushed its data on the connection", sent);
		// The logged message has text before the JSON, so parsing starts at the first brace.
		JSONObject json = new JSONObject(sent.substring(sent.indexOf('{')));
		assertEquals(start, json.getLong("startTime"));
		assertTrue(connected());

		// Losing the connection clears the socket and broadcasts false.
		socket.onServiceConnectionLost(0);
		idle();
		assertFalse(lastBroadcast(GearHandlerService.IntentConnectedRes).getBooleanExtra("isConnected", true));

		gear.destroy();
		listener.destroy();
	}
}
