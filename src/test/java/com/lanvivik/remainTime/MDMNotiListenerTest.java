/*
 * Exercises MDMNotiListener only from outside, in three ways. Notifications are posted or removed
 * by hand, request broadcasts are answered by response broadcasts, and its preferences are read
 * directly. Each test gets a freshly created service. idle() delivers queued broadcasts, so each
 * send is followed by idle() before a response is read.
 */
package com.lanvivik.remainTime;

import static com.lanvivik.remainTime.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.Charset;

@RunWith(RobolectricTestRunner.class)
public class MDMNotiListenerTest {

	/**
	 * Notifications under this package name move the day; any other package is ignored.
	 */
	private static final String OWN = "com.lanvivik.remainTime";
	private ServiceController<MDMNotiListener> mController;

	@Before
	public void startListener() {
		mController = Robolectric.buildService(MDMNotiListener.class).create();
		idle();
	}

	@After
	public void stopListener() {
		mController.destroy();
	}

	private MDMNotiListener listener() {
		return mController.get();
	}

	/**
	 * Posts a notification at postTime and returns the start the listener then reports, or -1 if
	 * it broadcast none.
	 */
	private long startAfterPost(long postTime) {
		listener().onNotificationPosted(notification(OWN, postTime));
		idle();
		return lastBroadcast(MDMNotiListener.IntentStartTimeRes).getLongExtra("timeValueMills", -1);
	}

	/**
	 * Clearing first ensures the response returned is the one this request caused, not an older
	 * one.
	 */
	private Intent ask(String request, String response) {
		clearBroadcasts();
		app().sendBroadcast(new Intent(request));
		idle();
		return lastBroadcast(response);
	}

	/**
	 * Slots start with Monday at index 0, so a Wednesday is slot 2. ConvFromString gives null for
	 * a slot it cannot parse.
	 */
	private TimeData weekSlot(int index) {
		String[] week = ask(MDMNotiListener.IntentWeekTimeReq, MDMNotiListener.IntentWeekTimeRes).getStringArrayExtra("weekTimes");
		return TimeData.ConvFromString(week[index]);
	}

	@Test
	public void mdmNotificationStartsAndEndsTheDay() {
		// The service broadcasts IntentInitialized once it is created.
		assertNotNull(lastBroadcast(MDMNotiListener.IntentInitialized));
		long post = at(2026, 12, 14, 9, 0);

		assertEquals(post, startAfterPost(post));
		// A post alone leaves the end at 0.
		assertEquals(0, lastBroadcast(MDMNotiListener.IntentEndTimeRes).getLongExtra("timeValueMills", -1));

		// The end is the time of removal, not of the notification, so it must fall between these
		// two clock readings.
		long before = System.currentTimeMillis();
		listener().onNotificationRemoved(notification(OWN, post));
		idle();
		long end = lastBroadcast(MDMNotiListener.IntentEndTimeRes).getLongExtra("timeValueMills", -1);
		assertTrue(end >= before && end <= System.currentTimeMillis());
		assertEquals(end, app().getSharedPreferences(MDMNotiListener.mPrefTimeTitle, 0).getLong(MDMNotiListener.mPrefTimeEnd, 0));

		clearBroadcasts();
		// Another package's notification neither starts nor ends the day.
		listener().onNotificationPosted(notification("com.example.other", at(2026, 12, 15, 9, 0)));
		listener().onNotificationRemoved(notification("com.example.other", at(2026, 12, 15, 9, 0)));
		idle();
		assertNull(lastBroadcast(MDMNotiListener.IntentStartTimeRes));
		assertNull(lastBroadcast(MDMNotiListener.IntentEndTimeRes));
	}

	@Test
	public void dayRulesDecideWhenAPostStartsANewDay() {
		// Traces the 06:00 day boundary. On Monday, 09:00 sets the start, a later 12:00 keeps it,
		// and an earlier 08:00 replaces it. Tuesday 02:00 is still before 06:00, so Monday's 08:00
		// stays. Tuesday 07:00 begins the next day.
		long first = at(2026, 12, 14, 9, 0);
		assertEquals("first post", first, startAfterPost(first));
		assertEquals("later post, same day", first, startAfterPost(at(2026, 12, 14, 12, 0)));
		long earlier = at(2026, 12, 14, 8, 0);
		assertEquals("earlier post", earlier, startAfterPost(earlier));
		assertEquals("later day before 06:00", earlier, startAfterPost(at(2026, 12, 15, 2, 0)));
		long nextDay = at(2026, 12, 15, 7, 0);
		assertEquals("later day at 07:00", nextDay, startAfterPost(nextDay));
		// Tuesday 05:00 is earlier than the 07:00 start, so it replaces it. Then 06:30 replaces
		// 05:00, since it crosses 06:00 on the same day.
		long early = at(2026, 12, 15, 5, 0);
		assertEquals("earlier post before 06:00", early, startAfterPost(early));
		long crossing = at(2026, 12, 15, 6, 30);
		assertEquals("same day crossing 06:00", crossing, startAfterPost(crossing));
	}

