package com.lanvivik.remainTime;

import android.app.WallpaperManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The system's wallpaper, for Robolectric: its own shadow of WallpaperManager names a class of a
 * later Android than SDK 35 and can't be loaded. The wallpaper is a plain dark blue.
 */
@Implements(WallpaperManager.class)
public class WallpaperShadow {

	@Implementation
	protected Drawable getDrawable() {
		return new ColorDrawable(Color.rgb(0x20, 0x30, 0x50));
	}
}
