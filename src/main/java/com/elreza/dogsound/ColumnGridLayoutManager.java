/*
 * Grid layout manager that, on tablets, widens its span count until each column comes near the
 * width the configured count would give across the full screen; on other devices it keeps the
 * configured count. It recomputes when attached to a window. If the view has no width yet, it
 * defers the work to a one-shot global-layout listener. The view is held through a weak reference
 * that is cleared on detach.
 */
package com.elreza.dogsound;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * The count given to the constructor. The setSpanCount override keeps this first count, so a
     * computed span count never feeds the next computation.
     */
    protected int columnCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);


    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }


    /**
     * Tries spans from columnCount up to columnCount + 8, keeps the one whose column width is
     * closest to the ideal, and stops early once the gap grows. For example, a screen width of
     * 1200 with 3 columns gives an ideal of 400. In a view 1000 wide, 3 spans give 333 (gap 67)
     * and 4 give 250 (gap 150, larger than 67), so 3 is returned.
     */
    protected final int computeSpanCount(int columnCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if(recyclerView == null) {
            return columnCount;
        } else if(recyclerView.getWidth() == 0) {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return columnCount;
        }

        Context context = recyclerView.getContext();

        int newColumnCount = columnCount;
        int recyclerViewWidth = recyclerView.getWidth();

        if(ScreenUtils.isTablet(context)) {
            int idealColumnWidth = ScreenUtils.getScreenWidth(context) / columnCount;
            int minSpanDiff = Integer.MAX_VALUE;
            int lastSpanDiff = Integer.MAX_VALUE;

            // try an ascending range of span counts, starting with the configured count
            for (int i = 0; i < 9; i++) {
                int spanCount = columnCount + i;
                int columnWidth = recyclerViewWidth / spanCount;
                int currentSpanDiff = Math.abs(columnWidth - idealColumnWidth);

                if (currentSpanDiff < minSpanDiff) {
                    newColumnCount = spanCount;
                    minSpanDiff = currentSpanDiff;
                } else if (currentSpanDiff > lastSpanDiff) {
                    return newColumnCount;
                }
                lastSpanDiff = currentSpanDiff;
            }
        }

        return newColumnCount;
    }


    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        if(columnCount == 0) {
            columnCount = spanCount;
        }
    }


    /**
     * Removes itself first, so it runs only once, and then applies the recomputed span count to
     * the view's layout manager.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Below API level 16, removeOnGlobalLayoutListener does not exist, so the older
            // removeGlobalOnLayoutListener is used there.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Recompute span count
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(columnCount));
        }

    }

}