	@Test
	public void valuesSurviveARestart() {
		long post = at(2026, 12, 16, 8, 45);
		// A 30-minute extra break is set by broadcast. The service is then destroyed, so the new
		// instance must bring back both the start and the break.
		startAfterPost(post);
		app().sendBroadcast(new Intent(MDMNotiListener.IntentSetExpTimeReq).putExtra("timeValueMills", 1800000L));
		idle();
		mController.destroy();

		mController = Robolectric.buildService(MDMNotiListener.class).create();
		idle();
		assertEquals(post, ask(MDMNotiListener.IntentStartTimeReq, MDMNotiListener.IntentStartTimeRes).getLongExtra("timeValueMills", -1));
		assertEquals(1800000L, ask(MDMNotiListener.IntentExpTimeReq, MDMNotiListener.IntentExpTimeRes).getLongExtra("timeValueMills", -1));
		// The Wednesday start also comes back in slot 2 of the week.
		assertEquals(post, weekSlot(2).mStartTimeMills);
	}

	@Test
	public void everySetIsSavedAndEveryRequestAnswered() {
		long start = at(2026, 12, 17, 9, 0);
		long end = at(2026, 12, 17, 18, 0);
		// These set requests are sent without waiting; the single idle() below delivers them in
		// order.
		app().sendBroadcast(new Intent(MDMNotiListener.IntentSetStartTimeReq).putExtra("timeValueMills", start));
		app().sendBroadcast(new Intent(MDMNotiListener.IntentSetEndTimeReq).putExtra("timeValueMills", end));
		app().sendBroadcast(new Intent(MDMNotiListener.IntentSetExpTimeReq).putExtra("timeValueMills", 600000L));
		app().sendBroadcast(new Intent(MDMNotiListener.IntentSetIsDinnerReq).putExtra("isDinner", true));
		app().sendBroadcast(new Intent(MDMNotiListener.IntentSetIsForceHoliReq).putExtra("isForce", true));
		app().sendBroadcast(new Intent(MDMNotiListener.IntentSetColorBackReq).putExtra("color", "#111111"));
		app().sendBroadcast(new Intent(MDMNotiListener.IntentSetColorLetterReq).putExtra("color", "#222222"));
		app().sendBroadcast(new Intent(MDMNotiListener.IntentSetColorNeedleReq).putExtra("color", "#333333"));
		app().sendBroadcast(new Intent(MDMNotiListener.IntentSetColorEnableReq).putExtra("color", "#444444"));
		app().sendBroadcast(new Intent(MDMNotiListener.IntentSetColorDisableReq).putExtra("color", "#555555"));
		idle();
		// After the sets, the listener has broadcast the current week number, 51 for this
		// Thursday.
		assertEquals("a set is answered with the week", 51, lastBroadcast(MDMNotiListener.IntentWeekNumRes).getIntExtra("weekNum", -1));

		TimeData wednesday = new TimeData();
		// Only the manual time is set, so slot 2 must report exactly seven hours through
		// getRealWorkedTime.
		wednesday.setManualWorkTime(7 * 3600000L);
		// Empty strings fill the other slots.
		String[] week = { "", "", TimeData.ConvToString(wednesday), "", "", "", "" };
		app().sendBroadcast(new Intent(MDMNotiListener.IntentSetWeekNumReq).putExtra("weekNum", 51));
		app().sendBroadcast(new Intent(MDMNotiListener.IntentSetWeekTimeReq).putExtra("weekTimes", week));
		idle();

		assertEquals(start, ask(MDMNotiListener.IntentStartTimeReq, MDMNotiListener.IntentStartTimeRes).getLongExtra("timeValueMills", -1));
		assertEquals(end, ask(MDMNotiListener.IntentEndTimeReq, MDMNotiListener.IntentEndTimeRes).getLongExtra("timeValueMills", -1));
		assertEquals(600000L, ask(MDMNotiListener.IntentExpTimeReq, MDMNotiListener.IntentExpTimeRes).getLongExtra("timeValueMills", -1));
		assertTrue(ask(MDMNotiListener.IntentIsDinnerReq, MDMNotiListener.IntentIsDinnerRes).getBooleanExtra("isDinner", false));
		assertTrue(ask(MDMNotiListener.IntentIsForceHoliReq, MDMNotiListener.IntentIsForceHoliRes).getBooleanExtra("isForce", false));
		assertEquals(51, ask(MDMNotiListener.IntentWeekNumReq, MDMNotiListener.IntentWeekNumRes).getIntExtra("weekNum", -1));
		assertEquals(7 * 3600000L, weekSlot(2).getRealWorkedTime());
		// Slot 3, this Thursday, is rebuilt from the stored day. From 09:00 to 18:00 is 32400000
		// ms, and the forced holiday removes the default break. Dinner 1800000 plus extra 600000
		// gives 2400000, and 32400000 - 2400000 = 30000000.
		assertEquals("today's slot", 30000000L, weekSlot(3).getRealWorkedTime());
		assertEquals("#111111", ask(MDMNotiListener.IntentColorBackReq, MDMNotiListener.IntentColorBackRes).getStringExtra("color"));
		assertEquals("#222222", ask(MDMNotiListener.IntentColorLetterReq, MDMNotiListener.IntentColorLetterRes).getStringExtra("color"));
		assertEquals("#333333", ask(MDMNotiListener.IntentColorNeedleReq, MDMNotiListener.IntentColorNeedleRes).getStringExtra("color"));
		assertEquals("#444444", ask(MDMNotiListener.IntentColorEnableReq, MDMNotiListener.IntentColorEnableRes).getStringExtra("color"));
		assertEquals("#555555", ask(MDMNotiListener.IntentColorDisableReq, MDMNotiListener.IntentColorDisableRes).getStringExtra("color"));

		// The sets also reach the preferences, read straight from storage here.
		SharedPreferences times = app().getSharedPreferences(MDMNotiListener.mPrefTimeTitle, 0);
		assertEquals(start, times.getLong(MDMNotiListener.mPrefTimeStart, 0));
		assertTrue(times.getBoolean(MDMNotiListener.mPrefIsForceHoli, false));
		assertEquals("#555555", app().getSharedPreferences(MDMNotiListener.mPrefColorTitle, 0).getString(MDMNotiListener.mPrefColorDisable, ""));
	}

