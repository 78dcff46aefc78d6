package com.lanvivik.remainTime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

/** What the tests share: Android's part (notifications handed to the listener) and look-ups. */
final class TestSupport {

	private TestSupport() {}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A local time in the default time zone. */
	static long at(int year, int month, int day, int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, day, hour, minute);
		return cal.getTimeInMillis();
	}

	static StatusBarNotification notification(String pkg, long postTime) {
		return notification(pkg, postTime, new Notification.Builder(app(), "test").setSmallIcon(R.drawable.ic_launcher).build());
	}

	/** What Android hands the listener for a posted notification. */
	static StatusBarNotification notification(String pkg, long postTime, Notification n) {
		return new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, n, Process.myUserHandle(), null, postTime);
	}

	/** Sets the shown date picker and presses OK. */
	static void pickDate(int year, int month, int day) {
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month - 1, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Sets the shown time picker and presses OK. */
	static void pickTime(int hour, int minute) {
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Runs what is posted to the main thread, including broadcasts sent from other threads. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** sendToWatch waits a second on its own thread before it broadcasts: waits for that broadcast. */
	static void waitForWatchSend() throws InterruptedException {
		int before = countBroadcasts(GearHandlerService.IntentReqSendTimeInfo);
		for (int i = 0; i < 50 && countBroadcasts(GearHandlerService.IntentReqSendTimeInfo) == before; i++) {
			Thread.sleep(100);
			idle();
		}
		Thread.sleep(100);
		idle();
	}

	private static int countBroadcasts(String action) {
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		int count = 0;
		synchronized (sent) {
			for (Intent intent : sent)
				if (action.equals(intent.getAction()))
					count++;
		}
		return count;
	}

	static Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		synchronized (sent) {
			for (int i = sent.size() - 1; i >= 0; i--) {
				if (action.equals(sent.get(i).getAction()))
					return sent.get(i);
			}
		}
		return null;
	}

	/** What the user grants in the system's notification-access settings. */
	static void grantListenerAccess() {
		Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
				"com.lanvivik.remainTime/com.lanvivik.remainTime.MDMNotiListener");
	}

	static void clearBroadcasts() {
		shadowOf(app()).clearBroadcastIntents();
	}
}
