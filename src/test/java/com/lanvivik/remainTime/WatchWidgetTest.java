/*
 * Checks the home-screen widget drawn from the listener's day. Each test creates MDMNotiListener
 * and a WatchWidget instance. startDay posts a notification for the start and broadcasts the end
 * time. The widget then redraws a 250×250 bitmap. TextRecordingCanvas, set as the Canvas shadow,
 * keeps every string drawn, since the widget's bitmap canvas is not reachable from the test.
 */
package com.lanvivik.remainTime;

import static com.lanvivik.remainTime.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The shadow replaces Robolectric's Canvas for this class only, so its static text list fills only
 * here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextRecordingCanvas.class)
public class WatchWidgetTest {

	private ServiceController<MDMNotiListener> mListener;
	private ShadowAppWidgetManager mWidgets;
	private int mWidgetId;

	@Before
	public void addWidget() {
		mListener = Robolectric.buildService(MDMNotiListener.class).create();
		mWidgets = shadowOf(AppWidgetManager.getInstance(app()));
		// createWidget runs the widget provider's update, so the widget holds an image before any
		// test starts.
		mWidgetId = mWidgets.createWidget(WatchWidget.class, R.layout.watch_widget);
		idle();
	}

	@After
	public void stopListener() {
		mListener.destroy();
	}

	private ImageView image() {
		return (ImageView) mWidgets.getViewFor(mWidgetId).findViewById(R.id.imgWidgetMain);
	}

	private String drawn() {
		Bitmap bitmap = ((BitmapDrawable) image().getDrawable()).getBitmap();
		// A bitmap of any other size fails here before any text is checked.
		assertEquals(250, bitmap.getWidth());
		assertEquals(250, bitmap.getHeight());
		// The list is static and never emptied in teardown. It holds whatever was drawn since the
		// last startDay cleared it.
		return String.join("|", TextRecordingCanvas.sDrawnTexts);
	}

	private void startDay(long start, long end) {
		// The notification's post time becomes the day's start. It comes from the app's own
		// package name.
		mListener.get().onNotificationPosted(notification("com.lanvivik.remainTime", start));
		app().sendBroadcast(new Intent(MDMNotiListener.IntentSetEndTimeReq).putExtra("timeValueMills", end));
		// The list is cleared before idle, which delivers the end-time broadcast. Only texts drawn
		// from then on remain, so earlier draws from setup are left out.
		TextRecordingCanvas.sDrawnTexts.clear();
		idle();
	}

	@Test
	public void widgetShowsTheWeekdayMarksAndOpensTheScreen() {
		startDay(at(2026, 12, 14, 9, 0), at(2026, 12, 14, 14, 30));
		String drawn = drawn();
		assertTrue(drawn, drawn.contains("칼퇴까지"));
		assertTrue(drawn, drawn.contains("03:30"));
		assertTrue(drawn, drawn.contains("[출문 상태]"));
		assertTrue(drawn, drawn.contains("가") && drawn.contains("칼"));

		Bitmap before = ((BitmapDrawable) image().getDrawable()).getBitmap();
		// A forced update must build a new Bitmap object rather than redraw the old one.
		app().sendBroadcast(new Intent(WatchWidget.WidgetUpdateReq));
		idle();
		assertNotSame(before, ((BitmapDrawable) image().getDrawable()).getBitmap());

		// Tapping the image starts MainActivity, which Robolectric records as the next started
		// activity.
		image().performClick();
		Intent opened = shadowOf(app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void widgetShowsTheHolidayMarks() {
		// Saturday of the same week with the same hours. The widget must switch to the holiday
		// texts and drop the weekday label.
		startDay(at(2026, 12, 19, 9, 0), at(2026, 12, 19, 14, 30));
		String drawn = drawn();
		assertTrue(drawn, drawn.contains("S까지"));
		assertTrue(drawn, drawn.contains("00:30"));
		assertFalse(drawn, drawn.contains("칼퇴까지"));
	}
}
