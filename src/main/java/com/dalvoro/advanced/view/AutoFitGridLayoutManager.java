/*
 * Picks the span count of a GridLayoutManager by dividing the available space by a target column
 * width, and recomputes it on the next layout pass after the column width changes.
 */
package com.dalvoro.advanced.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class AutoFitGridLayoutManager extends GridLayoutManager {

    private int columnWidth;
    private boolean needsMeasure = true;

    public AutoFitGridLayoutManager(Context context, int columnWidth) {
        // Starts with one span; the real count is set in onLayoutChildren once the view has a
        // size.
        super(context, 1);
        setColumnWidth(columnWidth);
    }

    public void setColumnWidth(int columnWidth) {
        // Zero, negative or unchanged widths are ignored, so no needless recomputation is
        // scheduled.
        if (columnWidth > 0 && columnWidth != this.columnWidth) {
            this.columnWidth = columnWidth;
            needsMeasure = true;
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (needsMeasure && columnWidth > 0) {
            // Uses width minus horizontal padding for vertical lists, and height minus vertical
            // padding otherwise.
            int totalSpace = getOrientation() == LinearLayoutManager.VERTICAL ?
                    (getWidth() - getPaddingRight() - getPaddingLeft()) :
                    (getHeight() - getPaddingTop() - getPaddingBottom());
            // Example: a 1080 px width with 16 px padding on each side and a 300 px column gives
            // 1048 / 300 = 3 spans; space smaller than one column still yields 1.
            int spanCount = Math.max(1, totalSpace / columnWidth);
            setSpanCount(spanCount);
            needsMeasure = false;
        }
        super.onLayoutChildren(recycler, state);
    }
}
