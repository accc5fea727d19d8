package soldevo.xxxtentacionmusic.xxxtentacion;

import android.content.Context;

/**
 * Display facts from the app's resources.
 */
final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * Whether this is a tablet-sized screen (smallest width 600dp or more).
     */
    static boolean isWideDisplay(Context context) {
        return context.getResources().getBoolean(R.bool.is_wide_display);
    }

    /**
     * The preferred width in pixels of a whole grid.
     */
    static int getPreferredGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
    }
}
