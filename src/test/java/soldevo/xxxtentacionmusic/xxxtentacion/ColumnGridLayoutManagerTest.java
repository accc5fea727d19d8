/*
 * Checks how the column grid manager sets its span count from the display width. Each test uses
 * screens set up by qualifiers and a RecyclerView attached as an activity's content.
 */
package soldevo.xxxtentacionmusic.xxxtentacion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * Attaching the grid and idling the main looper makes the layout pass run, so width and span
     * count are set by the time this returns.
     */
    private static RecyclerView laidOutGrid(ColumnGridLayoutManager manager, Activity activity) {
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(manager);
        activity.setContentView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        return grid;
    }

    /**
     * At xhdpi each dp is two pixels, so the 1000dp-wide screen gives a 2000-pixel grid. Against
     * the preferred width of 1200, the span count rises from the requested 3 to 5.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1000dp-h800dp-land-xhdpi")
    public void wideDisplayFitsColumnsToWidth() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        RecyclerView grid = laidOutGrid(manager, activity);

        assertEquals(2000, grid.getWidth());
        assertEquals(1200, DisplayUtils.getPreferredGridWidth(activity));
        assertEquals(5, manager.getSpanCount());

        // Detached and attached again: the count is worked out anew, not from the raised one.
        activity.setContentView(new View(activity));
        activity.setContentView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, manager.getSpanCount());
    }

    /**
     * Under the default qualifiers the requested 3 columns stay.
     */
    @Test
    public void narrowDisplayKeepsColumns() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        laidOutGrid(manager, activity);

        assertEquals(3, manager.getSpanCount());
    }

    /**
     * Not attached to any view, the manager returns the value passed in, unchanged.
     */
    @Test
    public void detachedManagerReturnsItsArgument() {
        assertEquals(4, new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 3).calculateSpanCount(4));
    }
}
