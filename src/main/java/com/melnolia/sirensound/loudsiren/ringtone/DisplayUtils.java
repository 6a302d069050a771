package com.melnolia.sirensound.loudsiren.ringtone;

import android.content.Context;

public final class DisplayUtils {
  /**
   * A tablet is a screen whose smallest width is 600dp or more.
   */
  public static boolean isTablet(Context context) {
    return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
  }

  /**
   * The width of the display in pixels, in its current orientation.
   */
  public static int getScreenWidth(Context context) {
    return context.getResources().getDisplayMetrics().widthPixels;
  }
}
