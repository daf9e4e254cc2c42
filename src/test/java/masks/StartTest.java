/*
 * Checks on Robolectric that the main activity opens with its title text and the first page, then
 * that tapping the second and third navigation icons leaves only the matching page fragment
 * visible and swaps the icons between their select and unselect images.
 */
package masks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.limaodong.respirator.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import masks.garveto.com.ui.controller.MainActivity;
import masks.garveto.com.ui.controller.page.Page1;
import masks.garveto.com.ui.controller.page.Page2;
import masks.garveto.com.ui.controller.page.Page3;

public class StartTest extends HostTest {

    @Test
    public void startsOnPage1AndNavIconsSwitchPages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("智能口罩", ((TextView) activity.findViewById(R.id.centerText)).getText().toString());
        assertOnly(activity, Page1.class);
        assertIcon(activity, R.id.nav_item1, R.mipmap.nav_item1_select);

        activity.findViewById(R.id.nav_item2).performClick();
        assertOnly(activity, Page2.class);
        assertIcon(activity, R.id.nav_item1, R.mipmap.nav_item1_unselect);
        assertIcon(activity, R.id.nav_item2, R.mipmap.nav_item2_select);

        activity.findViewById(R.id.nav_item3).performClick();
        assertOnly(activity, Page3.class);
        assertIcon(activity, R.id.nav_item2, R.mipmap.nav_item2_unselect);
        assertIcon(activity, R.id.nav_item3, R.mipmap.nav_item3_select);
    }

    /**
     * Every fragment the support manager holds must be visible exactly when its class is page, so
     * a previous page left showing also fails; the simple class name labels the failure.
     */
    private static void assertOnly(MainActivity activity, Class<?> page) {
        idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == page) {
                assertTrue(page.getSimpleName(), f.isVisible());
            } else {
                assertFalse(f.getClass().getSimpleName(), f.isVisible());
            }
        }
    }

    private static void assertIcon(MainActivity activity, int view, int icon) {
        ImageView image = activity.findViewById(view);
        // The drawable's shadow records the resource it was created from, so comparing ids tells
        // select from unselect images without comparing pixels.
        assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
