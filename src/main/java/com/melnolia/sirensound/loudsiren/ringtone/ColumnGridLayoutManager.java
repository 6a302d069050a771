package com.melnolia.sirensound.loudsiren.ringtone;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
  /**
   * Weak so the layout manager does not keep a detached view alive. A null referent means the
   * manager is not attached.
   */
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
  /**
   * Leave this field without an initializer. The GridLayoutManager constructor calls the
   * overridden setSpanCount before subclass field initializers run, so an initializer would
   * overwrite the span count stored there.
   */
  protected int spanCount;

  public ColumnGridLayoutManager(Context context, int columnSpanCount) {
    super(context, columnSpanCount);
  }

  protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView rv;

    public GlobalLayoutListener(RecyclerView rv) {
      this.rv = rv;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onGlobalLayout() {
      // The listener removes itself first so it fires only once. If the width is still zero,
      // computeSpanCount registers a new one. The removal method was renamed in API 16.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      // super's setSpanCount keeps spanCount the given count, the base of each computation.
      ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
    }
  }

  protected final int computeSpanCount(int initialSpanCount) {
    RecyclerView rv = recyclerViewRef.get();
    if (rv == null) {
      // Layout manager is not attached to a recycler view, return the column span count that was given.
      return initialSpanCount;
    } else {
      if (rv.getWidth() == 0) {
        // When the recycler view's width is zero, we cannot tell which span count is best, so we register a global
        // layout listener in order to be notified when the views have been laid out. This way, we know that computing
        // the best fitting span count won't be based on a zero width value.
        GlobalLayoutListener globalLayoutListener = new GlobalLayoutListener(rv);
        rv.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        return initialSpanCount;
      } else {
        Context context = rv.getContext();
        boolean tablet = DisplayUtils.isTablet(context);
        if (tablet) {
          // On tablets, pick the span count whose column width is closest to the target width derived from
          // the screen width and the given span count.
          int availableWidth = rv.getWidth();
          // Needs a positive span count; 0 here would divide by zero.
          int targetColumnWidth = DisplayUtils.getScreenWidth(context) / initialSpanCount;

          int bestColumnCount = initialSpanCount;
          int bestColumnWidthDiff = Integer.MAX_VALUE;
          int previousColumnWidthDiff = Integer.MAX_VALUE;
          // Tries the given count plus 0 to 8 extra columns and keeps the one whose width is
          // closest to the target. The loop stops once the difference starts growing. With a
          // screen width of 1200 and a given count of 4, the target is 300. A view width of 1600
          // gives 400 (diff 100), then 320 (diff 20), then 266 (diff 34, stop), so the result is
          // 5.
          for (int extraColumns = 0; extraColumns < 9; extraColumns++) {
            int adjustedColumnCount = initialSpanCount + extraColumns;
            int columnWidth = availableWidth / adjustedColumnCount;
            int widthDiff = Math.abs(columnWidth - targetColumnWidth);
            if (widthDiff < bestColumnWidthDiff) {
              bestColumnWidthDiff = widthDiff;
              bestColumnCount = adjustedColumnCount;
            } else if (widthDiff > previousColumnWidthDiff) {
              break;
            }
            previousColumnWidthDiff = widthDiff;
          }
          return bestColumnCount;
        } else {
          // Phones keep the given span count regardless of width.
          return initialSpanCount;
        }
      }
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * android.support.v7.widget.GridLayoutManager#onAttachedToWindow(android
   * .support.v7.widget.RecyclerView)
   */
  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    recyclerViewRef = new WeakReference<RecyclerView>(view);
    super.setSpanCount(computeSpanCount(spanCount));
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * android.support.v7.widget.GridLayoutManager#onDetachedFromWindow(android
   * .support.v7.widget.RecyclerView,
   * android.support.v7.widget.RecyclerView.Recycler)
   */
  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    // After detaching, computeSpanCount returns the given count unchanged.
    recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }
}
