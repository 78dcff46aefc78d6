/*
 * Drives a colour button end to end. A click opens ColorPickerDialog seeded with the button's
 * colour. OK repaints the button, sends the listener a set request and leaves the value in its
 * preferences. A fresh MainActivity then reads the colour back from the MDMNotiListener that is
 * still running. The listener is created before the activity so that the screen's requests get
 * answered.
 */
package com.lanvivik.remainTime;

import static com.lanvivik.remainTime.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

	/**
	 * Assumes the button background is a ColorDrawable; any other drawable makes the cast throw.
	 */
	private static int colorOf(ActivityController<MainActivity> screen, int id) {
		return ((ColorDrawable) screen.get().findViewById(id).getBackground()).getColor();
	}

	@Test
	public void chosenColourPaintsTheButtonAndReturnsFromTheListener() {
		grantListenerAccess();
		ServiceController<MDMNotiListener> listener = Robolectric.buildService(MDMNotiListener.class).create();
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		// The letter colour starts white while nothing is stored.
		assertEquals(0xFFFFFFFF, colorOf(screen, R.id.btnGearCol2));

		screen.get().findViewById(R.id.btnGearCol2).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof ColorPickerDialog);
		assertEquals(screen.get().getString(R.string.color_letter), shadowOf(picker).getTitle().toString());
		// White seeds each bar at 255.
		assertEquals(255, ((SeekBar) picker.findViewById(R.id.sbColorGreen)).getProgress());
		((SeekBar) picker.findViewById(R.id.sbColorRed)).setProgress(0x12);
		((SeekBar) picker.findViewById(R.id.sbColorGreen)).setProgress(0x34);
		((SeekBar) picker.findViewById(R.id.sbColorBlue)).setProgress(0x56);
		picker.findViewById(R.id.btnColorOK).performClick();
		idle();

		assertFalse(picker.isShowing());
		// Bars 0x12, 0x34 and 0x56 come back as the opaque 0xFF123456 and as the string "#123456".
		assertEquals(0xFF123456, colorOf(screen, R.id.btnGearCol2));
		assertEquals("#123456", lastBroadcast(MDMNotiListener.IntentSetColorLetterReq).getStringExtra("color"));
		assertEquals("#123456", app().getSharedPreferences(MDMNotiListener.mPrefColorTitle, 0)
				.getString(MDMNotiListener.mPrefColorLetter, null));
		screen.destroy();

		screen = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		assertEquals("painted again from the listener", 0xFF123456, colorOf(screen, R.id.btnGearCol2));
		// The untouched first colour button still shows opaque black.
		assertEquals(0xFF000000, colorOf(screen, R.id.btnGearCol1));
		screen.destroy();
		listener.destroy();
	}
}
