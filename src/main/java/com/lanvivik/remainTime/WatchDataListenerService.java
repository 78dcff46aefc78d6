package com.lanvivik.remainTime;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.nio.charset.Charset;

/**
 * Runs on the watch: hands each message that MDMNotiListener.sendToWatch sends to the watch face
 * (MainFaceService) as the local broadcast "times".
 */
public class WatchDataListenerService extends WearableListenerService {

	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		if (MDMNotiListener.MSG_RECV_PATH.equals(messageEvent.getPath())) {
			Intent intent = new Intent("times");
			intent.putExtra("timeValues", new String(messageEvent.getData(), Charset.forName("UTF-8")));
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}
}
