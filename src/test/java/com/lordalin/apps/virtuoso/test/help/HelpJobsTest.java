/*
 * Checks the help that is reachable from the test screens. This covers the hint that each screen's
 * menu item 1 shows in a dialog tagged "dialog_ok", and the Cs and NORM help books, whose contents
 * hide the sections of tests switched off in the default preferences. A book swaps fragments in
 * R.id.content: first the contents fragment, then a section page whose links scroll its ScrollView
 * to a heading. Back returns from the section page to the contents. Preferences are written before
 * the screens are opened.
 */
package com.lordalin.apps.virtuoso.test.help;

import static com.lordalin.apps.virtuoso.test.Nav.idle;
import static com.lordalin.apps.virtuoso.test.Nav.next;
import static com.lordalin.apps.virtuoso.test.Nav.openTestType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.test.Nav;
import com.lordalin.apps.virtuoso.test.TestTypeActivity;
import com.lordalin.apps.virtuoso.test.norm.NORMDimsActivity;
import com.lordalin.apps.virtuoso.test.norm.NORMGroupActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.help2.SpecVolHelpFragment;
import help.CsHelpTocFragment;
import help.NormHelpTocFragment;
import help.NormSpecHelpFragment;

/**
 * The help item of the screens' menus, and the Cs and NORM help books opened from the test types.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {

    @After
    public void stopDemo() {
        // Runs after every test, even a failed one, to end the demo mode that the tests enter
        // through openTestType.
        Nav.stopDemo();
    }

    /** The text of the help dialog that the screen's menu item 1 opens. */
    static String menuHelp(FragmentActivity screen) {
        // Robolectric clicks the menu item with id 1, and the dialog fragment is then found by its
        // tag. If no such fragment exists, the getDialog call throws NullPointerException.
        shadowOf(screen).clickMenuItem(1);
        idle();
        AlertDialog d = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog_ok")).getDialog();
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Unlike Nav.click, this takes a View, so it can reach views inside a fragment page or the
     * window's decor view. It runs idle() before returning to the caller.
     */
    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** Taps link lN of the shown page and checks that the page scrolled to its heading cN. */
    static void followLink(FragmentActivity help, int link, int heading) {
        // The page is the view of whichever fragment currently fills R.id.content.
        View page = help.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        click(page, link);
        int top = page.findViewById(heading).getTop();
        // A heading at top 0 would match an unscrolled view, so a positive top is required for the
        // scroll check to mean anything.
        assertTrue(top > 0);
        assertEquals(top, ((ScrollView) page.findViewById(R.id.helpScroll)).getScrollY());
    }

    @org.junit.Test
    public void menuHelpShowsTheScreensOwnHint() throws Exception {
        TestTypeActivity types = openTestType();
        assertEquals(types.getString(R.string.testTypeHint), menuHelp(types));
        ((ViewPager2) types.findViewById(R.id.pager)).setCurrentItem(1, false);
        idle();
        types.findViewById(R.id.normSpecTestText).performClick();
        NORMGroupActivity group = next(types, NORMGroupActivity.class);
        // Each screen on the path must show its own hint string, so a menu that reused another
        // screen's hint would fail here.
        assertEquals(group.getString(R.string.objGroupHint), menuHelp(group));
        group.findViewById(R.id.gruntImg).performClick();
        NORMDimsActivity dims = next(group, NORMDimsActivity.class);
        assertEquals(dims.getString(R.string.objDimHint), menuHelp(dims));
    }

    @org.junit.Test
    public void csHelpListsEnabledTestsAndScrollsToSections() throws Exception {
        // commit() writes synchronously, so the switched-off testCsSurf is stored before the test
        // type screen opens. Only the csSurf section of the contents is then expected to be
        // hidden.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("testCsSurf", false).commit();
        TestTypeActivity types = openTestType();
        types.findViewById(R.id.csHelpText).performClick();
        CsHelpActivity help = next(types, CsHelpActivity.class);
        assertEquals(help.getString(R.string.helpHint), menuHelp(help));
        assertTrue(help.getSupportFragmentManager().findFragmentById(R.id.content) instanceof CsHelpTocFragment);
        assertEquals(View.VISIBLE, help.findViewById(R.id.csSpecHelpSection).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.csSurfHelpSection).getVisibility());
        assertEquals(View.VISIBLE, help.findViewById(R.id.csDERHelpSection).getVisibility());
        assertEquals(View.VISIBLE, help.findViewById(R.id.csLabHelpSection).getVisibility());

        // The section sits inside the contents fragment, so the click is made from the decor view.
        // The section page then takes over R.id.content and sets the action bar title.
        click(help.getWindow().getDecorView(), R.id.csSpecHelpSection);
        assertTrue(help.getSupportFragmentManager().findFragmentById(R.id.content) instanceof SpecVolHelpFragment);
        assertEquals(help.getString(R.string.specVolAct), help.getSupportActionBar().getTitle().toString());
        followLink(help, R.id.l3, R.id.c3);

        // Back returns to the contents fragment rather than leaving the help screen.
        help.onBackPressed();
        idle();
        assertTrue(help.getSupportFragmentManager().findFragmentById(R.id.content) instanceof CsHelpTocFragment);
        assertEquals(View.VISIBLE, help.findViewById(R.id.csSpecHelpSection).getVisibility());
    }

    @org.junit.Test
    public void normHelpListsEnabledTestsAndScrollsToSections() throws Exception {
        // The same scheme with testNORMLab switched off hides only the lab section.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("testNORMLab", false).commit();
        TestTypeActivity types = openTestType();
        ((ViewPager2) types.findViewById(R.id.pager)).setCurrentItem(1, false);
        idle();
        types.findViewById(R.id.normHelpText).performClick();
        NORMHelpActivity help = next(types, NORMHelpActivity.class);
        assertTrue(help.getSupportFragmentManager().findFragmentById(R.id.content) instanceof NormHelpTocFragment);
        assertEquals(View.VISIBLE, help.findViewById(R.id.normSpecHelpSection).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.normLabHelpSection).getVisibility());

        click(help.getWindow().getDecorView(), R.id.normSpecHelpSection);
        assertTrue(help.getSupportFragmentManager().findFragmentById(R.id.content) instanceof NormSpecHelpFragment);
        followLink(help, R.id.l2, R.id.c2);

        help.onBackPressed();
        idle();
        assertTrue(help.getSupportFragmentManager().findFragmentById(R.id.content) instanceof NormHelpTocFragment);
    }
}
