package com.lanvivik.remainTime;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.List;

/** Robolectric's canvas, also keeping every text drawn on any canvas, for bitmaps drawn out of reach. */
@Implements(Canvas.class)
public class TextRecordingCanvas extends ShadowLegacyCanvas {

	static final List<String> sDrawnTexts = new ArrayList<>();

	@Implementation
	@Override
	protected void drawText(String text, float x, float y, Paint paint) {
		sDrawnTexts.add(text);
		super.drawText(text, x, y, paint);
	}
}
