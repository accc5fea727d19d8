package soldevo.xxxtentacionmusic.xxxtentacion;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This sets and changes the number of columns of a RecyclerView-based GridLayout,
 * to keep cell width constant as possible.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * A weak reference keeps this manager from holding a detached RecyclerView alive; while it is
     * empty, calculateSpanCount returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Kept equal to the last span count by setSpanCount.
     */
    protected int columnCount;
    /**
     * The count given to the constructor. Each calculation starts from it, so a count raised by
     * one calculation does not raise the next.
     */
    protected final int defaultColumnCount;

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(final RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout()
        {
            if (Build.VERSION.SDK_INT
                < Build.VERSION_CODES.JELLY_BEAN)
            {
                // The listener removes itself first so it runs once per registration; below API 16
                // only the older removal method exists.
                recyclerView.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver()
                            .removeOnGlobalLayoutListener(this);
            }
            // Set the column count, now that RecyclerView width
            // has been finalized.
            final GridLayoutManager layout
                    =(GridLayoutManager)
                    recyclerView.getLayoutManager();
            // Passing defaultColumnCount makes the search start from the constructor's count.
            layout.setSpanCount(calculateSpanCount(defaultColumnCount));
        }
    }


    /**
     * Constructs a ColumnGridLayoutManager which will automatically
     * compute the number of columns specified based on the RecyclerView's
     * width.
     *
     * @param context the Context (Activity Context) whose Resources to reference.
     *
     * @param defaultColumnCount the initial column count.
     */
    public ColumnGridLayoutManager(
                                           final Context context,
                                           final int defaultColumnCount)
    {
        super(context, defaultColumnCount);
        this.defaultColumnCount = defaultColumnCount;

        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Tries counts from defaultSpanCount up to defaultSpanCount + 8 only, so it never returns
     * fewer columns than it is given. Example: width 2000, preferred grid width 1200, default 3
     * gives a 400 preferred column: 3→666, 4→500, 5→400, 6→333; disparity rises at 6, so 5 is
     * returned.
     */
    protected final int calculateSpanCount(int defaultSpanCount)
    {
        final int MAX_COLUMN_DISPARITY = 9;

        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return defaultSpanCount;

        int recyclerViewWidth = recyclerView.getWidth();
        // Width 0 means layout has not happened yet; a one-shot listener recalculates afterwards,
        // and each such call adds another listener.
        if (recyclerViewWidth == 0)
        {
            /*
             * This is invoked before the RecyclerView's width has been
             * calculated. Wait until the width is available.
             */
            recyclerView.getViewTreeObserver()
                        .addOnGlobalLayoutListener(
                                new SpanCountLayoutListener(recyclerView));
            return defaultSpanCount;
        }

        /*
         * Calculates to get as close of a match as possible, between
         * the current item width, and the item width specified by resolution in this
         * Activity's Resources.
         */
        final Context context = recyclerView.getContext();
        if (DisplayUtils.isWideDisplay(context))
        {
            /*
             * If this is a wide display, look for how many columns best
             * match the preferred column width.
             */
            // The preferred column width is the preferred grid width split over the starting
            // count.
            final int preferredColumnWidth =
                    DisplayUtils.getPreferredGridWidth(context)
                            / defaultSpanCount;

            int bestMatchColumnCount = defaultSpanCount;
            int bestMatchWidthDispar = Integer.MAX_VALUE;
            int prevWidthDispar = Integer.MAX_VALUE;


            for (int colnCount =
                                defaultSpanCount;
                 (colnCount -
                        defaultSpanCount)
                         < MAX_COLUMN_DISPARITY;
                 colnCount++)
            {
                int columnWidth =
                        recyclerViewWidth
                                / colnCount;

                int columnWidthDispar =
                        Math.abs(columnWidth
                                   - preferredColumnWidth);
                if (columnWidthDispar
                        < bestMatchWidthDispar)
                {
                    bestMatchWidthDispar =
                            columnWidthDispar;
                    bestMatchColumnCount =
                            colnCount;
                }
                else if (columnWidthDispar
                            > prevWidthDispar)
                {
                    break;
                }
                prevWidthDispar =
                        columnWidthDispar;
            }
            return bestMatchColumnCount;
        }
        else
        {
            return defaultSpanCount;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v7.widget.GridLayoutManager#onAttachedToWindow(
     *    android.support.v7.widget.RecyclerView)
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef =
                new WeakReference<>(recyclerView);
        this.setSpanCount(calculateSpanCount(
                                  defaultColumnCount));
    }

    /*
     * (non-Javadoc)
     * @see android.support.v7.widget.LinearLayoutManager#onDetachedFromWindow(
     *     android.support.v7.widget.RecyclerView,
     *     android.support.v7.widget.RecyclerView.Recycler)
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef =
                new WeakReference<>(null);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v7.widget.GridLayoutManager#setSpanCount(int)
     */
    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.columnCount = spanCount;
    }
}
