/*
 * Checks ColumnGridLayoutManager's span count on a phone and on a tablet configuration, using a
 * grid 1600 px wide that is given 4 columns. On the phone the given count still holds once the
 * grid is laid out. On the tablet the count stays 4 until the grid has a width, becomes 5 after
 * layout, and stays 5 after the grid is detached and attached again.
 */
package com.melnolia.sirensound.loudsiren.ringtone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
  /**
   * Shows a 1600 px wide grid given 4 columns; returns the span count when it is attached, with
   * no width yet, after it is laid out, and after it is detached and attached again.
   */
  private static int[] spanCounts() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    RecyclerView grid = new RecyclerView(activity);
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 4);
    grid.setLayoutManager(manager);
    ViewGroup.LayoutParams params =
        new ViewGroup.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT);
    activity.setContentView(grid, params);
    int attached = manager.getSpanCount();
    // Running the main looper performs the layout pass that gives the grid its width.
    shadowOf(Looper.getMainLooper()).idle();
    int laidOut = manager.getSpanCount();
    ((ViewGroup) grid.getParent()).removeView(grid);
    activity.setContentView(grid, params);
    shadowOf(Looper.getMainLooper()).idle();
    return new int[] {attached, laidOut, manager.getSpanCount()};
  }

  @Test
  @Config(qualifiers = "sw360dp-w360dp-h640dp-mdpi")
  public void aPhoneKeepsTheGivenSpanCount() {
    // The phone test checks only the laid-out count.
    assertEquals(4, spanCounts()[1]);
  }

  @Test
  @Config(qualifiers = "sw800dp-w1200dp-h800dp-mdpi")
  public void aTabletPicksTheCountClosestToTheScreensColumnWidthOnceLaidOut() {
    int[] counts = spanCounts();
    // Before layout the grid has no width, so the given count applies.
    assertEquals(4, counts[0]);
    assertEquals(5, counts[1]);
    assertEquals(5, counts[2]);
  }
}
