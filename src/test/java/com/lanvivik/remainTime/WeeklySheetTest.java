/*
 * Tests the weekly sheet, WeelkyTimeDialog, both through MainActivity and on its own. The first
 * test records a Wednesday with the listener, opens the sheet from the main screen and edits
 * Monday with the time picker. It saves, then reads the stored week back through the listener's
 * week broadcasts. The second test gives the dialog a one-day week and checks that picking a time
 * for a day with no slot changes nothing saved.
 */
package com.lanvivik.remainTime;

import static com.lanvivik.remainTime.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class WeeklySheetTest {

	/**
	 * The dialog's content view must hold a TextView with this id.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void weeklySheetShowsTheWeekAndSavesAPastDay() {
		grantListenerAccess();
		ServiceController<MDMNotiListener> listener = Robolectric.buildService(MDMNotiListener.class).create();
		// A Wednesday 9:00 start, with the end broadcast making it an 8 h weekday.
		listener.get().onNotificationPosted(notification("com.lanvivik.remainTime", at(2026, 12, 16, 9, 0)));
		app().sendBroadcast(new Intent(MDMNotiListener.IntentSetEndTimeReq).putExtra("timeValueMills", at(2026, 12, 16, 18, 0)));
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		idle();

		screen.get().findViewById(R.id.btnWeekly).performClick();
		idle();
		Dialog sheet = ShadowDialog.getLatestDialog();
		// The week runs Monday 12/14 to Sunday 12/20. Monday starts empty at 00:00, and Wednesday
		// shows its 8 h.
		assertEquals("# 51", text(sheet, R.id.tvWeekNumber));
		assertEquals("12/14", text(sheet, R.id.tvWeeklyDayDate1));
		assertEquals("12/20", text(sheet, R.id.tvWeeklyDayDate7));
		assertEquals("00:00", text(sheet, R.id.tvWeeklyDayTime1));
		assertEquals("08:00", text(sheet, R.id.tvWeeklyDayTime3));
		assertEquals("08:00", text(sheet, R.id.tvWeeklyDayTimeTotal));
		assertTrue(sheet.findViewById(R.id.btnWeeklyChangeDay2).isEnabled());
		// The day holding the recorded start is expected to be locked, while an earlier day stays
		// editable.
		assertFalse("today", sheet.findViewById(R.id.btnWeeklyChangeDay3).isEnabled());

		sheet.findViewById(R.id.btnWeeklyChangeDay1).performClick();
		pickTime(7, 30);
		assertEquals("07:30", text(sheet, R.id.tvWeeklyDayTime1));
		// Monday's picked 07:30 plus Wednesday's 08:00 gives the 15:30 total.
		assertEquals("15:30", text(sheet, R.id.tvWeeklyDayTimeTotal));

		sheet.findViewById(R.id.btnWeeklyChangeOK).performClick();
		idle();
		// Clearing old broadcasts before asking makes lastBroadcast return only the answers to the
		// two requests below.
		clearBroadcasts();
		app().sendBroadcast(new Intent(MDMNotiListener.IntentWeekTimeReq));
		app().sendBroadcast(new Intent(MDMNotiListener.IntentWeekNumReq));
		idle();
		assertEquals(51, lastBroadcast(MDMNotiListener.IntentWeekNumRes).getIntExtra("weekNum", -1));
		String[] week = lastBroadcast(MDMNotiListener.IntentWeekTimeRes).getStringArrayExtra("weekTimes");
		// Index 0 is Monday and index 2 is Wednesday. Both values come from the listener's saved
		// week, not from the sheet.
		assertEquals(7 * 3600000L + 30 * 60000L, TimeData.ConvFromString(week[0]).getRealWorkedTime());
		assertEquals(8 * 3600000L, TimeData.ConvFromString(week[2]).getRealWorkedTime());

		screen.destroy();
		listener.destroy();
	}

	@Test
	public void aDayWithoutASlotTakesNoPickedTime() {
		// A one-element holder, so the anonymous callback can hand the saved array out to the
		// test.
		final TimeData[][] saved = new TimeData[1][];
		// A week of one day, with day 2's button having no matching slot.
		TimeData[] shortWeek = { new TimeData() };
		Calendar sunday = Calendar.getInstance();
		sunday.setTimeInMillis(at(2026, 12, 20, 12, 0));
		WeelkyTimeDialog sheet = new WeelkyTimeDialog(Robolectric.setupActivity(Activity.class), shortWeek, 51, sunday,
				new WeelkyTimeDialog.OnWeekTimeSaved() {
					@Override
					public void onOKClicked(int weekNum, TimeData[] newTimes) {
						saved[0] = newTimes;
					}
				});
		sheet.show();
		sheet.findViewById(R.id.btnWeeklyChangeDay2).performClick();
		pickTime(7, 30);
		sheet.findViewById(R.id.btnWeeklyChangeOK).performClick();
		// The picked time for day 2 is dropped. The array keeps its length of 1, and day 1 stays
		// at 0.
		assertEquals(1, saved[0].length);
		assertEquals(0L, saved[0][0].getRealWorkedTime());
	}
}
