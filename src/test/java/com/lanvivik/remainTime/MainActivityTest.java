/*
 * Runs MainActivity against a live MDMNotiListener. State is changed through the listener's set
 * broadcasts or the screen's own controls, and the result is read back as text. figures() joins
 * total stay, break and work time, so each expected string is one traced case of the break rules.
 * launch() grants listener access and clears the started-service record before setup, so the
 * services the screen starts can be checked in order.
 */
package com.lanvivik.remainTime;

import static com.lanvivik.remainTime.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ServiceController<MDMNotiListener> mListener;
	private ActivityController<MainActivity> mScreen;

	@Before
	public void startListener() {
		// Created before any screen so that its receivers answer the screen's requests.
		mListener = Robolectric.buildService(MDMNotiListener.class).create();
	}

	@After
	public void stopAll() {
		if (mScreen != null)
			mScreen.destroy();
		mListener.destroy();
	}

	private MainActivity launch() {
		grantListenerAccess();
		shadowOf(app()).clearStartedServices();
		mScreen = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return mScreen.get();
	}

	/** Stores a day in the listener, then refreshes the screen. */
	private void showDay(long start, long end, long exp, boolean forceHoli) {
		app().sendBroadcast(new Intent(MDMNotiListener.IntentSetStartTimeReq).putExtra("timeValueMills", start));
		app().sendBroadcast(new Intent(MDMNotiListener.IntentSetEndTimeReq).putExtra("timeValueMills", end));
		app().sendBroadcast(new Intent(MDMNotiListener.IntentSetExpTimeReq).putExtra("timeValueMills", exp));
		app().sendBroadcast(new Intent(MDMNotiListener.IntentSetIsForceHoliReq).putExtra("isForce", forceHoli));
		idle();
		// The refresh button makes the screen ask the listener for every value, so the new day
		// shows only after this click.
		mScreen.get().findViewById(R.id.btnRequest).performClick();
		idle();
	}

	private String text(int id) {
		return ((TextView) mScreen.get().findViewById(id)).getText().toString();
	}

	/**
	 * Reads the cell at index in a row of marks.
	 */
	private String mark(int rowId, int index) {
		return ((TextView) ((TableRow) mScreen.get().findViewById(rowId)).getChildAt(index)).getText().toString();
	}

	private String figures() {
		return text(R.id.txvDispTotal) + " " + text(R.id.txvDispExp) + " " + text(R.id.txvDispWork);
	}

	@Test
	public void withoutAccessItOpensTheListenerSettingsThenStartsOnReturn() {
		// Without grantListenerAccess, the screen opens the notification listener settings and
		// shows a toast.
		shadowOf(app()).clearStartedServices();
		mScreen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity screen = mScreen.get();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.getAction());
		assertEquals(screen.getString(R.string.msg_enable_service), ShadowToast.getTextOfLatestToast());

		// Coming back from settings starts MDMNotiListener, then GearHandlerService. Until values
		// arrive, the figures show state_notchecked.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		idle();
		assertEquals(MDMNotiListener.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertEquals(GearHandlerService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertEquals(screen.getString(R.string.state_notchecked), text(R.id.txvDispTotal));
	}

	@Test
	public void withAccessItStartsTheServicesAndShowsTheDay() {
		MainActivity screen = launch();
		assertEquals(MDMNotiListener.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertEquals(GearHandlerService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		// The root background is painted with a plain colour.
		assertTrue(screen.findViewById(R.id.layoutRoot).getBackground() instanceof ColorDrawable);

		String notChecked = screen.getString(R.string.state_notchecked);
		assertEquals(notChecked + " " + notChecked + " " + notChecked, figures());
		assertEquals("N/A", mark(R.id.trNormalValue, 0));
		assertEquals("N/A", text(R.id.txvCurrentBar));

		// Monday 09:00 to 14:30 is 5:30, which is at least 4:30, so the default break is 0:30 and
		// work is 5:00. The first mark reads OK, and both bar texts count 18:00 - 14:30 = 03:30.
		showDay(at(2026, 12, 14, 9, 0), at(2026, 12, 14, 14, 30), 0, false);
		assertEquals("12/14 09:00", text(R.id.txvStartTime));
		assertEquals("12/14 14:30", text(R.id.txvEndTime));
		assertEquals("05:30 00:30 05:00", figures());
		assertEquals("OK", mark(R.id.trNormalValue, 0));
		assertEquals("18:00", mark(R.id.trNormalValue, 1));
		assertEquals("칼퇴까지 03:30", text(R.id.txvCurrentBar));
		assertEquals("칼퇴까지 03:30", text(R.id.txvCurrentBarBack));
	}

	@Test
	public void refreshAsksForEveryValueAgain() {
		MainActivity screen = launch();
		clearBroadcasts();
		screen.findViewById(R.id.btnRequest).performClick();
		// A single refresh must send all twelve request kinds.
		for (String request : new String[] { MDMNotiListener.IntentStartTimeReq, MDMNotiListener.IntentEndTimeReq,
				MDMNotiListener.IntentExpTimeReq, MDMNotiListener.IntentIsDinnerReq, MDMNotiListener.IntentIsForceHoliReq,
				MDMNotiListener.IntentWeekNumReq, MDMNotiListener.IntentWeekTimeReq, MDMNotiListener.IntentColorBackReq,
				MDMNotiListener.IntentColorLetterReq, MDMNotiListener.IntentColorNeedleReq,
				MDMNotiListener.IntentColorEnableReq, MDMNotiListener.IntentColorDisableReq })
			assertNotNull(request, lastBroadcast(request));
	}

	@Test
	public void manualEditsUpdateTheScreenAndTheListener() {
		MainActivity screen = launch();

		screen.findViewById(R.id.btnManualStart).performClick();
		// pickDate and pickTime answer the date and time dialogs that the button opens.
		pickDate(2026, 12, 14);
		pickTime(9, 0);
		assertEquals("12/14 09:00", text(R.id.txvStartTime));
		long start = lastBroadcast(MDMNotiListener.IntentSetStartTimeReq).getLongExtra("timeValueMills", 0);
		// The stored start only has to fall within the picked minute.
		assertTrue(start >= at(2026, 12, 14, 9, 0) && start < at(2026, 12, 14, 9, 1));

		screen.findViewById(R.id.btnManualEnd).performClick();
		pickDate(2026, 12, 14);
		pickTime(18, 0);
		assertEquals("12/14 18:00", text(R.id.txvEndTime));
		// From 09:00 to 18:00 is 9:00, which is at least 8:00, so the default break is 1:00 and
		// work is 8:00.
		assertEquals("09:00 01:00 08:00", figures());
		assertNotNull(lastBroadcast(MDMNotiListener.IntentSetEndTimeReq));

		screen.findViewById(R.id.btnManualExp).performClick();
		// The extra break is picked as a time of day, so 00:20 means 20 minutes, added to the 1:00
		// default.
		pickTime(0, 20);
		assertEquals("00:20", text(R.id.txvExpTime));
		assertEquals("09:00 01:20 07:40", figures());
		assertEquals(20 * 60000L, lastBroadcast(MDMNotiListener.IntentSetExpTimeReq).getLongExtra("timeValueMills", 0));

		screen.findViewById(R.id.btnToggleIsDinner).performClick();
		// Dinner adds 0:30, so 1:20 + 0:30 = 1:50 and 7:10 is left.
		assertEquals("dinner adds 30 min", "09:00 01:50 07:10", figures());
		assertTrue(lastBroadcast(MDMNotiListener.IntentSetIsDinnerReq).getBooleanExtra("isDinner", false));

		screen.findViewById(R.id.chbFoceHoli).performClick();
		// A forced holiday removes the 1:00 default, so 0:20 + 0:30 = 0:50 and work is 8:10.
		assertEquals("no default break on a holiday", "09:00 00:50 08:10", figures());
		assertTrue(lastBroadcast(MDMNotiListener.IntentSetIsForceHoliReq).getBooleanExtra("isForce", false));
		idle();

		clearBroadcasts();
		// A refresh checks that the edits reached the listener and not just the screen.
		screen.findViewById(R.id.btnRequest).performClick();
		idle();
		assertEquals("the listener has the edits", start, lastBroadcast(MDMNotiListener.IntentStartTimeRes).getLongExtra("timeValueMills", 0));
		assertTrue(lastBroadcast(MDMNotiListener.IntentIsDinnerRes).getBooleanExtra("isDinner", false));
	}

	@Test
	public void testNotificationStartsTheDay() {
		MainActivity screen = launch();
		long before = System.currentTimeMillis();
		screen.findViewById(R.id.btnDummy).performClick();

		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertEquals(1, posted.size());
		// The notification is handed over under this app's package name, so it counts as the day's
		// start.
		mListener.get().onNotificationPosted(notification(app().getPackageName(), System.currentTimeMillis(), posted.get(0)));
		idle();

		assertNotEquals(screen.getString(R.string.state_notchecked), text(R.id.txvDispTotal));
		// With no end yet, the end field shows state_inner.
		assertEquals(screen.getString(R.string.state_inner), text(R.id.txvEndTime));
		long start = listenerStart();
		assertTrue(start >= before);
	}

	private long listenerStart() {
		app().sendBroadcast(new Intent(MDMNotiListener.IntentStartTimeReq));
		idle();
		return lastBroadcast(MDMNotiListener.IntentStartTimeRes).getLongExtra("timeValueMills", 0);
	}

	@Test
	public void defaultBreakFollowsTheStayThresholds() {
		launch();
		// Each threshold includes its own value. 4:29 gets no break, 4:30 gets 0:30, 7:59 still
		// gets 0:30, and 8:00 gets 1:00.
		showDay(at(2026, 12, 14, 9, 0), at(2026, 12, 14, 13, 29), 0, false);
		assertEquals("04:29 00:00 04:29", figures());
		showDay(at(2026, 12, 14, 9, 0), at(2026, 12, 14, 13, 30), 0, false);
		assertEquals("04:30 00:30 04:00", figures());
		showDay(at(2026, 12, 14, 9, 0), at(2026, 12, 14, 16, 59), 0, false);
		assertEquals("07:59 00:30 07:29", figures());
		showDay(at(2026, 12, 14, 9, 0), at(2026, 12, 14, 17, 0), 0, false);
		assertEquals("08:00 01:00 07:00", figures());
	}

	@Test
	public void extraBreakIsCappedAtTheTotal() {
		launch();
		// Monday 5:00 with a 5:00 extra break: the 0:30 default plus extra capped at 5:00 - 0:30 =
		// 4:30 shows as a 5:00 break and 0:00 work.
		showDay(at(2026, 12, 14, 9, 0), at(2026, 12, 14, 14, 0), 5 * 3600000L, false);
		assertEquals("05:00 05:00 00:00", figures());
		// A Saturday has no default break, so the 3:00 extra is capped at the 2:00 total.
		showDay(at(2026, 12, 19, 9, 0), at(2026, 12, 19, 11, 0), 3 * 3600000L, false);
		assertEquals("02:00 02:00 00:00", figures());
	}

	@Test
	public void checkTimeBeforeTheStartShowsZeroAndKeepsTheMarks() {
		launch();
		showDay(at(2026, 12, 14, 9, 0), at(2026, 12, 14, 14, 30), 0, false);
		// An end before the start clamps the total to zero. The marks and the countdown stay as
		// the earlier day left them.
		showDay(at(2026, 12, 14, 9, 0), at(2026, 12, 14, 8, 0), 0, false);
		assertEquals("00:00 00:00 00:00", figures());
		assertEquals("OK", mark(R.id.trNormalValue, 0));
		assertEquals("칼퇴까지 03:30", text(R.id.txvCurrentBar));
	}

	@Test
	public void holidayShowsThreeMarks() {
		MainActivity screen = launch();
		// A Saturday hides the weekday row and shows the weekend row with three marks. From 9:00
		// to 14:30 is 5:30 with no default break.
		showDay(at(2026, 12, 19, 9, 0), at(2026, 12, 19, 14, 30), 0, false);
		assertEquals(View.GONE, screen.findViewById(R.id.trNormalValue).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.trWeekendValue).getVisibility());
		assertEquals("05:30 00:00 05:30", figures());
		assertEquals("OK", mark(R.id.trWeekendValue, 0));
		assertEquals("15:00", mark(R.id.trWeekendValue, 1));
		assertEquals("17:00", mark(R.id.trWeekendValue, 2));
		// The countdown names the next mark: 15:00 - 14:30 = 00:30.
		assertEquals("S까지 00:30", text(R.id.txvCurrentBar));

		showDay(at(2026, 12, 19, 9, 0), at(2026, 12, 19, 18, 0), 0, false);
		// By 18:00 every mark has passed, so the bar shows state_freework.
		assertEquals("past the last mark", screen.getString(R.string.state_freework), text(R.id.txvCurrentBar));
	}
}
