/*
 * Exercises the dashboard activity under Robolectric: the button grid built from
 * getActivityClassNames, the grid's span count on phone and tablet screens, its fade-in animation,
 * the share and exit options menu, and whether the action bar is shown. Activities either run
 * through their whole lifecycle via start, or are built by show so a test can change views after
 * create but before the first layout and drawing. Two nested subclasses override the name list and
 * the ad and action bar switches to reach the other branches.
 */
package com.elreza.dogsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * setup() drives create, start, postCreate, resume and visible, so the returned activity is
     * laid out and ready for clicks and menus.
     */
    private static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    private static RecyclerView grid(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.dashboardGrid);
    }

    /** Runs beforeShown between create and the first layout and drawing. */
    private static MainActivity show(Consumer<MainActivity> beforeShown) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        beforeShown.accept(controller.get());
        // visible() attaches the window, which is when the first layout and drawing happen, so
        // changes made in beforeShown are in place for them.
        return controller.start().resume().visible().get();
    }

    /** Span count of a grid laid out px wide (wider than the screen), detached and attached again. */
    private static int spanCountAtWidth(int px) {
        // The width is set before the first layout, so the grid is measured at px even though the
        // screen is narrower.
        MainActivity activity = show(a -> grid(a).getLayoutParams().width = px);
        RecyclerView grid = grid(activity);
        ViewGroup parent = (ViewGroup) grid.getParent();
        // The span count is read only after the grid is detached and re-attached at its new width,
        // so it reflects whatever that attach worked out.
        parent.removeView(grid);
        parent.addView(grid);
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    public void gridHasOneButtonPerClassNameThatOpensIt() {
        MainActivity activity = start(MainActivity.class);
        RecyclerView grid = grid(activity);
        assertEquals(1, activity.getActivityClassNames().length);
        assertEquals(1, grid.getChildCount());
        Button button = (Button) grid.getChildAt(0);
        assertEquals("Dog Sounds", button.getText().toString());

        button.performClick();
        // The shadow records the started intent instead of launching it, so its component gives
        // the target class.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.elreza.dogsound.Audioplayer_1589832105_c1e4980421",
                started.getComponent().getClassName());
        assertEquals(AndromoRecyclerActivity.COLUMN_COUNT,
                ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // The banner slot that AdManager.addBannerAd was handed.
        assertTrue(activity.findViewById(R.id.contentAdLayout) instanceof LinearLayout);
    }

    /**
     * mdpi makes one dp one pixel, so the screen is 1200 px wide and the sw600dp qualifier
     * applies.
     */
    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h800dp-mdpi")
    public void tabletSpanCountFollowsComputeSpanCount() {
        // Screen 1200 px / 2 columns: ideal 600 px; 1600 px gives 2->800, 3->533, 4->400: 3.
        assertEquals(3, spanCountAtWidth(1600));
    }

    @Test
    public void phoneSpanCountIsKept() {
        // Under the default phone qualifiers the same 1600 px grid still keeps COLUMN_COUNT,
        // unlike the tablet case above.
        assertEquals(AndromoRecyclerActivity.COLUMN_COUNT, spanCountAtWidth(1600));
    }

    @Test
    public void gridAnimatesIn() {
        // The animation runs to its end within setup, so it is caught while frames are drawn.
        List<Animation> drawn = new ArrayList<>();
        // The listener is added before the first drawing and runs on every frame, recording the
        // grid's animation whenever one is set.
        show(a -> grid(a).getViewTreeObserver().addOnPreDrawListener(() -> {
            if (grid(a).getAnimation() != null) {
                drawn.add(grid(a).getAnimation());
            }
            return true;
        }));
        // get(0) throws if no frame saw an animation, so the test also fails when the grid never
        // animates.
        assertTrue(drawn.get(0) instanceof AlphaAnimation);
    }

    @Test
    public void optionsMenuSharesExitsAndPassesOtherItems() {
        MainActivity activity = start(MainActivity.class);
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(2, menu.size());
        assertEquals(R.id.exit, menu.getItem(0).getItemId());
        MenuItem share = menu.findItem(R.id.share);
        assertEquals("Share", share.getTitle().toString());
        assertNotNull(share.getIcon());

        assertTrue(activity.onOptionsItemSelected(share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Dog Sound", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));

        // An id the menu does not handle returns false and leaves the activity running; only exit
        // then finishes it.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.dashboardGrid)));
        assertFalse(activity.isFinishing());
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.exit)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void actionBarShownWithMatchedIndexOrHidden() {
        MainActivity main = start(MainActivity.class);
        // MainActivity's own names do not match it, giving -1 with the action bar shown; Listed's
        // only entry is its class name after the package, giving index 0.
        assertEquals(-1, main.matchedIndex);
        assertTrue(main.getSupportActionBar().isShowing());
        assertEquals(0, start(Listed.class).matchedIndex);
        assertFalse(start(Hiding.class).getSupportActionBar().isShowing());
    }

    public static class Listed extends MainActivity {
        @Override
        protected String[] getActivityClassNames() {
            return new String[] {"DashboardTest$Listed"};
        }
    }

    /**
     * Extends DashboardActivity directly, turning the ad off and action bar hiding on, so the
     * hidden branch is reached without a banner.
     */
    public static class Hiding extends DashboardActivity {
        @Override
        protected boolean shouldShowAd() {
            return false;
        }

        @Override
        protected boolean shouldHideActionBar() {
            return true;
        }
    }
}