	@Test
	public void todaysSlotHoldsTheDayAndANewWeekStartsEmpty() {
		// A Monday and a Tuesday of one week fill slots 0 and 1.
		long monday = at(2026, 12, 14, 9, 0);
		long tuesday = at(2026, 12, 15, 9, 0);
		startAfterPost(monday);
		startAfterPost(tuesday);
		assertEquals(monday, weekSlot(0).mStartTimeMills);
		assertEquals(tuesday, weekSlot(1).mStartTimeMills);

		// The following Monday moves to week 52 and starts an empty week. Slot 0 takes the new
		// start, and Tuesday's slot comes back with a zero start.
		long nextMonday = at(2026, 12, 21, 9, 0);
		startAfterPost(nextMonday);
		assertEquals(52, ask(MDMNotiListener.IntentWeekNumReq, MDMNotiListener.IntentWeekNumRes).getIntExtra("weekNum", -1));
		assertEquals(nextMonday, weekSlot(0).mStartTimeMills);
		assertEquals(0, weekSlot(1).mStartTimeMills);
	}

	@Test
	public void sendToWatchCarriesTimesAndColours() throws Exception {
		// Only the needle colour is set, so the back colour keeps its default "#000000".
		app().sendBroadcast(new Intent(MDMNotiListener.IntentSetColorNeedleReq).putExtra("color", "#00FF00"));
		long post = at(2026, 12, 14, 9, 0);
		startAfterPost(post);
		clearBroadcasts();
		// Clearing comes before the wait, so the send request read below comes from this post.
		waitForWatchSend();

		// The JSON travels as UTF-8 bytes under MDMNotiListener.MSG_RECV_PATH, the same key
		// GearHandlerService reads.
		byte[] payload = lastBroadcast(GearHandlerService.IntentReqSendTimeInfo).getByteArrayExtra(MDMNotiListener.MSG_RECV_PATH);
		JSONObject json = new JSONObject(new String(payload, Charset.forName("UTF-8")));
		assertEquals(post, json.getLong("startTime"));
		assertEquals(0, json.getLong("endTime"));
		assertEquals(0, json.getLong("expTime"));
		assertFalse(json.getBoolean("isDinner"));
		assertFalse(json.getBoolean("isForceHoli"));
		assertEquals("#00FF00", json.getJSONObject("colorData").getString("colorNeedle"));
		assertEquals("#000000", json.getJSONObject("colorData").getString("colorBack"));
	}
}
